/*
 * The constructor fixes the inputs and derives, once, the endogenous construct indices, their
 * predictor lists and the case weights. toResult copies the scores into a case-by-construct array
 * and draws seeded start probabilities. It then alternates maximize, which computes segment sizes
 * and weighted least-squares regressions, with an E-step that turns logDensities into new
 * probabilities and log-likelihoods. The M-step comes first in each iteration, so the first
 * estimates rest on the random start. After the loop, helper methods reshape the per-segment
 * arrays into construct-keyed matrices for RepetitionResult.
 */
package com.solrirel.account.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.licensing9.Translation;

/**
 * One run of the FIMIX-PLS EM algorithm from random membership probabilities. Each endogenous
 * construct is, within each segment, a normal regression on its predecessors in the structural
 * model (with an intercept for unstandardized data). The E-step computes the probability of each
 * case to belong to each segment, the M-step the segment sizes and the weighted regressions. The
 * run stops when the log-likelihood changes by less than the stop threshold, after the maximum
 * number of iterations, or when a segment has become too small for its regressions.
 */
final class Repetition {

	/**
	 * ln(2π), the constant term of each residual's normal log density.
	 */
	private static final double LN_2PI = Math.log(2 * Math.PI);

	private final int index;
	private final UniqueIdHolder progressItem;
	private final double stopThreshold;
	private final int maxIterations;
	private final int segments;
	private final boolean withIntercepts;
	private final long seed;
	private final AdjacencyMatrix<Construct3> model;
	private final Matrix<String, Construct3> scores;
	private final ProgressReporter monitor;
	/** Case weights of the data (1 for every case without weighting). */
	private final double[] caseWeights;

	private final List<Construct3> constructs;
	/** Indices of the constructs with predecessors. */
	private final int[] endogenous;
	/** Per endogenous construct: the indices of its predecessors. */
	private final int[][] predictors;

	Repetition(int index, UniqueIdHolder progressItem, double stopThreshold, int maxIterations, int segments,
			boolean withIntercepts, long seed, AdjacencyMatrix<Construct3> model, Matrix<String, Construct3> scores,
			ProgressReporter monitor, Weighting weighting) {
		this.index = index;
		this.progressItem = progressItem;
		this.stopThreshold = stopThreshold;
		this.maxIterations = maxIterations;
		this.segments = segments;
		this.withIntercepts = withIntercepts;
		this.seed = seed;
		this.model = model;
		this.scores = scores;
		this.monitor = monitor;
		this.constructs = model.getNodes();
		// A construct is endogenous when its adjacency row has entries. The index m used below
		// runs over this array, not over the construct list.
		this.endogenous = IntStream.range(0, constructs.size()).filter(j -> model.getRowIndices(j).length > 0).toArray();
		this.predictors = new int[endogenous.length][];
		for (int m = 0; m < endogenous.length; m++)
			predictors[m] = model.getRowIndices(endogenous[m]);
		double[] weights = weighting != null ? weighting.getWeights() : null;
		this.caseWeights = new double[scores.rows()];
		// The data weights are used only when their count equals the case count. A null weighting
		// or a length mismatch gives every case weight 1.
		for (int i = 0; i < caseWeights.length; i++)
			caseWeights[i] = weights != null && weights.length == caseWeights.length ? weights[i] : 1d;
	}

