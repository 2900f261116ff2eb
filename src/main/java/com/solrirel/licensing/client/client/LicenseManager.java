/*
 * Coordinates licensing for a JavaFX application. At startup it picks a license provider from
 * config keys or stored preferences, validates the license, and copies the provider's per-feature
 * answers into observable boolean properties. Activation, reset, request and provider-switching
 * calls each run on a new background thread and call LicenseApiClient with the machine id. On
 * success they pass the returned key to applyLicenseKey. Providers report back through
 * onLicenseStateChanged, which stores currentLicense, refreshes the feature properties, and either
 * shows messages in the dialog or opens a new status dialog. The background handlers dereference
 * dialog, so applyLicenseState must have created it first.
 */
package com.solrirel.licensing.client.client;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.StorageException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/** Top-level license handler. */
public final class LicenseManager implements RecordRegistry {

    /**
     * Client for all server calls; the inner UsageTracker also reports its counts through it.
     */
    private LicenseApiClient api = new LicenseApiClient();
    /**
     * Current license backend: null until initialize or ensureProvider assigns it, and replaced
     * after releaseLicense when switching backends. Methods such as getLicenseInfo,
     * hasValidLicense and recordFeatureUse call it directly, so a provider must already be set.
     */
    private LicenseCallback provider;
    /**
     * Holds one property per LicenseFeature, filled in the constructor and never removed, so
     * get(f) in getFeatureProperty and updateFeatureFlags finds an entry for every enum value.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status from initialize or onLicenseStateChanged; getCurrentLicense returns it as is,
     * including null before either has run.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Creates every property up front, each starting false, so callers can bind to them before any
     * license is known.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature f : LicenseFeature.values()) {
            featureProperties.put(f, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false rather than failing when no provider has been chosen yet.
        return provider != null && provider.hasFeature(feature);
    }

    @Override
    public final void activateWithKey(String key) {
        // The server round trip runs off the calling thread. An ok response hands its key to
        // applyLicenseKey, which starts yet another thread for the provider work.
        runInBackground(() -> {
            try {
                dialog.checkThread();
                KeyResponse result = api.checkKey(key, AppEnvironment.currentEnvironment().getMachineId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showInfo(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryableException re) {
                // The retry action calls this method again with the same key, which starts a new
                // background thread on each attempt.
                dialog.showRetry(re.getRetryMessage(), () -> activateWithKey(key));
            }
        });
    }

    @Override
    public final void activateFloatingKey(String key) {
        runInBackground(() -> {
            try {
                dialog.checkThread();
                // Same flow as activateWithKey but against the floating-key endpoint; a rejected
                // key is shown as a warning instead of info.
                KeyResponse result = api.checkFloatingKey(key, AppEnvironment.currentEnvironment().getMachineId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryableException re) {
                dialog.showRetry(re.getRetryMessage(), () -> activateFloatingKey(key));
            }
        });
    }

    @Override
    public final void activateWithServerKey(String key) {
        runInBackground(() -> {
            try {
                dialog.checkThread();
                // Uses the product id of the license already known, so currentLicense must be
                // non-null before this runs.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse result = api.activateServerKey(status.getProductId(), key, AppEnvironment.currentEnvironment().getMachineId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    // A failed server activation shows the email address returned by the server
                    // together with its message.
                    dialog.showEmailMessage(result.getEmail(), Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryableException re) {
                dialog.showRetry(re.getRetryMessage(), () -> activateWithServerKey(key));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runInBackground(() -> {
            try {
                dialog.checkThread();
                LicenseStatus status = getCurrentLicense();
                ResetResponse result = api.resetActivation(status.getProductId(), AppEnvironment.currentEnvironment().getMachineId());
                // The reset has three outcomes. If done, the new key is applied. If confirmation
                // is needed, the email is shown with no message. Anything else shows the server's
                // error text.
                if (result.isResetDone()) {
                    applyLicenseKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    dialog.showEmailMessage(result.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Messages.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryableException re) {
                // The retry re-runs the whole reset, reading the product id again from
                // currentLicense.
                dialog.showRetry(re.getRetryMessage(), this::resetLicense);
            }
        });
    }

    @Override
    public final void checkLicenseRequest(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialog.checkThread();
                UserResponse response = api.checkLicense(request, AppEnvironment.currentEnvironment().getMachineId());
                if (response.isOk()) {
                    // An ok response may carry no key; then an info dialog with a null message is
                    // shown and nothing is applied.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableException re) {
                dialog.showRetry(re.getRetryMessage(), () -> checkLicenseRequest(request));
            }
        });
    }

    @Override
    public final void checkFloatingRequest(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialog.checkThread();
                // Mirrors checkLicenseRequest against the floating endpoint, using a warning
                // instead of info when no key comes back.
                UserResponse response = api.checkFloatingLicense(request, AppEnvironment.currentEnvironment().getMachineId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (RetryableException re) {
                dialog.showRetry(re.getRetryMessage(), () -> checkFloatingRequest(request));
            }
        });
    }

    /**
     * Switches to a ZentitleProvider unless one is already active, releasing any previous provider
     * first. storeLicense, queryProvider and applyLicenseKey call it before using provider.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new ZentitleProvider(this::onLicenseStateChanged);
        }
    }

    @Override
    public final void resetProvider() {
        runInBackground(() -> {
            dialog.checkThread();
            // Releases the current license and validates again with false, the same flag
            // initialize uses, unlike getLicenseInfo.
            provider.releaseLicense();
            provider.validateLicense(false);
        });
    }

    @Override
    public final LicenseStatus getLicenseInfo() {
        // Validates anew with true on each call instead of returning the cached currentLicense.
        return provider.validateLicense(true);
    }

    @Override
    public boolean hasValidLicense() {
        // The answer comes from the provider's floating-support flag, not from currentLicense.
        return provider.isFloatingSupported();
    }

    @Override
    public void storeLicense(String key, String data) throws StorageException {
        ensureProvider();
        provider.storeValue(key, data);
    }

    @Override
    public String queryProvider(String data) {
        ensureProvider();
        return provider.decrypt(data);
    }

    @Override
    public void disableLicenseServer() {
        runInBackground(() -> {
            dialog.checkThread();
            // The provider is replaced only when the release request succeeds; otherwise the
            // current provider stays and the result message is shown.
            OperationResult result = provider.releaseAndRespond();
            if (result.isOk()) {
                provider.releaseLicense();
                provider = new NoneProvider(this::onLicenseStateChanged);
                // Persists NONE so that a later initialize without config keys picks NoneProvider
                // through the preferences switch.
                LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
                // resetProvider starts one more background thread to release and revalidate the
                // new NoneProvider.
                resetProvider();
            } else {
                dialog.showResultMessage(result.getMessage());
            }
        });
    }

    @Override
    public void useNoLicenseProvider() {
        runInBackground(() -> {
            dialog.checkThread();
            if (provider != null) {
                provider.releaseLicense();
            }
            // Unlike disableLicenseServer, the switch happens without any server request or
            // success check.
            provider = new NoneProvider(this::onLicenseStateChanged);
            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
            resetProvider();
        });
    }

    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature f) {
        return featureProperties.get(f);
    }

    @Override
    public void initialize() {
        // When licensing is disabled, provider stays null, currentLicense is not set and the
        // manager is not registered.
        if (!AppEnvironment.currentEnvironment().isLicensingEnabled()) {
            return;
        }
        // Precedence: a LICENSE_KEY config value wins over LICENSE_SERVER, and both win over the
        // stored preference.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::onLicenseStateChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseStateChanged);
                    break;
                case NONE:
                    provider = new NoneProvider(this::onLicenseStateChanged);
                    break;
                default:
                    // Any other stored provider type aborts initialization before validation.
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = provider.validateLicense(false);
        LocalDateTime expiryDate = currentLicense.getExpiryDate();
        // For example, an expiry 3 days ahead is after now and before now plus 7 days, so it
        // counts. An expiry already past, or 10 days out, does not. A null expiry never counts.
        boolean expiresSoon = expiryDate != null && expiryDate.isAfter(LocalDateTime.now()) && expiryDate.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long lastShown = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms, so the warning waits a full day between showings. If
            // it was last shown 20 hours ago, the gap is 72,000,000 and nothing is shown.
            if (now - lastShown > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration happens only after validation and any expiry warning have finished.
        LicenseRegistry.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are flushed first, then the license is released, and only then is
        // JavaFX stopped.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            // The JVM exits with status 0 whether or not Platform.exit throws.
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // Features the provider reports as unavailable return here. Only available features reach
        // onFeatureDenied and get counted.
        if (!provider.hasFeature(feature)) {
            return;
        }
        provider.onFeatureDenied(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        // All key handling runs on a background thread and uses dialog for every outcome.
        runInBackground(() -> {
            dialog.checkThread();
            ensureProvider();
            // The ZENTITLE preference is saved before the key type is checked, so it stays saved
            // even when the key is then rejected.
            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(key);
            // A key that fromKey cannot classify stops here with an invalid-key error.
            if (type == null) {
                dialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (type) {
                case SOLRIREL3_TRIAL:
                    // SolriRel 3 trial keys are always rejected.
                    dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // SolriRel 3 keys are first checked by the server; the license key it
                        // returns is what gets passed to the provider.
                        KeyCheckResult result = api.checkKeyStatus(key);
                        if (result.isOk()) {
                            try {
                                provider.onServerError(result.getLicenseKey());
                                updateFeatureFlags(true);
                            } catch (LicenseException le) {
                                if (le.isTransientError()) {
                                    // A transient error offers a retry labelled with the numeric
                                    // error code. Any other error is reported and its message
                                    // shown.
                                    dialog.showRetry(le.getErrorCode() + "", () -> applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(le);
                                    dialog.showError(Messages.UNTRANSLATED(le.getMessage()));
                                }
                            }
                        } else {
                            // Each known problem maps to its own dialog. UNEXPECTED and any
                            // unlisted problem share the unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (RetryableException re) {
                        // Network-level retryable failures re-run the whole method, including the
                        // server check, with the same key.
                        dialog.showRetry(re.getRetryMessage(), () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // SolriRel 4 keys go straight to the provider without a server check.
                        provider.onServerError(key);
                        updateFeatureFlags(true);
                    } catch (LicenseException le) {
                        if (le.isTransientError()) {
                            String migrationHint = null;
                            // A migration hint is offered only for SOLRIREL4_SEAT keys starting
                            // with "PRO"; otherwise the hint stays null.
                            if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                migrationHint = key;
                            }
                            dialog.showRetryWithHint(le.getErrorCode() + "", () -> applyLicenseKey(key), migrationHint);
                        } else {
                            // Only error codes outside knownErrorCodes go to ErrorReporter; the
                            // message is shown in either case.
                            if (!LicenseException.knownErrorCodes.contains(le.getErrorCode())) {
                                ErrorReporter.report(le);
                            }
                            dialog.showError(Messages.UNTRANSLATED(le.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String serverUrl) {
        runInBackground(() -> {
            dialog.checkThread();
            // Provider type and server URL are stored together in a single preferences update.
            LicenseManager2.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(serverUrl);
            });
            if (provider != null) {
                provider.releaseLicense();
            }
            // The old provider is released before the floating checker replaces it.
            provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
            // The new checker is given an empty string as its key.
            provider.onServerError("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while applyLicenseState builds and fills a new dialog on the FX thread.
     * onLicenseStateChanged uses it to choose between showing the reason in that dialog and
     * opening a fresh one.
     */
    private boolean initializing = false;
    private LicenseDialog dialog;

