/*
 * Keeps a row when at least one value is not NaN. A row of NaN only is rejected, and so is an
 * empty row, because anyMatch on no values is false.
 */
package com.solrirel.algorithm;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Accepts the rows of a result table that hold at least one value: rows of NaN only (criteria
 * not defined for the construct) are dropped.
 */
public class RowFilter implements Predicate<double[]> {

	@Override
	public boolean test(double[] row) {
		return Arrays.stream(row).anyMatch(value -> !Double.isNaN(value));
	}
}
