package com.solrirel.ThDut9Ze6MafaTV;

import static com.solrirel.licensing9.Translation.mainmenu_compare_reports;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.menu.MenuCategory;
import com.solrirel.workspace.model.Report;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.ObservableList;

public class CompareReportsAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression enableBinding() {
		return selection.dirtyProperty().and(Bindings.size(selection.getOptions()).isEqualTo(2));
	}

	@Override
	protected void execute() {

		ObservableList options = selection.getOptions();
		ReportSession.getInstance().compare((Report) options.get(0),
				(Report) options.get(1));
	}

	@Override
	public MenuCategory getCategory() {
		return MenuCategory.REPORTS;
	}

	@Override
	public LocalizedMessage getMenuItem() {
		return mainmenu_compare_reports;
	}

}
