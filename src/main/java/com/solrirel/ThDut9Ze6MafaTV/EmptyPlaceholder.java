/*
 * Inherits all behaviour from NewWorkspaceAction and only supplies the menu label for choosing the
 * workspace.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.actions.NewWorkspaceAction;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Files menu: choose the workspace folder (only when no <code>-DworkspaceDirectory</code> fixes it).
 */
public class EmptyPlaceholder extends NewWorkspaceAction {

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.projectexplorer_choose_workspace;
	}
}
