/*
 * Passes false and its four arguments to AbstractPlsReportBuilder, with the result typed as
 * LicenseServerSettings, and adds nothing of its own.
 */
package com.solrirel.jarverify;

import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;

final class PlsWeightRowEditor extends AbstractPlsReportBuilder<LicenseServerSettings> 
{
  public PlsWeightRowEditor(Weighting context, WeightingModelReport data,
		  LicenseServerSettings result, ModelFileSettings settings) {
	super(false, context, data, result, settings);
  }
}
