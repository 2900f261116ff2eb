/*
 * Sets and reflects the current tool through the shared ModelEditorPane. execute writes the tool,
 * the selected binding is true while that tool is current, and the action is disabled while no
 * editor is selected. The label and icon come from the tool itself.
 */
package com.solrirel.editor;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Makes a tool the current tool of the model editor (toolbar button, ALT + number key).
 */
public class SelectToolAction extends MenuAction {

	private final EditorTool tool;

	public SelectToolAction(EditorTool tool) {
		this.tool = tool;
	}

	@Override
	public void execute() {
		ModelEditorPane.getInstance().selectedAction.set(tool);
	}

	@Override
	public BooleanExpression disabledProperty() {
		return ModelEditorPane.getInstance().selectedEditor.isNull();
	}

	@Override
	public BooleanExpression getSelectedBinding() {
		// True for the action whose tool is the one held in selectedAction.
		return ModelEditorPane.getInstance().selectedAction.isEqualTo(tool);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return tool.getTranslationKey();
	}

	@Override
	public Icon getIcon() {
		return tool.getIcon();
	}

	public EditorTool getTool() {
		return tool;
	}
}
