/*
 * Describes the workspace store: projects are folders under one directory, and archived projects
 * sit under the archive folder. Callers create, find, archive, import and export projects through
 * it, and a name clash is answered with null rather than an exception.
 */
package com.solrirel.resources.core;

import java.io.File;
import java.util.List;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.Workspace;

/**
 * The workspace folder: one folder per project, and the folder "Archive" with the archived
 * projects.
 */
public interface Project extends FileStore {

	/**
	 * Name of the subfolder of the workspace directory that holds the archived projects.
	 */
	String ARCHIVE_FOLDER = "Archive";

	File getDirectory();

	/** The projects, sorted by name. */
	List<Workspace> getWorkspaces();

	/** Makes a new, empty project; <code>null</code> when the name is taken. */
	Workspace createWorkspace(String name);

	/** The project of that name, or <code>null</code>. */
	Workspace findProject(String name);

	/** Whether a project or an archived project has this name, in any case. */
	boolean containsName(String name);

	/** The archived projects. */
	List<ProjectFolder> getArchivedProjects();

	/** Moves a project into the archive; returns the archived project or <code>null</code>. */
	ProjectFolder archive(Workspace project);

	/**
	 * Makes a project of that name from a project archive (a zip file); <code>null</code> when
	 * the name is taken or the archive can't be read.
	 */
	Workspace createChild(String name, File archive);

	/** Writes a project into a project archive (a zip file). */
	boolean export(Workspace project, File archive);

}
