/*
 * Settings dialog for multiple regression bootstrapping. createSettings runs
 * createMultipleRegressionSettings, which fetches or creates the settings on the model file and
 * fills in a missing confidence interval method. It then builds one property per field and hands
 * the test type and significance level properties to the settings object itself. addControls casts
 * the settings back, and populateOptions binds a spinner, two checkboxes, a text field and three
 * combo boxes to those properties. The settings object therefore holds the very property instances
 * that the test type and significance controls are bound to.
 */
package com.solrirel.license6.regression.algorithms.multiple;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.multipleregression.MultipleRegressionBootstrappingAlgorithmSettings;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity5.Parameter;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * Options UI for multiple regression bootstrapping. Each field property reads and writes the
 * settings object's own getters and setters, so edits in the dialog go straight into the model
 * file settings.
 */
public class MultipleRegressionBootstrappingSettingsPane extends DataSettingsDialog {
    /**
     * Set in createMultipleRegressionSettings and read in populateOptions; another call of
     * createMultipleRegressionSettings replaces all seven and hands the new test type and
     * significance properties to the settings.
     */
    private IntegerProperty samplesProperty;
    private BooleanProperty parallelProcessingProperty;
    private BooleanProperty resultsPerSampleProperty;
    private DoubleProperty significanceLevelProperty;
    private ObjectProperty<ConfidenceIntervalMethod> confidenceIntervalMethodProperty;
    private ObjectProperty<TailType> testTypeProperty;
    private ObjectProperty<SeedType> seedTypeProperty;

    public MultipleRegressionBootstrappingSettingsPane() {
        super(AlgorithmType.MULTIPLE_REGRESSION_BOOTSTRAPPING);
    }

    /**
     * The returned object is the one stored on modelFileSettings, so the dialog and the model file
     * work on the same instance.
     */
    protected MultipleRegressionBootstrappingAlgorithmSettings createMultipleRegressionSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
        MultipleRegressionBootstrappingAlgorithmSettings settings = modelFileSettings.getMultipleRegressionBootstrappingAlgorithmSettings();
        // When the model file has no settings yet, a fresh object is created and stored back, so
        // later edits are kept with the model file.
        if (settings == null) {
            settings = new MultipleRegressionBootstrappingAlgorithmSettings();
            modelFileSettings.setMultipleRegressionBootstrappingAlgorithmSettings(settings);
        }
        // Default to STUDENT_T only when no method is set, leaving a saved choice untouched.
        if (settings.getConfidenceIntervalMethod() == null) {
            settings.setConfidenceIntervalMethod(ConfidenceIntervalMethod.STUDENT_T);
        }

        // Properties are created after the null check and default, so the confidence interval
        // property never starts out null.
        this.samplesProperty = SettingsProperties.createIntProperty(settings::getSamples, settings::setSamples);
        this.parallelProcessingProperty = SettingsProperties.createBooleanProperty(settings::isParallelProcessing, settings::setParallelProcessing);
        this.resultsPerSampleProperty = SettingsProperties.createBooleanProperty(settings::isResultsPerSample, settings::setResultsPerSample);
        this.significanceLevelProperty = SettingsProperties.createDoubleProperty(settings::getSignificanceLevel, settings::setSignificanceLevel);
        this.confidenceIntervalMethodProperty = SettingsProperties.createProperty(settings::getConfidenceIntervalMethod, settings::setConfidenceIntervalMethod);
        this.testTypeProperty = SettingsProperties.createProperty(settings::getTestType, settings::setTestType);
        // The seed type property backs the random number generator combo box.
        this.seedTypeProperty = SettingsProperties.createProperty(settings::getSeedType, settings::setSeedType);

        // These two calls must come after the properties above are created, or the settings would
        // receive null.
        settings.setTestTypeProperty(testTypeProperty);
        settings.setSignificanceLevelProperty(significanceLevelProperty);
        return settings;
    }

    /**
     * Uses the property fields set in createMultipleRegressionSettings; calling it first would
     * bind every control to null.
     */
    protected void populateOptions(AlgorithmOptionsView view, ModelInfo modelInfo, MultipleRegressionBootstrappingAlgorithmSettings settings) {
        // Subsample count runs from 100 to 2,000,000 in steps of 100.
        Spinner<Integer> samplesSpinner = ControlFactory.createSpinner(100, 2000000, 100, samplesProperty);
        CheckBox doParallelCheckBox = ControlFactory.createCheckBox(parallelProcessingProperty, Translation.AlgorithmDialog_do_parallel_processing);
        // The significance field takes the property with 5, 0.0, 1.0 and 0.0; the PROCESS
        // bootstrapping pane passes 2 in the second place and the same other values.
        TextField significanceLevelField = ControlFactory.createTextField(
                significanceLevelProperty,
                5,
                0.0, 1.0, 0.0
        );

        // Options are added in this order: subsamples, the two checkboxes, confidence interval
        // method, test type, significance level and seed, the same order as in the PROCESS
        // bootstrapping pane.
        view.addOption(Translation.BootstrappingAlgorithm_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES, samplesSpinner, false);
        // The empty label leaves the checkbox's own text as the only caption.
        view.addOption(Translation.UNTRANSLATED(""), null, doParallelCheckBox, false);
        // The per-sample results checkbox also carries its own caption, so it too gets an empty
        // label and no parameter key.
        view.addOption(Translation.UNTRANSLATED(""), null, ControlFactory.createCheckBox(resultsPerSampleProperty, Translation.Report_generate_results_per_sample), false);
        // Each combo box lists every value of its enum; the confidence interval property reads
        // STUDENT_T when no method was stored before createMultipleRegressionSettings ran.
        view.addOption(Translation.BootstrappingAlgorithm_confidence_interval_method, Parameter.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD, ControlFactory.createComboBox(ConfidenceIntervalMethod.values(), confidenceIntervalMethodProperty), false);
        view.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE, ControlFactory.createComboBox(TailType.values(), testTypeProperty), false);
        view.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelField, false);
        view.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED, ControlFactory.createComboBox(SeedType.values(), seedTypeProperty), false);
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
        // Every call rebinds the property fields, so the controls added afterwards belong to the
        // latest settings object.
        return createMultipleRegressionSettings(modelFileSettings, modelInfo);
    }

    @Override
    protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, AbstractSettings settings) {
        // The cast holds only for settings produced by createSettings in this class; any other
        // AlgorithmSettings type throws ClassCastException.
        populateOptions(view, modelInfo, (MultipleRegressionBootstrappingAlgorithmSettings) settings);
    }
}
