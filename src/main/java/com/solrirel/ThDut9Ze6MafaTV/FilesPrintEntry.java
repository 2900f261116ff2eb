/*
 * Shows a pane for picking project folders and, when confirmed, copies each folder into the
 * workspace under its own folder name, announcing every project made. The action is enabled only
 * while the project manager is valid.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.licensing.client2.impl.DataWorkspace;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.core.Project;
import com.solrirel.ui.dialog.ProjectImportPane;
import com.solrirel.workspace.impl.ResourceCopier;

/**
 * Files menu: copies project folders chosen in another folder into the workspace.
 */
public class FilesPrintEntry extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return ReportServices.getInstance().validProperty().not();
	}

	@Override
	public void execute() {
		ProjectImportPane pane = new ProjectImportPane();
		// Only an explicit TRUE goes on; an empty result or FALSE counts as cancelled.
		if (!Boolean.TRUE.equals(pane.show().orElse(null))) {
			return;
		}
		Project workspace = ReportServices.getInstance().getProjectManager();
		ResourceCopier copier = new ResourceCopier(workspace);
		for (File folder : pane.getSelectedProjects()) {
			// Each folder is copied on its own: a failed copy shows the problem notice, and the
			// loop goes on with the next folder.
			var project = copier.copyInto(folder.getName(), new DataWorkspace(folder, workspace));
			if (project != null) {
				SimpleEventBus.getInstance().report(StoreKey.PROJECT_ADDED, project);
			} else {
				Dialogs.notifyActionProblem();
			}
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_import_projects_from_folder;
	}
}
