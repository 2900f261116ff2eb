/*
 * Defines the operations a floating-license handler provides: checking and rechecking a license,
 * reacting to server errors, answering feature queries, releasing seats, translating text and
 * rejecting with an error.
 */
package com.solrirel.license.floating3;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseOperationException;

interface FloatingLicenseCallback {

	LicenseStatus checkLicense(boolean force);

	void onServerError(final String message);

	boolean isFloatingLicense();

	boolean isFeatureAllowed(LicenseFeature feature);

	void onFeatureReleased(LicenseFeature feature);

	OperationResult releaseLicenseStatus();

	String translate(String text);

	void releaseSeat();

	void rejectWithError(String title, String message) throws LicenseOperationException;

}
