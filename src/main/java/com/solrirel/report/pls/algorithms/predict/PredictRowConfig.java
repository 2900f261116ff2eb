/*
 * Marks cells of a predict summary row as good or poor: column 0 is compared against zero, and
 * columns 1 and 2 against the value two columns to their right in the same row. Any other column,
 * or a missing or NaN value, gets no mark.
 */
package com.solrirel.report.pls.algorithms.predict;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Marks the PLS predict summary of the indicators (columns Q², PLS RMSE, PLS MAE, LM RMSE, LM MAE,
 * IA RMSE, IA MAE): a Q² above 0, and a PLS error below the linear model's, count as good.
 */
final class PredictRowConfig implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || value.isNaN())
			return null;
		switch (column) {
		case 0:
			return value > 0 ? RangeContext.GOOD : RangeContext.POOR;
		case 1:
		case 2:
			// For column 1 this reads column 3, and for column 2 it reads column 4. If that value
			// is missing or NaN, the cell is left unmarked.
			Double linearModel = table.getValue(row, column + 2);
			if (linearModel == null || linearModel.isNaN())
				return null;
			return value < linearModel ? RangeContext.GOOD : RangeContext.POOR;
		default:
			return null;
		}
	}
}
