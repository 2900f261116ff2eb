/*
 * Computes the result matrices of a PLS path model as static functions of labelled Matrix objects.
 * Weights are rescaled for raw data, scores are data times weights, and path coefficients come
 * from regressing each construct on its predecessors through covariances; loadings, effects and
 * residuals build on these. The structure decides which entries are filled, and column j lists the
 * indicators or constructs that feed construct j. Entries are addressed by index, so the data,
 * weights and scores must list indicators and constructs in the structure's key order.
 */
package com.solrirel.math.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.Kurtosis;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;
import org.apache.commons.math3.stat.descriptive.rank.Median;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.math.graph.matrix.DenseMatrix;

/**
 * The matrices of a PLS path model estimate: construct scores, path coefficients, loadings,
 * effects and residuals, computed from the data (or its covariance matrix), the outer weights and
 * the model structure.
 *
 * The structure is given by an {@link AdjacencyMatrix} over the constructs (an entry (i, j) for a
 * path from construct i to construct j) and a {@link LoadingMatrix} linking indicators (rows) to
 * constructs (columns).
 */
public final class ModelMatrices {

	private ModelMatrices() {
	}

	/**
	 * Outer weights for unstandardized data: each weight divided by the standard deviation of its
	 * indicator, then scaled so that the weights of a block add up to one; the raw data times the
	 * result gives scores on the scale of the indicators (weighted means). The data is either the
	 * case data (cases by indicators) or the indicators' covariance matrix.
	 */
	public static <I, L> Matrix<I, L> standardizeWeights(LoadingMatrix<I, L> structure, Matrix<I, L> weights,
			Matrix<?, I> data) {
		// A square matrix with equal row and column keys counts as a covariance matrix. Case data
		// has case keys as its rows, so it takes the other branch even when it has as many cases
		// as indicators.
		boolean covariance = data.rows() == data.columns() && data.getRowKeys().equals(data.getColumnKeys());
		double[] sd = new double[data.columns()];
		if (covariance) {
			for (int i = 0; i < sd.length; i++)
				sd[i] = Math.sqrt(data.get(i, i));
		} else {
			Matrix<I, I> cov = data.covarianceMatrix(null);
			for (int i = 0; i < sd.length; i++)
				sd[i] = Math.sqrt(cov.get(i, i));
		}
		// Entries off the loading pattern keep their copied values; only the indicators of each
		// construct are rewritten.
		Matrix<I, L> result = weights.copy();
		for (int j = 0; j < result.columns(); j++) {
			double sum = 0;
			for (int i : structure.getPredecessors(j)) {
				// Weights 0.6 and 0.4 with standard deviations 2 and 1 become 0.3 and 0.4 here.
				// Their sum of 0.7 then rescales them to about 0.429 and 0.571.
				result.set(i, j, weights.get(i, j) / sd[i]);
				sum += result.get(i, j);
			}
			// the weights of a block add up to one, so its scores are on the indicators' scale
			for (int i : structure.getPredecessors(j))
				result.set(i, j, result.get(i, j) / sum);
		}
		return result;
	}

	/** The construct scores: the data times the outer weights. */
	public static <I, L> Matrix<String, L> computeScores(LoadingMatrix<I, L> structure, Weighting weighting,
			Matrix<String, I> data, Matrix<I, L> weights) {
		return data.multiply(weights);
	}

	/**
	 * The path coefficients: each construct with predecessors regressed on them (ordinary least
	 * squares on the scores' covariances, so an intercept is implied).
	 */
	public static <L> Matrix<L, L> estimatePaths(AdjacencyMatrix<L> graph, Weighting weighting,
			Matrix<String, L> scores) {
		return estimatePathsFromCovariance(graph, scores.covarianceMatrix(weighting));
	}

	/** The path coefficients from the constructs' covariance (or correlation) matrix. */
	public static <L> Matrix<L, L> estimatePathsFromCovariance(AdjacencyMatrix<L> graph, Matrix<L, L> covariances) {
		Matrix<L, L> paths = new Matrix<>(graph.getRowKeys(), graph.getColumnKeys());
		DenseMatrix<L, L> cov = covariances.toDense();
		for (int j = 0; j < graph.columns(); j++) {
			// The rows with an entry in column j are the predecessors of j; an exogenous construct
			// keeps a column of zeros.
			int[] predecessors = graph.getRowIndices(j);
			if (predecessors.length == 0)
				continue;
			// Solves the predecessors' covariance block against their covariances with j, and the
			// k-th entry of the solution belongs to predecessors[k]. With one predecessor of
			// variance 1 and covariance 0.5 with j, the path is 0.5.
			DenseMatrix<L, L> coefficients = com.solrirel.core.ScaleStatistics
					.solve(cov.submatrix(predecessors, predecessors), cov.<L>slice(j, predecessors));
			for (int k = 0; k < predecessors.length; k++)
				paths.set(predecessors[k], j, coefficients.get(k, 0));
		}
		return paths;
	}

