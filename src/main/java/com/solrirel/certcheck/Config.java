/*
 * Holds the matrix size limit of the exports and the test against it; the private constructor
 * keeps it from being instantiated.
 */
package com.solrirel.certcheck;

/**
 * The size limit of a matrix in the report exports: a matrix of more numbers (rows times columns)
 * than this is too big to write, and the HTML export leaves it out when the preference to exclude
 * large matrices is on.
 */
final class Config {

	/** The most numbers a matrix may hold and still be written (1000 x 1000). */
	static final int MAX_NUMBERS = 1000000;

	private Config() {
	}

	/**
	 * Whether a count of numbers is above the limit; null (no count) is not.
	 */
	static boolean exceedsLimit(Integer numbers) {
		// The test is strictly greater, so exactly 1,000,000 numbers is still within the limit.
		return numbers != null && numbers > MAX_NUMBERS;
	}
}
