/*
 * Binds redo to the editor's history. The action is disabled while redoableProperty is false, and
 * execute redoes only while that property is true.
 */
package com.solrirel.editor;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Does again the change of the model last undone in the editor (CTRL + Y).
 */
public class RedoAction extends MenuAction {

	private final EditorContext editor;

	public RedoAction(EditorContext editor) {
		this.editor = editor;
	}

	@Override
	public void execute() {
		// Does nothing when there is nothing to redo, even if invoked while disabled.
		if (editor.commands().redoableProperty().get()) {
			editor.commands().redo();
		}
	}

	@Override
	public BooleanExpression disabledProperty() {
		return editor.commands().redoableProperty().not();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.MainToolbar_redo;
	}
}
