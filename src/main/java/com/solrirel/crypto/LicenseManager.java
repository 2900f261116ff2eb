/*
 * Manages the application's license: it picks a license provider at startup, relays key, email,
 * account and license-server actions to a licensing web API and the provider, and publishes
 * per-feature availability as JavaFX boolean properties. Every user action runs on its own new
 * thread, talks to `apiClient`, and on success funnels into `activateKey`, which hands the key to
 * the current provider. Providers report status changes through the `onLicenseChanged` callback.
 * That callback updates `currentLicense` and the feature properties and decides whether the
 * license dialog opens, hides or shows an error. Feature consumption is counted and sent to the
 * server at most about hourly and on shutdown.
 */
package com.solrirel.crypto;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license.LicenseFeature;
import com.solrirel.service.LicenseKeyException;
import com.solrirel.service.LicenseKeys;
import com.solrirel.service.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements RecordRegistry {

    /**
     * Client for the licensing web API; its methods throw `ApiException`, which every caller here
     * turns into a retry prompt that re-runs the same action.
     */
    private ApiClient apiClient = new ApiClient();
    /**
     * Active license source, or null when `initialize` returned early because licensing is
     * disabled. The switching methods release the old provider's slot before replacing it, so two
     * providers never hold a slot from this manager at once.
     */
    private LicenseCallback provider;
    /**
     * Holds one property for every `LicenseFeature` constant, created in the constructor, so
     * `featureProperty` and `updateFeatures` never see a missing entry for a real feature.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status set by `initialize` or by the provider callback; `getLicense`, `activateByEmail`
     * and `resetPassword` read it.
     */
    private LicenseStatus currentLicense;

    private UsageCounter usageCounter = new UsageCounter();

    public LicenseManager() {
        this.featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            this.featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Returns false rather than failing when no provider exists, which is the case after
        // `initialize` skipped setup with licensing disabled.
        return provider != null && provider.hasFeature(feature);
    }

    @Override
    public final void registerKey(String key) {
        // Uses a server session lookup; unlike `loginWithKey`, a rejected key is shown as
        // information rather than a warning.
        runAsync(() -> {
            try {
                dialog.clearMessages();

                // The device id is sent with every server call so the server can bind the
                // resulting license key to this machine.
                KeyResponse v = apiClient.lookupSession(key, AppEnvironment.current().getDeviceId());
                if (v.isOk()) {
                    activateKey(v.getLicenseKey());
                } else {
                    dialog.showInfo(UNTRANSLATED(v.getMessage()));
                }
            } catch (ApiException ex) {
                // The retry action calls the whole method again with the same key, so a retry
                // starts a fresh thread and clears messages again.
                dialog.showRetry(ex.getDisplayMessage(), () -> registerKey(key));
            }
        });
    }

    @Override
    public final void loginWithKey(String key) {
        runAsync(() -> {
            try {
                dialog.clearMessages();

                KeyResponse v = apiClient.validateSession(key, AppEnvironment.current().getDeviceId());
                if (v.isOk()) {
                    activateKey(v.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(v.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> loginWithKey(key));
            }
        });
    }

    @Override
    public final void activateByEmail(String email) {
        runAsync(() -> {
            try {
                dialog.clearMessages();

                LicenseStatus license = getLicense();
                // Takes the key from `currentLicense`, so this needs a prior `initialize` that set
                // a status; the server may answer with the email it expected, which is shown as a
                // hint.
                ActivationResponse activationResponse = apiClient.fetchDevice(license.getKey(), email, AppEnvironment.current().getDeviceId());

                if (activationResponse.isOk()) {
                    activateKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showEmailHint(activationResponse.getEmail(), UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> activateByEmail(email));
            }
        });
    }

    @Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                dialog.clearMessages();

                LicenseStatus license = getLicense();
                // The response has three outcomes: reset done returns a new key to activate,
                // confirm-reset asks the user to check the shown email, and anything else is an
                // error.
                ResetResponse ws = apiClient.fetchLicense(license.getKey(), AppEnvironment.current().getDeviceId());

                if (ws.isResetDone()) {
                    activateKey(ws.getLicenseKey());
                } else if (ws.isConfirmReset()) {
                    dialog.showEmailHint(ws.getEmail(), null);
                } else {
                    dialog.showError(UNTRANSLATED(ws.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> resetPassword());
            }
        });
    }

    @Override
    public final void activateByRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.clearMessages();

                UserResponse userResponse = apiClient.fetchUser(request, AppEnvironment.current().getDeviceId());
                if (userResponse.isOk()) {
                    // An ok response may carry no key; then an empty info message is shown and
                    // nothing is activated.
                    if (userResponse.getLicenseKey() != null) {
                        activateKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> activateByRequest(request));
            }
        });
    }

    @Override
    public final void refreshByRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.clearMessages();

                // Same flow as `activateByRequest`, but it uses the server's check call and
                // reports a keyless ok response as a warning.
                UserResponse userResponse = apiClient.checkUser(request, AppEnvironment.current().getDeviceId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        activateKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> refreshByRequest(request));
            }
        });
    }

    /**
     * Swaps in an `EntitleProvider` only when the current one is of another type or null; an
     * existing `EntitleProvider` is kept with its state.
     */
    private void ensureEntitleProvider() {
        if (!(provider instanceof EntitleProvider)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new EntitleProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void clearLicense() {
        runAsync(() -> {
            dialog.clearMessages();
            // Releases the provider's slot first and then re-checks without forcing, so the
            // provider reports a no-license or new status for the same provider object.
            provider.releaseSlot();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus loadLicense() {
        // Unlike most methods here this runs synchronously on the caller's thread and forces a
        // full check by passing true.
        return provider.checkLicense(true);
    }


    @Override
    public boolean isValid() {
        return provider.isFloatingSupported();
    }

    @Override
    public void registerUser(String user, String password) throws LicenseKeyException {
        // Calling this switches the manager to the entitle provider even if a floating or free
        // provider was active.
        ensureEntitleProvider();
        provider.onValueChanged(user, password);
    }

    @Override
    public String getProviderValue(String key) {
        ensureEntitleProvider();
        return provider.fetchValue(key);
    }

    @Override
    public void switchToFreeLicense() {
        runAsync(() -> {
            dialog.clearMessages();

            // Leaves the current provider in place and only shows the failure when the server-side
            // release is not confirmed.
            OperationResult dx = provider.releaseAndGetStatus();
            if (dx.isOk()) {
                provider.releaseSlot();
                provider = new FreeLicenseProvider(this::onLicenseChanged);
                PreferencesManager.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.NONE));
                // `clearLicense` starts another thread, so the free provider's check runs after
                // this thread has already replaced `provider`.
                clearLicense();
            } else {
                dialog.showFailure(dx.getErrorMessage());
            }
        });
    }

    @Override
    public void resetToFreeLicense() {
        runAsync(() -> {
            dialog.clearMessages();

            // Unlike `switchToFreeLicense`, this skips the server release check and always falls
            // back to the free provider.
            if (provider != null) {
                provider.releaseSlot();
            }

            provider = new FreeLicenseProvider(this::onLicenseChanged);
            PreferencesManager.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.NONE));
            clearLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        if (!AppEnvironment.current().isLicensingEnabled()) {
            return;
        }

        // Explicit config keys win over stored preferences; a set license key selects entitle and
        // a set license server selects floating, before the saved provider type is consulted.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.provider = new EntitleProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
        } else {
            LicensePreferences preferences = PreferencesManager.getInstance().getPreferences();

            switch (preferences.getLicenseProvider()) {
                case L4J:
                    this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    this.provider = new EntitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    this.provider = new FreeLicenseProvider(this::onLicenseChanged);
                    break;
                default:
                    // Reached only for a stored provider type outside the three handled values.
                    throw new IllegalArgumentException();
            }
        }

        this.currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiryDate();
        // A license counts as expiring soon only if its expiry is still in the future and less
        // than 7 days away. For example, expiry in 3 days qualifies, while an already passed
        // expiry or one 10 days out does not.
        boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));

        if (expiresSoon) {
            long lastWarning = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTime = System.currentTimeMillis();

            // 86,400,000 ms is 24 hours, so the warning shows at most once a day. A last warning
            // 25 hours ago (90,000,000 ms) passes, one 23 hours ago does not.
            if (currentTime - lastWarning > 86400000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesManager.getInstance().update(iw -> iw.setLastLicenseExpiresSoonNotification(currentTime));
            }
        }
        // Registration comes last, so the registry only sees the manager after a provider exists
        // and the first status is known.
        LicenseRegistry.register(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the slot is released so the final counts are sent while the
        // license is still held.
        usageCounter.flush();

        if (provider != null) {
            provider.releaseSlot();
        }

        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            // The process ends with status 0 even when `Platform.exit` throws; that error is
            // reported first.
            System.exit(0);
        }
    }

    @Override
    public void consumeFeature(LicenseFeature feature) {
        // Uses `provider` directly, so this requires an initialized provider; features the
        // provider does not grant are neither consumed nor counted.
        if (!provider.hasFeature(feature)) {
            return;
        }

        provider.onFeatureRemoved(feature);
        usageCounter.recordUsage(feature);
    }

    @Override
    public void activateKey(String key) {
        runAsync(() -> {
            dialog.clearMessages();

            // The provider type and the stored preference switch to entitle before the key is
            // checked, so even an invalid key leaves the manager on the entitle provider.
            this.ensureEntitleProvider();
            PreferencesManager.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.ZENTITLE));

            LicenseKeyType keyType = LicenseKeys.fromKey(key);

            if (keyType == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
            } else {
                switch (keyType) {
                    case SOLRIREL3_TRIAL:
                        dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                        break;
                    case SOLRIREL3_SEAT:
                    case SOLRIREL3_FLOATING:
                        try {
                            // Keys of the older generation are sent to the server first, and only
                            // the key it returns is handed to the provider; newer keys go to the
                            // provider directly.
                            KeyCheckResult key1 = apiClient.fetchStatus(key);
                            if (key1.isOk()) {
                                try {
                                    provider.onServerError(key1.getLicenseKey());
                                    // Feature properties are refreshed right after the provider
                                    // accepts the key, independently of the status callback.
                                    updateFeatures(true);
                                } catch (LicenseException lx) {
                                    if (lx.isTransientError()) {
                                        // A transient error shows only its numeric code and lets
                                        // the user retry the full activation.
                                        dialog.showRetry("" + lx.getErrorCode(), () -> activateKey(key));
                                    } else {
                                        ErrorReporter.report(lx);
                                        dialog.showError(UNTRANSLATED(lx.getMessage()));
                                    }
                                }
                            } else {
                                // Each known server problem has its own dialog message; unexpected
                                // and unlisted problems share the generic unknown-error text.
                                switch (key1.getProblem()) {
                                    case KEY_EXPIRED:
                                        dialog.showKeyExpired();
                                        break;
                                    case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                        dialog.showMultikeyMigrationError();
                                        break;
                                    case KEY_UNKNOWN:
                                        dialog.showError(LicenseDialog_invalid_license_key);
                                        break;
                                    case UNEXPECTED:
                                        dialog.showError(LicenseDialog_unkown_error);
                                        break;
                                    default:
                                        dialog.showError(LicenseDialog_unkown_error);
                                        break;
                                }
                            }
                        } catch (ApiException ex) {
                            dialog.showRetry(ex.getDisplayMessage(), () -> activateKey(key));
                        }
                        break;
                    case SOLRIREL4_SEAT:
                    case SOLRIREL4_FLOATING:
                    case SOLRIREL4_OTHER:
                        try {
                            provider.onServerError(key);
                            updateFeatures(true);
                        } catch (LicenseException lx) {
                            if (lx.isTransientError()) {
                                String proKey = null;
                                // A pro key is passed to the retry dialog only for newer seat keys
                                // whose text starts with `PRO`; every other key type passes null.
                                if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                    proKey = key;
                                }
                                dialog.showRetry("" + lx.getErrorCode(), () -> activateKey(key), proKey);
                            } else {
                                // Error codes listed as known are shown to the user without being
                                // sent to the error reporter.
                                if (!LicenseException.knownErrorCodes.contains(lx.getErrorCode())) {
                                    ErrorReporter.report(lx);
                                }
                                dialog.showError(UNTRANSLATED(lx.getMessage()));
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void useLicenseServer(String s) {
        runAsync(() -> {
            dialog.clearMessages();

            // The provider type and server address are both stored in one preference update,
            // before the floating handler is created.
            PreferencesManager.getInstance().update(iw -> {
                iw.setLicenseProvider(LicenseType.L4J);
                iw.setLicenseServer(s);
            });

            if (provider != null) {
                provider.releaseSlot();
            }

            provider = new FloatingLicenseHandler(this::onLicenseChanged);
            provider.onServerError("");
        });
    }

    @Override
    public LicenseStatus getLicense() {
        return this.currentLicense;
    }

    private boolean dialogOpen = false;
    private LicenseDialog dialog;

    /**
     * Every provider is built with this method as its callback, so all status changes from any
     * provider arrive here.
     */
    private void onLicenseChanged(LicenseStatus license) {
        assert license != null;

        currentLicense = license;

        // Features are enabled only for a valid license and all cleared otherwise, before any
        // dialog work.
        updateFeatures(license != null && license.isValid());

        // A valid license closes an open dialog. An invalid one opens the dialog if none is open;
        // otherwise the open dialog shows the first matching reason: revoked, expired, an error
        // message (retry, server unavailable or plain error), else no license.
        if (license != null && license.isValid()) {
            if (dialogOpen) {
                dialog.hideDialog();
            }
        } else if (!dialogOpen) {
            showDialog(license);
        } else if (license.isRevoked()) {
            dialog.showNoLicense();
        } else if (license.isExpired()) {
            dialog.showKeyExpired();
        } else if (license.getErrorMessage() != null) {
            if (license.isRetryable()) {
                dialog.showRetry(license.getErrorMessage(), license.getRetryAction());
            } else if (license.isServerUnavailable()) {
                dialog.showServerUnavailable();
            } else {
                dialog.showError(license.getErrorMessage());
            }
        } else {
            dialog.showNoLicense();
        }
    }

    private void updateFeatures(boolean valid) {
        if (valid) {
            // For a valid license each property mirrors the provider's grant through `hasFeature`.
            // For example, a provider that grants only one feature leaves that property true and
            // all others false.
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(hasFeature(feature)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call starts a fresh unpooled thread, so actions started one after another can run
        // at the same time and finish in any order.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus initialMessage) {
        // Runs on the JavaFX application thread. `dialogOpen` is true only while `showLicense`
        // runs, which is what `onLicenseChanged` checks.
        Platform.runLater(() -> {
            this.dialogOpen = true;
            this.dialog = new LicenseDialog();
            this.dialog.showLicense(initialMessage);
            this.dialogOpen = false;

            // When the dialog returns and the license is still not valid, the application is shut
            // down.
            if (!getLicense().isValid()) {
                shutdown();
            }
        });
    }

    private class UsageCounter {
        /**
         * Start of the current counting window in epoch milliseconds; it is reset after each flush
         * attempt.
         */
        private long timestamp;
        /**
         * Concurrent map with atomic counters, so features used from different threads can be
         * counted without extra locking.
         */
        private Map<LicenseFeature, AtomicInteger> counts;

        public UsageCounter() {
            this.timestamp = System.currentTimeMillis();
            this.counts = new ConcurrentHashMap<>();
        }

        public void recordUsage(LicenseFeature feature) {
            counts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();

            // 3,600,000 ms is one hour; a use recorded more than an hour after the window start
            // triggers a flush. For example, a use 61 minutes in sends all counts and starts a new
            // window.
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    apiClient.sendUsage(counts);
                } catch (ApiException ex) {
                    // failures are ignored; the counts are reset below either way
                    return;
                } finally {
                    // Counts are cleared and the window restarted in `finally`, which also runs on
                    // the early return after a failed send, so failed counts are dropped rather
                    // than resent.
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