	/**
	 * Runs the EM iterations.
	 *
	 * @return the estimates at the last iteration, null when the calculation was cancelled
	 */
	RepetitionResult toResult() {
		long start = System.nanoTime();
		int n = scores.rows();
		// x[i][j] holds case i's score for the j-th construct in node order, because the score
		// columns may be in another order.
		double[][] x = new double[n][constructs.size()];
		for (int j = 0; j < constructs.size(); j++) {
			int column = scores.columnIndex(constructs.get(j));
			for (int i = 0; i < n; i++)
				x[i][j] = scores.get(i, column);
		}

		// The same seed always yields the same start probabilities, so a repetition can be
		// reproduced.
		double[][] p = randomProbabilities(n);
		// Captured before the E-step overwrites p in place.
		Matrix<String, String> initial = probabilityTable(p);
		double[] sizes = new double[segments];
		double[][][] coefficients = new double[segments][endogenous.length][];
		double[][] variances = new double[segments][endogenous.length];
		double[][] rSquares = new double[segments][endogenous.length];
		ArrayList<Double> lnL = new ArrayList<>(), deltas = new ArrayList<>(), lnLc = new ArrayList<>(),
				deltasC = new ArrayList<>();
		// Stays NOT_CONVERGED when the loop ends by reaching maxIterations.
		RepetitionStatus status = RepetitionStatus.NOT_CONVERGED;
		double previous = Double.NEGATIVE_INFINITY, previousC = Double.NEGATIVE_INFINITY;
		int iteration = 0;
		monitor.startItem(progressItem);
		while (iteration < maxIterations) {
			// A cancelled run returns null at the start of the next iteration.
			if (monitor.isCancelled())
				return null;
			iteration++;
			// M-step: segment sizes and weighted regressions
			if (!maximize(x, p, sizes, coefficients, variances, rSquares)) {
				// Reached when a segment's weight no longer exceeds its parameter count, or when a
				// regression is singular or has a variance that is not positive.
				status = RepetitionStatus.SEGMENT_TOO_SMALL;
				break;
			}
			// E-step: membership probabilities and log-likelihoods
			double[][] logDensity = logDensities(x, sizes, coefficients, variances);
			double likelihood = 0, complete = 0;
			for (int i = 0; i < n; i++) {
				// Log-sum-exp: subtracting the largest log density before exp keeps one term at
				// exp(0) = 1, so the sum cannot underflow to zero. Example: logs -1000 and -1001
				// give sum 1 + e^-1 ≈ 1.368, so ln f ≈ -999.69. Each case adds this weighted by
				// its case weight.
				double max = Double.NEGATIVE_INFINITY;
				for (int k = 0; k < segments; k++)
					max = Math.max(max, logDensity[i][k]);
				double sum = 0;
				for (int k = 0; k < segments; k++)
					sum += Math.exp(logDensity[i][k] - max);
				likelihood += caseWeights[i] * (max + Math.log(sum));
				for (int k = 0; k < segments; k++) {
					p[i][k] = Math.exp(logDensity[i][k] - max) / sum;
					// The zero test keeps 0 times an infinite log density from adding NaN to lnLc.
					if (p[i][k] > 0)
						complete += caseWeights[i] * p[i][k] * logDensity[i][k];
				}
			}
			// The first iteration has no previous value, so NaN is recorded and the stop test
			// waits for iteration 2.
			double delta = iteration == 1 ? Double.NaN : likelihood - previous;
			lnL.add(likelihood);
			deltas.add(delta);
			lnLc.add(complete);
			deltasC.add(iteration == 1 ? Double.NaN : complete - previousC);
			previous = likelihood;
			previousC = complete;
			monitor.updateItem(progressItem, Translation.FimixAlgorithm_after_n_iterations.translation(), iteration);
			// Convergence tests the absolute change of lnL, not of lnLc.
			if (iteration > 1 && Math.abs(delta) < stopThreshold) {
				status = RepetitionStatus.CONVERGED;
				break;
			}
		}
		monitor.finishItem(progressItem);

		int coefficientCount = 0;
		// Counts one coefficient per predictor of each endogenous construct, plus one intercept
		// each when intercepts are estimated. Example: predictor counts 2 and 3 with intercepts
		// give 7.
		for (int[] predictor : predictors)
			coefficientCount += predictor.length + (withIntercepts ? 1 : 0);
		double seconds = (System.nanoTime() - start) / 1e9;
		// previous is the last lnL, or negative infinity when the first M-step already failed.
		return new RepetitionResult(index, status, previous, probabilityTable(p), initial, coefficientCount,
				endogenous.length, lnL, deltas, lnLc, deltasC, pathMatrices(coefficients, true),
				pathMatrices(coefficients, false), endogenousDiagonals(variances), rSquareDiagonals(rSquares),
				endogenousDiagonals(intercepts(coefficients)), sizes, scores, iteration, seconds);
	}

	/** Random membership probabilities, each row summing to 1. */
	private double[][] randomProbabilities(int n) {
		Random random = new Random(seed);
		double[][] p = new double[n][segments];
		// Each row draws uniform values in [0,1) and divides them by their sum; draws 0.2 and 0.6
		// become 0.25 and 0.75.
		for (int i = 0; i < n; i++) {
			double sum = 0;
			for (int k = 0; k < segments; k++)
				sum += p[i][k] = random.nextDouble();
			for (int k = 0; k < segments; k++)
				p[i][k] /= sum;
		}
		return p;
	}

