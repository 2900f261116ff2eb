package com.solrirel.api.server;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;

interface LicenseCheckHandler {

	LicenseStatus checkLicense(boolean isButtonPress);
	OperationResult releaseLicenseResult();
	void releaseLicense();
	boolean usesFloatingLicense();
	void onLicenseServerChanged(String licenseServer);
	boolean isFeatureActive(LicenseFeature feature);
	void onClientRejected(LicenseFeature feature);
	String resolveProperty(String propertyName);
	void setLicenseProperty(String name, String value) throws LicensePropertyException;
	
}
