/*
 * Static statistics over double arrays. Most methods take an optional Weighting that supplies case
 * weights and a missing-value code; a null Weighting, or one without weights, counts every case
 * once. The weighted helpers are built on weightedMean, weightSum and sumSquaredDeviations, and
 * all index the weights like the values. The class also solves linear systems through Commons Math
 * and computes the Cramér-von Mises normality statistic together with its p value.
 */
package com.solrirel.core;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import com.solrirel.math.graph.matrix.DenseMatrix;
import com.solrirel.math.util.Distributions;

/**
 * Descriptive statistics and tests on vectors of values.
 */
public final class ScaleStatistics {

	private ScaleStatistics() {
	}

	public static double mean(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		// An empty array gives 0/0 = NaN.
		return sum / values.length;
	}

	/** The weighted mean with the weighting's case weights; unweighted when it has none. */
	public static double weightedMean(double[] values, Weighting weighting) {
		// Weights are read by index, so the weights array must be at least as long as values.
		// Example: values 1 and 3 with weights 1 and 3 give (1 + 9) / 4 = 2.5. A total weight of
		// zero gives NaN or infinity.
		double[] weights = weighting == null ? null : weighting.getWeights();
		if (weights == null)
			return mean(values);
		double sum = 0, sw = 0;
		for (int i = 0; i < values.length; i++) {
			sum += weights[i] * values[i];
			sw += weights[i];
		}
		return sum / sw;
	}

	/**
	 * The weighted mean of the squared deviations from the weighted mean (the weighted variance),
	 * whose logarithm the permutation test of equal variances compares between groups.
	 */
	public static double weightedLogMean(double[] values, Weighting weighting) {
		// Example: the values 1 and 3 without weights have mean 2 and squared deviations 1 and 1,
		// so the result is 1. The divisor is the total weight, not the total weight minus 1 used
		// by weightedVariance.
		double mean = weightedMean(values, weighting);
		double[] squares = new double[values.length];
		for (int i = 0; i < values.length; i++)
			squares[i] = (values[i] - mean) * (values[i] - mean);
		return weightedMean(squares, weighting);
	}

	/** The sample standard deviation (divisor n - 1). */
	public static double standardDeviation(double[] values) {
		double mean = mean(values);
		double ss = 0;
		for (double v : values)
			ss += (v - mean) * (v - mean);
		// A single value gives 0/0 = NaN, so at least two values are needed.
		return Math.sqrt(ss / (values.length - 1));
	}

	public static double min(double[] values) {
		// An empty array returns positive infinity, and any NaN makes the result NaN because
		// Math.min propagates it.
		double min = Double.POSITIVE_INFINITY;
		for (double v : values)
			min = Math.min(min, v);
		return min;
	}

