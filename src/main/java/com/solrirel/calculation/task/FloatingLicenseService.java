/*
 * Declares the operations the task package uses to check a floating license, react to server and
 * configuration errors, query granted features and release the held seat, as
 * FloatingLicenseChecker implements them.
 */
package com.solrirel.calculation.task;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseOperationException;
import com.solrirel.license.LicenseStatus;

interface FloatingLicenseService {

    LicenseStatus checkLicense(boolean switchOnSuccess);

    void onServerError(String message);

    boolean supportsFloating();

    boolean isFeatureAllowed(LicenseFeature feature);

    void onFeatureRevoked(LicenseFeature feature);

    OperationResult getSessionStatus();

    String readSetting(String key);

    void releaseSeat();

    void onConfigError(String key, String value) throws LicenseOperationException;
}
