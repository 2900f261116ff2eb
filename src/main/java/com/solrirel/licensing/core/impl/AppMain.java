package com.solrirel.licensing.core.impl;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface AppMain {

	LicenseStatus checkStatus(boolean quiet);

	void onFailure(String message);

	boolean isFloatingLicense();

	boolean hasFeature(LicenseFeature feature);

	void onFeatureChanged(LicenseFeature feature);

	OperationResult release();

	String resolve(String line);

	void onRelease();

	void check(String string, String string2) throws LicenseCheckException;

}
