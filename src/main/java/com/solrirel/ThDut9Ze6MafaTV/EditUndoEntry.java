/*
 * Clears all data groups of the current setup after a YES confirmation. The action stays disabled
 * until the settings service has loaded.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.api.settings.AppSettings;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.main.LicensingSettings;

/**
 * Data view menu entry that removes every data group of the open data file, after the user
 * confirms it.
 */
public class EditUndoEntry extends MenuAction {

	private final LicensingSettings service = LicensingSettings.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return service.loadedProperty().not();
	}

	@Override
	public void execute() {
		AppSettingsProvider file = service.getCurrentSetup();
		// No current setup, or any answer but YES, leaves the data untouched.
		if (file == null || Dialogs.confirm(Translation.MainToolbar_clear_data_groups) != Dialogs.ConfirmChoice.YES) {
			return;
		}
		AppSettings settings = file.getSettings();
		// Clearing the list changes only the settings object; setSettings hands it back to the
		// setup, and refresh follows.
		settings.getGroupModel().getGroups().clear();
		file.setSettings(settings);
		service.refresh();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.MainToolbar_clear_data_groups;
	}

	@Override
	public Icon getIcon() {
		return Icon.DELETE;
	}
}
