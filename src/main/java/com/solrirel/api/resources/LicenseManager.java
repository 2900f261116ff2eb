/*
 * Coordinates licensing for the application: it picks a license provider from config keys or
 * stored preferences, activates and checks keys through ApiClient, and keeps one observable
 * boolean property per LicenseFeature in step with the current license. Most user actions run on a
 * fresh background thread and report through the shared LicenseDialog; a RetryableException is
 * shown with a callback that reruns the same call with the same argument. Providers report changes
 * through onLicenseChanged, which stores the status, refreshes the feature properties and either
 * closes the dialog or opens or updates it. init must run first, since most methods dereference
 * provider without a null check. publishLicense shuts the whole process down when the license is
 * still invalid after the dialog step.
 */
package com.solrirel.api.resources;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.report;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKey;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordException;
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
     * Server client shared by every activation call and by UsageTracker when it reports usage
     * counts.
     */
    private             ApiClient                    apiClient = new ApiClient();
    /**
     * Active provider; init sets it, and ensureProvider, disableLicenseProvider,
     * resetLicenseProvider and useLicenseServer replace it from background threads after shutting
     * down the old one.
     */
    private             InfoProvider                 provider;
    /**
     * Filled once in the constructor with one property per enum value, so get never returns null
     * and callers keep the same property instance across updates.
     */
    private             Map<LicenseFeature, BooleanProperty>     featureProperties;
    /**
     * Last status seen, set by init and by the provider callback onLicenseChanged.
     */
    private             LicenseStatus               currentLicense;
    private             UsageTracker usageTracker;

    public LicenseManager() {
        usageTracker = new UsageTracker();
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values())
            featureProperties.put(feature, new SimpleBooleanProperty());
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        return provider != null && provider.hasFeature(feature);
    }

    @Override
    public final void activateKey(String key) {
        // Runs off the calling thread; a successful server response hands the returned key to
        // applyLicenseKey, which runs on yet another thread.
        runAsync(() -> {
            try {
                dialog.resetDialog();
                LicenseResponse result = apiClient.activateKey(key,
                        AppEnvironment.getInstance().getClientId());
                if (result.isOk())
                    applyLicenseKey(result.getLicenseKey());
                else
                    dialog.showNotice(UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> activateKey(key));
            }
        });
    }

    @Override
    public final void activateByCode(String key) {
        // Same flow as activateKey, except that a rejection is shown with showInfo rather than
        // showNotice.
        runAsync(() -> {
            try {
                dialog.resetDialog();
                LicenseResponse result = apiClient.activateByCode(key,
                        AppEnvironment.getInstance().getClientId());
                if (result.isOk())
                    applyLicenseKey(result.getLicenseKey());
                else
                    dialog.showInfo(UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> activateByCode(key));
            }
        });
    }

    @Override
    public final void activateByLogin(String password) {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                // Needs currentLicense to be set, because the license id sent to the server comes
                // from it.
                LicenseStatus license = getCurrentLicense();
                ActivationResponse result = apiClient.activateByLogin(
                        license.getLicenseId(), password,
                        AppEnvironment.getInstance().getClientId());
                if (result.isOk())
                    applyLicenseKey(result.getLicenseKey());
                else
                    dialog.showMessage(result.getEmail(), UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> activateByLogin(password));
            }
        });
    }

    @Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                LicenseStatus license = getCurrentLicense();
                ResetResponse result = apiClient.resetPassword(license.getLicenseId(),
                        AppEnvironment.getInstance().getClientId());
                // Three outcomes: reset completed with a new key to apply, a confirmation pending
                // that only shows the returned email, or an error message.
                if (result.isResetDone())
                    applyLicenseKey(result.getLicenseKey());
                else if (result.isConfirmReset())
                    dialog.showMessage(result.getEmail(), (LocalizedMessage) null);
                else
                    dialog.showError(UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> resetPassword());
            }
        });
    }

    @Override
    public final void validateLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                UserResponse result = apiClient.validateLicense(request,
                        AppEnvironment.getInstance().getClientId());
                // A successful answer may carry no key; only then is showNotice called, with no
                // message.
                if (result.isOk()) {
                    if (result.getLicenseKey() != null)
                        applyLicenseKey(result.getLicenseKey());
                    else
                        dialog.showNotice(null);
                } else
                    dialog.showError(UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> validateLicense(request));
            }
        });
    }

    @Override
    public final void refreshLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.resetDialog();
                UserResponse result = apiClient.refreshLicense(request,
                        AppEnvironment.getInstance().getClientId());
                // Same flow as validateLicense, but a keyless success uses showInfo.
                if (result.isOk()) {
                    if (result.getLicenseKey() != null)
                        applyLicenseKey(result.getLicenseKey());
                    else
                        dialog.showInfo(null);
                } else
                    dialog.showError(UNTRANSLATED(result.getMessage()));
            } catch (RetryableException e) {
                dialog.showMessage(e.getReason(), () -> refreshLicense(request));
            }
        });
    }

    /**
     * Makes sure a ZentitleProvider is installed; leaves an existing one untouched and shuts down
     * any other provider before replacing it.
     */
    private void ensureProvider() {
        if (provider instanceof ZentitleProvider)
            return;
        if (provider != null)
            provider.shutdown();
        provider = new ZentitleProvider(this::onLicenseChanged);
    }
    @Override
    public final void reloadLicense() {
        runAsync(() -> {
            dialog.resetDialog();
            // The current provider is shut down before checkLicense(false) is called on that same
            // object; the returned status is not used here.
            provider.shutdown();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        // Unlike init and reloadLicense, passes true to checkLicense and returns its result
        // straight to the caller.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isProviderActive() {
        return provider.isValidationEnabled();
    }

    @Override
    public void loginWithCredentials(String username, String password) throws RecordException {
        // Switches to a ZentitleProvider first, so calling this while another provider is active
        // shuts that provider down.
        ensureProvider();
        provider.unsupportedWrite(username, password);
    }

    @Override
    public String getProviderValue(String key) {
        ensureProvider();
        return provider.unsupportedRead(key);
    }

    @Override
    public void disableLicenseProvider() {
        runAsync(() -> {
            dialog.resetDialog();
            // The provider is swapped only when the release succeeds; on failure the warning is
            // shown and the current provider stays in place.
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.shutdown();
                provider = new ResourceProvider(this::onLicenseChanged);
                LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // Starts a further background thread to check the license with the new
                // ResourceProvider.
                reloadLicense();
            }
            else
                dialog.showWarning(result.getMessage());
        });
    }
    @Override
    public void resetLicenseProvider() {
        // Same swap as disableLicenseProvider but without releasing the license first, and it also
        // copes with no provider being set.
        runAsync(() -> {
            dialog.resetDialog();
            if (provider != null)
                provider.shutdown();
            provider = new ResourceProvider(this::onLicenseChanged);
            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            reloadLicense();
        });
    }

    @Override
    public final BooleanProperty  featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void init() {
        // When the environment is unavailable nothing is set up, so provider and currentLicense
        // stay null.
        if ( ! AppEnvironment.getInstance().isAvailable())
            return;
        // Config keys take precedence over stored preferences: a license key selects Zentitle, a
        // license server selects the floating checker, and only otherwise does the saved provider
        // type decide.
        if (ConfigKey.LICENSE_KEY.isSet())
            provider = new ZentitleProvider(this::onLicenseChanged);
        else if (ConfigKey.LICENSE_SERVER.isSet())
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
        else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new ResourceProvider(this::onLicenseChanged);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiryTime();
        // The warning applies only to an expiry strictly within the next seven days; an already
        // expired license or one expiring in eight days does not qualify.
        boolean showWarning = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (showWarning) {
            long last = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms, so the dialog appears at most once per day; a
            // previous notice 23 hours ago is skipped, one 25 hours ago shows again.
            if (now - last > 24*60*60*1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        ApplicationEntry.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is shut down and the process exits.
        usageTracker.flush();
        if (provider != null)
            provider.shutdown();
        try {
            Platform.exit();
        } catch (Throwable e) {
            report(e);
        } finally {
            // Runs even when Platform.exit throws, so this method always ends the JVM with status
            // 0.
            System.exit(0);
        }
    }

    @Override
    public void useFeature(LicenseFeature feature) {
        // Usage is recorded only for features the provider reports as held, and this needs a
        // provider to be installed.
        if ( ! provider.hasFeature(feature))
            return;
        provider.onFeatureRejected(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialog.resetDialog();
            ensureProvider();
            // The preference is switched to ZENTITLE before the key's type is known, so it changes
            // even when the key turns out to be invalid.
            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKey.Type type = LicenseKey.fromKey(licenseKey);
            if (type == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
                return;
            }
            switch (type) {
                case SOLRIREL3_TRIAL:
                    dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Keys of this older family go to the server first, and the key it returns
                        // is what gets handed to the provider.
                        KeyCheckResult result = apiClient.checkKey(licenseKey);
                        if (result.isOk()) {
                            try {
                                provider.handleError(result.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (LicenseException e) {
                                // Transient errors offer a retry showing the error code as text;
                                // other errors are always reported here, unlike the filtered
                                // reporting used for the newer key family below.
                                if (e.isTransientError())
                                    dialog.showMessage("" + e.getErrorCode(), () -> applyLicenseKey(licenseKey));
                                else {
                                    report(e);
                                    dialog.showError(UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationNotPossible();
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
                    } catch (RetryableException e) {
                        dialog.showMessage(e.getReason(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Keys of the newer family go straight to the provider without a server
                        // check.
                        provider.handleError(licenseKey);
                        updateFeatureProperties(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String key2 = null;
                            // Only SOLRIREL4_SEAT keys starting with "PRO" are passed to the
                            // dialog as the third argument. Every other key passes null.
                            if (type == LicenseKey.Type.SOLRIREL4_SEAT &&
                                    licenseKey.startsWith("PRO"))
                                key2 = licenseKey;
                            dialog.showMessage("" + e.getErrorCode(),
                                    () -> applyLicenseKey(licenseKey), key2);
                        } else {
                            // Error codes listed in knownErrorCodes are shown to the user without
                            // being sent to the error reporter.
                            if ( ! LicenseException.knownErrorCodes.contains(e.getErrorCode()))
                                report(e);
                            dialog.showError(UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String address) {
        runAsync(() -> {
            dialog.resetDialog();
            // Provider type and server address are stored together in one preferences update,
            // before the new checker is created.
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(address);
            });
            if (provider != null)
                provider.shutdown();
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
            provider.handleError("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while publishLicense is inside showFor, which tells onLicenseChanged whether to
     * update the open dialog or open a new one.
     */
    private boolean dialogOpen = false;
    /**
     * Created afresh on each publishLicense call, while the async methods call resetDialog on
     * whatever instance this field holds.
     */
    private LicenseDialog dialog;

    /**
     * Counts feature usage between reports and sends the counts at most about once an hour,
     * checked only when usage is recorded, plus once at shutdown.
     */
    private class UsageTracker {
        private long timestamp;
        /**
         * Concurrent map with atomic counters because recordUsage can be called from several
         * threads.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts;

        UsageTracker() {
            timestamp = System.currentTimeMillis();
            usageCounts = new ConcurrentHashMap<>();
        }

        public void recordUsage(LicenseFeature feature) {
            // Creates the counter on first use, so a feature's first call leaves its count at 1.
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();

            // Elapsed time is checked only here; with the last flush at 10:00, a use at 11:01
            // triggers a flush, while no use means no flush until shutdown.
            if (System.currentTimeMillis() - timestamp > 3600000) // 1h
                flush();
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() <= 15)
                return;
            try {
                apiClient.reportUsage(usageCounts);
            } catch (RetryableException e) {
                // ignore
            }
            finally {
                // In finally, so counts are dropped and the hour restarts even when the report
                // fails with a RetryableException.
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Callback handed to every provider; it stores the status, recomputes the feature properties
     * and chooses the dialog reaction.
     */
    private void onLicenseChanged(LicenseStatus licenseInfo) {
        assert licenseInfo != null;
        currentLicense = licenseInfo;
        updateFeatureProperties(licenseInfo != null && licenseInfo.isValid());
        // A valid license closes an open dialog; an invalid one opens the dialog if none is open,
        // or otherwise shows the matching state in the open one.
        if (licenseInfo != null && licenseInfo.isValid()) {
            if (dialogOpen)
                dialog.close();
        } else if ( ! dialogOpen)
            publishLicense(licenseInfo);
        else
            if (licenseInfo.isUnlicensed())
                dialog.showNoLicense();
            else if (licenseInfo.isExpired())
                dialog.showExpired();
            else if (licenseInfo.getErrorMessage() != null)
            if (licenseInfo.isRetryable())
                dialog.showMessage(licenseInfo.getErrorMessage(),
                        licenseInfo.getErrorDetails());
            else if (licenseInfo.isBlocked())
                dialog.showBlocked();
            else
                dialog.showError(licenseInfo.getErrorMessage());
        else
            dialog.showNoLicense();
    }

    /**
     * With a valid license each property mirrors isFeatureEnabled; otherwise every property is
     * forced to false whatever the provider holds.
     */
    private void updateFeatureProperties(boolean valid) {
        if (valid)
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
        else
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(false));
    }

    /**
     * Each call starts a new unpooled thread, so overlapping requests run concurrently against the
     * shared provider and dialog fields.
     */
    private void runAsync(java.lang.Runnable runnable) {
        (new Thread(runnable)).start();
    }

    @Override
    public void publishCurrentLicense() {
        publishLicense(currentLicense);
    }

    @Override
    public void publishLicense(LicenseStatus licenseInfo) {
        // Runs on the JavaFX application thread; dialogOpen is set around showFor so that provider
        // callbacks meanwhile update this dialog.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showFor(licenseInfo);
            dialogOpen = false;
            // Looks at currentLicense rather than the argument, so a license that became valid
            // while the dialog was up avoids the shutdown.
            if ( ! getCurrentLicense().isValid())
                shutdown();
        });
    }
}
