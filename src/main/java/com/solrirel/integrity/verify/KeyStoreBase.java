/*
 * Common contract for workspace items on disk: a name, the File behind it, renaming and deletion.
 * Renaming and deleting also cover files that belong to the item, and delete returns a boolean.
 */
package com.solrirel.integrity.verify;

import java.io.File;

/**
 * Anything stored in the workspace on disk: a project folder or a file in it.
 */
public interface KeyStoreBase {

	/** The name on disk (a file's name includes its extension). */
	String getName();

	/** Renames the item on disk; files beside it that belong to it are renamed with it. */
	void setName(String name);

	File getFile();

	/** Removes the item (and what belongs to it) from disk. */
	boolean delete();

}
