package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.ui.icons.Connector;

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
	protected void execute() {
		perspectiveManager.open(ToolbarItem.PROJECT_EXPLORER);
	}

	@Override
	public Connector getIcon() {
		return Connector.PROJECT_EXPLORER;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.common_back;
	}

}
