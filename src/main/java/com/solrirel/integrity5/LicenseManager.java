/*
 * Keeps the application's licensing state: at startup it chooses a license provider from
 * configured settings or saved preferences, and it keeps one JavaFX boolean property per feature
 * in step with that provider. Activation, registration, reset and provider-switch requests each
 * run on a new background thread that calls apiClient or the provider and then reports the outcome
 * through the license dialog. Providers send each new status back through handleLicenseInfo, which
 * stores it, refreshes the feature properties and either opens the dialog or updates the one
 * already open. The provider, currentLicense and dialog fields are shared between those threads
 * and the JavaFX thread. Several methods use provider without a null check, so they depend on
 * initLicense or ensureProvider having set it first.
 */
package com.solrirel.integrity5;

import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;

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
 * Registers itself with LicenseManagerRegistry, but only at the end of initLicense, after a
 * provider has been chosen and checked.
 */
public final class LicenseManager implements com.solrirel.license.RecordRegistry {
    private ApiClient apiClient = new ApiClient();
    private LicenseProvider provider;
    /**
     * Filled once in the constructor with one property for each LicenseFeature value and never
     * replaced, so UI bindings to these properties stay valid when the provider changes.
     */
    private Map<com.solrirel.license.LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Holds the last known status. initLicense sets it from a direct check, and handleLicenseInfo
     * replaces it each time a provider reports. It is null until one of these has run.
     */
    private com.solrirel.license.LicenseStatus currentLicense;
    private UsageCounter usageCounter = new UsageCounter();

    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (com.solrirel.license.LicenseFeature feature : com.solrirel.license.LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(com.solrirel.license.LicenseFeature feature) {
        // With no provider chosen yet, every feature reads as disabled instead of throwing.
        return provider != null && provider.isAllowed(feature);
    }

    @Override
    public final void activateLicenseKey(String key) {
        // All request methods follow this pattern: the server call runs on a fresh thread. An ok
        // response hands the returned key to applyLicenseKey. A failed response shows the server's
        // message untranslated. An ApiException offers a retry that calls the same method again
        // with the same argument, which starts another thread.
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                com.solrirel.api.server.LicenseKeyResponse keyResponse = apiClient.activateKey(key, com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                if (keyResponse.isOk()) {
                    applyLicenseKey(keyResponse.getLicenseKey());
                } else {
                    // Activation failures go to showMessage, while registerLicenseKey sends the
                    // same kind of failure to showNotice.
                    dialog.showMessage(com.solrirel.license4.Messages.Translation.UNTRANSLATED(keyResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    activateLicenseKey(key);
                });
            }
        });
    }

