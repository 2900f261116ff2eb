/*
 * Gives the consistent permutation algorithm a settings page with no controls. createSettings
 * returns the permutation settings kept on the model file settings, creating and storing them
 * first when absent. addControls casts them to their type and passes them to an empty method, so
 * the view stays as it is.
 */
package com.solrirel.license6.pls.algorithms.consistentpermutation;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

/**
 * Instance of <code>AlgorithmBase</code> implements algorithm <code>PermutationC</code>.
 * 
 *
 */
public class ConsistentPermutationSettingsPane extends DataSettingsDialog {

	 public ConsistentPermutationSettingsPane() {
	        super(com.solrirel.license6.AlgorithmType.PERMUTATIONC);
	    }
	/**
	 * Creates and stores the settings on first use, so later calls return the same instance.
	 * modelInfo is not read.
	 */
	protected com.solrirel.api.settings.permutationc.PermutationcAlgorithmSettings ensurePermutationSettings(
			ModelFileSettings settings, ModelInfo modelInfo) {
		// Without braces the if covers only the setter call; the return runs in both cases and
		// reads the stored object.
		if (settings.getPermutationcAlgorithmSettings() == null)
			settings.setPermutationcAlgorithmSettings(
					new com.solrirel.api.settings.permutationc.PermutationcAlgorithmSettings());
		return settings.getPermutationcAlgorithmSettings();
	}

	/**
	 * Empty, so nothing is applied to the options view.
	 */
	protected void applyPermutationSettings(AlgorithmOptionsView options, ModelInfo modelInfo,
			com.solrirel.api.settings.permutationc.PermutationcAlgorithmSettings settings) {
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
		return ensurePermutationSettings(modelFileSettings, modelInfo);
	}

	/**
	 * The cast throws ClassCastException for any other settings type. createSettings only ever
	 * returns this type.
	 */
	@Override
	protected void addControls(AlgorithmOptionsView algorithmOptionsView, ModelInfo modelInfo,
			AbstractSettings settings) {
		// Cast and call exist only to reach the typed method, which ignores all three arguments.
		applyPermutationSettings(algorithmOptionsView, modelInfo,
				(com.solrirel.api.settings.permutationc.PermutationcAlgorithmSettings) settings);
	}
}
