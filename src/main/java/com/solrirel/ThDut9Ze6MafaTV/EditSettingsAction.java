package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import java.util.List;

import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ui.Accelerator;
import com.solrirel.licensing.actions.OptionsModel;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.input.KeyCode;

public final class EditSettingsAction extends ContextAction {

	public EditSettingsAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {

		List<ModelNode> modelNodes = context.findAll(ModelNode.class);

		assert modelNodes.size() == 1;

		ModelNode node = modelNodes.get(0);

		try {
			return node.getModelType().getEditDialogType().getDeclaredConstructor(ModelNode.class).newInstance(node)
					.show().orElse(null);
		} catch (Throwable e1) {
			ErrorReporter.report(e1);
			return null;
		}
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType currentModelType, OptionsModel options) {
		return options.editSettingsEnabled;
	}

	@Override
	public Icon getIcon() {
		return Icon.EDIT_SETTINGS;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.EditSettingsHandler_edit_settings;
	}

	@Override
	public Accelerator getAccellerator() {
		return Accelerator.of(KeyCode.ENTER);
	}

}
