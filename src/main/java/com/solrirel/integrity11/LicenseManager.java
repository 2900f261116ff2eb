/*
 * Coordinates application licensing by holding one active license provider, chosen at startup from
 * configuration keys or stored preferences. Activation, reset, registration and key-installation
 * requests go through a server API client on new background threads. Each result is either a
 * license key, which goes to applyLicenseKey for installation, or a message or retry action shown
 * in the license dialog. Providers report changes through the onLicenseUpdate callback, which
 * stores the current status, sets one observable boolean per feature, and opens, updates or closes
 * the dialog. Feature use is recorded on the provider and counted locally; the counts are flushed
 * after an hour or on shutdown.
 */
package com.solrirel.integrity11;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.common.client.ApplicationMain2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CredentialException;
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

public final class LicenseManager implements RecordRegistry {
    /**
     * Client for all server calls. Its methods signal failures with FailureException, which each
     * caller here turns into a retry prompt that repeats the same call.
     */
    private LicenseApiClient apiClient = new LicenseApiClient();
    /**
     * The active provider. It is set by initialize, ensureProviderSet, the two switch methods and
     * useLicenseServer, and stays null until one of them runs.
     */
    private InfoProvider provider;
    /**
     * Holds one property per LicenseFeature. The properties are created once and never replaced,
     * so bindings made early stay attached; values change only through updateFeatureStates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Set by initialize and by onLicenseUpdate, and null until one of them runs.
     */
    private LicenseStatus currentLicense;
    private UsageCounter usageCounter = new UsageCounter();

