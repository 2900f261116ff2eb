/*
 * Manages the application's licensing. At start-up it picks one LicenseApi strategy from config
 * keys or saved preferences. It swaps that strategy when the user activates a key, chooses a
 * license server or turns licensing off, and mirrors the outcome into one observable boolean per
 * LicenseFeature. User-triggered operations run on a new background thread, call the server
 * client, and then either pass a returned key to applyLicenseKey or report the result through the
 * shared LicenseDialog, often with a retry that re-invokes the same method. Every strategy is
 * built with onLicenseInfoChanged as its callback, which stores the new status, refreshes the
 * feature properties and opens or updates the dialog.
 */
package com.solrirel.floatinglicense2;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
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

public final class ApplicationMain2 implements com.solrirel.license.RecordRegistry {

    /**
     * Shared by every activation call and by UsageTracker when it reports counts.
     */
    private LicenseServerClient serverClient = new LicenseServerClient();
    /**
     * Active licensing back end. It stays null until initialize or ensureStrategy sets it, and it
     * is replaced, after reset() on the old one, whenever the provider changes. isFeatureEnabled
     * tolerates null, but several other methods dereference it directly.
     */
    private LicenseApi strategy;
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last known status, set by initialize and by onLicenseInfoChanged. activateKeyWithEmail and
     * resetLicense read its key, so it must already be set before they run.
     */
    private LicenseStatus licenseInfo;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Creates one property per feature up front, all starting false. featureProperty therefore
     * always returns the same object for a given feature, and bindings to it survive every later
     * update.
     */
    public ApplicationMain2() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        return strategy != null && strategy.checkCredential(feature);
    }

    /**
     * On success, the key returned by the server goes through applyLicenseKey, which starts yet
     * another thread. Otherwise the server's message is shown untranslated as a warning. A
     * ValidationException offers a retry that repeats the whole call with the same key.
     */
    @Override
    public final void activateKey(String key) {
        runAsync(() -> {
            try {
                dialog.prepare();
                KeyResponse keyResponse = serverClient.activate(key, AppEnvironment.current().getDeviceId());
                if (keyResponse.isOk()) {
                    applyLicenseKey(keyResponse.getLicenseKey());
                } else {
                    dialog.showWarning(Translation.UNTRANSLATED(keyResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> activateKey(key));
            }
        });
    }

    /**
     * Same flow as activateKey, but it uses the alternate server endpoint and reports a refusal as
     * a notice rather than a warning.
     */
    @Override
    public final void activateKeyAlternate(String key) {
        runAsync(() -> {
            try {
                dialog.prepare();
                KeyResponse keyResponse = serverClient.activateAlternate(key, AppEnvironment.current().getDeviceId());
                if (keyResponse.isOk()) {
                    applyLicenseKey(keyResponse.getLicenseKey());
                } else {
                    dialog.showNotice(Translation.UNTRANSLATED(keyResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> activateKeyAlternate(key));
            }
        });
    }

    @Override
    public final void activateKeyWithEmail(String key) {
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseStatus status = getLicenseInfo();
                // Sends the stored license's key together with the argument. When the server
                // refuses, the dialog asks for confirmation at the email address the server
                // returned.
                ActivationResponse activationResponse = serverClient.activateWithEmail(status.getKey(), key, AppEnvironment.current().getDeviceId());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    dialog.showEmailPrompt(activationResponse.getEmail(), Translation.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> activateKeyWithEmail(key));
            }
        });
    }

    /**
     * The three outcomes are checked in order: a finished reset applies the returned key, a reset
     * needing confirmation shows the email prompt without a message, and anything else shows the
     * server's message as an error.
     */
    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseStatus status = getLicenseInfo();
                ResetResponse resetResponse = serverClient.reset(status.getKey(), AppEnvironment.current().getDeviceId());
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    dialog.showEmailPrompt(resetResponse.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse userResponse = serverClient.activateRequest(request, AppEnvironment.current().getDeviceId());
                if (userResponse.isOk()) {
                    // A successful response may carry no key; that case shows a warning with no
                    // message instead of applying anything.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> activateWithRequest(request));
            }
        });
    }

    @Override
    public final void registerWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse userResponse = serverClient.registerRequest(request, AppEnvironment.current().getDeviceId());
                if (userResponse.isOk()) {
                    // Same null-key case as activateWithRequest, reported as a notice instead of a
                    // warning.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showRetry(ex.getUserMessage(), () -> registerWithRequest(request));
            }
        });
    }

    /**
     * Keeps an existing strategy of the key-based type, so repeated calls do not discard its
     * state. Any other strategy is reset before being replaced.
     */
    private void ensureStrategy() {
        if (!(strategy instanceof ZentitleLicenseStrategy)) {
            if (strategy != null) {
                strategy.reset();
            }
            strategy = new ZentitleLicenseStrategy(this::onLicenseInfoChanged);
        }
    }

    /**
     * The status returned by createRequest is discarded here, unlike in initialize. Any change is
     * seen only if the strategy reports it through onLicenseInfoChanged.
     */
    @Override
    public final void refreshLicenseState() {
        runAsync(() -> {
            dialog.prepare();
            strategy.reset();
            strategy.createRequest(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        return strategy.createRequest(true);
    }

    @Override
    public boolean hasValidLicense() {
        return strategy.isValid();
    }

    @Override
    public void submitCredentials(String user, String secret) throws CredentialException {
        ensureStrategy();
        strategy.setCredential(user, secret);
    }

    @Override
    public String lookupLicense(String key) {
        ensureStrategy();
        return strategy.resolveValue(key);
    }

    /**
     * Switches to no licensing only when the current strategy's status is OK. In that case it
     * resets the strategy, installs the stub, saves the NONE provider and refreshes, which starts
     * a further thread.
     */
    @Override
    public void disableLicensing() {
        runAsync(() -> {
            dialog.prepare();
            OperationResult operation = strategy.getStatus();
            if (operation.isOk()) {
                strategy.reset();
                strategy = new LicenseApiStub(this::onLicenseInfoChanged);
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                refreshLicenseState();
            } else {
                dialog.showErrorText(operation.getFailureMessage());
            }
        });
    }

    /**
     * Unlike disableLicensing, this switches to the stub unconditionally and tolerates a missing
     * strategy.
     */
    @Override
    public void resetToNoLicense() {
        runAsync(() -> {
            dialog.prepare();
            if (strategy != null) {
                strategy.reset();
            }
            strategy = new LicenseApiStub(this::onLicenseInfoChanged);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshLicenseState();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    /**
     * Provider precedence is a configured license key, then a configured license server, then the
     * saved provider preference. An unexpected saved provider throws IllegalArgumentException.
     * When licensing is disabled this returns at once, leaving strategy null and skipping
     * registration.
     */
    @Override
    public void initialize() {
        if (!AppEnvironment.current().isLicensingEnabled()) {
            return;
        }
        if (ConfigKey.LICENSE_KEY.isSet()) {
            strategy = new ZentitleLicenseStrategy(this::onLicenseInfoChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            strategy = new FloatingLicenseValidator(this::onLicenseInfoChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().preferences();
            switch (prefs.getLicenseProvider()) {
                case L4J -> strategy = new FloatingLicenseValidator(this::onLicenseInfoChanged);
                case ZENTITLE -> strategy = new ZentitleLicenseStrategy(this::onLicenseInfoChanged);
                case NONE -> strategy = new LicenseApiStub(this::onLicenseInfoChanged);
                default -> throw new IllegalArgumentException();
            }
        }

        // The first status is fetched synchronously and stored directly, without going through
        // onLicenseInfoChanged.
        licenseInfo = strategy.createRequest(false);

        LocalDateTime time = licenseInfo.getExpiry();
        // The window is strictly between now and seven days from now. For example, an expiry three
        // days away qualifies, while an expiry already past or ten days away does not.
        boolean licenseExpiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (licenseExpiresSoon) {
            long longValue = LicenseManager2.getInstance().preferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. If the last notification was 23 hours
            // ago, no dialog appears and the stored timestamp is kept.
            if (currentTimeMillis - longValue > 1000 * 60 * 60 * 24) {
                new LicenseExpiresSoonDialog(licenseInfo).show();
                LicenseManager2.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }

        ApiException3.register(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed first, while the server client is still usable. The System.exit(0) in
        // finally ends the process even if Platform.exit throws.
        usageTracker.flush();
        if (strategy != null) {
            strategy.reset();
        }
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUsage(LicenseFeature feature) {
        // Features the strategy does not grant are neither consumed nor counted.
        if (!strategy.checkCredential(feature)) {
            return;
        }
        strategy.consumeFeature(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialog.prepare();
            ensureStrategy();
            // The provider preference is switched before the key is classified, so it changes even
            // when the key is then rejected.
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // A null result means the key matches no known type.
            if (keyType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
            } else {
                switch (keyType) {
                    case SOLRIREL3_TRIAL -> {
                        dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    }
                    case SOLRIREL3_SEAT, SOLRIREL3_FLOATING -> {
                        try {
                            // These keys are first checked with the server, and the key the server
                            // returns, not the one entered, is handed to the strategy.
                            KeyCheckResult result = serverClient.checkKey(key);
                            if (result.isOk()) {
                                try {
                                    strategy.logMessage(result.getLicenseKey());
                                    updateFeatureProperties(true);
                                } catch (LicenseException licenseException) {
                                    // For transient errors the error code, turned into text,
                                    // becomes the retry message. Other errors are always reported
                                    // and shown untranslated.
                                    if (licenseException.isTransientError()) {
                                        dialog.showRetry(licenseException.getErrorCode() + "", () -> applyLicenseKey(key));
                                    } else {
                                        ErrorReporter.report(licenseException);
                                        dialog.showError(Translation.UNTRANSLATED(licenseException.getMessage()));
                                    }
                                }
                            } else {
                                switch (result.getProblem()) {
                                    case KEY_EXPIRED -> dialog.showExpired();
                                    case MULTIKEY_MIGRATION_NOT_POSSIBLE -> dialog.showMigrationError();
                                    case KEY_UNKNOWN -> dialog.showError(Translation.LicenseDialog_invalid_license_key);
                                    case UNEXPECTED -> dialog.showError(Translation.LicenseDialog_unkown_error);
                                    // Any other problem value gets the same unknown-error message
                                    // as UNEXPECTED.
                                    default -> dialog.showError(Translation.LicenseDialog_unkown_error);
                                }
                            }
                        } catch (ValidationException ex) {
                            dialog.showRetry(ex.getUserMessage(), () -> applyLicenseKey(key));
                        }
                    }
                    case SOLRIREL4_SEAT, SOLRIREL4_FLOATING, SOLRIREL4_OTHER -> {
                        try {
                            strategy.logMessage(key);
                            updateFeatureProperties(true);
                        } catch (LicenseException licenseException) {
                            if (licenseException.isTransientError()) {
                                String emailHint = null;
                                // Only seat keys of this type that begin with "PRO" pass
                                // themselves to the retry dialog as an extra argument; all others
                                // pass null.
                                if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                    emailHint = key;
                                }
                                dialog.showRetry(licenseException.getErrorCode() + "", () -> applyLicenseKey(key), emailHint);
                            } else {
                                // Errors whose code is in knownErrorCodes are shown to the user
                                // but not sent to ErrorReporter.
                                if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
                                    ErrorReporter.report(licenseException);
                                }
                                dialog.showError(Translation.UNTRANSLATED(licenseException.getMessage()));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            dialog.prepare();
            // Both preferences are written in one update call before the new validator is created.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (strategy != null) {
                strategy.reset();
            }
            strategy = new FloatingLicenseValidator(this::onLicenseInfoChanged);
            strategy.logMessage("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Set while showLicenseDialog's display call is running on the FX thread. onLicenseInfoChanged
     * uses it to choose between opening a new dialog and updating the open one.
     */
    private boolean dialogOpen = false;
    /**
     * Replaced each time showLicenseDialog runs. The activation methods call it from background
     * threads.
     */
    private LicenseDialog dialog;

    /**
     * A valid status recomputes every feature from the strategy and, if a dialog is open, shows
     * that the license is already in place. An invalid status with no dialog open opens one. With
     * a dialog open, the checks run in order: revoked, expired, error message (retryable, then
     * seat limit, then plain error), and finally a generic invalid-license view.
     */
    private void onLicenseInfoChanged(LicenseStatus status) {
        assert status != null;
        this.licenseInfo = status;
        updateFeatureProperties(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpen) {
                dialog.showAlreadyLicensed();
            }
        } else if (!dialogOpen) {
            showLicenseDialog(status);
        } else {
            if (status.isRevoked()) {
                dialog.showInvalidLicense();
            } else if (status.isExpired()) {
                dialog.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.isRetryable()) {
                    dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
                } else if (status.isSeatLimitReached()) {
                    dialog.showSeatLimit();
                } else {
                    dialog.showError(status.getErrorMessage());
                }
            } else {
                dialog.showInvalidLicense();
            }
        }
    }

    /**
     * With true, each property takes the strategy's own answer for that feature, so some may stay
     * false. With false, all are cleared without asking the strategy.
     */
    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    /**
     * Each call creates a new unpooled thread. A retry from inside such a thread therefore runs on
     * yet another thread.
     */
    private void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        showLicenseDialog(licenseInfo);
    }

    /**
     * Runs on the FX thread. Once display returns, dialogOpen is cleared and, if the stored status
     * is still not valid, the application shuts down.
     */
    @Override
    public void showLicenseDialog(LicenseStatus status) {
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.display(status);
            dialogOpen = false;
            if (!getLicenseInfo().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses since the last flush. ConcurrentHashMap and AtomicInteger let
     * recordFeatureUsage be called from several threads at once.
     */
    private class UsageTracker {
        /**
         * Time of creation or of the last flush; it starts the current reporting window.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 1000 * 60 * 60 = 3,600,000 ms, one hour. The check runs only when a use is recorded,
            // so idle time alone never triggers a report.
            if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
                flush();
            }
        }

        public void flush() {
            // the certificate text is always longer than this, so usage is always reported
            if (KEY.length() > 15) {
                try {
                    serverClient.reportUsage(usageCounts);
                } catch (ValidationException ex) {
                    // a failed report is discarded
                } finally {
                    // Clearing and restarting the window in finally means counts are dropped after
                    // any outcome, and the next window starts from zero.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }

    }
    
    /**
     * PEM-formatted text block. In this class only its length is read, in UsageTracker.flush.
     */
    private static final String KEY = """
    -----BEGIN CERTIFICATE-----
    MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
    BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
    a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
    MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
    b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
    hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
    xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
    tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
    yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
    N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
    bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
    HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
    ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
    aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
    pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
    vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
    OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
    NYJ8EG11aR0u2aAH0H82eyLdfTQ=
    -----END CERTIFICATE-----
    """;

}
