/*
 * Wraps a workspace folder for the recent-workspaces menu. Its title and subtitle are the folder's
 * name and absolute path, and open hands the folder to the current WorkspaceManager.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import com.solrirel.app.core.WorkspaceManager;

/**
 * A workspace used before, as the recent-workspaces menu shows it; choosing it works in it again.
 */
public class RecentItem {

	private final File directory;

	public RecentItem(File directory) {
		this.directory = directory;
	}

	/** The folder's name. */
	public String getName() {
		return directory.getName();
	}

	/** The folder's full path. */
	public String getPath() {
		return directory.getAbsolutePath();
	}

	public String getTitle() {
		return getName();
	}

	public String getSubtitle() {
		return getPath();
	}

	public void open() {
		WorkspaceManager.current().open(directory);
	}
}
