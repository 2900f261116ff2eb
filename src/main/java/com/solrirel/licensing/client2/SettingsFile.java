/*
 * Pairs each companion-file kind and the report type with its extension. The extension is stored
 * without a dot, so callers such as DataWorkspace prepend "." themselves.
 */
package com.solrirel.licensing.client2;

/**
 * Files stored beside a workspace file (its path plus the extension), and the report file type.
 */
public enum SettingsFile {
	SETTINGS("settings"),
	LEGACY_SETTINGS("xml"),
	OK("ok"),
	REPORT_FILE("splsr");

	/** The files stored beside another file. */
	public static final SettingsFile[] SIDECARS = { SETTINGS, LEGACY_SETTINGS, OK };

	private final String extension;

	SettingsFile(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
