/*
 * Builds the options dialog for the CB-SEM bootstrapping algorithm. It does this in two stages.
 * createSettings takes the bootstrapping settings from the model file, or a new default object,
 * and wraps each field in a JavaFX property built from that object's getter and setter.
 * addControls then creates spinner, check box, text field and combo box controls on those
 * properties and adds them to the view with their labels and parameter keys. The property fields
 * are assigned only in createSettings, so addControls depends on it having run first.
 */
package com.solrirel.license6.cbsem.algorithms.bootstrapping;

import com.solrirel.integrity5.Parameter;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.cbsembootstrapping.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * The settings pane for the CB-SEM bootstrapping algorithm
 *
 */
public class BootstrappingSettingsPane extends DataSettingsDialog<CbsemBootstrappingAlgorithmSettings> {
  
  //the algorithm settings
  private IntegerProperty samplesProperty;
  /**
   * Each property field stays null until createSettings assigns it, and is tied to the method
   * references of the one settings instance chosen there.
   */
  private BooleanProperty resultsPerSampleProperty;
  private BooleanProperty parallelProcessingProperty;
  private DoubleProperty significanceLevelProperty;
  private ObjectProperty<BootstrappingMethod> bootstrappingComplexityProperty;
  private ObjectProperty<ConfidenceIntervalMethod> confidenceMethodProperty;
  private ObjectProperty<TailType> testTypeProperty;
  private ObjectProperty<SeedType> seedTypeProperty;

  /**
   * Creates the settings pane
   */
  public BootstrappingSettingsPane() {
    // The algorithm type is passed to DataSettingsDialog, which identifies this pane to the base
    // dialog.
    super(AlgorithmType.CBSEM_BOOTSTRAPPING);
  }
  
  @Override
  protected CbsemBootstrappingAlgorithmSettings createSettings(ModelFileSettings modelSettings, ModelInfo modelInfo){
    // A model file that has no CB-SEM bootstrapping settings yields null here, so the next line
    // substitutes a default-constructed object; that fresh object is returned but not set on
    // modelSettings in this method.
    CbsemBootstrappingAlgorithmSettings settings = modelSettings.getCbsemBootstrappingAlgorithmSettings();
    if (settings == null) settings = new CbsemBootstrappingAlgorithmSettings();
    // The method references capture the local settings object, so a second call to createSettings
    // rebinds every property field to whichever instance that call picked.
    this.samplesProperty = SettingsProperties.createIntProperty(settings::getSamples, settings::setSamples);
    this.resultsPerSampleProperty = SettingsProperties.createBooleanProperty(settings::isResultsPerSample, settings::setResultsPerSample);
    this.parallelProcessingProperty = SettingsProperties.createBooleanProperty(settings::isParallelProcessing, settings::setParallelProcessing);
    this.significanceLevelProperty = SettingsProperties.createDoubleProperty(settings::getSignificanceLevel, settings::setSignificanceLevel);
    this.bootstrappingComplexityProperty = SettingsProperties.createProperty(settings::getBootstrappingComplexity, settings::setBootstrappingComplexity);
    this.confidenceMethodProperty = SettingsProperties.createProperty(settings::getConfidenceIntervalMethod, settings::setConfidenceIntervalMethod);
    this.testTypeProperty = SettingsProperties.createProperty(settings::getTestType, settings::setTestType);
    this.seedTypeProperty = SettingsProperties.createProperty(settings::getSeedType, settings::setSeedType);
    
    return settings;
  }
  
  @Override
  protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, CbsemBootstrappingAlgorithmSettings settings) {    
    // The spinner uses samplesProperty, so it must not be built before createSettings has filled
    // that field.
    Spinner<Integer> bootstrappingSamplesSpinner = ControlFactory.createSpinner(100, 2000000, 100, samplesProperty);
    CheckBox parallelCheckBox = ControlFactory.createCheckBox(parallelProcessingProperty, Translation.AlgorithmDialog_do_parallel_processing);
    TextField bootstrappingSignificanceLevelTextField = ControlFactory.createTextField(significanceLevelProperty, 2, 0.0, 1.0, 0.0);
    
    view.addOption(Translation.BootstrappingAlgorithm_subsamples, Parameter.BOOTSTRAPPING_SUBSAMPLES, bootstrappingSamplesSpinner, false);
    // The check box carries its own translated text, so this row gets an empty untranslated label
    // and a null Parameter; the results-per-sample row below is built the same way.
    view.addOption(Translation.UNTRANSLATED(""), null, parallelCheckBox, false);
    // values() puts every BootstrappingMethod constant in the combo box; the other combo boxes
    // likewise list every constant of their enum.
    view.addOption(Translation.BootstrappingAlgorithm_amount_of_results, Parameter.CBSEM_BOOTSTRAPPING_AMOUNT,
        ControlFactory.createComboBox(BootstrappingMethod.values(), bootstrappingComplexityProperty), false);
    view.addOption(Translation.UNTRANSLATED(""), null, 
        ControlFactory.createCheckBox(resultsPerSampleProperty, Translation.Report_generate_results_per_sample), false);
    view.addOption(Translation.BootstrappingAlgorithm_confidence_interval_method,
        Parameter.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD, 
        ControlFactory.createComboBox(ConfidenceIntervalMethod.values(), confidenceMethodProperty), false);
    view.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE, 
        ControlFactory.createComboBox(TailType.values(), testTypeProperty), false);
    view.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, 
        bootstrappingSignificanceLevelTextField, false);
    view.addOption(Translation.BootstrappingAlgorithm_random_number_generator, Parameter.SEED, 
        ControlFactory.createComboBox(SeedType.values(), seedTypeProperty), false);
    
    // The help link is built by the inherited createHelpLink helper and attached to the view after
    // all options are added.
    view.setHelpLink(createHelpLink("https://www.vendor.example/documentation/algorithms-and-techniques/cbsem-bootstrapping"));
  }
}
