/*
 * Data file of a project that holds no state beyond its path. Every settings or case-count call
 * goes to SettingsStore anew, keyed by this file.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;

import com.solrirel.api.resources.OkFileContent;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.crypto.SettingsStore;
import com.solrirel.integrity.verify.AppSettingsProvider;

/**
 * A data file (txt, csv); its import settings and case counts are stored beside it.
 */
public class DataFile extends ProjectFile implements AppSettingsProvider {

	DataFile(File file, DataWorkspace project) {
		super(file, project);
	}

	@Override
	public OkFileContent getResources() {
		return SettingsStore.loadCaseStats(getFile());
	}

	@Override
	public AppSettings getSettings() {
		return SettingsStore.loadAppSettings(getFile());
	}

	@Override
	public void setSettings(AppSettings settings) {
		// The settings are written through SettingsStore, keyed by this file, and are not cached
		// in this object.
		SettingsStore.saveAppSettings(getFile(), settings);
	}
}
