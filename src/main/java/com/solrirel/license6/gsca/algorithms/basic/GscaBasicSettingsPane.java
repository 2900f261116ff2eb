/*
 * Builds the options page of the basic GSCA algorithm and ties its controls to the GSCA settings
 * stored in the model file settings. createSettings runs bindSettings, which creates the settings
 * if needed, merges the stored initial weights with the model's current loadings and wraps the
 * values in JavaFX properties held in fields. addControls then passes to buildUi, which reads
 * those fields, so bindSettings must run first. The initial weight table, the apply-to-all field
 * and the reset button all edit the same IndicatorWeight objects that the settings hold.
 */
package com.solrirel.license6.gsca.algorithms.basic;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.WeightTable;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.model.YesNo;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.gscabasic.GscaBasicAlgorithmSettings;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.api.settings.pls.SchemeMode;
import com.solrirel.licensing2.BoundedNumberConverter;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * GSCA basic algorithm implementation
 */
public class GscaBasicSettingsPane extends DataSettingsDialog {

    /**
     * Table contents: a separate observable list over the settings' IndicatorWeight objects, so
     * changing a weight reaches the settings, while adding or removing items does not.
     */
    private ObservableList<IndicatorWeight> weights;

    private ObjectProperty<SchemeMode> weightsStrategy;

    /**
     * Yes/no view of the boolean copula option, bridged to the settings' boolean in bindSettings.
     */
    private ObjectProperty<YesNo> varyCopula;

    public GscaBasicSettingsPane() {
        super(AlgorithmType.GSCA_BASIC);
    }

