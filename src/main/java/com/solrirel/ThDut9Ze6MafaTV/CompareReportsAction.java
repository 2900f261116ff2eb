package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.licensing9.Translation.mainmenu_compare_reports;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.licensing.ToolbarItem;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.ObservableList;

public class CompareReportsAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.dirtyProperty().and(Bindings.size(selection.getOptions()).isEqualTo(2)).not();
	}

	@Override
	public void execute() {

		ObservableList options = selection.getOptions();
		ReportSession session = ReportSession.getInstance();
		// a report that cannot be read is null, and the user has been told
		ResultViewModel first = session.openReport((ProjectSession) options.get(0));
		ResultViewModel second = first == null ? null : session.openReport((ProjectSession) options.get(1));
		if (second != null) {
			session.compare(first, second, ToolbarItem.PROJECT_EXPLORER);
		}
	}

	@Override
	public Icon getIcon() {
		return Icon.REPORTS;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return mainmenu_compare_reports;
	}

}
