package com.solrirel.jarverify;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.WeightingModelReport;

final class ScanRuleBuilder extends AbstractPlsReportBuilder<ScanRule> {

	public ScanRuleBuilder(Weighting context, WeightingModelReport data, ScanRule result, ModelFileSettings settings) {
		super(true, context, data, result, settings);
	}
}
