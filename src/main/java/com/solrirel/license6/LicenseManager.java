/*
 * Coordinates licensing for the application. It picks a license provider at startup from
 * configuration or stored preferences, and activates keys, credentials and license servers through
 * a remote client on background threads. It mirrors the resulting license state into one
 * observable boolean per feature. Every provider is built with onLicenseChanged as its callback,
 * which stores the status, updates the feature properties and opens, updates or closes the license
 * dialog. The provider, currentLicense and licenseDialog fields are shared by the calling thread,
 * worker threads and the JavaFX thread. Feature use is counted, then reported once an hour has
 * passed since the last flush and again at shutdown.
 */
package com.solrirel.license6;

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

import com.solrirel.license.LicenseFeature;
import com.solrirel.account.LicenseKeys;
import com.solrirel.account.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.RegistrationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.core.i18n.Message;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseManager implements RecordRegistry {

    /**
     * Client for all remote key, user and usage calls; its LicenseException is turned into a retry
     * dialog by each caller.
     */
    private ApiClient licenseClient = new ApiClient();
    /**
     * Null until initialize picks one. ensureLocalProvider, switchToPlainLicense, resetProvider
     * and activateLicenseServer replace it, ending the old provider's session first where one
     * exists.
     */
    private LicenseCallback provider;
    /**
     * One property per feature, all created up front. featureProperty therefore returns a non-null
     * value for every constant, and bindings made before licensing starts keep working when the
     * values change.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status seen. initialize and every onLicenseChanged callback set it; it is null before
     * initialize.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseManager() {

        this.featureProperties = new HashMap<>();

        // Each property starts false until updateFeatureStates sets it.
        for (LicenseFeature feature : LicenseFeature.values()) {
            this.featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {

        // Returns false instead of throwing while no provider exists, so updateFeatureStates is
        // safe to call before initialize.
        return this.provider != null && this.provider.isFeatureAllowed(feature);
    }

    @Override
    public final void activateLicenseKey(String key) {

        // The lookup runs on a fresh thread. On success the returned key goes through
        // applyLicenseKey, which starts yet another thread.
        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                KeyResponse response = licenseClient.fetchUsage(key, AppEnvironment.getInstance().getProductFeature());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    licenseDialog.showInfo(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                // The retry action calls this same method with the same key, so each retry starts
                // a new thread and shows the busy state again.
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> activateLicenseKey(key));
            }
        });
    }

    @Override
    public final void activateServerKey(String key) {

        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                // Same flow as activateLicenseKey, but uses the alternate lookup and reports a
                // refused key as a warning rather than info.
                KeyResponse response = licenseClient.fetchAltUsage(key, AppEnvironment.getInstance().getProductFeature());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    licenseDialog.showWarning(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> activateServerKey(key));
            }
        });
    }

    @Override
    public final void activateWithEmailKey(String key) {

        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                // Reads the cached currentLicense, so initialize must have run; the stored key is
                // sent together with the key entered.
                LicenseStatus status = getLicense();
                ActivationResponse response = licenseClient.fetchKeyedRecord(status.getLicenseKey(), key, AppEnvironment.getInstance().getProductFeature());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    licenseDialog.showMessage(response.getEmail(), UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> activateWithEmailKey(key));
            }
        });
    }

    @Override
    public final void resetPasswordFlow() {

        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                LicenseStatus status = getLicense();
                ResetResponse reset = licenseClient.fetchRecordResult(status.getLicenseKey(), AppEnvironment.getInstance().getProductFeature());
                // Three outcomes: a finished reset yields a new key to apply, a pending
                // confirmation shows the email with no message, and anything else is an error.
                if (reset.isResetDone()) {
                    applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                    licenseDialog.showMessage(reset.getEmail(), (Message) null);
                } else {
                    licenseDialog.showError(UNTRANSLATED(reset.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> resetPasswordFlow());
            }
        });
    }

    @Override
    public final void activateWithCredentials(ActivationRequest request) {

        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                UserResponse userResponse = licenseClient.fetchUserRecord(request, AppEnvironment.getInstance().getProductFeature());
                if (userResponse.isOk()) {
                    // A successful response that carries no key is not an error; the dialog gets
                    // info with a null message.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        licenseDialog.showInfo(null);
                    }

                } else {
                    licenseDialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> activateWithCredentials(request));
            }
        });
    }

    @Override
    public final void activateWithToken(ActivationRequest request) {

        runAsync(() -> {
            try {
                licenseDialog.showBusy();
                // Same flow as activateWithCredentials, but uses the alternate lookup and shows a
                // keyless success as a warning.
                UserResponse userResponse = licenseClient.fetchUserRecordAlt(request, AppEnvironment.getInstance().getProductFeature());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        licenseDialog.showWarning(null);
                    }

                } else {
                    licenseDialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> activateWithToken(request));
            }
        });
    }

    private void ensureLocalProvider() {

        // An existing provider of this type is kept as it is. Any other provider has its session
        // ended first, so two providers never hold a session at once.
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.onSessionEnd();
            }
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void clearLicense() {

        runAsync(() -> {
            licenseDialog.showBusy();
            provider.onSessionEnd();
            // The status returned here is not used by this method.
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicense() {

        // Passes true where initialize and clearLicense pass false. The status is returned
        // directly and not stored in currentLicense.
        return provider.checkLicense(true);
    }

    @Override
    public boolean hasValidProvider() {

        return provider.isEnabled();
    }

    @Override
    public void registerUser(String reg, String email) throws RegistrationException {

        // Storing registration data switches to the key-based provider, ending any other
        // provider's session as a side effect.
        ensureLocalProvider();
        provider.setHeader(reg, email);
    }

    @Override
    public String queryProvider(String reg) {

        ensureLocalProvider();
        String licenseKey = provider.lookupText(reg);
        return licenseKey;
    }

    @Override
    public void switchToPlainLicense() {

        runAsync(() -> {
            licenseDialog.showBusy();
            // The provider is replaced only after the floating license is released. On failure,
            // the provider and the stored preference stay unchanged.
            OperationResult result = provider.releaseFloatingLicense();
            if (result.isOk()) {
                provider.onSessionEnd();
                provider = new ConsumerReportSession(this::onLicenseChanged);
                // With NONE stored, initialize picks the same plain provider at the next start,
                // unless a license key or server is configured.
                LicenseManager2.getInstance().update(prefs -> {
                    prefs.setLicenseProvider(LicenseType.NONE);
                });
                // clearLicense starts another thread, which ends the new provider's session and
                // checks again.
                clearLicense();
            } else {
                licenseDialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {

        runAsync(() -> {
            licenseDialog.showBusy();
            // Unlike switchToPlainLicense, this does not release a floating license before
            // replacing the provider.
            if (provider != null) {
                provider.onSessionEnd();
            }
            provider = new ConsumerReportSession(this::onLicenseChanged);
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.NONE);
            });
            clearLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {

        // Returns the same property instance on every call, so a caller can bind once.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {

        // With licensing disabled nothing is set, and provider and currentLicense stay null.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Precedence: a configured license key wins over a configured license server, which wins
        // over the stored preference. With both configured, the key-based provider is used.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new LicenseCheckHandler(this::onLicenseChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();

            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new LicenseCheckHandler(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new ConsumerReportSession(this::onLicenseChanged);
                    break;
                default:
                    // Any preference value outside the three handled cases aborts startup.
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiresAt();
        // True only when expiry lies strictly between now and seven days from now. Expiring in
        // three days gives true; in eight days, already expired or with no date gives false.
        boolean before = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (before) {
            long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMilis = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms, which fits in an int. The warning is shown at most
            // once per day, and the time is persisted so the limit holds across restarts.
            if ((currentTimeMilis - lastNotification) > (24 * 60 * 60 * 1000)) {
                LicenseExpiresSoonDialog left = new LicenseExpiresSoonDialog(currentLicense);
                left.show();
                LicenseManager2.getInstance().update(prefs -> {
                    prefs.setLastLicenseExpiresSoonNotification(currentTimeMilis);
                });
            }
        }

        LicenseEventBus.register(this);
    }

    @Override
    public void shutdown() {

        // Flushed before the session ends, so counts gathered since the last flush are still sent.
        usageTracker.flushUsage();

        if (provider != null) {
            provider.onSessionEnd();
        }

        try {
            // System.exit(0) in the finally block runs whether or not Platform.exit throws, so
            // this method always ends the JVM with status 0.
            Platform.exit();
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        } finally {
            System.exit(0);
        }
    }

    /**
     * @param feature to record use of
     */
    @Override
    public void recordFeatureUse(LicenseFeature feature) {

        // Dereferences provider directly, so it needs one to exist. A disallowed feature is
        // neither passed to the provider nor counted.
        if (!provider.isFeatureAllowed(feature)){
            return;
        }
        
        provider.onFeatureChanged(feature);

        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {

        runAsync(() -> {
            licenseDialog.showBusy();

            ensureLocalProvider();

            // The provider type is stored before the key is checked, so a rejected key still
            // leaves this type selected for the next start.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.ZENTITLE);
            });
            // A null result means the key matches no known type.
            LicenseKeyType key = LicenseKeys.fromKey(licenseKey);

            if (key == null) {
                licenseDialog.showError(LicenseDialog_license_key_not_valid);
                return;
            }
            // Key types not listed fall to default and finish without any dialog update after the
            // busy state.
            switch (key) {
                case SOLRIREL3_TRIAL:
                    licenseDialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Older keys are exchanged through a server lookup first; the provider
                        // activates the key returned by the lookup, not the one entered.
                        KeyCheckResult result = licenseClient.fetchLookup(licenseKey);
                        if (result.isOk()) {
                            try {
                                provider.activateKey(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (com.solrirel.account.role.LicenseException ex) {
                                // Transient errors offer a retry, with the numeric error code as
                                // its text. Other errors are reported and their message shown.
                                if (ex.isTransientError()) {
                                    licenseDialog.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey));
                                } else {
                                    ErrorReporter.report(ex);
                                    licenseDialog.showError(UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // Each problem code maps to a dialog screen; UNEXPECTED and any
                            // unlisted code share the unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    licenseDialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    licenseDialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    licenseDialog.showError(LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    licenseDialog.showError(LicenseDialog_unkown_error);
                                    break;
                                default:
                                    licenseDialog.showError(LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (LicenseException ex) {
                        licenseDialog.showRetryDialog(ex.getRetryMessage(), () -> applyLicenseKey(licenseKey));
                    }
                    break;

                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Newer keys are activated directly, with no lookup.
                        provider.activateKey(licenseKey);
                        updateFeatureStates(true);
                    } catch (com.solrirel.account.role.LicenseException ex) {
                        if (ex.isTransientError()) {
                            String proKey = null;
                            // Only SOLRIREL4_SEAT keys starting with "PRO" pass the key on to the
                            // retry dialog. Every other key passes null.
                            if (key == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                proKey = licenseKey;
                            }
                            licenseDialog.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey), proKey);
                        } else {
                            // Every non-transient error is shown, but only codes outside the known
                            // set are reported.
                            if (!com.solrirel.account.role.LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                ErrorReporter.report(ex);
                            }
                            licenseDialog.showError(UNTRANSLATED(ex.getMessage()));
                        }
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void activateLicenseServer(String url) {

        runAsync(() -> {
            licenseDialog.showBusy();
            // Provider type and server URL are saved in one update before the provider is
            // replaced.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(url);
            });
            if (provider != null) {
                provider.onSessionEnd();
            }

            provider = new LicenseCheckHandler(this::onLicenseChanged);
            // Activates with an empty key. Unlike applyLicenseKey, this path neither updates
            // feature states nor catches activation errors.
            provider.activateKey("");
        });
    }

    @Override
    public LicenseStatus getLicense() {

        return currentLicense;
    }

    /**
     * True only while showStatus runs on the JavaFX thread. onLicenseChanged uses it to choose
     * between updating the open dialog and opening a new one.
     */
    private boolean showingDialog = false;
    private LicenseDialog licenseDialog;

    /**
     * Callback handed to every provider; it may be invoked from any thread.
     */
    private void onLicenseChanged(LicenseStatus status) {

        assert status != null;

        currentLicense = status;

        // An invalid status turns every feature off at once, so bound UI reflects the loss
        // immediately.
        updateFeatureStates(status != null && status.isValid());

        // A valid status closes any open dialog, and an invalid one with no dialog open opens one.
        // With a dialog open, it picks a screen in order: unlicensed, expired, error with detail,
        // connection error, plain error, then no license.
        if (status != null && status.isValid()) {
            if (showingDialog) {
                licenseDialog.closeDialog();
            }
        } else if (!showingDialog) {
            openLicenseDialog(status);
        } else {
            if (status.isUnlicensed()) {
                licenseDialog.showNoLicense();
            } else if (status.isExpired()) {
                licenseDialog.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.hasDetail()) {
                    licenseDialog.showMessage(status.getErrorMessage(), status.getDetail());
                } else if (status.isConnectionError()) {
                    licenseDialog.showOtherError();
                } else {
                    licenseDialog.showError(status.getErrorMessage());
                }

            } else {
                licenseDialog.showNoLicense();
            }
        }
    }

    private void updateFeatureStates(boolean licensed) {

        // When licensed, each property takes the provider's answer for its feature; otherwise all
        // become false whatever the provider says.
        if (licensed) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                this.featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                this.featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable thread) {

        // Each call starts a new unpooled thread with no ordering between calls; for example, the
        // nested clearLicense in switchToPlainLicense runs alongside its caller.
        new Thread(thread).start();
    }

    @Override
    public void showCurrentLicenseDialog() {

        // Uses the cached status, which is null before initialize.
        openLicenseDialog(currentLicense);
    }

    @Override
    public void openLicenseDialog(LicenseStatus status) {

        Platform.runLater(() -> {
            showingDialog = true;
            licenseDialog = new LicenseDialog();
            licenseDialog.showStatus(status);
            showingDialog = false;

            // Reads currentLicense at this point, not the status passed in. A valid status stored
            // by a callback before this line runs keeps the application alive; otherwise it shuts
            // down.
            if (!getLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Is responsible to flush our feature statistics from time to time.
     */
    private class UsageTracker {

        /**
         * Time of the last flush; it starts when the tracker is constructed.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * A concurrent map with atomic counters, so uses recorded from several threads are not
         * lost.
         */
        private Map<LicenseFeature, AtomicInteger> featureUsageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {

            // A counter is created at zero on first use, then incremented, so a feature's first
            // use gives 1.
            featureUsageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();

            // The age check runs only when a use is recorded, so an idle application reports
            // nothing until its next feature use or shutdown.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) { // flush usage stats every 60 min
                flushUsage();
            }
        }

        public void flushUsage() {

            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15)
            {
                try {
                    licenseClient.reportUsage(featureUsageCounts);
                } catch (LicenseException ex) {
                    // ignore exception!
                } finally {
                    // Counts are cleared and the timer reset even when reporting throws, so the
                    // counts from a failed report are dropped rather than sent again.
                    featureUsageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
