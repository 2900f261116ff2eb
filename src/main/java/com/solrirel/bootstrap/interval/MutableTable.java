/*
 * Declares a package-private contract for a table that holds license features, a name and string
 * key-value entries, and reports a license status and server result.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface MutableTable {
    LicenseStatus toggleFlag(boolean flag);
    void setName(String name);
    boolean isEmpty();
    boolean containsItem(LicenseFeature item);
    void addItem(LicenseFeature item);
    com.solrirel.api.server.OperationResult getServer();
    String resolveName(String name);
    void clear();
    /**
     * Of all these methods, only this one declares the checked LicenseException, so callers must
     * handle or propagate it.
     */
    void putEntry(String key, String value) throws LicenseException;
}
