/*
 * Reduces one cell of a fit table to a RangeContext mark by comparing the original discrepancy
 * with the quantiles stored in the same row.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Marks the original discrepancy (column 0) of a bootstrapped fit table (original, sample mean,
 * 95% and 99% quantile of the bootstrapped discrepancies): at or below the 95% quantile the model
 * fits (GOOD), above the 99% quantile it does not (POOR), in between it fits only at the 1% level
 * (LIMIT_EXCEEDED). Other columns and missing values stay unmarked.
 */
class ModelFit implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		// Null leaves the cell unmarked. Quantiles sit at indexes 2 and 3, so a table with fewer
		// than four columns cannot be judged.
		if (column != 0 || value == null || Double.isNaN(value) || table.columns() < 4) {
			return null;
		}
		Double quantile95 = table.getValue(row, 2);
		Double quantile99 = table.getValue(row, 3);
		if (quantile95 == null || quantile99 == null) {
			return null;
		}
		// Example: quantiles of 0.08 and 0.10. A value of 0.07 gives GOOD, 0.09 gives
		// LIMIT_EXCEEDED and 0.12 gives POOR; a value equal to a quantile falls in the lower band.
		if (value <= quantile95) {
			return RangeContext.GOOD;
		}
		return value <= quantile99 ? RangeContext.LIMIT_EXCEEDED : RangeContext.POOR;
	}
}
