/*
 * Main-menu action that opens the about dialog, shown with the about icon and the info-about
 * translation key.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.binding.BooleanExpression;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.AboutDialog;

public class AboutAction extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return null;
	}

	@Override
	public void execute() {
		// Each run builds a new dialog instance and shows it.
		new AboutDialog().show();
	}

	@Override
	public Icon getIcon() {
		return Icon.ABOUT;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_info_about;
	}
}
