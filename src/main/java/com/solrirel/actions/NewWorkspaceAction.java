/*
 * Lets the user pick a workspace folder in a directory chooser and asks WorkspaceManager to open
 * it. An error dialog appears when the manager returns null.
 */
package com.solrirel.actions;

import java.io.File;

import javafx.stage.DirectoryChooser;

import com.solrirel.SolriRelApplication;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing.icons.Icon;

/**
 * Chooses (or makes) the workspace folder the program works in.
 */
public class NewWorkspaceAction extends MenuAction {

	@Override
	public void execute() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(getTranslationKey().translation());
		// The first recent workspace sets where the chooser starts, if it still exists as a
		// folder; the chooser opens at its parent, so the recent folder shows among its siblings.
		File current = WorkspaceManager.current().recentWorkspaces().stream().findFirst().orElse(null);
		if (current != null && current.isDirectory()) {
			chooser.setInitialDirectory(current.getParentFile());
		}
		File directory = chooser.showDialog(SolriRelApplication.getPrimaryStage());
		// showDialog returns null on cancel, and then nothing is opened.
		if (directory != null) {
			open(directory);
		}
	}

	/** Works in the folder chosen (made when missing), or tells why it can't. */
	public void open(File directory) {
		// A null result from open is the only failure signal checked here.
		if (WorkspaceManager.current().open(directory) == null) {
			Dialogs.showError(Translation.ProjectExplorer_unsuitable_workspace_folder, Translation.ProjectExplorer_you_have_not_selected_a_workspace_yet);
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.WelcomeNewWorkspace;
	}

	@Override
	public Icon getIcon() {
		return Icon.FOLDER;
	}
}