    /**
     * Callback handed to every provider. It records the status, updates the feature properties,
     * and then decides how to show the result based on validity and the initializing flag.
     */
    private void onLicenseStateChanged(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        // An invalid or null status turns every feature property false.
        updateFeatureFlags(status != null && status.isValid());

        if (status != null && status.isValid()) {
            // A valid status shows the active notice only during dialog setup; otherwise it
            // updates silently.
            if (initializing) {
                dialog.showLicenseActive();
            }
        } else {
            // Outside dialog setup, an invalid status opens a fresh status dialog. During setup
            // the reason is shown in the current dialog, checked in order: unlicensed, expired,
            // error message, then plain no-license.
            if (!initializing) {
                applyLicenseState(status);
            } else if (status.isUnlicensed()) {
                dialog.showNoLicense();
            } else if (status.isExpired()) {
                dialog.showExpired();
            } else if (status.getErrorMessage() != null) {
                // Among error messages, retryable ones come first, then upgrade notices, then
                // plain errors.
                if (status.isRetryable()) {
                    dialog.showRetry(status.getErrorMessage(), status.getRetryHint());
                } else if (status.isUpgradeRequired()) {
                    dialog.showUpgradeNotice();
                } else {
                    dialog.showError(status.getErrorMessage());
                }
            } else {
                dialog.showNoLicense();
            }
        }
    }

