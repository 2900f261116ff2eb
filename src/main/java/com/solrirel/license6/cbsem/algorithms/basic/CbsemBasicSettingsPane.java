/*
 * Builds the CB-SEM basic options page: createSettings reads the settings from the model file
 * through bindSettings, which wraps each setting in a property held by a field, and addControls
 * then passes the same object on to addCbsemOptions. The option rows are bound to those fields,
 * not to the settings parameter, so they edit whatever object the most recent bindSettings call
 * wrapped.
 */
package com.solrirel.license6.cbsem.algorithms.basic;

import java.util.Arrays;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.VBox;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.cbsembasic.CbsemBasicAlgorithmSettings;
import com.solrirel.api.settings.cbsembasic.MeanStructureStrategy;
import com.solrirel.api.settings.cbsembasic.StartingValueStrategy;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;
import com.solrirel.licensing9.Translation;

/**
 * Holds the CB-SEM basic option properties. bindSettings fills the fields and addCbsemOptions
 * reads them, so addCbsemOptions depends on bindSettings having run first; before that every field
 * is null.
 */
public class CbsemBasicSettingsPane extends DataSettingsDialog
{
	/**
	 * Each property is made from a getter and setter pair of the bound settings object.
	 */
	private ObjectProperty<StartingValueStrategy> startingValueStrategy;
	private BooleanProperty applyConfiguredStartValues;
	private BooleanProperty implyLatentVariableCorrelations;
	private BooleanProperty implyCausalIndicatorVarianceOfOne;
	private BooleanProperty implyCausalIndicatorCorrelationsPerConstruct;
	private IntegerProperty maxIterations;
	private ObjectProperty<AccuracyLevel> epsilon;
	private ObjectProperty<AccuracyLevel> delta;
	private ObjectProperty<MeanStructureStrategy> meanStructureStrategy;
	
	public CbsemBasicSettingsPane()
	{
		// Tells the base dialog which algorithm this page is for.
		super(AlgorithmType.CBSEM_BASIC);
	}
	