	public static double max(double[] values) {
		// An empty array returns negative infinity, and any NaN makes the result NaN.
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values)
			max = Math.max(max, v);
		return max;
	}

	/** The two-sided p value of a t statistic with the given degrees of freedom. */
	public static double pValue(double t, int degreesOfFreedom) {
		// Example: t = 2 with 10 degrees of freedom has an upper tail of about 0.037, so p is
		// about 0.073.
		return 2 * (1 - new TDistribution(null, degreesOfFreedom).cumulativeProbability(Math.abs(t)));
	}

	/**
	 * The two-sided critical t value for a sample of n at significance level alpha (n - 1 degrees
	 * of freedom).
	 */
	public static double criticalValue(double alpha, int n) {
		return Distributions.studentTQuantile(alpha, n);
	}

	/**
	 * Solves {@code a x = b} for x. A singular or non-square a gets the least-squares solution.
	 */
	public static <R, C, K> DenseMatrix<C, K> solve(DenseMatrix<R, C> a, DenseMatrix<R, K> b) {
		RealMatrix left = toRealMatrix(a);
		RealMatrix right = toRealMatrix(b);
		RealMatrix x;
		// LU is tried only for a square a, and used only when its solver reports the matrix
		// non-singular. In every other case the SVD solver gives the least-squares solution.
		LUDecomposition lu = left.isSquare() ? new LUDecomposition(left) : null;
		if (lu != null && lu.getSolver().isNonSingular())
			x = lu.getSolver().solve(right);
		else
			x = new SingularValueDecomposition(left).getSolver().solve(right);
		// Only the dimensions and entries of x are copied into the new DenseMatrix.
		DenseMatrix<C, K> result = new DenseMatrix<>(x.getRowDimension(), x.getColumnDimension());
		for (int i = 0; i < x.getRowDimension(); i++)
			for (int j = 0; j < x.getColumnDimension(); j++)
				result.set(i, j, x.getEntry(i, j));
		return result;
	}

	private static RealMatrix toRealMatrix(DenseMatrix<?, ?> m) {
		double[][] data = new double[m.rows()][m.columns()];
		for (int i = 0; i < m.rows(); i++)
			for (int j = 0; j < m.columns(); j++)
				data[i][j] = m.get(i, j);
		// false makes Commons Math wrap the freshly built array without copying it again.
		return new Array2DRowRealMatrix(data, false);
	}

	/** The performance of a row of values: its weighted mean under the weighting. */
	public static double computeStatistic(double[] values, Weighting weighting) {
		return weightedMean(values, weighting);
	}

	/** The smallest value, leaving out the weighting's missing-value code. */
	public static double computeMinimum(double[] values, Weighting weighting) {
		// When every value is missing the filtered array is empty, so the minimum is positive
		// infinity and the maximum negative infinity.
		return min(withoutMissing(values, weighting));
	}

	/** The largest value, leaving out the weighting's missing-value code. */
	public static double computeMaximum(double[] values, Weighting weighting) {
		return max(withoutMissing(values, weighting));
	}

	/**
	 * Rescales a value from the range [min, max] to [0, 100]; the weighting's missing-value code
	 * is kept as it is.
	 */
	public static double clamp(double min, double max, double value, Weighting weighting) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		if (missing != null && value == missing)
			return value;
		// Example: min 2, max 6 and value 5 give (5 − 2) / 4 × 100 = 75. A value outside [min,
		// max] is not clipped and lands outside [0, 100]. A min equal to max divides by zero.
		return (value - min) / (max - min) * 100.0;
	}

	private static double[] withoutMissing(double[] values, Weighting weighting) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		if (missing == null)
			return values;
		// The filter compares exactly, so a NaN missing code removes nothing.
		return java.util.Arrays.stream(values).filter(v -> v != missing).toArray();
	}

	/** The values of one case vector as they enter weighted sums (a copy; weights enter later). */
	public static double[] scaledValues(double[] values, Weighting weighting) {
		return values.clone();
	}

	/** The weighted mean; the same as {@link #weightedMean(double[], Weighting)}. */
	public static double mean(double[] values, Weighting weighting) {
		return weightedMean(values, weighting);
	}

	/** The weighted sum of squared deviations from the given mean. */
	public static double sumSquaredDeviations(double[] values, double mean, Weighting weighting) {
		double[] weights = weighting == null ? null : weighting.getWeights();
		double ss = 0;
		for (int i = 0; i < values.length; i++)
			ss += (weights == null ? 1 : weights[i]) * (values[i] - mean) * (values[i] - mean);
		return ss;
	}

	/** The weighted sample variance around the given mean (divisor: sum of weights - 1). */
	public static double weightedVariance(double[] values, double mean, Weighting weighting) {
		double[] weights = weighting == null ? null : weighting.getWeights();
		double sw = 0;
		for (int i = 0; i < values.length; i++)
			sw += weights == null ? 1 : weights[i];
		// The divisor is the total weight minus 1, so integer weights act like repeated cases.
		// Example: weights 2 and 2 on values 1 and 3 around mean 2 give (2 + 2) / 3 = 4/3.
		return sumSquaredDeviations(values, mean, weighting) / (sw - 1);
	}

	/** The weighted sample standard deviation. */
	public static double standardDeviation(double[] values, Weighting weighting) {
		return Math.sqrt(weightedVariance(values, weightedMean(values, weighting), weighting));
	}

	/** The weighted sum of squares. */
	public static double sumOfSquares(double[] values, Weighting weighting) {
		return sumSquaredDeviations(values, 0, weighting);
	}

	/** The weighted mean of the squares. */
	public static double meanSquare(double[] values, Weighting weighting) {
		double[] squares = new double[values.length];
		for (int i = 0; i < values.length; i++)
			squares[i] = values[i] * values[i];
		return weightedMean(squares, weighting);
	}

	/** The weighted mean of the absolute values. */
	public static double meanAbsolute(double[] values, Weighting weighting) {
		double[] abs = new double[values.length];
		for (int i = 0; i < values.length; i++)
			abs[i] = Math.abs(values[i]);
		return weightedMean(abs, weighting);
	}

	public static double sum(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		return sum;
	}

	/** The sum of the case weights (the number of cases when there are no weights). */
	private static double weightSum(double[] values, Weighting weighting) {
		double[] weights = weighting == null ? null : weighting.getWeights();
		if (weights == null)
			return values.length;
		double sw = 0;
		for (int i = 0; i < values.length; i++)
			sw += weights[i];
		return sw;
	}

	/**
	 * The weighted median: the smallest value at which the cumulative weight of the sorted values
	 * reaches half of the total, the mean of the two middle values where it meets half exactly.
	 */
	public static double median(double[] values, Weighting weighting) {
		int n = values.length;
		if (n == 0)
			return Double.NaN;
		double[] weights = weighting == null || weighting.getWeights() == null ? null : weighting.getWeights();
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Indices are sorted rather than values, so each value keeps its own weight after
		// ordering.
		java.util.Arrays.sort(order, (a, b) -> Double.compare(values[a], values[b]));
		double total = weightSum(values, weighting);
		double cumulative = 0;
		for (int k = 0; k < n; k++) {
			cumulative += weights == null ? 1 : weights[order[k]];
			// Example: unweighted 1, 2, 3, 4 reach a cumulative weight of 2, exactly half of 4, at
			// the second value, so the result is (2 + 3) / 2 = 2.5. With 1, 2, 3 the cumulative
			// weight first passes 1.5 at the second value, giving 2. The 1e-12 tolerance absorbs
			// rounding in fractional weights.
			if (Math.abs(cumulative - total / 2) < 1e-12 && k + 1 < n)
				return (values[order[k]] + values[order[k + 1]]) / 2;
			if (cumulative > total / 2)
				return values[order[k]];
		}
		// Reached only when the cumulative weight never passes half of the total, for instance
		// with NaN weights.
		return values[order[n - 1]];
	}


	/**
	 * The sample excess kurtosis (as spreadsheets compute it), with the sum of the case weights as
	 * the number of cases: n(n+1)/((n-1)(n-2)(n-3)) sum z^4 - 3(n-1)^2/((n-2)(n-3)), z the values
	 * standardized with the given mean and standard deviation.
	 */
	public static double excessKurtosis(double[] values, double mean, double standardDeviation, Weighting weighting) {
		double n = weightSum(values, weighting);
		double sum = weightedPowerSum(values, mean, standardDeviation, 4, weighting);
		// n is the total weight. Example for n = 4: the sum is multiplied by 4·5/(3·2·1) = 10/3,
		// then 3·9/(2·1) = 13.5 is subtracted. An n of 1, 2 or 3 makes a divisor zero.
		return n * (n + 1) / ((n - 1) * (n - 2) * (n - 3)) * sum - 3 * (n - 1) * (n - 1) / ((n - 2) * (n - 3));
	}

	/** The sample skewness (as spreadsheets compute it): n/((n-1)(n-2)) sum z^3. */
	public static double skewness(double[] values, double mean, double standardDeviation, Weighting weighting) {
		double n = weightSum(values, weighting);
		// Example: values 1, 2, 6 with mean 3 and sd √7 have deviations −2, −1, 3, so Σz³ = 18 /
		// 7^1.5 ≈ 0.972, and the factor 3/(2·1) gives about 1.458. An n of 1 or 2 divides by zero.
		return n / ((n - 1) * (n - 2)) * weightedPowerSum(values, mean, standardDeviation, 3, weighting);
	}

	private static double weightedPowerSum(double[] values, double mean, double standardDeviation, int power,
			Weighting weighting) {
		double[] weights = weighting == null ? null : weighting.getWeights();
		double sum = 0;
		for (int i = 0; i < values.length; i++)
			sum += (weights == null ? 1 : weights[i]) * Math.pow((values[i] - mean) / standardDeviation, power);
		return sum;
	}

	/** The number of values that are neither missing (the weighting's code) nor NaN. */
	public static int countObservations(double[] values, Weighting weighting) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		int count = 0;
		for (double v : values)
			if (!Double.isNaN(v) && (missing == null || v != missing))
				count++;
		return count;
	}

	/**
	 * The Cramér-von Mises statistic of the test of normality: W² = 1/(12n) + sum (F(x(i)) -
	 * (2i-1)/(2n))², F the normal distribution with the (weighted) mean and standard deviation of
	 * the values, x(i) the sorted values. Missing values are left out.
	 */
	public static double cramerVonMisesStatistic(double[] values, Weighting weighting) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		double mean = weightedMean(values, weighting);
		double sd = standardDeviation(values, weighting);
		double[] sorted = java.util.Arrays.stream(values).filter(v -> !Double.isNaN(v) && (missing == null || v != missing))
				.sorted().toArray();
		int n = sorted.length;
		// With no valid values n is 0 and this starting term is already infinite.
		double w = 1.0 / (12 * n);
		for (int i = 0; i < n; i++) {
			double f = Distributions.normalCdf((sorted[i] - mean) / sd);
			// i runs from 0, so (2i + 1)/(2n) equals (2i − 1)/(2n) counted from 1. For example, n
			// = 2 gives targets 0.25 and 0.75.
			double d = f - (2.0 * i + 1) / (2.0 * n);
			w += d * d;
		}
		return w;
	}

	/**
	 * The p value of the Cramér-von Mises test of normality with estimated mean and standard
	 * deviation, from the statistic modified for the sample size, W²(1 + 0.5/n), by the
	 * approximation of Stephens.
	 */
	public static double cramerVonMisesPValue(double statistic, int n) {
		// Example: statistic 0.1 with n = 50 gives w = 0.1 × 1.01 = 0.101, which falls in the band
		// below 1.1, so p = exp(1.111 − 3.458 + 0.131) ≈ 0.109. Each branch returns at the first
		// threshold w falls below, so the thresholds must stay in ascending order.
		double w = statistic * (1 + 0.5 / n);
		if (w < 0.0275)
			return 1 - Math.exp(-13.953 + 775.5 * w - 12542.61 * w * w);
		if (w < 0.051)
			return 1 - Math.exp(-5.903 + 179.546 * w - 1515.29 * w * w);
		if (w < 0.092)
			return Math.exp(0.886 - 31.62 * w + 10.897 * w * w);
		if (w < 1.1)
			return Math.exp(1.111 - 34.242 * w + 12.832 * w * w);
		return 7.37e-10;
	}

	/** Rejects an empty array with an IllegalArgumentException. */
	public static void requireNonEmpty(double[] values) {
		if (values.length == 0)
			throw new IllegalArgumentException("No values.");
	}

	/** Rejects NaN and infinite values with an IllegalArgumentException. */
	public static void requireFinite(double[] values) {
		// Double.isFinite rejects NaN and both infinities, and the first offending value stops the
		// scan.
		for (double value : values)
			if (!Double.isFinite(value))
				throw new IllegalArgumentException("Values must be finite.");
	}

	/** Rejects arrays of different lengths with an IllegalArgumentException. */
	public static void requireSameLength(double[] first, double[] second) {
		if (first.length != second.length)
			throw new IllegalArgumentException("The arrays have different lengths.");
	}
}
