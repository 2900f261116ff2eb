package com.solrirel.jarverify;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.plsc.PlscAlgorithmSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

public class PlscAlgorithmSettingsHandler extends DataSettingsDialog {

	public PlscAlgorithmSettingsHandler() {
		super(AlgorithmType.PLSC);
	}

	protected PlscAlgorithmSettings getOrCreatePlscSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		PlscAlgorithmSettings plscAlgorithmSettings = settings.getPlscAlgorithmSettings();
		if (plscAlgorithmSettings == null) {
			plscAlgorithmSettings = new PlscAlgorithmSettings();
			settings.setPlscAlgorithmSettings(plscAlgorithmSettings);
		}
		return plscAlgorithmSettings;
	}

	protected void applyPlscSettings(AlgorithmOptionsView plscOptions, ModelInfo modelInfo,
			PlscAlgorithmSettings options) {
	}

	protected void checkPlscConstraints(PlscAlgorithmSettings plscAlgorithmSettings, ModelInfo modelInfo) {
		if (modelInfo.hasLatentVariables()) {
			addError(Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs);
		}
		if (modelInfo.hasMultiIndicatorConstructs()) {
			addError(Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_multi_level_moderator_constructs);
		}
	}
	
	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	protected void validateSettings(AbstractSettings options, ModelInfo modelInfo) {
		checkPlscConstraints((PlscAlgorithmSettings) options, modelInfo);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		return getOrCreatePlscSettings(settings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView plscOptions, ModelInfo modelInfo, AbstractSettings options) {
		applyPlscSettings(plscOptions, modelInfo, (PlscAlgorithmSettings) options);
	}
}
