/*
 * Declares a FileStore view of one workspace. It gives a root folder, lookup and listing of items,
 * documents, sessions and types, child stores made or imported under an item, a health check, and
 * a session opener.
 */
package com.solrirel.integrity.verify;

import java.io.File;
import java.util.List;

import com.solrirel.workspace.impl.ResourceCopier;

public interface Workspace extends FileStore {

	public ProjectFolder getRootFolder();

	/** Answer <code>true</code> if project item included */
	boolean containsItem(String projectID);

	Attachment getItem(String projectID);

	List<AppSettingsProvider> listTypes();

	List<ProjectSession> listSessions();

	List<Attachment> listItems();

	ProjectDocument getDocument(String name);

	List<ProjectDocument> listDocuments();

	List<LicenseStore> listChildren(Attachment projectItem);

	/**
	 * Unlike importChild, which builds the child from an existing file, this makes the child from
	 * an ID alone.
	 */
	LicenseStore createChild(Attachment projectItem, String childId);

	LicenseStore importChild(Attachment projectItem, File includeFile);

	boolean isOk();

	/**
	 * The session is opened for the given document, with selectedId naming what is selected in it.
	 */
	ProjectSession openSession(ProjectDocument projectItem, String selectedId);

	/** Copies whole projects into this project's workspace. */
	ResourceCopier getCopier();

}
