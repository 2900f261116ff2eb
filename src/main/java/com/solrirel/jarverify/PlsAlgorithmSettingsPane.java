/*
 * Binds a PLS settings object to JavaFX option controls. createSettings has to run before
 * addControls, because it builds the properties and the initialWeights list that the controls use.
 * Each property reads and writes the settings object through a getter and setter pair, so changes
 * made in the controls go straight into the settings. Saved initial weights are merged into the
 * model's current loadings first. validateSettings warns when one of four listed contexts is
 * paired with results that are not standardized.
 */
package com.solrirel.jarverify;

import com.solrirel.api.model.YesNo;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.api.settings.pls.PlsAlgorithmSettings;
import com.solrirel.api.settings.pls.SchemeMode;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.api.settings.pls.WeightingScheme;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing2.BoundedNumberConverter;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.Translation;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.WeightTable;

import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class PlsAlgorithmSettingsPane extends DataSettingsDialog<PlsAlgorithmSettings>
{
  /**
   * Backs the weight table; its elements are the same IndicatorWeight objects that the settings
   * hold, so editing a weight here also edits the settings.
   */
  private ObservableList<IndicatorWeight> initialWeights;

  private ObjectProperty<WeightingScheme> weightingSchemeProperty;
  private ObjectProperty<SchemeMode> initialWeightsStrategyProperty;
  private ObjectProperty<StandardizationMode> standardizationProperty;
  private ObjectProperty<YesNo> varyCopulaProperty;

  public PlsAlgorithmSettingsPane()
  {
    super(AlgorithmType.PLS);
  }

  @Override
  protected PlsAlgorithmSettings createSettings(ModelFileSettings modelSettings, ModelInfo modelInfo)
  {
    // Make sure the settings object is valid
    PlsAlgorithmSettings settings = modelSettings.getPlsAlgorithmSettings();
    // The model file may have no PLS settings yet, so a new object is attached to it and later
    // edits are kept with the model settings.
    if(settings == null)
    {
      settings = new PlsAlgorithmSettings();
      modelSettings.setPlsAlgorithmSettings(settings);
    }

    // Make sure the initial weights match the model structure
    syncInitialWeights(settings, modelInfo);

    // The list is a new observable list, but its elements are shared with
    // settings.getInitialWeights().
    initialWeights = FXCollections.observableArrayList(settings.getInitialWeights());
    weightingSchemeProperty = SettingsProperties.createProperty(settings::getWeightingScheme, settings::setWeightingScheme);
    initialWeightsStrategyProperty = SettingsProperties.createProperty(settings::getInitialWeightsStrategy, settings::setInitialWeightsStrategy);
    standardizationProperty = SettingsProperties.createProperty(settings::getStandardizationOption, settings::setStandardizationOption);
    // The local settings is reassigned above, so lambdas cannot capture it; this copy is
    // effectively final.
    PlsAlgorithmSettings finalSettings = settings;
    // The settings store a boolean, and this maps it to YES or NO for the combo box and back.
    varyCopulaProperty = SettingsProperties.createProperty(() -> finalSettings.isVaryCopulaByBinaryCategories() ? YesNo.YES : YesNo.NO, value -> finalSettings.setVaryCopulaByBinaryCategories(value == YesNo.YES));
    return settings;
  }

  /**
   * The model could have been modified since the last time the settings were saved, so
   * check for items we had previously saved that are still in the model and set their weights.
   */
  private void syncInitialWeights(PlsAlgorithmSettings settings, ModelInfo modelInfo)
  {
    List<IndicatorWeight> weights = modelInfo.getLoadings();
    if(settings.getInitialWeights() != null)
    {
      // For each current indicator, every saved entry is scanned. A saved entry with lv " LV1" and
      // mv "x1" and weight 0.5 trims to LV1/x1 and gives 0.5 to the current LV1/x1. If several
      // saved entries match, the last one wins. Only the saved side is trimmed.
      for(IndicatorWeight curWeight : weights)
      {
        for(IndicatorWeight w : settings.getInitialWeights())
        {
          if(StringUtils.trimToEmpty(w.getLv()).equals(curWeight.getLv()) && StringUtils.trimToEmpty(w.getMv()).equals(curWeight.getMv()))
          {
            curWeight.setWeight(w.getWeight());
          }
        }
      }
    }

    // The settings always end up holding the model's list, so saved weights for indicators no
    // longer in the model are dropped.
    settings.setInitialWeights(weights);
  }


  @Override
  protected void addControls(AlgorithmOptionsView options, ModelInfo modelInfo, PlsAlgorithmSettings settings)
  {
    // Build all the options components
    TextField applyToAllValue = new TextField();
    applyToAllValue.setPromptText(Translation.PlsAlgorithm_min.translation());
    applyToAllValue.setPrefWidth(50.0);
    Button applyToAll = new Button(Translation.PlsAlgorithm_apply_for_all_indicators.translation());

    Button reset = new Button(Translation.PlsAlgorithm_reset.translation());
    // Replaces both the settings list and the table's contents with whatever getLoadings returns
    // now, which discards edits.
    reset.setOnAction(ae -> {
      List<IndicatorWeight> loadings = modelInfo.getLoadings();
      settings.setInitialWeights(loadings);
      // Clearing and refilling keeps the same list instance that the WeightTable observes.
      initialWeights.clear();
      initialWeights.addAll(loadings); 
    });

    Pane weightingSchemes = ControlFactory.createRadioButtons(WeightingScheme.supportedSchemes(), weightingSchemeProperty, true);
    ComboBox<SchemeMode> initialWeightsCb = ControlFactory.createComboBox(new SchemeMode[]{SchemeMode.DEFAULT, SchemeMode.INDIVIDUAL}, initialWeightsStrategyProperty);
    ComboBox<StandardizationMode> typeOfResults = ControlFactory.createComboBox(StandardizationMode.values(), standardizationProperty);
    ComboBox<YesNo> varyCopula = ControlFactory.createComboBox(YesNo.values(), varyCopulaProperty, YesNo::getDescription);

    // Build the option list
    options.addOption(Translation.PlsAlgorithm_weighting_scheme, Parameter.PLS_WEIGHTING_SCHEME, weightingSchemes, false);
    options.addOption(Translation.PlsAlgorithm_type_of_results, Parameter.PLS_TYPE_OF_RESULTS, typeOfResults, false);
    options.addOption(Translation.PlsAlgorithm_initial_weight, Parameter.PLS_INITIAL_WEIGHTS, initialWeightsCb, false);
    // The copula option is added only when the model has binary latent variables.
    if(modelInfo.hasBinaryLatentVariables())
      options.addOption(Translation.PlsAlgorithm_vary_copula_ff, Parameter.VARY_COPULA_BY_BINARY_CATEGORIES, varyCopula, false);

    // Conditionally show the individual weights entry window
    BooleanBinding individualWeights = initialWeightsStrategyProperty.isEqualTo(SchemeMode.INDIVIDUAL);
    options.addOption(Translation.PlsAlgorithm_setup_individual_weights_below_ff, individualWeights);

    WeightTable weightsTable = new WeightTable(initialWeights);
    options.addOption(individualWeights, new VBox(10.0, weightsTable, new HBox(10.0, applyToAllValue, applyToAll, reset)));

    // An empty field disables the button, so the handler below never parses empty text.
    applyToAll.disableProperty().bind(applyToAllValue.textProperty().isEmpty());
    applyToAll.setOnAction(event ->
    {
      Double weight = new BoundedNumberConverter().parseValue(applyToAllValue.getText());
      initialWeights.forEach(w -> w.setWeight(weight));
      // Setting the text to null counts as empty for the binding, so the button is disabled again.
      applyToAllValue.setText(null);
      // The weights change in place and the list itself does not change, so the table is refreshed
      // to redraw its cells.
      weightsTable.refresh();
    });
  }

  @Override
  protected List<Observable> getObservables(PlsAlgorithmSettings settings)
  {
    // Only the standardization choice is returned.
    return List.of(standardizationProperty);
  }

  @Override
  protected void validateSettings(PlsAlgorithmSettings settings, ModelInfo modelInfo)
  {
    // Only these four contexts need standardized results; in any other context any standardization
    // mode passes without a warning.
    if(Set.of(AlgorithmType.PLSC, AlgorithmType.BOOTSTRAPPINGC, AlgorithmType.PERMUTATIONC, AlgorithmType.MGAC).contains(modelInfo.getContext()))
    {
      if(standardizationProperty.get() != StandardizationMode.STANDARDIZED)
      {
        showWarning(Translation.AlgorithmDialog_this_algorithm_does_not_support_unstandardized_results);
      }
    }
  }
}
