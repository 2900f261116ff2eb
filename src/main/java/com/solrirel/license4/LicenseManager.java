/*
 * Holds the application's license state and exposes it as one JavaFX BooleanProperty per
 * LicenseFeature. init picks a provider from configuration or saved preferences, checks whether
 * the license expires soon, and registers this manager. Server operations run on their own
 * threads: each shows progress in the dialog, calls LicenseApiClient, and on success hands the
 * returned key to applyLicenseKey. Providers report back through handleLicenseState, which stores
 * currentLicense, refreshes the feature properties and drives the dialog. Several methods
 * dereference provider without a null check, so they need a provider set by init or by a later
 * switch.
 */
package com.solrirel.license4;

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
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyParser;
import com.solrirel.license.LicenseKeyParser.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license4.settings.LicPrefs;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements com.solrirel.license.RecordRegistry {
    /**
     * Performs every server call of this class: license requests, renewals, activation, reset
     * checks, user registration, key notices and usage reports.
     */
    private LicenseApiClient apiClient = new LicenseApiClient();
    
    /**
     * The active license source. It is replaced by ensureProvider, releaseLicense,
     * switchToNoLicense, useLicenseServer and init, and each replacement except the one in init
     * first calls onShutdown on the old instance.
     */
    private LicenseCallbacks provider;
    /**
     * Filled in the constructor with one property per LicenseFeature value, so featureProperty and
     * updateFeatureStates can call get(feature) and use the result without a null check.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Set by init from the provider's first result and afterwards by handleLicenseState on every
     * provider callback. It stays null if licensing is disabled and no callback arrives.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();
    
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    /**
     * Delegates to the provider and answers false while no provider has been created, for example
     * when init returned early because licensing is disabled.
     */
    @Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
        return provider != null && provider.isFeatureEnabled(feature);
    }
    
    @Override
	public final void requestLicense(String orderOrInvoiceNumber) {
        // Runs on a new thread, so the caller returns at once. A LicenseCheckException shows an
        // error with a retry action that calls this method again with the same order number.
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseResponse response = apiClient.requestLicense(orderOrInvoiceNumber, AppEnvironment.instance().getToken());
                // When the server accepts the request, its key goes through applyLicenseKey, which
                // starts another thread that stores and checks the key. When the server refuses,
                // its message is shown as information.
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showInfo(Messages.UNTRANSLATED(response.getMessage()));
                }                                                
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> requestLicense(orderOrInvoiceNumber));
            }
        });
    }
    
    @Override
	public final void requestRenewal(String orderOrInvoiceNumber) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseResponse response = apiClient.requestRenewal(orderOrInvoiceNumber, AppEnvironment.instance().getToken());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.UNTRANSLATED(response.getMessage()));
                }                                                                
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> requestRenewal(orderOrInvoiceNumber));
            }
        });
    }
    
    /**
     * Reads the key from currentLicense, so activation needs a license result from init or a
     * provider callback first. On refusal the dialog shows the email returned by the server next
     * to the message.
     */
    @Override
	public final void activate(String email) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = apiClient.sendFeedback(status.getKey(), email, AppEnvironment.instance().getToken());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showErrorForEmail(response.getEmail(), Messages.UNTRANSLATED(response.getMessage()));
                }               
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> activate(email));
            }
        });
    }
    
    @Override
	public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseStatus license = getCurrentLicense();
                ResetResponse response = apiClient.checkLicense(license.getKey(), AppEnvironment.instance().getToken());
                // The response takes one of three paths. A finished reset applies the new key, a
                // reset that needs confirmation opens the confirmation view for the returned
                // email, and any other answer shows the server's message as an error.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialog.showConfirmReset(response.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }                
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> resetLicense());
            }
        });
    }
    
    @Override
	public final void registerUser(UserRequest request) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                UserResponse response = apiClient.registerUser(request, AppEnvironment.instance().getToken());
                if (response.isOk()) {
                    // Success without a key is a valid outcome here. The dialog shows information
                    // with no message, and the provider is left unchanged.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }                    
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }                                                
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> registerUser(request));
            }
        });
    }
    
    /**
     * Follows the same path as registerUser, except that a success without a key shows a warning
     * instead of information.
     */
    @Override
	public final void updateUser(UserRequest request) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                UserResponse response = apiClient.updateUser(request, AppEnvironment.instance().getToken());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }                                        
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), ()-> updateUser(request));
            }
        });
    }
    
        
    /**
     * Keeps an existing ZentitleLicenseProvider. Any other provider, or a null one, is replaced,
     * and a non-null old provider is shut down first, so calling this twice in a row creates only
     * one new instance.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.onShutdown();
            }
            provider = new ZentitleLicenseProvider(this::handleLicenseState);
        }
    }
    
    /**
     * Shuts the current provider down and then asks it for a fresh result without the flag used by
     * getLicenseResult. The provider must not be null at this point.
     */
    @Override
	public final void resetProvider() {
        runAsync(()-> {
            dialog.showProgress();
            provider.onShutdown();            
            provider.getLicenseResult(false);
        });
    }
    
    
    /**
     * Passes true to the provider, while init and resetProvider pass false.
     */
    @Override
	public final LicenseStatus getLicenseResult() {
        return provider.getLicenseResult(true);
    }
    
    @Override
	public boolean isFloatingLicense() {
        return provider.isFloatingLicense();
    }
    
    /**
     * May swap the current provider for a ZentitleLicenseProvider before the property is set, so a
     * property set here always reaches that provider type.
     */
    @Override
	public void setProperty(String name, String value) throws PropertyException {
        ensureProvider();
        provider.setProperty(name, value);
    }
    
    @Override
	public String getStringValue(String key) {
        ensureProvider();
        return provider.getStringValue(key);
    }
   
    /**
     * The server is asked to release the license first. The local provider switches to
     * NoLicenseProvider only when the server answers OK; otherwise the provider stays as it is and
     * the server's message is shown.
     */
    @Override
	public void releaseLicense() {
        runAsync(()-> {
            dialog.showProgress();
            OperationResult result = provider.releaseAndGetServerStatus();
            if (result.isOk()) {
                provider.onShutdown();
                provider = new NoLicenseProvider(this::handleLicenseState);
                LicPrefs.getInstance().update(prefs->{                    
                    prefs.setLicenseProvider(LicenseType.NONE);
                });                
                // resetProvider starts one more thread that shuts the new NoLicenseProvider down
                // and asks it for a result.
                resetProvider();                
            } else {
                dialog.showMessage(result.getMessage());
            }
        });   
    }
    
    /**
     * Switches to NoLicenseProvider without contacting the server, unlike releaseLicense. It also
     * saves the NONE choice so that init selects the same provider at the next start.
     */
    @Override
	public void switchToNoLicense() {
        runAsync(()-> {
            dialog.showProgress();
            if (provider != null) {
                provider.onShutdown();
            }
            provider = new NoLicenseProvider(this::handleLicenseState);
            LicPrefs.getInstance().update(prefs->{                    
                    prefs.setLicenseProvider(LicenseType.NONE);
                });                
                resetProvider();        
        });
    }

    /**
     * Returns the same property object on every call, so UI bindings made once keep following
     * later changes from updateFeatureStates.
     */
    @Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }


        
    @Override
	public void init() {
        // With licensing disabled, provider and currentLicense stay null and this manager is not
        // registered.
        if (!AppEnvironment.instance().isLicensingEnabled()) {
            return;
        }
        
        // Configuration wins over saved preferences. A configured license key selects
        // ZentitleLicenseProvider, a configured license server selects FloatingLicenseChecker, and
        // only when neither is set does the stored provider type decide.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::handleLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::handleLicenseState);
        } else {
            LicensePreferences preferences = LicPrefs.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::handleLicenseState);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::handleLicenseState);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::handleLicenseState);
                    break;
                // Any stored provider type other than L4J, ZENTITLE or NONE stops init with an
                // IllegalArgumentException before the license is read or registered.
                default:
                    throw new IllegalArgumentException();
            }            
        }
                        
        // Sets currentLicense directly from the provider's first result, so the expiry check below
        // runs even if no handleLicenseState callback has arrived yet.
        currentLicense = provider.getLicenseResult(false);        
        LocalDateTime expiresAt = currentLicense.getExpiresAt();
        // True only for an expiry strictly between now and seven days from now. A license expiring
        // in four days qualifies. One that has already expired, or that expires in eight days,
        // does not.
        boolean expiresSoon = expiresAt != null && expiresAt.isAfter(LocalDateTime.now()) && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
        
        if (expiresSoon) {
            long lastNotification = LicPrefs.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            long timeSinceLastNotification = now - lastNotification;
            // 24 * 3600000 is 86,400,000 ms, one day, and it fits in an int. A notice saved 30
            // hours ago allows a new dialog; one saved 5 hours ago does not. The new time is saved
            // only when the dialog is shown.
            if (timeSinceLastNotification > (24 * 3600000)) {
                new LicenseExpiresSoonDialog(currentLicense).show();                        
                LicPrefs.getInstance().update(prefs-> prefs.setLastLicenseExpiresSoonNotification(now));                
            }
        }
        
        // Registration happens only after a provider exists and the expiry check has run. The
        // early return above skips it.
        LicenseRegistry.register(this);
                
    }
    
    /**
     * Unsent usage counts are flushed and the provider is shut down before the JavaFX platform
     * exits.
     */
    @Override
	public void shutdown() {
        usageTracker.flush();
        if (provider != null) {
            provider.onShutdown();
        }               
        // The finally block ends the JVM with status 0 whether Platform.exit returns or throws,
        // and a Throwable is reported first, so no line after this call runs.
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Feature use is counted only when the provider reports the feature as enabled. In that case
     * onFeatureRevoked is called on the provider before the count is recorded.
     */
    @Override
	public void useFeature(LicenseFeature feature) {
        if (!provider.isFeatureEnabled(feature)) {
            return;
        }
        
        provider.onFeatureRevoked(feature);
    
        usageTracker.recordUsage(feature);
    }
    
    /**
     * Runs on a new thread. It first makes sure a ZentitleLicenseProvider exists and saves
     * ZENTITLE as the provider type, and only then checks the key format. A key that fails to
     * parse therefore still leaves the provider and the preference switched.
     */
    @Override
	public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialog.showProgress();
            ensureProvider();
            LicPrefs.getInstance().update(prefs->{                    
                    prefs.setLicenseProvider(LicenseType.ZENTITLE);
                });
            // A null type means the key matches no known format. An error is shown and nothing
            // reaches the provider.
            LicenseKeyType type = LicenseKeyParser.fromKey(licenseKey);
            if (type == null) {                
                dialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (type) {
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:                    
                    try {
                        // SolriRel3 keys are checked with the server first. The key returned in
                        // the result, not the one entered, goes to the provider.
                        KeyCheckResult result = apiClient.fetchNotice(licenseKey);                        
                        // A refused check shows a view that depends on the reported problem, and
                        // the break leaves the case without calling the provider. UNEXPECTED and
                        // any unlisted problem show the same unknown-error message.
                        if (!result.isOk()) {                            
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationNotPossible();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                            }                            
                            break;
                        }
                    
                        try {
                            // The accepted key goes to the provider. If that does not throw, the
                            // feature properties are recomputed from the provider's answers.
                            provider.onConnectionLost(result.getLicenseKey());
                            updateFeatureStates(true);
                        } catch (LicenseException e) {                            
                            if (e.isTransientError()) {
                                // Transient failures show the error code as the message and retry
                                // with the key as entered, which repeats the server check. Other
                                // failures are always reported and shown.
                                dialog.showErrorWithRetry(e.getErrorCode() + "", () -> applyLicenseKey(licenseKey));                               
                            } else {
                                ErrorReporter.report(e);
                                dialog.showError(Messages.UNTRANSLATED(e.getMessage()));
                            }
                        }
                    } catch (LicenseCheckException e) {
                        dialog.showErrorWithRetry(e.getUserMessage(), ()-> applyLicenseKey(licenseKey));                        
                    }                    
                    break;
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL4_SEAT:                    
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {                                                                    
                        provider.onConnectionLost(licenseKey);
                        updateFeatureStates(true);
                     } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String licenseServer = null;
                            // Only SOLRIREL4 seat keys starting with "PRO" pass the key as the
                            // dialog's third argument. All other keys pass null.
                            if (type == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                licenseServer = licenseKey;
                            }
                            dialog.showErrorWithRetry(e.getErrorCode() + "", () -> applyLicenseKey(licenseKey), licenseServer);
                        } else {
                            // SOLRIREL4 keys report only error codes that are not in the known
                            // set, while the SOLRIREL3 path above reports every failure that is
                            // not transient.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.report(e);                               
                            }
                            dialog.showError(Messages.UNTRANSLATED(e.getMessage()));
                        }
                    }                    
                    break;
            }                        
        });
    }
    
    /**
     * Saves L4J as the provider type together with the server address before the provider is
     * replaced, so the next init also selects FloatingLicenseChecker. The new checker then gets an
     * empty string as its key.
     */
    @Override
	public void useLicenseServer(String licenseServer) {
        runAsync(() -> {
            dialog.showProgress();
            LicPrefs.getInstance().update(prefs-> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(licenseServer);
            });
            if (provider != null) {
                provider.onShutdown();
            }
            provider = new FloatingLicenseChecker(this::handleLicenseState);
            provider.onConnectionLost("");
        });
    }
    
    @Override
	public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }
    
    /**
     * Set to true only while showLicenseDialog is showing the dialog on the JavaFX thread.
     * handleLicenseState reads it to choose between updating the open dialog and opening a new
     * one.
     */
    private boolean dialogShowing = false;
    private LicenseDialog dialog;
    
    /**
     * Called by providers whenever the license state changes. A valid status only refreshes a
     * dialog that is already open. An invalid status opens the dialog if none is showing;
     * otherwise it switches the open dialog to the view that matches the status, checking in
     * order: unlicensed, expired, error message (retry, limit reached or plain error), and finally
     * no license.
     */
    private void handleLicenseState(LicenseStatus licenseStatus) {
        assert licenseStatus != null;

        currentLicense = licenseStatus;
        // Every feature property is turned off for an invalid status. For a valid status each
        // property is set from the provider's answer, so features the license does not include
        // stay off.
        updateFeatureStates(licenseStatus != null && licenseStatus.isValid());
        if (licenseStatus != null && licenseStatus.isValid()) {            
            if (dialogShowing) {
                dialog.refresh();
            }            
        } else {
            if (!dialogShowing) {
                showLicenseDialog(licenseStatus);
            } else {
                if (licenseStatus.isUnlicensed()) {
                    dialog.showNoLicense();
                } else if (licenseStatus.isExpired()) {
                    dialog.showExpired();
                } else if (licenseStatus.getErrorMessage() != null) {
                    if (licenseStatus.isRetryable()) {
                        dialog.showErrorWithRetry(licenseStatus.getErrorMessage(), licenseStatus.getRetryAction());
                    } else if (licenseStatus.isLimitReached()) {
                        dialog.showLimitReached();
                    }                        
                    else {
                        dialog.showError(licenseStatus.getErrorMessage());
                    }
                } else {
                    dialog.showNoLicense();
                }                                                    
            }
        }
    }

    /**
     * true asks the provider for each feature, and false turns every feature off without asking
     * it.
     */
    private void updateFeatureStates(boolean reApply) {
        if (reApply) {
            Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
        }
    }
            
        
    /**
     * Starts a new unpooled thread for each call, so there is no ordering between concurrent
     * operations. Dialog calls made here run off the JavaFX thread.
     */
    private void runAsync(Runnable action) {
        new Thread(action).start();
    }

    @Override
	public void showCurrentLicense() {
        showLicenseDialog(currentLicense);
    }
    
    /**
     * Runs on the JavaFX thread. After showLicense returns, the current license is checked again,
     * and the application shuts down if it is still not valid. This means closing the dialog
     * without a valid license ends the program.
     */
    @Override
	public void showLicenseDialog(LicenseStatus licenseStatus) {
        Platform.runLater(()-> {
            dialogShowing = true;
            dialog = new LicenseDialog();
            dialog.showLicense(licenseStatus);
            dialogShowing = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }
    
    
    
    // Counts feature usage and reports it to the server once the hourly interval has passed.
    private class UsageTracker {
        /**
         * Start of the current reporting interval. It is reset after every flush attempt.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * ConcurrentHashMap and AtomicInteger let the threads that call useFeature increase counts
         * without extra locking.
         */
        private Map<LicenseFeature, AtomicInteger> failureCounts = new ConcurrentHashMap<>();
        
        /**
         * Each call adds one to the feature's count, creating it at zero first. A call made more
         * than 3,600,000 ms after the interval began also triggers a flush, so the report waits
         * for the next use after the hour has passed.
         */
        public void recordUsage(LicenseFeature feature) {
            failureCounts.computeIfAbsent(feature, (k) -> new AtomicInteger()).incrementAndGet();
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }
        
        /**
         * Also called from shutdown, so counts still in the map are sent before the JVM exits.
         */
        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {                    
                    // The map is passed while still live, and other threads may keep adding counts
                    // until it is cleared.
                    apiClient.sendUsageReport(failureCounts);
                } catch (LicenseCheckException e) {                    
                    return;
                } finally {
                    // Runs after both success and a LicenseCheckException, so counts from a failed
                    // report are dropped, not kept for the next attempt, and a new interval starts
                    // either way.
                    failureCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
