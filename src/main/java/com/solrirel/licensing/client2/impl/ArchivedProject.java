/*
 * Presents a zip in the archive folder as a project folder. The project name is the zip's base
 * name, and renaming adds ".zip" back, so "Proj" and "Proj.zip" map onto each other.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.licensing.client2.LicenseFileBase;
import com.solrirel.resources.core.Project;

/**
 * An archived project: a zip file in the workspace's archive folder, named like the project.
 */
public class ArchivedProject extends LicenseFileBase implements ProjectFolder {

	private final Project workspace;

	ArchivedProject(File file, Project workspace) {
		super(file, workspace);
		this.workspace = workspace;
	}

	/** The name of the project it holds. */
	@Override
	public String getName() {
		// "Proj.zip" yields "Proj", which RootWorkspace and DataWorkspace compare
		// case-insensitively.
		return FilenameUtils.getBaseName(getFile().getName());
	}

	@Override
	public void setName(String name) {
		super.setName(name + ".zip");
	}

	@Override
	public Project getParent() {
		return workspace;
	}

	@Override
	public File getData() {
		// The data of an archived project is the zip file itself.
		return getFile();
	}
}
