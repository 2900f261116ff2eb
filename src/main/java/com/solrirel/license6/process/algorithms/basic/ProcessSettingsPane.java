/*
 * Settings dialog for the PROCESS algorithm type with two options: the data metric and whether
 * control variables are considered in the calculation. createSettings runs bindProcessSettings,
 * which fetches or creates the ProcessSettings on the model file and wraps both fields in JavaFX
 * properties. addControls casts the settings back, and populateView binds a combo box and a
 * checkbox to those properties and sets the help link.
 */
package com.solrirel.license6.process.algorithms.basic;

import com.solrirel.integrity5.Parameter;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.process.DataMetric;
import com.solrirel.api.settings.process.ProcessSettings;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

/**
 * Options for the PROCESS algorithm type. The property fields are set in bindProcessSettings and
 * read in populateView, so binding must run before the view is built.
 */
public class ProcessSettingsPane extends DataSettingsDialog {

	/**
	 * Backs the data metric combo box, which lists every DataMetric value.
	 */
	private ObjectProperty<DataMetric> dataMetric;
	/**
	 * Backs the checkbox for considering control variables in the calculation.
	 */
	private BooleanProperty considerControlVariables;

	public ProcessSettingsPane() {
		super(AlgorithmType.PROCESS);
	}

	protected ProcessSettings bindProcessSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		ProcessSettings processSettings = fileSettings.getProcessAlgorithmSettings();

		// When the file has no settings yet, new ones are attached to fileSettings, so edits made
		// through the properties are kept with the file.
		if (processSettings == null) {
			processSettings = new ProcessSettings();
			fileSettings.setProcessAlgorithmSettings(processSettings);
		}

		// Each property reads and writes through to processSettings; binding again replaces both
		// properties with new ones.
		dataMetric = SettingsProperties.createProperty(processSettings::getDataMetric,
				processSettings::setDataMetric);

		considerControlVariables = SettingsProperties.createBooleanProperty(processSettings::isConsiderControlVariables,
				processSettings::setConsiderControlVariables);

		return processSettings;
	}

	protected void populateView(AlgorithmOptionsView view, ModelInfo modelInfo, ProcessSettings settings) {

		// The data metric option gets a translated label and Parameter.PROCESS_DATA_METRIC as its
		// key, unlike the checkbox below.
		view.addOption(Translation.Report_data_metric, Parameter.PROCESS_DATA_METRIC,
				ControlFactory.createComboBox(DataMetric.values(), dataMetric), false);

		// The checkbox carries its own label, so this option gets an empty untranslated label and
		// no parameter key.
		view.addOption(Translation.UNTRANSLATED(""), null,
				ControlFactory.createCheckBox(considerControlVariables,
						Translation.ProcessAlgorithm_consider_control_variables_in_calculation),
				false);

		// createHelpLink comes from the DataSettingsDialog base class and turns the fixed
		// documentation address into the view's help link.
		view.setHelpLink(
				createHelpLink("https://www.vendor.example/documentation/algorithms-and-techniques/path-analysis-and-process"));
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		// Each call rebinds the property fields, so a later addControls uses the properties of the
		// most recent settings.
		return bindProcessSettings(fileSettings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, AbstractSettings settings) {
		// This cast holds because createSettings only returns ProcessSettings.
		populateView(view, modelInfo, (ProcessSettings) settings);
	}

}
