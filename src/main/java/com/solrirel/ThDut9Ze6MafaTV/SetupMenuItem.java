package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.Palette;
import com.solrirel.client.ImportDataFileDialog;
import com.solrirel.ui.menu.MenuGroup;
import com.solrirel.ui.main.LicensingSettings;

public class SetupMenuItem extends MenuAction {
	@Override
	public LocalizedMessage getLabel() {
		return Translation.main_menu_change_setup;
	}

	@Override
	public MenuGroup getGroup() {
		return MenuGroup.SETUP;
	}

	@Override
	public MenuGroup getGroupStyle() {
		return MenuGroup.styled(getGroup(), Palette.RING_01);
	}

	@Override
	protected void runAction() {
		ImportDataFileDialog.createForImport(LicensingSettings.getInstance().getCurrentSetup()).show(SolriRelApplication.getScene().getWindow());
	}

	@Override
	public LocalizedMessage getSetupLabel() {
		return Translation.common_setup;
	}
}
