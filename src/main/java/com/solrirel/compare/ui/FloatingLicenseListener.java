/*
 * Contract between the license check and its callers: validating the license, reacting to server
 * failures, querying granted features and managing the floating seat.
 */
package com.solrirel.compare.ui;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface FloatingLicenseListener {

	/**
	 * Validates the license and returns the resulting status
	 */
	LicenseStatus checkLicense(boolean autoUpdate);


	void onServerFailure(String message);

	boolean isFloatingLicense();

	/**
	 * Reports whether the current license grants the given feature.
	 */
	boolean isClientAllowed(LicenseFeature feature);

	void onClientRejected(LicenseFeature feature);

	OperationResult getFloatingStatus();

	String getProperty(String string);

	void releaseSeat();

	void setParameter(String string, String string2) throws LicenseCheckException;

}
