/*
 * Asks for an archive file named after the selected project and writes the project into it through
 * the project manager. The user is told whether that succeeded or failed.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.crypto.ReportServices;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Files menu: writes the selected project into a project archive (zip).
 */
public class FilesExportEntry extends MenuAction {

	private final ExplorerSelection selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.choiceSelectedProperty().not();
	}

	@Override
	public void execute() {
		// A null file means the save dialog was cancelled.
		File file = InfoProvider.saveProjectFile(selection.getPrimaryChoice().getName());
		if (file != null) {
			exportTo(file);
		}
	}

	/** Writes the selected project into the archive file chosen. */
	public void exportTo(File file) {
		// The selection is read again here, since exportTo is public and can be called without
		// execute.
		Workspace project = selection.getPrimaryChoice();
		// The boolean from export alone decides between the file notice and the problem notice.
		if (ReportServices.getInstance().getProjectManager().export(project, file)) {
			Dialogs.notifyFile();
		} else {
			Dialogs.notifyActionProblem();
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_export_project;
	}

	@Override
	public Icon getIcon() {
		return Icon.SAVE;
	}
}