    /**
     * Filling every feature up front lets featureProperty return a property for any feature, with
     * each one starting at false.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false when no provider has been set, for example when initialize returned early
        // because licensing is disabled.
        return provider != null && provider.isFeatureEnabled(feature);
    }

    @Override
    public final void activateLicense(String publicKey) {
        // The server call runs on a new thread, so the caller is not blocked. On FailureException
        // the retry action calls this method again with the same key, which starts yet another
        // thread.
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                LicenseResponse result = apiClient.activateKey(publicKey, AppEnvironment.instance().getDeviceId());
                if (result.isOk()) {
                    // A successful activation goes through the same installation path as a key the
                    // user enters.
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    licenseDialog.showMessage(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> activateLicense(publicKey));
            }
        });
    }

    @Override
    public final void activateLicenseAlt(String username) {
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                // Follows the same flow as activateLicense but sends a username, and a server
                // refusal is shown with showInfo rather than showMessage.
                LicenseResponse result = apiClient.activateKeyAlt(username, AppEnvironment.instance().getDeviceId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    licenseDialog.showInfo(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> activateLicenseAlt(username));
            }
        });
    }

    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                LicenseStatus current = getCurrentLicense();
                // Sends the key of the stored current license, so currentLicense must already be
                // set by initialize or an update.
                ActivationResponse result = apiClient.activateWithEmail(current.getLicenseKey(), email,
                        AppEnvironment.instance().getDeviceId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    // On refusal the dialog shows the email address the server returned alongside
                    // its message.
                    licenseDialog.showEmailMessage(result.getEmail(), Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> activateWithEmail(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                LicenseStatus current = getCurrentLicense();
                ResetResponse result = apiClient.resetKey(current.getLicenseKey(),
                        AppEnvironment.instance().getDeviceId());
                // Handles three outcomes. A completed reset returns a key to install, a reset
                // needing confirmation shows the returned email with no message, and anything else
                // shows the server's error.
                if (result.isResetDone()) {
                    applyLicenseKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    licenseDialog.showEmailMessage(result.getEmail(), (LocalizedMessage) null);
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateWithRequest(LicenseRequest userRequest) {
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                UserResponse result = apiClient.activateWithRequest(userRequest,
                        AppEnvironment.instance().getDeviceId());
                if (result.isOk()) {
                    // An ok response can still carry no key. In that case nothing is installed and
                    // the dialog gets a null message.
                    if (result.getLicenseKey() != null) {
                        applyLicenseKey(result.getLicenseKey());
                    } else {
                        licenseDialog.showMessage(null);
                    }
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> activateWithRequest(userRequest));
            }
        });
    }

    @Override
    public final void registerWithRequest(LicenseRequest userRequest) {
        runAsync(() -> {
            try {
                licenseDialog.checkEnvironment();
                UserResponse result = apiClient.registerWithRequest(userRequest,
                        AppEnvironment.instance().getDeviceId());
                // Mirrors activateWithRequest but calls the register endpoint and uses showInfo
                // for the keyless case.
                if (result.isOk()) {
                    if (result.getLicenseKey() != null) {
                        applyLicenseKey(result.getLicenseKey());
                    } else {
                        licenseDialog.showInfo(null);
                    }
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (FailureException ex) {
                licenseDialog.showRetry(ex.getReason(), () -> registerWithRequest(userRequest));
            }
        });
    }

    private void ensureProviderSet() {
        // Keeps an existing ZentitleProvider untouched, so repeated calls do not restart it. Any
        // other provider is shut down before being replaced.
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.shutdown();
            }
            provider = new ZentitleProvider(this::onLicenseUpdate);
        }
    }

    @Override
    public final void reloadLicense() {
        runAsync(() -> {
            licenseDialog.checkEnvironment();
            // The status returned by refresh is discarded here, so currentLicense changes only if
            // the provider reports through onLicenseUpdate.
            provider.shutdown();
            provider.refresh(false);
        });
    }

    @Override
    public final LicenseStatus loadLicense() {
        // Refreshes synchronously on the caller's thread and returns the status without storing it
        // in currentLicense.
        return provider.refresh(true);
    }

    @Override
    public boolean isLicenseValid() {
        return provider.isLicenseValid();
    }

    @Override
    public void storeCredentials(String username, String password) throws CredentialException {
        // Switches to the ZentitleProvider first, which can shut down a different active provider
        // as a side effect.
        ensureProviderSet();
        provider.storeCredentials(username, password);
    }

    @Override
    public String readProperty(String name) {
        ensureProviderSet();
        return provider.readProperty(name);
    }

    @Override
    public void switchToNoneProvider() {
        runAsync(() -> {
            licenseDialog.checkEnvironment();
            // The current provider is probed before being dropped. Only an ok probe replaces it
            // with Config and saves NONE as the preference; otherwise the provider stays as it was
            // and the probe message is shown.
            OperationResult probe = provider.probe();
            if (probe.isOk()) {
                provider.shutdown();
                provider = new Config(this::onLicenseUpdate);
                ApplicationMain2.instance().update((prefs) -> {
                    prefs.setLicenseProvider(LicenseType.NONE);
                });
                // reloadLicense starts its own thread, so this thread does not wait for the
                // refresh.
                reloadLicense();
            } else {
                licenseDialog.showFailure(probe.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {
        runAsync(() -> {
            // Performs the same switch as switchToNoneProvider but without a probe, and it also
            // works when no provider is set.
            licenseDialog.checkEnvironment();
            if (provider != null)
                provider.shutdown();
            provider = new Config(this::onLicenseUpdate);
            ApplicationMain2.instance().update((prefs) -> {
                prefs.setLicenseProvider(LicenseType.NONE);
            });
            reloadLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Never returns null for a LicenseFeature, because the constructor filled the map for
        // every value.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled this returns before provider and currentLicense are set and
        // before registration, so both stay null.
        if (!AppEnvironment.instance().isLicensingEnabled())
            return;

        // Priority order: the LICENSE_KEY config key, then LICENSE_SERVER, then the stored
        // preference. A preference value not matched by a case throws IllegalArgumentException.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::onLicenseUpdate);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new Canvas(this::onLicenseUpdate);
        } else {
            LicensePreferences preferences = ApplicationMain2.instance().preferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    provider = new Canvas(this::onLicenseUpdate);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseUpdate);
                    break;
                case NONE:
                    provider = new Config(this::onLicenseUpdate);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        // Runs synchronously on the calling thread, and its result becomes the initial current
        // license.
        currentLicense = provider.refresh(false);

        LocalDateTime expiry = currentLicense.getExpiry();
        // Both bounds are strict. An expiry three days ahead qualifies, while one eight days ahead
        // or one already in the past does not. A null expiry never triggers the warning.
        boolean expiresSoon = expiry != null
                && expiry.isAfter(LocalDateTime.now())
                && expiry.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long last = ApplicationMain2.instance().preferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 86,400,000 ms is 24 hours, and the last-shown time is kept in preferences, so the
            // warning appears at most once a day across restarts. Example: if it was last shown 20
            // hours ago, the gap is 72,000,000 ms, which is not above the limit, so the warning is
            // skipped.
            if (now - last > 86400000) { // 24 hours
                new LicenseExpiresSoonDialog(currentLicense).showDialog();
                ApplicationMain2.instance().update(prefs -> {
                    prefs.setLastLicenseExpiresSoonNotification(now);
                });
            }
        }
        // Registration happens only after a provider is chosen and the first status is loaded.
        ApplicationEntry.register(this);
    }

    @Override
    public void shutdown() {
        // Usage counts are flushed before the provider shuts down.
        usageCounter.flush();
        if (provider != null) {
            provider.shutdown();
        }
        // Because System.exit(0) sits in finally, the process always exits with status 0. This
        // holds even when Platform.exit throws and the error is reported, so the return in the
        // catch never hands control back.
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            return;
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // Use of a disabled feature is ignored entirely: neither the provider nor the local
        // counter records it.
        if (!provider.isFeatureEnabled(feature)) {
            return;
        }
        provider.recordFeatureUse(feature);
        usageCounter.incrementUsage(feature);
    }

    @Override
    public void applyLicenseKey(String code) {
        runAsync(() -> {
            licenseDialog.checkEnvironment();
            // The provider is switched and ZENTITLE is saved as the preference before the key is
            // parsed. An unrecognized or rejected key therefore still leaves this provider and
            // preference in place.
            ensureProviderSet();
            ApplicationMain2.instance().update((prefs) -> {
                prefs.setLicenseProvider(LicenseType.ZENTITLE);
            });

            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(code);
            // A null type means the key format was not recognized, so an error is shown and
            // nothing is installed.
            if (keyType == null) {
                licenseDialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    // Trial keys of this kind are refused with a message and never installed.
                    licenseDialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // A SolriRel 3 key is not installed as given. The server checks it and
                        // returns the key that gets installed.
                        KeyCheckResult result = apiClient.checkKey(code);
                        if (result.isOk()) {
                            try {
                                // Installs the key returned by the server. On success,
                                // updateFeatureStates(true) rereads every feature flag from the
                                // provider.
                                provider.installKey(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (LicenseException e) {
                                // A transient error offers a retry that reruns the whole method
                                // with the original key, including the server check. Any other
                                // error is reported and its message shown.
                                if (e.isTransientError()) {
                                    licenseDialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(code));
                                } else {
                                    ErrorReporter.reportError(e);
                                    licenseDialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // Maps each server problem to a dialog message. UNEXPECTED and any
                            // unlisted problem both show the unknown-error text.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    licenseDialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    licenseDialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    licenseDialog.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    licenseDialog.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    licenseDialog.showError(Translation.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (FailureException ex) {
                        // A server or network failure during the check offers a retry with the
                        // same key.
                        licenseDialog.showRetry(ex.getReason(), () -> applyLicenseKey(code));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Keys of these types are installed directly, without a server check.
                        provider.installKey(code);
                        updateFeatureStates(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String proCode = null;
                            // The extra retry argument is set only for SOLRIREL4_SEAT keys that
                            // start with "PRO". Every other key passes null.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && code.startsWith("PRO")) {
                                proCode = code;
                            }
                            // The numeric error code is turned into text by concatenating it onto
                            // an empty string.
                            licenseDialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(code), proCode);
                        } else {
                            // Errors whose codes are in knownErrorCodes are only shown to the
                            // user. Any other code is also sent to the error reporter.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.reportError(e);
                            }
                            licenseDialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String serverUrl) {
        runAsync(() -> {
            licenseDialog.checkEnvironment();
            // Both preferences are saved before the provider is replaced, and any existing
            // provider is shut down first.
            ApplicationMain2.instance().update((prefs) -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(serverUrl);
            });
            if (provider != null)
                provider.shutdown();
            provider = new Canvas(this::onLicenseUpdate);
            provider.installKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set to true only while showDialog's runnable is between opening and returning from the
     * dialog. onLicenseUpdate reads it to choose between opening a new dialog and updating the
     * open one.
     */
    private boolean dialogOpen = false;
    /**
     * Assigned a new instance on every showDialog call.
     */
    private LicenseDialog licenseDialog;

