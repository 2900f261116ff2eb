/*
 * Maps a CVPAT table cell to a display mark from its column index and value alone. Column 2 gets
 * GOOD or POOR, column 4 gets SIGNIFICANT or NOT_SIGNIFICANT, and other columns as well as null or
 * NaN values get no mark.
 */
package com.solrirel.report.pls.algorithms.predict;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Marks a CVPAT table (columns PLS loss, benchmark loss, average loss difference, t value, p
 * value): PLS predicts better when the average loss difference is below 0, and the difference is
 * significant below a p value of 0.05.
 */
final class CvpatRowConfig implements Reducer<Double> {

	private static final double ALPHA = 0.05;

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		if (value == null || value.isNaN())
			return null;
		switch (column) {
		case 2:
			// A difference of -0.12 is marked GOOD, while exactly 0 is marked POOR.
			return value < 0 ? RangeContext.GOOD : RangeContext.POOR;
		case 4:
			// The comparison is strict, so a p value of exactly 0.05 is NOT_SIGNIFICANT.
			return value < ALPHA ? RangeContext.SIGNIFICANT : RangeContext.NOT_SIGNIFICANT;
		default:
			return null;
		}
	}
}
