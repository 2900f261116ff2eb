/*
 * Declares the contract a floating-license client fulfils: validating and releasing a seat,
 * checking granted features, and receiving callbacks for validation, feature and server errors.
 */
package com.solrirel.integrity.license.client.floating;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface AppEntry {
	LicenseStatus validate(boolean check);

	void onValidationError(String errorMessage);

	boolean isFloatingSupported();

	boolean hasFeature(LicenseFeature customer);

	void onFeatureDenied(LicenseFeature customer);

	OperationResult release();

	String convertString(String hex);

	void releaseSeat();

	void onServerError(String errorCode, String errorMessage) throws LicenseCheckException;
}
