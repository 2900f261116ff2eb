/*
 * Coordinates desktop licensing: it picks a license provider at startup from settings or stored
 * preferences, runs key, email, reset and license-server requests on background threads, and
 * reflects the outcome in per-feature boolean properties and a license dialog. Activation paths
 * call the remote client and, on success, pass the returned key to applyLicenseKey, which branches
 * on key type and hands the key to the current provider. Providers report status back through
 * handleLicenseInfo, which stores it, updates the feature properties and drives the dialog. The
 * provider, the current status and the dialog are shared between background threads and the JavaFX
 * thread. initialize must set a provider before fetchLicenseInfo, hasLicense, resetProvider,
 * reactivateProvider or recordFeatureUse run, since they use it directly.
 */
package com.solrirel.desktop.licensing.core;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.desktop.base.settings.SystemOption.LICENSE_KEY;
import static com.solrirel.desktop.base.settings.SystemOption.LICENSE_SERVER;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.StorageException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class AppMain implements RecordRegistry {

    /**
     * Remote client used for every server call here: key, floating-key, email and request
     * activation, reset, key check and usage reports.
     */
    private ApplicationMain2 apiClient = new ApplicationMain2();
    /**
     * Active provider. ensureProvider, reactivateProvider, resetToNoneProvider and
     * useLicenseServer replace it, and each shuts the old one down first.
     */
    private LicenseResultBuilder provider;
    /**
     * Holds one property per LicenseFeature value, filled in the constructor, so get(f) for any
     * constant finds a property.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status from initialize or handleLicenseInfo; null until one of them has run.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public AppMain() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(com.solrirel.license.LicenseFeature featureEnum) {
        // Returns false while no provider is set, for example after initialize returned early
        // because the environment is disabled.
        return provider != null && provider.isFeatureEnabled(featureEnum);
    }

    @Override
    public final void activateLicenseKey(String habitsKey) {
        // Runs off the calling thread; on success the server-returned key goes to applyLicenseKey,
        // which starts yet another background thread.
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyResponse response = apiClient.activateKey(
                        habitsKey,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showMessage(UNTRANSLATED(response.getMessage()));
                }
            } catch (ZentitleLicenseProvider ex) {
                // The caught exception supplies the retry text; the retry action calls this method
                // again with the same key, starting a fresh background run.
                dialog.showRetry(ex.getRetryMessage(), () -> activateLicenseKey(habitsKey));
            }
        });
    }

    @Override
    public final void activateFloatingKey(String floatingKey) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                KeyResponse response = apiClient.activateFloatingKey(
                        floatingKey,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // Unlike activateLicenseKey, a refused floating key is shown as a notice
                    // rather than a message.
                    dialog.showNotice(UNTRANSLATED(response.getMessage()));
                }
            } catch (ZentitleLicenseProvider ex) {
                dialog.showRetry(ex.getRetryMessage(), () -> activateFloatingKey(floatingKey));
            }
        });
    }

    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                // Sends the key of the stored current status, so currentLicense must already be
                // set; on refusal the email returned by the server is shown with its message.
                var licenseStatus = getLicenseInfo();
                ActivationResponse activationResponse = apiClient.activateEmail(
                        licenseStatus.getKey(),
                        email,
                        AppEnvironment.getInstance().getDeviceId());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showMessageWithEmail(activationResponse.getEmail(), UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (ZentitleLicenseProvider ex) {
                dialog.showRetry(ex.getRetryMessage(), () -> activateWithEmail(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.showProgress();
                var licenseStatus = getLicenseInfo();
                ResetResponse activationResponse = apiClient.resetKey(
                        licenseStatus.getKey(),
                        AppEnvironment.getInstance().getDeviceId());
                // Handles three outcomes. A finished reset applies the returned key, a reset that
                // needs confirmation shows the email with no message, and anything else shows the
                // server message as an error.
                if (activationResponse.isResetDone()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    if (activationResponse.isConfirmReset()) {
                        dialog.showMessageWithEmail(activationResponse.getEmail(),
                                (LocalizedMessage) null);
                    } else {
                        dialog.showError(UNTRANSLATED(activationResponse.getMessage()));
                    }
                }
            } catch (ZentitleLicenseProvider ex) {
                dialog.showRetry(ex.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateWithRequest(com.solrirel.api.server.ActivationRequest r) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                UserResponse userResponse = apiClient.submitActivation(
                        r,
                        AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    // An OK response that carries no key shows the dialog message with a null
                    // argument instead of applying anything.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ZentitleLicenseProvider ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> activateWithRequest(r));
            }
        });
    }

    @Override
    public final void activateWithRequestAsync(com.solrirel.api.server.ActivationRequest r) {
        runAsync(() -> {
            try {
                dialog.showProgress();
                // Follows the same flow as activateWithRequest but uses submitActivationAsync, and
                // an OK response without a key shows a null notice instead of a null message.
                UserResponse userResponse = apiClient.submitActivationAsync(
                        r,
                        AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ZentitleLicenseProvider ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> activateWithRequestAsync(r));
            }
        });
    }

    /**
     * Replaces the provider only when it is not already a LicenseServerProvider, so repeated calls
     * keep and do not restart an existing one.
     */
    private void ensureProvider() {
        if (!(provider instanceof LicenseServerProvider)) {
            if (provider != null) {
                provider.shutdown();
            }
            provider = new LicenseServerProvider(this::handleLicenseInfo);
        }
    }

    @Override
    public final void resetProvider() {
        runAsync(() -> {
            dialog.showProgress();
            // Shuts the provider down before asking it for a fresh license, all on a new
            // background thread.
            provider.shutdown();
            provider.fetchLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        // Runs on the caller's thread, unlike the activation actions.
        return provider.fetchLicense(true);
    }

    @Override
    public boolean hasLicense() {
        return provider.hasLicense();
    }

    @Override
    public void storeCredentials(String key, String value) throws StorageException {
        // Storing and reading settings both force the LicenseServerProvider first, replacing any
        // other provider type.
        ensureProvider();
        provider.storeCredentials(key, value);
    }

    @Override
    public String readSetting(String key) {
        ensureProvider();
        return provider.readSetting(key);
    }

    @Override
    public void reactivateProvider() {
        runAsync(() -> {
            dialog.showProgress();
            // Switches to ApplicationMain3 only when the current provider reports availability as
            // OK; otherwise it shows the message and keeps the provider.
            OperationResult availability = provider.checkAvailability();
            if (availability.isOk()) {
                provider.shutdown();
                provider = new ApplicationMain3(this::handleLicenseInfo);
                // Storing NONE makes a later initialize choose ApplicationMain3 again when neither
                // LICENSE_KEY nor LICENSE_SERVER is set.
                LicenseManager2.getInstance().update(
                        p -> p.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
                // resetProvider starts one more thread, which shuts down and then fetches from the
                // newly created provider.
                resetProvider();
            } else {
                dialog.showPlainError(availability.getMessage());
            }
        });
    }

    @Override
    public void resetToNoneProvider() {
        runAsync(() -> {
            dialog.showProgress();
            if (provider != null) {
                provider.shutdown();
            }
            // Unlike reactivateProvider, this switches without an availability check.
            provider = new ApplicationMain3(this::handleLicenseInfo);
            LicenseManager2.getInstance().update(
                    p -> p.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE));
            resetProvider();
        });
    }

    @Override
    public final BooleanProperty getFeatureProperty(com.solrirel.license.LicenseFeature features) {
        // Returns a property for any LicenseFeature constant, because the constructor filled every
        // entry.
        return featureProperties.get(features);
    }

    @Override
    public void initialize() {
        AppEnvironment injector = AppEnvironment.getInstance();
        // With a disabled environment it returns at once, leaving provider and currentLicense
        // null.
        if (!injector.isEnabled()) {
            return;
        }

        // Precedence is the LICENSE_KEY option, then the LICENSE_SERVER option, then the stored
        // preference; a preference value not listed throws IllegalArgumentException.
        if (LICENSE_KEY.isSet()) {
            provider = new LicenseServerProvider(this::handleLicenseInfo);
        } else if (LICENSE_SERVER.isSet()) {
            provider = new NetworkException(this::handleLicenseInfo);
        } else {
            LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    provider = new NetworkException(this::handleLicenseInfo);
                    break;
                case ZENTITLE:
                    provider = new LicenseServerProvider(this::handleLicenseInfo);
                    break;
                case NONE:
                    provider = new ApplicationMain3(this::handleLicenseInfo);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        // Fetches synchronously on the calling thread, and the result must exist for the expiry
        // check below.
        currentLicense = provider.fetchLicense(false);

        var expiryDate = currentLicense.getExpiryDate();
        // Only a future expiry within seven days counts: expiring in 3 days gives true, while
        // already expired or 10 days away gives false.
        boolean expiresSoon = expiryDate != null
                && expiryDate.isAfter(LocalDateTime.now())
                && expiryDate.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // Limits the reminder to once per 24 hours (86,400,000 ms). If it was last shown 20
            // hours ago, the gap is 72,000,000 ms and no dialog appears.
            if (now - lastNotification > 1000L * 60 * 60 * 24) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance().update(
                        p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration comes last, once a provider and a status exist.
        LicenseServerException.register(this);
    }

    @Override
    public void shutdown() {
        // Sends pending usage counts before the provider shuts down.
        usageTracker.flush();
        if (provider != null) {
            provider.shutdown();
        }
        // The finally block makes System.exit(0) run even when Platform.exit throws; the throwable
        // is reported first.
        try {
            javafx.application.Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUse(com.solrirel.license.LicenseFeature features) {
        if (!provider.isFeatureEnabled(features)) {
            // record only if the feature is enabled
            return;
        }
        // An enabled feature is counted twice over: once by the provider and once by the hourly
        // usage tracker.
        provider.recordFeatureUse(features);
        usageTracker.recordUsage(features);
    }

    @Override
    public void applyLicenseKey(String habitsKey) {
        runAsync(() -> {
            dialog.showProgress();

            // The key-based provider and the ZENTITLE preference are set before the key is
            // checked, so they stay set even if the key turns out invalid.
            ensureProvider();
            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(com.solrirel.diagram.core.LicenseType.ZENTITLE));
            // A null type means the key format is not recognised; it is rejected here without
            // contacting the server.
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(habitsKey);
            if (keyType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (keyType) {
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // These key types are checked with the server first; a connection failure
                        // lands in the outer catch, which offers a retry of the whole method.
                        KeyCheckResult result = apiClient.checkKey(habitsKey);
                        if (result.isOk()) {
                            try {
                                // For SOLRIREL3 keys the provider receives the key returned by the
                                // server check, not the key the user entered.
                                provider.applyKey(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (LicenseException ex) {
                                // Transient provider errors offer a retry with the error code as
                                // text; other errors are reported and their message is shown.
                                if (ex.isTransientError()) {
                                    dialog.showRetry(ex.getErrorCode() + "",
                                            () -> applyLicenseKey(habitsKey));
                                } else {
                                    ErrorReporter.report(ex);
                                    dialog.showError(UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // UNEXPECTED and any problem not listed both show the same
                            // unknown-error text.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultiKeyMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (ZentitleLicenseProvider ex) {
                        dialog.showRetry(ex.getRetryMessage(),
                                () -> applyLicenseKey(habitsKey));
                    }
                    break;
                case SOLRIREL3_TRIAL:
                    // Trial keys of this type are refused locally, with no server call.
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL4_SEAT: // fall-through
                case SOLRIREL4_FLOATING: // fall-through
                case SOLRIREL4_OTHER:
                    try {
                        // These key types go straight to the provider, without a server check.
                        provider.applyKey(habitsKey);
                        updateFeatureStates(true);
                    } catch (LicenseException ex) {
                        if (ex.isTransientError()) {
                            String upgradeKey = null;
                            // Only a SOLRIREL4 seat key starting with "PRO" is passed on as the
                            // upgrade hint. For every other key the hint stays null.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && habitsKey.startsWith("PRO")) {
                                // this is a pro key
                                upgradeKey = habitsKey;
                            }

                            // Example: a SOLRIREL4_SEAT key starting with "PRO" is passed as the
                            // hint, while a SOLRIREL4_FLOATING key with the same prefix passes
                            // null.
                            dialog.showRetryWithHint(ex.getErrorCode() + "",
                                    () -> applyLicenseKey(habitsKey), upgradeKey);
                        } else {
                            // Only error codes outside the known set go to ErrorReporter, but
                            // every non-transient error shows its message.
                            if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                ErrorReporter.report(ex);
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
            dialog.showProgress();
            // The provider type and the server address are stored together in one update, before
            // the old provider is shut down.
            LicenseManager2.getInstance().update(p -> {
                p.setLicenseProvider(com.solrirel.diagram.core.LicenseType.L4J);
                p.setLicenseServer(licenseServer);
            });
            if (provider != null) {
                provider.shutdown();
            }
            provider = new NetworkException(this::handleLicenseInfo);
            provider.applyKey("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        // Returns null before initialize or a provider callback has set a status.
        return currentLicense;
    }

    /**
     * True only while the JavaFX action in showLicenseDialog runs; handleLicenseInfo uses it to
     * choose between opening a new dialog and updating the open one.
     */
    private boolean dialogOpen = false;
    private com.solrirel.license.ui.LicenseDialog dialog;

    private void handleLicenseInfo(LicenseStatus info) {
        assert (info != null);
        this.currentLicense = info;
        // A valid status lets each feature follow the provider; an invalid one turns every feature
        // property off.
        updateFeatureStates(info != null && info.isValid());
        if (info != null && info.isValid()) {
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            // With a dialog open, the message is chosen in order: trial expired, key expired, then
            // an error message shown as detail, warning or plain error, with trial expired as the
            // final fallback.
            if (!dialogOpen) {
                showLicenseDialog(info);
            } else {
                if (info.isTrialExpired()) {
                    dialog.showTrialExpired();
                } else if (info.isKeyExpired()) {
                    dialog.showKeyExpired();
                } else if (info.getErrorMessage() != null) {
                    if (info.hasDetail()) {
                        dialog.showDetailedMessage(info.getErrorMessage(), info.getDetail());
                    } else if (info.isWarning()) {
                        dialog.showWarning();
                    } else {
                        dialog.showError(info.getErrorMessage());
                    }
                } else {
                    dialog.showTrialExpired();
                }
            }
        }
    }

    private void updateFeatureStates(boolean valid) {
        if (valid) {
            // Each property is set from isFeatureEnabled, which asks the current provider.
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(
                    f -> featureProperties.get(f).set(isFeatureEnabled(f)));
        } else {
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(
                    f -> featureProperties.get(f).set(false));
        }
    }

    private void runAsync(Runnable r) {
        // Each call starts a new plain thread that nothing joins, so several actions can run at
        // the same time.
        new Thread(r).start();
    }

    @Override
    public void showCurrentLicense() {
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread; once showStatus returns, a status that is still invalid ends
        // the application through shutdown.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new com.solrirel.license.ui.LicenseDialog();
            dialog.showStatus(status);
            dialogOpen = false;
            if (!getLicenseInfo().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * A tracker for feature usage counts which are reported once an hour has passed.
     */
    private class UsageTracker {

        /**
         * Start of the current reporting window, reset after each flush.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Uses a concurrent map of atomic counters because recordUsage can be reached from several
         * threads.
         */
        private Map<com.solrirel.license.LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(com.solrirel.license.LicenseFeature featureEnum) {
            // Example: two uses of one feature leave its counter at 2. A report is sent only when
            // a use is recorded more than 3,600,000 ms after the window began.
            usageCounts.computeIfAbsent(featureEnum, k -> new AtomicInteger()).incrementAndGet();
            if (System.currentTimeMillis() - timestamp > (1000L * 60 * 60)) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // The finally block clears the counts and restarts the window whether the send
                    // succeeds or fails, even after the return in the catch.
                    apiClient.sendUsage(usageCounts);
                } catch (ZentitleLicenseProvider ex) {
                    // a failed usage report is not reported; the counts are dropped
                    return;
                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

}
