/*
 * Settings dialog for the PLS-PCA algorithm type that keeps one PlspcaAlgorithmSettings object on
 * the model file and offers no options to edit. createSettings fetches or creates that object,
 * validateSettings hands it to an empty configureSettings hook, and addControls only puts the
 * no-settings message into the view. Both validateSettings and addControls cast the
 * AbstractSettings they receive, so they depend on createSettings having supplied the right type.
 */
package com.solrirel.license6.pls.algorithms.pca;


import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.licensing9.Translation;

public class PcaSettingsPane extends com.solrirel.license.floating3.DataSettingsDialog {

	public PcaSettingsPane() {
		super(AlgorithmType.PLS_PCA);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings d, ModelInfo info) {
		return getOrCreatePlsPcaSettings(d, info);
	}
	
	protected com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings getOrCreatePlsPcaSettings(ModelFileSettings d, ModelInfo info) {
		// Reuses the settings already stored on the model file. Only when none exist is a new
		// instance created and stored, so later calls get that same object.
		com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings plspcaSettings = d.getPlsPcaAlgorithmSettings();
		if (plspcaSettings == null) {
			plspcaSettings = new com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings();
			d.setPlsPcaAlgorithmSettings(plspcaSettings);
		}
		return plspcaSettings;
	}
	
	@Override
	protected void validateSettings(AbstractSettings settings, ModelInfo info) {
		// The cast assumes PLS-PCA settings. Any other settings class fails here with a
		// ClassCastException.
		configureSettings((com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings) settings, info);
	}
	
	/**
	 * Has no body, so validation adds no checks of its own for PLS-PCA.
	 */
	protected void configureSettings(com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings settings, ModelInfo info) {
	}
	
	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo info, AbstractSettings settings) {
		// Settings from this class's createSettings pass this cast, since
		// getOrCreatePlsPcaSettings returns a PlspcaAlgorithmSettings.
		showNoSettingsMessage(view, info, (com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings) settings);
	}
	
	protected void showNoSettingsMessage(AlgorithmOptionsView view, ModelInfo info,
			com.solrirel.api.settings.plspca.PlspcaAlgorithmSettings settings) {
		// Always shows the generic no-settings message. The settings argument is not read.
		view.addDescription(Translation.AlgorithmDialog_no_settings_msg);
	}
}
