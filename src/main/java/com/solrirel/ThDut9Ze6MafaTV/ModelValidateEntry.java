/*
 * Re-runs the editor model's link and element refresh and warns when the result is invalid. The
 * marking of faulty elements happens inside the refresh itself. The action is always enabled and
 * produces no undoable change.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Checks the model in the editor again, as its type's validator says; an invalid model marks its
 * faulty elements and the user is told to look at them. It changes nothing in the model.
 */
public class ModelValidateEntry extends ContextAction {

	public ModelValidateEntry(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		ModelDocument model = context.getModel();
		// Links are refreshed before all elements, and isValid is read only after both steps have
		// run.
		model.refreshLinks();
		model.refreshAll(true);
		if (!model.isValid()) {
			Dialogs.showWarningWithHeader(Translation.PathModelEditor_path_model_invalid,
					Translation.PathModelEditor_your_current_path_model_is_invalid_please_take_a_look_at_the_red_model_elements);
		}
		// No ToggleAction is returned, since the check itself adds no change to the model.
		return null;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// A fresh constant property: enabled for every model type and option set.
		return new SimpleBooleanProperty(true);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditor_problems;
	}

	@Override
	public Icon getIcon() {
		return Icon.VALIDATE;
	}
}
