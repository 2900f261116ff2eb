/*
 * Declares the operations the application uses to check a license, query granted features, receive
 * license messages, release a seat and read or write license properties, as implemented by
 * FloatingLicenseHandler.
 */
package com.solrirel.integrity6;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.LicensingException;

interface LicenseListener {

    LicenseStatus checkLicense(boolean silentWhenInvalid);

    void onLicenseMessage(String message);

    boolean isFloatingEnabled();

    boolean hasFeature(LicenseFeature feature);

    void onFeatureChanged(LicenseFeature feature);

    OperationResult getSessionInfo();

    String fetchProperty(String name);

    void releaseSeat();

    void setProperty(String name, String value) throws LicensingException;
}
