/*
 * Connects the license dialogs, a remote license server and a swappable license provider to decide
 * which application features are enabled. Every action the dialogs trigger runs on its own
 * background thread. Each one talks to the server or the provider, then routes new status through
 * applyLicense, which updates the per-feature boolean properties and picks the dialog message to
 * show. initialize must run first, because it chooses the provider and loads the first status.
 * Shutdown flushes the hourly usage counts and then exits the process.
 */
package com.solrirel.floatinglicense;

import com.solrirel.license.LicenseFeature;
import com.solrirel.account.LicenseKeys;
import com.solrirel.account.LicenseKeys.LicenseKeyType;
import com.solrirel.account.LicenseSetException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.core.i18n.Translatable;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.launcher.args.option.CommandLineOption;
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
 * Holds one active provider at a time, and every provider is built with applyLicense as its
 * callback. When a method swaps the provider, it closes the old one first so that only one is ever
 * open.
 */
public final class Config implements RecordRegistry {

    private ServerApi serverApi = new ServerApi();
    private LicenseProvider provider;
    /**
     * Filled once in the constructor with one property per feature and never replaced. Bindings
     * made through featureProperty therefore stay valid while providers and licenses change.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Set by initialize and by applyLicense. Until one of them runs, it is null.
     */
    private LicenseStatus licenseInfo;
    private UsageReporter usageReporter = new UsageReporter();

