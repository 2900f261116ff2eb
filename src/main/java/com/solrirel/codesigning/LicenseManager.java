/*
 * Manages the application's license state: it picks a provider object at startup from
 * configuration or stored preferences, funnels status changes through one callback that updates
 * per-feature boolean properties and the license dialog, and counts feature use for periodic
 * upload. The remote and provider-switching operations each run on a fresh background thread, call
 * a remote client or the provider, and on success pass the resulting key to applyLicenseKey, which
 * routes it by key type. Remote failures offer a retry that re-invokes the same public method. The
 * provider, licenseState, dialog and dialogShowing fields are shared between those threads and the
 * JavaFX thread. Methods such as fetchLicenseState, isLicensed and recordFeatureUse dereference
 * provider directly, so they need initialize or another provider-assigning call to have run first.
 */
package com.solrirel.codesigning;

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
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.SettingKeys;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/**
 * Whenever provider is swapped in ensureProvider, disableLicensing, resetToDefaultProvider or
 * useLicenseServer, the old handler has refresh called on it before the replacement is assigned.
 */
public final class LicenseManager implements RecordRegistry {
    /**
     * Remote client used for key activation, reset, user submission, key checks and statistics
     * upload.
     */
    private RemoteApiClient apiClient = new RemoteApiClient();
    /**
     * Null until initialize, ensureProvider, resetToDefaultProvider or useLicenseServer assigns
     * it; it stays null if initialize returns early because licensing is disabled in the app
     * environment.
     */
    private ElementHost provider;
    /**
     * One observable flag per LicenseFeature; the map is filled once and never replaced, only the
     * flag values change.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status seen, set by initialize and by every provider callback through
     * updateLicenseState; null before either has run.
     */
    private LicenseStatus licenseState;
    private CallCounter callCounter = new CallCounter();
    
