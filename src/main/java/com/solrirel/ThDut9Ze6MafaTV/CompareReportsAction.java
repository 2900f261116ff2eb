package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.licensing9.Translation.mainmenu_compare_reports;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.integrity.verify.ProjectSession;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.ObservableList;

public class CompareReportsAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.onlyReportsSelectedProperty().and(Bindings.size(selection.getOptions()).isEqualTo(2)).not();
	}

	@Override
	public void execute() {

		ObservableList options = selection.getOptions();
		ReportSession.getInstance().compare((ProjectSession) options.get(0),
				(ProjectSession) options.get(1));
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
