package com.solrirel.integrity8;

import static com.solrirel.api.settings.SettingsProperties.createDoubleProperty;
import static com.solrirel.api.settings.SettingsProperties.createProperty;
import static com.solrirel.ui.dialog.ControlFactory.createComboBox;
import static com.solrirel.ui.dialog.ControlFactory.createTextField;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.YesNo;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.multipleregression.MultipleRegressionAlgorithmSettings;
import com.solrirel.api.settings.multipleregression.MultipleRegressionStandardErrors;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.integrity5.Parameter;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.licensing9.Translation;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class MultipleRegressionSettingsPane extends DataSettingsDialog {

    private DoubleProperty significanceLevel;

    private ObjectProperty<TailType> testType;

    private ObjectProperty<MultipleRegressionStandardErrors> standardErrorType;

    private ObjectProperty<YesNo> varyCopulaByBinaryCategories;

    private boolean isBootstrapping;

    public MultipleRegressionSettingsPane() {
        super(AlgorithmType.MULTIPLE_REGRESSION);
    }

    protected MultipleRegressionAlgorithmSettings buildSettings(final ModelFileSettings modelFileSettings, final ModelInfo modelInfo) {
        this.isBootstrapping = (modelInfo.getContext() == AlgorithmType.MULTIPLE_REGRESSION_BOOTSTRAPPING);

        var settings = modelFileSettings.getMultipleRegressionAlgorithmSettings();
        if (settings == null) {
            settings = new MultipleRegressionAlgorithmSettings();
            modelFileSettings.setMultipleRegressionAlgorithmSettings(settings);
        }

        this.significanceLevel = createDoubleProperty(settings::getSignificanceLevel, settings::setSignificanceLevel);
        this.testType = createProperty(settings::getTestType, settings::setTestType);
        this.standardErrorType = createProperty(settings::getStandardErrorType, settings::setStandardErrorType);
        final var currentSettings = settings;
        this.varyCopulaByBinaryCategories = createProperty(() -> currentSettings.isVaryCopulaByBinaryCategories() ? YesNo.YES : YesNo.NO, yesNo -> currentSettings.setVaryCopulaByBinaryCategories(yesNo == YesNo.YES));

        if (this.isBootstrapping) {
            this.significanceLevel.bindBidirectional(modelFileSettings.getMultipleRegressionBootstrappingAlgorithmSettings().getSignificanceLevelProperty());
            this.testType.bindBidirectional(modelFileSettings.getMultipleRegressionBootstrappingAlgorithmSettings().getTestTypeProperty());
        }

        return settings;
    }

    protected void addControls(final AlgorithmOptionsView options, final ModelInfo modelInfo, final MultipleRegressionAlgorithmSettings settings) {
        TextField significanceLevelField = createTextField(significanceLevel, 5, 0, 1, 0.0);
        significanceLevelField.setDisable(isBootstrapping);

        ComboBox<TailType> testTypeComboBox = createComboBox(TailType.values(), testType);
        testTypeComboBox.setDisable(isBootstrapping);

		
        ComboBox<MultipleRegressionStandardErrors> standardErrorTypeComboBox = createComboBox(MultipleRegressionStandardErrors.values(), standardErrorType);
        standardErrorTypeComboBox.setDisable(isBootstrapping);

        options.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE, testTypeComboBox, false);
        options.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceLevelField, false);
        options.addOption(Translation.MultipleRegressionAlgorithm_standard_error_type, Parameter.REGRESSION_STANDARD_ERROR_TYPE, standardErrorTypeComboBox, false);

        if (hasBinaryIndependentVariable(modelInfo)) {
            options.addOption(Translation.PlsAlgorithm_vary_copula_ff, Parameter.VARY_COPULA_BY_BINARY_CATEGORIES, createComboBox(YesNo.values(), varyCopulaByBinaryCategories, YesNo::getDescription), false);
        }
    }

    // True only when the model has a Gaussian copula and at least one binary independent variable.
    private boolean hasBinaryIndependentVariable(final ModelInfo modelInfo) {
        var hasCopula = modelInfo.getSession().countVariablesOfRole(ModelElementType.GAUSSIAN_COPULA) > 0;
        var hasBinaryIV = modelInfo.getSession().getVariablesOfRole(ModelElementType.REGRESSION_INDEPENDENT_VARIABLE).stream()
                .map(ModelNode::getScaleType)
                .anyMatch(scaleType -> scaleType == ScaleType.BINARY);
        return hasCopula && hasBinaryIV;
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
        return buildSettings(modelFileSettings, modelInfo);
    }

    @Override
    protected void addControls(AlgorithmOptionsView options, ModelInfo modelInfo, AbstractSettings settings) {
        addControls(options, modelInfo, (MultipleRegressionAlgorithmSettings) settings);
    }
}
