package com.solrirel.report.common.data.report;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;
import com.solrirel.core.matrix.table.style.TableStyles;

/**
 * The style of the Cronbach's alpha table: reliable from 0.7 (GOOD), below it POOR; a variable
 * without an alpha (one indicator) stays unmarked.
 */
final class InfoProvider implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || Double.isNaN(value))
			return null;
		return value >= TableStyles.RELIABILITY_THRESHOLD ? RangeContext.GOOD : RangeContext.POOR;
	}
}
