/*
 * Tracks the active license provider, applies license keys and tokens through the server client,
 * and keeps one JavaFX boolean property per license feature in step with the current license
 * status. Most public operations reset the shared dialog and then run on a fresh background
 * thread. Each provider is built with onStatusChanged as its callback, which stores the status,
 * updates the feature flags and picks what the dialog shows. Startup chooses the provider from
 * configuration or stored preferences, and later calls can replace it, shutting the old one down
 * first. Consumed features are counted in an inner tracker whose counts go to the server at most
 * about hourly and once more on shutdown.
 */
package com.solrirel.floatinglicense3;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeyParser;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.RecordException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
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
 * Keeps track of the active license provider, shows the license dialog when
 * needed and exposes one observable flag per license feature.
 * Feature usage is counted and reported to the server about once per hour.
 */
public final class LicenseManager implements RecordRegistry {

    /**
     * Every server call goes through this single client, including the usage reports sent by the
     * inner tracker.
     */
    private ApiClient apiClient = new ApiClient();
    /**
     * The one active provider; it stays null until initialize picks one, and it stays null if the
     * environment is disabled.
     */
    private LicenseProvider provider;
    /**
     * Filled once in the constructor and never replaced, so GUI bindings to these properties
     * survive every provider change.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last known status, written by initialize and by onStatusChanged; it is null before the first
     * of those runs.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Each LicenseFeature value gets its own property, starting false, so a lookup by any non-null
     * feature finds an entry.
     */
    public LicenseManager() {
        this.featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            this.featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Reports false while no provider has been chosen yet.
        return (this.provider != null && this.provider.hasFeature(feature));
    }

