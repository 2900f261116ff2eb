/*
 * Toolbar button bound to one ModelEditorPane. Pressing it calls the pane's onDispose, and the
 * button is enabled exactly while the pane's valid property holds.
 */
package com.solrirel.editor;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.RingColor;

/**
 * Toolbar button of the model editor that saves the open model; enabled while it has unsaved
 * changes.
 */
public class FileRibbonAction extends MenuAction {

	private final ModelEditorPane pane;

	public FileRibbonAction(ModelEditorPane pane) {
		this.pane = pane;
	}

	@Override
	public void execute() {
		// The save itself is whatever the pane's onDispose does; this action adds nothing around
		// it.
		pane.onDispose();
	}

	@Override
	public BooleanExpression disabledProperty() {
		// Negated because the toolbar reads a disabled flag, while the pane exposes when saving
		// applies.
		return pane.validProperty().not();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_save;
	}

	@Override
	public Icon getIcon() {
		return Icon.SAVE;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), RingColor.RING_01);
	}
}
