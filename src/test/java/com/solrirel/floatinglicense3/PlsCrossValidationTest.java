/*
 * Runs PLS predict with 4 folds and 2 repetitions on a generated two-construct model with 101
 * cases, then checks the size of the error tables and that every indicator of B is predicted
 * better than by the training mean and better than by the indicator average.
 */
package com.solrirel.floatinglicense3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.account.session.TwoSegmentModel;
import com.solrirel.license6.Construct2;

/**
 * PLS predict on a model A -> B with one path for all cases: every case is tested once per repetition.
 */
class PlsCrossValidationTest {

	@Test
	void predictsEveryCaseOncePerRepetition() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPredictSettings().setFolds(4);
		settings.getPredictSettings().setRepetitions(2);

		// 101 cases do not split evenly into 4 folds, yet every case must be tested exactly once
		// per repetition, which gives 2 * 101 = 202 error rows for both PLS and the linear model.
		ComparisonResult result = (ComparisonResult) new PlsCrossValidation()
				.createStageEstimator(TwoSegmentModel.create(101, 4, 0.8), settings, ProgressReporter.noOp());

		Matrix<String, Construct2> errors = result.getPlsErrors();
		// the indicators of B, each of the 101 cases twice
		assertEquals(3, errors.columns());
		assertEquals(2 * 101, errors.rows());
		assertEquals(2 * 101, result.getLmErrors().rows());

		Matrix<Construct2, String> metrics = result.getIndicatorMetrics();
		for (int i = 0; i < metrics.rows(); i++) {
			// Q² above 0: PLS predicts better than the training mean
			assertTrue(metrics.get(i, 0) > 0, "Q2 of " + metrics.getRowKey(i));
			// RMSE of PLS below that of the indicator average
			assertTrue(metrics.get(i, 1) < metrics.get(i, 5));
		}
	}
}
