/*
 * Shows a dialog for the selected project and, by the choice made, archives or deletes it. Either
 * way the project is reported as deleted, and an archive is also reported as an added resource.
 * Cancelling the dialog does nothing.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.DeleteOrArchive;
import com.solrirel.ui.dialog.DeleteProjectDialog;

/**
 * Files menu: deletes the selected project or moves it into the archive, as the user chooses.
 */
public class FilesCloseEntry extends MenuAction {

	private final ExplorerSelection selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.choiceSelectedProperty().not();
	}

	@Override
	public void execute() {
		Workspace project = selection.getPrimaryChoice();
		new DeleteProjectDialog(project).show().ifPresent(choice -> {
			// Archiving returns the new archive folder, or null when it failed; on failure no
			// event is reported.
			if (choice == DeleteOrArchive.ARCHIVE) {
				ProjectFolder archived = ReportServices.getInstance().getProjectManager().archive(project);
				if (archived == null) {
					Dialogs.notifyActionProblem();
					return;
				}
				SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, archived);
			} else if (!project.delete()) {
				Dialogs.notifyActionProblem();
				return;
			}
			// Reached after either a successful archive or a successful delete, since in both
			// cases the project has left its place.
			SimpleEventBus.getInstance().report(StoreKey.FILE_DELETED, project);
		});
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_archive_project;
	}

	@Override
	public Icon getIcon() {
		return Icon.TRASH;
	}
}
