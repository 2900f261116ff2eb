/*
 * Registers the ordinal bootstrapping algorithm: estimate returns a new OrdBootstrappingSettings
 * without reading the data or the file settings, and createReport builds the OrdBootstrapReport
 * from the data, that object and the settings.
 */
package com.solrirel.license6.pls.algorithms.ordinalbootstrapping;

import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.DataModel;
import com.solrirel.ordbootstrapping.ui.OrdBootstrapReport;
import com.solrirel.ordbootstrapping.ui.OrdBootstrappingSettings;

/**
 * Bootstrapping of the ordinal PLS estimate. Like ordinal PLS itself, it has no options of its
 * own; its report holds the model and data sections.
 */
public class OrdBootstrappingAlgorithm extends AbstractAlgorithm<DataModel, OrdBootstrappingSettings> {

	public OrdBootstrappingAlgorithm() {
		super(AlgorithmType.ORDBOOTSTRAPPING);
	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected OrdBootstrappingSettings estimate(DataModel data, ModelFileSettings settings) {
		// Both arguments are ignored, so every run yields a freshly constructed result of the same
		// kind.
		return new OrdBootstrappingSettings();
	}

	@Override
	protected AbstractReport<DataModel, OrdBootstrappingSettings> createReport(DataModel data, OrdBootstrappingSettings result,
			ModelFileSettings settings) {
		// The algorithm type is passed explicitly, matching the constructor.
		return new OrdBootstrapReport(AlgorithmType.ORDBOOTSTRAPPING, context, data, result, settings);
	}
}
