/*
 * Binds undo to the editor's history. The action is disabled while undoableProperty is false, and
 * execute undoes only while that property is true.
 */
package com.solrirel.editor;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Undoes the last change of the model in the editor (CTRL + Z).
 */
public class UndoAction extends MenuAction {

	private final EditorContext editor;

	public UndoAction(EditorContext editor) {
		this.editor = editor;
	}

	@Override
	public void execute() {
		// Does nothing when there is nothing to undo, even if invoked while disabled.
		if (editor.commands().undoableProperty().get()) {
			editor.commands().undo();
		}
	}

	@Override
	public BooleanExpression disabledProperty() {
		return editor.commands().undoableProperty().not();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.MainToolbar_undo;
	}
}
