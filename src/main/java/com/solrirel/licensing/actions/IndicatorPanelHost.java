/*
 * Declares the license operations: reading or refreshing the status, setting or activating a key,
 * checking single features, lookups and reading the last operation result. Activation may throw
 * LicenseException.
 */
package com.solrirel.licensing.actions;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Access to the license state and the licensed features.
 */
interface IndicatorPanelHost {

    LicenseStatus getLicenseStatus(boolean refresh);

    void setLicenseKey(String key);

    boolean hasLicense();

    boolean isLicensed(LicenseFeature feature);

    void checkFeature(LicenseFeature feature);

    OperationResult getLastResult();

    String lookup(String key);

    void refresh();

    void activate(String key, String user) throws LicenseException;
}
