/*
 * Switches the main view to the project explorer. It sets no condition, so it is always enabled.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Files menu: back to the project explorer, whose welcome page shows the help texts and the sample
 * projects.
 */
public class HelpMenuEntry extends MenuAction {

	@Override
	public void execute() {
		ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.AbstractDialog_show_help;
	}

	@Override
	public Icon getIcon() {
		return Icon.INFO;
	}
}
