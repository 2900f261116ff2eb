/*
 * Lets the user pick project archive files and makes one project per file, asking each time for
 * its name. Each created project is announced and each failure is shown. The action is enabled
 * only while the project manager is valid.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.core.Project;
import com.solrirel.ui.dialog.ImportedProjectNameDialog;

/**
 * Files menu: makes projects from project archives (*.zip, *.splsp), each under a name asked for.
 */
public class FilesSaveAsEntry extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return ReportServices.getInstance().validProperty().not();
	}

	@Override
	public void execute() {
		List<File> files = InfoProvider.openProjectFiles();
		// Null means the file dialog was cancelled.
		if (files != null) {
			importFiles(files);
		}
	}

	/** Makes a project of each archive file chosen, under the name asked for. */
	public void importFiles(List<File> files) {
		Project workspace = ReportServices.getInstance().getProjectManager();
		for (File file : files) {
			// One name dialog per file; cancelling it skips just that file, and the loop continues
			// with the rest.
			new ImportedProjectNameDialog(workspace, file).show().ifPresent(name -> {
				// A null result means no project could be made from this archive under that name.
				Workspace project = workspace.createChild(String.valueOf(name), file);
				if (project != null) {
					SimpleEventBus.getInstance().report(StoreKey.PROJECT_ADDED, project);
				} else {
					Dialogs.notifyActionProblem();
				}
			});
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_import_project_from_backup_file;
	}
}
