/*
 * Builds the options pane for the NCA permutation algorithm. createSettings fetches the
 * permutation settings held on the model file settings, creating and storing them if absent. It
 * then wraps each getter and setter pair in a JavaFX property kept in a field. addControls builds
 * a spinner, check boxes, a text field and a combo box bound to those fields, and lays them out in
 * the options view. The fields stay null until binding runs, so createSettings must be called
 * before addControls on the same instance.
 */
package com.solrirel.integrity9;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.ncapermutation.NcaPermutationAlgorithmSettings;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.integrity5.Parameter;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

public class NcaPermutationSettingsPane extends DataSettingsDialog {

	// properties
	private IntegerProperty samples;
	/**
	 * Each property field is assigned only in bindSettings and read only in addSettingsControls.
	 */
	private BooleanProperty parallelProcessing;
	private BooleanProperty resultsPerSample;
	private DoubleProperty significanceLevel;
	private ObjectProperty<SeedType> seedType;

	public NcaPermutationSettingsPane() {
		// The algorithm type handed to the base dialog identifies which algorithm this pane
		// configures.
		super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS_PERMUTATION);
	}

	protected NcaPermutationAlgorithmSettings bindSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		NcaPermutationAlgorithmSettings ncaPermutationAlgorithmSettings = settings.getNcaPermutationAlgorithmSettings();
		// A missing settings object is replaced by a new default one and stored back on the file
		// settings, so later edits land on the object the file keeps.
		if (ncaPermutationAlgorithmSettings == null) {
			ncaPermutationAlgorithmSettings = new NcaPermutationAlgorithmSettings();
			settings.setNcaPermutationAlgorithmSettings(ncaPermutationAlgorithmSettings);
		}

		// create properties
		samples = SettingsProperties.createIntProperty(ncaPermutationAlgorithmSettings::getSamples,
				ncaPermutationAlgorithmSettings::setSamples);
		parallelProcessing = SettingsProperties.createBooleanProperty(ncaPermutationAlgorithmSettings::isParallelProcessing,
				ncaPermutationAlgorithmSettings::setParallelProcessing);
		resultsPerSample = SettingsProperties.createBooleanProperty(ncaPermutationAlgorithmSettings::isResultsPerSample,
				ncaPermutationAlgorithmSettings::setResultsPerSample);
		significanceLevel = SettingsProperties.createDoubleProperty(ncaPermutationAlgorithmSettings::getSignificanceLevel,
				ncaPermutationAlgorithmSettings::setSignificanceLevel);
		seedType = SettingsProperties.createProperty(ncaPermutationAlgorithmSettings::getSeedType,
				ncaPermutationAlgorithmSettings::setSeedType);

		// The returned object is the same instance now held by the file settings.
		return ncaPermutationAlgorithmSettings;
	}

	protected void addSettingsControls(AlgorithmOptionsView optionsView, ModelInfo modelInfo,
			NcaPermutationAlgorithmSettings settings) {
		// controls
		Spinner<Integer> permutationsSpinner = ControlFactory.createSpinner(100, 2000000, 100, samples);
		CheckBox parallelProcessingCheckBox = ControlFactory.createCheckBox(parallelProcessing, Translation.AlgorithmDialog_do_parallel_processing);
		TextField significanceLevelTextField = ControlFactory.createTextField(significanceLevel, 2, 0.0, 1.0, 0.0);

		// layout
		optionsView.addOption(Translation.NcaPermutation_permutations,
				Parameter.NCA_PERMUTATIONS, permutationsSpinner, false);
		// Check box rows get an empty label and no parameter because the box carries its own text.
		optionsView.addOption(Translation.UNTRANSLATED(""), null, parallelProcessingCheckBox, false);
		optionsView.addOption(Translation.UNTRANSLATED(""), null,
				ControlFactory.createCheckBox(resultsPerSample, Translation.Report_generate_results_per_sample), false);
		optionsView.addOption(Translation.AlgorithmDialog_significance_level,
				Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelTextField, false);
		optionsView.addOption(Translation.BootstrappingAlgorithm_random_number_generator,
				Parameter.SEED, ControlFactory.createComboBox(SeedType.values(), (Property) seedType), false);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		// The typed settings are returned through the AbstractSettings signature, which compiles
		// only because NcaPermutationAlgorithmSettings is an AbstractSettings subtype.
		return bindSettings(settings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView optionsView, ModelInfo modelInfo, AbstractSettings settings) {
		// The cast expects the object created by createSettings; any other settings type throws
		// ClassCastException here.
		addSettingsControls(optionsView, modelInfo, (NcaPermutationAlgorithmSettings) settings);
	}

}
