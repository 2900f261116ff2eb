/*
 * Gives the views one shared entry point to the workspace state held by
 * WorkspaceManager.current(). Every method reads that state again on each call, so nothing is
 * cached here. The properties and list it returns are JavaFX observables, so callers can bind to
 * them.
 */
package com.solrirel.crypto;

import java.io.File;

import javafx.beans.binding.BooleanExpression;
import javafx.collections.ObservableList;

import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.common.ProjectSelection;
import com.solrirel.resources.core.Project;

/**
 * The workspace service the views reach: the workspace in use and the recent workspaces.
 */
public class ReportServices {

	/**
	 * Created when the class loads; it holds no state of its own.
	 */
	private static final ReportServices INSTANCE = new ReportServices();

	public static ReportServices getInstance() {
		return INSTANCE;
	}

	/** The workspace in use. */
	public static ProjectSelection getProjectSelection() {
		return WorkspaceManager.current();
	}

	/** The workspace in use, or <code>null</code> while none is chosen. */
	public Project getProjectManager() {
		return WorkspaceManager.current().workspaceProperty().get();
	}

	/** The workspaces used before. */
	public ObservableList<File> getRecentItems() {
		return WorkspaceManager.current().recentWorkspaces();
	}

	/** True while a workspace is in use. */
	public BooleanExpression validProperty() {
		// Each call builds a new binding over the workspace property, which turns false again once
		// the property is set back to null.
		return WorkspaceManager.current().workspaceProperty().isNotNull();
	}
}
