/*
 * Editor action, on accelerator A, that selects all elements in the editor context. It is always
 * enabled and returns null after selecting.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.input.KeyCode;

import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.Accelerator;
import com.solrirel.licensing.actions.OptionsModel;

public final class SelectAllAction extends ContextAction {

	public SelectAllAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		context.selectAll();
		// Returns null, as the other actions here do when they have no change set to hand back.
		return null;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType model, OptionsModel options) {
		// A new property fixed at true is built on each call, so this action has no disabled
		// state.
		return new SimpleBooleanProperty(true);
	}

	@Override
	public Accelerator getAccellerator() {
		return Accelerator.of(KeyCode.A);
	}

	@Override
	public Icon getIcon() {
		return Icon.SELECT_ALL;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_select_all;
	}
}
