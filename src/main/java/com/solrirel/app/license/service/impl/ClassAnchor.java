/*
 * Manages the application's license state: it picks a license provider at startup from
 * configuration or saved preferences, and it runs activation, registration and reset requests
 * against a server client on background threads, passing any returned key to applyLicenseKey.
 * Providers are built with applyLicenseState as their callback, which stores the current
 * LicenseStatus, sets one JavaFX boolean property per LicenseFeature, and either updates the open
 * LicenseDialog or opens a new one. publishState shows the dialog on the JavaFX thread and shuts
 * the application down if the stored license is still not valid afterwards. Feature use is counted
 * per feature and sent to the server through UsageTracker.flush.
 */
package com.solrirel.app.license.service.impl;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.prefs.PreferencesStore;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.license.ApiException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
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

/**
 * L'implementazione di `RecordRegistry`.
 */
public final class ClassAnchor implements RecordRegistry {
    
    /**
     * Server client used for key, user and reset requests and for sending usage counts; its calls
     * can throw ServerConnectionException, which each caller here turns into a retry dialog.
     */
    private InfoProvider apiClient = new InfoProvider();
    
    /**
     * Il provider di licenza attivo.
     */
    private LicenseProvider provider;
    
    /**
     * For each license feature, a boolean property that tracks whether
     * that license feature is currently allowed.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    
    /**
     * The currently-applied license. Initially `null`.
     */
    private LicenseStatus licenseInfo;
    
