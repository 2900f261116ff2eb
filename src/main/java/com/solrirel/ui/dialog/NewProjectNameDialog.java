/*
 * Asks for the name of a new project, using the create action. No name is filled in for the user.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing9.Translation;

public class NewProjectNameDialog extends AbstractNameDialog {
    public NewProjectNameDialog() {
        super(Translation.NewProjectNameDialog_create_a_new_project, BaseDialog.DialogAction.create, true, null, null);
    }

    @Override
    protected String getInitialName() {
        // Returns null, so no initial name is supplied.
        return null;
    }
}
