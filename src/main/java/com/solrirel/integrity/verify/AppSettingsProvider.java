/*
 * Describes a project entry that gives access to its resources, holds replaceable app settings and
 * reports the text encoding of its file.
 */
package com.solrirel.integrity.verify;

import com.solrirel.api.resources.OkFileContent;
import com.solrirel.api.settings.AppSettings;

import com.solrirel.util.core.io.TextFiles;

import java.nio.charset.Charset;
import java.util.Set;

/**
 * App settings abstraction.
 */
public interface AppSettingsProvider extends Attachment, ProjectEntry {

	Set<String> ALLOWED_EXTENSIONS = Set.of("txt", "csv");

	OkFileContent getResources();

	AppSettings getSettings();

	void setSettings(AppSettings settings);

	/** The encoding of the file's text. */
	default Charset getCharset() {
		// The charset is detected again from the file on every call and is not cached.
		return TextFiles.detectCharset(getFile());
	}

}
