/*
 * Checks the PLS algorithm against an independent implementation kept in this test. The model
 * helper generates constructs A, B and C with three indicators each and paths A -> B, A -> C and B
 * -> C from seed 11. independentWeights runs the iterative weighting on plain arrays. The tests
 * compare its outer weights, loadings, paths, R square, total effects, reliability measures and
 * HTMT with the algorithm's results. Further tests cover mode B, the centroid and factor schemes,
 * estimation from a covariance matrix, and refusal of too few cases; the helpers at the end supply
 * standardization, matrix products, correlations and regression on a correlation matrix.
 */
package com.solrirel.jarverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.pls.WeightingScheme;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.TestConstructs.Indicator;

/**
 * PLS on a data set made here, against PLS computed here from its equations: standardized data,
 * unit-variance scores, inner proxies from the weighting scheme, outer weights by mode A
 * (covariance with the proxy) or mode B (regression on the block), until the weights change by
 * less than 1e-7; then paths by least squares and loadings as correlations.
 */
class PlsAlgorithmTest {

	private static final int CASES = 150;
	private static final int BLOCK = 3;
	/** Paths A -> B, A -> C and B -> C. */
	private static final boolean[][] PATHS = { { false, true, true }, { false, false, true }, { false, false, false } };

	record Latent(String caption, AlgorithmMode mode) implements Construct3 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public Double getReliability() { return null; }
		public AlgorithmMode getMeasurementModelWeightingMode() { return mode; }
		public boolean isFormative() { return false; }
		public VerificationContext getIndicatorModel() { return null; }
		public Hierarchy getConstructType() { return null; }
		public Set<Group2> getIndicators() { return null; }
		public String getCaption() { return caption; }
		public String toString() { return caption; }
	}

	private static WeightingModelReport model(int cases, AlgorithmMode modeOfA) {
		// Only A's weighting mode varies between tests, while B and C always use AUTOMATIC.
		List<Construct3> constructs = List.of(new Latent("A", modeOfA), new Latent("B", AlgorithmMode.AUTOMATIC),
				new Latent("C", AlgorithmMode.AUTOMATIC));
		List<Construct2> indicators = new ArrayList<>();
		for (Construct3 construct : constructs)
			for (int k = 1; k <= BLOCK; k++)
				indicators.add(new Indicator(construct.getCaption() + k));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < cases; i++)
			rows.add("case " + i);
		Matrix<String, Construct2> data = new Matrix<>(rows, indicators);
		Random random = new Random(11);
		for (int i = 0; i < cases; i++) {
			double a = random.nextGaussian();
			// B = 0.5 A + noise and C = 0.3 A + 0.4 B + noise, which follows the paths in PATHS.
			double b = 0.5 * a + 0.8 * random.nextGaussian();
			double c = 0.3 * a + 0.4 * b + 0.7 * random.nextGaussian();
			double[] scores = { a, b, c };
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < BLOCK; k++)
					data.set(i, j * BLOCK + k, 10 + (0.6 + 0.1 * k) * scores[j] + 0.6 * random.nextGaussian());
		}
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				if (PATHS[i][j])
					paths.addEdge(constructs.get(i), constructs.get(j));
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(indicators, constructs);
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < BLOCK; k++)
				outer.selectByMask(indicators.get(j * BLOCK + k), constructs.get(j));
		// The data go in the first argument. The covariance test passes a covariance matrix in the
		// second argument instead.
		return new WeightingModelReport(data, null, null, cases, null, null, null, new HashMap<>(), null, null, paths,
				outer, List.of(), List.of(), List.of());
	}

	private static LicenseServerSettings estimate(WeightingModelReport model, WeightingScheme scheme) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPlsAlgorithmSettings().setWeightingScheme(scheme);
		return (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(model, settings, ProgressReporter.noOp());
	}

	/** The independent computation; returns the outer weights (indicators by constructs). */
	private static double[][] independentWeights(Matrix<String, Construct2> data, WeightingScheme scheme, boolean modeBForA) {
		int n = data.rows(), p = data.columns();
		double[][] x = standardizedColumns(data);
		double[][] w = new double[p][3];
		// Each indicator starts with weight 1 in its own block, and these weights are scaled to
		// unit-variance scores before the first iteration.
		for (int c = 0; c < p; c++)
			w[c][c / BLOCK] = 1;
		scale(x, w);
		// The loop runs at most 3000 iterations and stops earlier once the largest weight change
		// falls below 1e-7.
		for (int iteration = 0; iteration < 3000; iteration++) {
			double[][] y = times(x, w);
			double[][] r = correlations(y);
			double[][] e = new double[3][3];
			for (int j = 0; j < 3; j++)
				for (int i = 0; i < 3; i++) {
					// Two constructs with no path in either direction get an inner weight of 0.
					if (!PATHS[i][j] && !PATHS[j][i])
						continue;
					// Centroid uses the sign of the correlation and factor the correlation itself.
					// Path uses the correlation only where construct i follows j, because
					// PATHS[j][i] means j -> i, and it sets the predecessors' weights by
					// regression below.
					if (scheme == WeightingScheme.CENTROID)
						e[i][j] = Math.signum(r[i][j]);
					else if (scheme == WeightingScheme.FACTOR || PATHS[j][i])
						e[i][j] = r[i][j];
				}
			if (scheme == WeightingScheme.PATH)
				for (int j = 0; j < 3; j++) {
					int[] predecessors = predecessors(j);
					// This regresses j on its predecessors. A has none, so the empty array sets
					// nothing.
					double[] b = regression(r, predecessors, j);
					for (int k = 0; k < predecessors.length; k++)
						e[predecessors[k]][j] = b[k];
				}
			// Column j of z is the inner proxy of construct j: the scores of its neighbours
			// weighted by e.
			double[][] z = times(y, e);
			double[][] next = new double[p][3];
			for (int j = 0; j < 3; j++) {
				double[] covariance = new double[BLOCK];
				for (int k = 0; k < BLOCK; k++)
					for (int i = 0; i < n; i++)
						covariance[k] += x[i][j * BLOCK + k] * z[i][j] / (n - 1);
				if (j == 0 && modeBForA) {
					double[][] s = new double[BLOCK][BLOCK];
					for (int a = 0; a < BLOCK; a++)
						for (int b = 0; b < BLOCK; b++)
							for (int i = 0; i < n; i++)
								s[a][b] += x[i][a] * x[i][b] / (n - 1);
					// Solving S w = covariance over columns 0 to 2, which is block A, gives the
					// regression of the proxy on block A.
					covariance = new LUDecomposition(new Array2DRowRealMatrix(s)).getSolver()
							.solve(new org.apache.commons.math3.linear.ArrayRealVector(covariance)).toArray();
				}
				for (int k = 0; k < BLOCK; k++)
					next[j * BLOCK + k][j] = covariance[k];
			}
			// The weights are scaled before the comparison, so the change is measured between
			// unit-variance weightings.
			scale(x, next);
			double change = 0;
			for (int c = 0; c < p; c++)
				for (int j = 0; j < 3; j++)
					change = Math.max(change, Math.abs(next[c][j] - w[c][j]));
			w = next;
			if (change < 1e-7)
				break;
		}
		return w;
	}

	@Test
	void pathCoefficientsAndLoadingsEqualThoseOfThePlsEquations() {
		WeightingModelReport model = model(CASES, AlgorithmMode.AUTOMATIC);
		LicenseServerSettings result = estimate(model, WeightingScheme.PATH);

		// These weights reproduce the scores y. The loadings then follow as covariances of
		// standardized indicators with unit-variance scores, which makes them correlations.
		double[][] w = independentWeights(model.getPrimaryTable(), WeightingScheme.PATH, false);
		double[][] x = standardizedColumns(model.getPrimaryTable());
		double[][] y = times(x, w);
		double[][] r = correlations(y);
		for (int c = 0; c < 9; c++) {
			int j = c / BLOCK;
			assertEquals(w[c][j], result.getOuterWeights().get(c, j), 1e-9);
			double loading = 0;
			for (int i = 0; i < CASES; i++)
				loading += x[i][c] * y[i][j] / (CASES - 1);
			assertEquals(loading, result.getStandardizedOuterLoadings().get(c, j), 1e-9);
		}
		// A is B's only predictor, so the path A -> B is r_AB.
		assertEquals(r[0][1], result.getPathCoefficients().get(0, 1), 1e-9);
		double[] onAandB = regression(r, new int[] { 0, 1 }, 2);
		assertEquals(onAandB[0], result.getPathCoefficients().get(0, 2), 1e-9);
		assertEquals(onAandB[1], result.getPathCoefficients().get(1, 2), 1e-9);
		// R square of C, and the total effect of A on C (direct plus through B)
		assertEquals(onAandB[0] * r[0][2] + onAandB[1] * r[1][2], result.getRSquare().get(2, 0), 1e-9);
		assertEquals(onAandB[0] + r[0][1] * onAandB[1], result.getTotalEffects().get(0, 2), 1e-9);
	}

	@Test
	void reliabilityAndValidityFollowTheirDefinitions() {
		WeightingModelReport model = model(CASES, AlgorithmMode.AUTOMATIC);
		LicenseServerSettings result = estimate(model, WeightingScheme.PATH);
		double[][] x = standardizedColumns(model.getPrimaryTable());
		double[][] y = times(x, independentWeights(model.getPrimaryTable(), WeightingScheme.PATH, false));
		double[][] items = correlations(x);
		for (int j = 0; j < 3; j++) {
			double sum = 0, squares = 0, itemCorrelations = 0;
			for (int k = 0; k < BLOCK; k++) {
				int c = j * BLOCK + k;
				double loading = 0;
				for (int i = 0; i < CASES; i++)
					loading += x[i][c] * y[i][j] / (CASES - 1);
				sum += loading;
				squares += loading * loading;
				for (int l = 0; l < BLOCK; l++)
					itemCorrelations += items[c][j * BLOCK + l];
			}
			// The average variance extracted is the mean of the squared loadings.
			assertEquals(squares / BLOCK, result.getAverageVariance().get(j, 0), 1e-9);
			// rho_c = (sum of l)^2 / ((sum of l)^2 + sum of (1 - l^2)). With three indicators, the
			// sum of (1 - l^2) is 3 - squares.
			assertEquals(sum * sum / (sum * sum + BLOCK - squares), result.getCompositeReliabilityRhoC().get(j, 0), 1e-9);
			// itemCorrelations sums all nine entries of the block's correlation matrix, diagonal
			// included, which is the variance of the sum of the standardized items. So alpha = k /
			// (k - 1) · (1 - k / itemCorrelations).
			assertEquals(BLOCK / (BLOCK - 1.0) * (1 - BLOCK / itemCorrelations), result.getCronbachsAlpha().get(j, 0), 1e-9);
		}
		// HTMT of A and B: mean heterotrait correlation over the root of the monotrait means
		double hetero = 0, monoA = 0, monoB = 0;
		for (int a = 0; a < BLOCK; a++)
			for (int b = 0; b < BLOCK; b++) {
				// Block A is columns 0 to 2 and block B is columns 3 to 5. The mean runs over the
				// nine heterotrait pairs, and each monotrait mean over the three pairs above its
				// block's diagonal.
				hetero += items[a][BLOCK + b] / (BLOCK * BLOCK);
				if (a < b) {
					monoA += items[a][b] / 3;
					monoB += items[BLOCK + a][BLOCK + b] / 3;
				}
			}
		assertEquals(hetero / Math.sqrt(monoA * monoB), result.getHtmtCriterion().get(0, 1), 1e-9);
	}

	@Test
	void modeBRegressesTheProxyOnTheBlock() {
		WeightingModelReport model = model(CASES, AlgorithmMode.MODE_B);
		LicenseServerSettings result = estimate(model, WeightingScheme.PATH);
		// The true argument switches the independent run to mode B for A only, matching the model
		// built with MODE_B.
		double[][] w = independentWeights(model.getPrimaryTable(), WeightingScheme.PATH, true);
		for (int c = 0; c < 9; c++)
			assertEquals(w[c][c / BLOCK], result.getOuterWeights().get(c, c / BLOCK), 1e-9);
	}

	@Test
	void centroidAndFactorSchemesUseTheSignOrTheCorrelationOfNeighbours() {
		WeightingModelReport model = model(CASES, AlgorithmMode.AUTOMATIC);
		// The scheme's name is passed as the failure message, so a mismatch shows which scheme
		// failed.
		for (WeightingScheme scheme : List.of(WeightingScheme.CENTROID, WeightingScheme.FACTOR)) {
			LicenseServerSettings result = estimate(model, scheme);
			double[][] w = independentWeights(model.getPrimaryTable(), scheme, false);
			for (int c = 0; c < 9; c++)
				assertEquals(w[c][c / BLOCK], result.getOuterWeights().get(c, c / BLOCK), 1e-9, scheme.name());
		}
	}

	@Test
	void aCovarianceMatrixGivesTheEstimateOfItsData() {
		WeightingModelReport model = model(CASES, AlgorithmMode.AUTOMATIC);
		LicenseServerSettings fromData = estimate(model, WeightingScheme.PATH);
		// The covariance matrix of the raw data replaces the data. The paths and standardized
		// loadings must then match those estimated from the data within 1e-9.
		WeightingModelReport covariances = new WeightingModelReport(null, model.getPrimaryTable().covarianceMatrix(null), null,
				CASES, null, null, null, new HashMap<>(), null, null, model.getConstructTable(), model.getConstructIndicatorMap(),
				List.of(), List.of(), List.of());
		LicenseServerSettings fromCovariances = estimate(covariances, WeightingScheme.PATH);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(fromData.getPathCoefficients().get(i, j), fromCovariances.getPathCoefficients().get(i, j), 1e-9);
		for (int c = 0; c < 9; c++)
			assertEquals(fromData.getStandardizedOuterLoadings().get(c, c / BLOCK),
					fromCovariances.getStandardizedOuterLoadings().get(c, c / BLOCK), 1e-9);
	}

	@Test
	void tooFewCasesForTheLargestBlockAreRefused() {
		// three indicators per block need at least four cases
		assertThrows(RuntimeException.class, () -> estimate(model(3, AlgorithmMode.AUTOMATIC), WeightingScheme.PATH));
	}

	private static int[] predecessors(int j) {
		// The result holds the rows i with a path i -> j: A and B for C, and none for A.
		return java.util.stream.IntStream.range(0, 3).filter(i -> PATHS[i][j]).toArray();
	}

	/**
	 * This solves R_pp b = r_pt by LU decomposition, which gives the standardized regression
	 * coefficients. An empty predictor list returns an empty array instead of building a 0 by 0
	 * system, and a singular R_pp makes the solver throw.
	 */
	private static double[] regression(double[][] r, int[] predictors, int target) {
		int k = predictors.length;
		if (k == 0)
			return new double[0];
		double[][] a = new double[k][k];
		double[] b = new double[k];
		for (int p = 0; p < k; p++) {
			b[p] = r[predictors[p]][target];
			for (int q = 0; q < k; q++)
				a[p][q] = r[predictors[p]][predictors[q]];
		}
		return new LUDecomposition(new Array2DRowRealMatrix(a)).getSolver()
				.solve(new org.apache.commons.math3.linear.ArrayRealVector(b)).toArray();
	}

	/**
	 * This uses n - 1, the sample standard deviation. A constant column gives 0 / 0 and so NaN.
	 */
	private static double[][] standardizedColumns(Matrix<String, Construct2> data) {
		int n = data.rows();
		double[][] x = new double[n][data.columns()];
		for (int c = 0; c < data.columns(); c++) {
			double mean = 0, ss = 0;
			for (int i = 0; i < n; i++)
				mean += data.get(i, c) / n;
			for (int i = 0; i < n; i++)
				ss += (data.get(i, c) - mean) * (data.get(i, c) - mean);
			double sd = Math.sqrt(ss / (n - 1));
			for (int i = 0; i < n; i++)
				x[i][c] = (data.get(i, c) - mean) / sd;
		}
		return x;
	}

	/** Scales each weight column so that its score has unit variance. */
	private static void scale(double[][] x, double[][] w) {
		// The scores are computed once, before any column changes. Since the columns of x have
		// mean 0, so do the scores, and their sum of squares over n - 1 is their variance.
		double[][] y = times(x, w);
		for (int j = 0; j < w[0].length; j++) {
			double ss = 0;
			for (double[] row : y)
				ss += row[j] * row[j];
			double sd = Math.sqrt(ss / (y.length - 1));
			for (double[] row : w)
				row[j] /= sd;
		}
	}

	private static double[][] times(double[][] a, double[][] b) {
		// a is n by k and b is k by m, and the result is n by m.
		double[][] c = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int k = 0; k < b.length; k++)
				for (int j = 0; j < b[0].length; j++)
					c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	private static double[][] correlations(double[][] y) {
		int m = y[0].length, n = y.length;
		double[] mean = new double[m];
		for (double[] row : y)
			for (int j = 0; j < m; j++)
				mean[j] += row[j] / n;
		double[][] r = new double[m][m];
		for (int a = 0; a < m; a++)
			for (int b = 0; b < m; b++) {
				double sab = 0, saa = 0, sbb = 0;
				for (double[] row : y) {
					sab += (row[a] - mean[a]) * (row[b] - mean[b]);
					saa += (row[a] - mean[a]) * (row[a] - mean[a]);
					sbb += (row[b] - mean[b]) * (row[b] - mean[b]);
				}
				// This is the Pearson correlation: the 1 / n factors cancel, so no n - 1 appears.
				r[a][b] = sab / Math.sqrt(saa * sbb);
			}
		return r;
	}
}
