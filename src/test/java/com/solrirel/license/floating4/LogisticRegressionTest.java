/*
 * Fits a logistic regression directly on a ten-case design matrix with an intercept column and x,
 * and checks that the fit reaches the maximum likelihood and that a non-binary outcome is refused
 * at construction. The parameter array passed to fit is the starting point and receives the
 * estimates.
 */
package com.solrirel.license.floating4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.license6.AlgorithmException;

class LogisticRegressionTest {

	private static final double[] X = { 0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0 };
	private static final double[] Y = { 0, 0, 1, 0, 0, 1, 0, 1, 1, 1 };

	private static List<String> cases() {
		List<String> cases = new ArrayList<>();
		for (int i = 0; i < X.length; i++)
			cases.add("case " + i);
		return cases;
	}

	private static Matrix<String, String> design() {
		Matrix<String, String> design = new Matrix<>(cases(), List.of("intercept", "x"));
		for (int i = 0; i < X.length; i++) {
			design.set(i, 0, 1);
			design.set(i, 1, X[i]);
		}
		return design;
	}

	@Test
	void fittedProbabilitiesSatisfyTheScoreEquations() {
		Matrix<String, String> y = new Matrix<>(cases(), List.of("y"), Y.clone());
		LogisticRegression<String, String, String> regression = new LogisticRegression<>(y, design(),
				Weighting.defaultInstance);
		double[] parameters = new double[2];
		// Up to 50 iterations with a tolerance of 1e-12, starting from zero for both parameters.
		regression.fit(parameters, 50, 1e-12);

		// at the maximum likelihood X'(y - p) = 0
		double[] p = regression.getPredictions().getColumn(0);
		double interceptScore = 0, slopeScore = 0;
		for (int i = 0; i < X.length; i++) {
			interceptScore += Y[i] - p[i];
			slopeScore += (Y[i] - p[i]) * X[i];
		}
		assertEquals(0, interceptScore, 1e-8);
		assertEquals(0, slopeScore, 1e-8);
		// The slope must be positive, as events become more frequent where x is larger.
		assertTrue(parameters[1] > 0);
		double atOptimum = regression.getLogLikelihood();
		LogisticRegression<String, String, String> moved = new LogisticRegression<>(y, design(), Weighting.defaultInstance);
		// Zero iterations keep the shifted start, the optimum with the slope raised by 0.1, so its
		// log likelihood is taken there and must not exceed the optimum.
		moved.fit(new double[] { parameters[0], parameters[1] + 0.1 }, 0, Double.MAX_VALUE);
		assertTrue(atOptimum >= moved.getLogLikelihood() - 1e-12);
	}

	@Test
	void refusesAnOutcomeThatIsNotBinary() {
		double[] values = Y.clone();
		// A single value of 2 is enough for the constructor to throw AlgorithmException.
		values[3] = 2;
		Matrix<String, String> y = new Matrix<>(cases(), List.of("y"), values);
		assertThrows(AlgorithmException.class, () -> new LogisticRegression<>(y, design(), Weighting.defaultInstance));
	}
}
