/*
 * Declares the license operations the client uses: running a license check with a warning option,
 * reacting to license errors, querying and releasing features, reporting status, reading and
 * setting properties, and giving up a floating seat.
 */
package com.solrirel.app.client.core.license;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;

interface AppEntry {

    LicenseStatus checkLicense(boolean loadFrameOnWarning);

    void onLicenseError(String message);

    boolean isOnlineCheckEnabled();

    boolean hasFeature(LicenseFeature licFeature);

    void onFeatureReleased(LicenseFeature licFeature);

    OperationResult getStatusResponse();

    String getProperty(String name);

    void releaseFloatingSeat();

    void onPropertySet(String name, String value) throws PropertyException;
}
