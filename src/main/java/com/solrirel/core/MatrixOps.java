package com.solrirel.core;

import org.apache.commons.math3.distribution.TDistribution;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * Operations on whole labelled matrices.
 */
public final class MatrixOps {

	private MatrixOps() {
	}

	/** Element-wise |estimate / standard deviation|. */
	public static <R, C> Matrix<R, C> tStatistics(Matrix<R, C> estimate, Matrix<R, C> standardDeviations) {
		Matrix<R, C> result = new Matrix<>(estimate.getRowKeys(), estimate.getColumnKeys());
		for (int i = 0; i < estimate.rows(); i++)
			for (int j = 0; j < estimate.columns(); j++)
				result.set(i, j, Math.abs(estimate.get(i, j) / standardDeviations.get(i, j)));
		return result;
	}

	/**
	 * The p value of each t statistic, from Student's t with samples - 1 degrees of freedom. The
	 * tail number is 1 for a two-tailed test and 2 for a one-tailed test (see TailType), so the
	 * two-sided p value is divided by it.
	 */
	public static <R, C> Matrix<R, C> pValues(Matrix<R, C> estimate, Matrix<R, C> tStatistics, double tailNumber,
			int samples) {
		TDistribution t = new TDistribution(null, samples - 1);
		Matrix<R, C> result = new Matrix<>(estimate.getRowKeys(), estimate.getColumnKeys());
		for (int i = 0; i < estimate.rows(); i++)
			for (int j = 0; j < estimate.columns(); j++)
				result.set(i, j, 2 * (1 - t.cumulativeProbability(Math.abs(tStatistics.get(i, j)))) / tailNumber);
		return result;
	}

	/** The q-quantile of each cell over the samples (linear interpolation between order statistics). */
	public static <R, C> Matrix<R, C> quantile(BootstrapResult<R, C> samples, double q) {
		Matrix<R, C> result = samples.getMean();
		for (int i = 0; i < result.rows(); i++)
			for (int j = 0; j < result.columns(); j++) {
				double[] values = samples.getSampleValues(i, j);
				java.util.Arrays.sort(values);
				double position = q * (values.length - 1);
				int lower = (int) Math.floor(position);
				int upper = Math.min(lower + 1, values.length - 1);
				result.set(i, j, values[lower] + (position - lower) * (values[upper] - values[lower]));
			}
		return result;
	}

	/** The diagonal as a column vector labelled by the rows. */
	public static <R> Matrix<R, String> diagonal(Matrix<R, ?> matrix) {
		double[] diagonal = matrix.diagonal();
		Matrix<R, String> result = new Matrix<>(matrix.getRowKeys().subList(0, diagonal.length), java.util.List.of(""));
		result.setColumn(0, diagonal);
		return result;
	}

	public static <R, C> Matrix<C, R> inverse(Matrix<R, C> matrix) {
		return matrix.inverse();
	}

	/** The correlation matrix belonging to a covariance matrix. */
	public static <R> Matrix<R, R> normalize(Matrix<R, R> covariances, Weighting weighting) {
		Matrix<R, R> result = covariances.copy();
		for (int i = 0; i < result.rows(); i++)
			for (int j = 0; j < result.columns(); j++)
				result.set(i, j, covariances.get(i, j) / Math.sqrt(covariances.get(i, i) * covariances.get(j, j)));
		return result;
	}
}
