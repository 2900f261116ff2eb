/*
 * Checks that ComparisonMatrices takes both estimates' outer loadings from the same matrix kind,
 * chosen by the standardization mode of the first estimate.
 */
package com.solrirel.model.algorithm.core.comparison;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.integrity6.ConstructResult;

/**
 * The first estimate's standardization decides which loadings of both estimates are compared.
 */
class ComparisonMatricesTest {

	private static ConstructResult estimate(StandardizationMode mode) {
		// Each estimate holds two separate 2-by-1 matrices, so assertSame shows which of them was
		// picked.
		ConstructResult result = new ConstructResult();
		result.setSettings(mode);
		result.setStandardizedOuterLoadings(new Matrix<>(2, 1));
		result.setUnstandardizedOuterLoadings(new Matrix<>(2, 1));
		return result;
	}

	@Test
	void firstEstimateChoosesTheLoadings() {
		ConstructResult standardized = estimate(StandardizationMode.STANDARDIZED);
		ConstructResult raw = estimate(StandardizationMode.UNSTANDARDIZED);

		// The last three arguments are not used by these checks and are passed as null.
		ComparisonMatrices matrices = new ComparisonMatrices(standardized, raw, null, null, null);
		// The first estimate is standardized, so the standardized loadings are taken from both,
		// although the second estimate is unstandardized.
		assertSame(standardized.getStandardizedOuterLoadings(), matrices.getXStdDev());
		assertSame(raw.getStandardizedOuterLoadings(), matrices.getXStdDev2());

		// With the order reversed, the unstandardized loadings are taken from both.
		matrices = new ComparisonMatrices(raw, standardized, null, null, null);
		assertSame(raw.getUnstandardizedOuterLoadings(), matrices.getXStdDev());
		assertSame(standardized.getUnstandardizedOuterLoadings(), matrices.getXStdDev2());
	}
}
