/*
 * Runs the license lifecycle for the application. User actions such as key activation, email
 * login, password reset, registration, switching to a license server or dropping licensing each
 * run on a new background thread. Each one shows progress in the license dialog, calls the remote
 * API client, and on success passes a license key to applyLicenseKey. The active
 * LicenseCheckListener is swapped when the license source changes, with checkIn called on the old
 * one first. Providers report back through applyLicense, which stores the current status, sets one
 * observable boolean per LicenseFeature and drives the dialog. Methods that use the provider
 * without a null check rely on initialize or a switching method having created it.
 */
package com.solrirel.ui.dialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.CustomerRequest;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.CredentialStoreException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.license.ui.LicenseDialog;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Implements RecordRegistry, so the rest of the application asks this object about features,
 * status and activation.
 */
public final class LicenseManager implements RecordRegistry {

    private ApiClient licenseApi;
    /**
     * Active license checker. It stays null until initialize or a switching method assigns it, and
     * it is replaced rather than reconfigured when the license source changes.
     */
    private LicenseCheckListener provider =null;
    /**
     * One property per LicenseFeature, all created in the constructor, so a lookup for a known
     * feature never returns null. Only updateFeatureProperties changes their values.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status stored by initialize or applyLicense; it is null before either has run.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker;

    /**
     * Creates the usage tracker, the API client and a false property for every feature. No
     * provider is chosen here.
     */
    public LicenseManager() {
        this.usageTracker = new UsageTracker();
        licenseApi = new ApiClient();
        featureProperties = new HashMap<>();
        // No need to initialize provider here since initialize() will handle it
        for (LicenseFeature feature : LicenseFeature.values())
            featureProperties.put(feature, new SimpleBooleanProperty());
    }


