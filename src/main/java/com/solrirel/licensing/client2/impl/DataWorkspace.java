/*
 * Project folder whose regular files become typed items through attachment(), chosen by extension.
 * All lookups rebuild that list on each call, filter it case-insensitively and take the first
 * match, or null. Images attached to an item live under .attachments/<item name>, which
 * listChildren, createChild, importChild and deleteChildren all reach through childrenFolder. Two
 * instances are equal when they share a directory.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.LicenseStore;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.integrity.verify.SecretStore;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.FolderStore;
import com.solrirel.licensing.client2.SettingsFile;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.resources.core.Project;
import com.solrirel.workspace.impl.ResourceCopier;

/**
 * A project: a folder of the workspace with model files, data files and reports. Images that hang
 * off a file lie in the hidden folder ".attachments/&lt;file name&gt;".
 */
public class DataWorkspace extends FolderStore implements Workspace {

	private static final String CHILDREN_FOLDER = ".attachments";

	private final Project workspace;

	public DataWorkspace(File directory, Project workspace) {
		super(directory, workspace);
		this.workspace = workspace;
	}

	public Project getProject() {
		return workspace;
	}

	@Override
	public ProjectFolder getRootFolder() {
		// The root folder is the archived project whose name matches this project's name, ignoring
		// case, or null if there is none.
		return workspace.getArchivedProjects().stream().filter(a -> a.getName().equalsIgnoreCase(getName()))
				.findFirst().orElse(null);
	}

	@Override
	public boolean containsItem(String projectID) {
		return getItem(projectID) != null;
	}

	@Override
	public Attachment getItem(String projectID) {
		return listItems().stream().filter(a -> a.getName().equalsIgnoreCase(projectID)).findFirst().orElse(null);
	}

	@Override
	public List<AppSettingsProvider> listTypes() {
		// DataFile is the class made by attachment() that implements AppSettingsProvider.
		return listItems().stream().filter(AppSettingsProvider.class::isInstance).map(AppSettingsProvider.class::cast)
				.collect(Collectors.toList());
	}

	@Override
	public List<ProjectSession> listSessions() {
		return listItems().stream().filter(ProjectSession.class::isInstance).map(ProjectSession.class::cast)
				.collect(Collectors.toList());
	}

	@Override
	public List<Attachment> listItems() {
		List<Attachment> list = new ArrayList<>();
		for (File f : listEntries()) {
			// Subfolders such as .attachments are skipped, so they never show up as items.
			if (f.isFile()) {
				list.add(attachment(f));
			}
		}
		return list;
	}

	@Override
	public ProjectDocument getDocument(String name) {
		return listDocuments().stream().filter(d -> d.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public List<ProjectDocument> listDocuments() {
		return listItems().stream().filter(ProjectDocument.class::isInstance).map(ProjectDocument.class::cast)
				.collect(Collectors.toList());
	}

	private File childrenFolder(Attachment projectItem) {
		// The image folder is keyed by the item's name, so renaming an item leaves its images
		// under the old name.
		return new File(new File(getDirectory(), CHILDREN_FOLDER), projectItem.getName());
	}

	@Override
	public List<LicenseStore> listChildren(Attachment projectItem) {
		List<LicenseStore> list = new ArrayList<>();
		File[] files = childrenFolder(projectItem).listFiles(File::isFile);
		// listFiles returns null when the folder does not exist yet, which here yields an empty
		// list.
		if (files != null) {
			for (File f : files) {
				list.add(image(f));
			}
		}
		// listFiles gives no fixed order, so the images are sorted by id, ignoring case.
		list.sort((a, b) -> a.getId().compareToIgnoreCase(b.getId()));
		return list;
	}

	@Override
	public LicenseStore createChild(Attachment projectItem, String childId) {
		File folder = childrenFolder(projectItem);
		// The folder is made ahead of time; the image file itself is not created here.
		folder.mkdirs();
		return image(new File(folder, childId));
	}

	@Override
	public LicenseStore importChild(Attachment projectItem, File includeFile) {
		File folder = childrenFolder(projectItem);
		String base = FilenameUtils.getBaseName(includeFile.getName());
		String ext = FilenameUtils.getExtension(includeFile.getName());
		File target = new File(folder, includeFile.getName());
		// If "chart.png" exists, "chart_1.png" is tried, then "chart_2.png", until a free name is
		// found.
		for (int i = 1; target.exists(); i++) {
			target = new File(folder, String.format("%s_%s.%s", base, i, ext));
		}
		try {
			FileUtils.copyFile(includeFile, target);
			return image(target);
		} catch (IOException e) {
			ErrorReporter.logError(e);
			return null;
		}
	}

	/** Removes the images that hang off a file of the project. */
	void deleteChildren(Attachment projectItem) {
		// deleteQuietly removes the folder with its contents and raises nothing when it is
		// missing.
		FileUtils.deleteQuietly(childrenFolder(projectItem));
	}

	@Override
	public boolean isOk() {
		// Stays true only while the project folder exists on disk.
		return getDirectory().isDirectory();
	}

	/** The saved report of that name (the report file extension may be left out), or <code>null</code>. */
	@Override
	public ProjectSession openSession(ProjectDocument projectItem, String selectedId) {
		String ext = "." + SettingsFile.REPORT_FILE.getExtension();
		// "Run1" becomes "Run1.splsr", while "Run1.splsr" is kept as it is; the check is
		// case-sensitive.
		String name = selectedId.endsWith(ext) ? selectedId : selectedId + ext;
		return listSessions().stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public ResourceCopier getCopier() {
		return new ResourceCopier(workspace);
	}

	/** The file of this project as the kind of item its extension says. */
	Attachment attachment(File f) {
		// The extension is lowercased, so "DATA.CSV" counts as a csv data file.
		String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();
		// Order matters: data extensions win over the report extension, then model types; anything
		// else becomes a plain ProjectFile.
		if (AppSettingsProvider.ALLOWED_EXTENSIONS.contains(ext)) {
			return new DataFile(f, this);
		}
		if (SettingsFile.REPORT_FILE.getExtension().equals(ext)) {
			return new ReportFile(f, this);
		}
		if (ModelFile.typeOf(ext) != null) {
			return new ModelFile(f, this);
		}
		return new ProjectFile(f, this);
	}

	@Override
	protected SecretStore wrap(File file) {
		// Files become typed items, and anything else falls back to FolderStore's wrapping.
		return file.isFile() ? attachment(file) : super.wrap(file);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by directory, consistent with hashCode.
		return obj instanceof DataWorkspace && ((DataWorkspace) obj).getDirectory().equals(getDirectory());
	}

	@Override
	public int hashCode() {
		return getDirectory().hashCode();
	}
}
