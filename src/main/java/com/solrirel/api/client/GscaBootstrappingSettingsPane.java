package com.solrirel.api.client;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.gscabootstrapping.GscaBootstrappingAlgorithmSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.integrity5.Parameter;
import com.solrirel.licensing9.Translation;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

public class GscaBootstrappingSettingsPane extends
                                           DataSettingsDialog
{
  private IntegerProperty samplesProperty;
  private BooleanProperty parallelProcessingProperty;
  private BooleanProperty resultsPerSampleProperty;
  private DoubleProperty significanceLevelProperty;
  private ObjectProperty<BootstrappingMethod> bootstrappingComplexityProperty;
  private ObjectProperty<ConfidenceIntervalMethod> confidenceIntervalMethodProperty;
  private ObjectProperty<TailType> testTypeProperty;
  private ObjectProperty<SeedType> seedTypeProperty;

  public GscaBootstrappingSettingsPane()
  {
    super(AlgorithmType.GSCA_BOOTSTRAPPING);
  }

  protected void addOptions(AlgorithmOptionsView options, ModelInfo dataFilesInfo,
                            GscaBootstrappingAlgorithmSettings settings)
  {
    Spinner<Integer> samplesSpinner = ControlFactory.createSpinner(100, 50000, 100, samplesProperty);
    CheckBox parallelCheckBox = ControlFactory.createCheckBox(parallelProcessingProperty, Translation.AlgorithmDialog_do_parallel_processing);
    TextField significanceLevelField = ControlFactory.createTextField(significanceLevelProperty, 2, 0, 1, 0.0);

    options.addOption(Translation.BootstrappingAlgorithm_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES, samplesSpinner, false);
    options.addOption(Translation.UNTRANSLATED(""), null, parallelCheckBox, false);
    options.addOption(Translation.BootstrappingAlgorithm_amount_of_results, Parameter.CBSEM_BOOTSTRAPPING_AMOUNT,
                      ControlFactory.createComboBox(BootstrappingMethod.values(), bootstrappingComplexityProperty), false);
    options.addOption(Translation.UNTRANSLATED(""), null,
                      ControlFactory.createCheckBox(resultsPerSampleProperty, Translation.Report_generate_results_per_sample), false);
    options.addOption(Translation.BootstrappingAlgorithm_confidence_interval_method, Parameter.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
                      ControlFactory.createComboBox(ConfidenceIntervalMethod.values(), confidenceIntervalMethodProperty), false);
    options.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE,
                      ControlFactory.createComboBox(TailType.values(), testTypeProperty), false);
    options.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelField, false);
    options.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED,
                      ControlFactory.createComboBox(SeedType.values(), seedTypeProperty), false);

    options.setHelpLink(createHelpLink("https://docs.example/documentation/algorithms-and-techniques/gsca-bootstrapping"));
  }

  @Override
  protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo)
  {
    return bindSettings(modelFileSettings, modelInfo);
  }

  @Override
  protected void addControls(AlgorithmOptionsView algOptions, ModelInfo modelInfo, AbstractSettings algSettings)
  {
    addOptions(algOptions, modelInfo, (GscaBootstrappingAlgorithmSettings)algSettings);
  }

  protected GscaBootstrappingAlgorithmSettings bindSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo)
  {
    GscaBootstrappingAlgorithmSettings algSettings = modelFileSettings.getGscaBootstrappingAlgorithmSettings();
    if(algSettings == null)
      algSettings = new GscaBootstrappingAlgorithmSettings();

    samplesProperty = SettingsProperties.createIntProperty(algSettings::getSamples, algSettings::setSamples);
    parallelProcessingProperty = SettingsProperties.createBooleanProperty(algSettings::isParallelProcessing, algSettings::setParallelProcessing);
    resultsPerSampleProperty = SettingsProperties.createBooleanProperty(algSettings::isResultsPerSample, algSettings::setResultsPerSample);
    significanceLevelProperty = SettingsProperties.createDoubleProperty(algSettings::getSignificanceLevel, algSettings::setSignificanceLevel);
    bootstrappingComplexityProperty = SettingsProperties.createProperty(algSettings::getBootstrappingComplexity, algSettings::setBootstrappingComplexity);
    confidenceIntervalMethodProperty = SettingsProperties.createProperty(algSettings::getConfidenceIntervalMethod, algSettings::setConfidenceIntervalMethod);
    testTypeProperty = SettingsProperties.createProperty(algSettings::getTestType, algSettings::setTestType);
    seedTypeProperty = SettingsProperties.createProperty(algSettings::getSeedType, algSettings::setSeedType);

    return algSettings;
  }
}
