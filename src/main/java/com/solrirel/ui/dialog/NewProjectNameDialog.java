package com.solrirel.ui.dialog;

import com.solrirel.licensing9.Translation;

/**
 * Asks for the name of a new project; the name must not be taken in the workspace.
 */
public class NewProjectNameDialog extends AbstractNameDialog {

	public NewProjectNameDialog() {
		super(Translation.NewProjectNameDialog_create_a_new_project, BaseDialog.DialogAction.create, true, null, null);
	}

	@Override
	protected String getInitialName() {
		return "";
	}
}
