/*
 * Declares the licensing contract: validation, feature checks and release, floating-seat release,
 * and license property reads and writes.
 */
package com.solrirel.diagram.core;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;

interface AppEntry {

	/**
	 * ApplicationEntry treats the flag as silent, which returns failed checks without notifying
	 * its listener.
	 */
	public LicenseStatus checkLicense(boolean b);

	public void onMessage(String obj);

	public boolean isFloating();

	public boolean isFeatureGranted(LicenseFeature feature);

	public void onFeatureReleased(LicenseFeature feature);

	public OperationResult releaseFloating();

	public String readProperty(String key);

	public void releaseLicense();

	public void writeProperty(String key, String value) throws PropertyException;

}
