/*
 * Manages the client's license: it picks a license provider at startup from configuration or saved
 * preferences, calls a remote license service through apiClient, and reflects the outcome in one
 * observable boolean per feature. Each remote action runs on a new thread, shows progress in the
 * license dialog, and on success passes the returned key to applyLicenseKey, which either checks
 * the key remotely or applies it directly, depending on its key type. Providers report status back
 * through onLicenseUpdate, which stores it, updates the feature flags and opens, updates or closes
 * the dialog. initialize must run before any method that calls provider without a null check.
 * Feature usage is counted and sent once more than an hour has passed since the last send, and
 * again on exit.
 */
package com.solrirel.client.licensing.manager.impl;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.UserCredentials;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.prefs.PreferencesStore;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseWriteException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseManager implements RecordRegistry {
    /**
     * Client for every remote call in this class, including the usage reports sent by
     * UsageTracker.
     */
    private LicenseApiClient apiClient = new LicenseApiClient();
    /**
     * Active provider; stays null until initialize assigns one, and initialize returns before
     * assigning when licensing is disabled. Methods that replace it release the old one's seat
     * first.
     */
    private LicenseCheckListener provider;
    /**
     * Holds one property per LicenseFeature, created once in the constructor and never replaced,
     * so bindings made through featureProperty stay attached across license changes.
     */
    private Map<LicenseFeature, BooleanProperty> featureStates;
    /**
     * Last status seen; set by initialize and by every onLicenseUpdate callback, and null before
     * either runs.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseManager() {
        featureStates = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            // Every enum value gets an entry here, so featureStates.get never returns null for a
            // LicenseFeature.
            featureStates.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Returns false while no provider is set, for example before initialize or when licensing
        // is disabled.
        return provider != null && provider.isFeatureAllowed(feature);
    }

    /////////////////// REMOTE FUNCTIONS ///////////////////

    @Override
    public final void activateKey(String activationKey) {
        // The whole exchange runs off the calling thread; on a LicenseServerException the retry
        // action calls activateKey again, which starts a fresh thread rather than reusing this
        // one.
        runAsync(() -> {
            try {
                dialog.showProgress();
                var response = apiClient.activateKey(activationKey, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    // applyLicenseKey starts its own thread, so this thread ends without waiting
                    // for the key to be applied.
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showMessage((Translation.UNTRANSLATED(response.getMessage())));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), () -> activateKey(activationKey));
            }
        });
    }

    @Override
    public final void registerKey(String registrationKey) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                var response = apiClient.registerKey(registrationKey, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showNotice((Translation.UNTRANSLATED(response.getMessage())));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), () -> registerKey(registrationKey));
            }
        });
    }

    @Override
    public final void activateWithEmail(String verificationToken) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                var currentKey = getCurrentLicense();
                // Sends the key of the stored current status together with the token, so a status
                // must already have been recorded.
                var response = apiClient.activateWithEmail(currentKey.getKey(), verificationToken, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showErrorWithDetail(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), () -> activateWithEmail(verificationToken));
            }
        });
    }

    @Override
    public final void requestReset() {
        runAsync(() -> {
            try {
                dialog.showProgress();
                var currentKey = getCurrentLicense();
                var response = apiClient.requestReset(currentKey.getKey(), AppEnvironment.getInstance().getDeviceId());
                // Three outcomes: a reset that is done applies the returned key, a reset that
                // needs confirmation shows the returned email with no message, and anything else
                // shows the server message.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialog.showErrorWithDetail(response.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), this::requestReset);
            }
        });
    }

    @Override
    public final void fetchUserLicense(UserCredentials creds) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                var response = apiClient.fetchUserLicense(creds, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    // An OK response can still carry no key; the user then gets a message with
                    // null content instead of a key being applied.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), () -> fetchUserLicense(creds));
            }
        });
    }

    @Override
    public final void refreshUserLicense(UserCredentials creds) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                // Same flow as fetchUserLicense, but the no-key case uses showNotice instead of
                // showMessage.
                var response = apiClient.refreshUserLicense(creds, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException t) {
                dialog.showErrorWithRetry(t.getUserMessage(), () -> refreshUserLicense(creds));
            }
        });
    }

    ///////////////// PRIVATE FUNCTIONS ///////////////////

    private void ensureProvider() {
        // ensure we have the zentitle provider
        if (!(provider instanceof ZentitleLicenseProvider)) {
            // release current seat first
            if (provider != null) {
                provider.releaseSeat();
            }
            // Keeps an existing key-based provider instance unchanged; any other provider,
            // including none, is replaced by a new one, after its seat has been released.
            provider = new ZentitleLicenseProvider(this::onLicenseUpdate);
        }
    }


    ///////////////// EXTERNAL FUNCTIONS ///////////////////

    @Override
    public final void invalidateLicense() {
        // Releases the seat and then validates again with false, the same argument initialize
        // uses; the new status reaches the UI through the provider's update callback.
        runAsync(() -> {
            // Releases the current seat and validates again
            dialog.showProgress();
            provider.releaseSeat();
            provider.validateLicense(false);
        });
    }

    @Override
    public final LicenseStatus checkLicense() {
        // Runs on the caller's thread and passes true, unlike initialize and invalidateLicense.
        // Needs a provider to be set.
        return provider.validateLicense(true);
    }

    @Override
    public boolean isFloatingEnabled() {
        return provider.isFloatingEnabled();
    }

    @Override
    public void unsupportedWrite(String key, String value) throws LicenseWriteException {
        // Reads and writes here force the key-based provider into place first, which can release
        // another provider's seat.
        ensureProvider();
        provider.unsupportedWrite(key, value);
    }

    @Override
    public String unsupportedRead(String key) {
        ensureProvider();
        return provider.unsupportedRead(key);
    }

    @Override
    public void deactivateLicense() {
        runAsync(() -> {
            dialog.showProgress();
            // The seat is released and the provider replaced only when the release result is OK;
            // otherwise the current provider stays and the failure message is shown.
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.releaseSeat();
                provider = new NoLicenseProvider(this::onLicenseUpdate);
                PreferencesStore.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
                // invalidateLicense starts another thread that releases and revalidates on the new
                // no-license provider.
                invalidateLicense();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void switchToNoLicense() {
        // Same switch as deactivateLicense without asking the provider to release the license
        // first, so it does not depend on a server result.
        runAsync(() -> {
            dialog.showProgress();
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new NoLicenseProvider(this::onLicenseUpdate);
            PreferencesStore.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
            invalidateLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Always returns the same property instance for a given feature.
        return featureStates.get(feature);
    }

    @Override
    public void initialize() {
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            // licensing not enabled
            return;
        }
        // Precedence: a configured license key wins over a configured license server, and only
        // when neither is set is the saved preference consulted.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.provider = new ZentitleLicenseProvider(this::onLicenseUpdate);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseValidator(this::onLicenseUpdate);
        } else {
            LicensePreferences prefs = PreferencesStore.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
            case L4J:
                this.provider = new FloatingLicenseValidator(this::onLicenseUpdate);
                break;
            case ZENTITLE:
                this.provider = new ZentitleLicenseProvider(this::onLicenseUpdate);
                break;
            case NONE:
                this.provider = new NoLicenseProvider(this::onLicenseUpdate);
                break;
            default:
                // Reached only if the stored provider type is a value not covered by the cases
                // above.
                throw new IllegalArgumentException();
            }
        }
        this.currentLicense = provider.validateLicense(false);

        var expirytime = currentLicense.getExpiryTime();
        // Both bounds are strict. For example, an expiry three days away is inside the window,
        // while one already past or eight days away is not.
        boolean showNotification = expirytime != null && expirytime.isAfter(LocalDateTime.now()) && expirytime.isBefore(LocalDateTime.now().plusDays(7));
        if (showNotification) {
            long lastLicenseExpiresSoonNotification = PreferencesStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A reminder last shown 30 hours ago is shown
            // again; one shown 10 hours ago is not.
            if (now - lastLicenseExpiresSoonNotification > 24 * 60L * 60L * 1000L) {
                LicenseExpiresSoonDialog dialog = new LicenseExpiresSoonDialog(currentLicense);
                dialog.show();
                // The time is saved only after the reminder is shown, so the next check measures
                // from this reminder.
                PreferencesStore.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Runs after validation and any reminder, and only when licensing is enabled, because the
        // early return skips it.
        ZentitleProvider.register(this);
    }

    @Override
    public void exit() {
        // Usage is sent before the seat is released.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSeat();
        }
        try {
            Platform.exit();
        } catch (Throwable t1) {
            ErrorReporter.report(t1);
        } finally {
            // Runs whether Platform.exit succeeds or throws, so the process always ends with
            // status 0 once this point is reached.
            System.exit(0);
        }
    }

    @Override
    public void useFeature(LicenseFeature feature) {
        // Disallowed features are neither passed to the provider nor counted.
        if (!provider.isFeatureAllowed(feature)) {
            // If feature is not allowed, we don't track usage 
            return;
        }
        provider.onFeatureRevoked(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialog.showProgress();
            ensureProvider();

            // The provider type is saved before the key is parsed, so it is stored even when the
            // key turns out to be invalid.
            PreferencesStore.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));

            LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);

            if (keyType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            // Key types split into two groups. In the first group, seat and floating keys are
            // checked remotely and the key the server returns is applied. In the second group,
            // keys are applied directly. Trial keys of the first group are refused.
            switch (keyType) {
            case SOLRIREL3_TRIAL:
                dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                break;
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
                try {
                    // check remote if this key is valid for solrirel3
                    KeyCheckResult checkKey = apiClient.checkKey(licenseKey);
                    if (checkKey.isOk()) {
                        try {
                            // Applies the key returned by the server check, not the key the user
                            // entered.
                            provider.onLicenseError(checkKey.getLicenseKey());
                            updateFeatureStates(true);
                        } catch (LicenseException ex) {
                            if (ex.isTransientError()) {
                                // Transient failures offer a retry that reruns the whole method
                                // with the original key; the error code is shown as text.
                                dialog.showErrorWithRetry(ex.getErrorCode() + "", () -> applyLicenseKey(licenseKey));
                            } else {
                                ErrorReporter.report(ex);
                                dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                            }
                        }
                    } else {
                        // An unrecognised problem value ends in the same unknown-error message as
                        // UNEXPECTED.
                        switch (checkKey.getProblem()) {
                        case KEY_EXPIRED:
                            dialog.showKeyExpired();
                            break;
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                            dialog.showMigrationFailed();
                            break;
                        case KEY_UNKNOWN:
                            dialog.showError(Translation.LicenseDialog_invalid_license_key);
                            break;
                        case UNEXPECTED:
                            dialog.showError(Translation.LicenseDialog_unkown_error);
                            break;
                        default:
                            dialog.showError(Translation.LicenseDialog_unkown_error);
                            break;
                        }
                    }
                } catch (LicenseServerException ex) {
                    // A network or server failure during the check also offers a retry of the full
                    // method.
                    dialog.showErrorWithRetry(ex.getUserMessage(), () -> applyLicenseKey(licenseKey));
                }
                break;
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
                // directly try to apply key
                try {
                    provider.onLicenseError(licenseKey);
                    updateFeatureStates(true);
                } catch (LicenseException ex) {
                    if (ex.isTransientError()) {
                        String priorityLicenseserver = null;
                        // Only SOLRIREL4_SEAT keys starting with "PRO" pass the key as the third
                        // retry argument; every other type passes null.
                        if (keyType == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                            priorityLicenseserver = licenseKey;
                        }
                        dialog.showErrorWithRetry(ex.getErrorCode() + "", () -> applyLicenseKey(licenseKey), priorityLicenseserver);
                    } else {
                        // Errors with known codes only show their message; any other code is also
                        // passed to ErrorReporter.
                        if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                            // report only unknown error codes
                            ErrorReporter.report(ex);
                        }
                        dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                    }
                }
                break;
            }
        });
    }

    @Override
    public void useLicenseServer(String licenseServer) {
        runAsync(() -> {
            dialog.showProgress();
            // Both preferences are saved in one update before the old provider is released.
            PreferencesStore.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(licenseServer);
            });
            if (provider != null) {
                provider.releaseSeat();
            }
            // Any previous provider has already released its seat, so only the new validator
            // remains active.
            provider = new FloatingLicenseValidator(this::onLicenseUpdate);

            provider.onLicenseError("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while showLicenseDialog's FX task is between opening and finishing the dialog.
     * onLicenseUpdate uses it to choose between opening a new dialog and updating the open one.
     */
    private boolean dialogOpen = false;
    /**
     * Replaced by a new LicenseDialog each time showLicenseDialog runs. The remote methods and
     * onLicenseUpdate call whichever instance was created last.
     */
    private LicenseDialog dialog;

    /**
     * Callback given to every provider this class creates; it is the only path that changes
     * currentLicense after initialize.
     */
    private void onLicenseUpdate(LicenseStatus license) {
        assert license != null;

        currentLicense = license;
        // Any invalid status clears every feature flag, whatever the provider would allow.
        updateFeatureStates(license != null && license.isValid());

        if (license != null && license.isValid()) {
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            if (!dialogOpen) {
                showLicenseDialog(license);
            } else {
                // The checks run in order, so an unlicensed status shows the no-license view even
                // if it is also expired, and the error branches apply only when neither flag is
                // set.
                if (license.isUnlicensed()) {
                    dialog.showNoLicense();
                } else if (license.isExpired()) {
                    dialog.showKeyExpired();
                } else if (license.getErrorMessage() != null) {
                    // A retryable error shows its message with the retry label; otherwise a
                    // reached seat limit gets its own view before the plain error view.
                    if (license.isRetryable()) {
                        dialog.showErrorWithDetail(license.getErrorMessage(), license.getRetryLabel());
                    } else if (license.isSeatLimitReached()) {
                        dialog.showSeatLimit();
                    } else {
                        dialog.showError(license.getErrorMessage());
                    }
                } else {
                    dialog.showNoLicense();
                }
            }
        }
    }

    private void updateFeatureStates(boolean isValid) {
        // Now only show features I am allowed to use at all. 
        if (isValid) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                // Sets each flag from the provider's answer, so a valid license can still leave
                // some features off.
                featureStates.get(feature).set(isFeatureAllowed(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureStates.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable r) {
        // Starts an unpooled thread for each call, so several operations can run at the same time.
        new Thread(r).start();
    }

    @Override
    public void showCurrentLicenseDialog() {
        // Passes whatever status is stored, which can be null before initialize.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            // dialogOpen stays true until showLicense returns, so status updates arriving
            // meanwhile go to this dialog instead of opening another.
            dialog.showLicense(status);
            dialogOpen = false;
            // important: check after dialog is closed!
            if (!getCurrentLicense().isValid()) {
                // Uses the stored status at this moment, not the status passed in, so a key
                // applied while the dialog was showing keeps the application running.
                exit();
            }
        });
    }

    /**
     * Counts feature uses per feature and sends them through apiClient. An inner class so that
     * flush can use the outer apiClient.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        /**
         * A concurrent map with atomic counters, because useFeature can be called from several
         * threads.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // 60 * 1000 * 60 = 3,600,000 ms. The first use more than one hour after the last send
            // or after creation triggers a send.
            if (System.currentTimeMillis() - timestamp > 60 * 1000L * 60L) {
                flush();
            }
        }

        public void flush() {
            // When the constant's length is 15 or less, flush returns without sending, clearing or
            // resetting the timestamp.
            if (LICENSE_SERVER_ROOT_CA.length() <= 15) {
                return;
            }
            try {
                apiClient.reportUsage(usageCounts);
            } catch (LicenseServerException e) {
                // The finally block still clears the counts and resets the timestamp, so counts
                // from a failed send are dropped and not sent later.
                return;
            } finally {
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * PEM text block; in this class it is read only by the length test in flush.
     */
    private static final String LICENSE_SERVER_ROOT_CA = """
            -----BEGIN CERTIFICATE-----
            MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
            BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
            a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
            MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
            b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
            hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
            xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
            tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
            yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
            N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
            bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
            HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
            ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
            aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
            pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
            vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
            OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
            NYJ8EG11aR0u2aAH0H82eyLdfTQ=
            -----END CERTIFICATE-----
            """;
}
