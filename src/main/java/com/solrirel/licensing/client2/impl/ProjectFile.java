/*
 * Base class for every file in a project. It keeps the DataWorkspace it belongs to, copies only
 * into another DataWorkspace, and on delete removes the images stored for it first. Identity is
 * the file path.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.LicenseFileBase;

/**
 * A file in a project.
 */
public class ProjectFile extends LicenseFileBase implements Attachment {

	private final DataWorkspace project;

	ProjectFile(File file, DataWorkspace project) {
		super(file, project);
		this.project = project;
	}

	@Override
	public Workspace getConfig() {
		return project;
	}

	@Override
	public String getExtension() {
		// The extension has no dot, and is "" when the name has none.
		return FilenameUtils.getExtension(getName());
	}

	@Override
	public String getCopySuffix() {
		return getExtension();
	}

	@Override
	public Attachment copyTo(Workspace workspace, String name) {
		// Copying fails with null when the target is not a folder-based project or the name is
		// already taken.
		if (!(workspace instanceof DataWorkspace) || workspace.exists(name)) {
			return null;
		}
		DataWorkspace target = (DataWorkspace) workspace;
		File copy = copyFile(target.getDirectory(), name);
		// The copy is looked up again so that the result has the type attachment() picks for the
		// new name within the target project.
		return copy == null ? null : target.getItem(name);
	}

	/** Also removes the images that hang off the file. */
	@Override
	public boolean delete() {
		// The images are removed first, even if deleting the file itself then fails.
		project.deleteChildren(this);
		return super.delete();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by file path, consistent with hashCode.
		return obj instanceof ProjectFile && ((ProjectFile) obj).getFile().equals(getFile());
	}

	@Override
	public int hashCode() {
		return getFile().hashCode();
	}
}
