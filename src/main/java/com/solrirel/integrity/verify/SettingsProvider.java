package com.solrirel.integrity.verify;

public interface SettingsProvider {

	Workspace getConfig();
	
}
