/*
 * Model file whose editor type is looked up, on every call, from its extension among the
 * SemModelType values. Its settings are read and written through SettingsStore, keyed by the file.
 */
package com.solrirel.licensing.client2.impl;

import java.io.File;
import java.util.Arrays;

import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.crypto.SettingsStore;
import com.solrirel.integrity.verify.ProjectDocument;

/**
 * A model file; its type follows from its extension, its settings are stored beside it.
 */
public class ModelFile extends ProjectFile implements ProjectDocument {

	ModelFile(File file, DataWorkspace project) {
		super(file, project);
	}

	/** The model type whose files have this extension, or <code>null</code>. */
	static SemModelType typeOf(String extension) {
		// The first model type whose extension matches, ignoring case, wins.
		// DataWorkspace.attachment also uses a null result here to decide that a file is not a
		// model file.
		return Arrays.stream(SemModelType.values()).filter(t -> t.getFileExtension().equalsIgnoreCase(extension))
				.findFirst().orElse(null);
	}

	@Override
	public SemModelType getEditorType() {
		// For files made by attachment() this is non-null, because the same lookup chose ModelFile
		// in the first place.
		return typeOf(getExtension());
	}

	@Override
	public ModelFileSettings getSettings() {
		return SettingsStore.loadPreferences(getFile());
	}

	@Override
	public void setSettings(ModelFileSettings settings) {
		SettingsStore.savePreferences(getFile(), settings);
	}
}
