package com.solrirel.licensecheck;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseServerException;
import com.solrirel.license.LicenseStatus;

interface LicenseService {

    LicenseStatus checkLicense(boolean background);

    boolean isServerEnabled();

    boolean isClientAllowed(LicenseFeature feature);
    void onClientRegistered(LicenseFeature feature);

    OperationResult releaseFloatingLicense();

    String unsupported(String license);

    void onServerError(String message);

    void refreshLicense();

    void reportError(String errMsg, String exceptionDescription) throws LicenseServerException;
}
