package com.solrirel.floatinglicense2;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface LicenseApi {
    LicenseStatus createRequest(boolean forceRebuild);
    void logMessage(String message);
    boolean isValid();
    boolean checkCredential(LicenseFeature feature);
    void setCredential(LicenseFeature feature);
    OperationResult getStatus();
    String resolveValue(String value);
    void reset();
    void setCredentials(String user, String password) throws CredentialException;
}
