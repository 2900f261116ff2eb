/*
 * The contract of an undo and redo stack. execute runs an action and records it, undo and redo
 * move it between the stacks, and the two properties tell whether each is possible so buttons can
 * bind to them.
 */
package com.solrirel.document.licensing;

import javafx.beans.property.BooleanProperty;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;

/**
 * The undo / redo history of the actions applied to a model.
 */
public interface ToggleHistory {

	/**
	 * Told after each recorded, undone or redone action.
	 */
	interface Listener {
		/**
		 * @param recalculate <code>true</code> if the action changed the model structure.
		 */
		void onChanged(boolean recalculate);
	}

	void addListener(Listener listener);

	/**
	 * Runs the action and puts it on the undo stack.
	 */
	void execute(ToggleAction action);

	void undo();

	void redo();

	BooleanProperty undoableProperty();

	BooleanProperty redoableProperty();
}
