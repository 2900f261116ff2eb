/*
 * Menu action that duplicates the profile currently selected in the explorer. It stays disabled
 * while no profile is selected. When run, it asks for a new name in a dialog and copies the
 * resource into its own config under that name plus the resource's copy suffix. It then reports
 * the copy on the event bus.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.BooleanExpression;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StatusListener;
import com.solrirel.crypto.StoreKey;
import com.solrirel.ui.dialog.DuplicateResourceDialog;
import com.solrirel.integrity.verify.Attachment;

public class DuplicateResourceAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();
	private StatusListener dispatcher = SimpleEventBus.getInstance();

	public DuplicateResourceAction() {
	}

	@Override
	public BooleanExpression disabledProperty() {
		// Negates the profile-selected property, so the item becomes enabled as soon as a profile
		// is chosen.
		return selection.profileSelectedProperty().not();
	}

	@Override
	public void execute() {
		Attachment selectedResource = selection.getProfile();
		duplicateResource(selectedResource);
	}

	private void duplicateResource(Attachment selectedResource) {
		new DuplicateResourceDialog(selectedResource.getConfig(), selectedResource).show().ifPresent(
				duplicateResourceName -> {
					// Example: the name "report" and the copy suffix "json" give "report.json".
					String newResourceName = duplicateResourceName + '.' + selectedResource.getCopySuffix();
					Attachment duplicate = selectedResource.copyTo(selectedResource.getConfig(), newResourceName);
					// A null copy is not reported, and nothing else happens then.
					if (duplicate != null)
						dispatcher.report(StoreKey.RESOURCE_ADDED, duplicate);
				}
		);
	}

	@Override
	public Icon getIcon() {
		return Icon.DUPLICATE;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_duplicate;
	}
}