    /**
     * Returns false whenever no provider exists, so every feature stays locked before initialize.
     */
    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        return  provider != null && provider.isFeatureGranted(feature);
    }

    /**
     * Exchanges the entered key for a license key on a worker thread. A refusal shows the server
     * text as info, and an ApiException offers a retry that reruns this method with the same key.
     */
    @Override
    public final void activateKey(String key) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyActivationResponse keyActivation = licenseApi.activate(key,
                        AppEnvironment.getInstance().getProductId());
                if (keyActivation.isOk()) {
                    applyLicenseKey(keyActivation.getLicenseKey());
                } else {
                    dialog.showInfo(Translation.UNTRANSLATED(keyActivation.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> activateKey(key));
            }
        });
    }

    /**
     * Same flow as activateKey, but it queries checkStatus and shows a refusal as a warning
     * instead of info.
     */
    @Override
    public final void activateFloatingKey(String key) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyActivationResponse r = licenseApi.checkStatus(key,
                        AppEnvironment.getInstance().getProductId());
                if (r.isOk()) {
                    applyLicenseKey(r.getLicenseKey());
                } else {
                    dialog.showWarning(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> activateFloatingKey(key));
            }
        });
    }

    /**
     * Sends the stored license's key together with the email, so a current status is expected to
     * be present. A refusal reopens the email dialog prefilled with the address the server
     * returned.
     */
    @Override
    public final void activateByCredentials(String email) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseStatus currentLicense = getCurrentLicense();
                ActivationResponse r = licenseApi.fetchProduct(currentLicense.getLicenseKey(),
                        email, AppEnvironment.getInstance().getProductId());
                if (r.isOk()) {
                    applyLicenseKey(r.getLicenseKey());
                } else {
                    dialog.showEmailDialog(r.getEmail(), Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> activateByCredentials(email));
            }
        });
    }

    /**
     * Three outcomes: a finished reset yields a key to apply, a reset needing confirmation opens
     * the email dialog with no message, and anything else shows the server text as an error.
     */
    @Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseStatus currentLicense = getCurrentLicense();
                ResetResponse r = licenseApi.fetchIndicator(currentLicense.getLicenseKey(), AppEnvironment.getInstance().getProductId());
                if (r.isResetDone()) {
                    applyLicenseKey(r.getLicenseKey());
                } else if (r.isConfirmReset()) {
                    dialog.showEmailDialog(r.getEmail(), null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> resetPassword());
            }
        });
    }

    /**
     * A successful registration may come back without a key; then an info dialog with no text is
     * shown and nothing is applied.
     */
    @Override
    public final void activateWithRequest(CustomerRequest registrationRequest) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                UserResponse r = licenseApi.register(registrationRequest,
                        AppEnvironment.getInstance().getProductId());
                if (r.isOk()) {
                    if (r.getLicenseKey() != null) {
                        applyLicenseKey(r.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> activateWithRequest(registrationRequest));
            }
        });
    }

    /**
     * Same as activateWithRequest but through syncCustomer, and a keyless success shows a warning
     * instead of info.
     */
    @Override
    public final void activateWithRequestRetry(CustomerRequest crm) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                UserResponse r = licenseApi.syncCustomer(crm,
                        AppEnvironment.getInstance().getProductId());
                if (r.isOk()) {
                    if (r.getLicenseKey() != null) {
                        applyLicenseKey(r.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException ae) {
                dialog.showRetryDialog(ae.getRetryMessage(), () -> activateWithRequestRetry(crm));
            }
        });
    }

    /**
     * Makes the key-based checker the active one. An existing key checker is kept; any other kind
     * is checked in and then replaced.
     */
    private void ensureProvider() {
        if (!(provider instanceof KeyLicenseChecker)) {
            if (provider != null) provider.checkIn();
            provider = new KeyLicenseChecker(this::applyLicense);
        }
    }

    /**
     * Checks in the current provider and revalidates without forcing. The status returned here is
     * not stored by this method.
     */
    @Override
    public final void clearLicenseState() {
        runAsync(() -> {
            dialog.showProgress();
            provider.checkIn();
            provider.validateLicense(false);
        });
    }

    /**
     * Forces a validation by passing true and returns the provider's status directly; this method
     * does not itself write currentLicense.
     */
    @Override
    public final LicenseStatus refreshLicense() {
        return provider.validateLicense(true);
    }

    @Override
    public boolean isProviderReady() {
        return provider.isProviderReady();
    }

    /**
     * Credentials always go to a key-based checker, switching providers first if needed.
     */
    @Override
    public void storeCredentials(String email, String key) throws CredentialStoreException {
        ensureProvider();
        provider.storeCredentials(email, key);
    }

    /**
     * Also switches to the key-based checker before answering.
     */
    @Override
    public String getProviderInfo(String clientId) {
        ensureProvider();
        return provider.getProviderInfo(clientId);
    }

    /**
     * Switches away only after the provider releases its seat. It then installs the stub provider,
     * saves "no provider" in preferences and revalidates. On failure the current provider stays
     * active and the release message is shown.
     */
    @Override
    public void disableLicenseServer() {
        runAsync(() -> {
            dialog.showProgress();
            OperationResult releaseResult = provider.releaseSeat();
            if (releaseResult.isOk()) {
                provider.checkIn();
                provider = new StubProjectHandler(this::applyLicense);
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                clearLicenseState();
            } else {
                dialog.showOperationError(releaseResult.getMessage());
            }
        });
    }

    /**
     * Like disableLicenseServer but with no seat release, and it tolerates a missing provider.
     */
    @Override
    public void useNoLicenseProvider() {
        runAsync(() -> {
            dialog.showProgress();
            if (provider != null)
                provider.checkIn();
            provider = new StubProjectHandler(this::applyLicense);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            clearLicenseState();
        });
    }

    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    /**
     * Returns at once when licensing is disabled, which leaves provider null, every feature false
     * and this manager unregistered.
     */
    @Override
    public void initialize() {
        if (!AppEnvironment.getInstance().isLicensingEnabled())
            return;
        // Initialize provider
        if (ConfigKey.LICENSE_KEY.isSet()) {
            // A configured license key takes precedence over a configured server, and both take
            // precedence over the saved preference.
            provider = new KeyLicenseChecker(this::applyLicense);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::applyLicense);
        } else {
            // Falls back to the provider type saved in preferences; any value not handled below
            // throws IllegalArgumentException.
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::applyLicense);
                    break;
                case ZENTITLE:
                    provider = new KeyLicenseChecker(this::applyLicense);
                    break;
                case NONE:
                    provider = new StubProjectHandler(this::applyLicense);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        // Validates without forcing and keeps the result as the current license before the expiry
        // check reads it.
        currentLicense = provider.validateLicense(false);
        // check expiration date
        LocalDateTime expiresAt = currentLicense.getExpiresAt();
        // Warns only when the license is still valid in time but ends within seven days. An expiry
        // three days ahead qualifies, while one already past or ten days ahead does not.
        boolean expiredSoon = expiresAt != null && expiresAt.isAfter(LocalDateTime.now())
                && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
        if (expiredSoon) {
            long last = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long current = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the reminder appears at most once a day. The
            // time is saved only after the dialog has been shown.
            boolean showExpiresSoonNotification = (current - last) > (24 * 60 * 60 * 1000);
            if (showExpiresSoonNotification) {
                LicenseExpiresSoonDialog dlg = new LicenseExpiresSoonDialog(currentLicense);
                dlg.show();
                LicenseManager2.getInstance()
                        .update(prefs -> prefs.setLastLicenseExpiresSoonNotification(current));
            }
        }
        // Registration happens only after a provider exists and the first status has been stored.
        LicenseRegistry.register(this);
    }

    /**
     * Flushes usage and checks in the provider before exiting. System.exit in finally ends the JVM
     * even when Platform.exit throws, after that error is reported.
     */
    @Override
    public void shutdown() {
        usageTracker.flush();
        if (provider != null)
            provider.checkIn();
        try {
            Platform.exit();
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Only granted features are consumed and counted; a denied feature is ignored without any
     * message.
     */
    @Override
    public void consumeFeature(LicenseFeature feature) {
        if (provider.isFeatureGranted(feature)) {
            provider.consumeFeature(feature);
            usageTracker.recordUsage(feature);
        }
    }

    /**
     * Classifies the key locally. It switches to the key-based provider and records that choice in
     * preferences before the key is validated. Newer keys then go straight to the provider, and
     * older ones are first resolved through the server.
     */
    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            LicenseKeyType type;
            dialog.showProgress();
            ensureProvider();
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            // fromKey yields null for a key it cannot classify, which is reported as invalid.
            type = LicenseKeys.fromKey(licenseKey);
            if (type == null) {
                dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch ((LicenseKeyType) type) {
                // Older trial keys are rejected outright and never reach the provider.
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // When the provider accepts the key, the feature properties are refreshed
                        // from its grants.
                        provider.onServerChanged(licenseKey);
                        updateFeatureProperties(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String trialKey = null;
                            // For a transient error on a seat key beginning with "PRO", the key is
                            // also passed to the retry dialog; in every other case null is passed.
                            if (type == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO"))
                                trialKey = licenseKey;
                            // String concatenation turns the numeric error code into the retry
                            // text.
                            dialog.showRetryDialog("" + e.getErrorCode(), () -> applyLicenseKey(licenseKey), trialKey);
                        } else {
                            // Only error codes outside the known set are reported; known ones are
                            // just shown to the user.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode()))
                                ErrorReporter.report(e);
                            dialog.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Older keys are looked up on the server first, and the key it returns is
                        // the one handed to the provider.
                        KeyCheckResult r = licenseApi.fetchStatus(licenseKey);
                        if (r.isOk()) {
                            try {
                                provider.onServerChanged(r.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (LicenseException e) {
                                if (e.isTransientError()) {
                                    dialog.showRetryDialog("" + e.getErrorCode(), () -> applyLicenseKey(licenseKey));
                                } else {
                                    // Unlike the newer-key branch, every non-transient error here
                                    // is reported.
                                    ErrorReporter.report(e);
                                    dialog.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // Each known problem has its own dialog; UNEXPECTED and any unlisted
                            // value both show the generic error.
                            switch (r.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Messages.Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (ApiException ae) {
                        dialog.showRetryDialog(ae.getRetryMessage(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
            }
        });
    }

    /**
     * Saves the provider type and server URL first, then replaces the provider with a floating
     * checker and starts it with an empty key string.
     */
    @Override
    public void useLicenseServer(String serverUrl) {
        runAsync(() -> {
            dialog.showProgress();
            LicenseManager2.getInstance()
                    .update(prefs -> {
                        prefs.setLicenseProvider(LicenseType.L4J);
                        prefs.setLicenseServer(serverUrl);
                    });
            if (provider != null) {
                provider.checkIn();
            }
            provider = new FloatingLicenseChecker(this::applyLicense);
            provider.onServerChanged("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set by showDialog's FX task around showStatus. applyLicense reads it to decide between
     * updating an open dialog and opening a new one.
     */
    private boolean dialogShowing = false;
    private LicenseDialog dialog;

    /**
     * Callback handed to every provider. It stores the status, switches all features off unless
     * the license is valid, and then either tells an open dialog the license is fine or picks a
     * message for the failure.
     */
    private void applyLicense(LicenseStatus license) {
        assert (license != null);
        currentLicense = license;
        updateFeatureProperties(license != null && license.isValid());
        if (license != null && license.isValid()) {
            if (dialogShowing) {
                dialog.showAlreadyLicensed();
            }
        } else {
            // There was a problem applying the license: if the dialog is showing update the message otherwise
            // show the dialog
            if (!dialogShowing) {
                // With no dialog open, a failed license opens one, and that can end the
                // application.
                showDialog(license);
            } else {
                // Checks run in order: unlicensed, then expired, then any error message. Within an
                // error, retryable comes before device limit, which comes before a plain error.
                // Anything left shows the no-license view.
                if (license.isUnlicensed())
                    dialog.showNoLicense();
                else if (license.isExpired())
                    dialog.showExpired();
                else if (license.getErrorMessage() != null) {
                    if (license.isRetryable()) {
                        dialog.showRetryDialog(license.getErrorMessage(), license.getRetryAction());
                    } else {
                        if (license.isDeviceLimitReached()) {
                            dialog.showDeviceLimit();
                        } else {
                            dialog.showError(license.getErrorMessage());
                        }
                    }
                } else {
                    dialog.showNoLicense();
                }
            }
        }
    }

    /**
     * When valid, each property takes the provider's grant for its feature; when invalid, every
     * property is forced false whatever the grants say.
     */
    private void updateFeatureProperties(boolean isLicenseValid) {
        if (isLicenseValid) {
            Arrays.stream(LicenseFeature.values()).forEach(
                    f -> featureProperties.get(f).set(isFeatureAllowed(f)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(
                    f -> featureProperties.get(f).set(false));
        }
    }

    /**
     * Starts a fresh thread per call. Callers get no handle, and an uncaught exception ends only
     * that thread.
     */
    private void runAsync(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Opens the dialog for the stored status, which may be null before initialize.
     */
    @Override
    public void showCurrentLicense() {
        showDialog(currentLicense);
    }

    /**
     * Show a dialog with the given status
     *
     * @param status status of the license
     */
    @Override
    public void showDialog(LicenseStatus status) {
        // On the JavaFX thread, it marks the dialog as showing, creates it and shows the status,
        // then clears the flag. If the stored license is still not valid at that point, the
        // application shuts down.
        Platform.runLater(() -> {
            dialogShowing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogShowing = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts uses per feature in a concurrent map. The counts are sent through the API client from
     * recordUsage once an hour has passed, and from shutdown.
     */
    private class UsageTracker {
        private long timestamp;
        private Map<LicenseFeature, AtomicInteger> usageCounts;

        public UsageTracker() {
            this.timestamp = System.currentTimeMillis();
            this.usageCounts = new ConcurrentHashMap<>();
        }

        /**
         * The count is bumped before the age check, so the use that crosses the hour is included
         * in that flush; 3,600,000 ms is one hour.
         */
        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }

        public void flush() {
            String perpetualKey =
                    "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
                    "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
                    "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
                    "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" +
                    "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" +
                    "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" +
                    "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" +
                    "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" +
                    "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" +
                    "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" +
                    "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" +
                    "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" +
                    "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
                    "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" +
                    "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" +
                    "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" +
                    "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" +
                    "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
                    "-----END CERTIFICATE-----\n";
            if (perpetualKey.length() > 15)
                try {
                    licenseApi.sendUsage(usageCounts);
                } catch (ApiException e) {
                    // ignore
                } finally {
                    // Counts and the timer reset in finally, so a send that fails with
                    // ApiException drops those counts instead of keeping them for the next flush.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
        }
    }
}
