/*
 * Settings pane for the model comparison algorithm that lets the user pick another PLS model of
 * the same project as the comparison model. createSettings runs first: it lists the project's PLS
 * documents other than the current one and makes sure the model file settings hold a comparison
 * settings object. It also binds a property to that object's comparison file name. addControls,
 * getObservables and validateSettings then reuse that property and the file list, so they rely on
 * createSettings having been called before them.
 */
package com.solrirel.licensing.ui;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.modelcomparison.ModelComparisonAlgorithmSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.integrity5.Parameter;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ui.dialog.ControlFactory;

public class ComparisonModelFileSettingsPane extends DataSettingsDialog<ModelComparisonAlgorithmSettings>
{
    private ObjectProperty<String> comparisonModelFileProperty;
    private ComboBox<String> modelFileComboBox;
    private String[] otherPlsFileNames;

    public ComparisonModelFileSettingsPane()
    {
        super(AlgorithmType.MODELCOMPARISON);
    }

    @Override
    protected ModelComparisonAlgorithmSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo)
    {
        // The document returned by modelInfo.getOptions() is left out of the list by key alias, so
        // the current model is not offered as its own comparison.
        otherPlsFileNames = listOtherPlsFiles(modelInfo.getOptions());
        ModelComparisonAlgorithmSettings settings = modelFileSettings.getModelComparisonAlgorithmSettings();
        // Missing comparison settings are created and stored back, so edits made through the
        // property reach the settings that get saved.
        if (settings == null)
        {
            settings = new ModelComparisonAlgorithmSettings();
            modelFileSettings.setModelComparisonAlgorithmSettings(settings);
        }
        // The property reads and writes the file name through the settings' getter and setter.
        comparisonModelFileProperty = SettingsProperties.createProperty(settings::getComparisonModelFileName, settings::setComparisonModelFileName);
        return settings;
    }

    @Override
    protected void addControls(AlgorithmOptionsView optionsView, ModelInfo modelInfo, ModelComparisonAlgorithmSettings settings)
    {
        // The combo box offers the collected file names and stays bound to the comparison file
        // property.
        modelFileComboBox = ControlFactory.createComboBox(otherPlsFileNames, comparisonModelFileProperty);
        optionsView.addOption(Translation.ModelComparison_Comparison_model_file, Parameter.MODELCOMPARISON_MODEL, modelFileComboBox, false);
    }

    @Override
    protected List<Observable> getObservables(ModelComparisonAlgorithmSettings settings)
    {
        return Arrays.asList(comparisonModelFileProperty);
    }

    @Override
    protected void validateSettings(ModelComparisonAlgorithmSettings settings, ModelInfo modelInfo)
    {
        // The predicate is true when the chosen name is empty or matches none of the other PLS
        // documents, for example a name that is no longer among them.
        addValidation(modelFileComboBox, Translation.ModelComparison_File_needs_to_be_selected_does_not_exist,
            value -> !matchesOtherPlsFile(comparisonModelFileProperty.get()));
    }

    private boolean matchesOtherPlsFile(String modelName)
    {
        if (StringUtils.isEmpty(modelName))
        {
            return false;
        }
        // The comparison ignores case, so "ModelA" matches "modela".
        return Arrays.stream(otherPlsFileNames).anyMatch(modelName::equalsIgnoreCase);
    }

    private String[] listOtherPlsFiles(ProjectDocument modelInfo)
    {
        return modelInfo.getConfig().listDocuments()
            .stream()
            .filter(document -> document.getEditorType() == SemModelType.PLS)
            .filter(document -> !document.getKeyAlias().equals(modelInfo.getKeyAlias()))
            .map(ProjectDocument::getName)
            .toArray(String[]::new);
    }
}