    public LicenseManager() {
        // Creating a property for every enum constant up front lets updateFeatureProperties call
        // get(feature).set(...) without null checks.
        featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }
    
    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false whenever no provider is set; otherwise the provider's addChild answer
        // decides.
        return (provider != null && provider.addChild(feature));
    }
    
    @Override
    public final void activateLicenseKey(final String licenseKey) {
        // The request runs on its own thread so the caller is not blocked; a rejected key shows
        // the server's message untranslated, and an accepted one continues in applyLicenseKey on
        // another new thread.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                KeyResponse response = apiClient.postPayload(licenseKey, AppEnvironment.getInstance().getToken());
                        
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                }
                else {
                    dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                }
            }
            catch (ApiException2 e) {
                // The retry action calls this same method again with the same key, so each retry
                // starts a new thread and a new request.
                dialog.showMessage(e.getRetryMessage(), () -> activateLicenseKey(licenseKey));
            }
        });
    }

    @Override
    public final void activateOnlineKey(final String licenseKey) {
        // Same flow as activateLicenseKey but against the alternate payload endpoint, and a
        // rejection is shown as a warning instead of info.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                KeyResponse response = apiClient.postAlternatePayload(licenseKey, AppEnvironment.getInstance().getToken());
                        
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                }
                else {
                    dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
            }
            catch (ApiException2 e) {
                dialog.showMessage(e.getRetryMessage(), () -> activateOnlineKey(licenseKey));
            }
        });
    }

    @Override
    public final void loginAndActivate(final String email) {
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                // Relies on licenseState having been set by initialize or a provider callback,
                // since its key is sent with the email.
                LicenseStatus licenseState = getLicenseState();
                ActivationResponse response = apiClient.requestToken(licenseState.getKey(), email,
                                                                     AppEnvironment.getInstance().getToken());
                        
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                }
                else {
                    // On failure the dialog receives the email echoed back by the server together
                    // with its message.
                    dialog.showMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            }
            catch (ApiException2 e) {
                dialog.showMessage(e.getRetryMessage(), () -> loginAndActivate(email));
            }
        });
    }

    @Override
    public final void completeReset() {
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                LicenseStatus licenseState = getLicenseState();
                // The response has three outcomes: reset done applies the returned key,
                // confirm-reset shows the email with no message, and anything else shows the
                // server's message as an error.
                ResetResponse resetResponse = apiClient.fetchQuota(licenseState.getKey(),
                                                                   AppEnvironment.getInstance().getToken());
                        
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                }
                else if (resetResponse.isConfirmReset()) {
                    // The cast makes null bind to the showMessage overload taking a
                    // LocalizedMessage.
                    dialog.showMessage(resetResponse.getEmail(), (LocalizedMessage)null);
                }
                else {
                    dialog.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                }
            }
            catch (ApiException2 e) {
                dialog.showMessage(e.getRetryMessage(), () -> completeReset());
            }
        });
    }

    @Override
    public final void activateFromRequest(final UserRequest userRequest) {
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                UserResponse response = apiClient.submitUser(userRequest, AppEnvironment.getInstance().getToken());
                        
                if (response.isOk()) {
                    // An OK response can carry no key; then an info notice with a null message is
                    // shown instead of applying anything.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    }
                    else {
                        dialog.showInfo(null);
                    }
                }
                else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            }
            catch (ApiException2 e) {
                dialog.showMessage(e.getRetryMessage(), () -> activateFromRequest(userRequest));
            }
        });
    }

    @Override
    public final void runActivationRequest(final UserRequest userRequest) {
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                // Same flow as activateFromRequest against the alternate endpoint; an OK response
                // without a key shows a warning instead of info.
                UserResponse response = apiClient.submitAlternateUser(userRequest,
                                                                      AppEnvironment.getInstance().getToken());
                        
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    }
                    else {
                        dialog.showWarning(null);
                    }
                }
                else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            }
            catch (ApiException2 e) {
                dialog.showMessage(e.getRetryMessage(), () -> runActivationRequest(userRequest));
            }
        });
    }

    private void ensureProvider() {
        // An existing LicenseKeyHandler is kept so its state survives; any other handler, or null,
        // is replaced.
        if (!(provider instanceof LicenseKeyHandler)) {
            if (provider != null) {
                provider.refresh();
            }
            // The handler reports each status change back through updateLicenseState.
            provider = new LicenseKeyHandler(this::updateLicenseState);
        }
    }
    
    @Override
    public final void refreshLicenseState() {
        runInBackground(() -> {
            dialog.ensureInitialized();
            provider.refresh();
            // The returned status is not stored here, so licenseState changes only if the handler
            // reports through updateLicenseState.
            provider.createVariable(false);
        });
    }
    
    @Override
    public final LicenseStatus fetchLicenseState() {
        // Passes true where refreshLicenseState and initialize pass false; the result is returned
        // without updating licenseState.
        return provider.createVariable(true);
    }
    
    @Override
    public boolean isLicensed() {
        return provider.isSelected();
    }
    
    @Override
    public void setServerCredentials(String host, String port) throws CredentialsException {
        // ensureProvider runs first so the host and port always go to a LicenseKeyHandler,
        // replacing a floating or disabled one.
        ensureProvider();
        provider.setAttribute(host, port);
    }
    
    @Override
    public String resolveSetting(String pass) {
        ensureProvider();
        // Like setServerCredentials, this forces the key handler before asking it for the text.
        return provider.getLocalizedText(pass);
    }
    
    @Override
    public void disableLicensing() {
        runInBackground(() -> {
            dialog.ensureInitialized();
            // The switch to the disabled handler happens only if getStyle reports OK; preferences
            // then record NONE so the next initialize picks the disabled handler too.
            OperationResult licenseResult = provider.getStyle();
            if (licenseResult.isOk()) {
                provider.refresh();
                provider = new DisabledLicenseHandler(this::updateLicenseState);
                LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.NONE));
                // re-establish the normal license state
                refreshLicenseState();
            }
            else {
                // On failure the current provider stays in place and only the message is shown.
                dialog.showFailure(licenseResult.getMessage());
            }
        });
    }
    
    @Override
    public void resetToDefaultProvider() {
        // Unlike disableLicensing, this switches unconditionally without asking the provider
        // first.
        runInBackground(() -> {
            dialog.ensureInitialized();
            if (provider != null) {
                provider.refresh();
            }
            provider = new DisabledLicenseHandler(this::updateLicenseState);
            LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.NONE));
            // re-establish the normal license state
            refreshLicenseState();
        });
    }
    
    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }
    
    @Override
    public void initialize() {
        // don't do anything if the licensing module is disabled in the app environment
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }
        
        // a configured license key or license server selects the provider directly
        if (SettingKeys.ConfigKey.LICENSE_KEY.isSet()) {
            // A configured license key takes precedence over a configured server, and both take
            // precedence over stored preferences.
            provider = new LicenseKeyHandler(this::updateLicenseState);
        }
        else if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseHandler(this::updateLicenseState);
        }
        else {
            // initialize provider based on preferences
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            // L4J maps to the floating handler, ZENTITLE to the key handler and NONE to the
            // disabled handler; any other value throws, ending initialize before licenseState is
            // set or the manager is registered.
            switch (prefs.getLicenseProvider()) {
            case L4J:
                provider = new FloatingLicenseHandler(this::updateLicenseState);
                break;
            case ZENTITLE:
                provider = new LicenseKeyHandler(this::updateLicenseState);
                break;
            case NONE:
                provider = new DisabledLicenseHandler(this::updateLicenseState);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }
        // Taking the return value here sets licenseState for the expiry check below without
        // waiting for a callback.
        licenseState = provider.createVariable(false);
        
        // if the license expires within the next seven days and the current date is at least one
        // day later than the last license expiry notification show a notification again
        LocalDateTime expirationDate = licenseState.getExpiresAt();
        // Example: an expiry three days ahead gives true; one already past or eight days ahead
        // gives false; a null expiry never triggers the notice.
        boolean expiresVerySoon = expirationDate != null && expirationDate.isAfter(LocalDateTime.now()) &&
                                  expirationDate.isBefore(LocalDateTime.now().plusDays(7)) ;
        if (expiresVerySoon) {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            long lastNotification = prefs.getLastLicenseExpiresSoonNotification();
            long currentTime = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int; a notice shown at
            // 09:00 yesterday blocks another until after 09:00 today.
            if (currentTime - lastNotification > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(licenseState).show();
                // The time is stored only after the dialog is shown, so the one-day window starts
                // from this notice.
                LicenseManager2.getInstance().updatePreferences(iw -> iw
                        .setLastLicenseExpiresSoonNotification(currentTime));
            }
        }
        
        // finally register the license manager
        LicenseObserverRegistry.register(this);
    }
    
    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is refreshed and the process ends.
        callCounter.flush();
        if (provider != null) {
            provider.refresh();
        }
        try {
            Platform.exit();
        }
        catch (Throwable t) {
            // The finally block still exits with code 0 after a reported failure, so shutdown
            // never returns normally.
            ErrorReporter.report(t);
        }
        finally {
            // make sure the java process ends, even if 
            // Platform.exit threw an exception
            System.exit(0);
        }
    }
    
    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // is the feature enabled?
        if (!provider.addChild(feature)) {
            // Disabled features are neither passed to the provider nor counted.
            return;
        }
        
        // record the usage of the given feature, to be sent to the server at a later time
        provider.setParent(feature);
        // Counted only after the enabled check passed, so the statistics never include disabled
        // features.
        callCounter.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        runInBackground(() -> {
            dialog.ensureInitialized();
            ensureProvider();
            // Preferences switch to ZENTITLE before the key type is checked, so this holds even
            // when the key is then rejected.
            LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType status = LicenseKeys.fromKey(licenseKey);
            // fromKey returns null for an unrecognized key, which ends the task here with an
            // error.
            if (status == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (status) {
            case SOLRIREL3_TRIAL:
                // Trial keys of this type are rejected outright, with no server call.
                dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                break;
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
                try {
                    // SOLRIREL3 keys are checked with the server first. The key handed to the
                    // provider is the one returned in the check result, not the one entered.
                    KeyCheckResult keyCheckResult = apiClient.fetchServerInfo(licenseKey);
                    if (keyCheckResult.isOk()) {
                        // apply the key if everything checks out
                        try {
                            // updateFeatureProperties(true) then recomputes each flag from the
                            // provider after it takes the key.
                            provider.setName(keyCheckResult.getLicenseKey());
                            updateFeatureProperties(true);
                        }
                        catch (LicenseException ex) {
                            if (ex.isTransientError()) {
                                // The error code becomes the message text by string concatenation;
                                // retry reruns the whole applyLicenseKey flow, server check
                                // included.
                                dialog.showMessage("" + ex.getErrorCode(),
                                        () -> applyLicenseKey(licenseKey));
                            }
                            else {
                                ErrorReporter.report(ex);
                                dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                            }
                        }
                    }
                    else {
                        // UNEXPECTED and any unlisted problem share the generic unknown-error
                        // message.
                        switch (keyCheckResult.getProblem()) {
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE: {
                            dialog.showMigrationError();
                            break;
                        }
    
                        case KEY_EXPIRED: {
                            dialog.showExpired();
                            break;
                        }
                        
                        case KEY_UNKNOWN: {
                            dialog.showError(Translation.LicenseDialog_invalid_license_key);
                            break;
                        }
    
                        case UNEXPECTED:
                        default: {
                            dialog.showError(Translation.LicenseDialog_unkown_error);
                            break;
                        }
    
                        }
                    }
                }
                catch (ApiException2 ex) {
                    // A network failure during the key check offers a retry of the whole flow with
                    // the entered key.
                    dialog.showMessage(ex.getRetryMessage(), () -> applyLicenseKey(licenseKey));
                }
                break;
    
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER: {
                try {
                    // SOLRIREL4 keys skip the server check and go straight to the provider.
                    provider.setName(licenseKey);
                    updateFeatureProperties(true);
                }
                catch (LicenseException ex) {
                    if (ex.isTransientError()) {
                        // a SOLRIREL4 seat key starting with PRO is passed on to the dialog
                        String proKey = null;
                        // The key is passed on only for transient errors on SOLRIREL4 seat keys
                        // beginning with PRO; otherwise proKey stays null.
                        if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                            proKey = licenseKey;
                        }
                        // proKey is null unless the check above held; for example a
                        // SOLRIREL4_FLOATING key beginning with PRO still passes null.
                        dialog.showMessage("" + ex.getErrorCode(), ()->applyLicenseKey(licenseKey), proKey);
                    }
                    else {
                        // Only error codes outside knownErrorCodes are reported, but every
                        // non-transient error still shows its message.
                        if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                            ErrorReporter.report(ex);
                        }
                        dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                    }
                }
                break;
            }
            }
        });
    }
    
    @Override
    public void useLicenseServer(String licenseServerURL) {
        runInBackground(() -> {
            dialog.ensureInitialized();
            // Both preference fields are written in one update before the provider is replaced.
            LicenseManager2.getInstance().updatePreferences(iw -> {
                iw.setLicenseProvider(LicenseType.L4J);
                iw.setLicenseServer(licenseServerURL);
            });
            
            if (provider != null) {
                provider.refresh();
            }
            // Unlike ensureProvider, a new floating handler is created even if one is already
            // active, and it is given an empty name.
            provider = new FloatingLicenseHandler(this::updateLicenseState);
            provider.setName("");
        });
    }
    
    @Override
    public LicenseStatus getLicenseState() {
        // Returns the cached status, which is null until initialize or a provider callback has set
        // it.
        return licenseState;
    }
    
    /**
     * Counts feature usages and sends them to the server from time to time.
     */
    private class CallCounter {
        /**
         * Time of the last flush, starting at construction; recordUsage compares against it.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * ConcurrentHashMap with AtomicInteger values lets recordUsage run from several threads
         * without locks.
         */
        private Map<LicenseFeature, AtomicInteger> callCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent creates the counter once per feature and incrementAndGet bumps it,
            // so three uses of one feature leave a count of 3.
            callCounts.computeIfAbsent(feature, x -> {return new AtomicInteger();}).incrementAndGet();
            // 60 * 60 * 1000 is 3,600,000 ms; the check runs only when a use is recorded, so an
            // idle hour sends nothing until the next use or shutdown.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) { // send statistics every hour.
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // Send failures are swallowed so that recording a feature use or shutting down
                    // is never interrupted.
                    apiClient.sendStatistics(callCounts);
                }
                catch (ApiException2 e) {
                    // ignore exception
                }
                finally {
                    // Counts are cleared and the timer restarted even when sending failed, so a
                    // failed batch is dropped rather than resent.
                    callCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * updateLicenseState reads this to choose between opening a new dialog and updating the open
     * one.
     */
    private boolean dialogShowing = false; // set while the license dialog is being shown

    /**
     * Replaced with a new LicenseDialog each time showDialogOnUiThread runs; the background tasks
     * call ensureInitialized on whatever instance is current.
     */
    private LicenseDialog dialog;
    
    private void updateLicenseState(LicenseStatus licenseStatus) {
        assert licenseStatus != null;

        // remember license state and update feature properties
        licenseState = licenseStatus;
        // An invalid status clears every feature flag; a valid one recomputes each flag through
        // isFeatureEnabled.
        updateFeatureProperties(licenseStatus != null && licenseStatus.isValid());

        // decide what to do depending on the license state
        if (licenseStatus != null && licenseStatus.isValid()) {
            // close dialog if necessary
            if (dialogShowing) {
                // A valid status while the dialog is open closes it, which lets showStatus return
                // in showDialogOnUiThread.
                dialog.closeDialog();
            }
        }
        else {
            // With no dialog open, an invalid status opens one; with one open, the branches below
            // choose a single message for it.
            if (!dialogShowing) {
                // show dialog that asks for a valid license key as long as there is no valid license
                showDialogOnUiThread(licenseStatus);
            }
            else {
                // if the dialog is already open then show information about the state of the license
                if (licenseStatus.isNotFound()) {
                    dialog.showInvalidLicense();
                }
                else if (licenseStatus.isExpired()) {
                    dialog.showExpired();
                }
                else if (licenseStatus.getErrorMessage() != null) {
                    // Retryable errors are tested before the seat limit, so this order decides
                    // which one message shows when both hold.
                    if (licenseStatus.isRetryable()) {
                        dialog.showMessage(licenseStatus.getErrorMessage(),
                                           licenseStatus.getDetails());
                    }
                    else if (licenseStatus.isSeatLimitReached()) {
                        dialog.showSeatLimit();
                    }
                    else {
                        dialog.showError(licenseStatus.getErrorMessage());
                    }
                }
                else {
                    dialog.showInvalidLicense();
                }
            }
        }
    }

    private void updateFeatureProperties(boolean licenseValid) {
        if (licenseValid) {
            // Both branches touch every feature, so no flag keeps a stale value after a status
            // change.
            Arrays.stream(LicenseFeature.values())
            .forEach((feature) -> {
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        }
        else {
            Arrays.stream(LicenseFeature.values())
            .forEach((feature) -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runInBackground(Runnable r) {
         // Each call starts a new unpooled thread with no join, so nothing orders two such tasks
         // relative to each other.
         Thread t = new Thread(r);
         t.start();
    }

    @Override
    public void showCurrentState() {
        // Shows the cached status, which may be older than what the provider now reports.
        showDialogOnUiThread(licenseState);
    }
    
    @Override
    public void showDialogOnUiThread(LicenseStatus status) {
        // show dialog that asks for a valid license key as long as there is no valid license
        Platform.runLater(() -> {
            // dialogShowing is true for the duration of the showStatus call, the window in which
            // updateLicenseState sends messages to this dialog instead of opening another.
            dialogShowing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogShowing = false;
            // After showStatus returns, an invalid license ends the application through shutdown,
            // which calls System.exit.
            if (!getLicenseState().isValid()) {
                // the dialog was closed without a valid license
                shutdown();
            }
        });
    }
}
