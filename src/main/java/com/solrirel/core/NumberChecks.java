package com.solrirel.core;

/**
 * Checks on single numbers.
 */
public final class NumberChecks {

	private NumberChecks() {
	}

	/** True for a finite number: neither NaN nor infinite. */
	public static boolean isValid(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}
}
