/*
 * Two static predicates: isValid tests that a number is finite, and isEqualTo tests equality with
 * nulls allowed, using Double.compare, so two NaNs count as equal while 0.0 and -0.0 do not.
 */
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

	/** True when both are null or both hold the same value. */
	public static boolean isEqualTo(Double first, Double second) {
		return first == null ? second == null : second != null && Double.compare(first, second) == 0;
	}
}
