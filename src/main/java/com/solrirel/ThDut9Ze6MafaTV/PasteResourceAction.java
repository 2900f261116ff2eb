/*
 * Menu action, bound to V, that pastes what CopyAction has gathered in its shared static
 * collections. Copied resources in selectedKinds go one by one into the active workspace through a
 * naming dialog. If none are held, each copied workspace in selectedItems is duplicated through a
 * project dialog. Every run clears both collections afterwards, so one copy is pasted only once.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.input.KeyCode;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StatusListener;
import com.solrirel.crypto.StoreKey;
import com.solrirel.ui.Accelerator;
import com.solrirel.ui.dialog.DuplicateResourceDialog;
import com.solrirel.ui.dialog.PasteProjectDialog;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.workspace.impl.ResourceCopier;
import com.solrirel.integrity.verify.Workspace;

public class PasteResourceAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();
	private StatusListener dispatcher = SimpleEventBus.getInstance();

	public PasteResourceAction() {
	}

	@Override
	public BooleanExpression disabledProperty() {
		// The action is enabled when any workspace is copied, or when resources are copied and a
		// choice or profile is selected; the whole condition is then negated to give the disabled
		// state.
		return CopyAction.selectedItems.sizeProperty().greaterThan(0)
				.or(CopyAction.selectedKinds.sizeProperty().greaterThan(0)
						.and(selection.choiceSelectedProperty().or(selection.profileSelectedProperty()))
				)
				.not();
	}

	@Override
	public void execute() {
		// Resources win over workspaces: if both collections hold items, only the resources are
		// pasted, yet both are cleared below.
		if (!CopyAction.selectedKinds.isEmpty()) {
			Workspace workspace = selection.getActiveChoice();
			assert workspace != null;
			// Resources whose backing file no longer exists are skipped without notice.
			CopyAction.selectedKinds.stream()
					.filter(resource -> resource.getFile().exists())
					.forEach(resource -> pasteEach(workspace, resource));
		} else if (!CopyAction.selectedItems.isEmpty()) {
			CopyAction.selectedItems.stream()
					.filter(workspace -> workspace.getFile().exists())
					.forEach(this::pasteAll);
		}
		CopyAction.selectedKinds.clear();
		CopyAction.selectedItems.clear();
	}

	@Override
	public Accelerator getAccellerator() {
		return Accelerator.of(KeyCode.V);
	}

	@Override
	public Icon getIcon() {
		return Icon.PASTE;
	}

	private void pasteEach(Workspace workspace, Attachment resource) {
		new DuplicateResourceDialog(workspace, resource).show().ifPresent(
				duplicateResourceName -> {
					Attachment duplicate = resource.copyTo(workspace, duplicateResourceName + '.' + resource.getCopySuffix());
					if (duplicate != null)
						dispatcher.report(StoreKey.RESOURCE_ADDED, duplicate);
				}
		);
	}

	/**
	 * The copier is taken before the dialog opens; a null result from copyInto shows a generic
	 * problem notice instead of reporting an event.
	 */
	private void pasteAll(Workspace workspace) {
		ResourceCopier copier = workspace.getCopier();
		new PasteProjectDialog(workspace).show().ifPresent(
				workspaceName -> {
					Workspace duplicateWorkspace = copier.copyInto(workspaceName, workspace);
					if (duplicateWorkspace != null) {
						dispatcher.report(StoreKey.RESOURCE_ADDED, duplicateWorkspace);
					} else {
						Dialogs.notifyActionProblem();
					}
				}
		);

	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_paste_resource;
	}
}
