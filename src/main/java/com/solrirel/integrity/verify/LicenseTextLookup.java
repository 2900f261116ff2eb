package com.solrirel.integrity.verify;

import com.solrirel.resources.core.Project;

public interface LicenseTextLookup {
	/**
	 * Returns the workspace for the given path.
	 */
	Project lookup(String path);
}
