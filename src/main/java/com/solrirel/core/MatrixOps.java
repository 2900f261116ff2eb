/*
 * Static helpers over the labelled Matrix and BootstrapResult types. They cover t values and p
 * values from bootstrap or permutation samples, sample quantiles, reshaping of sample tables into
 * one column per estimated cell, handling of missing values, a one-predictor regression and
 * block-diagonal merging. Each result is a new Matrix that carries the input labels. The one
 * exception is quantile, which writes into the matrix getMean returns. Every sample table built
 * here names its rows through sampleNames.
 */
package com.solrirel.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.EigenDecomposition;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license.client.Model;

/**
 * Operations on whole labelled matrices.
 */
public final class MatrixOps {

	private MatrixOps() {
	}

	/**
	 * A standard deviation this small against the estimate is rounding: the parameter is the same
	 * in every sample.
	 */
	private static final double SAME_IN_EVERY_SAMPLE = 1e-12;

	/**
	 * Element-wise |estimate / standard deviation|; NaN where the samples do not vary, up to
	 * rounding (a fixed parameter has no t value).
	 */
	public static <R, C> Matrix<R, C> tStatistics(Matrix<R, C> estimate, Matrix<R, C> standardDeviations) {
		// The result takes the estimate's labels, and the standard deviations must have the same
		// shape. An estimate of 0.4 with sd 0.1 gives 4.0, and so does -0.4. An sd of 1e-14
		// against 0.4 falls below 1e-12 × 0.4 and gives NaN, as does an estimate of 0 with sd 0.
		Matrix<R, C> result = new Matrix<>(estimate.getRowKeys(), estimate.getColumnKeys());
		for (int i = 0; i < estimate.rows(); i++)
			for (int j = 0; j < estimate.columns(); j++)
				result.set(i, j, standardDeviations.get(i, j) <= SAME_IN_EVERY_SAMPLE * Math.abs(estimate.get(i, j)) ? Double.NaN
						: Math.abs(estimate.get(i, j) / standardDeviations.get(i, j)));
		return result;
	}

	/**
	 * The p value of each t statistic, from Student's t with samples - 1 degrees of freedom. The
	 * tail number is 1 for a two-tailed test and 2 for a one-tailed test (see TailType), so the
	 * two-sided p value is divided by it.
	 */
	public static <R, C> Matrix<R, C> pValues(Matrix<R, C> estimate, Matrix<R, C> tStatistics, double tailNumber,
			int samples) {
		// Degrees of freedom must be positive, so at least 2 samples are needed. No sampling is
		// done, so no random generator is given. For example, t = 2.0 with 500 samples uses 499
		// degrees of freedom: the lower tail at -2.0 is about 0.023, doubled to about 0.046, and a
		// tailNumber of 2 brings it back to about 0.023. A NaN t gives a NaN p value.
		TDistribution t = new TDistribution(null, samples - 1);
		Matrix<R, C> result = new Matrix<>(estimate.getRowKeys(), estimate.getColumnKeys());
		for (int i = 0; i < estimate.rows(); i++)
			for (int j = 0; j < estimate.columns(); j++)
				result.set(i, j, 2 * t.cumulativeProbability(-Math.abs(tStatistics.get(i, j))) / tailNumber);
		return result;
	}

	/**
	 * Permutation p values: the share of the permuted values at least as extreme as the original
	 * one, counting the original among them ((k + 1) / (samples + 1)). Two-tailed compares absolute
	 * values; one-tailed counts the permuted values greater than or equal to the original. A NaN
	 * original gives NaN.
	 */
	public static <R, C> Matrix<R, C> pValues(BootstrapResult<R, C> permutations, Matrix<R, C> original,
			com.solrirel.api.settings.TailType tail) {
		Matrix<R, C> result = new Matrix<>(original.getRowKeys(), original.getColumnKeys());
		// Any tail other than ONE_TAILED, null included, is treated as two-tailed.
		boolean twoTailed = tail != com.solrirel.api.settings.TailType.ONE_TAILED;
		for (int i = 0; i < original.rows(); i++)
			for (int j = 0; j < original.columns(); j++) {
				double value = original.get(i, j);
				double[] values = permutations.getSampleValues(i, j);
				// Example with original 0.3 and permuted values 0.5, -0.4, 0.1, 0.2. Two-tailed,
				// |0.5| and |-0.4| reach 0.3, so k = 2 and p = 3/5 = 0.6. One-tailed, only 0.5
				// counts, so p = 2/5 = 0.4. With no permuted values p is 1, and a NaN permuted
				// value never counts.
				int extreme = 0;
				for (double v : values)
					if (twoTailed ? Math.abs(v) >= Math.abs(value) : v >= value)
						extreme++;
				result.set(i, j, Double.isNaN(value) ? Double.NaN : (extreme + 1.0) / (values.length + 1.0));
			}
		return result;
	}

