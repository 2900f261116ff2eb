/*
 * Settings dialog for PROCESS bootstrapping that edits a BootstrappingProcessSettings object kept
 * on the model file: subsample count, parallel processing, per-sample results, significance level,
 * confidence interval method, test type and seed type. createSettings runs createProcessSettings,
 * which fetches or creates that object and wraps each field in a JavaFX property that reads and
 * writes through its getter and setter. addControls casts the settings back, and
 * addSettingControls binds one control to each property. The property fields are set only in
 * createProcessSettings, so it must run before the controls are built.
 */
package com.solrirel.license6.process.algorithms.bootstrapping;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.bootstrappingProcess.BootstrappingProcessSettings;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

public class ProcessBootstrappingSettingsPane extends DataSettingsDialog {

    /**
     * Set by createProcessSettings and read by addSettingControls; every new call of
     * createProcessSettings replaces all seven.
     */
    private IntegerProperty samplesProperty;
    private BooleanProperty resultsPerSampleProperty;
    private BooleanProperty parallelProcessingProperty;
    private DoubleProperty significanceLevelProperty;
    private ObjectProperty<ConfidenceIntervalMethod> confidenceIntervalMethodProperty;
    private ObjectProperty<TailType> testTypeProperty;
    private ObjectProperty<SeedType> seedTypeProperty;

    public ProcessBootstrappingSettingsPane() {
        super(AlgorithmType.PROCESS_BOOTSTRAPPING);
    }

    protected BootstrappingProcessSettings createProcessSettings(ModelFileSettings modelFileSettings, ModelInfo modelStatistics) {
        // Unlike the multiple regression bootstrapping pane, no default confidence interval method
        // is set here, and the settings object is not given the test type or significance level
        // property; the stored values are used as they are.
        BootstrappingProcessSettings algorithmSettings = modelFileSettings.getProcessBootstrappingAlgorithmSettings();

        // A missing settings object is created and stored on modelFileSettings, so edits stay with
        // the model file.
        if (algorithmSettings == null) {
            algorithmSettings = new BootstrappingProcessSettings();
            modelFileSettings.setProcessBootstrappingAlgorithmSettings(algorithmSettings);
        }

        samplesProperty = SettingsProperties.createIntProperty(algorithmSettings::getSamples, algorithmSettings::setSamples);
        parallelProcessingProperty = SettingsProperties.createBooleanProperty(algorithmSettings::isParallelProcessing,
                algorithmSettings::setParallelProcessing);
        resultsPerSampleProperty = SettingsProperties.createBooleanProperty(algorithmSettings::isResultsPerSample,
                algorithmSettings::setResultsPerSample);
        significanceLevelProperty = SettingsProperties.createDoubleProperty(algorithmSettings::getSignificanceLevel,
                algorithmSettings::setSignificanceLevel);
        confidenceIntervalMethodProperty = SettingsProperties.createProperty(algorithmSettings::getConfidenceIntervalMethod,
                algorithmSettings::setConfidenceIntervalMethod);
        testTypeProperty = SettingsProperties.createProperty(algorithmSettings::getTestType, algorithmSettings::setTestType);
        seedTypeProperty = SettingsProperties.createProperty(algorithmSettings::getSeedType, algorithmSettings::setSeedType);

        return algorithmSettings;
    }

    protected void addSettingControls(AlgorithmOptionsView optionsView, ModelInfo modelFileInfo, BootstrappingProcessSettings processSettings) {
        // The subsample count runs from 100 to 50,000 in steps of 100, a lower ceiling than the
        // 2,000,000 of the multiple regression bootstrapping pane.
        final Spinner stepsSpinner = ControlFactory.createSpinner(100, 50000, 100, samplesProperty);
        final CheckBox parallelProcessingCheckBox = ControlFactory.createCheckBox(parallelProcessingProperty, Translation.AlgorithmDialog_do_parallel_processing);
        // The only argument that differs from the multiple regression pane's significance field is
        // the second one, which is 2 here and 5 there.
        final TextField significanceLevelTextField = ControlFactory.createTextField(significanceLevelProperty, 2, 0.0, 1.0, 0d);

        optionsView.addOption(Translation.BootstrappingAlgorithm_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES, stepsSpinner, false);
        // Both checkboxes carry their own captions, so their rows get an empty untranslated label
        // and no parameter key.
        optionsView.addOption(Translation.UNTRANSLATED(""), null, parallelProcessingCheckBox, false);
        optionsView.addOption(Translation.UNTRANSLATED(""), null, ControlFactory.createCheckBox(resultsPerSampleProperty, Translation.Report_generate_results_per_sample), false);
        // The combo boxes list every value of ConfidenceIntervalMethod, TailType and SeedType.
        optionsView.addOption(Translation.BootstrappingAlgorithm_confidence_interval_method, Parameter.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
                ControlFactory.createComboBox(ConfidenceIntervalMethod.values(), confidenceIntervalMethodProperty), false);
        optionsView.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE,
                ControlFactory.createComboBox(TailType.values(), testTypeProperty), false);
        optionsView.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelTextField, false);
        optionsView.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED,
                ControlFactory.createComboBox(SeedType.values(), seedTypeProperty), false);
        // createHelpLink comes from DataSettingsDialog and makes the fixed documentation address
        // the view's help link.
        optionsView.setHelpLink(createHelpLink("https://docs.example/documentation/algorithms-and-techniques/path-analysis-and-process-bootstrapping"));
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelStatistics) {
        return createProcessSettings(modelFileSettings, modelStatistics);
    }

    @Override
    protected void addControls(AlgorithmOptionsView optionsView, ModelInfo modelStatistics, AbstractSettings settings) {
        this.addSettingControls(optionsView, modelStatistics, (BootstrappingProcessSettings) settings);
    }

}
