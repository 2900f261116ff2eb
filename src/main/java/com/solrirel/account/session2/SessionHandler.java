/*
 * Declares what a session implementation in this package must provide: it loads license status,
 * optionally forced, sets and checks license features, stores a token, clears the session,
 * resolves a value for a locale tag, and reports login state and the last operation result.
 */
package com.solrirel.account.session2;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Package-private, so only types in com.solrirel.account.session2 can name or implement this
 * interface.
 */
interface SessionHandler {
    /**
     * This is the only method here that declares a checked exception, so callers must catch or
     * rethrow LicenseException.
     */
    void setFeatureValue(String key, String data)
            throws LicenseException;

    LicenseStatus fetchLicense(boolean force);

    void clearSession();

    String resolve(String localeTag);

    boolean hasFeature(LicenseFeature feature);

    void setFeature(LicenseFeature feature);

    OperationResult getOperationResult();

    void setToken(String token);

    boolean isLoggedIn();
}
