/*
 * Keeps the current workspace as an observable property and the recently used folders as an
 * observable list, both loaded once from the preferences by restore when the shared instance is
 * first asked for. open is the one path that changes them: it moves the folder to the front of the
 * recent list, trims it, sets the property and writes both back to the preferences, the list as
 * one path-separator-joined string that parse reads back.
 */
package com.solrirel.app.core;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.solrirel.common.ProjectSelection;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license4.PreferenceAccessor;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.resources.core.Project;

/**
 * Holds the workspace the program works in and the workspaces used before. The chosen workspace
 * and the list are kept in the preferences; <code>-DworkspaceDirectory</code> fixes the workspace
 * for the run.
 */
public class WorkspaceManager implements ProjectSelection {

	/** How many workspaces the recent list keeps. */
	static final int MAX_RECENT = 30;

	private static WorkspaceManager instance;

	private final PreferenceAccessor preferences;

	private final ObjectProperty<Project> workspace = new SimpleObjectProperty<>();

	private final ObservableList<File> recent = FXCollections.observableArrayList();

	public static synchronized WorkspaceManager current() {
		// Synchronized lazy creation; restore runs once, right after the instance is made and
		// before any caller sees it.
		if (instance == null) {
			instance = new WorkspaceManager(LicenseManager2.getInstance());
			instance.restore();
		}
		return instance;
	}

	/** A manager that keeps its workspaces in the given preferences. */
	WorkspaceManager(PreferenceAccessor preferences) {
		this.preferences = preferences;
	}

	/** Opens the workspace of the start option or the one used last, when its folder exists. */
	void restore() {
		var stored = preferences.getPreferences();
		recent.setAll(parse(stored.getWorkspaceLocations()));
		// A set start option wins over the stored workspace; either way the folder must already
		// exist, else the workspace stays null and, unlike open, no folder is made.
		String directory = ConfigKey.WORKSPACE_DIRECTORY.isSet() ? ConfigKey.WORKSPACE_DIRECTORY.getValue()
				: stored.getWorkspace();
		if (directory != null && new File(directory).isDirectory()) {
			workspace.set(new RootWorkspace(new File(directory)));
		}
	}

	static List<File> parse(String locations) {
		if (locations == null || locations.isBlank()) {
			return List.of();
		}
		// Empty pieces from doubled or trailing separators are dropped, so on Unix "a::b:" yields
		// the files a and b.
		return Arrays.stream(locations.split(File.pathSeparator)).filter(s -> !s.isBlank()).map(File::new)
				.collect(Collectors.toList());
	}

	public ObjectProperty<Project> workspaceProperty() {
		return workspace;
	}

	@Override
	public ReadOnlyObjectProperty<Project> getSelectedProject() {
		return workspace;
	}

	/** The workspaces used before, the last one first. */
	public ObservableList<File> recentWorkspaces() {
		return recent;
	}

	/**
	 * Works in the given folder from now on (made when missing) and puts it first in the recent
	 * list. Returns the workspace, or <code>null</code> when the folder can't be made.
	 */
	public Project open(File directory) {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return null;
		}
		File folder = directory.getAbsoluteFile();
		// The absolute file makes relative and absolute spellings of one folder the same entry;
		// removing first, then inserting, turns a reopen into a move to the front.
		recent.remove(folder);
		recent.add(0, folder);
		if (recent.size() > MAX_RECENT) {
			// With 31 entries this drops index 30, the oldest, leaving MAX_RECENT.
			recent.remove(MAX_RECENT, recent.size());
		}
		Project project = new RootWorkspace(folder);
		workspace.set(project);
		String locations = recent.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator));
		preferences.applyPreferences(p -> {
			p.setWorkspace(folder.getPath());
			p.setWorkspaceLocations(locations);
		});
		return project;
	}
}
