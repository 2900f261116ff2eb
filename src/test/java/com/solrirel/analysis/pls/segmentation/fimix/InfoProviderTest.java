/*
 * Runs FIMIX segmentation on simulated two-segment data, and plain PLS on the same data as the
 * original model. Both results go to InfoProvider, which fills a report model. The test then
 * checks that the report has final and quality items, charts, labels and per-case parameters.
 */
package com.solrirel.analysis.pls.segmentation.fimix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.account.session.FimixAlgorithm;
import com.solrirel.account.session.TwoSegmentModel;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * The FIMIX report of a run on data made of two segments.
 */
class InfoProviderTest {

	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void reportHoldsTheSegmentResultsChartsAndScores() {
		ModelFileSettings settings = new ModelFileSettings();
		// The same model name is given to the ReportModel below.
		settings.getDataSettings().setModelName("model");
		settings.getFimixAlgorithmSettings().setRepetitions(2);
		WeightingModelReport data = TwoSegmentModel.create(120, 9);
		FimixResults results = (FimixResults) new FimixAlgorithm().createStageEstimator(data, settings,
				ProgressReporter.noOp());
		// The PLS estimate of the whole, unsegmented data, given to InfoProvider as the original
		// results.
		LicenseServerSettings original = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(data, settings,
				ProgressReporter.noOp());

		ReportModel report = new ReportModel(AlgorithmType.FIMIX, "model");
		new InfoProvider(AlgorithmType.FIMIX, Weighting.defaultInstance, data, results, settings, original, false)
				.fillOutput(report);

		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		assertFalse(report.getItems(ReportType.QUALITY).isEmpty());
		assertFalse(report.getCharts().isEmpty());
		assertEquals(2, report.getLabels().size());
		// 6 indicators, the segment assignment, 2 probabilities, 2 construct scores and the case index
		assertEquals(6 + 1 + 2 + 2 + 1, report.getParameters().size());
	}
}
