package com.solrirel.cbsem.algorithm;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Marks the reliability and validity table of the CB-SEM report: the last column (average
 * variance extracted) meets its threshold at 0.5, the columns before it (Cronbach's alpha,
 * composite reliability) at 0.7.
 */
final class ThresholdClassifier implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || value.isNaN()) {
			return null;
		}
		double threshold = column == table.columns() - 1 ? 0.5 : 0.7;
		return value >= threshold ? RangeContext.GOOD : RangeContext.POOR;
	}
}
