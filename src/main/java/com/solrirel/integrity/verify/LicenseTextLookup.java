package com.solrirel.integrity.verify;

public interface LicenseTextLookup {
	/**
	 * Returns the IndexKey for the given path.
	 */
	IndexKey lookup(String path);
}
