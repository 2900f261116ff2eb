/*
 * Provides the settings pane for the logistic regression algorithm. createSettings fetches or
 * creates the LogisticRegressionAlgorithmSettings inside the model file settings and wraps four of
 * its values in JavaFX properties held in fields. addControls then builds a combo box, a text
 * field and two spinners on those properties and adds them to the options view. validateSettings
 * rejects a dependent variable that is not binary. The controls read the fields set during
 * binding, so createSettings must run before addControls on the same instance.
 */
package com.solrirel.license.floating4;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.logisticregression.LogisticRegressionAlgorithmSettings;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity5.Parameter;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.license6.AlgorithmType;

import java.util.Arrays;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

public class LogisticRegressionSettingsPane extends DataSettingsDialog {

	/**
	 * Each property is built in bindSettings from a getter and setter pair on the settings object,
	 * and stays null until bindSettings runs.
	 */
	private ObjectProperty<AccuracyLevel> stopCriterium;
	private IntegerProperty maxIterations;
	private DoubleProperty significanceLevel;
	private ObjectProperty<TailType> testType;

	public LogisticRegressionSettingsPane() {
		super(AlgorithmType.LOGISTIC_REGRESSION);
	}

	protected LogisticRegressionAlgorithmSettings bindSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {

		LogisticRegressionAlgorithmSettings logitSettings = modelFileSettings.getLogisticRegressionAlgorithmSettings();

		// When the model file has no logistic regression settings yet, a new object is stored back
		// into it, so that edits made through the properties reach the model file settings.
		if (logitSettings == null) {
			logitSettings = new LogisticRegressionAlgorithmSettings();
			modelFileSettings.setLogisticRegressionAlgorithmSettings(logitSettings);
		} 

		stopCriterium = SettingsProperties.createProperty(logitSettings::getStopCriterium, logitSettings::setStopCriterium);

		maxIterations = SettingsProperties.createIntProperty(logitSettings::getMaxIterations, logitSettings::setMaxIterations);

		significanceLevel = SettingsProperties.createDoubleProperty(logitSettings::getSignificanceLevel, logitSettings::setSignificanceLevel);

		testType = SettingsProperties.createProperty(logitSettings::getTestType, logitSettings::setTestType);

		return logitSettings;
	}

	protected void addFields(AlgorithmOptionsView options, ModelInfo modelInfo, LogisticRegressionAlgorithmSettings logisticRegressionAlgorithmSettings) {
		ComboBox<TailType> testTypeCombo = ControlFactory.createComboBox(TailType.values(), (Property) testType);
		options.addOption(Translation.AlgorithmDialog_test_type, Parameter.BOOTSTRAPPING_TEST_TYPE, testTypeCombo, false);

		TextField significanceField = ControlFactory.createTextField(significanceLevel, 2, 0, 1, 0.0);
		options.addOption(Translation.AlgorithmDialog_significance_level, Parameter.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceField, false);

		Spinner<Integer> iterationSpinner = ControlFactory.createSpinner(2, Integer.MAX_VALUE, 1, maxIterations);
		options.addOption(Translation.FimixAlgorithm_maximum_iterations, Parameter.LOGIT_ITERATIONS, iterationSpinner, false);

		// The stop criterion spinner steps through every AccuracyLevel constant in declaration
		// order.
		Spinner<AccuracyLevel> stopCriteriaSpinner = ControlFactory.createSpinner(stopCriterium, Arrays.asList(AccuracyLevel.values()));
		options.addOption(Translation.FimixAlgorithm_stop_criterion, Parameter.LOGIT_STOP_CRITERION, stopCriteriaSpinner, false);

		options.setHelpLink(createHelpLink("https://www.vendor.example/documentation/algorithms-and-techniques/logistic-regression"));
	}

	protected void validateSettings(LogisticRegressionAlgorithmSettings settings, ModelInfo modelInfo) {
		// Only the first variable in the regression dependent role is checked, and get(0) needs at
		// least one to be assigned. The assert runs only when assertions are enabled.
		ModelNode n = modelInfo.getSession().getVariablesOfRole(ModelElementType.REGRESSION_DEPENDENT_VARIABLE).get(0);
		assert (n != null);

		// Logistic regression only works with a binary dependent variable
		if (n.getScaleType() != ScaleType.BINARY)
			addError(Translation.AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable);
	}

	@Override
	protected void validateSettings(AbstractSettings settings, ModelInfo modelInfo) {
		// The cast holds because createSettings on this pane returns the object built by
		// bindSettings.
		validateSettings((LogisticRegressionAlgorithmSettings) settings, modelInfo);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings modelFileSettings, ModelInfo modelInfo) {
		// Delegating here means the properties are bound as part of creating the settings, before
		// the controls are added.
		return bindSettings(modelFileSettings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView options, ModelInfo modelInfo, AbstractSettings settings) {
		// The field-based controls depend on the properties that createSettings has already bound
		// on this instance.
		addFields(options, modelInfo, (LogisticRegressionAlgorithmSettings) settings);
	}
}
