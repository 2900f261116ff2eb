package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.menu.MenuGroup;

import javafx.beans.binding.BooleanExpression;

public class ExitMenuItem extends MenuAction {
    @Override
    public BooleanExpression getDisableCondition() {
        return null;
    }

    @Override
    protected void runAction() {
        SolriRelApplication.requestShutDown();
    }


	@Override
	public MenuGroup getGroup() {
		return MenuGroup.FILE;
	}
	
	@Override
	public LocalizedMessage getLabel() {
		return Translation.main_menu_file_exit;
	}
}
