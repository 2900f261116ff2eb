/*
 * Keeps the application's license state and acts on it. The `initialize` method picks a provider
 * from configuration or stored preferences. Key, e-mail, login, sign-up and reset actions call the
 * API client on background threads and pass any key they receive to `applyLicenseKey`. Providers
 * report each new status through `handleLicenseState`. That method updates one observable flag per
 * feature and opens, updates or closes the license dialog. If the status is still not valid once
 * the dialog returns, the application exits. Allowed feature uses are counted and sent to the
 * server in batches.
 */
package com.solrirel.api.report;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.core.preferences.PreferencesManager;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseRejectedException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license.client.LicenseProviderException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseManager implements RecordRegistry {
    /**
     * Client for the license server; every remote call in this class goes through it, and its
     * failures reach the callers as `LicenseException`.
     */
    private LicenseApiClient apiClient;
    /**
     * Current license backend. It is replaced by `initialize`, `ensureProvider`, `releaseLicense`,
     * `disableLicensing` and `useLicenseServer`. It stays null if licensing is disabled in the
     * environment.
     */
    private LicenseListener provider;
    /**
     * The constructor fills this map with one property per `LicenseFeature` value, so
     * `featureProperty` returns the same instance for the object's whole life. Bindings made on it
     * keep working across license changes.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status seen, set by `initialize` and by each `handleLicenseState` callback; null until
     * one of them runs.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker;

    
    public LicenseManager() {
        apiClient = new LicenseApiClient();
        usageTracker = new UsageTracker();
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }
    
    @Override
    public boolean isAllowed(LicenseFeature feature) {
        // Returns false when no provider exists yet, for example before `initialize` or after it
        // returned early because licensing is disabled.
        return provider != null && provider.isAllowed(feature);
    }

    @Override
    public final void activateLicenseKey(String licenseKey) {
        // Runs on a new thread; outcomes are shown in `licenseDialog`, which `showDialog` creates
        // on the JavaFX thread.
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                LicenseResponse activation = apiClient.activateKey(licenseKey, AppEnvironment.getInstance().getToken());
                if (activation.isOk()) {
                    // A successful response carries the key to install. `applyLicenseKey` then
                    // starts its own thread to validate and apply it.
                    applyLicenseKey(activation.getLicenseKey());
                } else {
                    licenseDialog.showInfo(Messages.UNTRANSLATED(activation.getMessage()));
                }
            } catch (LicenseException ex) {
                // The retry action calls this same method again with the same key, so each retry
                // is a fresh request on a new thread.
                licenseDialog.showRetry(ex.getDetail(), () -> activateLicenseKey(licenseKey));
            }
        });
    }
    
    @Override
    public final void registerLicenseKey(String licenseKey) {
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                LicenseResponse activation = apiClient.registerKey(licenseKey, AppEnvironment.getInstance().getToken());
                if (activation.isOk()) {
                    applyLicenseKey(activation.getLicenseKey());
                } else {
                    licenseDialog.showWarning(Messages.UNTRANSLATED(activation.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetry(ex.getDetail(), () -> registerLicenseKey(licenseKey));
            }
        });
    }
    
    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                // Blocks this worker thread on the provider to get the current key, which is sent
                // along with the e-mail address.
                LicenseStatus status = checkLicenseSync();
                ActivationResponse activation = apiClient.activateWithEmail(status.getLicenseKey(), email, AppEnvironment.getInstance().getToken());
                if (activation.isOk()) {
                    applyLicenseKey(activation.getLicenseKey());
                } else {
                    licenseDialog.showEmailInfo(activation.getEmail(), Messages.UNTRANSLATED(activation.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetry(ex.getDetail(), () -> activateWithEmail(email));
            }
        });
    }
    
    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                LicenseStatus status = checkLicenseSync();
                ResetResponse reset = apiClient.resetLicense(status.getLicenseKey(), AppEnvironment.getInstance().getToken());
                // Three outcomes: reset finished with a new key to apply, reset awaiting e-mail
                // confirmation (shown with no extra message), or a server message shown as an
                // error.
                if (reset.isResetDone()) {
                    applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                    licenseDialog.showEmailInfo(reset.getEmail(), (LocalizedMessage)null);
                } else {
                    licenseDialog.showError(Messages.UNTRANSLATED(reset.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetry(ex.getDetail(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void login(LicenseRequest request) {
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                UserResponse login = apiClient.login(request, AppEnvironment.getInstance().getToken());
                if (login.isOk()) {
                    // A successful login may carry no key. In that case an info message with no
                    // text is shown instead of applying anything.
                    if (login.getLicenseKey() != null) {
                        applyLicenseKey(login.getLicenseKey());
                    } else {
                        licenseDialog.showInfo(null);
                    }
                } else {
                    licenseDialog.showError(Messages.UNTRANSLATED(login.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetry(ex.getDetail(), () -> login(request));
            }
        });
    }

    @Override
    public final void signUp(LicenseRequest request) {
        runAsync(() -> {
            try {
                licenseDialog.clearMessages();
                UserResponse result = apiClient.signUp(request, AppEnvironment.getInstance().getToken());
                if (result.isOk()) {
                    if (result.getLicenseKey() != null) {
                        applyLicenseKey(result.getLicenseKey());
                    } else {
                        licenseDialog.showWarning(null);
                    }
                } else {
                    licenseDialog.showError(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetry(ex.getDetail(), () -> signUp(request));
            }
        });
    }

    /**
     * Replaces the provider unless it is already a `LicenseStatusInfo`, releasing the old one
     * first. An existing `LicenseStatusInfo` is kept with its state, so repeated calls are cheap.
     */
    private void ensureProvider() {
        if (!(provider instanceof LicenseStatusInfo)) {
            if (provider != null) {
                provider.release();
            }
            provider = new LicenseStatusInfo(this::handleLicenseState);
        }
    }

    @Override
    public final void recheckLicense() {
        runAsync(() -> {
            licenseDialog.clearMessages();
            // Releases the provider before checking again so the check starts over. The result
            // comes back through `handleLicenseState`, not as a return value.
            provider.release();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus checkLicenseSync() {
        // Runs on the caller's thread and blocks until the provider answers; it needs a provider
        // to exist.
        return this.provider.checkLicense(true);
    }

    @Override
    public boolean isFloatingLicense() {
        return provider.isFloatingLicense();
    }

    @Override
    public void onRejected(String feature, String key) throws LicenseRejectedException {
        // Switches to the key-based provider first, so a rejection is always handled by
        // `LicenseStatusInfo` even if a floating or no-license provider was active.
        ensureProvider();
        provider.onRejected(feature, key);
    }

    @Override
    public String describe(String moduleId) {
        ensureProvider();
        return provider.describe(moduleId);
    }

    @Override
    public void releaseLicense() {
        runAsync(() -> {
            licenseDialog.clearMessages();
            // The provider is swapped only if the release succeeds; otherwise the old provider
            // stays and the error is shown.
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.release();
                provider = new NoLicenseProvider(this::handleLicenseState);
                // Storing NONE makes the next `initialize` choose `NoLicenseProvider`, unless a
                // license key or server is set in the configuration.
                PreferencesManager.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // Starts another thread whose check on the new provider reports through
                // `handleLicenseState`.
                recheckLicense();
            } else {
                licenseDialog.showOperationError(result.getMessage());
            }
        });
    }

    @Override
    public void disableLicensing() {
        runAsync(() -> {
            licenseDialog.clearMessages();
            if (provider != null) {
                provider.release();
            }
            provider = new NoLicenseProvider(this::handleLicenseState);
            PreferencesManager.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            recheckLicense();
        });
    }
    
    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When licensing is disabled, no provider is created, `currentLicense` stays null and the
        // expiry checker is never started.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Configuration wins over stored preferences, and a configured key wins over a configured
        // server when both are set.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new LicenseStatusInfo(this::handleLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::handleLicenseState);
        } else {
            LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::handleLicenseState);
                    break;
                case ZENTITLE:
                    provider = new LicenseStatusInfo(this::handleLicenseState);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::handleLicenseState);
                    break;
                default:
                    // Any provider type without a case here stops initialization with an
                    // exception.
                    throw new IllegalArgumentException();
            }
        }

        // The first check runs synchronously on the calling thread, and its status is stored
        // directly rather than through the callback.
        currentLicense = this.provider.checkLicense(false);

        // show notification if license expires soon, but only once per day
        LocalDateTime expiry = currentLicense.getExpiryDate();
        // True only when expiry is strictly in the future and less than seven days away. Expiry in
        // three days gives true; an expiry already past, or ten days away, gives false.
        boolean almostExpired = expiry != null && expiry.isAfter(LocalDateTime.now()) && expiry.isBefore(LocalDateTime.now().plusDays(7));
        if (almostExpired) {
            long notification = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTS = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms. If the last notice was 20 hours ago, the difference
            // is 72,000,000, so nothing is shown.
            if (currentTS - notification > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                // Stores the time taken before the dialog was shown, which starts the next 24-hour
                // window.
                PreferencesManager.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTS));
            }
        }

        // Runs only after a provider exists and the first status is known.
        LicenseExpiryChecker.start(this);
    }
    
    @Override
    public void exitApplication() {
        // Usage is sent before the provider is released, while the session still exists.
        usageTracker.flush();
        if (provider != null) {
            provider.release();
        }
        try {
            Platform.exit();
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        } finally {
            // Runs whether `Platform.exit` succeeds or throws, so the process always ends; a
            // throwable is reported first.
            System.exit(0);
        }
    }

    @Override
    public void useFeature(LicenseFeature feature) {        
        // Features that are not allowed are neither passed to the provider nor counted.
        if (!provider.isAllowed(feature)) {
            return;
        }
        provider.useFeature(feature);
        usageTracker.recordUsage(feature);
    }
    
   @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            licenseDialog.clearMessages();
            ensureProvider();
            // The stored provider type becomes ZENTITLE before the key is checked, so it changes
            // even when the key turns out to be invalid.
            PreferencesManager.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // Null means the key matches no known format, which is shown as an invalid key.
            LicenseKeys.LicenseKeyType status = LicenseKeys.fromKey(licenseKey);
            if (status == null) {
                licenseDialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
         
            switch (status) {
            case SOLRIREL3_TRIAL:
                licenseDialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                return;
                
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
                try {
                    // Older-generation keys are first checked with the server. On success, the key
                    // returned in the result, not the one typed in, is handed to the provider.
                    KeyCheckResult keyCheck = apiClient.checkKey(licenseKey);
                    if (!keyCheck.isOk()) {
                        switch (keyCheck.getProblem()) {
                        case KEY_EXPIRED:
                            licenseDialog.showKeyExpired();
                            break;
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                            licenseDialog.showMultikeyMigrationNotPossible();
                            break;
                        case KEY_UNKNOWN:
                            licenseDialog.showError(Messages.LicenseDialog_invalid_license_key);
                            break;
                        case UNEXPECTED:
                            licenseDialog.showError(Messages.LicenseDialog_unkown_error);
                            break;
                        default:
                            licenseDialog.showError(Messages.LicenseDialog_unkown_error);
                        }
                        return;
                    }
                    try {
                        provider.onFailure(keyCheck.getLicenseKey());
                        updateFeatureStates(true);
                    } catch (LicenseProviderException ex) {
                        if (ex.isTransientError()) {
                            // A transient error offers a retry of the whole method with the
                            // original key, showing the numeric error code as text.
                            licenseDialog.showRetry("" + ex.getErrorCode(), () -> this.applyLicenseKey(licenseKey));
                        } else {
                            ErrorReporter.report(ex);
                            licenseDialog.showError(Messages.UNTRANSLATED(ex.getMessage()));
                        }
                    }
                } catch (LicenseException ex) {
                    licenseDialog.showRetry(ex.getDetail(), () -> this.applyLicenseKey(licenseKey));
                }
                // Ends this case whatever the outcome, so a check failure does not fall through to
                // the newer-generation handling.
                return;
                
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
                try {
                    provider.onFailure(licenseKey);
                    updateFeatureStates(true);
                } catch (LicenseProviderException ex) {
                    if (ex.isTransientError()) {
                        String proKey = null;
                        // The key is passed to the retry dialog only for SOLRIREL4 seat keys that
                        // begin with "PRO"; all other keys pass null.
                        if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                            proKey = licenseKey;
                        }
                        licenseDialog.showRetryWithKey("" + ex.getErrorCode(), () -> this.applyLicenseKey(licenseKey), proKey);
                    } else {
                        // Only error codes outside the known set are sent to the error reporter;
                        // every non-transient error is still shown to the user.
                        if (!LicenseProviderException.knownErrorCodes.contains(ex.getErrorCode())) {
                            ErrorReporter.report(ex);
                        }
                        licenseDialog.showError(Messages.UNTRANSLATED(ex.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            licenseDialog.clearMessages();
            // Both the provider type and the server address are written in one preferences update.
            PreferencesManager.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (provider != null) {
                provider.release();
            }
            provider = new FloatingLicenseChecker(this::handleLicenseState);
            provider.onFailure("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set true on the JavaFX thread just before `showFor` and false once it returns.
     * `handleLicenseState` uses it to choose between opening a new dialog and updating the open
     * one.
     */
    private boolean dialogShowing = false;
    private LicenseDialog licenseDialog;
    /**
     * Callback given to every provider. It records the status and recomputes the feature flags. A
     * valid status closes an open dialog; an invalid one opens the dialog if none is open.
     * Otherwise it shows, in order of priority: unlicensed, expired, retryable error, multikey
     * migration error, plain error, and finally the no-license view.
     */
    private void handleLicenseState(LicenseStatus newState) {
        assert newState != null;
        currentLicense = newState;
        updateFeatureStates(newState != null && newState.isValid());

        if (newState != null && newState.isValid()) {
            if (dialogShowing) {
                licenseDialog.close();
            }
        } else if (!dialogShowing) {
            showDialog(newState);
        } else {
            if (newState.isUnlicensed()) {
                licenseDialog.showNoLicense();
            } else if (newState.isExpired()) {
                licenseDialog.showKeyExpired();
            } else if (newState.getErrorMessage() != null) {
                if (newState.isRetryable()) {
                    licenseDialog.showRetry(newState.getErrorMessage(), newState.getRetryAction());
                } else if (newState.isMultikeyMigration()) {
                    licenseDialog.showMultikeyMigrationError();
                } else {
                    licenseDialog.showError(newState.getErrorMessage());
                }
            } else {
                licenseDialog.showNoLicense();
            }
        }
    }

    private void updateFeatureStates(boolean loggedIn) {
        if (loggedIn) {
            // Each flag is recomputed through `isAllowed`, which asks the current provider. The
            // other branch clears every flag without asking.
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(this.isAllowed(feature)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Starts a new thread for each call, so two actions can run at the same time.
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus newState) {
        // The dialog is created and shown on the JavaFX thread, whichever thread calls this
        // method.
        Platform.runLater(() -> {
            dialogShowing = true;
            licenseDialog = new LicenseDialog();
            licenseDialog.showFor(newState);
            dialogShowing = false;
            // When `showFor` has returned, the latest stored status decides: if it is not valid,
            // the application exits.
            if (!getCurrentLicense().isValid()) {
                exitApplication();
            }
        });
    }
    
    /**
     * Counts allowed feature uses since `timestamp`. It sends them at the next recorded use once
     * more than an hour has passed, and also at exit.
     */
    private class UsageTracker {
        private long timestamp;
        private Map<LicenseFeature, AtomicInteger> usageCounts;

        public UsageTracker() {
            timestamp = System.currentTimeMillis();
            usageCounts = new ConcurrentHashMap<>();
        }

        public void recordUsage(LicenseFeature feature) {
            // `computeIfAbsent` with `AtomicInteger` lets threads that call `useFeature` at the
            // same time increment a count without losing any.
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 1000*60*60 is 3,600,000 ms. The check runs only when a use is recorded, so an idle
            // hour sends nothing until the next use.
            if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    apiClient.reportUsage(usageCounts);
                } catch (LicenseException ex) {
                    // ignore
                } finally {
                    // Runs even when reporting fails, so counts from a failed report are dropped
                    // and the one-hour window starts again.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
