package com.solrirel.integrity.verify;

import com.solrirel.api.resources.AppResources;
import com.solrirel.api.settings.AppSettings;

import java.util.Set;

/**
 * App settings abstraction.
 */
public interface AppSettingsProvider extends Attachment, ProjectEntry {

	/**
	 * Set.of is immutable and case-sensitive; contains(null) throws NullPointerException.
	 */
	Set<String> ALLOWED_EXTENSIONS = Set.of("txt", "csv");

	AppResources getResources();

	AppSettings getSettings();

	void setSettings(AppSettings settings);

}
