/*
 * Builds the small model with 150 cases, three indicators per construct and the given seed,
 * estimates it with the PLS algorithm and fills a fresh report model for tests in other packages.
 * The steps match the PLS report test, except that the report model is made without a third
 * argument.
 */
package com.solrirel.jarverify;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license6.AlgorithmType;

/**
 * The PLS report of {@link SmallPlsModel}, for tests outside this package (the report viewer,
 * the exports): estimated by the PLS algorithm and filled by its report builder.
 */
public final class SmallPlsReport {

	private SmallPlsReport() {
	}

	public static ReportModel calculate(long seed) {
		WeightingModelReport model = SmallPlsModel.create(150, 3, seed);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getDataSettings().setModelName("model");
		// The cast fails with a ClassCastException if the estimator is of another type.
		LicenseServerSettings result = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(model, settings,
				ProgressReporter.noOp());
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");
		new PlsReport(null, model, result, settings).fillOutput(report);
		return report;
	}
}