	/**
	 * The M-step.
	 *
	 * @return false when a segment holds too little weight to estimate its regressions
	 */
	private boolean maximize(double[][] x, double[][] p, double[] sizes, double[][][] coefficients,
			double[][] variances, double[][] rSquares) {
		int n = x.length;
		double total = 0;
		// The total weight of all cases; because each row of p sums to 1, the segment sizes sum to
		// 1.
		for (int i = 0; i < n; i++)
			total += caseWeights[i];
		for (int k = 0; k < segments; k++) {
			double[] w = new double[n];
			double weight = 0;
			for (int i = 0; i < n; i++)
				weight += w[i] = p[i][k] * caseWeights[i];
			// Example: with unit weights, 100 cases and probabilities summing to 30 in segment k,
			// the size is 0.3.
			sizes[k] = weight / total;
			for (int m = 0; m < endogenous.length; m++) {
				int parameters = predictors[m].length + (withIntercepts ? 1 : 0);
				// A segment needs more effective weight than parameters. Two predictors with an
				// intercept need a weight above 3.
				if (weight <= parameters)
					return false;
				double[] beta = regress(x, w, endogenous[m], predictors[m]);
				if (beta == null)
					return false;
				double sse = 0, mean = 0;
				for (int i = 0; i < n; i++)
					mean += w[i] * x[i][endogenous[m]] / weight;
				double sst = 0;
				for (int i = 0; i < n; i++) {
					double residual = x[i][endogenous[m]] - predict(x[i], beta, predictors[m]);
					sse += w[i] * residual * residual;
					double deviation = x[i][endogenous[m]] - mean;
					sst += w[i] * deviation * deviation;
				}
				coefficients[k][m] = beta;
				// The variance is the weighted SSE divided by the segment weight, with no
				// reduction for the parameters.
				variances[k][m] = sse / weight;
				rSquares[k][m] = 1 - sse / sst;
				// The negated test also rejects NaN, so a zero or undefined variance stops the run
				// before logDensities takes its logarithm.
				if (!(variances[k][m] > 0))
					return false;
			}
		}
		return true;
	}

	/** Weighted least squares of construct y on the predictors; the intercept last. Null when singular. */
	private double[] regress(double[][] x, double[] w, int y, int[] predictor) {
		int q = predictor.length + (withIntercepts ? 1 : 0);
		double[][] xtwx = new double[q][q];
		double[] xtwy = new double[q];
		double[] row = new double[q];
		// Builds the normal equations X'WX b = X'Wy case by case, reusing one row buffer; when
		// intercepts are estimated, the last position holds the constant 1.
		for (int i = 0; i < x.length; i++) {
			for (int a = 0; a < predictor.length; a++)
				row[a] = x[i][predictor[a]];
			if (withIntercepts)
				row[q - 1] = 1;
			for (int a = 0; a < q; a++) {
				xtwy[a] += w[i] * row[a] * x[i][y];
				for (int b = 0; b < q; b++)
					xtwx[a][b] += w[i] * row[a] * row[b];
			}
		}
		LUDecomposition lu = new LUDecomposition(new Array2DRowRealMatrix(xtwx, false));
		// A singular X'WX, for example from two identical predictor columns, returns null, which
		// maximize treats as failure.
		if (!lu.getSolver().isNonSingular())
			return null;
		RealVector beta = lu.getSolver().solve(new ArrayRealVector(xtwy, false));
		return beta.toArray();
	}

	private double predict(double[] x, double[] beta, int[] predictor) {
		// Reads the intercept at index predictor.length, the last position where regress placed
		// it.
		double value = withIntercepts ? beta[predictor.length] : 0;
		for (int a = 0; a < predictor.length; a++)
			value += beta[a] * x[predictor[a]];
		return value;
	}

	/** ln(rho_k) + the log density of each case's endogenous scores in each segment. */
	private double[][] logDensities(double[][] x, double[] sizes, double[][][] coefficients, double[][] variances) {
		double[][] result = new double[x.length][segments];
		for (int i = 0; i < x.length; i++) {
			for (int k = 0; k < segments; k++) {
				// Starts from ln of the segment size and adds one normal log density per
				// endogenous construct, treating their residuals as independent within the
				// segment.
				double value = Math.log(sizes[k]);
				for (int m = 0; m < endogenous.length; m++) {
					double residual = x[i][endogenous[m]] - predict(x[i], coefficients[k][m], predictors[m]);
					// -0.5(ln 2π + ln σ² + r²/σ²) is the log of the normal density of residual r
					// with variance σ².
					value -= 0.5 * (LN_2PI + Math.log(variances[k][m]) + residual * residual / variances[k][m]);
				}
				result[i][k] = value;
			}
		}
		return result;
	}

