/*
 * Menu entry that builds and shows a new preferences dialog each time it runs, labelled from the
 * preferences translation key with the settings icon.
 */
package com.solrirel.actions;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.PreferencesDialog;

/**
 * Program menu: the preferences dialog.
 */
public class PreferencesMenuEntry extends MenuAction {

	@Override
	public void execute() {
		// A fresh dialog on every run; no dialog is kept between calls.
		new PreferencesDialog().show();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_preferences;
	}

	@Override
	public Icon getIcon() {
		return Icon.EDIT_SETTINGS;
	}
}
