/*
 * Configures the name dialog for either a project or a file. The title depends on whether the item
 * is a Workspace, the config and extension are passed only for an Attachment, and the flag is true
 * for every other item.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.AbstractNameDialog;
import com.solrirel.ui.dialog.BaseDialog;

/**
 * Asks for the new name of a project or of a file (without its extension, which stays); the name
 * must not be taken beside it.
 */
public class RenameDialog extends AbstractNameDialog {

	private final KeyStoreBase item;

	public RenameDialog(KeyStoreBase item) {
		super(item instanceof Workspace ? Translation.RenameResourceDialog_rename_project : Translation.RenameResourceDialog_rename_file,
				BaseDialog.DialogAction.save, !(item instanceof Attachment),
				item instanceof Attachment ? ((Attachment) item).getConfig() : null,
				item instanceof Attachment ? ((Attachment) item).getExtension() : null);
		this.item = item;
	}

	@Override
	protected String getInitialName() {
		// A file starts from its fallback key, and any other item starts from its name.
		return item instanceof Attachment ? ((Attachment) item).getFallbackKey() : item.getName();
	}
}
