package com.solrirel.licensing10;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class StandardSession extends AbstractAlgorithm {

	public StandardSession() {
		super(AlgorithmType.ORDPLS);
	}
	
	protected Chart createSession(WeightingModelReport report, ModelFileSettings settings) {
		return null;
	}
	
	protected AbstractReport<WeightingModelReport, Chart> createReport(WeightingModelReport report,
			Chart session, ModelFileSettings settings) {
		return new ModelReport(AlgorithmType.ORDPLS, context, report, session, settings);
	}
	
	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		var errorProne = IntegrityChecker.getInstance();
		errorProne.runChecks();
	}

	// Forwards the base class hooks to the typed variants above.
	@Override
	protected AbstractReport createReport(DataModel model, IndicatorModel session,
			ModelFileSettings settings) {
		return createReport((WeightingModelReport) model, (Chart) session, settings);
	}

	@Override
	protected IndicatorModel estimate(DataModel model, ModelFileSettings settings) {
		return createSession((WeightingModelReport) model, settings);
	}

}
