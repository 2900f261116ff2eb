package com.solrirel.license3;

import com.solrirel.ThDut9Ze6MafaTV.CreateProjectAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelTypeEntry;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.integrity3.PreferenceSplitPane;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.LicenseObserver;

import java.util.Arrays;

public class ProjectExplorerPane extends PreferenceSplitPane implements LicenseObserver {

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
	public void onHidden(ToolbarItem item) {
		// no action needed
	}

	@Override
	public void onShown(ToolbarItem item) {
		MainToolBar toolbar = MainToolBar.getInstance();
		toolbar.clearItems();
		toolbar.addMenuAction(new CreateProjectAction());
		Arrays.stream(SemModelType.sortedValues()).forEach(x -> toolbar.addMenuAction(new ModelTypeEntry(null, x)));
		toolbar.addSpacer(50);
		super.toFront();
	}

	@Override
	public void onInitialize() {
		// no action needed
	}

}
