/*
 * Workspace root that treats every subfolder except the archive folder as a project. archive packs
 * a project into a zip in that folder and deletes the project only once packing succeeded.
 * createChild unpacks an archive into a new project folder, and export packs one to any file
 * without removing it. Names for new projects are checked against live and archived projects
 * alike.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.SecretStore;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.FolderStore;
import com.solrirel.licensing.client2.ProjectArchive;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.resources.core.Project;

/**
 * The workspace folder on disk: each folder in it is a project; the folder "Archive" holds the
 * archived projects as zip files.
 */
public class RootWorkspace extends FolderStore implements Project {

	public RootWorkspace(File directory) {
		// The root has no parent store, so null is passed.
		super(directory, null);
	}

	@Override
	public List<Workspace> getWorkspaces() {
		List<Workspace> list = new ArrayList<>();
		for (File f : listEntries()) {
			// The archive folder is recognised ignoring case and is never listed as a project.
			if (f.isDirectory() && !ARCHIVE_FOLDER.equalsIgnoreCase(f.getName())) {
				list.add(new DataWorkspace(f, this));
			}
		}
		return list;
	}

	@Override
	public Workspace createWorkspace(String name) {
		// Blank names and names already in use by a project folder or an archived zip are refused.
		if (name == null || name.isBlank() || containsName(name)) {
			return null;
		}
		File folder = new File(getDirectory(), name);
		// If mkdirs fails, no project is returned.
		return folder.mkdirs() ? new DataWorkspace(folder, this) : null;
	}

	@Override
	public Workspace findProject(String name) {
		return getWorkspaces().stream().filter(w -> w.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public boolean containsName(String name) {
		// "Proj" counts as taken when a folder with that name exists or the archive holds
		// "Proj.zip", ignoring case.
		return super.containsName(name) || getArchivedProjects().stream().anyMatch(a -> a.getName().equalsIgnoreCase(name));
	}

	private File archiveFolder() {
		return new File(getDirectory(), ARCHIVE_FOLDER);
	}

	@Override
	public List<ProjectFolder> getArchivedProjects() {
		List<ProjectFolder> list = new ArrayList<>();
		// listFiles returns null when the archive folder does not exist yet, which yields an empty
		// list.
		File[] files = archiveFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		if (files != null) {
			for (File f : files) {
				list.add(new ArchivedProject(f, this));
			}
		}
		list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return list;
	}

	@Override
	public ProjectFolder archive(Workspace project) {
		File zip = new File(archiveFolder(), project.getName() + ".zip");
		// An existing zip of the same name stops the archive, and the project is left untouched.
		if (zip.exists()) {
			return null;
		}
		try {
			FileUtils.forceMkdir(archiveFolder());
			ProjectArchive.pack(project.getFile(), zip);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			// A partly written zip is removed and the project folder is kept.
			FileUtils.deleteQuietly(zip);
			return null;
		}
		// The project folder is removed only after the zip has been written completely.
		project.delete();
		return new ArchivedProject(zip, this);
	}

	@Override
	public Workspace createChild(String name, File archive) {
		// Unlike createWorkspace, this checks only the entries on disk, not the names of archived
		// projects.
		if (name == null || name.isBlank() || super.containsName(name)) {
			return null;
		}
		File folder = new File(getDirectory(), name);
		try {
			ProjectArchive.unpack(archive, folder);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			// A failed unpack leaves no half-filled project folder behind.
			FileUtils.deleteQuietly(folder);
			return null;
		}
		return new DataWorkspace(folder, this);
	}

	@Override
	public boolean export(Workspace project, File archive) {
		try {
			// The project stays in place, and an existing file at the target path is truncated by
			// pack.
			ProjectArchive.pack(project.getFile(), archive);
			return true;
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return false;
		}
	}

	@Override
	protected SecretStore wrap(File file) {
		// Folders become projects, and anything else falls back to FolderStore's wrapping.
		return file.isDirectory() ? new DataWorkspace(file, this) : super.wrap(file);
	}
}