    /**
     * Collects per-feature usage counts between flushes; shutdown flushes it before exiting.
     */
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Creates one property per LicenseFeature value up front, so getFeatureProperty and
     * updateFeatures always find an entry for every feature; each new property starts false.
     */
    public ClassAnchor() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // False while no provider has been chosen, for example when initialize returned early;
        // otherwise the provider alone decides.
        return provider != null
                && provider.isFeatureAllowed(feature);
    }

    @Override
    public final void activateByKey(String licenseKey) {
        // The server call runs on a new thread; on success the key returned by the server, not the
        // entered one, goes through applyLicenseKey, which starts yet another thread. A rejection
        // is shown as a notice, and a connection failure offers a retry that reruns this whole
        // method with the same key.
        runAsync(() -> {
            try {
                dialog.prepare();
                KeyResponse result = apiClient.activateKey(licenseKey, AppEnvironment.current().getClientId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showNotice(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> activateByKey(licenseKey));
            }
        });
    }

    @Override
    public final void registerByKey(String licenseKey) {
        // Same flow as activateByKey but with the server's register call, and a rejected request
        // is shown as a warning instead of a notice.
        runAsync(() -> {
            try {
                dialog.prepare();
                KeyResponse result = apiClient.registerKey(licenseKey, AppEnvironment.current().getClientId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> registerByKey(licenseKey));
            }
        });
    }

    @Override
    public final void activateWithCredentials(String password) {
        // Takes the user id from the currently stored license status, so a status must have been
        // applied before this runs; on rejection the dialog shows the error together with the
        // email the server returned.
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseStatus status = getLicenseInfo();
                ActivationResponse result = apiClient.activateUser(status.getUserId(), password, AppEnvironment.current().getClientId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showErrorFor(result.getEmail(), Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> activateWithCredentials(password));
            }
        });
    }

    @Override
    public final void resetLicense() {
        // Three outcomes: a finished reset applies the returned key, a reset needing confirmation
        // shows the returned email with no message, and anything else shows the server message as
        // an error.
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseStatus status = getLicenseInfo();
                ResetResponse result = apiClient.resetAccount(status.getUserId(), AppEnvironment.current().getClientId());
                if (result.isResetDone()) {
                    applyLicenseKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    dialog.showErrorFor(result.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateWithRequest(LicenseRequest licenseRequest) {
        // A successful response may still carry no key; then a notice with no message is shown
        // instead of applying a key.
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse response = apiClient.activateRequest(licenseRequest, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else{
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> activateWithRequest(licenseRequest));
            }
        });
    }

    @Override
    public final void registerWithRequest(LicenseRequest licenseRequest) {
        // Same as activateWithRequest, except that a keyless success shows a warning rather than a
        // notice.
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse response = apiClient.registerRequest(licenseRequest, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else{
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerConnectionException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> registerWithRequest(licenseRequest));
            }
        });
    }

    /**
     * Replaces the provider only when it is absent or of another type, so repeated calls keep the
     * same Zentitle instance; a previous provider's seat is released before it is replaced.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                // rilasciare qualsiasi licenza fluttuante da qualsiasi provider precedente.
                provider.releaseSeat();
            }
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        }
    }

    @Override
    public final void refreshLicenseState() {
        // Releases the current seat and then checks again with false; the returned status is
        // discarded here, and the provider was built with applyLicenseState as its callback.
        runAsync(() -> {
            dialog.prepare();
            provider.releaseSeat();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        // Same check call as initialize but with true, returning the status directly without
        // storing it in licenseInfo.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isProviderReady() {
        // Returns the current provider's floating-license flag; no other readiness check is made.
        return provider.isFloatingLicense();
    }

    @Override
    public void registerWithEmail(String email, String message) throws ApiException {
        // Forces a Zentitle provider before delegating, so as a side effect it replaces any
        // floating or none provider.
        ensureProvider();
        provider.rejectWithError(email, message);
    }

    @Override
    public String readProperty(String key) {
        // Like registerWithEmail, this switches to a Zentitle provider before the provider
        // translates the key.
        ensureProvider();
        return provider.translate(key);
    }

    @Override
    public void switchToNoneProvider() {
        // Only when the provider reports success in releasing the license status is the seat
        // released, the provider replaced by a NoneLicenseProvider and that choice saved;
        // otherwise the old provider stays and its message is shown. refreshLicenseState then
        // starts another thread to check again under the new provider.
        runAsync(() -> {
            dialog.prepare();
            OperationResult result = provider.releaseLicenseStatus();
            if (result.isOk()) {
                provider.releaseSeat();
                provider = new NoneLicenseProvider(this::applyLicenseState);
                PreferencesStore.instance().update(p -> p.setLicenseProvider(LicenseType.NONE));
                refreshLicenseState();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {
        // Unlike switchToNoneProvider, this switches without first asking the provider to release
        // the license status, and it accepts a null provider.
        runAsync(() -> {
            dialog.prepare();
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new NoneLicenseProvider(this::applyLicenseState);
            PreferencesStore.instance().update(p -> p.setLicenseProvider(LicenseType.NONE));
            refreshLicenseState();
        });
    }

    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        // Never null for a LicenseFeature value, since the constructor filled every one.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When the environment is disabled, no provider is created and licenseInfo stays null, so
        // isFeatureEnabled returns false for every feature.
        if (!AppEnvironment.current().isEnabled()) {
            return;
        }
        // Priority: a configured license key wins over a configured license server, and only when
        // neither is set does the saved preference choose; the L4J preference maps to the floating
        // checker.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::applyLicenseState);
        } else {
            LicensePreferences licensePrefs = PreferencesStore.instance().getPreferences();
            switch (licensePrefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::applyLicenseState);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::applyLicenseState);
                    break;
                case NONE:
                    provider = new NoneLicenseProvider(this::applyLicenseState);
                    break;
                default:
                    // Any other saved provider type stops startup with an exception.
                    throw new IllegalArgumentException();
            }
        }
        // Runs synchronously on the calling thread, unlike the other actions, so licenseInfo is
        // set before the expiry check and before initialize returns.
        licenseInfo = provider.checkLicense(false);
        LocalDateTime time = licenseInfo.getExpiresAt();
        // Example: a license expiring in 3 days passes both checks; one already expired or
        // expiring in 10 days does not. Each side calls now() separately.
        if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
            // mostra un avviso se la licenza scade entro 7 giorni
            // mostrare questa finestra di dialogo solo una volta al giorno.
            long lastNotified = PreferencesStore.instance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // un giorno = 86400 * 1000 millisecondi
            if (now - lastNotified > 86_400_000L) {
                new LicenseExpiresSoonDialog(licenseInfo).show();
                // Saves the time taken before the dialog was shown, so the next 24-hour window
                // counts from this check.
                PreferencesStore.instance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration happens last and only on the enabled path, after a provider exists and a
        // status was read.
        ChartGroup.register(this);
    }

    @Override
    public void shutdown() {
        // Counts are sent before the seat is released and before the process exits.
        usageTracker.flush();
        // release the floating license seat, if applicable.
        if (provider != null) {
            provider.releaseSeat();
        }

        // The finally block calls System.exit(0) in every case, including when Platform.exit
        // throws and the error has been reported, despite the return in the catch.
        try {
            javafx.application.Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
            return;
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void consumeFeature(LicenseFeature feature) {
        // A feature the provider does not allow is neither passed to the provider nor counted.
        if (!provider.isFeatureAllowed(feature)) {
            return;
        }
        provider.onFeatureReleased(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String keyString) {
        // Every path first ensures a Zentitle provider and saves that choice, even when the key
        // then turns out to be invalid. The key type comes from LicenseKeys.fromKey, and null
        // means the key was not recognized.
        runAsync(() -> {
            dialog.prepare();
            ensureProvider();
            PreferencesStore.instance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(keyString);
            if (keyType == null) {
                dialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                // A SolriRel 3 trial key is only reported; nothing is applied.
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    try {
                        // A SolriRel 3 key is checked with the server first, and the key the
                        // server returns is the one given to the provider, not the entered key.
                        KeyCheckResult result = apiClient.checkKey(keyString);
                        if (result.isOk()) {
                            try {
                                // Features are recomputed right away from the provider instead of
                                // waiting for the provider's callback.
                                provider.onServerError(result.getLicenseKey());
                                updateFeatures(true);
                            } catch (LicenseException licenseException) {
                                // Transient provider errors offer a retry labelled with the error
                                // code; others are reported and shown.
                                if (licenseException.isTransientError()) {
                                    dialog.showErrorWithRetry("" + licenseException.getErrorCode(), () -> applyLicenseKey(keyString));
                                } else {
                                    ErrorReporter.report(licenseException);
                                    dialog.showError(Messages.UNTRANSLATED(licenseException.getMessage()));
                                }
                            }
                        } else {
                            // Maps each server problem to its own dialog view; UNEXPECTED and any
                            // unlisted problem share the generic error.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                default:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (ServerConnectionException ex) {
                        dialog.showErrorWithRetry(ex.getRetryMessage(), () -> applyLicenseKey(keyString));
                    }
                    break;
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_SEAT:
                case SOLRIREL4_OTHER:
                    try {
                        // SolriRel 4 keys go to the provider exactly as entered, with no server
                        // check first.
                        provider.onServerError(keyString);
                        updateFeatures(true);
                    } catch (LicenseException licenseException) {
                        if (licenseException.isTransientError()) {
                            String proKey = null;
                            // Only a SolriRel 4 seat key starting with "PRO" is passed to the
                            // retry dialog as a PRO key. Otherwise null is passed.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT) {
                                // check if named key is PRO.
                                if (keyString.startsWith("PRO")) {
                                    proKey = keyString;
                                }
                            }
                            dialog.showErrorWithRetry("" + licenseException.getErrorCode(), () -> applyLicenseKey(keyString), proKey);
                        } else {
                            // Only exceptions whose code is missing from knownErrorCodes are
                            // reported; known codes are just shown to the user.
                            if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
                                ErrorReporter.report(licenseException);
                            }
                            dialog.showError(Messages.UNTRANSLATED(licenseException.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String url) {
        runAsync(() -> {
            dialog.prepare();
            // Both preference fields are set in a single update.
            PreferencesStore.instance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(url);
            });
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new FloatingLicenseChecker(this::applyLicenseState);
            // The new floating checker is given an empty string rather than a key.
            provider.onServerError("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * True only while publishState runs the dialog on the JavaFX thread; applyLicenseState uses it
     * to decide between updating the shown dialog and opening a new one.
     */
    private boolean dialogOpen = false;
    /**
     * Replaced by a new LicenseDialog on each publishState call.
     */
    private LicenseDialog dialog;

    /*
    Callback dei provider: memorizza lo stato della licenza, aggiorna le funzionalità e la finestra di dialogo.
     */
    private void applyLicenseState(LicenseStatus status) {
        assert status != null;
        // Stored first, so the validity check in publishState after the dialog returns sees this
        // status.
        this.licenseInfo = status;
        // update features

        // can only allow for valid licenses.
        if (status != null && status.isValid()) {
            // For a valid status the features follow the provider, and an open dialog is closed.
            updateFeatures(true);
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            updateFeatures(false);
            // With no dialog open, an invalid status opens one, which ends in shutdown if the
            // license is still invalid when it returns.
            if (!dialogOpen) {
                publishState(status);
            } else {
                // Checked in order: unlicensed, then expired, then the error-message cases.
                if (status.isUnlicensed()) {
                    dialog.showNoLicense();
                } else if (status.isExpired()) {
                    dialog.showExpired();
                } else {
                    // With an error message, details take precedence over the disabled flag;
                    // without one, the no-license view is shown.
                    if (status.getErrorMessage() != null) {
                        if (status.hasDetails()) {
                            dialog.showErrorFor(status.getErrorMessage(), status.getDetails());
                        } else if (status.isDisabled()) {
                            dialog.showDisabled();
                        } else {
                            dialog.showError(status.getErrorMessage());
                        }
                    } else {
                        dialog.showNoLicense();
                    }
                }
            }

        }
    }

    /*
    Aggiorna i booleani delle proprietà delle funzionalità di supporto.
     */
    private void updateFeatures(boolean enable) {
        // Enabling asks the provider per feature, so a valid license can still leave some features
        // false; disabling sets every feature false without asking.
        if (enable) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable location) {
        // Each call starts a new thread and returns at once; callers get no result or exception
        // back from the task.
        new Thread(location).start();
    }

    @Override
    public void showLicenseDialog() {
        // Opens the dialog with the stored status, which may be null if initialize never set one.
        this.publishState(this.licenseInfo);
    }

    @Override
    public void publishState(LicenseStatus status) {
        // Runs on the JavaFX thread. dialogOpen is true only between creating the dialog and
        // handleButton returning; afterwards the stored license, not the status passed in, decides
        // whether the application shuts down.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.handleButton(status);
            dialogOpen = false;
            if (!getLicenseInfo().isValid()) {
                // senza una licenza valida l'applicazione viene chiusa.
                this.shutdown();
            }
        });
    }

    /**
     * Inner class so that flush can use the outer apiClient.
     */
    private class UsageTracker {
        /**
         * Start of the current counting window; each flush resets it.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Concurrent map of atomic counters, so recordUsage can count from several threads without
         * locking.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // The first use of a feature creates a counter at 0, which this increment turns into
            // 1.
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // Example: once more than 3,600,000 ms have passed since the last flush, say
            // 3,600,001, the next recorded use triggers a flush; the window is measured from the
            // last flush, not from the last use.
            if (System.currentTimeMillis() - timestamp > 3_600_000L) {
                flush();
            }
        }

        // invia i conteggi d'uso al server e li azzera
        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {

                try {
                    apiClient.sendUsage(usageCounts);
                } catch (ServerConnectionException ex) {
                    return;
                } finally {
                    // Runs whether sending succeeded or failed with a connection error, so the
                    // counts restart from empty and the window restarts in both cases.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
