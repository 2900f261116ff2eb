package com.solrirel.core.data.matrix.format;

import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * Threshold marks of report tables.
 */
public final class Thresholds {

	/** The threshold an (outer) loading meets when its indicator is reliable. */
	public static final double LOADING = 0.708;

	private Thresholds() {
	}

	/** Marks no cell: for a table whose values have no threshold in the table itself. */
	public static Reducer<Double> noThreshold() {
		return (row, column, value, table) -> null;
	}

	/** Marks a standardized loading as good from {@link #LOADING} on, as poor below it. */
	public static Reducer<Double> defaultThreshold() {
		return (row, column, value, table) -> {
			if (value == null || value.isNaN()) {
				return null;
			}
			return Math.abs(value) >= LOADING ? RangeContext.GOOD : RangeContext.POOR;
		};
	}
}
