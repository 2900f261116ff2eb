/*
 * Builds the FIMIX option page of a settings dialog. createSettings fetches or creates the
 * FimixAlgorithmSettings held by the model file and wraps each of its getter/setter pairs in a
 * JavaFX property. addControls then binds spinners and a combo box to those properties. Both steps
 * share the property fields and the posMode flag, so createSettings must run before addControls
 * for the same model. When the model's context is POS, segments and seed type are bound both ways
 * to the POS settings, and their controls are disabled.
 */
package com.solrirel.account.session;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.fimix.FimixAlgorithmSettings;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.integrity5.Parameter;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

import java.util.Arrays;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

/**
 * Settings panel for the FIMIX algorithm.
 */
public class FimixSettingsPanel extends DataSettingsDialog {
    /**
     * Assigned in buildFimixSettings and read in addFimixControls; these fields stay null until
     * buildFimixSettings has run.
     */
    private IntegerProperty segmentsProperty;
    private ObjectProperty<AccuracyLevel> stopCriterionProperty;
    private IntegerProperty maxIterationsProperty;
    private IntegerProperty repetitionsProperty;
    private ObjectProperty<SeedType> seedTypeProperty;
    /**
     * True when the model context is POS; set in buildFimixSettings and used later to disable the
     * segments and seed controls.
     */
    private boolean posMode;

    public FimixSettingsPanel() {
        super(AlgorithmType.FIMIX);
    }
    
    protected FimixAlgorithmSettings buildFimixSettings(ModelFileSettings mf, ModelInfo model) {
    	posMode = model.getContext() == AlgorithmType.POS;
    	FimixAlgorithmSettings fimixSettings = mf.getFimixAlgorithmSettings();
    	// A model file without FIMIX settings gets a new default object. It is stored back on the
    	// file so that edits made through the properties stay attached to it.
    	if (fimixSettings == null) {
    		fimixSettings = new FimixAlgorithmSettings();
    		mf.setFimixAlgorithmSettings(fimixSettings);
    	}
        // Each property is built from the getter and setter pair of the same fimixSettings
        // instance that this method returns.
        segmentsProperty = SettingsProperties.createIntProperty(
        		fimixSettings::getSegments,
                fimixSettings::setSegments);
        
        stopCriterionProperty = SettingsProperties.createProperty(
        		fimixSettings::getStopCriterium, fimixSettings::setStopCriterium);
        
        maxIterationsProperty = SettingsProperties.createIntProperty(
        		fimixSettings::getMaxIterations, fimixSettings::setMaxIterations);
        
        repetitionsProperty = SettingsProperties.createIntProperty(
                fimixSettings::getRepetitions, fimixSettings::setRepetitions);

        seedTypeProperty = SettingsProperties.createProperty(
        		fimixSettings::getSeedType, fimixSettings::setSeedType);
        
        // In POS mode the segments and the seed type follow the POS settings
        if (posMode) {
        	// The raw Property cast is what allows this bind to compile. bindBidirectional first
        	// copies the POS groups value into segmentsProperty, and afterwards both properties
        	// hold one value.
        	segmentsProperty.bindBidirectional((Property) mf.getPosAlgorithmSettings().getGroupsProperty());
        	seedTypeProperty.bindBidirectional(mf.getPosAlgorithmSettings().getSeedTypeProperty());
        }
        return fimixSettings;
    	
    }
    
    protected void addFimixControls(AlgorithmOptionsView view, ModelInfo model, FimixAlgorithmSettings settings) {    	

        // The segments spinner runs from 1 to 100 in steps of 1. It is disabled in POS mode
        // because the value then comes from the POS settings binding.
        Spinner<Integer> segmentsControl = ControlFactory.createSpinner(1, 100, 1, segmentsProperty);
        segmentsControl.setDisable(posMode);
        @SuppressWarnings("unchecked")
		Spinner<AccuracyLevel> stopCriterionControl =
                ControlFactory.createSpinner(stopCriterionProperty, Arrays.asList(AccuracyLevel.values()));
        
        view.addOption(Translation.FimixAlgorithm_number_of_segments, Parameter.FIMIX_SEGMENTS, segmentsControl, false);
        // The maximum iterations spinner accepts values from 2 up to Integer.MAX_VALUE.
        view.addOption(Translation.FimixAlgorithm_maximum_iterations, Parameter.FIMIX_ITERATIONS,
                ControlFactory.createSpinner(2, Integer.MAX_VALUE, 1, maxIterationsProperty), false);
        view.addOption(Translation.FimixAlgorithm_stop_criterion, Parameter.FIMIX_STOP_CRITERION, stopCriterionControl, false);
        // This description sits just before the repetitions option it explains; the repetitions
        // spinner allows 1 to 1000 runs.
        view.addDescription(Translation.FimixAlgorithm_fimix_pls_can_be_executed_several_times_and_selects_the_solution_with_the_best_lnl_value_to_avoid_local_optima);
        view.addOption(Translation.FimixAlgorithm_number_of_repetitions, Parameter.FIMIX_REPETITIONS,
                ControlFactory.createSpinner(1, 1000, 1, repetitionsProperty), false);

        // The raw cast lets the generic seedTypeProperty be passed to createComboBox. Like the
        // segments control, this box is read-only in POS mode.
        ComboBox<SeedType> seedControl = ControlFactory.createComboBox(
                SeedType.values(), (Property) seedTypeProperty);
        seedControl.setDisable(posMode);
        view.addOption(
                Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED, seedControl, false);
    }

	@Override
	protected AbstractSettings createSettings(ModelFileSettings mf,
            ModelInfo model) {
		// The returned object becomes the settings that addControls receives.
		return buildFimixSettings(mf, model);
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo model, AbstractSettings settings) {
        // This cast assumes settings is the FimixAlgorithmSettings built by createSettings; any
        // other type throws ClassCastException.
        addFimixControls(view, model, (FimixAlgorithmSettings) settings);
	}
}
