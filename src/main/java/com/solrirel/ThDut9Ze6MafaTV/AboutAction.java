package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.AboutDialog;
import com.solrirel.ui.icon.Slot;

public class AboutAction extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return null;
	}

	@Override
	protected void doAction() {
		new AboutDialog().show();
	}

	@Override
	public Slot getIcon() {
		return Slot.ABOUT;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_info_about;
	}
}
