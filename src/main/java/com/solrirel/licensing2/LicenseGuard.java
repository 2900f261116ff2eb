package com.solrirel.licensing2;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface LicenseGuard {

    LicenseStatus createSession(boolean activateFromVault);

    void reject(String message);

    boolean isEnabled();

    boolean isAllowed(LicenseFeature feature);

    void enforce(LicenseFeature feature);

    OperationResult createResponse();

    String decode(String encodedPayload);

    void onShutdown();

    void enforce(String vaultToken, String vaultSecret) throws LicenseException;
}
