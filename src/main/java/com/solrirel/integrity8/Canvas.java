/*
 * Used as a Reducer that maps each cell of the collinearity diagnostics table to a RangeContext
 * mark, where a null return means no mark.
 */
package com.solrirel.integrity8;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * The style of the collinearity diagnostics (eigenvalue, condition index, ...): a condition index
 * from 30 on points to strong collinearity (POOR), a lower one is GOOD. The other columns stay
 * unmarked.
 */
final class Canvas implements Reducer<Double> {

	/** Condition indices at or above this point to strong collinearity. */
	static final double CONDITION_INDEX_THRESHOLD = 30;

	/** The column of the condition indices. */
	private static final int CONDITION_INDEX_COLUMN = 1;

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		// For example, an index of 29.9 is GOOD and 30.0 is POOR, since the threshold itself
		// counts as POOR.
		if (column != CONDITION_INDEX_COLUMN || value == null || Double.isNaN(value))
			return null;
		return value >= CONDITION_INDEX_THRESHOLD ? RangeContext.POOR : RangeContext.GOOD;
	}
}
