/*
 * Name dialog shown when pasting a project, titled with the source project's name and offering a
 * save action; it pre-fills the name with a translated copy-of text.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.Workspace;

public class PasteProjectDialog extends AbstractNameDialog {

	private Workspace sourceProject;

	public PasteProjectDialog(Workspace sourceProject) {
		super(Translation.PastedProjectNameDialog_paste_project.withParameters(sourceProject.getName()), BaseDialog.DialogAction.save, true, null, null);
		this.sourceProject = sourceProject;
	}

	@Override
	protected String getInitialName() {
		// The translation serves as a format pattern with the source project's name as its only
		// argument.
		return String.format(Translation.PastedProjectNameDialog_copy_of_x.translation(), sourceProject.getName());
	}
}