    @Override
    public final void registerLicenseKey(String key) {
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                com.solrirel.api.server.LicenseKeyResponse keyResponse = apiClient.registerKey(key, com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                if (keyResponse.isOk()) {
                    applyLicenseKey(keyResponse.getLicenseKey());
                } else {
                    dialog.showNotice(com.solrirel.license4.Messages.Translation.UNTRANSLATED(keyResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    registerLicenseKey(key);
                });
            }
        });
    }

    @Override
    public final void activateWithCredentials(String secret) {
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                // The key sent along with the secret comes from the stored status, so a status
                // must already exist before this runs.
                com.solrirel.license.LicenseStatus status = getLicenseInfo();
                com.solrirel.api.server.ActivationResponse activationResponse = apiClient.activateWithCredentials(status.getKey(), secret,
                        com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    // On failure, the dialog gets the email returned by the server together with
                    // its message.
                    dialog.showDialog(activationResponse.getEmail(), com.solrirel.license4.Messages.Translation.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    activateWithCredentials(secret);
                });
            }
        });
    }

    @Override
    public final void resetActivation() {
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                com.solrirel.license.LicenseStatus status = getLicenseInfo();
                com.solrirel.api.server.ResetResponse resetResponse = apiClient.resetLicense(status.getKey(), com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                // There are three outcomes. A finished reset applies the new key. A reset that
                // needs confirmation shows the returned email with no message. Anything else shows
                // the server's message as an error.
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    dialog.showDialog(resetResponse.getEmail(), (com.solrirel.license4.Messages.LocalizedMessage) null);
                } else {
                    dialog.showError(com.solrirel.license4.Messages.Translation.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    resetActivation();
                });
            }
        });
    }

    @Override
    public final void activateWithRequest(com.solrirel.api.server.LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                com.solrirel.api.server.UserResponse userResponse = apiClient.activateRequest(request, com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    // An ok response can still carry no key. In that case a message dialog with no
                    // text is shown and nothing is applied.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(com.solrirel.license4.Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    activateWithRequest(request);
                });
            }
        });
    }

    @Override
    public final void registerWithRequest(com.solrirel.api.server.LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.ensureFxThread();
                com.solrirel.api.server.UserResponse userResponse = apiClient.registerRequest(request, com.solrirel.license.AppContext.AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        // Same as activateWithRequest, except that an ok response with no key goes
                        // to showNotice instead of showMessage.
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(com.solrirel.license4.Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                    registerWithRequest(request);
                });
            }
        });
    }


    /**
     * Makes sure provider is a ZentitleLicenseProvider. Any other provider is released and
     * replaced, while an existing one is kept, so repeated calls reuse the same instance.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.release();
            }
            provider = new ZentitleLicenseProvider(this::handleLicenseInfo);
        }
    }

    @Override
    public final void clearLicense() {
        runAsync(() -> {
            dialog.ensureFxThread();
            // The same provider object is checked again right after it is released. The argument
            // false differs from the true that fetchLicenseInfo passes.
            provider.release();
            provider.checkLicense(false);
        });
    }

    @Override
    public final com.solrirel.license.LicenseStatus fetchLicenseInfo() {
        // Returns the provider's answer directly. This method does not assign currentLicense
        // itself.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isServerReachable() {
        return provider.isEnabled();
    }

    @Override
    public void applyCredentials(String name, String secret) throws com.solrirel.license.SecretWriteException {
        // Writing credentials first switches to ZentitleLicenseProvider if a different provider is
        // active.
        ensureProvider();
        provider.writeSecret(name, secret);
    }

    @Override
    public String getLicenseDetails(String key) {
        ensureProvider();
        return provider.translate(key);
    }

    @Override
    public void switchToNoLicenseProvider() {
        runAsync(() -> {
            dialog.ensureFxThread();
            // The current provider is asked first. Only an ok result lets the switch go ahead;
            // otherwise the old provider stays and its message is shown.
            com.solrirel.api.server.OperationResult operationResult = provider.getResourceSource();
            if (operationResult.isOk()) {
                provider.release();
                provider = new NoLicenseProvider(this::handleLicenseInfo);
                // Saving NONE means the next initLicense, when neither LICENSE_KEY nor
                // LICENSE_SERVER is set, builds a NoLicenseProvider again.
                com.solrirel.crypto.LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
                // clearLicense starts another thread, which releases the new provider and checks
                // it again.
                clearLicense();
            } else {
                dialog.showFailure(operationResult.getMessage());
            }
        });
    }

    @Override
    public void resetToNoLicenseProvider() {
        // Reaches the same end state as switchToNoLicenseProvider, but it does not ask the old
        // provider first and it accepts a null provider.
        runAsync(() -> {
            dialog.ensureFxThread();
            if (provider != null) {
                provider.release();
            }
            provider = new NoLicenseProvider(this::handleLicenseInfo);
            com.solrirel.crypto.LicenseManager2.getInstance().
                    update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
            clearLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(com.solrirel.license.LicenseFeature feature) {
        // Hands out the shared property, so callers see every later update made by
        // updateFeatureProperties.
        return featureProperties.get(feature);
    }

    @Override
    public void initLicense() {
        // With licensing disabled, nothing is set up: provider stays null and the manager is not
        // registered.
        if (!com.solrirel.license.AppContext.AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }
        // Order of precedence: a configured LICENSE_KEY wins, then LICENSE_SERVER, and only when
        // neither is set are the saved preferences used.
        if (com.solrirel.licensing.client.SettingKeys.ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::handleLicenseInfo);
        } else if (com.solrirel.licensing.client.SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseManager(this::handleLicenseInfo);
        } else {
            com.solrirel.api.preferences.LicensePreferences prefs = com.solrirel.crypto.LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseManager(this::handleLicenseInfo);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::handleLicenseInfo);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::handleLicenseInfo);
                    break;
                default:
                    // Any provider type other than the three handled here stops startup with an
                    // exception.
                    throw new IllegalArgumentException();
            }
        }
        // The first status comes from a direct check rather than through handleLicenseInfo, so
        // this assignment alone does not touch the feature properties.
        currentLicense = provider.checkLicense(false);
        
        LocalDateTime time = currentLicense.getExpiryTime();
        // The warning window is expiry strictly after now and strictly before now plus 7 days. For
        // example, an expiry 3 days away qualifies, while one 8 days away or already past does
        // not.
        if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
            // inform at max once every 24h
            long last = com.solrirel.crypto.LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24 * 3600 * 1000L is 86,400,000 ms. The L suffix makes the product long. If the
            // stored time is 0, any current time passes the check.
            if (now - last > 24 * 3600 * 1000L) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                // The saved time is the one taken before the dialog was shown, so the next 24
                // hours are counted from that moment.
                com.solrirel.crypto.LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        
        LicenseManagerRegistry.register(this);
    }

    @Override
    public void exitApplication() {
        // Pending usage counts are sent before the provider is released.
        usageCounter.flush();
        if (provider != null) {
            provider.release();
        }
        try {
            // System.exit(0) in the finally block runs whether Platform.exit returns or throws. A
            // Throwable from Platform.exit is reported first.
            Platform.exit();
        } catch (Throwable ex) {
            com.solrirel.license5.ErrorReporter.report(ex);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void useFeature(com.solrirel.license.LicenseFeature feature) {
        if (!provider.isAllowed(feature)) {
            return;
        }
        provider.onRejected(feature);
        // Recording a use can also send and reset all counts once more than an hour has passed
        // since the last flush.
        usageCounter.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialog.ensureFxThread();
            // The provider switch and the saved ZENTITLE choice happen before the key is
            // classified, so even a rejected key leaves ZentitleLicenseProvider selected.
            ensureProvider();
            com.solrirel.crypto.LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.ZENTITLE));

            com.solrirel.license.LicenseKeyType.Kind keyType = com.solrirel.license.LicenseKeyType.fromKey(key);
            // A key that fromKey cannot classify is rejected here without any server call.
            if (keyType == null) {
                dialog.showError(com.solrirel.license4.Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    // Trial keys of this kind are refused with a message and never activated.
                    dialog.showError(com.solrirel.license4.Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // SolriRel 3 keys are not activated directly. The server check returns a
                        // key, and that returned key is what the provider activates.
                        com.solrirel.api.server.KeyCheckResult keyCheck = apiClient.fetchCssStyles(key);
                        if (keyCheck.isOk()) {
                            try {
                                provider.activateKey(keyCheck.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (com.solrirel.license.AppContext.LicenseException ex) {
                                if (ex.isTransientError()) {
                                    // The retry dialog shows the error code converted to text.
                                    dialog.showRetryDialog("" + ex.getErrorCode(), () -> {
                                        applyLicenseKey(key);
                                    });
                                } else {
                                    // On this path every non-transient error is reported. The
                                    // SolriRel 4 path below reports only unknown error codes.
                                    com.solrirel.license5.ErrorReporter.report(ex);
                                    dialog.showError(com.solrirel.license4.Messages.Translation.UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // KEY_EXPIRED and MULTIKEY_MIGRATION_NOT_POSSIBLE have their own
                            // dialogs and KEY_UNKNOWN has its own message. UNEXPECTED and any
                            // other problem share the unknown-error message.
                            switch (keyCheck.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationNotPossible();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(com.solrirel.license4.Messages.Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(com.solrirel.license4.Messages.Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(com.solrirel.license4.Messages.Translation.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (ApiException ex) {
                        dialog.showRetryDialog(ex.getRetryMessage(), () -> {
                            applyLicenseKey(key);
                        });
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // The key is activated as given; there is no server check first as on the
                        // path above.
                        provider.activateKey(key);
                        updateFeatureProperties(true);
                    } catch (com.solrirel.license.AppContext.LicenseException ex) {
                        if (ex.isTransientError()) {
                            String proKey = null;
                            // Only a SOLRIREL4_SEAT key starting with "PRO" is passed to the retry
                            // dialog. Every other key passes null.
                            if (keyType == com.solrirel.license.LicenseKeyType.Kind.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                proKey = key;
                            }
                            // This retry dialog takes an extra key argument, which the other retry
                            // calls in this method do not pass.
                            dialog.showRetryDialog("" + ex.getErrorCode(), () -> {
                                applyLicenseKey(key);
                            }, proKey);
                        } else {
                            // Errors whose code is in knownErrorCodes are only shown to the user;
                            // errors with any other code are also reported.
                            if (!com.solrirel.license.AppContext.LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                com.solrirel.license5.ErrorReporter.report(ex);
                            }
                            dialog.showError(com.solrirel.license4.Messages.Translation.UNTRANSLATED(ex.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void switchToLicenseServer(String server) {
        runAsync(() -> {
            dialog.ensureFxThread();
            // The preferences are written before the provider changes, so the L4J choice and the
            // server are kept even if activation fails afterwards.
            com.solrirel.crypto.LicenseManager2.getInstance().
                    update(prefs -> {
                        prefs.setLicenseProvider(com.solrirel.diagram.core.LicenseType.L4J);
                        prefs.setLicenseServer(server);
                    });
            if (provider != null) {
                provider.release();
            }
            provider = new FloatingLicenseManager(this::handleLicenseInfo);
            // Activation is called with an empty string rather than a key.
            provider.activateKey("");
        });
    }

    @Override
    public com.solrirel.license.LicenseStatus getLicenseInfo() {
        // Returns the cached status without contacting the provider.
        return currentLicense;
    }

    /**
     * handleLicenseInfo uses this flag to decide between opening a new license dialog and updating
     * the open one.
     */
    private boolean dialogOpen = false;
    private com.solrirel.license.ui.LicenseDialog dialog;

    /**
     * Every provider constructor receives this callback, and providers pass each new status
     * through it.
     */
    private void handleLicenseInfo(com.solrirel.license.LicenseStatus status) {
        assert status != null;
        currentLicense = status;

        // apply feature flags
        updateFeatureProperties(status != null && status.isValid());

        // If no dialog is open, an invalid status opens one. Otherwise the open dialog shows the
        // most specific case, checked in this order: expired, key expired, an error message
        // (retryable, unsupported or plain), and finally a generic unavailable notice.
        if (status == null || !status.isValid()) {
            if (!dialogOpen) {
                showLicenseDialog(status);
                return;
            } else {
                if (status.isExpired()) {
                    dialog.showLicenseUnavailable();
                } else if (status.isKeyExpired()) {
                    dialog.showKeyExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        dialog.showRetryDialog(status.getErrorMessage(), status.getRetryLabel());
                    } else if (status.isUnsupported()) {
                        dialog.showUnsupportedKey();
                    } else {
                        dialog.showError(status.getErrorMessage());
                    }
                } else {
                    dialog.showLicenseUnavailable();
                }
            }
        } else {
            if (dialogOpen) {
                // a valid license arrived while the dialog is open
                dialog.closeDialog();
            }
        }
    }

    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            // With a valid license, each property takes the provider's answer for its feature.
            // With an invalid one, all properties are set to false whatever the provider would
            // answer.
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
        } else {
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call starts its own thread, with no pool or queue, so concurrent requests run in
        // parallel and can finish in any order.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicenseDialog() {
        // Opens the dialog with the cached status rather than a fresh check.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(com.solrirel.license.LicenseStatus status) {
        // Runs on the JavaFX thread. After setStatus returns, the flag is cleared, and the
        // application exits if the stored license is still not valid at that point.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new com.solrirel.license.ui.LicenseDialog();
            dialog.setStatus(status);
            dialogOpen = false;
            if (!getLicenseInfo().isValid()) {
                exitApplication();
            }
        });
    }

    /**
     * Counts feature uses in memory and sends them through apiClient when a use is recorded after
     * more than an hour, and again at exit.
     */
    private class UsageCounter {
        private long timestamp = System.currentTimeMillis();
        /**
         * The ConcurrentHashMap and AtomicInteger let several threads count the same feature
         * without losing increments. computeIfAbsent creates a feature's counter on its first use.
         */
        private Map<com.solrirel.license.LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(com.solrirel.license.LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // 3600 * 1000 is 3,600,000 ms, one hour, which fits in an int. The check runs only
            // when a use is recorded, so an idle hour sends nothing until the next use.
            if (System.currentTimeMillis() - timestamp > 3600 * 1000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    apiClient.reportUsage(usageCounts);
                } catch (ApiException ex) {
                    // counts are dropped on failure
                    return;
                } finally {
                    // The finally block runs after both success and failure, so the map is emptied
                    // and the hour restarts in either case.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