    protected GscaBasicAlgorithmSettings bindSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
        // On first use, new settings are created and attached so later edits persist with the
        // model file settings.
        var algorithmSettings = modelFileSettings.getGscaBasicAlgorithmSettings();
        if (algorithmSettings == null) {
            algorithmSettings = new GscaBasicAlgorithmSettings();
            modelFileSettings.setGscaBasicAlgorithmSettings(algorithmSettings);
        }
        // The merge comes first so that the observable list below is built from the merged list.
        mergeInitialWeights(algorithmSettings, modelInfo);
        // observableArrayList copies the elements into a new list, which is why the reset handler
        // updates both this list and the settings.
        weights = FXCollections
                .observableArrayList(algorithmSettings.getInitialWeights());
        weightsStrategy = SettingsProperties.createProperty(
                algorithmSettings::getInitialWeightsStrategy,
                algorithmSettings::setInitialWeightsStrategy);
        // The lambdas below need an effectively final reference, and algorithmSettings may be
        // reassigned above.
        var gscaSettings = algorithmSettings;
        // The settings store a boolean, while the combo box works with YES and NO.
        varyCopula = SettingsProperties.createProperty(
                () -> gscaSettings.isVaryCopulaByBinaryCategories() ? YesNo.YES : YesNo.NO,
                (value) -> gscaSettings.setVaryCopulaByBinaryCategories(value == YesNo.YES));
        return algorithmSettings;
    }

    /**
     * Replaces the stored initial weights with the model's current loadings. A stored weight is
     * carried over only when its trimmed LV and MV names equal a loading's names, so indicators no
     * longer in the model are dropped. New indicators keep the loading's value. If several stored
     * entries match, the last one wins.
     */
    private void mergeInitialWeights(
            GscaBasicAlgorithmSettings algorithmSettings,
            ModelInfo modelInfo) {
        // The loadings list becomes the stored list, and its items are updated in place. Only the
        // stored names are trimmed: a stored MV of " x1" matches a loading "x1", but a loading
        // named " x1" matches nothing.
        List<IndicatorWeight> actual = modelInfo.getLoadings();
        // With no stored list, the loadings are stored unchanged.
        if (algorithmSettings.getInitialWeights() != null) {
            // Every stored entry is checked against every loading, so one merge costs loadings
            // times stored entries comparisons.
            for (IndicatorWeight expected : actual) {
                for (IndicatorWeight iw : algorithmSettings.getInitialWeights()) {
                    if (StringUtils.trimToEmpty(iw.getLv()).equals(expected.getLv())
                            && StringUtils.trimToEmpty(iw.getMv()).equals(expected.getMv())) {
                        expected.setWeight(iw.getWeight());
                    }
                }
            }
        }
        algorithmSettings.setInitialWeights(actual);
    }

    protected void buildUi(
            AlgorithmOptionsView optionsView, ModelInfo modelInfo, GscaBasicAlgorithmSettings plsAlgorithmSettings) {

        // Field for a single weight that the apply button writes to every indicator.
        var initWeightsField = new TextField();
        initWeightsField.setPromptText(Translation.PlsAlgorithm_min.translation());
        initWeightsField.setPrefWidth(50);
        var initWeightsApplyButton = new Button(Translation.PlsAlgorithm_apply_for_all_indicators.translation());
        var initWeightsResetButton = new Button(Translation.PlsAlgorithm_reset.translation());

        // Only DEFAULT and INDIVIDUAL are offered as initial weight strategies.
        var initStrategy = ControlFactory.createComboBox(
                new SchemeMode[] { SchemeMode.DEFAULT, SchemeMode.INDIVIDUAL },
                weightsStrategy);

        var varyCopulaBinaryCat = ControlFactory
                .createComboBox(YesNo.values(), varyCopula, YesNo::getDescription);

        // Field and buttons sit in one row below the weight table.
        var weightPanel = new HBox(10, initWeightsField, initWeightsApplyButton, initWeightsResetButton);

        // The strategy combo is bound to weightsStrategy, which the visibility binding below
        // watches.
        optionsView.addOption(
                Translation.PlsAlgorithm_initial_weight,
                Parameter.PLS_INITIAL_WEIGHTS,
                initStrategy,
                false);

        // This one condition controls both the note and the weight table, which show only for
        // individual initial weights.
        BooleanBinding isIndividualInitWeight = weightsStrategy.isEqualTo(SchemeMode.INDIVIDUAL);

        optionsView.addOption(
                Translation.PlsAlgorithm_setup_individual_weights_below_ff,
                isIndividualInitWeight);

        // The table shows the observable list, so clearing or refilling it in the reset handler
        // changes the rows shown.
        var weightTable = new WeightTable(weights);

        optionsView.addOption(
                isIndividualInitWeight,
                new VBox(10, weightTable, weightPanel));

        // The copula option is offered only when the model has binary latent variables.
        if (modelInfo.hasBinaryLatentVariables()) {
            optionsView.addOption(
                    Translation.PlsAlgorithm_vary_copula_ff,
                    Parameter.VARY_COPULA_BY_BINARY_CATEGORIES, varyCopulaBinaryCat, false);
        }

        optionsView.setHelpLink(createHelpLink(
                "https://docs.example/documentation/algorithms-and-techniques/gsca"));

        // bindings

        initWeightsApplyButton.disableProperty().bind(initWeightsField.textProperty().isEmpty());

        // / handlers

        initWeightsApplyButton.setOnAction(event -> {
            // Each IndicatorWeight is changed in place, so the settings' entries take the value
            // too.
            var min = new BoundedNumberConverter().parseValue(initWeightsField.getText());
            weights.forEach(weight -> weight.setWeight(min));
            // Clearing the field disables the apply button again through the binding above.
            initWeightsField.setText(null);
            // Changing a weight on an item does not change the list itself, so the table is
            // redrawn explicitly.
            weightTable.refresh();
        });

        initWeightsResetButton.setOnAction(event -> {
            // Reset takes fresh loadings and discards all stored weights, with no merge. The new
            // list is stored in the settings and its items put into the table list, so table edits
            // again reach the stored entries.
            var loadings = modelInfo.getLoadings();
            plsAlgorithmSettings.setInitialWeights(loadings);
            weights.clear();
            weights.addAll(loadings);
        });
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
        // Returning the bound settings also sets the property fields that buildUi later reads.
        return bindSettings(modelFileSettings, modelInfo);
    }

    /**
     * The cast holds because createSettings always returns GscaBasicAlgorithmSettings from
     * bindSettings.
     */
    @Override
    protected void addControls(AlgorithmOptionsView optionsView, ModelInfo modelInfo, AbstractSettings algorithmSettings) {
        buildUi(optionsView, modelInfo, (GscaBasicAlgorithmSettings) algorithmSettings);
    }

}
