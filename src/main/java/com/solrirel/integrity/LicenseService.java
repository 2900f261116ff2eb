/*
 * Contract for a license-related service: feature support checks and registration, translation of
 * identifiers, a read-only flag, clearing, and adding key-value entries.
 */
package com.solrirel.integrity;

import com.solrirel.api.server.OperationResult;
import com.solrirel.integrity.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface LicenseService {

	public abstract LicenseStatus createOption(boolean value);

	public abstract void setTitle(String title);

	public abstract boolean isReadOnly();

	public abstract boolean isSupported(LicenseFeature licenseFeature);

	public abstract void addItem(LicenseFeature licenseFeature);

	public abstract OperationResult getTarget();

	public abstract String translate(String id);

	public abstract void clear();

	/**
	 * Implementations may reject an entry by throwing LicenseException, which callers must handle.
	 */
	public abstract void addEntry(String key, String value) throws LicenseException;

}
