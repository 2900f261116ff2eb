package com.solrirel.license4;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;

interface AppMain {
    LicenseStatus getLicenseResult(boolean dontAskForLicense);

    void onConnectionLost(String reason);

    boolean isFloatingLicense();

    boolean isFeatureEnabled(LicenseFeature feature);

    void onFeatureRevoked(LicenseFeature feature);

    OperationResult releaseAndGetServerStatus();

    String getStringValue(String key);

    void onShutdown();

    void setProperty(String key, String value) throws LicensePropertyException;
}
