/*
 * Manages the application's license at runtime. It picks a license provider at startup and sends
 * key, email, reset and registration requests to a license server client on background threads.
 * The outcome appears as per-feature JavaFX boolean properties. Every provider is built with
 * onLicenseChanged as its callback, which stores the latest status, recomputes the feature
 * properties and either opens the license dialog or reports into the one being shown. Most
 * server-facing methods share one pattern: show progress, call the client with the current
 * product, hand any returned key to applyLicenseKey, and on a LicenseException offer a retry that
 * re-invokes the same method. Feature use is buffered and sent when a use is recorded more than an
 * hour after the last flush, and again on shutdown.
 */
package com.solrirel.licensing.client;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.core.client.PreferenceStore;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license4.Messages;
import com.solrirel.core.i18n.TranslatedText;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.SettingException;
import com.solrirel.license.licensing.ActivationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.util.ErrorReporter;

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
 * Single owner of the active provider and of the last reported license status; RecordRegistry
 * callers query features and trigger activation through it.
 */
public final class LicenseManager implements RecordRegistry {

    /**
     * Client for the license server, shared by the request methods and by the usage buffer's
     * flush.
     */
    private LicenseClient serverClient = new LicenseClient();

    /**
     * Active license source, replaced when switching between key-based, floating-server and
     * settings-based licensing; each switch outside initialize releases the old one first. It is
     * null until initialize or a switch assigns it, and methods such as getLicenseState
     * dereference it directly.
     */
    private LicenseListener provider;

    /**
     * One property per LicenseFeature, created once and never replaced, so bindings obtained from
     * featureProperty stay valid across license changes; only their values are updated.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last status from initialize or from a provider callback; read by getLicenseInfo and by the
     * reset and email requests to obtain the current key.
     */
    private LicenseStatus currentLicense;
    
    private UsageStatistics usageStatistics = new UsageStatistics();

    /**
     * Default constructor that initializes the feature properties
     * for all known license features.
     */
    public LicenseManager() {
        // Every enum constant gets a property up front, each starting false, so featureProperty
        // and updateFeatureStates can call get for any feature without a null check.
        this.featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    /**
     * Checks if the specified feature is available in the current
     * license.
     *
     * @param feature the feature to check
     */
    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Delegates to the provider; before any provider exists every feature reads as disabled
        // instead of failing.
        return this.provider != null && this.provider.hasFeature(feature);
    }

