/*
 * Settings dialog for the PREDICT algorithm type that edits the number of folds, the number of
 * repetitions and the seed type of a PredictSettings object kept on the model file. createSettings
 * runs bindSettings, which fetches or creates that object and builds one JavaFX property per field
 * that reads and writes through its getter and setter. addControls then binds a spinner or combo
 * box to each property. addOptions reads the property fields, so bindSettings must run first or
 * the controls receive null. Validation looks only at the model, not at the chosen values.
 */
package com.solrirel.license6.pls.algorithms.predict;

import static com.solrirel.integrity5.Parameter.PREDICT_FOLDS;
import static com.solrirel.integrity5.Parameter.PREDICT_REPETITIONS;
import static com.solrirel.integrity5.Parameter.SEED;
import static com.solrirel.licensing9.Translation.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs;
import static com.solrirel.licensing9.Translation.BootstrappingAlgorithm_random_number_generator;
import static com.solrirel.licensing9.Translation.Predict_no_of_repetitions;
import static com.solrirel.licensing9.Translation.Predict_number_of_folds;
import static com.solrirel.ui.dialog.ControlFactory.createComboBox;
import static com.solrirel.ui.dialog.ControlFactory.createSpinner;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.predict.PredictSettings;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

public class PredictSettingsPane extends DataSettingsDialog {

    /**
     * Set by bindSettings and read by addOptions; each new bind replaces all three.
     */
    private IntegerProperty repetitionsProperty;
    private IntegerProperty foldsProperty;
    private ObjectProperty<SeedType> seedTypeProperty;

    public PredictSettingsPane() {
        super(AlgorithmType.PREDICT);
    }

    protected PredictSettings bindSettings(ModelFileSettings fileSettings, ModelInfo info) {

        // A missing PredictSettings object is created and stored back on fileSettings, so the
        // edits made through the properties stay with the model file.
        PredictSettings predictSettings = fileSettings.getPredictSettings();
        if (predictSettings == null) {
            predictSettings = new PredictSettings();
            fileSettings.setPredictSettings(predictSettings);
        }

        foldsProperty = SettingsProperties.createIntProperty(predictSettings::getFolds, predictSettings::setFolds);
        repetitionsProperty = SettingsProperties.createIntProperty(predictSettings::getRepetitions, predictSettings::setRepetitions);
        seedTypeProperty = SettingsProperties.createProperty(predictSettings::getSeedType, predictSettings::setSeedType);

        return predictSettings;
    }

    protected void addOptions(AlgorithmOptionsView view, ModelInfo info, PredictSettings settings) {
        // Folds range from 2 to 100 and repetitions from 1 to 1000, both in steps of 1; the seed
        // combo box lists every SeedType value.
        view.addOption(
                Predict_number_of_folds, PREDICT_FOLDS,
                createSpinner(2, 100, 1, foldsProperty),
                false);

        view.addOption(
                Predict_no_of_repetitions, PREDICT_REPETITIONS,
                createSpinner(1, 1000, 1, repetitionsProperty),
                false);

        view.addOption(
                BootstrappingAlgorithm_random_number_generator, SEED,
                createComboBox(SeedType.values(), seedTypeProperty),
                false);
    }

    protected void validateSettings(PredictSettings settings, ModelInfo info) {
        // Any model with latent variables gets this error, whatever the settings hold; settings is
        // not read.
        if (info.hasLatentVariables()) {
            addError(AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs);
        }
    }

    @Override
    protected void validateSettings(AbstractSettings settings, ModelInfo info) {
        validateSettings((PredictSettings) settings, info);
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings fileSettings, ModelInfo info) {
        return bindSettings(fileSettings, info);
    }

    @Override
    protected void addControls(AlgorithmOptionsView view, ModelInfo info, AbstractSettings settings) {
        addOptions(view, info, (PredictSettings) settings);
    }

}
