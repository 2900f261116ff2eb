package com.solrirel.licensing10;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ordpls.OrdPlsAlgorithmSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

/**
 * Settings handling for the OrdPLS algorithm
 *
 */
public class OrdPlsSettingsValidator extends DataSettingsDialog {

	public OrdPlsSettingsValidator() {
		super(AlgorithmType.ORDPLS);
	}

	protected OrdPlsAlgorithmSettings getOrdPlsSettings(ModelFileSettings settings, ModelInfo modelData) {
		OrdPlsAlgorithmSettings ordPlsAlgorithmSettings = settings.getOrdPlsAlgorithmSettings();
		if (ordPlsAlgorithmSettings == null) {
			ordPlsAlgorithmSettings = new OrdPlsAlgorithmSettings();
			settings.setOrdPlsAlgorithmSettings(ordPlsAlgorithmSettings);
		}
		return ordPlsAlgorithmSettings;
	}
	
	protected void checkSettingsPair(AlgorithmOptionsView algorithmOptionsView, ModelInfo modelData, OrdPlsAlgorithmSettings ordPlsAlgorithmSettings) {
	}

	protected void validateSettings(OrdPlsAlgorithmSettings ordPlsAlgorithmSettings, ModelInfo modelData) {
		if (modelData.hasLatentVariables()) {
			addError(Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs);
		}
		if (modelData.hasPaths()) {
			addError(Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_quadratic_effects);
		}
		if (modelData.hasConstructs()) {
			addError(Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_moderating_effects);
		}
	}

	@Override
	protected void validateSettings(AbstractSettings settings, ModelInfo modelData) {
		validateSettings((OrdPlsAlgorithmSettings) settings, modelData);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, ModelInfo modelData) {
		return getOrdPlsSettings(settings, modelData);
	}

	@Override
	protected void addControls(AlgorithmOptionsView algorithmOptionsView, ModelInfo modelData, AbstractSettings settings) {
		checkSettingsPair(algorithmOptionsView, modelData, (OrdPlsAlgorithmSettings) settings);
	}
}
