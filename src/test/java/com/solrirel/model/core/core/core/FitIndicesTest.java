/*
 * Fits the two-factor model from TwoFactorModel with L-BFGS and checks what FitIndices derives
 * from the fit: the fit statistics, the path table and the R squares. Fit statistics need three
 * steps in order: residualCovariances, then normalize, then fitStatistics. The result is a matrix
 * read by row index; per the checks here, row 0 holds chi-square (with the null model's in column
 * 1), row 1 the free parameters, row 2 the cases, row 3 the degrees of freedom, row 4 the p value,
 * row 9 the GFI, row 12 the SRMR and row 13 the NFI. Reference values come from a fit done
 * independently.
 */
package com.solrirel.model.core.core.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs.OptimizerKind;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.booking.model.ValueAggregator;
import com.solrirel.cbsem.algorithm.CalculationOutput;
import com.solrirel.cbsem.algorithm.OptimizationResult;
import com.solrirel.cbsem.algorithm.Optimizer;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.cbsem.engine.estimation.algorithm.Calculation;
import com.solrirel.cbsem.engine.estimation.algorithm.TwoFactorModel;
import com.solrirel.license6.Construct3;
import com.solrirel.licensing9.Translation;
import com.solrirel.TestConstructs.Latent;

/**
 * Fit statistics and parameter tables of a CB-SEM estimate: two factors, F1 -> F2, three
 * indicators each, fitted to a covariance matrix the model does not imply exactly.
 */
class FitIndicesTest {

	/**
	 * The sample size used by the model; chi-square and the standard errors scale with it.
	 */
	private static final int CASES = TwoFactorModel.CASES;

	/** The tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		// Runs once before all tests, so the table headings resolve to their default texts.
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * A new object: the R-square test only passes if it equals the model's F2 construct by value.
	 */
	private final Construct3 f2 = new Latent("F2");

	private static CalculationOutput estimate(CalculationInput input) {
		// Every free parameter starts at 0.5.
		double[] start = new double[input.getFreeParameters().size()];
		java.util.Arrays.fill(start, 0.5);
		// At most 1000 iterations, with the same accuracy level for both tolerances.
		OptimizationResult result = new Optimizer(OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE)
				.optimize(input, start, 1000, AccuracyLevel.TEN_HIGH_MINUS_7, AccuracyLevel.TEN_HIGH_MINUS_7);
		// Every test relies on a converged fit; the tests stop here otherwise.
		assertTrue(result.isConverged());
		return result.getResult();
	}

	@Test
	void chiSquareIsTheFitTimesTheCasesOnTheFreeMoments() {
		CalculationInput input = TwoFactorModel.create();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<String, String> statistics = fit.fitStatistics(fit.normalize(fit.residualCovariances()));

		// Chi-square is the minimized fit value times the number of cases.
		assertEquals(output.getValue() * CASES, statistics.get(0, 0), 1e-9);
		// 13 free parameters.
		assertEquals(13, statistics.get(1, 0));
		assertEquals(CASES, statistics.get(2, 0));
		// 6 indicators give 21 variances and covariances
		assertEquals(21 - 13, statistics.get(3, 0));
		// A positive chi-square with 8 degrees of freedom must give a p value strictly between 0
		// and 1.
		double p = statistics.get(4, 0);
		assertTrue(p > 0 && p < 1);
		// Row 6 must not be negative.
		assertTrue(statistics.get(6, 0) >= 0);
	}

	@Test
	void theNullModelIsTheIndependenceModelAndTheGfiComparesSquaredResiduals() {
		CalculationInput input = TwoFactorModel.create();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<String, String> statistics = fit.fitStatistics(fit.normalize(fit.residualCovariances()));

		// an independent ML fit of the same model (numpy/scipy): chi-square 1.4331, the
		// independence model's (diag(S)) 377.2637, GFI 1 - tr((Sigma^-1 S - I)^2) / tr((Sigma^-1 S)^2) = 0.998424
		assertEquals(1.4331, statistics.get(0, 0), 1e-3);
		// Column 1 of row 0 holds the null model's chi-square.
		assertEquals(377.2637, statistics.get(0, 1), 1e-3);
		assertEquals(0.998424, statistics.get(9, 0), 1e-5);
		// NFI (377.2637 - 1.4331) / 377.2637
		assertEquals(0.996201, statistics.get(13, 0), 1e-5);
	}