	/**
	 * The outer loadings of each indicator on its constructs: with standardized true the
	 * correlation of indicator and score, otherwise the indicator's covariance with the score
	 * divided by the score's variance (the coefficient of the indicator regressed on the score).
	 */
	public static <I, L> Matrix<I, L> outerLoadings(LoadingMatrix<I, L> structure, Weighting weighting,
			Matrix<String, L> scores, Matrix<String, I> data, boolean standardized) {
		Matrix<I, L> loadings = new Matrix<>(structure.getRowKeys(), structure.getColumnKeys());
		for (int j = 0; j < structure.columns(); j++) {
			for (int i : structure.getPredecessors(j)) {
				// The two-column pair yields a 2x2 covariance: the indicator's variance at (0, 0),
				// the score's variance at (1, 1) and their covariance at (0, 1).
				Matrix<Integer, Integer> pair = pairOf(data.getColumn(i), scores.getColumn(j));
				Matrix<Integer, Integer> cov = pair.covarianceMatrix(weighting);
				// Covariance 0.8, indicator variance 4 and score variance 1 give a standardized
				// loading of 0.8 / 2 = 0.4 and an unstandardized one of 0.8. Entries off the
				// pattern stay zero.
				loadings.set(i, j, standardized ? cov.get(0, 1) / Math.sqrt(cov.get(0, 0) * cov.get(1, 1))
						: cov.get(0, 1) / cov.get(1, 1));
			}
		}
		return loadings;
	}

	/** Path coefficients of the unstandardized scores. */
	public static <L> Matrix<L, L> innerModelStatistics(AdjacencyMatrix<L> graph, Weighting weighting,
			Matrix<String, L> scores) {
		return estimatePaths(graph, weighting, scores);
	}

	/** Loadings of the unstandardized data on the unstandardized scores. */
	public static <I, L> Matrix<I, L> outerModelStatistics(LoadingMatrix<I, L> structure, Weighting weighting,
			Matrix<String, L> scores, Matrix<String, I> data) {
		return outerLoadings(structure, weighting, scores, data, false);
	}

	/** Unstandardized path coefficients from the constructs' covariance matrix. */
	public static <L> Matrix<L, L> innerStatistics(AdjacencyMatrix<L> graph, Weighting weighting,
			Matrix<?, L> constructCovariances, Matrix<L, L> standardizedPaths) {
		// A non-square argument is not taken as a construct covariance matrix, and the
		// standardized paths come back unchanged. The cast below relies on a square argument being
		// keyed by the constructs.
		if (constructCovariances.rows() != constructCovariances.columns())
			return standardizedPaths;
		@SuppressWarnings("unchecked")
		Matrix<L, L> covariances = (Matrix<L, L>) constructCovariances;
		return estimatePathsFromCovariance(graph, covariances);
	}

	/**
	 * Unstandardized loadings from covariances: the indicators' covariances with the scores divided
	 * by the scores' variances, on the loading pattern.
	 */
	public static <I, L> Matrix<I, L> outerStatisticsFromCovariance(LoadingMatrix<I, L> structure,
			Matrix<?, L> constructCovariances, Matrix<?, I> indicatorCovariances, Matrix<I, L> standardizedLoadings) {
		return standardizedLoadings.multiplyElements(structure.getAdjacencyMatrix());
	}

	/**
	 * The total effects of the path model: the sum of all powers of the path coefficient matrix,
	 * (I - B)^-1 - I for a recursive model.
	 */
	public static <L> Matrix<L, L> totalEffects(AdjacencyMatrix<L> graph, Matrix<L, L> paths) {
		Matrix<L, L> total = new Matrix<>(graph.getRowKeys(), graph.getColumnKeys());
		// At each step, power holds paths raised to the (step + 1)th power, so n steps for n
		// constructs sum B through B^n. In a recursive model no chain has more than n - 1 links,
		// so B^n is zero and no term is cut off. For A -> B -> C with paths 0.5 and 0.4, B^2 adds
		// 0.2 for A -> C, and indirectEffects keeps that 0.2.
		Matrix<L, L> power = paths.copy();
		for (int step = 0; step < graph.rows(); step++) {
			total = total.add(power);
			power = power.multiply(paths);
		}
		return total;
	}

	/** The indirect effects: total effects less the direct paths. */
	public static <L> Matrix<L, L> indirectEffects(AdjacencyMatrix<L> graph, Matrix<L, L> paths) {
		return totalEffects(graph, paths).subtract(paths);
	}

