/*
 * Builds the tetrad analysis options page. createSettings fetches or creates the
 * TetradAlgorithmSettings on the model file settings and wraps each option in a JavaFX property
 * made from the settings' getter and setter. addControls then binds one control to each property,
 * so createSettings must run first or the fields are still null.
 */
package com.solrirel.license6.pls.algorithms.cta;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.ctapls.TailType;
import com.solrirel.api.settings.ctapls.TetradAlgorithmSettings;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

/**
 * Options page of the confirmatory tetrad analysis: the bootstrap subsamples of its tests, test
 * type, significance level, parallel processing and seed.
 */
public class CtaSettingsPane extends DataSettingsDialog<TetradAlgorithmSettings> {

	/**
	 * These fields are set only in createSettings, each time it runs.
	 */
	private IntegerProperty samples;
	private ObjectProperty<TailType> testType;
	private DoubleProperty significanceLevel;
	private BooleanProperty parallelProcessing;
	private ObjectProperty<SeedType> seedType;

	public CtaSettingsPane() {
		super(AlgorithmType.CTAPLS);
	}

	@Override
	protected TetradAlgorithmSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		TetradAlgorithmSettings settings = fileSettings.getTetradAlgorithmSettings();
		// Created once and stored, so later opens of the page edit the same object.
		if (settings == null) {
			settings = new TetradAlgorithmSettings();
			fileSettings.setTetradAlgorithmSettings(settings);
		}
		samples = SettingsProperties.createIntProperty(settings::getSamples, settings::setSamples);
		testType = SettingsProperties.createProperty(settings::getTestType, settings::setTestType);
		significanceLevel = SettingsProperties.createDoubleProperty(settings::getSignificanceLevel, settings::setSignificanceLevel);
		parallelProcessing = SettingsProperties.createBooleanProperty(settings::isParallelProcessing, settings::setParallelProcessing);
		seedType = SettingsProperties.createProperty(settings::getSeedType, settings::setSeedType);
		return settings;
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, TetradAlgorithmSettings settings) {
		// Subsamples: spinner from 100 to 2,000,000 in steps of 100.
		view.addOption(Translation.TetradAlgorithmWizardContribution_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES,
				ControlFactory.createSpinner(100, 2000000, 100, samples), false);
		// the check box carries its own text
		view.addOption(Translation.UNTRANSLATED(""), null,
				ControlFactory.createCheckBox(parallelProcessing, Translation.AlgorithmDialog_do_parallel_processing), false);
		// The chosen TailType decides in CtaAlgorithm.testTetrads whether alpha is halved for z
		// and the p value doubled.
		view.addOption(Translation.TetradAlgorithmWizardContribution_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE,
				ControlFactory.createComboBox(TailType.values(), testType), false);
		// The significance level is divided by a construct's tetrad count for the adjusted
		// interval.
		view.addOption(Translation.TetradAlgorithmWizardContribution_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
				ControlFactory.createTextField(significanceLevel, 5, 0, 1, 0.0), false);
		// The seed type feeds the SeedGenerator that draws one seed per bootstrap sample.
		view.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED,
				ControlFactory.createComboBox(SeedType.values(), seedType), false);
	}
}