	/** The q-quantile of each cell over the samples (linear interpolation between order statistics). */
	public static <R, C> Matrix<R, C> quantile(BootstrapResult<R, C> samples, double q) {
		// getMean only supplies a matrix with the right labels and shape; every cell is then
		// overwritten by the quantile.
		Matrix<R, C> result = samples.getMean();
		for (int i = 0; i < result.rows(); i++)
			for (int j = 0; j < result.columns(); j++) {
				double[] values = samples.getSampleValues(i, j);
				java.util.Arrays.sort(values);
				// Example: the values 1, 2, 3, 4, 10 with q = 0.9 give position 3.6, lower 3 and
				// upper 4, so the result is 4 + 0.6 × 6 = 7.6. With q = 1, upper is capped at the
				// last index and the result is the largest value. An empty sample array has no
				// element to index and throws.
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
		// The row labels are cut to as many as diagonal() returns values, so a non-square matrix
		// keeps only its leading row labels. The result has a single column.
		Matrix<R, String> result = new Matrix<>(matrix.getRowKeys().subList(0, diagonal.length), java.util.List.of(""));
		result.setColumn(0, diagonal);
		return result;
	}

	public static <R, C> Matrix<C, R> inverse(Matrix<R, C> matrix) {
		// The row and column label types swap, because the inverse maps from the original columns
		// back to the rows.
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

	/** The symmetric square root of a symmetric positive semi-definite matrix. */
	public static <R> Matrix<R, R> sqrtMatrix(Matrix<R, R> matrix) {
		// Commons Math's getSquareRoot throws when the matrix is not symmetric or has a negative
		// eigenvalue. The labels are carried over unchanged.
		return Matrix.fromRealMatrix(matrix.getRowKeys(), matrix.getColumnKeys(),
				new EigenDecomposition(matrix.toRealMatrix()).getSquareRoot());
	}

	/** The same values with other row labels. */
	public static <R, C> Matrix<R, C> withLabels(Matrix<?, C> matrix, List<R> rowLabels) {
		// The result gets its own clone of values(), so writing to it cannot alter the array
		// values() returned. The new row labels must match the row count.
		return new Matrix<>(rowLabels, matrix.getColumnKeys(), matrix.values().clone());
	}

	/**
	 * The p value of each estimate from its bootstrap standard deviation: t = |estimate| / sd with
	 * samples - 1 degrees of freedom, two-sided p divided by the tail number (see TailType).
	 */
	public static <R, C> Matrix<R, C> computeTestValues(Matrix<R, C> estimate, BootstrapResult<R, C> samples,
			double tailNumber) {
		// A cell whose bootstrap spread is zero up to rounding gets a NaN t value, and so a NaN p
		// value.
		Matrix<R, C> t = tStatistics(estimate, samples.getStandardDeviations());
		return pValues(estimate, t, tailNumber, samples.getSamples());
	}

	/** The samples of the given cells: one row per sample, one column per pair (row, column). */
	public static <R, C> Matrix<String, Link<R, C>> gatherByPairs(BootstrapResult<R, C> samples, List<Link<R, C>> pairs) {
		List<R> rows = samples.getLabels();
		List<C> columns = samples.getColumnKeys();
		// Each pair is located with indexOf on the sample labels, so both of its labels must be
		// present. A pair listed twice yields two identical columns.
		Matrix<String, Link<R, C>> table = new Matrix<>(sampleNames(samples), pairs);
		for (int p = 0; p < pairs.size(); p++)
			table.setColumn(p, samples.getSampleValues(rows.indexOf(pairs.get(p).getLeft()),
					columns.indexOf(pairs.get(p).getRight())));
		return table;
	}

	/** The samples of a one-column result: one row per sample, one column per row of the result. */
	public static <R> Matrix<String, R> wrapOps(BootstrapResult<R, ?> samples) {
		// Only column 0 of the samples is read, so any further columns of a wider result are
		// ignored.
		Matrix<String, R> table = new Matrix<>(sampleNames(samples), samples.getLabels());
		for (int r = 0; r < samples.getLabels().size(); r++)
			table.setColumn(r, samples.getSampleValues(r, 0));
		return table;
	}

	/** The samples of effects along paths (the rows of a one-column result). */
	public static <R> Matrix<String, R> gatherByPaths(BootstrapResult<R, ?> samples) {
		return wrapOps(samples);
	}

	/** The samples of every cell: one column per cell, named by its column and row label. */
	public static <C> Matrix<String, String> gatherByKey(BootstrapResult<String, C> samples) {
		List<String> names = new ArrayList<>();
		List<int[]> cells = new ArrayList<>();
		for (int r = 0; r < samples.getLabels().size(); r++)
			for (int c = 0; c < samples.getColumnKeys().size(); c++) {
				// The name joins the column label and the row label with a space, column first:
				// row a and column b give "b a". Two cells that yield the same text get duplicate
				// column names.
				names.add(samples.getColumnKeys().get(c) + " " + samples.getLabels().get(r));
				cells.add(new int[] { r, c });
			}
		Matrix<String, String> table = new Matrix<>(sampleNames(samples), names);
		for (int k = 0; k < cells.size(); k++)
			table.setColumn(k, samples.getSampleValues(cells.get(k)[0], cells.get(k)[1]));
		return table;
	}

	private static List<String> sampleNames(BootstrapResult<?, ?> samples) {
		List<String> names = new ArrayList<>();
		// Rows are named Sample 0 through Sample n-1, one per bootstrap sample. Every sample table
		// built here shares these names.
		for (int i = 0; i < samples.getSamples(); i++)
			names.add("Sample " + i);
		return names;
	}

	/** The indices of the rows in which no entry is the missing-value code. */
	public static int[] completeRows(Matrix<?, ?> matrix, double missing) {
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < matrix.rows(); i++) {
			boolean complete = true;
			// The inner loop stops at the first missing entry. The comparison is exact, so a NaN
			// missing code never matches and every row is kept.
			for (int j = 0; j < matrix.columns() && complete; j++)
				complete = matrix.get(i, j) != missing;
			if (complete)
				rows.add(i);
		}
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The matrix without the rows that hold the missing-value code. */
	public static <R, C> Matrix<R, C> casewiseDelete(Matrix<R, C> matrix, double missing) {
		return matrix.selectRows(completeRows(matrix, missing));
	}

	/**
	 * A copy in which each missing-value code is replaced by the mean of its column's other
	 * entries, weighted by the rows' weights when they are given (by row label).
	 */
	public static <R, C> Matrix<R, C> replaceMissingWithMean(Matrix<R, C> matrix, double missing, java.util.Map<?, Double> weights) {
		Matrix<R, C> result = matrix.copy();
		for (int j = 0; j < matrix.columns(); j++) {
			double sum = 0, sw = 0;
			for (int i = 0; i < matrix.rows(); i++) {
				double x = matrix.get(i, j);
				if (x == missing)
					continue;
				// Without weights every row counts 1. With weights, the label of each non-missing
				// row must be a key, since a null Double cannot be unboxed.
				double w = weights == null ? 1 : weights.get(matrix.getRowKey(i));
				sum += w * x;
				sw += w;
			}
			for (int i = 0; i < matrix.rows(); i++)
				if (matrix.get(i, j) == missing)
					result.set(i, j, sum / sw);
		}
		return result;
	}
	/**
	 * Least squares coefficients of y on x: with an intercept, rows "intercept" and "slope" (in
	 * that order), else only "slope"; one column.
	 */
	public static Matrix<String, String> regress(double[] y, double[] x, boolean intercept) {
		int n = y.length;
		double meanX = 0, meanY = 0;
		// Without an intercept both means stay 0, so the line passes through the origin with slope
		// = Σxy / Σx². Example with an intercept: x = 1, 2, 3 and y = 2, 4, 7 give means 2 and
		// 13/3, sxy = 5 and sxx = 2, so the slope is 2.5 and the intercept is 13/3 − 5 = −2/3.
		if (intercept) {
			for (int i = 0; i < n; i++) {
				// Dividing each term by n as it is added builds both means in a single pass.
				meanX += x[i] / n;
				meanY += y[i] / n;
			}
		}
		double sxy = 0, sxx = 0;
		for (int i = 0; i < n; i++) {
			sxy += (x[i] - meanX) * (y[i] - meanY);
			sxx += (x[i] - meanX) * (x[i] - meanX);
		}
		// Only the first y.length entries of x are read. A constant x makes sxx 0 and the slope
		// infinite or NaN.
		double slope = sxy / sxx;
		if (!intercept)
			return new Matrix<>(List.of("slope"), List.of("coefficient"), new double[] { slope });
		return new Matrix<>(List.of("intercept", "slope"), List.of("coefficient"),
				new double[] { meanY - slope * meanX, slope });
	}

	/** A covariance matrix scaled to correlations by the square roots of its diagonal. */
	public static <R> Matrix<R, R> toCorrelation(Matrix<R, R> covariance) {
		Matrix<R, R> correlation = covariance.copy();
		for (int i = 0; i < covariance.rows(); i++)
			for (int j = 0; j < covariance.columns(); j++)
				correlation.set(i, j, covariance.get(i, j) / Math.sqrt(covariance.get(i, i) * covariance.get(j, j)));
		return correlation;
	}

	/**
	 * The square matrices as the blocks on the diagonal of one matrix over all their labels, in
	 * order; the cells between two blocks are 0.
	 */
	@SafeVarargs
	public static Matrix<Model, Model> merge(Matrix<? extends Model, ? extends Model>... blocks) {
		List<Model> labels = new ArrayList<>();
		for (Matrix<? extends Model, ? extends Model> block : blocks)
			labels.addAll(block.getRowKeys());
		Matrix<Model, Model> merged = new Matrix<>(labels, labels);
		int offset = 0;
		for (Matrix<? extends Model, ? extends Model> block : blocks) {
			for (int i = 0; i < block.rows(); i++)
				for (int j = 0; j < block.columns(); j++)
					merged.set(offset + i, offset + j, block.get(i, j));
			// The offset advances by each block's row count. For example, blocks of 2 and 3 labels
			// give a 5 by 5 matrix, and cell (0, 1) of the second block lands at (2, 3).
			offset += block.rows();
		}
		return merged;
	}

	/**
	 * The samples of the estimated cells of the given rows: one row per sample, one column per
	 * cell whose row is among rows and whose samples are not all zero (a path or loading the
	 * model has), labelled by the link from its row to its column, or by its row for a
	 * one-column result.
	 */
	public static <R, C> Matrix<String, Object> select(BootstrapResult<R, C> samples, List<?> rows) {
		List<R> rowKeys = samples.getLabels();
		List<C> columnKeys = samples.getColumnKeys();
		List<Object> labels = new ArrayList<>();
		List<double[]> columns = new ArrayList<>();
		for (int i = 0; i < rowKeys.size(); i++) {
			// rows is tested with contains, so it may hold labels of any type. A row whose label
			// is not in it is skipped entirely.
			if (!rows.contains(rowKeys.get(i)))
				continue;
			for (int j = 0; j < columnKeys.size(); j++) {
				double[] values = samples.getSampleValues(i, j);
				// A cell whose samples are all exactly 0 is left out. A cell fixed at a nonzero
				// value is kept.
				if (java.util.Arrays.stream(values).allMatch(v -> v == 0.0))
					continue;
				// A one-column result is labelled by the row label alone. Otherwise the label is a
				// Link from row to column, built with true as its third argument.
				labels.add(columnKeys.size() == 1 ? rowKeys.get(i) : new Link<>(rowKeys.get(i), columnKeys.get(j), true));
				columns.add(values);
			}
		}
		// Column order follows the samples' row order and then their column order, not the order
		// of the rows argument.
		Matrix<String, Object> table = new Matrix<>(sampleNames(samples), labels);
		for (int c = 0; c < columns.size(); c++)
			table.setColumn(c, columns.get(c));
		return table;
	}

	/** A matrix with the labels whose every entry is the value. */
	public static <R, C> Matrix<R, C> filled(List<R> rowLabels, List<C> columnLabels, double value) {
		Matrix<R, C> matrix = new Matrix<>(rowLabels, columnLabels);
		matrix.fill(value);
		return matrix;
	}

	/** A copy of the matrix whose missing (NaN) entries hold the given value. */
	public static <R, C> Matrix<R, C> replaceMissing(Matrix<R, C> matrix, double value) {
		// Only NaN entries are replaced; any numeric missing-value code is left as it is.
		Matrix<R, C> result = matrix.copy();
		for (int i = 0; i < result.rows(); i++)
			for (int j = 0; j < result.columns(); j++)
				if (Double.isNaN(result.get(i, j)))
					result.set(i, j, value);
		return result;
	}

	/** A matrix with the values on its diagonal and zeros elsewhere. */
	public static <R, C> Matrix<R, C> diagonal(List<R> rowLabels, List<C> columnLabels, double[] values) {
		Matrix<R, C> result = new Matrix<>(rowLabels, columnLabels);
		// Only the first values.length diagonal cells are set, so values must not be longer than
		// either label list.
		for (int i = 0; i < values.length; i++)
			result.set(i, i, values[i]);
		return result;
	}
}