	private List<String> segmentNames() {
		// Each name is the translated segment label followed by a number from 1, giving label 1
		// and label 2 for two segments.
		return IntStream.range(0, segments).mapToObj(k -> Translation.ReportCommons_segment.translation() + (k + 1))
				.collect(Collectors.toList());
	}

	private Matrix<String, String> probabilityTable(double[][] p) {
		Matrix<String, String> table = new Matrix<>(scores.getRowKeys(), segmentNames());
		// Copies the score matrix's case keys and corner caption, so the probability rows line up
		// with the scores.
		table.setLeftCornerDescription(scores.getLeftCornerDescription());
		for (int i = 0; i < p.length; i++)
			for (int k = 0; k < segments; k++)
				table.set(i, k, p[i][k]);
		return table;
	}

	/**
	 * Minus the coefficients per segment, at (target, predictor), of the endogenous predictors or
	 * of the exogenous ones.
	 */
	@SuppressWarnings("unchecked")
	private Matrix<Construct3, Construct3>[] pathMatrices(double[][][] coefficients, boolean endogenousPredictors) {
		Matrix<Construct3, Construct3>[] result = new Matrix[segments];
		for (int k = 0; k < segments; k++) {
			result[k] = new Matrix<>(constructs, constructs);
			for (int m = 0; m < endogenous.length; m++) {
				// A segment whose coefficients were never set is skipped, leaving its row unset.
				if (coefficients[k][m] == null)
					continue;
				for (int a = 0; a < predictors[m].length; a++) {
					int predictor = predictors[m][a];
					boolean isEndogenous = model.getRowIndices(predictor).length > 0;
					// A predictor counts as endogenous when it has predecessors of its own, so
					// each coefficient lands in exactly one of the two matrices, negated.
					if (isEndogenous == endogenousPredictors)
						result[k].set(endogenous[m], predictor, -coefficients[k][m][a]);
				}
			}
		}
		return result;
	}

	private double[][] intercepts(double[][][] coefficients) {
		double[][] result = new double[segments][endogenous.length];
		// Zero without intercepts or when the segment has no coefficients; otherwise the last
		// coefficient.
		for (int k = 0; k < segments; k++)
			for (int m = 0; m < endogenous.length; m++)
				result[k][m] = withIntercepts && coefficients[k][m] != null ? coefficients[k][m][predictors[m].length] : 0;
		return result;
	}

	/** Per segment a diagonal matrix over the endogenous constructs. */
	@SuppressWarnings("unchecked")
	private Matrix<Construct3, Construct3>[] endogenousDiagonals(double[][] values) {
		// Rows and columns list only the endogenous constructs, so diagonal index m matches the
		// arrays indexed by m.
		List<Construct3> rows = IntStream.of(endogenous).mapToObj(constructs::get).collect(Collectors.toList());
		Matrix<Construct3, Construct3>[] result = new Matrix[segments];
		for (int k = 0; k < segments; k++) {
			result[k] = new Matrix<>(rows, rows);
			for (int m = 0; m < endogenous.length; m++)
				result[k].set(m, m, values[k][m]);
		}
		return result;
	}

	/** Per segment a diagonal matrix over all constructs, NaN for the exogenous ones. */
	@SuppressWarnings("unchecked")
	private Matrix<Construct3, Construct3>[] rSquareDiagonals(double[][] values) {
		Matrix<Construct3, Construct3>[] result = new Matrix[segments];
		for (int k = 0; k < segments; k++) {
			result[k] = new Matrix<>(constructs, constructs);
			// Every diagonal cell is first set to NaN; the endogenous ones are then overwritten at
			// their construct index.
			for (int j = 0; j < constructs.size(); j++)
				result[k].set(j, j, Double.NaN);
			for (int m = 0; m < endogenous.length; m++)
				result[k].set(endogenous[m], endogenous[m], values[k][m]);
		}
		return result;
	}
}
