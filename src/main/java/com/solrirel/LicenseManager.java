/*
 * Manages the application's license: picks a license provider, tracks the current license status,
 * and exposes one boolean property per feature that reflects whether the license grants it. Server
 * operations (key activation, account activation or reset, request activation) run on new threads
 * through apiClient; a returned key goes to applyLicenseKey, and network failures show a retry
 * dialog whose action reruns the same operation. Providers report status changes through
 * onLicenseState, which stores the status, recomputes the feature properties and picks which
 * dialog to show. initialize sets the provider and licenseState, and showLicenseDialog creates
 * dialogs; several methods dereference these without null checks, so they rely on that setup.
 */
package com.solrirel;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.messages.Message;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.AppContext;
import com.solrirel.license.AppContext.AppEnvironment;
import com.solrirel.license.AppContext.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.RegistrationException;
import com.solrirel.licensing.client.SettingKeys;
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
     * Client for every direct server call in this class, including the usage report sent from
     * CallCounter; it is shared by the background threads.
     */
    private Config apiClient = new Config();
    /**
     * Stays null until initialize, ensureProvider or a switching method assigns it; each
     * replacement is built with onLicenseState as its status callback, and most switches
     * disconnect the old provider first.
     */
    private LicenseProvider provider;
    /**
     * Filled with one property per LicenseFeature in the constructor and never replaced, so bound
     * UI sees updates through set calls and featureProperty returns a property for every enum
     * value.
     */
    private Map<LicenseFeature, BooleanProperty> featureStates;
    /**
     * Last known status; null until initialize or onLicenseState sets it.
     */
    private LicenseStatus licenseState;
    /**
     * Batches feature usage counts; flushed on shutdown and, during use, once an hour has passed.
     */
    private CallCounter usageTracker = new CallCounter();
    
    public LicenseManager() {
        this.featureStates = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            this.featureStates.put(feature, new SimpleBooleanProperty());
        }
    }
    
    @Override
    public boolean accepts(LicenseFeature feature) {
        // Returns false while no provider is set, so features stay off before initialization.
        return provider != null && provider.accepts(feature);
    }
    
    @Override
    public final void activateKey(String key) {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                LicenseResponse response = apiClient.activateKey(key, 
                    AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialogs.showKeyMessage(Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> activateKey(key));
            }
        });
    }
    
    @Override
    public final void recheckKey(String key) {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                LicenseResponse response = apiClient.recheckKey(key, 
                    AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialogs.showKeyHint(Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> recheckKey(key));
            }
        });
    }
    
    @Override
    public final void activateAccount(String activationCode) {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                LicenseStatus status = getLicenseState();
                ActivationResponse response = apiClient.activateAccount(
                    status.getEmail(), activationCode, 
                    AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialogs.showMessage(response.getEmail(), Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> activateAccount(activationCode));
            }
        });
    }
    
    @Override
    public final void resetAccount() {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                LicenseStatus status = getLicenseState();
                ResetResponse response = apiClient.requestReset(status.getEmail(), 
                    AppEnvironment.current().getDeviceId());
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    // The cast picks the Message overload; a bare null would be ambiguous between
                    // it and the Runnable overload.
                    dialogs.showMessage(response.getEmail(), (Message) null);
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> resetAccount());
            }
        });
    }
    
    @Override
    public final void activateRequest(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                UserResponse response = apiClient.activateRequest(request, 
                    AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialogs.showKeyMessage(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> activateRequest(request));
            }
        });
    }
    
    @Override
    public final void refreshRequest(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialogs.logActivity();
                UserResponse response = apiClient.refreshRequest(request, 
                    AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialogs.showKeyHint(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(
                        response.getMessage()));
                }
            } catch (ApplicationEntry e) {
                dialogs.showMessage(e.getRetryMessage(), () -> refreshRequest(request));
            }
        });
    }
    
    private void ensureProvider() {
        // Keeps an existing NetworkException provider and its connection. Any other provider, or
        // none, is disconnected if present and replaced, so callers always continue with a
        // NetworkException provider.
        if (!(provider instanceof NetworkException)) {
            if (provider != null) {
                provider.disconnect();
            }
            provider = new NetworkException(this::onLicenseState);
        }
    }
    
    @Override
    public final void refreshStatus() {
        runAsync(() -> {
            dialogs.logActivity();
            provider.disconnect();
            provider.fetchStatus(false);
        });
    }
    
    @Override
    public final LicenseStatus fetchLicenseStatus() {
        // Runs on the caller's thread with the flag set to true, unlike the other fetchStatus
        // calls, and returns the status without storing it.
        return this.provider.fetchStatus(true);
    }
    
    @Override
    public boolean isConnected() {
        return provider.isConnected();
    }
    
    @Override
    public void register(String n1, String n2) throws RegistrationException {
        ensureProvider();
        provider.register(n1, n2);
    }
    
    @Override
    public String transform(String n1) {
        ensureProvider();
        return provider.transform(n1);
    }
    
    @Override
    public void deactivateServer() {
        // Only when the provider reports success does it switch to UnsupportedAccountService,
        // store NONE in the preferences and start a status refresh on yet another thread; on
        // failure the provider is left unchanged.
        runAsync(() -> {
            dialogs.logActivity();
            OperationResult result = provider.getServerClient();
            if (result.isOk()) {
                provider.disconnect();
                provider = new UnsupportedAccountService(this::onLicenseState);
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                refreshStatus();
            } else {
                dialogs.showFailure(result.getMessage());
            }
        });
    }
    
    @Override
    public void resetToUnsupported() {
        runAsync(() -> {
            dialogs.logActivity();
            if (provider != null) {
                provider.disconnect();
            }
            provider = new UnsupportedAccountService(this::onLicenseState);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshStatus();
        });
    }
    
    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureStates.get(feature);
    }
    
    @Override
    public void initialize() {
        if (!AppContext.AppEnvironment.current().isLicensable()) {
            return;
        }
        
        // Precedence goes LICENSE_KEY setting, then LICENSE_SERVER setting, then the stored
        // preference. For example, when both settings are set, the NetworkException provider is
        // chosen.
        if (SettingKeys.ConfigKey.LICENSE_KEY.isSet()) {
            provider = new NetworkException(this::onLicenseState);
        } else if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseState);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().preferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseState);
                    break;
                case ZENTITLE:
                    provider = new NetworkException(this::onLicenseState);
                    break;
                case NONE:
                    provider = new UnsupportedAccountService(this::onLicenseState);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        
        // Stored directly so the expiry check below can read it; a null result would fail at
        // getExpiry.
        this.licenseState = provider.fetchStatus(false);
        
        LocalDateTime expiresSoon = licenseState.getExpiry();
        // Both bounds are strict. With a 7-day window, an expiry 3 days ahead qualifies, while one
        // already past or 10 days ahead does not.
        boolean expires = expiresSoon != null 
            && expiresSoon.isAfter(LocalDateTime.now()) 
            && expiresSoon.isBefore(LocalDateTime.now().plusDays(7));
        if (expires) {
            long last = LicenseManager2.getInstance().preferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // remind at most once a day
            if (now - last > 86400000) {
                LicenseExpiresSoonDialog dialog = new LicenseExpiresSoonDialog(licenseState);
                dialog.show();
                // The time is saved only after the dialog is shown, so the next 24 hours are
                // counted from this reminder.
                LicenseManager2.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        
        ZentitleLicenseProvider.attach(this);
    }
    
    @Override
    public void shutdown() {
        usageTracker.flush();
        if (provider != null) {
            provider.disconnect();
        }
        try {
            javafx.application.Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }
    
    @Override
    public void enableFeature(LicenseFeature feature) {
        if (!provider.accepts(feature)) {
            return;
        }
        provider.addListener(feature);
        usageTracker.recordUsage(feature);
    }
    
    /**
     * Counts feature uses between reports. There is no timer: sending happens during flush, which
     * runs from recordUsage or shutdown.
     */
    private class CallCounter {
        /**
         * Start of the current counting period, reset after each flush.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();
        
        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent and AtomicInteger let concurrent callers create and bump a counter
            // without losing increments.
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 3600000 ms is one hour. A use recorded 61 minutes after the period began triggers a
            // flush; with no further uses, the batch waits until shutdown.
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }
        
        public void flush() {
            String certificate = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
            if (certificate.length() > 15) {
                try {
                     apiClient.sendUsage(usageCounts);
                } catch (ApplicationEntry e) {
                    // a failed usage report is dropped
                } finally {
                    // Counts are cleared and the period restarts whether or not the send
                    // succeeded.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
    
    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialogs.logActivity();
            ensureProvider();
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            
            LicenseKeyType.Type type = LicenseKeyType.fromKey(licenseKey);
            // fromKey returns null for unrecognised keys, which stops processing after an error
            // message.
            if (type == null) {
                dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            
            switch (type) {
                // These keys are rejected with a message, and the provider is never contacted.
                case SOLRIREL3_TRIAL:
                    dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                    
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // SOLRIREL3 seat and floating keys are checked by the server first; on
                        // success the provider receives the key returned by the server, not the
                        // one the user entered.
                        KeyCheckResult result = apiClient.checkKey(licenseKey);
                        if (result.isOk()) {
                            try {
                                provider.sendMessage(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (LicenseException e) {
                                // Transient errors offer a retry that reruns applyLicenseKey with
                                // the original key, which repeats the server check; other errors
                                // are reported and shown.
                                if (e.isTransientError()) {
                                    dialogs.showMessage("" + e.getErrorCode(),
                                        () -> applyLicenseKey(licenseKey));
                                } else {
                                    ErrorReporter.report(e);
                                    dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // UNEXPECTED and any problem not listed here show the same
                            // unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialogs.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogs.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialogs.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialogs.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialogs.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (ApplicationEntry e) {
                        dialogs.showMessage(e.getRetryMessage(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
                    
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // SOLRIREL4 keys go straight to the provider without the server check.
                        provider.sendMessage(licenseKey);
                        updateFeatureStates(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String legacyKey = null;
                            // A legacy key is passed to the retry dialog only for SOLRIREL4_SEAT
                            // keys starting with "PRO". Otherwise it stays null.
                            if (type == LicenseKeyType.Type.SOLRIREL4_SEAT 
                                    && licenseKey.startsWith("PRO")) {
                                legacyKey = licenseKey;
                            }
                            dialogs.showMessage("" + e.getErrorCode(), 
                                () -> applyLicenseKey(licenseKey), legacyKey);
                        } else {
                            // Only error codes outside knownErrorCodes are reported; the message
                            // is shown either way.
                            if (!LicenseException.knownErrorCodes.contains(
                                    e.getErrorCode())) {
                                ErrorReporter.report(e);
                            }
                            dialogs.showError(Translation.UNTRANSLATED(
                                e.getMessage()));
                        }
                    }
                    break;
            }
        });
    }
    
    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            dialogs.logActivity();
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (this.provider != null) {
                this.provider.disconnect();
            }
            this.provider = new FloatingLicenseChecker(this::onLicenseState);
            this.provider.sendMessage("");
        });
    }
    
    @Override
    public LicenseStatus getLicenseState() {
        return licenseState;
    }
    
    /**
     * True only while showLicenseDialog's runnable runs showStatus; onLicenseState reads it to
     * decide between messages inside the dialog being built and opening a new one.
     */
    private boolean initializing = false;
    /**
     * Replaced by a new LicenseDialog on each showLicenseDialog call and used from the background
     * threads afterwards.
     */
    private LicenseDialog dialogs;
    
    /**
     * Status callback given to every provider. It stores the status, recomputes the feature
     * properties, and then, for an invalid status, shows a message in the dialog being built or
     * opens the full license dialog.
     */
    private void onLicenseState(LicenseStatus status) {
        assert status != null;
        this.licenseState = status;
        updateFeatureStates(status != null && status.isValid());
        if (status == null || !status.isValid()) {
            if (initializing) {
                // Checks run in order and the first match wins. For example, a status that has an
                // error message and is both retryable and offline gets the retry dialog, not the
                // offline one.
                if (status.isExpired()) {
                    dialogs.showNoLicense();
                } else if (status.isBlocked()) {
                    dialogs.showExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        dialogs.showMessage(status.getErrorMessage(), status.getRetryAction());
                    } else if (status.isOffline()) {
                        dialogs.showOffline();
                    } else {
                        dialogs.showError(status.getErrorMessage());
                    }
                } else {
                    dialogs.showNoLicense();
                }
            } else {
                showLicenseDialog(status);
            }
        } else if (initializing) {
            // A valid status shows the active view only while a dialog is being built; otherwise
            // only the feature properties change.
            dialogs.showActive();
        }
    }
    
    private void updateFeatureStates(boolean valid) {
        // A valid license sets each property from accepts, while an invalid one sets every
        // property to false whatever the provider accepts.
        if (valid) {
            Arrays.stream(LicenseFeature.values())
                .forEach(feature -> featureStates.get(feature).set(accepts(feature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                .forEach(feature -> featureStates.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Starts a new unpooled thread for each call, so operations started in quick succession
        // have no ordering between them.
        new Thread(runnable).start();
    }
    
    @Override
    public void showLicenseDialog() {
        // Passes the stored status, which may be null before initialization.
        showLicenseDialog(licenseState);
    }
    
    @Override
    public void showLicenseDialog(LicenseStatus licenseStatus) {
        // Runs on the JavaFX thread. initializing is true only while showStatus runs, so status
        // callbacks during that call go to the new dialog.
        Platform.runLater(() -> {
            initializing = true;
            dialogs = new LicenseDialog();
            dialogs.showStatus(licenseStatus);
            initializing = false;
            // Tests the stored state, which onLicenseState updates, not the argument; if it is not
            // valid after the dialog, shutdown ends the process.
            if (!getLicenseState().isValid()) {
                shutdown();
            }
        });
    }
}
