/*
 * Connects an ordinal PLS run to the shared report base class by passing it the type, weighting,
 * data, result and settings. The output is filled only through ReportBuilder, from the data and
 * the context the base class holds.
 */
package com.solrirel.licensing10;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;

/**
 * The report of an ordinal PLS run: the model and data sections.
 */
class ModelReport extends AbstractReport<WeightingModelReport, Chart> {

	ModelReport(AlgorithmType type, Weighting weighting, WeightingModelReport data, Chart result, ModelFileSettings settings) {
		super(type, weighting, data, result, settings);
	}

	@Override
	protected void fillOutput(ReportModel output) {
		// The Chart result is not read here; only the data goes into the report.
		ReportBuilder.buildReport(output, data, context);
	}
}
