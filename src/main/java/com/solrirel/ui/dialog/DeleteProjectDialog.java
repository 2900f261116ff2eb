/*
 * Asks whether to delete or archive the given Workspace, with its name in the title and two
 * explanatory labels. The pressed button is mapped to a DeleteOrArchive result, and cancel maps to
 * null.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.integrity.verify.Workspace;

import javafx.scene.layout.VBox;

public class DeleteProjectDialog extends BaseDialog {

    public DeleteProjectDialog(Workspace project) {
        super(Translation.DeleteProjectDialog_delete_project_x.withParameters(project.getName()), DialogAction.cancel,
                DialogAction.archiveProject, DialogAction.deleteProject);
    }    
    
	/**
	 * Any other button, cancel included, falls through to null.
	 */
	protected DeleteOrArchive mapButton(DialogAction buttonType) {
		if (buttonType==DialogAction.deleteProject)
			return DeleteOrArchive.DELETE;
		if (buttonType==DialogAction.archiveProject)
			return DeleteOrArchive.ARCHIVE;
		return null;
	}

	@Override
	protected void buildContent(VBox pane) {
		pane.getChildren().addAll(
		    ControlFactory.createLabel(Translation.DeleteProjectDialog_do_you_really_want_to_delete_the_project),
	        ControlFactory.createLabel(Translation.DeleteProjectDialog_you_could_also_archive_the_project_instead_to_be_able_to_restore_it_later));
	}

	@Override
	protected Object convertResult(DialogAction buttonType) {
		return mapButton(buttonType);
	}

}