	@Test
	void theSrmrCountsTheResidualVariances() {
		CalculationInput input = TwoFactorModel.create();
		// the error variance of a1 fixed to 0.5: the implied variance of a1 no longer meets its sample variance
		input.getTheta().getMatrix().set(0, 0, 0.5);
		// The free parameters are rebuilt from the changed input before fitting.
		input.setFreeParameters(ValueAggregator.flattenNodes(input));
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<String, String> statistics = fit.fitStatistics(fit.normalize(fit.residualCovariances()));

		// an independent ML fit of the same model (numpy/scipy): chi-square 11.5383, the SRMR over the 21
		// standardized residuals on and below the diagonal 0.030348
		assertEquals(11.5383, statistics.get(0, 0), 1e-3);
		assertEquals(0.030348, statistics.get(12, 0), 1e-5);
	}

	@Test
	void freeParametersHaveStandardErrorsAndPValues() {
		CalculationInput input = TwoFactorModel.create();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<Link<Construct3, Construct3>, String> paths = fit.betaTable();

		// The model has one structural path, F1 to F2, so the table has one row: estimate,
		// standard error, z value and p value.
		assertEquals(1, paths.rows());
		double estimate = paths.get(0, 0);
		double error = paths.get(0, 1);
		assertTrue(estimate > 0);
		// the maximum likelihood standard error: sqrt(2 / N times the inverse Hessian of the fit)
		assertEquals(Math.sqrt(2.0 / CASES * inverseHessianOfTheFit(input, output.getParameters(), 4)), error, 1e-5);
		// The z value is the absolute estimate over its standard error.
		assertEquals(Math.abs(estimate / error), paths.get(0, 2), 1e-9);
		// The path must be significant at the 5 percent level.
		assertTrue(paths.get(0, 3) < 0.05);
	}

	/** The diagonal entry of the inverse Hessian of the fit function, by central differences. */
	private static double inverseHessianOfTheFit(CalculationInput input, double[] x, int parameter) {
		// The Hessian is built from 4 fit evaluations per entry, 4 * 13 * 13 = 676 for this model.
		int n = x.length;
		// Step size; on the diagonal both moves hit the same parameter, so the formula gives (f(x
		// + 2h) - 2f(x) + f(x - 2h)) / (4h^2), a second difference with step 2h.
		double h = 1e-4;
		double[][] hessian = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// Central difference of the mixed derivative: moves of plus or minus h along
				// parameters i and j, combined with signs + - - + and divided by 4h^2.
				hessian[i][j] = (fit(input, x, i, h, j, h) - fit(input, x, i, h, j, -h) - fit(input, x, i, -h, j, h)
						+ fit(input, x, i, -h, j, -h)) / (4 * h * h);
			}
		}
		// The full matrix is inverted before the diagonal is read; a singular Hessian makes the
		// solver throw.
		return new LUDecomposition(new Array2DRowRealMatrix(hessian)).getSolver().getInverse().getEntry(parameter, parameter);
	}

	private static double fit(CalculationInput input, double[] x, int i, double di, int j, double dj) {
		// A copy, so x stays unchanged across the many evaluations.
		double[] moved = x.clone();
		moved[i] += di;
		moved[j] += dj;
		return Calculation.computeOmegaResult(input, true, moved).getValue();
	}

	@Test
	void onlyConstructsWithPredecessorsHaveAnRSquare() {
		CalculationInput input = TwoFactorModel.create();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		// R squares come from the structural effects and the psi table of the fit.
		Matrix<Construct3, String> rSquare = fit.rSquares(fit.structuralEffects(), output.computePsiTable());

		// Only F2 has a predecessor, so it is the only row.
		assertEquals(List.of(f2), rSquare.getRowKeys());
		assertTrue(rSquare.get(0, 0) > 0 && rSquare.get(0, 0) < 1);
	}
}
