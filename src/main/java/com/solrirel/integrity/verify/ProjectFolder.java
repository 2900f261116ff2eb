package com.solrirel.integrity.verify;

import java.io.File;

import com.solrirel.resources.core.Project;

/** 
 * Folder in the project.
 */
public interface ProjectFolder extends SecretStore {

	/** The workspace the archived project belongs to. */
	Project getParent();

	/** The project archive (zip file) that holds the project's files. */
	File getData();

}
