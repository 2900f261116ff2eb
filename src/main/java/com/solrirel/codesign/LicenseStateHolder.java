/*
 * Holds the shared state and numerics of estimators that fit one correlation to a contingency
 * table. A subclass fills data, rows and cols, and init and the cumulative sums read them.
 * estimate sets the thresholds and the correlation. bivariateTerm gives the derivative of the
 * log-likelihood by r; the estimate is the r where it is zero. It works through cdf, a
 * one-dimensional Simpson integral, and the closed-form density.
 */
package com.solrirel.codesign;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.integration.SimpsonIntegrator;
import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Base of the estimators of the correlation of two normal variables seen only through ordered
 * categories: the data is the contingency table of the two category variables (rows: the
 * categories of the first, columns: those of the second). The thresholds of each variable are
 * the normal quantiles of its cumulative marginal shares; the likelihood of the table then
 * depends on the correlation only.
 */
public abstract class LicenseStateHolder implements FimixResults {

	/**
	 * data[i][j] is the count for category i of the first variable and category j of the second;
	 * rows and cols must match its dimensions.
	 */
	protected double[][] data;
	protected int rows;
	protected int cols;
	/** The number of observations in the table. */
	protected double sampleCount;
	/**
	 * The default constructor gives the standard normal, with mean 0 and standard deviation 1.
	 */
	protected final NormalDistribution normal = new NormalDistribution();
	/** Thresholds of the first and the second variable, set by {@link #estimate()}. */
	protected double[] firstNormals;
	protected double[] secondNormals;
	protected double correlation;

	/** The estimated correlation. */
	@Override
	public abstract double estimate();

	public double getCorrelation() {
		return correlation;
	}

	/** Counts the observations. */
	protected void init() {
		sampleCount = 0;
		for (double[] row : data)
			for (double count : row)
				sampleCount += count;
	}

	/** The cumulative counts of the first variable's categories but the last. */
	protected double[] firstColumn() {
		// The last category is left out because its cumulative count is the total, whose share of
		// 1 has an infinite quantile. For example, row sums 2, 3, 5 give [2, 5], which are shares
		// 0.2 and 0.5 of 10.
		double[] cumulative = new double[rows - 1];
		double sum = 0;
		for (int i = 0; i < rows - 1; i++) {
			for (int j = 0; j < cols; j++)
				sum += data[i][j];
			cumulative[i] = sum;
		}
		return cumulative;
	}

	/** The cumulative counts of the second variable's categories but the last. */
	protected double[] secondColumn() {
		// Same as firstColumn, summing down the columns. It returns an empty array when cols is 1.
		double[] cumulative = new double[cols - 1];
		double sum = 0;
		for (int j = 0; j < cols - 1; j++) {
			for (int i = 0; i < rows; i++)
				sum += data[i][j];
			cumulative[j] = sum;
		}
		return cumulative;
	}

	/**
	 * The derivative of the table's log-likelihood by the correlation r, for the given thresholds:
	 * the sum over the cells of count / probability times the derivative of the cell probability,
	 * which is the bivariate normal density summed over the cell's corners. It is zero at the
	 * maximum likelihood estimate.
	 */
	protected double bivariateTerm(double[] first, double[] second, double r) {
		// The thresholds are padded with −∞ and +∞, so category i lies between a[i] and a[i + 1].
		double[] a = bounds(first);
		double[] b = bounds(second);
		double sum = 0;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++) {
				// An empty cell adds nothing to the sum, and skipping it saves eight function
				// calls.
				if (data[i][j] == 0)
					continue;
				// The cell probability by inclusion–exclusion over the rectangle's four corners.
				double probability = cdf(a[i + 1], b[j + 1], r) - cdf(a[i], b[j + 1], r) - cdf(a[i + 1], b[j], r)
						+ cdf(a[i], b[j], r);
				// The same corner sum of densities, using the identity that the derivative of the
				// bivariate normal distribution function by r is the density.
				double slope = density(a[i + 1], b[j + 1], r) - density(a[i], b[j + 1], r) - density(a[i + 1], b[j], r)
						+ density(a[i], b[j], r);
				// A cell with zero probability is skipped, which avoids dividing by zero.
				if (probability > 0)
					sum += data[i][j] * slope / probability;
			}
		return sum;
	}

	private static double[] bounds(double[] thresholds) {
		double[] bounds = new double[thresholds.length + 2];
		bounds[0] = Double.NEGATIVE_INFINITY;
		System.arraycopy(thresholds, 0, bounds, 1, thresholds.length);
		bounds[bounds.length - 1] = Double.POSITIVE_INFINITY;
		return bounds;
	}

	/** The standard bivariate normal density with correlation r; zero at an infinite bound. */
	protected static double density(double h, double k, double r) {
		// Returning 0 at an infinite bound also avoids the NaN that ∞ − ∞ would give in the
		// exponent.
		if (Double.isInfinite(h) || Double.isInfinite(k))
			return 0;
		// |r| must be below 1; at r = ±1, q is 0 and the division fails.
		double q = 1 - r * r;
		return Math.exp(-(h * h - 2 * r * h * k + k * k) / (2 * q)) / (2 * Math.PI * Math.sqrt(q));
	}

	/**
	 * The standard bivariate normal distribution function with correlation r: the product of the
	 * margins plus (1 / 2 pi) times the integral over theta from 0 to asin r of
	 * exp(-(h^2 - 2 h k sin theta + k^2) / (2 cos^2 theta)), whose integrand is smooth.
	 */
	protected double cdf(double h, double k, double r) {
		// An infinite bound reduces the value to 0 or to a one-dimensional margin, without
		// integrating.
		if (h == Double.NEGATIVE_INFINITY || k == Double.NEGATIVE_INFINITY)
			return 0;
		if (h == Double.POSITIVE_INFINITY)
			return normal.cumulativeProbability(k);
		if (k == Double.POSITIVE_INFINITY)
			return normal.cumulativeProbability(h);
		double independent = normal.cumulativeProbability(h) * normal.cumulativeProbability(k);
		// At r = 0 the integral is zero and the variables are independent.
		if (r == 0)
			return independent;
		// The integral runs over the interval between 0 and asin r, taken in ascending order, and
		// the sign of r restores its direction. For example, r = −0.5 gives end = −π/6, so the
		// integral runs over [−π/6, 0] and is then negated.
		double end = Math.asin(r);
		// Relative accuracy 1e−10, absolute accuracy 1e−12, at least 3 iterations, and the
		// library's maximum iteration count.
		SimpsonIntegrator integrator = new SimpsonIntegrator(1e-10, 1e-12, 3, SimpsonIntegrator.SIMPSON_MAX_ITERATIONS_COUNT);
		UnivariateFunction integrand = theta -> {
			double cos = Math.cos(theta);
			return Math.exp(-(h * h - 2 * h * k * Math.sin(theta) + k * k) / (2 * cos * cos));
		};
		// Integer.MAX_VALUE sets no practical limit on function evaluations, so only the accuracy
		// settings and the iteration limit stop the integration.
		double integral = integrator.integrate(Integer.MAX_VALUE, integrand, Math.min(0, end), Math.max(0, end));
		return independent + Math.signum(r) * integral / (2 * Math.PI);
	}
}
