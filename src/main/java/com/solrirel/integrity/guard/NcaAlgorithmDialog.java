/*
 * Builds the options dialog for necessary condition analysis on top of the shared algorithm
 * dialog. createSettings hands over to ensureNcaSettings, which returns the model file's settings,
 * creating them if absent, and binds the number-of-steps property. addControls casts the settings
 * back and calls addNcaOptions, which adds a steps spinner, an info text whose action opens the
 * model's data file, and a table of the roles' variable styles. The spinner uses the field that
 * ensureNcaSettings sets, so the settings must be created before the controls are added.
 */
package com.solrirel.integrity.guard;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.scene.text.TextFlow;

import com.solrirel.license6.AlgorithmType;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsProperties;
import com.solrirel.api.settings.nca.NcaAlgorithmSettings;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.integrity5.Parameter;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.floating3.DataSettingsDialog;
import com.solrirel.license.floating3.AlgorithmOptionsView;
import com.solrirel.ui.common.shared.ScaleTable;
import com.solrirel.licensing6.SpreadsheetAdapterUtil;
import com.solrirel.integrity4.TranslationTextKt;

public class NcaAlgorithmDialog extends DataSettingsDialog {
	
	/**
	 * Set on each ensureNcaSettings call and read by the spinner in addNcaOptions; it stays null
	 * until ensureNcaSettings has run.
	 */
	private IntegerProperty numberOfStepsProperty;
	
	public NcaAlgorithmDialog() {
		super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS);
	}
	
	
	/**
	 * Stores a newly created settings object back on the file settings, so later calls return and
	 * bind that same object rather than a fresh default.
	 */
	protected NcaAlgorithmSettings ensureNcaSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		NcaAlgorithmSettings ncaAlgorithmSettings = fileSettings.getNcaAlgorithmSettings();
		if (ncaAlgorithmSettings == null) {
			ncaAlgorithmSettings = new NcaAlgorithmSettings();
			fileSettings.setNcaAlgorithmSettings(ncaAlgorithmSettings);
		}
		// The property reads and writes through the getter and setter, so spinner edits land
		// directly in the settings object that is returned.
		numberOfStepsProperty = SettingsProperties.createIntProperty(ncaAlgorithmSettings::getNumberOfSteps, ncaAlgorithmSettings::setNumberOfSteps);
		return ncaAlgorithmSettings;
	}
	
	protected void addNcaOptions(AlgorithmOptionsView view, ModelInfo modelInfo, NcaAlgorithmSettings ncaSettings) {
		// The spinner is bound to numberOfStepsProperty, which ensureNcaSettings must have set
		// before this call.
		view.addOption(Translation.AlgorithmDialog_number_of_steps_for_bottleneck_tables, Parameter.NCA_NUMBER_OF_STEPS,
			ControlFactory.createSpinner(1, 100, 5, numberOfStepsProperty), false);

		// The action in the info text reopens the model in the editor
		final TextFlow flow = TranslationTextKt.toActionTextFlow(Translation.Algorithm_scale_info_message, () ->
			runAfterClose(() -> Platform.runLater(() -> {
				// Runs on the FX thread after the dialog closes. Only a YES answer saves a busy
				// editor, and a cancelled prompt leaves the editor and the model as they are.
				if (!ModelEditorPane.getInstance().confirmRelease()) {
					// A refused prompt stops here, before the editor is reset or the data file
					// view is opened.
					return;
				}
				ModelEditorPane.getInstance().onInitialize();
				// the data file of the model opens in the data file view, where the scales are set
				ExplorerSelection.getInstance().setTags(List.of(modelInfo.getParent()));
				// The selection is set on the line above first, so the editor opens with the
				// model's parent selected.
				ReportSession.getInstance().open(ToolbarItem.DATAFILE_EDITOR);
			}))
		);
		// Sets a floor on the flow's height in the options view.
		flow.setMinHeight(50);
		view.addOption(Translation.Algorithm_indicator_scales, Parameter.INDICATOR_SCALES, flow, false);


		List<ModelNode> list = modelInfo.getSession().getVariablesOfRole(ModelElementType.REGRESSION_INDEPENDENT_VARIABLE);
		// Appends to the list returned for independent variables, so those come first and the
		// dependent ones follow in the table.
		list.addAll(modelInfo.getSession().getVariablesOfRole(ModelElementType.REGRESSION_DEPENDENT_VARIABLE));

		// One style per variable, in the same order as the list above.
		List styles = list.stream().map(ModelNode::getStyle).collect(Collectors.toList());
		view.addNode(new ScaleTable(SpreadsheetAdapterUtil.buildScaleTable(styles)));
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings fileSettings, ModelInfo modelInfo) {
		return ensureNcaSettings(fileSettings, modelInfo);
	}

	@Override
	protected void addControls(AlgorithmOptionsView view, ModelInfo modelInfo, AbstractSettings settings) {
		// Works only with the NcaAlgorithmSettings that createSettings returns; any other settings
		// type throws ClassCastException here.
		addNcaOptions(view, modelInfo, (NcaAlgorithmSettings) settings);
	}

}
