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
		return sum / values.length;
	}

	/** The weighted mean with the weighting's case weights; unweighted when it has none. */
	public static double weightedMean(double[] values, Weighting weighting) {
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
		return Math.sqrt(ss / (values.length - 1));
	}

	public static double min(double[] values) {
		double min = Double.POSITIVE_INFINITY;
		for (double v : values)
			min = Math.min(min, v);
		return min;
	}

	public static double max(double[] values) {
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values)
			max = Math.max(max, v);
		return max;
	}

	/** The two-sided p value of a t statistic with the given degrees of freedom. */
	public static double pValue(double t, int degreesOfFreedom) {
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
		LUDecomposition lu = left.isSquare() ? new LUDecomposition(left) : null;
		if (lu != null && lu.getSolver().isNonSingular())
			x = lu.getSolver().solve(right);
		else
			x = new SingularValueDecomposition(left).getSolver().solve(right);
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
		return new Array2DRowRealMatrix(data, false);
	}

	/** The performance of a row of values: its weighted mean under the weighting. */
	public static double computeStatistic(double[] values, Weighting weighting) {
		return weightedMean(values, weighting);
	}

	/** The smallest value, leaving out the weighting's missing-value code. */
	public static double computeMinimum(double[] values, Weighting weighting) {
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
		return (value - min) / (max - min) * 100.0;
	}

	private static double[] withoutMissing(double[] values, Weighting weighting) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		if (missing == null)
			return values;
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
}
