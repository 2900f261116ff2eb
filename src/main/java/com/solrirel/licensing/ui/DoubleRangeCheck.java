/*
 * Compares a Double against one entry of the given Triple and reports whether it lies ABOVE or
 * BELOW it. rangeMax picks the column and direction, and rangeMin picks the row. The result is
 * null for a null value, for an exact match, or for any rangeMax outside 0 to 3.
 */
package com.solrirel.licensing.ui;

import com.solrirel.certcheck.RangeContext;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.Reducer;

final class DoubleRangeCheck implements Reducer<Double> {

	@Override
	public RangeContext reduce(int rangeMin, int rangeMax, Double value, Triple<?, ?, Double> rangeContext) {
		if (value == null) {
			return null;
		}
		assert value != null;
		// Columns 0 and 1 are compared against each other: rangeMax 0 reads column 1, and rangeMax
		// 1 reads column 0. For example, rangeMax 0 with value 5.0 and entry 3.0 returns ABOVE.
		if (rangeMax == 0) {
			if (value > rangeContext.getValue(rangeMin, 1).doubleValue()) {
				return RangeContext.ABOVE;
			} else if (value < rangeContext.getValue(rangeMin, 1).doubleValue()) {
				return RangeContext.BELOW;
			}
		}
		else if (rangeMax == 1) {
			if (value > rangeContext.getValue(rangeMin, 0).doubleValue()) {
				return RangeContext.ABOVE;
			} else if (value < rangeContext.getValue(rangeMin, 0).doubleValue()) {
				return RangeContext.BELOW;
			}
		}
		else if (rangeMax == 2) {
			// For rangeMax 2 and 3 the sense is reversed: a value smaller than the entry in column
			// 3 (or 2) gives ABOVE. For example, value 2.0 against 4.0 yields ABOVE.
			if (value < rangeContext.getValue(rangeMin, 3).doubleValue()) {
				return RangeContext.ABOVE;
			} else if (value > rangeContext.getValue(rangeMin, 3).doubleValue()) {
				return RangeContext.BELOW;
			}
		} else if (rangeMax == 3) {
			if (value < rangeContext.getValue(rangeMin, 2).doubleValue()) {
				return RangeContext.ABOVE;
			} else if (value > rangeContext.getValue(rangeMin, 2).doubleValue()) {
				return RangeContext.BELOW;
			}
		}
		// Reached on equality, or when rangeMax is not 0, 1, 2 or 3.
		return null;
	}
}
