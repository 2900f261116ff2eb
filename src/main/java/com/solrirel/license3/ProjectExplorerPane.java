package com.solrirel.license3;

import com.solrirel.ThDut9Ze6MafaTV.CreateProjectAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelTypeEntry;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.app.AppState;
import com.solrirel.integrity3.PreferenceSplitPane;
import com.solrirel.ui.ViewContext;
import com.solrirel.ui.actions.ViewSwitchListener;
import com.solrirel.ui.toolbar.ToolbarManager;

import java.util.Arrays;

public class ProjectExplorerPane extends PreferenceSplitPane implements ViewSwitchListener {

	private static ProjectExplorerPane INSTANCE = new ProjectExplorerPane();

	public static ProjectExplorerPane getInstance() {
		return ProjectExplorerPane.INSTANCE;
	}

	private ProjectExplorerPane() {
		super(LicensePreferences::getDividerPositionProjectExplorer,
				LicensePreferences::setDividerPositionProjectExplorer);
		this.getStyleClass().add("projectexplorer");
		this.getItems().add(new ExplorerPanel());
		this.getItems().add(new WelcomePage());
	}

	@Override
	public void onDeactivate(ViewContext context) {
		// no action needed
	}

	@Override
	public void onActivate(ViewContext context) {
		ToolbarManager toolbar = ToolbarManager.getInstance();
		toolbar.clearItems();
		toolbar.addMenuAction(new CreateProjectAction());
		Arrays.stream(SemModelType.sortedValues()).forEach(x -> toolbar.addMenuAction(new ModelTypeEntry(null, x)));
		toolbar.addSpacer(50);
		super.toFront();
	}

	@Override
	public void onUpdate(ViewContext context, AppState state) {
		// no action needed
	}

}
