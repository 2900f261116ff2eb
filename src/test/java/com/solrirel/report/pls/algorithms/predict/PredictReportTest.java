/*
 * Runs PLS cross-validation on a generated two-segment data set, builds the predict report from
 * that result, and checks that the report has final output and that every indicator's first metric
 * cell is tagged SUCCESS. The same settings object drives both the cross-validation and the
 * report.
 */
package com.solrirel.report.pls.algorithms.predict;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.account.session.TwoSegmentModel;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensing2.CellTag;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.floatinglicense3.ComparisonResult;
import com.solrirel.floatinglicense3.PlsCrossValidation;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * The PLS predict report of a model A -> B whose path holds for all cases.
 */
class PredictReportTest {

	@BeforeAll
	static void texts() {
		// Run once for the class before any report is built, so every Translation key the report
		// reads has a default text.
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void summaryMarksAPositiveQ2AsGood() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getDataSettings().setModelName("model");
		// Five folds with a single repetition gives one round of cross-validation, the least work
		// that still yields indicator metrics.
		settings.getPredictSettings().setFolds(5);
		settings.getPredictSettings().setRepetitions(1);
		WeightingModelReport data = TwoSegmentModel.create(100, 2, 0.8);
		// createStageEstimator is declared with a more general type; the test relies on
		// PlsCrossValidation returning a ComparisonResult and fails with a ClassCastException
		// otherwise.
		ComparisonResult result = (ComparisonResult) new PlsCrossValidation().createStageEstimator(data, settings,
				ProgressReporter.noOp());

		ReportModel report = new ReportModel(AlgorithmType.PREDICT, "model");
		// fillOutput writes into the report passed in, so the report is read afterwards rather
		// than taken from a return value.
		new PredictReport(Weighting.defaultInstance, data, result, settings).fillOutput(report);

		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		// Q² of every indicator is above 0, and the summary marks it as good
		for (int i = 0; i < result.getIndicatorMetrics().rows(); i++)
			assertTrue(java.util.Arrays.asList(result.getIndicatorMetrics().getCell(i, 0).getTags().orElseThrow())
					.contains(CellTag.SUCCESS));
	}
}
