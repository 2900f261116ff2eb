package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.RingColor;
import com.solrirel.client.ImportDataFileDialog;
import com.solrirel.ui.main.LicensingSettings;

public class SetupMenuItem extends MenuAction {
	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_change_setup;
	}

	@Override
	public Icon getIcon() {
		return Icon.SETUP;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(getIcon(), RingColor.RING_01);
	}

	@Override
	public javafx.beans.binding.BooleanExpression disabledProperty() {
		// the settings belong to the open data file; without one there are none to change
		return LicensingSettings.getInstance().loadedProperty().not();
	}

	@Override
	public void execute() {
		ImportDataFileDialog.createForImport(LicensingSettings.getInstance().getCurrentSetup()).show(SolriRelApplication.getScene().getWindow());
	}

	@Override
	public LocalizedMessage getTranslation() {
		return Translation.common_setup;
	}
}