    /**
     * Passed as the callback to every provider this class creates.
     */
    private void onLicenseUpdate(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        // An invalid status sets every feature flag to false, while a valid one recomputes each
        // flag from the provider.
        updateFeatureStates(status != null && status.isValid());

        if (status != null && status.isValid()) {
            if (dialogOpen) {
                licenseDialog.closeDialog();
            }
        } else {
            if (!dialogOpen) {
                showDialog(status);
            } else {
                // If a dialog is already open, it is updated in priority order: blocked, then
                // trial expired, then an error message (retryable shows a retry, seat limit shows
                // seats exhausted, otherwise the error text), and finally no license.
                if (status.isBlocked()) {
                    licenseDialog.showNoLicense();
                } else if (status.isTrialExpired()) {
                    licenseDialog.showExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        licenseDialog.showRetry(status.getErrorMessage(), status.getRetryAction());
                    } else if (status.isSeatLimit()) {
                        licenseDialog.showSeatsExhausted();
                    } else {
                        licenseDialog.showError(status.getErrorMessage());
                    }
                } else {
                    licenseDialog.showNoLicense();
                }
            }
        }
    }

    private void updateFeatureStates(boolean licenseValid) {
        if (licenseValid) {
            Arrays.stream(LicenseFeature.values()).forEach((feature) -> {
                // Each value comes from isFeatureEnabled, which yields false when no provider is
                // set.
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach((feature) -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable runnable) {
        // Every call starts a new thread that is not pooled. Retries and nested calls such as
        // reloadLicense inside switchToNoneProvider therefore run concurrently with their caller.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        // Shows the stored status. As with any showDialog call, the application shuts down
        // afterwards if the license is invalid.
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. After showLicense returns, an invalid current license calls
        // shutdown, which ends the process.
        Platform.runLater(() -> {
            dialogOpen = true;
            licenseDialog = new LicenseDialog();
            licenseDialog.showLicense(status);
            dialogOpen = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses per feature since the last flush. ConcurrentHashMap and AtomicInteger
     * prevent increments from different threads from being lost.
     */
    private class UsageCounter {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void incrementUsage(LicenseFeature feature) {
            counts.computeIfAbsent(feature, x -> new AtomicInteger()).incrementAndGet();
            // The hour is checked only when a use is recorded, so nothing is flushed while the app
            // is idle. Example: 61 minutes after the last flush the gap is 3,660,000 ms, which
            // exceeds 3,600,000, so this use is counted and then flushed with the rest.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    apiClient.reportUsage(counts);
                } catch (FailureException ex) {
                    return;
                } finally {
                    // The clear and the timestamp reset sit in finally, so the counts of the
                    // period are dropped after both a successful report and a FailureException,
                    // and are not resent.
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
