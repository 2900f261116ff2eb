/*
 * Declares operations for producing a license status, checking validity and features, translating
 * text, resetting and setting parameters; only setParameter declares a checked exception.
 */
package com.solrirel.integrity.check;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Package-private, so only types in this package can use it.
 */
interface LicenseHandler {
	
	LicenseStatus createMatrix(boolean writeResult);

	void setName(String name);

	boolean isValid();

	boolean hasFeature(LicenseFeature openSourceGrouping);

	void addFeature(LicenseFeature licensedUntil);

	OperationResult getResult();

	String translate(String permit_conditions__by);

	void reset();

	void setParameter(String copyright, String string) throws LicenseException;

}
