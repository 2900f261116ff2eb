/*
 * Fills a report model by handing the held data and weighting context to ReportBuilder; the
 * constructor only forwards its five arguments to AbstractReport.
 */
package com.solrirel.ordbootstrapping.ui;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.DataModel;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;

public final class OrdBootstrapReport extends AbstractReport<DataModel, OrdBootstrappingSettings> {

	public OrdBootstrapReport(AlgorithmType type, Weighting context, DataModel data, OrdBootstrappingSettings parameters, ModelFileSettings settings) {
		super(type, context, data, parameters, settings);
	}

	@Override
	protected void fillOutput(ReportModel output) {
		// data must actually be a WeightingModelReport at runtime; any other DataModel makes this
		// cast throw ClassCastException before the builder runs.
		ReportBuilder.buildReport(output, (com.solrirel.integrity6.WeightingModelReport) data, context);
	}

}
