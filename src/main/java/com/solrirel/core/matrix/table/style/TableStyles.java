/*
 * Builds an EffectsTable for each kind of quality table from a single rule. style wraps every rule
 * so that null and NaN cells get no mark before the rule runs. Each rule returns GOOD, POOR, or
 * null for an unmarked cell.
 */
package com.solrirel.core.matrix.table.style;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

/**
 * The styles of the quality tables of a report: each marks the values that meet the usual
 * threshold of its criterion as GOOD and those that miss it as POOR. Missing values stay
 * unmarked.
 */
public final class TableStyles {

	/** Loadings at or above this (in absolute value) explain at least half of an indicator's variance. */
	public static final double LOADING_THRESHOLD = 0.708;
	/** HTMT values at or above this speak against discriminant validity. */
	public static final double HTMT_THRESHOLD = 0.85;
	/** f² of at least this is a medium effect; below the small bound it is no effect. */
	public static final double F_SQUARE_MEDIUM = 0.15;
	public static final double F_SQUARE_SMALL = 0.02;
	/** Reliabilities (Cronbach's alpha, composite reliability) from this are satisfactory. */
	public static final double RELIABILITY_THRESHOLD = 0.7;
	/** An average variance extracted from this explains at least half of the indicators' variance. */
	public static final double AVE_THRESHOLD = 0.5;
	/** VIF values at or above this point to collinearity. */
	public static final double VIF_THRESHOLD = 5;

	private TableStyles() {
	}

	/** A style that marks nothing. */
	public static EffectsTable defaultStyle() {
		return new EffectsTable();
	}

	/** Outer loadings: GOOD from 0.708 in absolute value, POOR below; zero (no relation) unmarked. */
	public static EffectsTable loadingsStyle() {
		return style((row, column, value, table) -> {
			// The absolute value is used, so -0.8 is GOOD and -0.5 is POOR.
			double v = Math.abs(value);
			if (v == 0) {
				return null;
			}
			return v >= LOADING_THRESHOLD ? RangeContext.GOOD : RangeContext.POOR;
		});
	}

	/** HTMT: POOR from 0.85, GOOD below; the diagonal stays unmarked. */
	public static EffectsTable htmtStyle() {
		return style((row, column, value, table) -> {
			// A cell counts as diagonal only when the table has both row and column headers and
			// they are equal.
			if (isDiagonal(row, column, table)) {
				return null;
			}
			// A value of exactly 0.85 is POOR; 0.84 is GOOD.
			return value >= HTMT_THRESHOLD ? RangeContext.POOR : RangeContext.GOOD;
		});
	}

	/** f²: GOOD from a medium effect (0.15), POOR below a small one (0.02), unmarked between. */
	public static EffectsTable fSquareStyle() {
		return style((row, column, value, table) -> {
			// For example, 0.2 is GOOD, 0.1 is unmarked and 0.01 is POOR.
			if (value >= F_SQUARE_MEDIUM) {
				return RangeContext.GOOD;
			}
			return value < F_SQUARE_SMALL ? RangeContext.POOR : null;
		});
	}

	/**
	 * The table of reliability and convergent validity (a column each of Cronbach's alpha,
	 * composite reliability and, last, the AVE): reliabilities GOOD from 0.7, the AVE from 0.5,
	 * POOR below.
	 */
	public static EffectsTable reliabilityStyle() {
		return style((row, column, value, table) -> {
			// Only the last column uses the AVE threshold; in a three-column table that is column
			// 2, where 0.6 is GOOD and 0.45 is POOR.
			double threshold = column == table.columns() - 1 ? AVE_THRESHOLD : RELIABILITY_THRESHOLD;
			return value >= threshold ? RangeContext.GOOD : RangeContext.POOR;
		});
	}

	/** VIF: POOR from 5, GOOD below. */
	public static EffectsTable vifStyle() {
		return style((row, column, value, table) -> value >= VIF_THRESHOLD ? RangeContext.POOR : RangeContext.GOOD);
	}

	/** A cell of the diagonal of a table whose rows and columns have the same keys. */
	private static boolean isDiagonal(int row, int column, Triple<?, ?, Double> table) {
		// Objects.equals makes two null headers count as equal.
		return table.hasRowHeaders() && table.hasColumnHeaders()
				&& java.util.Objects.equals(table.getRowHeader(row), table.getColumnHeaders().get(column));
	}

	private static EffectsTable style(Reducer<Double> rule) {
		// Only null and NaN are filtered here; infinite values reach the rule, so an infinite VIF
		// is POOR.
		return new EffectsTable().add((row, column, value, table) ->
				value == null || Double.isNaN(value) ? null : rule.reduce(row, column, value, table));
	}
}
