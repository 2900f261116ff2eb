/*
 * Checks the PROCESS regression estimates of LicenseStateHolderFactory against an independent
 * least-squares fit and against the algebra of moderation and mediation. moderation simulates a
 * model in which W moderates X -> Y. ordinaryLeastSquares regresses y on x, w and x·w with the
 * commons-math OLS, whose parameters b[0] to b[3] are the intercept, x, w and the interaction. The
 * tests compare the intercept, paths, conditional effects and mean centring with that fit, and
 * check the product rule for a simple mediation.
 */
package com.solrirel.algorithm.process.bootstrapping.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.process.DataMetric;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.ReportBuilderTarget;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.licensing9.Translation;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;

/**
 * Each test builds its own data, so no state is shared between tests.
 */
class LicenseStateHolderFactoryTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	private static final Latent X = new Latent("X"), W = new Latent("W"), Y = new Latent("Y");
	private static final Indicator X1 = new Indicator("x1"), W1 = new Indicator("w1"), Y1 = new Indicator("y1");

	/** y = 1 + 0.5 x + 0.3 w + 0.4 x w + noise; W moderates the path from X to Y. */
	private static ProcessAnalysisData moderation(int cases) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < cases; i++)
			rows.add("case " + i);
		Matrix<String, Construct2> data = new Matrix<>(rows, List.of(X1, W1, Y1));
		// Seed 2 fixes the data. W is centred at 2 rather than 0, so the raw main effect of X (its
		// effect at W = 0) differs from its effect at the mean of W, and the centring test depends
		// on that difference.
		Random random = new Random(2);
		for (int i = 0; i < cases; i++) {
			double x = random.nextGaussian(), w = 2 + random.nextGaussian();
			data.set(i, 0, x);
			data.set(i, 1, w);
			data.set(i, 2, 1 + 0.5 * x + 0.3 * w + 0.4 * x * w + 0.5 * random.nextGaussian());
		}
		// The checks read coefficients by construct key, so the order W, X, Y of the constructs
		// does not matter to them.
		List<Construct3> variables = List.of(W, X, Y);
		AdjacencyMatrix<Construct3> inner = new AdjacencyMatrix<>(variables);
		inner.addEdge(X, Y);
		inner.addEdge(W, Y);
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(List.of(X1, W1, Y1), variables);
		outer.selectByMask(X1, X);
		outer.selectByMask(W1, W);
		outer.selectByMask(Y1, Y);
		// The single Group2 entry, built from W, Y and X, is what makes this a moderation; the
		// mediation test passes an empty list and gets no conditional direct effects.
		return new ProcessAnalysisData(data, null, new HashMap<>(), new HashMap<>(), new HashMap<>(), null, List.of(), inner,
				null, new LoadingMatrix<ReportBuilderTarget, Construct3>(List.of(), variables),
				new LoadingMatrix<Construct2, ReportBuilderTarget>(List.of(X1, W1, Y1), List.of()), List.of(),
				List.of(new Group2(W, Y, List.of(X), null)), outer);
	}

	private static double[] ordinaryLeastSquares(ProcessAnalysisData data) {
		Matrix<String, Construct2> table = data.getPrimaryTable();
		double[][] x = new double[table.rows()][];
		for (int i = 0; i < table.rows(); i++)
			x[i] = new double[] { table.get(i, 0), table.get(i, 1), table.get(i, 0) * table.get(i, 1) };
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		// commons-math adds an intercept by default, so the returned array has four entries: the
		// intercept first, then one per predictor column.
		ols.newSampleData(table.getColumn(2), x);
		return ols.estimateRegressionParameters();
	}

	@Test
	void moderatedRegressionAndConditionalEffects() {
		ProcessAnalysisData data = moderation(200);
		// Default settings and a null progress reporter are passed, so the factory must run
		// without progress reporting.
		LicenseStateHolder result = new LicenseStateHolderFactory().create(data, new ModelFileSettings(), null);

		double[] b = ordinaryLeastSquares(data);
		// The intercept table is read through its first column key instead of a named key.
		assertEquals(b[0], result.getIntercepts().valueAt(Y, result.getIntercepts().getColumnKey(0)), 1e-9);
		assertEquals(b[1], result.getPathCoefficients().valueAt(X, Y), 1e-9);
		assertEquals(b[2], result.getPathCoefficients().valueAt(W, Y), 1e-9);

		double[] w = data.getPrimaryTable().getColumn(1);
		// The mean and the sample standard deviation (divisor n - 1) of W are computed here by
		// hand to give the three moderator levels.
		double mean = 0, squares = 0;
		for (double v : w)
			mean += v / w.length;
		for (double v : w)
			squares += (v - mean) * (v - mean);
		double sd = Math.sqrt(squares / (w.length - 1));
		Matrix<String, ?> conditional = result.getConditionalDirectEffects();
		// There are three rows, for W at mean - sd, mean and mean + sd. Each conditional effect of
		// X is b1 + b3·w; for example, with b1 = 0.5, b3 = 0.4 and w = 2 it is 1.3.
		assertEquals(3, conditional.rows());
		assertEquals(b[1] + b[3] * (mean - sd), conditional.get(0, 0), 1e-9);
		assertEquals(b[1] + b[3] * mean, conditional.get(1, 0), 1e-9);
		assertEquals(b[1] + b[3] * (mean + sd), conditional.get(2, 0), 1e-9);
	}

	@Test
	void meanCenteringMovesTheMainEffectToTheModeratorsMean() {
		ProcessAnalysisData data = moderation(200);
		ModelFileSettings settings = new ModelFileSettings();
		// With mean-centred data, the coefficient of X is checked against the raw effect at the
		// mean of W, which is row 1.
		settings.getProcessAlgorithmSettings().setDataMetric(DataMetric.MEANCENTERED);
		LicenseStateHolder centred = new LicenseStateHolderFactory().create(data, settings, null);
		LicenseStateHolder raw = new LicenseStateHolderFactory().create(data, new ModelFileSettings(), null);

		// centred, the main effect of X is its effect at the mean of W
		assertEquals(raw.getConditionalDirectEffects().get(1, 0), centred.getPathCoefficients().valueAt(X, Y), 1e-9);
		// the conditional effects do not depend on the centring
		for (int level = 0; level < 3; level++)
			assertEquals(raw.getConditionalDirectEffects().get(level, 0), centred.getConditionalDirectEffects().get(level, 0), 1e-9);
		// Centring only shifts the predictors of a regression with an intercept, so the fit, and
		// with it the R² of Y, stays the same.
		assertEquals(raw.getRSquare().valueAt(Y, raw.getRSquare().getColumnKey(0)),
				centred.getRSquare().valueAt(Y, centred.getRSquare().getColumnKey(0)), 1e-9);
	}

	@Test
	void theIndirectEffectOfAMediationIsTheProductOfItsPaths() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 150; i++)
			rows.add("case " + i);
		// W and W1 are reused as the mediator; no Group2 entry is given, so there is no
		// moderation.
		Matrix<String, Construct2> table = new Matrix<>(rows, List.of(X1, W1, Y1));
		Random random = new Random(8);
		for (int i = 0; i < 150; i++) {
			double x = random.nextGaussian();
			double m = 0.6 * x + random.nextGaussian();
			table.set(i, 0, x);
			table.set(i, 1, m);
			table.set(i, 2, 0.2 * x + 0.5 * m + random.nextGaussian());
		}
		List<Construct3> variables = List.of(W, X, Y);
		AdjacencyMatrix<Construct3> inner = new AdjacencyMatrix<>(variables);
		// The paths X -> W and W -> Y form the single indirect route, and X -> Y is the direct
		// one.
		inner.addEdge(X, W);
		inner.addEdge(W, Y);
		inner.addEdge(X, Y);
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(List.of(X1, W1, Y1), variables);
		outer.selectByMask(X1, X);
		outer.selectByMask(W1, W);
		outer.selectByMask(Y1, Y);
		ProcessAnalysisData data = new ProcessAnalysisData(table, null, new HashMap<>(), new HashMap<>(), new HashMap<>(), null,
				List.of(), inner, null, null, null, List.of(), List.of(), outer);
		LicenseStateHolder result = new LicenseStateHolderFactory().create(data, new ModelFileSettings(), null);

		double a = result.getPathCoefficients().valueAt(X, W), b = result.getPathCoefficients().valueAt(W, Y);
		assertEquals(1, result.getSpecificIndirectEffects().rows());
		// The tolerance of 1e-12 requires the indirect effect to be the exact product of the two
		// estimated paths.
		assertEquals(a * b, result.getSpecificIndirectEffects().get(0, 0), 1e-12);
		assertEquals(a * b, result.getIndirectEffects().valueAt(X, Y), 1e-12);
		// The total effect is the indirect plus the direct effect; for example, a = 0.6, b = 0.5
		// and a direct effect of 0.2 give 0.3 + 0.2 = 0.5.
		assertEquals(a * b + result.getPathCoefficients().valueAt(X, Y), result.getTotalEffects().valueAt(X, Y), 1e-12);
		assertTrue(result.getConditionalDirectEffects().columns() == 0);
	}
}
