package com.solrirel.integrity.verify;

/**
 * A file inside a project (model, data file, report, image...). Its project is {@link #getConfig()}.
 */
public interface Attachment extends SecretStore, SettingsProvider {

	/** The extension of the file name, without the dot. */
	String getExtension();

	/** The extension a copy of this file gets. */
	String getCopySuffix();

	/**
	 * Copies the file (and what belongs to it) into the given project under the given name.
	 * Returns the copy, or <code>null</code> when it could not be made.
	 */
	Attachment copyTo(Workspace workspace, String name);

}
