/*
 * Static checks on column values. isBinary is true for an empty array and false for any NaN.
 */
package com.solrirel.analysis.common;

/**
 * Checks on the values of a data column.
 */
public final class DataChecks {

	private DataChecks() {
	}

	/** Whether every value is 0 or 1. */
	public static boolean isBinary(double[] values) {
		for (double value : values)
			if (value != 0 && value != 1)
				return false;
		return true;
	}
}
