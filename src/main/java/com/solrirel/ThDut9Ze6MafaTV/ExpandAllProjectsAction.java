package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.icons.Connector;
import com.solrirel.license3.ExplorerPanel;

import javafx.beans.binding.BooleanExpression;

public class ExpandAllProjectsAction extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return null;
	}

	@Override
	protected void execute() {
		ExplorerPanel.getInstance().expandAll();
	}

	@Override
	public Connector getIcon() {
		return Connector.EXPAND_ALL;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.projectexplorer_expand_all_projects;
	}

}
