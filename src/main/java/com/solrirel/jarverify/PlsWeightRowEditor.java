package com.solrirel.jarverify;

import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;

final class PlsWeightRowEditor extends AbstractPlsReportBuilder<LicenseServerSettings> 
{
  public PlsWeightRowEditor(Weighting w, WeightingModelReport report,
		  LicenseServerSettings settings, ModelFileSettings modelFileSettings) {
	// Passes false as the first base-builder flag; all other arguments go through unchanged.
	super(false, w, report, settings, modelFileSettings);
  }
}
