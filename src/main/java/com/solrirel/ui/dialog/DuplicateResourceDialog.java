/*
 * Supplies the name dialog for duplicating a project file, with a save button, the file's
 * workspace and its copy suffix, and proposes an initial name built from the translated copy
 * prefix.
 */
package com.solrirel.ui.dialog;

import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing9.Translation;

/**
 * Asks for the name of a copy of a file in a project (without the extension, which the copy keeps);
 * the name must not be taken in that project.
 */
public class DuplicateResourceDialog extends AbstractNameDialog {

	private final Attachment resource;

	public DuplicateResourceDialog(Workspace workspace, Attachment resource) {
		super(Translation.main_menu_file_duplicate, BaseDialog.DialogAction.save, false, workspace, resource.getCopySuffix());
		this.resource = resource;
	}

	@Override
	protected String getInitialName() {
		// The proposal is the translated prefix, one space, then the file's fallback key.
		return Translation.PastedFileNameDialog_copy_of.translation() + " " + resource.getFallbackKey();
	}
}
