/*
 * A menu entry that opens the report viewer through ReportSession. Its disabled state is bound to
 * the session having no shown result, so it turns on and off by itself as results appear and
 * disappear.
 */
package com.solrirel.integrity;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Shows the report viewer with the result it shows; disabled while there is none.
 */
public class ReportViewerEntry extends MenuAction {

	@Override
	public BooleanExpression disabledProperty() {
		return ReportSession.getInstance().shownResultProperty().isNull();
	}

	@Override
	public void execute() {
		ReportSession.getInstance().open(ToolbarItem.REPORT_VIEWER);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.reporting_report;
	}

	@Override
	public Icon getIcon() {
		return Icon.REPORT;
	}
}
