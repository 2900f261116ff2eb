/*
 * Keeps the application's license state: it picks one provider object at startup from config keys
 * or saved preferences, runs each activation request (seat or floating key, email token, reset,
 * user request) against the server client on a new thread, and passes any returned key to
 * activateKey. Providers report back through applyLicense, which stores the status, sets the
 * per-feature boolean properties and opens or updates the license dialog. The provider and
 * currentLicense fields are shared between the JavaFX thread and the worker threads that runAsync
 * starts. init must run before methods that use the provider without a null check, such as
 * getLicense, hasValidLicense and useFeature. When the dialog closes and the current license is
 * not valid, the process exits.
 */
package com.solrirel.integrity;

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
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LoginResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.preferences.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.licensing.RegistrationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/**
 * Handles license activation, chooses the active license provider and keeps
 * one observable flag per licensed feature.
 */
public final class LicenseManager implements RecordRegistry {

    /**
     * Used for every server call here: login, session refresh, token, reset query, user create and
     * update, old-key lookup and usage upload.
     */
    private ApiClient apiClient = new ApiClient();

    /**
     * The active provider. It is replaced by init, ensureProvider, switchToLocalProvider,
     * resetLicenseProvider and switchToLicenseServer; every replacement except the one in init
     * calls clear on the old provider first.
     */
    private ReportContext provider;

