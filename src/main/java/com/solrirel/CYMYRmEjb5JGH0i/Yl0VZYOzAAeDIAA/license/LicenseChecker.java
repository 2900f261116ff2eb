/*
 * Package-private contract for a license checker, implemented here by FloatingLicenseCheck. It
 * covers validation, feature queries, releasing the license, and key or feature revocation, which
 * an implementation may not support.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseServiceException;
import com.solrirel.license.LicenseStatus;

interface LicenseChecker {

    /**
     * When immediateCheck is true, an implementation may return a failed status without notifying
     * its listener.
     */
    LicenseStatus toResult(boolean immediateCheck);

    void onError(String error);

    boolean isAvailable();

    boolean hasFeature(LicenseFeature feature);

    /**
     * Method to release active license.
     */
    void releaseLicense();

    void revokeFeature(LicenseFeature feature);

    OperationResult checkServer();

    String lookupKey(String email);

    void revokeFeature(String key, String hwid) throws LicenseServiceException;

}
