package com.solrirel.integrity5;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface LicenseContext {

    LicenseStatus getLicenseStatus(boolean reset);

    void setLicenseKey(String key);

    boolean isLicensed();

    boolean isFeatureEnabled(LicenseFeature feature);

    void enableFeature(LicenseFeature feature);

    OperationResult getResourceSource();

    String translate(String key);

    void clearLicense();

    void activate(String feature, String countryCode) throws LicenseException;
}
