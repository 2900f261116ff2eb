/*
 * Coordinates licensing for the application: it holds one Session provider, runs key, server and
 * reset activations against the license client on background threads, and mirrors the resulting
 * LicenseStatus into one observable BooleanProperty per LicenseFeature. Every session is built
 * with applyLicense as its callback, so status updates land there, replace currentLicense, refresh
 * the feature properties and are routed to the LicenseDialog. Each successful activation answer
 * ends in activateLicenseKey, which reports the key to the session, and every retryable failure
 * offers a retry that calls the same public method again. initProvider has to run before the
 * methods that dereference provider without a null check, and dialogs is only assigned inside
 * showLicenseDialog.
 */
package com.solrirel.account.role;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.config.role.preferences.StartupOption;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.preferences.PreferencesService;
import com.solrirel.license.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKey;
import com.solrirel.license.LicenseKey.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.ui.dialog.role.LicenseDialog;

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

    private LicenseClient licenseClient = new LicenseClient();
    /**
     * Current licensing session. It is null until initProvider or ensureProvider assigns one, and
     * the old session is closed wherever a new one replaces it.
     */
    private Session provider;

    /**
     * Filled in the constructor with one entry per enum value, so featureProperty returns a
     * non-null property for every LicenseFeature. Values are written only by
     * updateFeatureProperties.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Status from initProvider or from the latest provider callback. It is read by
     * getCurrentLicense, showCurrentLicense and the invalid-license check in showLicenseDialog.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Every property starts false, so bound UI treats all features as disabled until a valid
     * license is applied.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature cz : LicenseFeature.values()) {
            featureProperties.put(cz, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false whenever no session exists, for example after initProvider returned early
        // because licensing is disabled.
        return provider != null && provider.isAllowed(feature);
    }

    @Override
    public final void activateSeatKey(String key) {
        // Runs off the caller's thread. A successful check yields the license key handed to
        // activateLicenseKey, which starts its own thread. On a retryable error the retry action
        // calls this method again with the same key.
        runAsync(() -> {
            try {
                dialogs.showProgress();
                KeyResponse response = licenseClient.validateKey(key, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    activateLicenseKey(response.getLicenseKey());
                } else {
                    dialogs.showMessage(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> activateSeatKey(key));
            }

        });
    }

    @Override
    public final void activateFloatingKey(String key) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                KeyResponse response = licenseClient.validateFloatingKey(key, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    activateLicenseKey(response.getLicenseKey());
                } else {
                    // Unlike the seat path, a rejected floating key is shown as a warning rather
                    // than as a message.
                    dialogs.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> activateFloatingKey(key));
            }

        });
    }

    @Override
    public final void activateServerKey(String key) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                // Needs currentLicense to be set already, because its email is sent with the
                // server key.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = licenseClient.activateWithServer(status.getEmail(), key, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    activateLicenseKey(response.getLicenseKey());
                } else {
                    dialogs.showEmailMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> activateServerKey(key));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                LicenseStatus status = getCurrentLicense();
                ResetResponse resetResponse = licenseClient.resetKey(status.getEmail(), AppEnvironment.getInstance().getClientId());
                // Three outcomes: the reset finished and returned a new key, the reset waits for
                // email confirmation and is shown with no message text, or the reset failed.
                if (resetResponse.isResetDone()) {
                    activateLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    dialogs.showEmailMessage(resetResponse.getEmail(), (LocalizedMessage) null);
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> resetLicense());
            }

        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                UserResponse response = licenseClient.activate(request,
                        AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    // A successful answer may carry no key. In that case only an empty message is
                    // shown and nothing is activated.
                    if (response.getLicenseKey() != null) {
                        activateLicenseKey(response.getLicenseKey());
                    } else {
                        dialogs.showMessage(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> activateWithRequest(request));
            }

        });
    }

    @Override
    public final void activateWithRequestAsync(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                // Same flow as activateWithRequest, but it goes through requestActivation and
                // shows a keyless success as a warning.
                UserResponse response = licenseClient.requestActivation(request,
                        AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        activateLicenseKey(response.getLicenseKey());
                    } else {
                        dialogs.showWarning(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableApiException retryable) {
                dialogs.showRetry(retryable.getDisplayMessage(), () -> activateWithRequestAsync(request));
            }
        });
    }

    /**
     * Makes sure the session is a ZentitleSession. A session of any other type, including a stub
     * or floating one, is closed and replaced. An existing ZentitleSession is kept unchanged.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleSession)) {
            if (provider != null) {
                provider.close();
            }
            provider = new ZentitleSession(this::applyLicense);
        }
    }

    @Override
    public final void refreshLicense() {
        // Reopens the same session with false, the opposite of the flag loadLicense passes. The
        // returned status is discarded here. The session must already exist.
        runAsync(() -> {
            dialogs.showProgress();
            provider.close();
            provider.open(false);
        });
    }

    @Override
    public final LicenseStatus loadLicense() {
        // Opens the current session with true and returns its status directly, without going
        // through runAsync.
        return provider.open(true);
    }

    @Override
    public boolean hasLicense() {
        return provider.isReady();
    }

    @Override
    public void register(String email, String password) throws ActivationException {
        ensureProvider();
        provider.register(email, password);
    }

    @Override
    public String getLicenseInfo(String value) {
        ensureProvider();
        return provider.transform(value);
    }

    /**
     * Switches to a StubSession only when the current session reports an ok result. It then stores
     * NONE so the next initProvider also picks the stub, and refreshes. refreshLicense starts yet
     * another thread.
     */
    @Override
    public void switchToTrialProvider() {
        runAsync(() -> {
            dialogs.showProgress();
            OperationResult result = provider.getResult();
            if (result.isOk()) {
                provider.close();
                provider = new StubSession(this::applyLicense);
                PreferencesService.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                refreshLicense();
            } else {
                dialogs.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {
        runAsync(() -> {
            dialogs.showProgress();
            if (provider != null) {
                provider.close();
            }
            provider = new StubSession(this::applyLicense);
            PreferencesService.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // The same property object is returned for a feature on every call, so UI bindings stay
        // valid across license changes.
        return featureProperties.get(feature);
    }

    @Override
    public void initProvider() {
        // With licensing disabled, provider stays null, currentLicense is not set and
        // LicenseBinding is never attached.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }
        // Startup options take precedence over the stored preference. A license key option wins
        // when both options are set.
        if (StartupOption.LICENSE_KEY.isSet()) {
            provider = new ZentitleSession(this::applyLicense);
        } else if (StartupOption.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseManager(this::applyLicense);
        } else {
            LicensePreferences prefs = PreferencesService.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseManager(this::applyLicense);
                    break;
                case ZENTITLE:
                    provider = new ZentitleSession(this::applyLicense);
                    break;
                case NONE:
                    provider = new StubSession(this::applyLicense);
                    break;
                // A stored LicenseType with no case here aborts initialisation with
                // IllegalArgumentException.
                default:
                    throw new IllegalArgumentException();
            }
        }
        // The opened status becomes currentLicense directly. Its expiry is dereferenced right
        // after, so open must not return null here.
        currentLicense = provider.open(false);

        LocalDateTime time = currentLicense.getExpiry();
        // An expiry counts as soon only if it lies strictly between now and seven days from now.
        // An expiry three days ahead qualifies. One already past, one eight days ahead, or a null
        // expiry does not.
        boolean soon = (time != null) && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (soon) {
            // 86,400,000 ms. If the last notice was stored 30 hours ago, the difference is
            // 108,000,000 ms, so the dialog shows and now is stored. A notice 10 hours ago
            // suppresses it, which limits the reminder to once per day.
            long hours24 = 1000l * 60 * 60 * 24;
            long last = PreferencesService.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            if ((now - last) > hours24) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesService.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Attached only after provider and currentLicense are both set.
        LicenseBinding.attach(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the session is closed and the process ends.
        usageTracker.flush();
        if (provider != null) {
            provider.close();
        }
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.log(e);
        } finally {
            // System.exit sits in finally, so the process ends even if Platform.exit throws. Such
            // an error is only logged.
            System.exit(0);
        }
    }

    @Override
    public void checkFeature(LicenseFeature feature) {
        // A disallowed feature is ignored silently: nothing is consumed on the session and nothing
        // is counted.
        if (!provider.isAllowed(feature)) {
            return;
        }
        provider.useFeature(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void activateLicenseKey(String key) {
        runAsync(() -> {
            dialogs.showProgress();
            ensureProvider();
            // The ZENTITLE preference is stored before the key is parsed, so a key rejected below
            // still leaves that provider selected for the next start.
            PreferencesService.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // A null type means the key format was not recognised, and the method stops after
            // showing the error.
            LicenseKeyType keyType = LicenseKey.fromKey(key);
            if (keyType == null) {
                dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Keys of the older types are first exchanged by the license client. Only
                        // the key it returns is reported to the session.
                        KeyCheckResult response = licenseClient.migrateKey(key);
                        if (response.isOk()) {
                            provider.report(response.getLicenseKey());
                            updateFeatureProperties(true);
                        } else {
                            switch (response.getProblem()) {
                                case KEY_EXPIRED:
                                    dialogs.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogs.showMultikeyMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialogs.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialogs.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialogs.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                            }

                        }
                    } catch (RetryableApiException retryable) {
                        dialogs.showRetry(retryable.getDisplayMessage(), () -> activateLicenseKey(key));
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            // A transient session error offers a retry labelled with its numeric
                            // error code.
                            dialogs.showRetry(e.getErrorCode() + "", () -> activateLicenseKey(key));
                        } else {
                            ErrorReporter.log(e);
                            dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.report(key);
                        updateFeatureProperties(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String troubleMessage = null;
                            // For a seat key starting with PRO, the key itself is passed to the
                            // retry dialog as extra text. All other keys pass null.
                            if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                troubleMessage = key;
                            }
                            dialogs.showRetryForKey(e.getErrorCode() + "", () -> activateLicenseKey(key), troubleMessage);
                        } else {
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) { // report unknown exceptions only
                                ErrorReporter.log(e);
                            }
                            dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
                // Trial keys of this type are refused outright, with no client or session call.
                case SOLRIREL3_TRIAL:
                    dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
            }
        });
    }

    @Override
    public void activateLicenseServer(String serverUrl) {
        runAsync(() -> {
            dialogs.showProgress();
            // Both values are written in one update, before the floating session is built.
            PreferencesService.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(serverUrl);
            });
            if (provider != null) {
                provider.close();
            }
            provider = new FloatingLicenseManager(this::applyLicense);
            // The floating session is given an empty string instead of a key.
            provider.report("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    private boolean starting = false;
    private LicenseDialog dialogs;

    /**
     * Callback given to every session. Feature properties are enabled only for a valid status.
     * While no license dialog is being shown (starting is false), an invalid status opens one.
     * While it is shown, the reason is displayed inside it, checked in the order of the branches
     * below. A valid status dismisses the startup dialog if it is showing.
     */
    private void applyLicense(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());
        if (status == null || !status.isValid()) {
            if (!starting) {
                showLicenseDialog(status);
            } else if (status.isExpired()) {
                dialogs.showUnknownError();
            } else if (status.isRevoked()) {
                dialogs.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.hasDetail()) {
                    dialogs.showErrorDetail(status.getErrorMessage(), status.getDetail());
                } else if (status.isTrial()) {
                    dialogs.showTrialNotice();
                } else {
                    dialogs.showError(status.getErrorMessage());
                }
            } else {
                dialogs.showUnknownError();
            }
        } else {
            if (starting) {
                dialogs.dismissStartup();
            }
        }
    }

    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            // Enabling asks the session about each feature individually. Disabling sets every
            // property to false without consulting the session.
            Arrays.stream(LicenseFeature.values()).forEach(cz -> featureProperties.get(cz).set(isFeatureEnabled(cz)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(cz -> featureProperties.get(cz).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call starts a new thread. Nothing orders two such calls relative to each other.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. starting is true while the dialog is shown, so applyLicense
        // reports into this dialog instead of opening another. If the current license is still
        // invalid once showLicenseDialog returns, the application shuts down.
        Platform.runLater(() -> {
            starting = true;
            dialogs = new LicenseDialog();
            dialogs.showLicenseDialog(status);
            starting = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses per LicenseFeature in thread-safe counters. timestamp marks the start of
     * the current counting period.
     */
    private class UsageTracker {

        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, key -> new AtomicInteger()).incrementAndGet();
            // 3,600,000 ms is one hour. A use recorded 61 minutes into the period triggers a
            // flush, so counts are sent only when a use arrives after the hour or at shutdown.
            if (System.currentTimeMillis() - timestamp > 1000l * 60 * 60) {
                flush();
            }
        }

        // Sends the collected usage counts and starts a new counting period.
        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // The finally block clears the counts and restarts the period whether or not
                // reporting succeeded. Counts from a report that threw are therefore dropped.
                try {
                    licenseClient.reportUsage(usageCounts);
                } catch (RetryableApiException e) {
                    return;
                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }

    }
}
