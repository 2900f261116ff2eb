/*
 * Coordinates licensing for the application: it picks a license provider at startup from config
 * keys or saved preferences, checks the license, and mirrors each feature's enabled state into
 * JavaFX BooleanProperties for UI binding. Activation, password reset and provider-switch requests
 * each run on a new thread, call the ApiClient or the provider, and report progress, messages or
 * retry options through the shared LicenseDialog field. Providers report back through
 * onLicenseChanged, which stores the new status, refreshes the feature properties and decides
 * which dialog state to show. Feature use is counted by the inner UsageTracker and sent to the
 * server on the first use after an hour has passed, or at shutdown.
 */
package com.solrirel.integrity8;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.CredentialsResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.license4.Messages;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.core.PreferencesService;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.KeyRegistrationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.licensing.internal.KeyActivationException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The provider, license, dialog and initializing fields are read and replaced both from runAsync
 * worker threads and from the JavaFX thread inside showDialog.
 */
final public class LicenseManager implements RecordRegistry {

    /**
     * client for license server access
     */
    private ApiClient apiClient = new ApiClient();

    /**
     * the currently active license provider
     */
    private LicenseListener provider;

    /**
     * map of license features to BooleanProperties indicating if feature is
     * enabled. This is used for UI availablity binding.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last known status, set by initialize and by every onLicenseChanged callback. It stays null
     * when licensing is disabled, because initialize returns early, yet activateByCredentials,
     * resetPassword and showDialog read it.
     */
    private LicenseStatus license;

    /**
     * helper class which tracks usage and reports it
     */
    private UsageTracker usage = new UsageTracker();

    /**
     * Default constructor
     */
    public LicenseManager() {
        // One property per enum constant is created up front, so featureProperty returns non-null
        // for every feature and UI bindings made before initialize keep the same objects that
        // updateFeatureProperties later sets.
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // With no provider, as when licensing is disabled or before initialize, every feature
        // reads as disabled.
        return provider != null ? provider.hasFeature(feature) : false;
    }