	protected CbsemBasicAlgorithmSettings bindSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo)
	{
		// When the model file has no CB-SEM settings, a new default object is bound. It is not
		// stored back into modelFileSettings here, so edits reach only the returned object.
		CbsemBasicAlgorithmSettings cbsemBasicAlgorithmSettings = modelFileSettings.getCbsemBasicAlgorithmSettings();
		if (cbsemBasicAlgorithmSettings == null)
		{
			cbsemBasicAlgorithmSettings = new CbsemBasicAlgorithmSettings();
		}
	
		// Every field is replaced on each call, so controls built earlier stay attached to the
		// properties of the previous settings object.
		startingValueStrategy = SettingsProperties.createProperty(cbsemBasicAlgorithmSettings::getStartingValueStrategy, cbsemBasicAlgorithmSettings::setStartingValueStrategy);
		meanStructureStrategy = SettingsProperties.createProperty(cbsemBasicAlgorithmSettings::getMeanStructureStrategy, cbsemBasicAlgorithmSettings::setMeanStructureStrategy);
		implyLatentVariableCorrelations = SettingsProperties.createBooleanProperty(cbsemBasicAlgorithmSettings::isImplyLatentVariableCorrelations, cbsemBasicAlgorithmSettings::setImplyLatentVariableCorrelations);
		implyCausalIndicatorVarianceOfOne = SettingsProperties.createBooleanProperty(cbsemBasicAlgorithmSettings::isImplyCausalIndicatorVarianceOfOne, cbsemBasicAlgorithmSettings::setImplyCausalIndicatorVarianceOfOne);
		implyCausalIndicatorCorrelationsPerConstruct = SettingsProperties.createBooleanProperty(cbsemBasicAlgorithmSettings::isImplyCausalIndicatorCorrelationsPerConstruct, cbsemBasicAlgorithmSettings::setImplyCausalIndicatorCorrelationsPerConstruct);
		applyConfiguredStartValues = SettingsProperties.createBooleanProperty(cbsemBasicAlgorithmSettings::isApplyConfiguredStartValues, cbsemBasicAlgorithmSettings::setApplyConfiguredStartValues);
		maxIterations = SettingsProperties.createIntProperty(cbsemBasicAlgorithmSettings::getMaximumIterations, cbsemBasicAlgorithmSettings::setMaximumIterations);
		epsilon = SettingsProperties.createProperty(cbsemBasicAlgorithmSettings::getEpsilon, cbsemBasicAlgorithmSettings::setEpsilon);
		delta = SettingsProperties.createProperty(cbsemBasicAlgorithmSettings::getDelta, cbsemBasicAlgorithmSettings::setDelta);
		
		return cbsemBasicAlgorithmSettings;
	}
	
	/**
	 * Returns the concrete CbsemBasicAlgorithmSettings, which addOptions casts back to.
	 */
	@Override
	protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo)
	{
		return bindSettings(modelFileSettings, modelInfo);
	}
	
	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, AbstractSettings settings)
	{
		// Any AbstractSettings not created by createSettings makes this cast throw
		// ClassCastException.
		addCbsemOptions(view, modelInfo, (CbsemBasicAlgorithmSettings)settings);
	}

	protected void addCbsemOptions(AlgorithmOptionsView view, ModelInfo modelInfo, CbsemBasicAlgorithmSettings settings)
	{
		// Each option row pairs a translated label with a Parameter id and a control built on one
		// of the bound properties.
		view.addOption(Translation.CbsemBasicAlgorithm_max_iterations, Parameter.CBSEM_ITERATIONS, ControlFactory.createSpinner(0, 50000, 1000, maxIterations), false);
		// Both accuracy combo boxes offer every AccuracyLevel constant in declaration order.
		view.addOption(Translation.CbsemBasicAlgorithm_epsilon, Parameter.CBSEM_EPSILON, ControlFactory.createComboBox(epsilon, Arrays.asList(AccuracyLevel.values())), false);
		view.addOption(Translation.CbsemBasicAlgorithm_delta, Parameter.CBSEM_DELTA, ControlFactory.createComboBox(delta, Arrays.asList(AccuracyLevel.values())), false);
		// The checkbox and the radio buttons share one option row, stacked vertically with 8
		// pixels between them.
		view.addOption(Translation.CbsemBasicAlgorithm_starting_value_strategy, Parameter.CBSEM_STARTING_VALUE_STRATEGY, new VBox(8, ControlFactory.createCheckBox(Translation.CbsemBasicAlgorithm_apply_configured_starting_values, applyConfiguredStartValues), ControlFactory.createRadioButtons(StartingValueStrategy.values(), startingValueStrategy)), false);
		// Three independent flags in one row; any combination of them can be set.
		view.addOption(Translation.CbsemBasicAlgorithm_special_assumptions, Parameter.CBSEM_SPECIAL_ASSUMPTIONS, new VBox(8, ControlFactory.createCheckBox(Translation.CbsemBasicAlgorithm_imply_lv_correlations, implyLatentVariableCorrelations), ControlFactory.createCheckBox(Translation.CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff, implyCausalIndicatorCorrelationsPerConstruct), ControlFactory.createCheckBox(Translation.CbsemBasicAlgorithm_imply_causal_indicator_variance_ff, implyCausalIndicatorVarianceOfOne)), false);
		// A single radio group is still wrapped in a VBox, laid out like the rows above.
		view.addOption(Translation.CbsemBasicAlgorithm_mean_structure, Parameter.CBSEM_MEAN_STRUCTURE, new VBox(8, ControlFactory.createRadioButtons(MeanStructureStrategy.values(), meanStructureStrategy)), false);
		// Links the page's help to the CB-SEM documentation through the inherited createHelpLink.
		view.setHelpLink(createHelpLink("https://www.vendor.example/documentation/algorithms-and-techniques/cbsem"));
	}

}
