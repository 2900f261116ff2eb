package com.solrirel.jarverify;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.WeightingModelReport;

final class ScanRuleBuilder extends AbstractPlsReportBuilder<ScanRule> {

	public ScanRuleBuilder(Weighting w, WeightingModelReport rpt, ScanRule sc, ModelFileSettings e) {
		super(true, w, rpt, sc, e);
	}
}
