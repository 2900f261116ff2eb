/*
 * Classifies p values against one fixed alpha and returns the shared SIGNIFICANT or
 * NOT_SIGNIFICANT marks, so it can sit among other highlighters in an EffectsTable.
 */
package com.solrirel.certcheck;

import java.util.function.IntPredicate;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

/**
 * Marks the p values of a table: a cell of a p-value column is SIGNIFICANT when its value is at
 * or below the significance level, NOT_SIGNIFICANT above it. Other columns and missing values
 * stay unmarked.
 */
public class SignificanceFilter implements Reducer<Double> {

	private final double significanceLevel;
	/**
	 * Decides by column index only; the row plays no part.
	 */
	private final IntPredicate pValueColumn;

	/**
	 * @param significanceLevel the level alpha the p values are compared with
	 * @param pValueColumn which column indices hold p values
	 */
	public SignificanceFilter(double significanceLevel, IntPredicate pValueColumn) {
		this.significanceLevel = significanceLevel;
		this.pValueColumn = pValueColumn;
	}

	public double getSignificanceLevel() {
		return significanceLevel;
	}

	/** Whether the p value is significant at the level of this filter. */
	public boolean isSignificant(double pValue) {
		// The comparison is inclusive: with alpha 0.05, a p value of exactly 0.05 is significant
		// and 0.0501 is not.
		return pValue <= significanceLevel;
	}

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		// Null and NaN are filtered first, because NaN <= alpha is false and would otherwise be
		// marked NOT_SIGNIFICANT.
		if (value == null || Double.isNaN(value) || !pValueColumn.test(column)) {
			return null;
		}
		return isSignificant(value) ? RangeContext.SIGNIFICANT : RangeContext.NOT_SIGNIFICANT;
	}
}
