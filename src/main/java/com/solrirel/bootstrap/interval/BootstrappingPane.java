/*
 * Binds a model file's bootstrapping settings to JavaFX properties and builds the option controls
 * that edit them. createSettings calls bindSettings, which makes sure a
 * BootstrappingAlgorithmSettings object exists on the model file, fills in a default confidence
 * interval method and wraps each getter/setter pair in a property field. The addControls methods
 * then give those property fields to factory-built spinner, check box, text field and combo box
 * controls and add each one to the view. addControls reads the fields that bindSettings assigns,
 * so binding must happen first on the same pane instance.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * Options pane for the bootstrapping algorithm.
 */
public class BootstrappingPane extends DataSettingsDialog {
	
	/**
	 * Property fields built from the getter/setter pairs of the bound settings object; they are
	 * reassigned on every call to bindSettings.
	 */
	private IntegerProperty samples;
	private BooleanProperty parallelProcessing;
	private BooleanProperty resultsPerSample;
	private DoubleProperty significanceLevel;
	private ObjectProperty<BootstrappingMethod> bootstrappingComplexity;
	private ObjectProperty<ConfidenceIntervalMethod> confidenceIntervalMethod;
	private ObjectProperty<TailType> testType;
	private ObjectProperty<SeedType> seedType;

	public BootstrappingPane() {
		super(AlgorithmType.BOOTSTRAPPING);
	}

	/**
	 * Returns the settings object the properties were built from, which is the same instance now
	 * attached to the model file.
	 */
	protected BootstrappingAlgorithmSettings bindSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		BootstrappingAlgorithmSettings bas = settings.getBootstrappingAlgorithmSettings();
		// A model file without bootstrapping settings gets a new object attached, so the
		// properties below always have a non-null target.
		if(bas == null) {
			bas = new BootstrappingAlgorithmSettings();
			settings.setBootstrappingAlgorithmSettings(bas);
		}
		
		// Only a missing method is replaced with STUDENT_T; a value already stored is kept.
		if(bas.getConfidenceIntervalMethod() == null) {
			bas.setConfidenceIntervalMethod(ConfidenceIntervalMethod.STUDENT_T);
		}
		// Each property is created from method references on bas, so it refers to this settings
		// object and not to any object bound earlier.
		samples = SettingsProperties.createIntProperty(bas::getSamples, bas::setSamples);
		parallelProcessing = SettingsProperties.createBooleanProperty(bas::isParallelProcessing, bas::setParallelProcessing);
		resultsPerSample = SettingsProperties.createBooleanProperty(bas::isResultsPerSample, bas::setResultsPerSample);
		significanceLevel = SettingsProperties.createDoubleProperty(bas::getSignificanceLevel, bas::setSignificanceLevel);
		bootstrappingComplexity = SettingsProperties.createProperty(bas::getBootstrappingComplexity, bas::setBootstrappingComplexity);
		confidenceIntervalMethod = SettingsProperties.createProperty(bas::getConfidenceIntervalMethod, bas::setConfidenceIntervalMethod);
		testType = SettingsProperties.createProperty(bas::getTestType, bas::setTestType);
		seedType = SettingsProperties.createProperty(bas::getSeedType, bas::setSeedType);
		
		return bas;
	}
	
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, BootstrappingAlgorithmSettings settings) {
		Spinner<Integer> samplesControl = ControlFactory.createSpinner(100, 2000000, 100, samples);
		CheckBox parallelProcessingControl = ControlFactory.createCheckBox(parallelProcessing, Translation.AlgorithmDialog_do_parallel_processing);
		
		TextField significanceLevelControl = ControlFactory.createTextField(significanceLevel, 5, 0, 1, 0.0);
		
		view.addOption(Translation.BootstrappingAlgorithm_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES, samplesControl, false);
		// A blank label and a null Parameter give the parallel-processing check box a row with no
		// caption of its own.
		view.addOption(Translation.UNTRANSLATED(""), null, parallelProcessingControl, false);
		view.addOption(Translation.BootstrappingAlgorithm_amount_of_results, Parameter.BOOTSTRAPPING_AMOUNT_OF_RESULTS, ControlFactory.createComboBox(BootstrappingMethod.values(),
				bootstrappingComplexity), false);
		// Same blank-label, null-Parameter row as the parallel-processing option, here for the
		// per-sample results check box.
		view.addOption(Translation.UNTRANSLATED(""), null, ControlFactory.createCheckBox(resultsPerSample, Translation.Report_generate_results_per_sample), false);
		view.addOption(Translation.BootstrappingAlgorithm_confidence_interval_method, Parameter.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD, ControlFactory.createComboBox(ConfidenceIntervalMethod.values(),
				confidenceIntervalMethod), false);
		view.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE, ControlFactory.createComboBox(TailType.values(),
				testType), false);
		view.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelControl, false);
		view.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED, ControlFactory.createComboBox(SeedType.values(),
				seedType), false);
	}

	/**
	 * Framework entry point; it returns the typed settings so the same object can later be passed
	 * back to addControls.
	 */
	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
		return bindSettings(settings, modelInfo);
	}

	/**
	 * The cast assumes settings is the object produced by createSettings; any other
	 * AbstractSettings subtype throws ClassCastException here.
	 */
	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, AbstractSettings settings) {
		addControls(view, modelInfo, (BootstrappingAlgorithmSettings)settings);
	}

}
