package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.ToolbarItem;

import javafx.beans.binding.BooleanExpression;

public class OpenProjectExplorerAction extends MenuAction {

	private ReportSession perspectiveManager;

	public OpenProjectExplorerAction() {
		perspectiveManager = ReportSession.getInstance();
	}

	@Override
	public BooleanExpression disabledProperty() {
		return null;
	}

	@Override
	public void execute() {
		perspectiveManager.open(ToolbarItem.PROJECT_EXPLORER);
	}

	@Override
	public Icon getIcon() {
		return Icon.PROJECT_EXPLORER;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.common_back;
	}

}
