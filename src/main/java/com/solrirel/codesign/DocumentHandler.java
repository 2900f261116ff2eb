package com.solrirel.codesign;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * A handler for document-related license actions.
 */
interface DocumentHandler {
	/**
	 * Returns the license status for a new document.
	 * @param first Whether this is the first request.
	 */
	public LicenseStatus newDocument(boolean first);

	/**
	 * Returns true if the handler is enabled.
	 */
	public boolean isEnabled();

	/**
	 * Returns true if the given feature can be opened.
	 * @param feature The feature to check.
	 */
	boolean canOpen(LicenseFeature feature);

	/**
	 * Returns the status of the document.
	 */
	public OperationResult getStatus();

	/**
	 * Resolves the given signature.
	 */
	public String resolve(String signature);

	/**
	 * Registers the given values.
	 * @throws LicenseException If the registration fails.
	 */
	public void register(String key, String value) throws LicenseException;

	/**
	 * Activates the given feature.
	 * @param feature The feature to activate.
	 */
	public void activate(LicenseFeature feature);

	/**
	 * Flushes pending data.
	 */
	public void flush();


	public void reportError(String s);
}
