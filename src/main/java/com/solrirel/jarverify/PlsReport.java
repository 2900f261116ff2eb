/*
 * Builds the report of a plain PLS estimate by passing false as the first argument to the shared
 * report builder; ModelFitAlgorithm's variant passes true.
 */
package com.solrirel.jarverify;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * The report of a PLS estimate.
 */
class PlsReport extends AbstractPlsReportBuilder<LicenseServerSettings> {

	PlsReport(Weighting context, WeightingModelReport data, LicenseServerSettings result, ModelFileSettings settings) {
		super(false, context, data, result, settings);
	}
}
