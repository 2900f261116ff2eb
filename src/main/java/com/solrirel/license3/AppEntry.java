/*
 * Menu action that exposes ReportServices' valid property as its licence condition and, when
 * executed, runs integrity checks and then shows up to 30 recent items in a popup menu over the
 * application scene, or hands control to NewWorkspaceAction when there are no recent items.
 */
package com.solrirel.license3;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.SolriRelApplication;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ThDut9Ze6MafaTV.RecentItem;
import com.solrirel.actions.NewWorkspaceAction;
import com.solrirel.crypto.ReportServices;
import com.solrirel.licensing.MenuBuilder;

import javafx.beans.binding.BooleanExpression;
import com.solrirel.api.client.IntegrityChecker;

public class AppEntry extends MenuAction {

	@Override
	public Icon getIcon() {
		return Icon.END;
	}

	@Override
	public BooleanExpression licenseCondition() {
		return ReportServices.getInstance().validProperty();
	}

	@Override
	public void execute() {
		// Checks run before the recent list is read, so they happen on both paths, including when
		// the list is empty and the workspace action takes over.
		IntegrityChecker.getInstance().runChecks();
		var fxRecent = ReportServices.getInstance().getRecentItems();
		// With no recent items, the web auth flow is shown instead of the menu
		if (fxRecent.isEmpty()) {
			new NewWorkspaceAction().execute();
			return;
		}
		MenuBuilder builder = new MenuBuilder();
		// Only the first 30 entries become menu rows, so 45 recent items give 30 rows; each entry
		// is wrapped in a RecentItem whose title and subtitle label the row, whose open method is
		// the row's action, and every row gets false for the third argument.
		fxRecent.stream()
				.limit(30)
				.map(RecentItem::new)
				.forEach(menuItem -> builder.addItem(menuItem.getTitle(), menuItem.getSubtitle(), false, menuItem::open));
		builder.show(SolriRelApplication.getScene());
	}

}
