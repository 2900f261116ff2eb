/*
 * Declares the licensing contract: activation and login by user name, validation and refresh from
 * an AccountRequest, per-feature checks and consumption, provider switching, lifecycle hooks and
 * dialog display, with results reported as LicenseStatus values.
 */
package com.solrirel.license;

import javafx.beans.property.BooleanProperty;

import com.solrirel.api.server.AccountRequest;

/**
 * Holds license state, per-feature flags and the licence dialog's operations; the program reaches
 * it through RandomServiceProvider.pickRandom().
 */
public interface RecordRegistry {

    boolean isAllowed(LicenseFeature feature);

    void activateLicense(String user);

    void activateServerKey(String user);

    void loginAndActivate(String user);

    void resetPassword();

    void validateLicense(AccountRequest request);

    void refreshLicense(AccountRequest request);

    void refreshLicenseState();

    LicenseStatus fetchLicenseState();

    boolean hasValidLicense();

    /**
     * This is the only method here that declares a thrown exception, so callers must handle or
     * propagate ProviderException.
     */
    void storeCredentials(String user, String password) throws ProviderException;

    String getLicenseInfo(String info);

    void revertToDefaultProvider();

    void resetToNoneProvider();

    /**
     * Returning a JavaFX BooleanProperty lets UI code bind to or observe a feature's state.
     */
    BooleanProperty getFeatureProperty(LicenseFeature feature);

    void initialize();

    void shutdown();

    void consume(LicenseFeature feature);

    void applyLicenseKey(String user);

    void useLicenseServer(String user);

    LicenseStatus getLicenseState();

    void showCurrentLicense();

    /**
     * RecordItem implements LicenseStatus, so a built RecordItem can be passed here.
     */
    void openDialog(LicenseStatus state);
}