    /**
     * Activates a seat license using the provided key.
     *
     * @param key the activation key
     */
    @Override
    public final void activateSeatKey(String key) {
        // Runs on a new thread per call. A successful response passes the returned key to
        // applyLicenseKey, which starts yet another thread. The retry action re-enters this method
        // with the same key and repeats the whole request.
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                // The product identifier from AppEnvironment is sent along with the key.
                LicenseResponse response = this.serverClient.checkLicense(
                        key,
                        AppEnvironment.getInstance().getProduct()
                );
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialogPresenter.showMessage(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> activateSeatKey(key));
            }
        });
    }

    /**
     * Activates a floating license key to the current instance.
     *
     * @param key the floating license key to activate
     */
    @Override
    public final void activateFloatingKey(String key) {
        // Same flow as activateSeatKey, except that a rejected response goes to showNotice instead
        // of showMessage.
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                LicenseResponse response = this.serverClient.deactivateLicense(
                        key,
                        AppEnvironment.getInstance().getProduct()
                );
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialogPresenter.showNotice(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> activateFloatingKey(key));
            }
        });
    }

    /**
     * Activates the current license key for the given email address.
     *
     * @param email the email to activate the key for
     */
    @Override
    public final void activateLicenseByEmail(String email) {
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                // The key sent with the email comes from currentLicense, so a status must already
                // have been reported.
                LicenseStatus status = getLicenseInfo();
                ActivationResponse activationResponse = this.serverClient
                        .getVersionInfo(
                                status.getLicenseKey(),
                                email,
                                AppEnvironment.getInstance().getProduct()
                        );

                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    // On failure the dialog gets the address returned by the server alongside its
                    // message.
                    dialogPresenter.showMessageWithDetail(
                            activationResponse.getEmail(),
                            Messages.UNTRANSLATED(activationResponse.getMessage())
                    );
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> activateLicenseByEmail(email));
            }
        });
    }

    /**
     * Requests a reset of the current license key.
     */
    @Override
    public final void confirmLicenseReset() {
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                // The reset request uses the key from the last reported status.
                LicenseStatus status = getLicenseInfo();
                ResetResponse resetResponse = this.serverClient.getProductInfo(
                        status.getLicenseKey(),
                        AppEnvironment.getInstance().getProduct()
                );
                if (resetResponse.isResetDone()) {
                    // If reset was successful, store the new license key
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    // If reset needs confirmation, show email confirmation message
                    dialogPresenter.showMessageWithDetail(
                            resetResponse.getEmail(),
                            (TranslatedText) null
                    );
                } else {
                    // Otherwise show the error message
                    dialogPresenter.showError(
                            Messages.UNTRANSLATED(resetResponse.getMessage())
                    );
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(
                        ex.getUserMessage(),
                        () -> confirmLicenseReset()
                );
            }
        });
    }

    /**
     * Validates the provided license information against the server.
     *
     * @param licenseRequest The license information to validate
     */
    @Override
    public final void validateLicense(LicenseRequest licenseRequest) {
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                UserResponse userResponse = this.serverClient
                        .registerUser(
                                licenseRequest,
                                AppEnvironment.getInstance().getProduct()
                        );

                if (userResponse.isOk()) {
                    // Registration can succeed without issuing a key; in that case a message with
                    // no text is shown instead of activating anything.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialogPresenter.showMessage(null);
                    }
                } else {
                    dialogPresenter.showError(
                            Messages.UNTRANSLATED(userResponse.getMessage())
                    );
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> validateLicense(licenseRequest));
            }
        });
    }

    @Override
    public final void validateLicenseAsync(LicenseRequest request) {
        // Mirrors validateLicense but sends the request through activateUser and reports a keyless
        // success with showNotice.
        runInBackground(() -> {
            try {
                dialogPresenter.showProgress();
                UserResponse userResponse = this.serverClient
                        .activateUser(
                                request,
                                AppEnvironment.getInstance().getProduct()
                        );

                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialogPresenter.showNotice(null);
                    }
                } else {
                    dialogPresenter.showError(
                            Messages.UNTRANSLATED(userResponse.getMessage())
                    );
                }
            } catch (LicenseException ex) {
                dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> validateLicenseAsync(request));
            }
        });
    }

    /**
     * Guarantees a Zentitle-backed provider. Any other current provider, including settings-based
     * or floating ones, is released and replaced, while an existing Zentitle provider is kept. It
     * is called on every credential read or write and by applyLicenseKey, so those calls switch
     * the licensing mode as a side effect.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            this.provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        }
    }

    /**
     * Validate the current license key against the server.
     */
    @Override
    public final void restartProvider() {
        // Releases and re-validates on a background thread. The status returned by validateLicense
        // is dropped, so currentLicense only changes if the provider reports through
        // onLicenseChanged.
        runInBackground(() -> {
            this.dialogPresenter.showProgress();
            this.provider.releaseLicense();
            this.provider.validateLicense(false);
        });
    }

    /**
     * Revalidates the license with the active provider.
     *
     * @return the resulting license status
     */
    @Override
    public final LicenseStatus getLicenseState() {
        // Runs on the caller's thread and returns the provider's fresh status without storing it
        // in currentLicense or updating feature properties.
        return this.provider.validateLicense(true);
    }

    @Override
    public boolean hasValidLicense() {
        return this.provider.supportsFloatingLicense();
    }

    @Override
    public void storeCredentials(String name, String value) throws SettingException {
        // ensureProvider runs first, so the setting is always written to a Zentitle provider even
        // if another mode was active.
        ensureProvider();
        this.provider.setCustomSetting(name, value);
    }

    @Override
    public String getLicenseDetail(String name) {
        ensureProvider();
        return this.provider.getCustomSetting(name);
    }

    @Override
    public void switchToOfflineLicense() {
        runInBackground(() -> {
            this.dialogPresenter.showProgress();

            // The slot must be released on the server first. Only when that succeeds does the
            // manager drop to settings-based licensing, record NONE as the preference, and
            // re-validate. Unless a license key or server is configured, the next initialize then
            // also starts in that mode.
            OperationResult result = this.provider.releaseSlot();
            if (result.isOk()) {
                provider.releaseLicense(); // clean up
                this.provider = new SettingKeys(this::onLicenseChanged);
                PreferenceStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // restartProvider starts another thread, so this thread ends before the new
                // provider has been validated.
                restartProvider();
            } else {
                this.dialogPresenter.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetLicenseProvider() {
        runInBackground(() -> {
            this.dialogPresenter.showProgress();

            // Unlike switchToOfflineLicense, nothing is returned to the server first; the current
            // provider is only released locally.
            if (provider != null) {
                provider.releaseLicense(); // clean up
            }
            this.provider = new SettingKeys(this::onLicenseChanged);
            PreferenceStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            restartProvider();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property instance for the lifetime of the manager, so callers can bind
        // to it once.
        return this.featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled, provider stays null and neither the expiry reminder nor the
        // registration below happens.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // A configured license key wins over a configured license server, and only when neither is
        // set does the stored preference decide. A preference value outside the three handled
        // cases aborts startup with IllegalArgumentException.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            // initialize with the license key provider
            this.provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
        } else {
            LicensePreferences technicalPrefs = PreferenceStore.getInstance().getPreferences();
            switch (technicalPrefs.getLicenseProvider()) {
                case L4J:
                    this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    this.provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    this.provider = new SettingKeys(this::onLicenseChanged);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        // The initial status is taken from the return value rather than waiting for the provider
        // callback.
        this.currentLicense = this.provider.validateLicense(false);
        LocalDateTime time = this.currentLicense.getExpiryDate();
        // Soon means strictly between now and seven days ahead. An expiry three days away
        // qualifies; one eight days away or already past does not, and a status without an expiry
        // date never does.
        boolean expiringSoon = time != null
                && time.isAfter(LocalDateTime.now())
                && time.isBefore(LocalDateTime.now().plusDays(7));
        if (expiringSoon) {
            long lastNotificationTime = PreferenceStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            long daysOneMillis = 24 * 60 * 60 * 1000;
            // daysOneMillis is 24 × 60 × 60 × 1000 = 86,400,000. A last reminder 20 hours ago
            // (72,000,000 ms) suppresses the dialog; one 25 hours ago shows it again and stores
            // the new time.
            if (now - lastNotificationTime > daysOneMillis) {
                LicenseExpiresSoonDialog licenseExpiresSoonDialog = new LicenseExpiresSoonDialog(this.currentLicense);
                licenseExpiresSoonDialog.show();
                // The reminder time is saved only after the dialog's show call returns.
                PreferenceStore.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }

        // Registration comes last, after a provider and an initial status exist.
        ChartGroup.register(this);
    }

    @Override
    public void shutdown() {
        // Buffered usage is sent first, then the license is released.
        this.usageStatistics.flushUsage();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            // System.exit runs in finally, so the process ends with status 0 even if Platform.exit
            // throws; the throwable is only reported.
            System.exit(0);
        }
    }

    /**
     * Records usage of a licensed feature.
     *
     * @param feature the feature being used
     */
    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // Use of a feature the provider does not grant is ignored entirely: neither the provider
        // nor the usage buffer sees it.
        if (!this.provider.hasFeature(feature)) {
            return;
        }
        this.provider.notifyFeature(feature);
        this.usageStatistics.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runInBackground(() -> {
            this.dialogPresenter.showProgress();
            ensureProvider();
            // ZENTITLE is recorded as the provider preference before the key is classified, so a
            // rejected key still leaves that preference set.
            PreferenceStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeyType type = LicenseKeys.fromKey(key);
            // A null type means the key matched no known key format.
            if (type == null) {
                dialogPresenter.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            // check for any problems with the key
            switch (type) {
                // Trial keys of this kind are rejected locally without contacting the server.
                case SOLRIREL3_TRIAL:
                    dialogPresenter.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                // These keys are first checked with the server, which returns the key the provider
                // then activates. A failing check maps each problem to its own dialog view and
                // leaves the provider untouched.
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                        try {
                            KeyCheckResult state = serverClient.getServerInfo(key);
                            if (!state.isOk()) {
                                switch (state.getProblem()) {
                                    case KEY_EXPIRED:
                                        dialogPresenter.showExpired();
                                        break;
                                    case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                        dialogPresenter.showMultikeyMigrationError();
                                        break;
                                    case KEY_UNKNOWN:
                                        dialogPresenter.showError(Messages.LicenseDialog_invalid_license_key);
                                        break;
                                    case UNEXPECTED:
                                        dialogPresenter.showError(Messages.LicenseDialog_unkown_error);
                                        break;
                                    default:
                                        dialogPresenter.showError(Messages.LicenseDialog_unkown_error);
                                }
                            } else {
                                try {
                                    // Feature properties are refreshed only after the provider
                                    // accepts the key; an ActivationException leaves them as they
                                    // were.
                                    provider.onServerUpdate(state.getLicenseKey());
                                    updateFeatureStates(true);
                                } catch (ActivationException appEx) {
                                    // Transient activation errors offer a retry labelled with the
                                    // numeric error code; other errors are reported and shown with
                                    // the exception message.
                                    if (appEx.isTransientError()) {
                                        dialogPresenter.showErrorWithRetry("" + appEx.getErrorCode(),
                                                () -> applyLicenseKey(key)
                                        );
                                    } else {
                                        ErrorReporter.report(appEx);
                                        dialogPresenter.showError(Messages.UNTRANSLATED(appEx.getMessage()));
                                    }
                                }
                            }
                        } catch (LicenseException ex) {
                            dialogPresenter.showErrorWithRetry(ex.getUserMessage(), () -> applyLicenseKey(key));
                        }
                    break;
                // These keys go straight to the provider without a server precheck.
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.onServerUpdate(key);
                        updateFeatureStates(true);
                    } catch (ActivationException appEx) {
                        if (appEx.isTransientError()) {
                            // For a seat key starting with PRO, the key itself is passed to the
                            // retry dialog as preKey; for every other key it stays null.
                            String preKey = null;
                            if (type == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO"))
                                preKey = key;
                            dialogPresenter.showErrorWithRetry("" + appEx.getErrorCode(),
                                    () -> applyLicenseKey(key),
                                    preKey);
                        } else {
                            // Errors whose code is in knownErrorCodes are shown but not sent to
                            // the error reporter.
                            if (!ActivationException.knownErrorCodes.contains(appEx.getErrorCode()))
                                ErrorReporter.report(appEx);
                            dialogPresenter.showError(Messages.UNTRANSLATED(appEx.getMessage()));
                        }
                    }
                    // Any key type without a case here passes through the switch, and the user
                    // sees only the progress view.
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String hostname) {
        runInBackground(() -> {
            this.dialogPresenter.showProgress();
            // Provider type and host are written in one preference update, before the old provider
            // is released, so the stored mode is already L4J when the new handler is created.
            PreferenceStore.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(hostname);
            });
            if (provider != null) {
                provider.releaseLicense(); // clean up
            }
            this.provider = new FloatingLicenseHandler(LicenseManager.this::onLicenseChanged);
            this.provider.onServerUpdate("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        // Null until initialize has run or a provider has reported a status.
        return this.currentLicense;
    }

    /**
     * True only while the UI block in showLicenseDialog sits between creating the dialog and
     * showStatus returning. In that window onLicenseChanged reports into that dialog instead of
     * opening another.
     */
    private boolean initialized = false;
    /**
     * Most recently created license dialog; the request methods report progress and outcomes
     * through it.
     */
    private LicenseDialog dialogPresenter;

    private void onLicenseChanged(LicenseStatus status) {
        assert(status != null);

        // Stored first, so getLicenseInfo already returns the new status when feature property
        // listeners fire.
        this.currentLicense = status;

        updateFeatureStates(status != null && status.isValid());

        if (status == null || !status.isValid()) {
            // no valid license
            if (!initialized) {
                // no license dialog is open: show it
                showLicenseDialog(status);
            } else {
                // license dialog is open: report the problem in it
                if (status.isUnlicensed()) {
                    // Reasons are checked in order: unlicensed, expired, then error message. An
                    // expired status that also carries an error message therefore shows the
                    // expired view.
                    dialogPresenter.showNoLicense();
                } else if (status.isExpired()) {
                    dialogPresenter.showExpired();
                } else if (status.getErrorMessage() != null) {
                    // An error message with a retry action takes precedence over the limit-reached
                    // flag.
                    if (status.isRetryable()) {
                        dialogPresenter.showErrorWithRetry(
                                status.getErrorMessage(),
                                status.getRetryAction()
                        );
                    } else if (status.isLimitReached()) {
                            dialogPresenter.showLimitReached();
                    } else {
                        dialogPresenter.showError(status.getErrorMessage());
                    }
                } else {
                    dialogPresenter.showNoLicense();
                }
            }
        } else {
            // license status updated for a valid key
            if (initialized) {
                // we already have a dialog: refresh it
                dialogPresenter.refreshDialog();
            }
        }
    }

    private void updateFeatureStates(boolean isLicensed) {
        // When licensed, each property mirrors the provider's answer for its feature; otherwise
        // all are forced false whatever the provider reports.
        if (isLicensed) {
            Arrays.stream(LicenseFeature.values()).forEach(
                feature -> this.featureProperties.get(feature)
                        .set(this.isFeatureEnabled(feature))
            );
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(
                    feature -> this.featureProperties.get(feature)
                            .set(false)
            );
        }
    }

    private void runInBackground(Runnable runnable) {
        // A fresh thread per call that nothing joins, so callers return at once and tasks started
        // close together may run in any order.
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        showLicenseDialog(this.currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Dialog creation and display run on the JavaFX application thread.
        Platform.runLater(() -> {
            initialized = true;
            this.dialogPresenter = new LicenseDialog();
            this.dialogPresenter.showStatus(status);
            initialized = false;

            // After showStatus returns, a license that is still invalid ends the application
            // through shutdown.
            if (!getLicenseInfo().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Internal class for tracking and reporting feature usage.
     * Buffers usage data and flushes periodically or on demand.
     */
    private class UsageStatistics {
        /**
         * Timestamp of last flush in milliseconds since epoch
         */
        private long timestamp = System.currentTimeMillis();

        /**
         * Thread-safe counter for feature usage reporting.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent on the concurrent map creates each feature's counter once, and
            // incrementAndGet keeps counts from parallel callers from being lost.
            usageCounts.computeIfAbsent(feature, _k -> new AtomicInteger()).incrementAndGet();

            long now = System.currentTimeMillis();
            long oneHourInMillis = 60 * 60 * 1000; // 3,600,000 ms for 1 hour
            // The hour is checked only when a use is recorded. If the last flush was 61 minutes
            // ago, the next use triggers the flush, and that use is included in the report.
            if (now - timestamp > oneHourInMillis) {
                flushUsage();
            }
        }

        /**
         * Sends the whole counts map, then clears it and resets the timestamp in finally whether
         * or not the report succeeded, so counts from a failed report are never resent.
         */
        public void flushUsage() {
            String publicKey = "-----BEGIN CERTIFICATE-----\n" //
                    + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" //
                    + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" //
                    + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" //
                    + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" //
                    + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" //
                    + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" //
                    + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" //
                    + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" //
                    + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" //
                    + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" //
                    + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" //
                    + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" //
                    + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" //
                    + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" //
                    + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" //
                    + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" //
                    + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" //
                    + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" //
                    + "-----END CERTIFICATE-----\n";
            if (publicKey.length() > 15) {
                try {
                    LicenseManager.this.serverClient.reportUsage(this.usageCounts);
                } catch (LicenseException ex) {
                // a failed report is dropped
                } finally {
                    // reset usage buffer
                    this.usageCounts.clear();
                    // The next one-hour window starts at this flush, not at the next recorded use.
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