    /**
     * With a license, each property takes the provider's answer from isFeatureEnabled; without
     * one, all are forced false.
     */
    private void updateFeatureFlags(boolean hasLicense) {
        if (hasLicense) {
            Arrays.stream(LicenseFeature.values())
                .forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
        } else {
            Arrays.stream(LicenseFeature.values())
                .forEach(f -> featureProperties.get(f).set(false));
        }
    }

    /**
     * Each call starts its own new thread, so concurrent calls have no set order between them.
     */
    private void runInBackground(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Counts feature uses and sends them to the server about hourly, and again at shutdown.
     */
    private class UsageTracker {
        /**
         * Start of the current reporting window, reset after each flush attempt.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Concurrent map with atomic counters, so recordUsage can run from several threads.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // 60*60*1000 is 3,600,000 ms. A use recorded more than an hour after the last flush
            // triggers a report on the recording thread.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            // Reporting only goes ahead when CERT is longer than 15 characters; otherwise counts
            // keep growing and the window is not reset.
            if (CERT.length() <= 15) {
                return;
            }
            try {
                api.reportUsage(usageCounts);
            } catch (RetryableException e) {
                // Reporting failures are ignored; the counts are cleared anyway.
            } finally {
                usageCounts.clear();
                // The next hourly window is measured from this attempt, whether or not it
                // succeeded.
                timestamp = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void showCurrentLicense() {
        // Reopens the status dialog for the cached status. If that status is not valid, the
        // application shuts down.
        applyLicenseState(currentLicense);
    }

    @Override
    public void applyLicenseState(LicenseStatus licenseStatus) {
        // Runs on the FX thread, and a new dialog replaces any earlier one on each call.
        Platform.runLater(() -> {
            initializing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(licenseStatus);
            initializing = false;
            // After showStatus returns, an invalid current license shuts the application down.
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * PEM text whose only use in this code is the length check in UsageTracker.flush.
     */
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
        + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
        + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
        + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
        + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
        + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
        + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
        + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
        + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
        + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
        + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
        + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
        + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
        + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
        + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
        + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
        + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
        + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
        + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
        + "-----END CERTIFICATE-----\n";
}
