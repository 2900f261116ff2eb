package com.solrirel.integrity.verify;

import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.ModelFileSettings;

/** 
 * Project document with an editor type and model settings.
 */
public interface ProjectDocument extends Attachment, ProjectEntry {
	
	/**
	 * The editor type is read-only; only the settings can be replaced.
	 */
	SemModelType getEditorType();
	
	ModelFileSettings getSettings();
	
	void setSettings(ModelFileSettings settings);

}
