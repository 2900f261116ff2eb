package com.solrirel.licensing.client;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.SettingException;

/**
 * Provides functionalities needed for different implementations of the license
 * control.
 */
interface LicenseListener {

    /**
     * Forces the listener to validate the license.
     *
     * @return the status of the current license.
     */
    public LicenseStatus validateLicense(boolean isInteractive);

    /**
     * Notifies the handler a license server changed.
     */
    public void onServerUpdate(String licenseServer);

    /**
     * Checks if the implementation supports floating license functionality.
     */
    public boolean supportsFloatingLicense();

    /**
     * Checks if a particular feature is active or not.
     */
    public boolean hasFeature(LicenseFeature feature);

    /**
     * Used with feature notifications. Notice, the Floating license
     * implementation does not support this.
     */
    public void notifyFeature(LicenseFeature feature);

    /**
     * Releases the already occupied slot, if available.
     */
    public OperationResult releaseSlot();

    /**
     * Looks up a custom setting value, identified by the key.
     */
    public String getCustomSetting(String key);

    /**
     * Releases a floating license.
     */
    public void releaseLicense();

    /**
     * Stores a provided value in a custom setting, identified by the key.
     */
    public void setCustomSetting(String key, String value) throws SettingException;

}
