/*
 * Each time it runs, reads the type of the editor's open model and runs a new ModelTypeEntry built
 * with null and that type.
 */
package com.solrirel.editor;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelTypeEntry;

/**
 * CTRL + N in the model editor: creates a new model of the type of the open one, in the project
 * selected in the explorer.
 */
public class NewAction extends MenuAction {

	private final EditorContext editor;

	public NewAction(EditorContext editor) {
		this.editor = editor;
	}

	@Override
	public void execute() {
		new ModelTypeEntry(null, editor.getModel().getEditorType()).execute();
	}
}