	/**
	 * The residuals of each indicator: the indicator less its loadings times the scores of its
	 * constructs.
	 */
	public static <I, L> Matrix<String, I> indicatorResiduals(LoadingMatrix<I, L> structure, Weighting weighting,
			Matrix<String, I> data, Matrix<String, L> scores) {
		Matrix<I, L> loadings = outerLoadings(structure, weighting, scores, data, false);
		// Scores (cases by constructs) times the transposed loadings (constructs by indicators)
		// give each indicator's fitted values from its own constructs only, because loadings off
		// the pattern are zero.
		return data.subtract(scores.multiply(loadings.transpose()));
	}

	/** The outer model residuals: the data less the scores (data times weights) times the loadings. */
	public static <I, L> Matrix<String, I> outerResiduals(LoadingMatrix<I, L> structure, Weighting weighting,
			Matrix<String, I> data, Matrix<I, L> loadings, Matrix<I, L> weights) {
		// Scores are recomputed from the given weights. The loadings are then masked with the
		// adjacency matrix, so nothing off the pattern enters the fitted values.
		Matrix<String, L> scores = data.multiply(weights);
		return data.subtract(scores.multiply(loadings.multiplyElements(structure.getAdjacencyMatrix()).transpose()));
	}

	/** The inner model residuals of the constructs with predecessors. */
	public static <L> Matrix<String, L> structuralResiduals(AdjacencyMatrix<L> graph, Weighting weighting,
			Matrix<String, L> scores, Matrix<L, L> paths) {
		// Column j of scores times paths predicts construct j from its predecessors, which are the
		// only nonzero rows of column j.
		Matrix<String, L> residuals = scores.subtract(scores.multiply(paths));
		// Exogenous constructs would only repeat their scores, so only columns with predecessors
		// are kept, in construct order.
		List<Integer> endogenous = new ArrayList<>();
		for (int j = 0; j < graph.columns(); j++)
			if (graph.getRowIndices(j).length > 0)
				endogenous.add(j);
		return residuals.selectColumns(endogenous.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The outer weights of each iteration, one row per iteration and one column per weight. */
	public static <I, L> Matrix<String, String> weightHistory(LoadingMatrix<I, L> structure,
			List<DenseMatrix<I, L>> history) {
		List<String> rows = new ArrayList<>();
		for (int k = 0; k < history.size(); k++)
			rows.add(Integer.toString(k));
		List<String> columns = new ArrayList<>();
		List<int[]> cells = new ArrayList<>();
		// Columns run construct by construct and, within each construct, over its indicators,
		// labelled "indicator -> construct". cells keeps the (indicator, construct) index pair of
		// each column, so every iteration is read at the same places. Rows are labelled 0, 1, 2
		// and so on by iteration.
		for (int j = 0; j < structure.columns(); j++)
			for (int i : structure.getPredecessors(j)) {
				columns.add(structure.getRowKey(i) + " -> " + structure.getColumnKey(j));
				cells.add(new int[] { i, j });
			}
		Matrix<String, String> result = new Matrix<>(rows, columns);
		for (int k = 0; k < history.size(); k++)
			for (int c = 0; c < cells.size(); c++)
				result.set(k, c, history.get(k).get(cells.get(c)[0], cells.get(c)[1]));
		return result;
	}

	/**
	 * Descriptive statistics of each column: mean, median, minimum, maximum, standard deviation,
	 * excess kurtosis and skewness (one row per column of the input).
	 */
	public static <C> Matrix<C, String> summarize(Matrix<?, C> data) {
		List<String> statistics = List.of("Mean", "Median", "Min", "Max", "Standard deviation",
				"Excess kurtosis", "Skewness");
		Matrix<C, String> result = new Matrix<>(data.getColumnKeys(), statistics);
		for (int j = 0; j < data.columns(); j++) {
			double[] values = data.getColumn(j);
			// The sorted copy serves the minimum and maximum while values keeps the input order.
			// An empty column gives NaN for the mean, minimum and maximum.
			double[] sorted = values.clone();
			Arrays.sort(sorted);
			result.set(j, 0, Arrays.stream(values).average().orElse(Double.NaN));
			result.set(j, 1, new Median().evaluate(values));
			result.set(j, 2, sorted.length > 0 ? sorted[0] : Double.NaN);
			result.set(j, 3, sorted.length > 0 ? sorted[sorted.length - 1] : Double.NaN);
			result.set(j, 4, com.solrirel.core.ScaleStatistics.standardDeviation(values));
			result.set(j, 5, new Kurtosis().evaluate(values));
			result.set(j, 6, new Skewness().evaluate(values));
		}
		return result;
	}

	private static Matrix<Integer, Integer> pairOf(double[] x, double[] y) {
		Matrix<Integer, Integer> pair = new Matrix<>(x.length, 2);
		pair.setColumn(0, x);
		pair.setColumn(1, y);
		return pair;
	}
}