    @Override
    final public void activateKey(String licenseKey) {
        // Shared activation pattern: work runs off the caller's thread; an ok response hands the
        // key to applyLicenseKey, which starts another thread; a refusal shows the server's text
        // untranslated; a LicenseException offers a retry that re-invokes this method with the
        // same key.
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyResponse activationResponse = apiClient.requestKeyActivation(licenseKey, AppEnvironment.getInstance().getClientInfo());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showMessage(Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> activateKey(licenseKey));
            }
        });
    }

    @Override
    final public void activateFloatingKey(String floatingSecret) {
        // Same flow as activateKey, but against the floating endpoint, with failures shown in the
        // floating message view.
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyResponse activationResponse = apiClient.requestFloatingActivation(floatingSecret, AppEnvironment.getInstance().getClientInfo());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showFloatingMessage(Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> activateFloatingKey(floatingSecret));
            }
        });
    }

    @Override
    final public void activateByCredentials(String userPassword) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                // The account id comes from the currently stored license status, so this relies on
                // initialize or a provider callback having set the license field.
                LicenseStatus licenseStatus = getLicense();
                CredentialsResponse activationResponse = apiClient.sendCredentialsActivation(licenseStatus.getAccountId(), userPassword, AppEnvironment.getInstance().getClientInfo());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showMessage(activationResponse.getEmail(), Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> activateByCredentials(userPassword));
            }
        });
    }

    @Override
    final public void resetPassword() {
        runAsync(() -> {
            try {
                dialog.showProgress();
                LicenseStatus licenseStatus = getLicense();
                ResetResponse resetResponse = apiClient.requestPasswordReset(licenseStatus.getAccountId(), AppEnvironment.getInstance().getClientInfo());
                // Three outcomes: a finished reset returns a key that is applied at once; a reset
                // awaiting confirmation shows only the email with no message; anything else shows
                // the server's message as an error.
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    dialog.showMessage(resetResponse.getEmail(), (Translation) null);
                } else {
                    dialog.showError(Messages.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> resetPassword());
            }
        });
    }

    @Override
    final public void activateByRequest(ActivationRequest activationRequest) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                ActivationResponse activationResponse = apiClient.sendActivationRequest(activationRequest, AppEnvironment.getInstance().getClientInfo());
                if (activationResponse.isOk()) {
                    // An ok response may carry no key, in which case the request was accepted but
                    // nothing is applied and the dialog shows a message with no text.
                    if (activationResponse.getLicenseKey() != null) {
                        applyLicenseKey(activationResponse.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> activateByRequest(activationRequest));
            }
        });
    }

    @Override
    final public void activateByRequestFloating(ActivationRequest activationRequest) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                ActivationResponse activationResponse = apiClient.sendFloatingActivationRequest(activationRequest, AppEnvironment.getInstance().getClientInfo());
                if (activationResponse.isOk()) {
                    if (activationResponse.getLicenseKey() != null) {
                        applyLicenseKey(activationResponse.getLicenseKey());
                    } else {
                        dialog.showFloatingMessage(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getReason(), () -> activateByRequestFloating(activationRequest));
            }
        });
    }

    /**
     * switches to the key based license provider unless it is already active
     */
    private void ensureProvider() {
        // The instanceof test makes repeated calls keep the existing key-based provider and its
        // state; any other provider is released before being replaced.
        if (!(provider instanceof LicenseServerException)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new LicenseServerException(this::onLicenseChanged);
        }
    }

    @Override
    final public void refreshLicense() {
        runAsync(() -> {
            dialog.showProgress();
            // The current license is released before the check so the provider acquires it afresh;
            // false is passed here and in initialize, while loadLicense passes true.
            provider.releaseLicense();
            provider.checkLicense(false);
        });
    }

    @Override
    final public LicenseStatus loadLicense() {
        return provider.checkLicense(true);
    }

    @Override
    public boolean isLicenseValid() {
        return provider.isAvailable();
    }

    @Override
    public void addLicenseKey(String licenseKey, String instanceName) throws KeyRegistrationException {
        // Registering a key first switches to the key-based provider, replacing a floating or stub
        // provider.
        ensureProvider();
        provider.reportError(licenseKey, instanceName);
    }

    @Override
    public String getProviderValue(String key) {
        ensureProvider();
        return provider.lookupValue(key);
    }

    @Override
    public void revertToNoneProvider() {
        runAsync(() -> {
            dialog.showProgress();
            // The switch happens only when the provider reports an ok usage status; otherwise the
            // current provider stays and the error description is shown.
            OperationResult result = provider.getUsageStatus();
            if (result.isOk()) {
                provider.releaseLicense();
                // Order matters: the old provider is released, the stub installed, NONE persisted
                // so the next initialize also picks the stub, then refreshLicense rechecks on yet
                // another thread.
                provider = new StubLicenseChecker(this::onLicenseChanged);
                PreferencesService.getInstance().onLicenseChanged(p -> p.setLicenseProvider(LicenseType.NONE));
                refreshLicense();
            } else {
                dialog.showFailure(result.getErrorDescription());
            }
        });
    }

    @Override
    public void forceNoneProvider() {
        runAsync(() -> {
            // Unlike revertToNoneProvider, this skips the usage status check and tolerates a
            // missing provider.
            dialog.showProgress();
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new StubLicenseChecker(this::onLicenseChanged);
            PreferencesService.getInstance().onLicenseChanged(p -> p.setLicenseProvider(LicenseType.NONE));
            refreshLicense();
        });
    }

    @Override
    final public BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled, provider and license stay null and every feature property stays
        // false.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Precedence is the LICENSE_KEY config, then LICENSE_SERVER, then the saved preference;
        // for example, with both config keys set the key-based provider wins.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new LicenseServerException(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            LicensePreferences licensePreferences = PreferencesService.getInstance().getPreferences();
            switch (licensePreferences.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new LicenseServerException(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new StubLicenseChecker(this::onLicenseChanged);
                    break;
                default:
                    // A LicenseType value without a case here makes initialize fail with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException();
            }
        }
        license = provider.checkLicense(false);
        LocalDateTime expiration = license.getExpiration();
        // Both bounds are strict: an expiration three days ahead counts as soon, while one already
        // past or ten days ahead does not.
        boolean expiresSoon = expiration != null && expiration.isAfter(LocalDateTime.now()) && expiration.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long LastLicenseExpiresSoonNotification = PreferencesService.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // Throttles the warning to once per 24 hours; for example, a notification 20 hours ago
            // gives 72,000,000 ms, below 86,400,000, so no dialog. The saved value is the same
            // timestamp used in this comparison.
            if (currentTimeMillis - LastLicenseExpiresSoonNotification > TimeUnit.DAYS.toMillis(1)) {
                new LicenseExpiresSoonDialog(license).showDialog();
                PreferencesService.getInstance().onLicenseChanged(p -> p.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }
        ApiException.onLicenseChanged(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is released; the finally block makes
        // System.exit(0) run even when Platform.exit throws, after the throwable is reported.
        usage.flushUsage();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable th) {
            ErrorReporter.report(th);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void useFeature(LicenseFeature feature) {
        // Features the provider does not grant are neither passed to it nor counted.
        if (!provider.hasFeature(feature)) {
            return;
        }
        provider.onLicenseChanged(feature);
        usage.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialog.showProgress();
            ensureProvider();
            // The ZENTITLE preference is persisted before the key type is checked, so an
            // unrecognised key still leaves it set.
            PreferencesService.getInstance().onLicenseChanged(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType type = LicenseKeys.detectType(licenseKey);
            // detectType yields null for an unrecognised key, which is handled here because a
            // switch on a null enum throws NullPointerException.
            if (type == null) {
                dialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (type) {
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.onServerError(licenseKey);
                        updateFeatureProperties(true);
                    } catch (KeyActivationException ex) {
                        // Transient errors offer a retry; for a seat key starting with "PRO" the
                        // key is also passed to the retry view. Other errors are shown, and only
                        // codes outside knownErrorCodes go to ErrorReporter.
                        if (ex.isTransientError()) {
                            String proKey = null;
                            if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                proKey = licenseKey;
                            }
                            dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey), proKey);
                        } else {
                            if (!KeyActivationException.knownErrorCodes.contains(ex.getErrorCode())) {
                                ErrorReporter.report(ex);
                            }
                            dialog.showError(Messages.UNTRANSLATED(ex.getMessage()));
                        }
                    }
                    break;
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Older key generations are checked on the server first; when accepted,
                        // the provider activates the key returned by the server rather than the
                        // one entered. A retry repeats the whole lookup with the original key.
                        KeyCheckResult keyCheckResponse = apiClient.fetchUser(licenseKey);
                        if (keyCheckResponse.isOk()) {
                            try {
                                provider.onServerError(keyCheckResponse.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (KeyActivationException ex) {
                                if (ex.isTransientError()) {
                                    dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey));
                                } else {
                                    // Unlike the newer-key branch, every non-transient error here
                                    // is sent to ErrorReporter.
                                    ErrorReporter.report(ex);
                                    dialog.showError(Messages.UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // Each known problem has its own view; UNEXPECTED and any unlisted
                            // value fall through to the generic unknown-error message.
                            switch (keyCheckResponse.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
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
                    } catch (LicenseException ex) {
                        dialog.showRetry(ex.getReason(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String serverName) {
        runAsync(() -> {
            dialog.showProgress();
            // The provider type and server name are persisted before the switch, so a later
            // initialize selects the floating provider even if this activation does not complete.
            PreferencesService.getInstance().onLicenseChanged(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(serverName);
            });
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
            provider.onServerError("");
        });
    }

    @Override
    public LicenseStatus getLicense() {
        return license;
    }

    private boolean initializing = false;
    private LicenseDialog dialog;

    /**
     * called by license provider when license has changed
     */
    private void onLicenseChanged(LicenseStatus licenseStatus) {
        // The status is stored even when invalid. initializing is true only while showDialog
        // builds the dialog on the JavaFX thread, so callbacks during that window update the open
        // dialog instead of opening another.
        assert licenseStatus != null;
        license = licenseStatus;
        updateFeatureProperties(licenseStatus != null && licenseStatus.isValid());
        // Valid status closes a dialog being initialized; an invalid status outside initialization
        // opens a new dialog; an invalid status during initialization picks a view: no license,
        // expired, retryable, unsupported or plain error, in that order.
        if (licenseStatus != null && licenseStatus.isValid()) {
            if (initializing) {
                dialog.closeDialog();
            }
        } else if (!initializing) {
            //show dialog
            showDialog(licenseStatus);
        } else if (licenseStatus.hasNoLicense()) {
            dialog.showNoLicense();
        } else if (licenseStatus.isExpired()) {
            dialog.showKeyExpired();
        } else if (licenseStatus.getError() != null) {
            if (licenseStatus.isRetryable()) {
                dialog.showRetry(licenseStatus.getError(), licenseStatus.getRetryAction());
            } else if (licenseStatus.isUnsupported()) {
                dialog.showUnsupported();
            } else {
                dialog.showError(licenseStatus.getError());
            }
        } else {
            dialog.showNoLicense();
        }

    }

    /**
     * Enabling asks isFeatureEnabled, and so the provider, for each feature; disabling clears
     * every property regardless of the provider.
     */
    private void updateFeatureProperties(boolean enable) {
        if (enable) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call starts a new unpooled thread, so nested calls such as applyLicenseKey inside
        // an activation run concurrently with no ordering between them.
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        showDialog(license);
    }

    @Override
    public void showDialog(LicenseStatus licenseStatus) {
        // Runs on the JavaFX thread. Once showStatus returns, a license that is still invalid
        // triggers shutdown, which ends the JVM.
        Platform.runLater(() -> {
            initializing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(licenseStatus);
            initializing = false;
            if (!getLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Usage tracker, collects usage counts and reports them every hour
     *
     */
    private class UsageTracker {

        /**
         * Time of the last flush, or of the tracker's creation before any flush.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * ConcurrentHashMap with AtomicInteger values lets recordUsage run from several threads
         * without losing increments.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        /**
         * record feature usage, depending on elapsed time flush counts to
         * license server
         */
        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, unused -> new AtomicInteger()).incrementAndGet();
            long now = System.currentTimeMillis();
            // 1000 * 60 * 60 is 3,600,000 ms; the flush happens on the first use after that
            // interval, not on a timer, so an idle application sends nothing until shutdown.
            if (now - timestamp > 1000 * 60 * 60){//one hour
                flushUsage();
            }
        }

        public void flushUsage() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() > 15) {
                try {
                    apiClient.reportUsage(usageCounts);
                } catch (LicenseException ex) {
                    return;
                } finally {
                    // The finally block clears the counts and restarts the interval even when
                    // reportUsage throws, so a failed report drops those counts rather than
                    // keeping them for the next flush.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    };

}
