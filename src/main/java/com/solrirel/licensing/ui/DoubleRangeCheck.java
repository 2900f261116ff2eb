package com.solrirel.licensing.ui;

import com.solrirel.certcheck.RangeContext;
import com.solrirel.report.table.model.format.RangeMark;
import com.solrirel.certcheck.Reducer;

/**
 * Compares value with valueAt(rangeMin, k) of the paired column: 0 pairs with 1 and 2 with 3. For
 * 0 and 1, larger means ABOVE. For 2 and 3, smaller means ABOVE.
 */
final class DoubleRangeCheck implements Reducer<Double> {

	@Override
	public RangeMark reduce(int rangeMin, int rangeMax, Double value, RangeContext<?, ?, Double> rangeContext) {
		if (value == null) {
			return null;
		}
		assert value != null;
		if (rangeMax == 0) {
			if (value > rangeContext.valueAt(rangeMin, 1).doubleValue()) {
				return RangeMark.ABOVE;
			} else if (value < rangeContext.valueAt(rangeMin, 1).doubleValue()) {
				return RangeMark.BELOW;
			}
		}
		else if (rangeMax == 1) {
			if (value > rangeContext.valueAt(rangeMin, 0).doubleValue()) {
				return RangeMark.ABOVE;
			} else if (value < rangeContext.valueAt(rangeMin, 0).doubleValue()) {
				return RangeMark.BELOW;
			}
		}
		else if (rangeMax == 2) {
			if (value < rangeContext.valueAt(rangeMin, 3).doubleValue()) {
				return RangeMark.ABOVE;
			} else if (value > rangeContext.valueAt(rangeMin, 3).doubleValue()) {
				return RangeMark.BELOW;
			}
		} else if (rangeMax == 3) {
			if (value < rangeContext.valueAt(rangeMin, 2).doubleValue()) {
				return RangeMark.ABOVE;
			} else if (value > rangeContext.valueAt(rangeMin, 2).doubleValue()) {
				return RangeMark.BELOW;
			}
		}
		// Reached for equal values, NaN and any other rangeMax.
		return null;
	}
}