    public Config() {
        this.featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            this.featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureGranted(LicenseFeature feature) {
        // Returns false while no provider exists, for example after initialize returned early
        // because the environment is disabled.
        return provider != null && provider.isFeatureGranted(feature);
    }

    @Override
    public final void activateKey(String licenseKey) {
        // Asks the server to exchange the key and installs the returned key through
        // activateLicenseKey, which starts a second background thread. A retry reruns this whole
        // method with the same key.
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                LicenseResponse response = serverApi.activateKey(licenseKey, AppEnvironment.current().getId());
                if (!response.isOk()) {
                    dialogs.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                    return;
                }
                activateLicenseKey(response.getLicenseKey());
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> activateKey(licenseKey));
            }
        });
    }

    @Override
    public final void retrieveKey(String email) {
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                // Same flow as activateKey, but a refused request shows a warning instead of an
                // info message.
                LicenseResponse response = serverApi.retrieveKey(email, AppEnvironment.current().getId());
                if (!response.isOk()) {
                    dialogs.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                    return;
                }
                activateLicenseKey(response.getLicenseKey());
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> retrieveKey(email));
            }
        });
    }

    @Override
    public final void registerEmail(String email) {
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                LicenseStatus currentLicense = getCurrentLicense();
                // Needs a current license, because its product id identifies the installation to
                // the server. getCurrentLicense must not be null here.
                ActivationResponse response = serverApi.registerEmail(currentLicense.getProductId(), email, AppEnvironment.current().getId());
                if (!response.isOk()) {
                    dialogs.showError(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                    return;
                }
                activateLicenseKey(response.getLicenseKey());
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> registerEmail(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                LicenseStatus currentLicense = getCurrentLicense();
                ResetResponse response = serverApi.resetLicense(currentLicense.getProductId(), AppEnvironment.current().getId());
                // The server has three outcomes. The reset is done and a new key is installed,
                // confirmation is needed and the dialog is shown with the email and no message, or
                // the reset fails with the server's message.
                if (response.isResetDone()) {
                    activateLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialogs.showError(response.getEmail(), (Translatable) null);
                } else {
                    dialogs.showFailure(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateRequest(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                UserResponse response = serverApi.requestLicense(request, AppEnvironment.current().getId());
                if (!response.isOk()) {
                    dialogs.showFailure(Translation.UNTRANSLATED(response.getMessage()));
                    return;
                }
                // An accepted request may carry no key yet. In that case only an informational
                // message is shown and nothing is installed.
                if (response.getLicenseKey() != null) {
                    activateLicenseKey(response.getLicenseKey());
                    return;
                }
                dialogs.showInfo(null);
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> activateRequest(request));
            }
        });
    }

    @Override
    public final void retrieveRequest(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialogs.clearMessage();
                // Mirrors activateRequest against the fetch endpoint, and shows a warning instead
                // of info when no key comes back.
                UserResponse response = serverApi.fetchLicense(request, AppEnvironment.current().getId());
                if (!response.isOk()) {
                    dialogs.showFailure(Translation.UNTRANSLATED(response.getMessage()));
                    return;
                }
                if (response.getLicenseKey() != null) {
                    activateLicenseKey(response.getLicenseKey());
                    return;
                }
                dialogs.showWarning(null);
            } catch (ServerApiException ex) {
                dialogs.showRetryableError(ex.getRetryMessage(), () -> retrieveRequest(request));
            }
        });
    }

    /**
     * Closes and replaces any provider of a different class. An existing instance of the target
     * class is kept, so its installed key and state survive repeated calls.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.close();
            }
            provider = new ZentitleProvider(this::applyLicense);
        }
    }

    @Override
    public final void releaseAndCheck() {
        runInBackground(() -> {
            dialogs.clearMessage();
            // The result of checkLicense is not stored here. Status reaches this class only
            // through the applyLicense callback the provider was built with.
            provider.close();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseStatus() {
        // Runs on the caller's thread and passes true, unlike initialize and releaseAndCheck,
        // which pass false.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isFloatingLicense() {
        return provider.isFloatingLicense();
    }

    @Override
    public void setCustomProperty(String key, String value) throws LicenseSetException {
        // Switching providers happens before the property is written, so setting a property can
        // close a different active provider.
        ensureProvider();
        provider.setCustomProperty(key, value);
    }

    @Override
    public String getCustomProperty(String key) {
        ensureProvider();
        return provider.getCustomProperty(key);
    }

    @Override
    public void deactivateLicense() {
        runInBackground(() -> {
            dialogs.clearMessage();
            // The provider is swapped and the preference changed only when the server release
            // succeeds. On failure the current provider stays open and the server's message is
            // shown.
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.close();
                provider = new ConsumerResponseHandler(this::applyLicense);
                // Persisting NONE makes the next initialize pick ConsumerResponseHandler again.
                LicenseManager2.getInstance().updatePreferences(prefs -> {
                    prefs.setLicenseProvider(LicenseType.NONE);
                });
                // releaseAndCheck starts yet another thread, so the new provider's first check
                // runs after this thread has finished.
                releaseAndCheck();
            } else {
                dialogs.showDeactivationError(result.getMessage());
            }
        });
    }

    @Override
    public void resetToNone() {
        runInBackground(() -> {
            dialogs.clearMessage();
            if (provider != null) {
                provider.close();
            }
            provider = new ConsumerResponseHandler(this::applyLicense);
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.NONE);
            });
            releaseAndCheck();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property instance on every call, so listeners attached to it keep
        // working.
        return this.featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // In a disabled environment the provider and the license status both stay null.
        if (!AppEnvironment.current().isEnabled()) {
            return;
        }
        // Precedence is a command-line key, then a command-line server, and only then the stored
        // preference.
        if (CommandLineOption.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::applyLicense);
        } else if (CommandLineOption.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::applyLicense);
        } else {
            LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::applyLicense);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::applyLicense);
                    break;
                case NONE:
                    provider = new ConsumerResponseHandler(this::applyLicense);
                    break;
                default:
                    // Reached only for a stored provider type that none of the cases above
                    // handles.
                    throw new IllegalArgumentException();
            }
        }

        // The first check runs synchronously here, so the status is available before the expiry
        // check below.
        this.licenseInfo = provider.checkLicense(false);

        LocalDateTime expirationDate = licenseInfo.getExpiresAt();
        // Example: an expiry three days from now lies inside the seven-day window, while one ten
        // days away or one already passed does not.
        boolean expiresSoon = expirationDate != null
                && expirationDate.isAfter(LocalDateTime.now())
                && expirationDate.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long lastMessage = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // repeat every 24h
            if (now - lastMessage > (1000 * 60 * 60 * 24)) {
                new LicenseExpiresSoonDialog(licenseInfo).show();
                LicenseManager2.getInstance()
                        .updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        ClassAnchor.updateAll(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the provider closes. Because of the finally block,
        // System.exit(0) runs even if Platform.exit throws, after the error has been reported.
        usageReporter.flush();
        if (provider != null) {
            provider.close();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.reportError(t);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void reportUsage(LicenseFeature feature) {
        // Usage of features that are not granted is neither registered with the provider nor
        // counted.
        if (!provider.isFeatureGranted(feature)) {
            return;
        }
        provider.registerListener(feature);
        usageReporter.recordUsage(feature);
    }

    @Override
    public void activateLicenseKey(String licenseKey) {
        runInBackground(() -> {
            dialogs.clearMessage();
            ensureProvider();
            // The provider preference is saved before the key is validated, so it stays set even
            // when the key is rejected below.
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.ZENTITLE);
            });
            LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
            // A key whose format LicenseKeys does not recognise is rejected locally, without any
            // server call.
            if (keyType == null) {
                dialogs.showFailure(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                // SOLRIREL3 keys are first sent to the server, and only the key it returns is
                // installed. SOLRIREL4 keys are installed as given.
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    try {
                        KeyCheckResult keyCheck = serverApi.checkKey(licenseKey);
                        // Only the key returned by the server is installed. Feature states are
                        // refreshed at once instead of waiting for the provider callback.
                        if (keyCheck.isOk()) {
                            try {
                                provider.installKey(keyCheck.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (com.solrirel.account.role.LicenseException ex) {
                                if (ex.isTransientError()) {
                                    // The numeric error code is shown as text, and the retry
                                    // reruns the whole activation, including the server check.
                                    dialogs.showRetryableError("" + ex.getErrorCode(), () -> activateLicenseKey(licenseKey));
                                } else {
                                    ErrorReporter.reportError(ex);
                                    dialogs.showFailure(Translation.UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            switch (keyCheck.getProblem()) {
                                case KEY_EXPIRED:
                                    dialogs.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogs.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialogs.showFailure(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialogs.showFailure(Translation.LicenseDialog_unkown_error);
                                    break;
                                // Covers any problem value not listed above with the same generic
                                // message as UNEXPECTED.
                                default:
                                    dialogs.showFailure(Translation.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (ServerApiException ex) {
                        dialogs.showRetryableError(ex.getRetryMessage(), () -> activateLicenseKey(licenseKey));
                    }
                    break;
                // Trial keys of this type are refused with a dedicated message and are never sent
                // to the server.
                case SOLRIREL3_TRIAL:
                    dialogs.showFailure(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.installKey(licenseKey);
                        updateFeatureStates(true);
                    } catch (com.solrirel.account.role.LicenseException ex) {
                        if (ex.isTransientError()) {
                            String productKey = null;
                            // A product key is passed to the retry dialog only for SOLRIREL4 seat
                            // keys that start with "PRO". For every other key it stays null.
                            if (keyType == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                productKey = licenseKey;
                            }
                            dialogs.showRetryableError("" + ex.getErrorCode(), () -> activateLicenseKey(licenseKey), productKey);
                        } else {
                            // Error codes the exception class already knows are shown without
                            // being sent to the error reporter. Unknown codes are both reported
                            // and shown.
                            if (!com.solrirel.account.role.LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                ErrorReporter.reportError(ex);
                            }
                            dialogs.showFailure(Translation.UNTRANSLATED(ex.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runInBackground(() -> {
            dialogs.clearMessage();
            // The preference is written before the provider is replaced, so a later initialize
            // chooses FloatingLicenseChecker even if installing fails.
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (provider != null) {
                provider.close();
            }
            provider = new FloatingLicenseChecker(this::applyLicense);
            provider.installKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // Returns null until initialize or a provider callback has stored a status.
        return this.licenseInfo;
    }

    /**
     * True only while showDialog is building and showing a new LicenseDialog. In that state
     * applyLicense sends results into that dialog instead of opening another.
     */
    private boolean initializing = false;
    private LicenseDialog dialogs;

    /**
     * Stores the status and refreshes the feature properties. A valid license only closes a dialog
     * that is being shown. An invalid one outside a dialog opens a new dialog, and inside a dialog
     * it picks one message.
     */
    private void applyLicense(LicenseStatus licenseInfo) {
        assert licenseInfo != null;
        this.licenseInfo = licenseInfo;
        final boolean allGranted = licenseInfo != null && licenseInfo.isValid();
        updateFeatureStates(allGranted);
        if (allGranted) {
            if (initializing) {
                dialogs.closeDialog();
            }
            return;
        }
        if (!initializing) {
            showDialog(licenseInfo);
            return;
        }
        // The checks run in order: expired, trial expired, error message, then the generic invalid
        // state. An error with details gets a retryable error; without details it gets either the
        // disabled notice or a plain failure.
        if (licenseInfo.isExpired()) {
            dialogs.showInvalidLicense();
            return;
        }
        if (licenseInfo.isTrialExpired()) {
            dialogs.showKeyExpired();
            return;
        }
        if (licenseInfo.getErrorMessage() != null) {
            if (licenseInfo.hasErrorDetails()) {
                dialogs.showRetryableError(licenseInfo.getErrorMessage(), licenseInfo.getErrorDetails());
            } else {
                if (licenseInfo.isDisabled()) {
                    dialogs.showLicenseDisabled();
                    return;
                }
                dialogs.showFailure(licenseInfo.getErrorMessage());
            }
        } else {
            dialogs.showInvalidLicense();
        }
    }

    /**
     * When granted, each property mirrors the provider's answer for its feature; otherwise all
     * properties are false. Example: a valid license granting only feature A sets A true and every
     * other feature false.
     */
    private void updateFeatureStates(final boolean allGranted) {
        if (allGranted) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                BooleanProperty property = featureProperties.get(feature);
                boolean featureGranted = isFeatureGranted(feature);
                property.set(featureGranted);
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                BooleanProperty property = featureProperties.get(feature);
                property.set(false);
            });
        }
    }

    /**
     * Each call creates a new unpooled thread. Two calls have no ordering guarantee between them.
     */
    private void runInBackground(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void showCurrentDialog() {
        showDialog(licenseInfo);
    }

    @Override
    public void showDialog(LicenseStatus licenseInfo) {
        // Runs on the JavaFX thread. If the license is still invalid after the dialog returns,
        // shutdown ends the process.
        Platform.runLater(() -> {
            this.initializing = true;
            dialogs = new LicenseDialog();
            dialogs.showLicenseStatus(licenseInfo);
            this.initializing = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses since the last flush. A flush happens on the first use recorded more
     * than an hour after the previous flush, and at shutdown; there is no timer.
     */
    private class UsageReporter {

        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent on the ConcurrentHashMap creates each counter only once, even when
            // several threads report the same feature at the same time.
            usageCounts.computeIfAbsent(feature, fl -> new AtomicInteger()).incrementAndGet();
            // 1000 * 60 * 60 is 3,600,000 ms, which is one hour.
            if ((System.currentTimeMillis() - timestamp) > 1000 * 60 * 60) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() <= 15) {
                return;
            }
            // The finally block clears the counts and restarts the hour even when the report
            // fails. Counts from a failed report are therefore dropped, not resent.
            try {
                serverApi.reportUsage(usageCounts);
            } catch (ServerApiException ex) {
                // not relevant
            } finally {
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }
}