    /**
     * Holds one property per LicenseFeature. The properties are only set and never replaced, so
     * bindings made through featureProperty stay attached.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Null until init or the first applyLicense call stores a status.
     */
    private LicenseStatus currentLicense;

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Filling every enum value up front means featureProperty and updateFeatureStates never get
     * null from the map.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Reports false for every feature before a provider exists, instead of failing.
        return this.provider != null && this.provider.isSupported(feature);
    }

    @Override
    public final void activateSeat(String key) {
        // The server call runs off the caller's thread. A network failure offers a retry that
        // calls activateSeat again, which starts another new thread.
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                LoginResponse response = this.apiClient.login(key, AppEnvironment.getInstance().getProduct());
                // On success the key goes through activateKey, which validates it by type and runs
                // on yet another thread.
                if (response.isOk()) {
                    activateKey(response.getLicenseKey());
                } else {
                    this.dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(), () -> activateSeat(key));
            }
        });		
    }

    @Override
    public final void activateFloating(String key) {
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                // Same flow as activateSeat, but it refreshes a session instead of logging in and
                // shows a failed response as a warning rather than info.
                LoginResponse response = this.apiClient.refreshSession(key, AppEnvironment.getInstance().getProduct());
                if (response.isOk()) {
                    activateKey(response.getLicenseKey());
                } else {
                    this.dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(), () -> activateFloating(key));
            }
        });		
    }

    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                // Needs currentLicense to be set by init or applyLicense, because its endpoint is
                // where the token request is sent.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = this.apiClient.postToken(status.getEndpoint(), email, AppEnvironment.getInstance().getProduct());
                if (response.isOk()) {
                    activateKey(response.getLicenseKey());
                } else {
                    this.dialog.showEmailMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(), () -> activateWithEmail(email));
            }
        });
    }

    @Override
    public final void completeReset() {
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                LicenseStatus status = getCurrentLicense();
                // The response has three outcomes: reset done with a new key, reset awaiting email
                // confirmation, or an error message.
                com.solrirel.api.server.ResetResponse response = this.apiClient.queryCatalog(status.getEndpoint(), AppEnvironment.getInstance().getProduct());
                if (response.isResetDone()) {
                    activateKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    // A pending reset shows the email address with no message text.
                    this.dialog.showEmailMessage(response.getEmail(), (LocalizedMessage)null);
                } else {
                    this.dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(),() -> completeReset());
            }
        });		
    }

    @Override
    public final void activateRequest(UserRequest request) {
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                UserResponse ur = this.apiClient.createUser(request, AppEnvironment.getInstance().getProduct());
                if (ur.isOk()) {
                    // A successful response without a key shows info with a null message instead
                    // of activating anything.
                    if (ur.getLicenseKey() != null) {
                        activateKey(ur.getLicenseKey());
                    } else {
                        this.dialog.showInfo(null);
                    }
                } else {
                    this.dialog.showError(Translation.UNTRANSLATED(ur.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(), () -> activateRequest(request));
            }
        });
    }

    @Override
    public final void activateFloatingRequest(UserRequest request) {
        runAsync(() -> {
            try {
                this.dialog.checkBackground();
                UserResponse ur = this.apiClient.updateUser(request, AppEnvironment.getInstance().getProduct());
                if (ur.isOk()) {
                    if (ur.getLicenseKey() != null) {
                        activateKey(ur.getLicenseKey());
                    } else {
                        this.dialog.showWarning(null);
                    }
                } else {
                    this.dialog.showError(Translation.UNTRANSLATED(ur.getMessage()));
                }
            } catch (NetworkException ex) {
                this.dialog.showRetry(ex.getDetail(), () -> activateFloatingRequest(request));
            }
        });	
    }

    /**
     * Keeps an existing ApplicationMain and replaces any other provider, clearing it first.
     * Credential registration, provider queries and activateKey all rely on this to get an
     * ApplicationMain.
     */
    private void ensureProvider() {
        if (!(this.provider instanceof ApplicationMain)) {
            if (this.provider != null) {
                this.provider.clear();
            }
            this.provider = new ApplicationMain(this::applyLicense);
        }
    }

    @Override
    public final void reloadState() {
        runAsync(() -> {
            this.dialog.checkBackground();
            // The status returned by createOption(false) is not stored here; currentLicense
            // changes only if the provider calls applyLicense.
            this.provider.clear();
            this.provider.createOption(false);
        });
    }

    @Override
    public final LicenseStatus getLicense() {
        return this.provider.createOption(true);
    }

    @Override
    public boolean hasValidLicense() {
        // No null check, so this needs a provider from init or a later switch.
        return this.provider.hasValidLicense();
    }

    @Override
    public void registerCredentials(String user, String password) throws RegistrationException {
        this.ensureProvider();
        this.provider.addEntry(user, password);
    }

    @Override
    public String queryProvider(String key) {
        this.ensureProvider();
        return this.provider.translate(key);
    }

    @Override
    public void switchToLocalProvider() {
        this.runAsync(() -> {
            this.dialog.checkBackground();
            // The provider's getTarget result decides whether the switch happens at all; on
            // failure the current provider stays and only the message is shown.
            OperationResult result = this.provider.getTarget();
            if (result.isOk()) {
                this.provider.clear();
                this.provider = new OfflineProvider(this::applyLicense);
                // Saving NONE makes the next init choose OfflineProvider through the preferences
                // branch, provided neither config key is set.
                PreferencesManager.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));			
                // reloadState starts its own thread, so the reload runs concurrently with whatever
                // follows this call.
                this.reloadState();
            } else {
                this.dialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetLicenseProvider() {
        this.runAsync(() -> {
            this.dialog.checkBackground();
            // Unlike switchToLocalProvider, this replaces the provider unconditionally without
            // asking it first.
            if (this.provider != null) {
                this.provider.clear();
            }
            this.provider = new OfflineProvider(this::applyLicense);
            PreferencesManager.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            this.reloadState();
        });

    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return this.featureProperties.get(feature);
    }

    @Override
    public void init() {
        // While the environment is inactive, no provider is created and currentLicense stays null.
        if (!AppEnvironment.getInstance().isActive()) {
            return;
        }
        // Precedence is LICENSE_KEY config, then LICENSE_SERVER config, then the saved preference;
        // with both config keys set, ApplicationMain is chosen.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.provider = new ApplicationMain(this::applyLicense);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseHandler(this::applyLicense);
        } else {
            LicensePreferences preferences = PreferencesManager.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    this.provider = new FloatingLicenseHandler(this::applyLicense);
                    break;
                case ZENTITLE:
                    this.provider = new ApplicationMain(this::applyLicense);
                    break;
                case NONE:
                    this.provider = new OfflineProvider(this::applyLicense);
                    break;
                default:
                    // Any LicenseType value other than the three handled ones aborts init.
                    throw new IllegalArgumentException();
            }
        }

        this.currentLicense = this.provider.createOption(false);

        // Remind at most once a day when the license runs out within the next week
        LocalDateTime time = this.currentLicense.getExpiresAt();
        // The window is open at both ends: an expiry three days ahead triggers the reminder, while
        // one already past or eight days ahead does not.
        if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
            long longValue = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in int. A stored value of 0 (never
            // notified) always passes the check.
            if (currentTimeMillis - longValue > 1000 * 60 * 60 * 24) {
                new LicenseExpiresSoonDialog(this.currentLicense).show();
                // Stores the time captured before the dialog opened, so the next day's check is
                // measured from this point.
                PreferencesManager.getInstance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }
        // Registration happens only after a provider exists and currentLicense is set.
        LicenseServerProvider.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are uploaded before the provider is cleared.
        this.usageTracker.flush();
        if (this.provider != null) {
            this.provider.clear();
        }
        // System.exit(0) in finally runs whether or not Platform.exit throws, so the process
        // always ends with status 0.
        try {
            Platform.exit();
        } catch(Throwable e) {
            ErrorReporter.report(e);
        } finally {	    	
            System.exit(0);
        }
    }

    @Override
    public void useFeature(LicenseFeature feature) {
        // Usage of an unsupported feature is neither passed to the provider nor counted.
        if (!this.provider.isSupported(feature)) {
            return;
        }
        this.provider.addItem(feature);
        this.usageTracker.recordUsage(feature);
    }

    @Override
    public void activateKey(String key) {
        this.runAsync(() -> {
            this.dialog.checkBackground();
            this.ensureProvider();
            // The ZENTITLE preference is saved before the key is parsed, so even a rejected or
            // unrecognized key changes the saved provider choice.
            PreferencesManager.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // LicenseKeys.fromKey returns null for a key it cannot classify.
            if (keyType == null) {
                this.dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    this.dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    // Older keys are first exchanged for a current key on the server
                    try {
                        KeyCheckResult result = this.apiClient.lookupCode(key);
                        if (result.isOk()) {
                            try {
                                // The key from the lookup result, not the one entered, is passed
                                // to the provider.
                                this.provider.setTitle(result.getLicenseKey());
                                // On success every feature property is recomputed from the
                                // provider's isSupported answers.
                                updateFeatureStates(true);
                            } catch (LicenseException le) {
                                // Here every non-transient error is reported, unlike the SOLRIREL4
                                // branch, which reports only unknown codes.
                                if (le.isTransientError()) {
                                    this.dialog.showRetry("" + le.getErrorCode(), () -> activateKey(key));
                                } else {
                                    ErrorReporter.report(le);
                                    this.dialog.showError(Translation.UNTRANSLATED(le.getMessage()));
                                }
                            }
                            // Leaving the outer switch here skips the problem handling below,
                            // which runs only when the lookup was not ok.
                            break;
                        }
                        // Each lookup problem maps to its own dialog message; UNEXPECTED and any
                        // unlisted problem share the unknown-error text.
                        switch (result.getProblem()) {
                            case KEY_EXPIRED:
                                this.dialog.showKeyExpired();
                                break;
                            case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                this.dialog.showMigrationNotPossible();
                                break;
                            case KEY_UNKNOWN:
                                this.dialog.showError(Translation.LicenseDialog_invalid_license_key);
                                break;
                            case UNEXPECTED:
                                this.dialog.showError(Translation.LicenseDialog_unkown_error);
                                break;
                            default:
                                this.dialog.showError(Translation.LicenseDialog_unkown_error);
                                break;
                        }
                    } catch (NetworkException ex) {					
                        // Retrying reruns the whole activation, including the preference write and
                        // the server lookup.
                        this.dialog.showRetry(ex.getDetail(), () -> activateKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT: 
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Current keys go to the provider unchanged, with no server lookup.
                        this.provider.setTitle(key);
                        updateFeatureStates(true);
                    } catch (LicenseException le) {
                        if (le.isTransientError()) {
                            String proKey = null;
                            // The hint is passed only for SOLRIREL4_SEAT keys beginning with
                            // "PRO"; any other key passes null.
                            if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                proKey = key;
                            }
                            this.dialog.showRetryWithHint("" + le.getErrorCode(), () -> activateKey(key), proKey);
                        } else {
                            // Known error codes are shown but not reported; any other code is both
                            // reported and shown.
                            if (!LicenseException.knownErrorCodes.contains(le.getErrorCode())) {
                                ErrorReporter.report(le);
                            }
                            this.dialog.showError(Translation.UNTRANSLATED(le.getMessage()));
                        }
                    }
                    break;
                // Other key types do nothing further, though the preference was already set to
                // ZENTITLE above.
                default:
                    break;
            }
        });
    }

    @Override
    public void switchToLicenseServer(String server) {
        this.runAsync(() -> {
            this.dialog.checkBackground();
            // Provider type and server address are saved together in one update, before the
            // running provider is swapped.
            PreferencesManager.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (this.provider != null) {
                this.provider.clear();
            }
            this.provider = new FloatingLicenseHandler(this::applyLicense);
            this.provider.setTitle("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set to true only while showDialog's task runs showStatus on the JavaFX thread. It decides
     * whether applyLicense updates an open dialog or opens a new one.
     */
    private boolean dialogOpen = false;
    private LicenseDialog dialog;
    /**
     * Callback passed to every provider. It stores the status and sets the feature properties. For
     * a valid status it refreshes an open dialog; otherwise it opens the dialog, or, if one is
     * open, shows the first match of: unknown, expired, error message (retryable, then offline,
     * then plain error), falling back to unknown status.
     */
    private void applyLicense(LicenseStatus status) {
        assert status != null;
        this.currentLicense = status;
        this.updateFeatureStates(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpen) {
                this.dialog.refresh();
            }
        } else {
            if (!dialogOpen) {
                this.showDialog(status);
            } else {
                if (status.isUnknown()) {
                    this.dialog.showUnknownStatus();
                } else if (status.isExpired()) {
                    this.dialog.showKeyExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        this.dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
                    } else if (status.isOffline()) {
                        this.dialog.showOffline();
                    } else {
                        this.dialog.showError(status.getErrorMessage());
                    }
                } else {
                    this.dialog.showUnknownStatus();
                }
            }
        }
    }

    /**
     * With true, each property copies the provider's isSupported result; with false, every
     * property is cleared without asking the provider.
     */
    private void updateFeatureStates(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                this.featureProperties.get(feature).set(this.isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                this.featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call gets a new unpooled thread, so separate calls, such as a retry and the action
        // that failed, have no guaranteed order.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        this.showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus status) {
        // The dialog work is queued on the JavaFX thread, so the caller returns before the dialog
        // opens.
        Platform.runLater(() -> {
            dialogOpen = true;
            this.dialog = new LicenseDialog();
            this.dialog.showStatus(status);
            // Cleared as soon as showStatus returns, so dialogOpen is true only for as long as
            // that call lasts.
            dialogOpen = false;	
            // Without a valid license after the dialog closes, the application exits
            if (!this.getCurrentLicense().isValid()) {
                this.shutdown();
            }
        });
    }

    /**
     * Counts feature uses and uploads them when recordUsage finds more than an hour has passed
     * since the last flush, and on shutdown.
     */
    private class UsageTracker {

        /**
         * Start of the current counting window; reset after every flush attempt.
         */
        private long timestamp = System.currentTimeMillis();

        /**
         * Concurrent map and atomic counters keep increments from separate threads from being
         * lost; computeIfAbsent creates a counter at zero on first use.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // 1000 * 60 * 60 is 3,600,000 ms. The check runs after the increment, so the use that
            // triggers the flush is included in the upload.
            if (System.currentTimeMillis() - this.timestamp > 1000 * 60 * 60) {
                this.flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() <= 15) {
                return;
            }

            try {
                // A NetworkException ends the flush quietly; the finally block still runs after
                // the return in the catch.
                apiClient.uploadUsageStats(this.usageCounts);
            } catch (NetworkException ex){
                return;
            } finally {
                // Counts are cleared and the window restarted even when the upload fails, so those
                // counts are not sent again.
                this.usageCounts.clear();
                this.timestamp = System.currentTimeMillis();
            }
        }
    }
}
