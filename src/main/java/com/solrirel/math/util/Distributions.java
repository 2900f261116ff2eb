/*
 * Wraps Apache Commons Math for the bootstrap intervals: one shared standard normal serves the CDF
 * and quantiles, and a new t distribution is built for each critical value.
 */
package com.solrirel.math.util;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

/**
 * Distribution functions used by the bootstrap intervals.
 */
public final class Distributions {

	private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(null, 0, 1);

	private Distributions() {
	}

	public static double normalCdf(double x) {
		return STANDARD_NORMAL.cumulativeProbability(x);
	}

	/** The standard normal quantile; 0 and 1 give minus and plus infinity. */
	public static double normalQuantile(double p) {
		// Any p at or beyond 0 or 1 maps to an infinity instead of reaching the library call.
		if (p <= 0)
			return Double.NEGATIVE_INFINITY;
		if (p >= 1)
			return Double.POSITIVE_INFINITY;
		return STANDARD_NORMAL.inverseCumulativeProbability(p);
	}

	/**
	 * The two-sided critical value of Student's t for a sample of n: the quantile at 1 - alpha / 2
	 * with n - 1 degrees of freedom.
	 */
	public static double studentTQuantile(double alpha, int n) {
		// For alpha 0.05 and n 30, this is the 0.975 quantile with 29 degrees of freedom, about
		// 2.045. n must be at least 2 so that the degrees of freedom are positive.
		return new TDistribution(null, n - 1).inverseCumulativeProbability(1 - alpha / 2);
	}
}
