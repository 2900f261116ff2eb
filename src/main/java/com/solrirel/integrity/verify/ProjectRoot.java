/*
 * Declares a FileStore that maps a Workspace to its ProjectFolder and lists every such folder.
 */
package com.solrirel.integrity.verify;

import java.util.List;

public interface ProjectRoot extends FileStore {

	ProjectFolder getFolderOf(Workspace workspace);

	List<ProjectFolder> listFolders();

}
