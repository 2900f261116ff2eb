/*
 * Operations the handler exposes inside the package: validating, releasing a slot, querying
 * features and properties, and reacting to server messages.
 */
package com.solrirel.license5;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;

interface FloatingLicenseListener {
    
    /**
     * In the handler, quiet keeps failed results from reaching the callback.
     */
    LicenseStatus validate(boolean quiet);

    void onMessage(String message);

    boolean isFloatingLicense();

    boolean isFeatureAllowed(LicenseFeature feature);

    void onFeatureReleased(LicenseFeature feature);

    OperationResult releaseSlot();

    String getProperty(String key);
    
    void releaseFloatingLicense();

    void setProperty(String key, String value) throws PropertyException;

}
