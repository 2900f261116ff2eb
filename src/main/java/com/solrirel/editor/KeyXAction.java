/*
 * Keeps only the selected connections whose type has the invertable characteristic. It returns one
 * anonymous ToggleAction, built with true, that reverses all of them.
 */
package com.solrirel.editor;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Key X: inverts the direction of the selected connections whose type allows it; one undoable
 * step (undo inverts them back).
 */
public class KeyXAction extends ContextAction {

	public KeyXAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// Collected once here, so later undo and redo act on these connections even after the
		// selection changes.
		List<Connection> connections = context.getSelectedConnections().stream()
				.filter(c -> c.getModelType().hasCharacteristic(ModelCharacteristic.INVERTABLE_CONNECTION))
				.collect(Collectors.toList());
		// Null when no selected connection may be inverted.
		if (connections.isEmpty()) {
			return null;
		}
		return new ToggleAction(true) {

			@Override
			protected void onActivate() {
				// Reversing twice restores the first direction, so undo repeats the same
				// operation.
				connections.forEach(Connection::reverse);
			}

			@Override
			protected void onUndo() {
				connections.forEach(Connection::reverse);
			}
		};
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled on any connection selection, invertable or not.
		return options.connectionsSelected;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_invert_connection;
	}
}
