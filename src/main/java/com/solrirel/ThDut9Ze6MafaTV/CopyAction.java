/*
 * Copy menu action that stores the current selection in one of two public static lists, which
 * other code can read afterwards. When the provider is active, its choices are copied as
 * workspaces. Otherwise, when it is editable, its attachments are copied. The action is enabled
 * while either flag is true, and the C key is its accelerator.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.scene.input.KeyCode;

import com.solrirel.ui.Accelerator;

public class CopyAction extends MenuAction {
	private com.solrirel.license4.InfoProvider state = com.solrirel.license4.ExplorerSelection.getInstance();

	// Copied content; only one of the two lists is filled at a time
	public static SimpleListProperty<com.solrirel.integrity.verify.Workspace> selectedItems = new SimpleListProperty<com.solrirel.integrity.verify.Workspace>(
			FXCollections.observableArrayList());

	public static SimpleListProperty<com.solrirel.integrity.verify.Attachment> selectedKinds = new SimpleListProperty<com.solrirel.integrity.verify.Attachment>(
			FXCollections.observableArrayList());

	@Override
	public BooleanExpression disabledProperty() {
		return state.activeProperty().or(state.editableProperty()).not();
	}

	@Override
	public void execute() {
		// Both lists are cleared before one is filled, so only one holds content at a time. When
		// both flags are true, the active branch wins and the attachments are not copied.
		if (state.activeProperty().get()) {
			selectedKinds.clear();
			selectedItems.clear();
			selectedItems.addAll(state.getChoices());
		} else if (state.editableProperty().get()) {
			selectedItems.clear();
			selectedKinds.clear();
			selectedKinds.addAll(state.getAttachments());

		}
	}
	
	@Override
	public com.solrirel.licensing9.LocalizedMessage getTranslationKey() {
		return com.solrirel.licensing9.Translation.main_menu_edit_copy_resource;
	}


	@Override
	public Accelerator getAccellerator() {
		return Accelerator.of(KeyCode.C);
	}

	
	@Override
	public Icon getIcon() {
		return Icon.EDIT;
	}



}
