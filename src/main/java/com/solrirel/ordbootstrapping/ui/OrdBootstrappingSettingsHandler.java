/*
 * Connects the ordinal bootstrapping algorithm to the settings-dialog framework, with no controls
 * of its own and a page that always reports itself invalid.
 */
package com.solrirel.ordbootstrapping.ui;

import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ordbootstrapping.OrdBootstrappingAlgorithmSettings;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license6.AlgorithmType;

/**
 * Page of the ordinal bootstrapping. Its settings hold no options of their own (the ordinal PLS
 * page sets up the run), so the page is not shown.
 */
public class OrdBootstrappingSettingsHandler extends DataSettingsDialog<OrdBootstrappingAlgorithmSettings> {

	public OrdBootstrappingSettingsHandler() {
		super(AlgorithmType.ORDBOOTSTRAPPING);
	}

	@Override
	protected OrdBootstrappingAlgorithmSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		// The settings are created lazily and stored on the file settings, so later calls and
		// saves share one object instead of each getting a fresh one.
		if (fileSettings.getOrdBootstrappingAlgorithmSettings() == null) {
			fileSettings.setOrdBootstrappingAlgorithmSettings(new OrdBootstrappingAlgorithmSettings());
		}
		return fileSettings.getOrdBootstrappingAlgorithmSettings();
	}

	/**
	 * Adds nothing to the view, because these settings have no options.
	 */
	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, OrdBootstrappingAlgorithmSettings settings) {
	}

	@Override
	public boolean isValid() {
		return false;
	}
}
