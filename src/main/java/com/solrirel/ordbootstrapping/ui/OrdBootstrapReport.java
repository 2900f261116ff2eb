package com.solrirel.ordbootstrapping.ui;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license.AppContext;
import com.solrirel.license6.DataModel;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;

final class OrdBootstrapReport extends AbstractReport<DataModel, OrdBootstrappingSettings> {

	public OrdBootstrapReport(AppContext context, Weighting data, DataModel model, OrdBootstrappingSettings settings, ModelFileSettings modelFile) {
		super(context, data, model, settings, modelFile);
	}

	@Override
	protected void fillOutput(ReportModel ro) {
		// All report content comes from ReportBuilder; this class only hands it the inherited data
		// and context.
		ReportBuilder.buildReport(ro, data, context);
	}

}
