package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license3.ExplorerPanel;

import javafx.beans.binding.BooleanExpression;

public class ExpandAllProjectsAction extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return null;
	}

	@Override
	public void execute() {
		ExplorerPanel.getInstance().expandAll();
	}

	@Override
	public Icon getIcon() {
		return Icon.EXPAND_ALL;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.projectexplorer_expand_all_projects;
	}

}
