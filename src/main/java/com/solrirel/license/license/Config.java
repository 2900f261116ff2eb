/*
 * Keeps the application's license state: it picks a license provider at startup from config keys
 * or stored preferences, runs activation, reset and key-entry requests against a server on
 * background threads, and mirrors license validity into one observable boolean per feature.
 * Server-backed operations share one path: a new thread calls the server client, and on success
 * passes the returned key to applyLicenseKey, which installs it in the provider; failures go to
 * the license dialog, whose retry re-runs the same public method. The provider reports back
 * through onLicenseChanged, which stores the status, updates the feature flags and chooses the
 * dialog screen. The dialog field is assigned only inside openDialog, so operations that touch it
 * depend on openDialog having run first.
 */
package com.solrirel.license.license;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseKeyParser;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class Config implements com.solrirel.license.RecordRegistry {

    /**
     * Used by every remote operation and by usage reporting in UsageTracker.
     */
    private ServerClient serverClient = new ServerClient();
    /**
     * Null until initialize, ensureLicenseProvider or one of the provider-switching methods
     * assigns it; only isFeatureEnabled checks for null before use.
     */
    private LicenseProvider provider;
    /**
     * Filled once in the constructor and never re-keyed, so featureProperty hands out the same
     * property instance for the object's whole life and UI bindings keep working across license
     * changes.
     */
    private Map<com.solrirel.license.LicenseFeature, BooleanProperty> featureStates;
    /**
     * Written by initialize and by onLicenseChanged; stays null until one of them runs.
     */
    private com.solrirel.license.LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Creates one property per LicenseFeature value, so featureStates.get never returns null for a
     * feature.
     */
    public Config() {
        featureStates = new HashMap<>();

        for (com.solrirel.license.LicenseFeature feature : com.solrirel.license.LicenseFeature.values()) {
            featureStates.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(com.solrirel.license.LicenseFeature feature) {
        // Returns false instead of failing when no provider has been chosen yet, e.g. when
        // initialize returned early because licensing is disabled.
        return provider != null && provider.isFeatureAllowed(feature);
    }

    @Override
    public final void activateLicenseKey(String licenseKey) {

        // Each call starts a fresh thread; the retry callback calls the public method again, so a
        // retry runs on yet another new thread rather than the one that failed.
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();
                LicenseKeyResponse response = serverClient
                        .activateLicense(licenseKey, com.solrirel.account.role.AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // A rejected activation shows the server's text as-is, wrapped as
                    // untranslated, at info level; the subscription path below uses warning level
                    // for the same case.
                    dialog.showInfo(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> activateLicenseKey(licenseKey));
            }
        });
    }

    @Override
    public final void activateSubscriptionKey(String subscriptionKey) {
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();
                LicenseKeyResponse response = serverClient.activateSubscription(subscriptionKey, com.solrirel.account.role.AppEnvironment.current().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> activateSubscriptionKey(subscriptionKey));
            }
        });
    }

    @Override
    public final void activateWithEmailKey(String emailKey) {
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();
                // Needs currentLicense to be set, so initialize or a provider callback must have
                // run before this operation.
                com.solrirel.license.LicenseStatus status = getCurrentLicense();

                ActivationResponse response = serverClient
                        .activateEmail(status.getLicenseId(), emailKey,
                                com.solrirel.account.role.AppEnvironment.current().getDeviceId());

                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showEmailPrompt(response.getEmail(), UNTRANSLATED(response.getMessage()));
                }

            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> activateWithEmailKey(emailKey));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();
                com.solrirel.license.LicenseStatus status = getCurrentLicense();

                // Asks the server to reset the license held by this device, identified by license
                // id plus device id.
                ResetResponse reset = serverClient
                        .reset(status.getLicenseId(), com.solrirel.account.role.AppEnvironment.current().getDeviceId());

                // Three outcomes: a finished reset installs the returned key, a reset that needs
                // confirmation opens the email prompt with no message, and anything else is shown
                // as an error.
                if (reset.isResetDone()) {
                    applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                    dialog.showEmailPrompt(reset.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(UNTRANSLATED(reset.getMessage()));
                }

            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();

                UserResponse response = serverClient
                        .activate(request, com.solrirel.account.role.AppEnvironment.current().getDeviceId());

                if (response.isOk()) {
                    // An accepted request may still carry no key; then only an info screen with no
                    // message is shown and the provider is untouched.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> activateWithRequest(request));
            }
        });
    }

    @Override
    public final void applyRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.assertBackgroundThread();

                UserResponse response = serverClient
                        .applyActivation(request, com.solrirel.account.role.AppEnvironment.current().getDeviceId());

                if (response.isOk()) {
                    // Same handling as activateWithRequest, except a keyless success shows a
                    // warning instead of info.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ex) {
                dialog.showRetry(ex.getDetail(), () -> applyRequest(request));
            }
        });
    }

    /**
     * Keeps an existing ZentitleLicenseProvider; any other provider is released before being
     * replaced, so two providers never hold a license at the same time.
     */
    private void ensureLicenseProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void reloadProvider() {
        runAsync(() -> {
            dialog.assertBackgroundThread();
            // Releases and then re-validates the same provider instance without replacing it;
            // validation reports the outcome through onLicenseChanged.
            provider.releaseLicense();
            provider.validateLicense(false);
        });
    }

    @Override
    public final com.solrirel.license.LicenseStatus loadLicense() {
        // Unlike reloadProvider, this validates synchronously on the caller's thread and returns
        // the status directly.
        return provider.validateLicense(true);
    }

    @Override
    public boolean isLicensed() {
        return provider.isEnabled();
    }

    /**
     * Switches to the Zentitle provider as a side effect before storing the values.
     */
    @Override
    public void saveCredentials(String userId, String password) throws com.solrirel.license.CredentialException {
        ensureLicenseProvider();
        provider.setSetting(userId, password);
    }

    @Override
    public String resolveLicenseValue(String id) {
        ensureLicenseProvider();
        return provider.getSetting(id);
    }

    @Override
    public void deactivateProvider() {
        runAsync(() -> {
            dialog.assertBackgroundThread();
            // The provider is switched only when the server reports success; otherwise the current
            // provider stays in place and the server message is shown.
            OperationResult result = provider.getServerStatus();
            if (result.isOk()) {
                provider.releaseLicense();
                // The NONE preference is persisted next, so the next initialize also chooses
                // ConsumerSessionHandler; reloadProvider then validates it on another new thread.
                provider = new com.solrirel.BxrWYo7NPw0jSeh.license.ConsumerSessionHandler(this::onLicenseChanged);
                com.solrirel.crypto.LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
                reloadProvider();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetToDefaultProvider() {
        // Same switch as deactivateProvider but with no server check, and tolerates a missing
        // provider.
        runAsync(() -> {
            dialog.assertBackgroundThread();
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new com.solrirel.BxrWYo7NPw0jSeh.license.ConsumerSessionHandler(this::onLicenseChanged);
            com.solrirel.crypto.LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
            reloadProvider();
        });
    }

    @Override
    public final BooleanProperty featureProperty(com.solrirel.license.LicenseFeature feature) {
        return featureStates.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled, provider stays null and ClassAnchor.register is skipped.
        if (!com.solrirel.account.role.AppEnvironment.current().isLicensingEnabled()) {
            return;
        }

        // Precedence: a configured license key wins over a configured license server, and only
        // when neither is set do the stored preferences decide.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseHandler(this::onLicenseChanged);
        } else {
            com.solrirel.api.preferences.LicensePreferences prefs = com.solrirel.crypto.LicenseManager2.getInstance().getPreferences();

            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseHandler(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new com.solrirel.BxrWYo7NPw0jSeh.license.ConsumerSessionHandler(this::onLicenseChanged);
                    break;
                default:
                    // Any LicenseType value not handled above fails startup.
                    throw new IllegalArgumentException();
            }
        }

        // Validation can also report through onLicenseChanged, which overwrites currentLicense
        // with the status it receives.
        currentLicense = provider.validateLicense(false);

        LocalDateTime time = currentLicense.getExpiresAt();
        // True only when the expiry lies strictly between now and seven days from now: expiring in
        // 3 days gives true, 10 days or yesterday gives false.
        var expired = (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7)));

        if (expired) {
            long lastNotified = com.solrirel.crypto.LicenseManager2.getInstance().getPreferences()
                    .getLastLicenseExpiresSoonNotification();

            long currentTimeMillis = System.currentTimeMillis();

            // 24 * 60 * 60 * 1000 is 86,400,000 ms, so the notice appears at most once a day: last
            // shown 20 hours ago skips it, 25 hours ago shows it and stores the new time.
            if (currentTimeMillis - lastNotified > 24 * 60 * 60 * 1000) {
                new com.solrirel.ui.dialog.LicenseExpiresSoonDialog(currentLicense).show();

                com.solrirel.crypto.LicenseManager2.getInstance().update(prefs ->
                {
                    prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis);
                });
            }
        }

        ClassAnchor.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the license is released.
        usageTracker.reportUsage();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            // An error from the JavaFX exit is reported, and the finally block ends the JVM with
            // status 0 whether or not that exit succeeded.
            Platform.exit();
        } catch (Throwable e) {
            com.solrirel.license5.ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void refreshFeature(com.solrirel.license.LicenseFeature feature) {
        // Returns for features the provider does not allow; for allowed ones it notifies the
        // provider and counts one use.
        if (!provider.isFeatureAllowed(feature)) {
            return;
        }

        provider.onRejected(feature);

        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        // The provider switch and the stored ZENTITLE preference happen before the key is parsed,
        // so they remain in effect even when the key turns out to be invalid.
        runAsync(() -> {
            dialog.assertBackgroundThread();
            ensureLicenseProvider();

            com.solrirel.crypto.LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.ZENTITLE));

            LicenseKeyParser.LicenseKeyType keyType = LicenseKeyParser.fromKey(key);

            // A key the parser does not recognise gives a null type and stops here.
            if (keyType == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
                return;
            }

            switch (keyType) {
                // Trial keys are only answered with an error; nothing is installed.
                case SOLRIREL3_TRIAL:
                    dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:

                    try {
                        // SolriRel 3 keys are checked by the server first. On success, the key the
                        // server returns, not the entered one, goes to the provider.
                        KeyCheckResult check_result = serverClient.checkKey(key);

                        if (check_result.isOk()) {
                            try {
                                provider.setSessionId(check_result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (com.solrirel.account.role.LicenseException ex) {
                                // Transient provider errors offer a retry showing the error code
                                // as text; other errors are both reported and shown.
                                if (ex.isTransientError()) {
                                    dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(key));
                                } else {
                                    com.solrirel.license5.ErrorReporter.report(ex);
                                    dialog.showError(UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // UNEXPECTED and any problem not listed here show the same
                            // unknown-error message.
                            switch (check_result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationFailed();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(LicenseDialog_unkown_error);
                            }
                        }

                    } catch (ServerException ex) {
                        dialog.showRetry(ex.getDetail(), () -> applyLicenseKey(key));
                    }

                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    // Keys of these types go straight to the provider with no server check first.
                    try {
                        provider.setSessionId(key);
                        updateFeatureStates(true);
                    } catch (com.solrirel.account.role.LicenseException ex) {
                        if (ex.isTransientError()) {
                            String license_key = null;

                            // Only SOLRIREL4 seat keys starting with "PRO" are handed to the retry
                            // dialog. All other keys pass null there.
                            if (keyType == LicenseKeyParser.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                license_key = key;
                            }

                            dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(key), license_key);
                        } else {
                            // Error codes listed as known are only shown to the user; unknown ones
                            // are also reported.
                            if (!com.solrirel.account.role.LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                com.solrirel.license5.ErrorReporter.report(ex);
                            }

                            dialog.showError(UNTRANSLATED(ex.getMessage()));
                        }
                    }

                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String licenseServer) {
        runAsync(() -> {
            dialog.assertBackgroundThread();

            // The floating-license choice and server address are persisted before the provider
            // changes, so a later initialize picks FloatingLicenseHandler through the
            // LICENSE_SERVER or L4J branch.
            com.solrirel.crypto.LicenseManager2.getInstance().update(prefs
                    -> {
                prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.L4J);
                prefs.setLicenseServer(licenseServer);
            });

            if (provider != null) {
                provider.releaseLicense();
            }

            provider = new FloatingLicenseHandler(this::onLicenseChanged);
            provider.setSessionId("");
        });
    }

    @Override
    public com.solrirel.license.LicenseStatus getCurrentLicense() {
        return currentLicense;
    }
    /**
     * True only while openDialog's JavaFX task runs dialog.showStatus, letting onLicenseChanged
     * update that dialog instead of opening another.
     */
    private boolean initializing = false;
    /**
     * Assigned only in openDialog, on the JavaFX thread.
     */
    private com.solrirel.license.ui.LicenseDialog dialog;

    /**
     * Callback given to every provider; it runs on whichever thread the provider reports from.
     */
    private void onLicenseChanged(com.solrirel.license.LicenseStatus licenseStatus) {
        assert licenseStatus != null;
        currentLicense = licenseStatus;

        // Features get switched on per the provider only for a valid status; any other status
        // clears all of them.
        updateFeatureStates(licenseStatus != null && licenseStatus.isValid());

        if (licenseStatus != null && licenseStatus.isValid()) {
            // A valid status shows the activated screen only while the dialog is being set up;
            // otherwise the change is silent.
            if (initializing) {
                dialog.showActivated();
            }
            return;
        } //if we're initializing, then we should show the error dialog as well

        // Outside initialization an invalid status opens a new dialog, and openDialog shuts the
        // application down if the license is still invalid afterwards.
        if (!initializing) {
            openDialog(licenseStatus);
        } else if (licenseStatus.isSuspended()) {
            dialog.showUnlicensed();
        } else if (licenseStatus.isExpired()) {
            dialog.showKeyExpired();
        } else if (licenseStatus.getErrorMessage() != null) {
            if (licenseStatus.hasLocalizedMessage()) {
                dialog.showErrorDetail(licenseStatus.getErrorMessage(), licenseStatus.getDetail());
            } else if (licenseStatus.isPending()) {
                dialog.showDeferred();
            } else {
                dialog.showError(licenseStatus.getErrorMessage());
            }
        } else {
            dialog.showUnlicensed();
        }
    }

    /**
     * Sets each flag from isFeatureEnabled when valid, so a valid license can still leave features
     * off that the provider does not allow.
     */
    private void updateFeatureStates(boolean valid) {
        if (valid) {
            Arrays.stream(com.solrirel.license.LicenseFeature.values())
                    .forEach(feature -> featureStates.get(feature)
                            .set(isFeatureEnabled(feature)));
        } else {
            Arrays.stream(com.solrirel.license.LicenseFeature.values())
                    .forEach(feature -> featureStates.get(feature)
                            .set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // One unpooled thread per call; concurrent operations can run side by side and each may
        // replace provider.
        new Thread(runnable).start();
    }

    @Override
    public void showDialog() {
        openDialog(currentLicense);
    }

    @Override
    public void openDialog(com.solrirel.license.LicenseStatus status) {
        // Runs on the JavaFX thread; the initializing flag brackets showStatus so provider
        // callbacks during that call reuse this dialog.
        Platform.runLater(() ->
        {
            initializing = true;

            dialog = new com.solrirel.license.ui.LicenseDialog();
            dialog.showStatus(status);

            initializing = false;

            // Reads currentLicense after the dialog code has run, so a successful activation
            // during showStatus keeps the application running, while an invalid license exits it.
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses between reports in a concurrent map so recordUsage can be called from
     * several threads.
     */
    private class UsageTracker {

        private long timestamp = System.currentTimeMillis();
        private Map<com.solrirel.license.LicenseFeature, AtomicInteger> featureUsage = new ConcurrentHashMap<>();

        public void recordUsage(com.solrirel.license.LicenseFeature feature) {
            featureUsage.computeIfAbsent(feature, f -> new AtomicInteger())
                    .incrementAndGet();

            // 60 * 60_000 is 3,600,000 ms, one hour; the check happens only when a use is
            // recorded, so with no new uses nothing is sent until shutdown.
            if (System.currentTimeMillis() - timestamp > 60 * 60_000) {
                reportUsage();
            }
        }

        public void reportUsage() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() <= 15) {
                return;
            }

            try {
                // Sends the whole map of counts accumulated since the last report.
                serverClient.sendUsage(featureUsage);
            } catch (ServerException ex) {
                //ignored
            } finally {
                // Runs whether or not sending failed, so counts from a failed send are dropped: 5
                // recorded uses and a server error leave the map empty and the hour restarting
                // from now.
                featureUsage.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }
}
