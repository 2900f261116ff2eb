/*
 * Wraps another ToggleAction. Activating it runs the wrapped action, then the clean-up that the
 * model type's behavior finds for the document, then marks the document modified. Undo reverses
 * the two in the opposite order.
 */
package com.solrirel.document.licensing;

import java.util.Optional;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Wraps an action of the history so that running or reverting it marks the document modified.
 * The model type's clean-up after the change runs with it, so undo and redo take it along.
 */
public class DocumentToggleAction extends ToggleAction {

	private final ModelDocument document;
	private final ToggleAction action;
	/**
	 * Null until the first activation; an empty Optional means no clean-up was found.
	 */
	private Optional<ToggleAction> cleanUp;

	public DocumentToggleAction(ModelDocument document, ToggleAction action) {
		// Inherits whether the wrapped action is structural.
		super(action.isStructural());
		this.document = document;
		this.action = action;
	}

	@Override
	protected void onActivate() {
		action.activate();
		// Looked up once, after the wrapped action ran, and reused on redo so the same clean-up is
		// redone and undone.
		if (cleanUp == null)
			cleanUp = document.getEditorType().behavior().findGroupById(document);
		cleanUp.ifPresent(ToggleAction::activate);
		document.setModified(true);
	}

	@Override
	protected void onUndo() {
		// The clean-up is undone first because it ran after the action.
		cleanUp.ifPresent(ToggleAction::undo);
		action.undo();
		document.setModified(true);
	}
}
