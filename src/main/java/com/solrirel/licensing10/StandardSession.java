package com.solrirel.licensing10;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.algorithm.AlgorithmModel;
import com.solrirel.algorithm.AlgorithmSession;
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
		return new ModelReport(AlgorithmType.ORDPLS, name, report, session, settings);
	}
	
	@Override
	protected void initialize() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		var errorProne = IntegrityChecker.getInstance();
		errorProne.runChecks();
	}

	// Forwards the base class hooks to the typed variants above.
	@Override
	protected AbstractReport buildReport(AlgorithmModel model, AlgorithmSession session,
			ModelFileSettings settings) {
		return createReport((WeightingModelReport) model, (Chart) session, settings);
	}

	@Override
	protected AlgorithmSession buildSession(AlgorithmModel model, ModelFileSettings settings) {
		return createSession((WeightingModelReport) model, settings);
	}

}
