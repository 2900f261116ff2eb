/*
 * Checks GaussianCorrelationEstimator, built either from a ready count table or from two columns
 * of categories. Every expected value follows from the arcsine rule in the class comment, within
 * 1e-5.
 */
package com.solrirel.codesign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The polychoric correlation of two category variables. For a two by two table split at both
 * medians, P(both low) = 1/4 + arcsin(r) / (2 pi), so counts 200, 100, 100, 200 give r = 0.5.
 */
class GaussianCorrelationEstimatorTest {

	@Test
	void aMedianSplitTableGivesTheArcsineCorrelation() {
		GaussianCorrelationEstimator estimator = new GaussianCorrelationEstimator(new double[][] { { 200, 100 }, { 100, 200 } });
		// 200 of the 600 cases are both low, so 1/3 = 1/4 + arcsin(r) / (2 pi). That gives
		// arcsin(r) = pi/6 and r = 0.5.
		assertEquals(0.5, estimator.estimate(), 1e-5);
	}

	@Test
	void theTableIsCountedFromTheCategoriesOfTheCases() {
		double[] first = { 1, 1, 1, 2, 2, 2 };
		// The pairs are (1,5) twice, (1,7), (2,5) and (2,7) twice, which count to [[2,1],[1,2]].
		double[] second = { 5, 5, 7, 5, 7, 7 };
		GaussianCorrelationEstimator estimator = new GaussianCorrelationEstimator(new AppEntry(first, second));
		// [[2, 1], [1, 2]] at thresholds 0 and 0: P(both low) = 1/3, again r = 0.5
		assertEquals(0.5, estimator.estimate(), 1e-5);
	}

	@Test
	void independentCategoriesGiveZero() {
		GaussianCorrelationEstimator estimator = new GaussianCorrelationEstimator(
				new double[][] { { 10, 20, 30 }, { 20, 40, 60 } });
		assertEquals(0, estimator.estimate(), 1e-5);
	}
}
