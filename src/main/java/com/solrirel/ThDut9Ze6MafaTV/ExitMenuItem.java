package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import javafx.beans.binding.BooleanExpression;

public class ExitMenuItem extends MenuAction {
    @Override
    public BooleanExpression disabledProperty() {
        return null;
    }

    @Override
    public void execute() {
        SolriRelApplication.requestShutDown();
    }


	@Override
	public Icon getIcon() {
		return Icon.FILE;
	}
	
	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_exit;
	}
}
