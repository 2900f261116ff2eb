/*
 * Marks each cell of the error comparison table HIGH or LOW by comparing it with its partner
 * column in the same row, so the better of the two models stands out.
 */
package com.solrirel.licensing.ui;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Marks the prediction errors of the two compared models: columns 0 and 1 (RMSE of model 1 and
 * model 2) are compared with each other, as are columns 2 and 3 (MAE). The smaller error is LOW
 * (the better prediction), the larger HIGH; equal values and other columns stay unmarked.
 */
final class ThresholdComparator implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || column < 0 || column > 3) {
			return null;
		}
		// 0 pairs with 1 and 2 with 3
		Double other = table.getValue(row, column ^ 1);
		if (other == null) {
			return null;
		}
		// Both values are non-null here, so unboxing cannot fail. A NaN on either side fails both
		// tests and gets no mark. For example, an RMSE of 0.4 in column 0 against 0.3 in column 1
		// gives HIGH.
		if (value > other) {
			return RangeContext.HIGH;
		}
		if (value < other) {
			return RangeContext.LOW;
		}
		return null;
	}
}