    @Override
    public final void activateLicense(String product_code) {
        // On success the key goes to applyLicenseKey, which starts another thread of its own; on
        // an ApplicationEntry failure the retry action calls this method again with the same
        // product code.
        runAsync(() -> {
            try {
                this.dialog.resetDialog();
                LicenseResponse response = apiClient.activate(product_code, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }

            } catch (ApplicationEntry ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> activateLicense(product_code));
            }
        });
    }

    /**
     * Requests a floating license.
     *
     * @param token entered by user on dialog before
     */
    @Override
    public final void activateFloating(String token) {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                // Same flow as activateLicense, but a server refusal is shown as information
                // instead of an error.
                LicenseResponse response = apiClient.activateFloating(token,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ApplicationEntry ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> activateFloating(token));
            }
        });
    }

    @Override
    public final void activateByEmail(String token) {
        runAsync(() -> {
            try {
                dialog.resetDialog();

                // The product id comes from the stored status, so this relies on initialize or a
                // status callback having set currentLicense.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse activationResponse = apiClient.activateWithToken(status.getProductId(),
                        token, AppEnvironment.getInstance().getDeviceId());

                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showEmailNotice(activationResponse.getEmail(),
                            Translation.UNTRANSLATED(activationResponse.getMessage()));
                }

            } catch (ApplicationEntry ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> activateByEmail(token));
            }
        });
    }

    @Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                LicenseStatus status = getCurrentLicense();
                ResetResponse resetResponse = apiClient
                        .resetPassword(status.getProductId(), AppEnvironment.getInstance().getDeviceId());

                // The response has three outcomes: a reset that is already done returns a key to
                // apply, a reset that needs confirmation shows the email notice with no message,
                // and anything else is a failure.
                if (resetResponse.isResetDone()) {
                    // reset done -> apply the returned key
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    // reset has to be confirmed via email
                    dialog.showEmailNotice(resetResponse.getEmail(), (LocalizedMessage) null);
                } else {
                    // request failed
                    dialog.showFailure(Translation.UNTRANSLATED(resetResponse.getMessage()));
                }

            } catch (ApplicationEntry ex) {
                dialog.showRetry(ex.getDisplayMessage(), () -> resetPassword());
            }
        });
    }

    @Override
    public final void activateRequest(LicenseRequest request) {
       runAsync(() -> {
        try {
            dialog.resetDialog();
            UserResponse userResponse = apiClient.requestLicense(request, AppEnvironment.getInstance().getDeviceId());
            if (userResponse.isOk()) {
                // A positive answer without a key still counts as a problem here and shows an
                // error with no message.
                if (userResponse.getLicenseKey() != null) {
                    applyLicenseKey(userResponse.getLicenseKey());
                } else {
                    dialog.showError(null);
                }
            } else {
                dialog.showFailure(Translation.UNTRANSLATED(userResponse.getMessage()));
            }
        } catch (ApplicationEntry ex) {
            dialog.showRetry(ex.getDisplayMessage(), () -> activateRequest(request));
        }

       });

    }

    @Override
    public final void checkRequest(LicenseRequest request) {
        runAsync(() -> {
        try {
            dialog.resetDialog();
            // Mirrors activateRequest, but uses the check call and shows information instead of an
            // error when no key comes back.
            UserResponse userResponse = apiClient.checkLicense(request, AppEnvironment.getInstance().getDeviceId());
            if (userResponse.isOk()) {
                if (userResponse.getLicenseKey() != null) {
                    applyLicenseKey(userResponse.getLicenseKey());
                } else {
                    dialog.showInfo(null);
                }
            } else {
                dialog.showFailure(Translation.UNTRANSLATED(userResponse.getMessage()));
            }
        } catch (ApplicationEntry ex) {
            dialog.showRetry(ex.getDisplayMessage(), () -> checkRequest(request));
        }

        });
    }

    /**
     * An existing ZentitleProvider is kept as it is; any other provider is shut down before the
     * new one is built. Offline activation, request export and key application all go through
     * here.
     */
    private void ensureLocalProvider() {
        if (!(this.provider instanceof ZentitleProvider)) {
            if (this.provider != null) {
                this.provider.shutdown();
            }
            this.provider = new ZentitleProvider(this::onStatusChanged);
        }
    }

    /** Shuts the provider down and checks the license again. */
    @Override
    public final void refreshState() {
        // The same provider object is shut down and then asked to check again, and the returned
        // status is not used here.
        runAsync(() -> {
            this.dialog.resetDialog();
            this.provider.shutdown();
            this.provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus getLicense() {
        // Runs the check on the caller's thread and returns its result; unlike refreshState, it
        // starts no thread and does not touch the dialog.
        return (this.provider.checkLicense(true));
    }

    @Override
    public boolean isValid() {
        // The answer is the provider's floating-license flag, not the validity of the stored
        // status.
        return (this.provider.isFloatingLicense());
    }

    @Override
    public void activateOffline(String timeId, String offlineLicense) throws RecordException {
        // Switches to the local provider before writing, and a RecordException from the write
        // passes straight to the caller.
        ensureLocalProvider();
        this.provider.writeUnsupported(timeId, offlineLicense);
    }

    @Override
    public String exportRequest(String timeId) {
        ensureLocalProvider();
        return (this.provider.readUnsupported(timeId));
    }

    @Override
    public void switchToServerProvider() {
        runAsync(() -> {
            this.dialog.resetDialog();
            // The switch only happens once acquireSession succeeds; otherwise the old provider
            // stays active and only its message is shown.
            OperationResult result = this.provider.acquireSession();
            if (result.isOk()) {
                this.provider.shutdown();
                this.provider = new NoneProvider(this::onStatusChanged);
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // refreshState starts yet another thread, which runs the check on the new
                // NoneProvider.
                refreshState();
            } else {
                this.dialog.showStatus(result.getMessage());
            }
        });
    }

    @Override
    public void resetToDefaultProvider() {
        // Same switch to NoneProvider as switchToServerProvider, but without the session step, so
        // it always happens.
        runAsync(() -> {
            this.dialog.resetDialog();
            if (this.provider != null) {
                this.provider.shutdown();
            }
            this.provider = new NoneProvider(this::onStatusChanged);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshState();
        });
    }

    /** Provide observable property for feature flags for use in GUI.
     * @param feature
     * @return property that is true while the feature is licensed */
    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property instance on every call, so a binding made early keeps working
        // after the license changes.
        return (this.featureProperties.get(feature));
    }

    @Override
    public void initialize() {
        // Returning here skips provider choice, the expiry notice and notifier registration
        // entirely.
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }
        // Precedence: a configured license key wins, then a configured license server, and only
        // then the stored provider preference.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.provider = new ZentitleProvider(this::onStatusChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseChecker(this::onStatusChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {

                case L4J:
                    this.provider = new FloatingLicenseChecker(this::onStatusChanged);
                    break;
                case ZENTITLE:
                    this.provider = new ZentitleProvider(this::onStatusChanged);
                    break;
                case NONE:
                    this.provider = new NoneProvider(this::onStatusChanged);
                    break;
                default:
                    // Any stored provider type other than the three handled ones stops
                    // initialization with an exception.
                    throw new IllegalArgumentException();
            }
        }
        // This first check is synchronous and its result is stored directly, because the expiry
        // test below reads it right away.
        this.currentLicense = this.provider.checkLicense(false);
        // Within the last week before expiry, the expiry notice is shown at most once per day
        LocalDateTime time = currentLicense.getExpiryDate();
        // Worked example: expiry three days ahead gives true; eight days ahead or already past
        // gives false; no expiry date gives false.
        boolean withinExpiryTime = time != null && time.isAfter(LocalDateTime.now())
                && time.isBefore(LocalDateTime.now().plusDays(7));
        if (withinExpiryTime) {
            long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. If the last notice was 25 hours ago the dialog
            // shows and the new time is stored; at 23 hours nothing happens. The time is stored
            // only when the dialog is shown.
            if (now - lastNotification > 24 * 60 * 60 * 1000L) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance()
                        .update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration happens only after a provider exists and the first status is stored.
        ExpiryNotifier.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is shut down.
        usageTracker.flush();
        if (this.provider != null) {
            this.provider.shutdown();
        }
        // A failure in Platform.exit is only reported; the finally block ends the process with
        // status 0 either way.
        try {
            Platform.exit();
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void consumeFeature(LicenseFeature feature) {
        // Only features the provider grants are counted. The provider is told about the use before
        // the count is recorded.
        if (!this.provider.hasFeature(feature)) {
            return;
        }
        this.provider.onFeatureRemoved(feature);
        this.usageTracker.record(feature);
    }

    /**
     * True while the runLater block in showLicenseDialog is showing a dialog; onStatusChanged uses
     * it to decide between updating that dialog and opening a new one.
     */
    private boolean dialogPending = false;
    /**
     * A new dialog is created on every showLicenseDialog call, and all the asynchronous operations
     * report into whichever instance is current.
     */
    private LicenseDialog dialog;

    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            this.dialog.resetDialog();
            ensureLocalProvider();
            // The ZENTITLE preference is stored before the key is even parsed, so an invalid key
            // still leaves that preference in place.
            LicenseManager2.getInstance()
                    .update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            // A null result from the parser means the text is no known key format.
            LicenseKeyParser.LicenseKeyType keyType = LicenseKeyParser.fromKey(licenseKey);
            if (keyType == null) {
                dialog.showFailure(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
            case SOLRIREL3_TRIAL:
                dialog.showFailure(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                return;
            case SOLRIREL3_FLOATING:
            case SOLRIREL3_SEAT: {
                try {
                    // Keys of the older format are first checked on the server, and the provider
                    // then gets the key the server returns, not the one typed in.
                    KeyCheckResult keyResult = apiClient.checkKey(licenseKey);
                    if (keyResult.isOk()) {
                        try {
                            this.provider.activateKey(keyResult.getLicenseKey());
                            updateFeatureFlags(true);
                        } catch(LicenseException e) {
                            if (e.isTransientError()) {
                                // A transient error offers a retry labelled with the error code;
                                // the retry runs the whole method again with the original key.
                                dialog.showRetry("" + e.getErrorCode(),
                                        () -> applyLicenseKey(licenseKey));
                            } else {
                                ErrorReporter.report(e);
                                dialog.showFailure(Translation.UNTRANSLATED(e.getMessage()));
                            }
                        }
                    } else {
                        // Each known problem maps to its own dialog; UNEXPECTED and any unlisted
                        // problem share the unknown-error message.
                        switch (keyResult.getProblem()) {
                        case KEY_EXPIRED:
                            dialog.showKeyExpired();
                            break;
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                            dialog.showMigrationError();
                            break;
                        case KEY_UNKNOWN:
                            dialog.showFailure(Translation.LicenseDialog_invalid_license_key);
                            break;
                        case UNEXPECTED:
                            dialog.showFailure(Translation.LicenseDialog_unkown_error);
                            break;
                        default:
                            dialog.showFailure(Translation.LicenseDialog_unkown_error);
                        }
                    }
                } catch (ApplicationEntry ex) {
                    dialog.showRetry(ex.getDisplayMessage(), () -> applyLicenseKey(licenseKey));
                }
                break;
            }
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_SEAT: 
            case SOLRIREL4_OTHER: 
                 try {
                    // Keys of the newer format go to the provider directly, with no server check
                    // first.
                    this.provider.activateKey(licenseKey);
                    updateFeatureFlags(true);
                } catch (LicenseException e) {
                    if (e.isTransientError()) {
                    // The key itself is passed to the retry dialog only for SOLRIREL4_SEAT keys
                    // starting with "PRO"; otherwise null is passed.
                    dialog.showRetryWithKey("" + e.getErrorCode(), () -> applyLicenseKey(licenseKey),
                    (keyType == LicenseKeyParser.LicenseKeyType.SOLRIREL4_SEAT) && licenseKey.startsWith("PRO") ? licenseKey : null);
                    } else {
                        // A permanent error is always shown, but it is sent to the error reporter
                        // only when its code is not in the known set.
                        if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                            ErrorReporter.report(e);
                        }
                        dialog.showFailure(Translation.UNTRANSLATED(e.getMessage()));
                    }
                 }
                break;
            default:
                // Any other key type ends here with the dialog left just as it was after the
                // reset.
                break;
            }
        });
    }

    /** Switches to the license server at the given address. */
    @Override
    public void useLicenseServer(String licenseServer) {
        runAsync(() -> {
            this.dialog.resetDialog();
            // Both preferences are stored in one update before the old provider is shut down and
            // the server checker is created.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(licenseServer);
            });
            if (this.provider != null) {
                this.provider.shutdown();
            }
            this.provider = new FloatingLicenseChecker(this::onStatusChanged);
            provider.activateKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // Returns the stored status without checking again, so it may be stale or null.
        return currentLicense;
    }
  
    // Called by the provider whenever the license status changes
    private void onStatusChanged(LicenseStatus licenseStatus) {
        // Stored status and flags are updated before any dialog decision, so a dialog that reads
        // them sees the new state.
        assert licenseStatus != null;
        currentLicense = licenseStatus;
        updateFeatureFlags(licenseStatus != null && licenseStatus.isValid());
        // A valid status only closes an open dialog. For an invalid one with no dialog showing, a
        // new dialog opens; otherwise the existing dialog shows the first matching case, in order:
        // not licensed, expired, error message (retryable, seat limit, other), then no license.
        if ((licenseStatus != null && licenseStatus.isValid())) {
            if (dialogPending) {
                dialog.closeIfOpen();
            }
        } else {
            if (!dialogPending) {
                showLicenseDialog(licenseStatus);
            } else if (licenseStatus.isNotLicensed()) {
                    dialog.showNoLicense();
            } else if (licenseStatus.isExpired()) {
                dialog.showKeyExpired();
            } else if (licenseStatus.getErrorMessage() != null) {
                if (licenseStatus.isRetryable()) {
                    dialog.showStatusRetry(licenseStatus.getErrorMessage(), licenseStatus.getRetryAction());
                } else if (licenseStatus.isSeatLimitReached()) {
                    dialog.showSeatsBusy();
                } else {
                    dialog.showFailure(licenseStatus.getErrorMessage());
                }
            } else {
                dialog.showNoLicense();
            }
        }
    }

    /**
     * On a valid license each flag copies the provider's answer for its feature; otherwise every
     * flag is cleared whatever the provider says. Callers run on provider or background threads,
     * so the properties are set from those threads.
     */
    private void updateFeatureFlags(boolean valid) {
        if (valid) {
            Arrays.stream(LicenseFeature.values())
                .forEach(feature -> featureProperties.get(feature).set(hasFeature(feature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                .forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call starts its own thread with no pool and no queue, so two quick calls run in no
        // fixed order.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        // Uses the stored status, so it shows no newer state the server may have.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus currentLicense) {
            // may be called from a background thread
            Platform.runLater(() -> {
                // The pending flag is set for the length of the showLicense call. Afterwards, if
                // the stored status is still not valid, shutdown ends the application; for
                // example, closing the dialog without a working license exits the process.
                dialogPending = true;
                dialog = new LicenseDialog();
                dialog.showLicense(currentLicense);
                dialogPending = false;
                if (!getCurrentLicense().isValid()) {
                    shutdown();
                }
            });
    }

    /**
     * Counts feature use between flushes; timestamp marks the last flush, or the creation of this
     * tracker before the first one.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void record(LicenseFeature feature) {
            // Each feature gets one counter, created on first use and then incremented atomically.
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 60 * 60 * 1000 = 3,600,000 ms. A use 61 minutes after the last flush sends the
            // counts; with no uses, nothing is sent until shutdown calls flush.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) { // hourly
                flush();
            }
        }

        public void flush() {
            // report usage to server; the embedded certificate text is always longer than 15 characters
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // The whole map is sent, keyed by feature.
                    apiClient.reportUsage(usageCounts);
                } catch (ApplicationEntry ex) {
                    // The finally block runs even on this return, so a failed report still drops
                    // the counts and restarts the hour.
                    return;
                } finally {
                    usageCounts.clear();
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
