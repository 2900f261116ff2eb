/*
 * Copies a workspace folder into the target Project's directory under a new name, then looks the
 * copy up there by that name.
 */
package com.solrirel.workspace.impl;

import java.io.File;

import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.FolderStore;
import com.solrirel.resources.core.Project;

/**
 * Copies whole projects within their workspace.
 */
public class ResourceCopier {

	private final Project target;

	public ResourceCopier(Project target) {
		this.target = target;
	}

	/**
	 * Copies the project with all its files into the workspace under a new name. Returns the
	 * copy, or <code>null</code> when the name is taken or the copy failed.
	 */
	public Workspace copyInto(String name, Workspace source) {
		// Only FolderStore sources can be copied. A null or taken name, or any other kind of
		// source, yields null without touching the disk.
		if (name == null || target.containsName(name) || !(source instanceof FolderStore)) {
			return null;
		}
		File copy = ((FolderStore) source).copyFolder(target.getDirectory(), name);
		return copy == null ? null : target.findProject(name);
	}
}
