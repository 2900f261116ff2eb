/*
 * Acts on a fixed editor context. The selection is always cleared, and the tool is reset only when
 * the action was built with resetTool set.
 */
package com.solrirel.editor;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;

/**
 * ESC in the model editor: clears the selection and, if asked, goes back to the selection tool.
 */
public class CancelAction extends MenuAction {

	private final EditorContext editor;

	private final boolean resetTool;

	public CancelAction(EditorContext editor, boolean resetTool) {
		this.editor = editor;
		this.resetTool = resetTool;
	}

	@Override
	public void execute() {
		editor.getSelectionModel().clear();
		if (resetTool) {
			// Goes through the shared ModelEditorPane, not the given editor context.
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
		}
	}
}
