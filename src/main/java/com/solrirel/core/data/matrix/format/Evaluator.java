/*
 * Formats a cell of a design table as a RangeContext: a finite whole value gets integer text, in
 * bold unless it is zero. Any other value returns null.
 */
package com.solrirel.core.data.matrix.format;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * The style of a design table (an inner or outer model, a parameter design): whole numbers show
 * without decimals, and the set entries (not zero) in bold.
 */
public class Evaluator implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || Double.isNaN(value) || Double.isInfinite(value) || value != Math.rint(value)) {
			return null;
		}
		// The value is already whole at this point, so longValue loses nothing; for example, 3.0
		// becomes "3".
		String text = Long.toString(value.longValue());
		return value == 0 ? new RangeContext(text) : new RangeContext(text, RangeContext.Style.BLACK_FAT);
	}
}
