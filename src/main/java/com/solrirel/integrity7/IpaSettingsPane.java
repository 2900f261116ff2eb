package com.solrirel.integrity7;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.ipa.ExogenousDepth;
import com.solrirel.api.settings.ipa.IpaAlgorithmSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.integrity5.Parameter;
import com.solrirel.ui.common.shared.ScaleTable;
import com.solrirel.licensing6.SpreadsheetAdapterUtil;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.integrity4.TranslationTextKt;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.text.TextFlow;

public class IpaSettingsPane extends DataSettingsDialog<IpaAlgorithmSettings> {
    private ObjectProperty<String> constructProperty;
    private ObjectProperty<ExogenousDepth> depthProperty;
    private ComboBox<String> constructCombo;
    private String[] constructOptions;

    public IpaSettingsPane() {
        super(AlgorithmType.IPA);
    }

    protected IpaAlgorithmSettings createSettings(ModelFileSettings settings, ModelInfo modelInfo) {
        IpaAlgorithmSettings ipaSettings = settings.getIpaAlgorithmSettings();

        if (ipaSettings == null) {
            ipaSettings = new IpaAlgorithmSettings();
            settings.setIpaAlgorithmSettings(ipaSettings);
        }
        constructOptions = modelInfo.getSession().getLatentVariableNames();
        constructProperty = SettingsProperties.createProperty(ipaSettings::getConstruct, ipaSettings::setConstruct);
        depthProperty = SettingsProperties.createProperty(ipaSettings::getDepth, ipaSettings::setDepth);

        // Clear a stored construct the model no longer has; preselect the only construct if there is just one
        String construct = constructProperty.get();
        if (construct != null &&
                Arrays.stream(constructOptions).noneMatch(p -> p.equals(construct))) {
            constructProperty.set(null);
        }
        if (construct == null && constructOptions.length == 1) {
            constructProperty.set(constructOptions[0]);
        }
        return ipaSettings;
    }

    protected void validateSettings(IpaAlgorithmSettings settings, ModelInfo modelInfo) {
        addValidation(constructCombo, Translation.IpaAlgorithm_target_construct_missing,
                p -> constructProperty.get() == null);
    }

    protected List<Observable> getObservables(IpaAlgorithmSettings settings) {
        return List.of(constructProperty);
    }

    protected void addControls(AlgorithmOptionsView options, ModelInfo modelInfo, IpaAlgorithmSettings settings) {

        constructCombo = ControlFactory.createComboBox(constructOptions, constructProperty);
        options.addOption(Translation.IpaAlgorithm_target_construct, Parameter.IPA_TARGET_CONSTRUCT, constructCombo, false);
        options.addOption(Translation.IpaAlgorithm_ipma_results, Parameter.IPA_IPMA_RESULTS,
                ControlFactory.createComboBox(ExogenousDepth.values(), depthProperty), false);

        TextFlow tf = TranslationTextKt.toActionTextFlow(Translation.Algorithm_scale_info_message, () -> runAfterClose(() -> Platform.runLater(() -> {
            // unsaved changes are asked about (yes saves them); a cancelled prompt leaves the editor and the model as they are
            if (!ModelEditorPane.getInstance().confirmRelease()) {
                return;
            }
            ModelEditorPane.getInstance().onInitialize();
            // the data file of the model opens in the data file view, where the scales are set
            ExplorerSelection.getInstance().setTags(List.of(modelInfo.getParent()));
            ReportSession.getInstance().open(ToolbarItem.DATAFILE_EDITOR);
        })));
        tf.setMinHeight(50);
        options.addOption(Translation.Algorithm_indicator_scales, Parameter.INDICATOR_SCALES, tf, false);
        List styles = modelInfo.getSession().getVariablesOfRole(ModelElementType.STANDARD_MANIFEST_VARIABLE).stream()
                .map(ModelNode::getStyle)
                .collect(Collectors.toList());
        options.addNode(new ScaleTable(SpreadsheetAdapterUtil.buildScaleTable(styles)));

    }
}
