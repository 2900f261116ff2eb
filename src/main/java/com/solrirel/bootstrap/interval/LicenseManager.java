/*
 * Coordinates license state for the application: it picks a license provider at startup from
 * configuration or saved preferences, reacts to status callbacks from that provider, and keeps one
 * observable boolean per feature in step with the current status. Server-backed actions such as
 * activate, register, reset, lookup and fetch each run on a new background thread and call the
 * anchor field. On success they pass the returned key to applyLicenseKey, which installs it in the
 * provider. Provider callbacks reach onLicenseStatus, which updates currentLicense and the feature
 * properties and then either reports to the open dialog or opens one. Closing that dialog while
 * the license is invalid shuts the application down, and a nested tracker counts feature usage and
 * sends the counts through the anchor at most hourly and on shutdown.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.settings.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyFormat;
import com.solrirel.license.LicenseKeyFormat.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.AppContext;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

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
     * Used for every server call and for usage reports; it is assigned only here and never
     * replaced.
     */
    private ClassAnchor anchor = new ClassAnchor();

    /**
     * The active provider, replaced whenever the user switches provider type, with the old one
     * cleared first. It stays null if initialize returns early because licensing is disabled, and
     * then isEnabled reports false for every feature.
     */
    private MutableTable provider;

    /**
     * Filled once in the constructor and never replaced, so bindings callers make to these
     * properties survive provider changes; only the values change.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last status set by initialize or by a provider callback; null before either has happened.
     */
    private LicenseStatus currentLicense;

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Counts feature uses in a time window and hands the counts to the anchor when the window
     * passes one hour or on shutdown.
     */
    private class UsageTracker {
        /**
         * Start of the current counting window, in milliseconds since the epoch.
         */
        private long timestamp;

        /**
         * Concurrent map with atomic counters, so record can be called from several threads
         * without losing increments.
         */
        private Map<LicenseFeature, AtomicInteger> featureCounts;

        public UsageTracker() {
            timestamp = System.currentTimeMillis();
            featureCounts = new ConcurrentHashMap<>();
        }

        public void record(LicenseFeature feature) {
            // The first use of a feature creates a counter at zero and increments it, so the count
            // becomes 1.
            featureCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // Window check against 3,600,000 ms, one hour: a record made 61 minutes after the
            // window started sees 3,660,000 and flushes, while one at 59 minutes does not.
            if (System.currentTimeMillis() - timestamp > 3600_000) {
                flush();
            }
        }

        public void flush() {
            var cert2 = """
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
            // the embedded certificate text is always longer than 15 characters
            if (cert2.length() > 15) {
                try {
                    // The live map is passed; it is cleared right after, in the finally block.
                    anchor.reportUsage(featureCounts);
                } catch (LicenseCheckException e) {
                    // ignored
                } finally {
                    // Runs whether or not the report threw, so counts from a failed report are
                    // dropped and a new window starts.
                    featureCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
    /**
     * One property per enum value, so featureProperty never returns null for a valid feature.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (var f : LicenseFeature.values())
            featureProperties.put(f, new SimpleBooleanProperty());
    }

    @Override
    public boolean isEnabled(LicenseFeature feature) {
        // A feature is enabled only when a provider exists and lists it.
        return provider != null && provider.containsItem(feature);
    }

    @Override
    public final void activateLicense(String key) {
        // The key applied on success is the one the server returns, not the typed key.
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseResponse response = anchor.activateKey(key, AppContext.getInstance().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showInfo(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                // Retry calls this method again with the same key, which starts another thread.
                dialog.showErrorWithRetry(lce.getDetail(), () -> activateLicense(key));
            }
        });
    }

    @Override
    public final void activateLicenseWithWarning(String key) {
        runAsync(() -> {
            try {
                dialog.prepare();
                // Same flow as activateLicense, but the server call is checkKey and a refusal is
                // shown as a warning rather than info.
                LicenseResponse response = anchor.checkKey(key, AppContext.getInstance().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                dialog.showErrorWithRetry(lce.getDetail(), () -> activateLicenseWithWarning(key));
            }
        });
    }

    @Override
    public final void registerLicense(String key) {
        runAsync(() -> {
            try {
                dialog.prepare();
                // The email comes from the current license, so this relies on a status having been
                // set already.
                LicenseStatus license = getCurrentLicense();
                ActivationResponse response = anchor.registerKey(license.getUserEmail(), key, AppContext.getInstance().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showEmailMessage(response.getEmail(), UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                dialog.showErrorWithRetry(lce.getDetail(), () -> registerLicense(key));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.prepare();
                LicenseStatus license = getCurrentLicense();
                ResetResponse response = anchor.resetKey(license.getUserEmail(), AppContext.getInstance().getClientId());
                // Three outcomes: reset done applies the returned key, a confirmation step shows
                // the email message, anything else is an error.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialog.showEmailMessage(response.getEmail(), null);
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                dialog.showErrorWithRetry(lce.getDetail(), this::resetLicense);
            }
        });
    }

    @Override
    public final void lookupLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse response = anchor.lookupLicense(request, AppContext.getInstance().getClientId());
                if (response.isOk()) {
                    // A successful lookup may carry no key; then only an info message is shown.
                    if (response.getLicenseKey() != null)
                        applyLicenseKey(response.getLicenseKey());
                    else
                        dialog.showInfo(null);
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                dialog.showErrorWithRetry(lce.getDetail(), () -> lookupLicense(request));
            }
        });
    }

    @Override
    public final void fetchLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                dialog.prepare();
                UserResponse response = anchor.fetchLicense(request, AppContext.getInstance().getClientId());
                if (response.isOk()) {
                    // Same as lookupLicense, except a success without a key shows a warning.
                    if (response.getLicenseKey() != null)
                        applyLicenseKey(response.getLicenseKey());
                    else
                        dialog.showWarning(null);
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseCheckException lce) {
                dialog.showErrorWithRetry(lce.getDetail(), () -> fetchLicense(request));
            }
        });
    }

    private void ensureZentitleProvider() {
        // Keeps an existing Zentitle provider; any other provider is cleared before being
        // replaced.
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null)
                provider.clear();
            provider = new ZentitleProvider(this::onLicenseStatus);
        }
    }

    @Override
    public final void clearLicense() {
        runAsync(() -> {
            dialog.prepare();
            // Clears the provider and then calls toggleFlag(false), discarding the status it
            // returns.
            provider.clear();
            provider.toggleFlag(false);
        });
    }

    @Override
    public final LicenseStatus refreshStatus() {
        // Returns the status from toggleFlag(true) without storing it in currentLicense.
        return provider.toggleFlag(true);
    }

    @Override
    public boolean isEmpty() {
        return provider.isEmpty();
    }

    @Override
    public void putEntry(String key, String value) throws RecordException {
        // Writing an entry switches to the Zentitle provider first, if it is not already in use.
        ensureZentitleProvider();
        provider.putEntry(key, value);
    }

    @Override
    public String resolveName(String id) {
        ensureZentitleProvider();
        return provider.resolveName(id);
    }

    @Override
    public void disableProvider() {
        runAsync(() -> {
            dialog.prepare();
            final var res = provider.getServer();
            // The provider is switched only when the server result is ok; otherwise the current
            // provider stays and an error is shown.
            if (!res.isOk()) {
                dialog.showOperationError(res.getMessage());
            } else {
                provider.clear();
                provider = new NoOpLicenseChecker(this::onLicenseStatus);
                PreferencesManager.getInstance().update( p -> p.setLicenseProvider(LicenseType.NONE));
                // clearLicense starts its own thread, so the clear may finish after this thread
                // ends.
                clearLicense();
            }
        });
    }

    @Override
    public void useNoneProvider() {
        runAsync(() -> {
            dialog.prepare();
            if (provider != null)
                provider.clear();
            // Unlike disableProvider, this switches to the no-op checker without asking the
            // server.
            provider = new NoOpLicenseChecker(this::onLicenseStatus);
            PreferencesManager.getInstance().update( p -> p.setLicenseProvider(LicenseType.NONE));
            clearLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property object on every call, suitable for binding.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled nothing is set up: provider and currentLicense stay null and no
        // listener is registered.
        if (!AppContext.getInstance().isLicensingEnabled())
            return;
        // Precedence: a configured license key wins, then a configured license server, then the
        // saved preference.
        if (ConfigKey.LICENSE_KEY.isSet())
            provider = new ZentitleProvider(this::onLicenseStatus);
        else if (ConfigKey.LICENSE_SERVER.isSet())
            provider = new FloatingLicenseChecker(this::onLicenseStatus);
        else {
            LicensePreferences p = PreferencesManager.getInstance().getPreferences();
            switch (p.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseStatus);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseStatus);
                    break;
                case NONE:
                    provider = new NoOpLicenseChecker(this::onLicenseStatus);
                    break;
                default:
                    // A preference value with no case here stops initialization.
                    throw new IllegalArgumentException();
            }
        }
        // The returned status becomes the starting license.
        currentLicense = provider.toggleFlag(false);
        var t = currentLicense.getExpiresAt();
        // Expiry must lie strictly within the next seven days: an expiry three days ahead
        // qualifies, while one already past or eight days ahead does not.
        var expiresSoon = t != null && t.isAfter(LocalDateTime.now()) && t.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            var lastNotification = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            var ts = System.currentTimeMillis();
            // Limits the reminder to once per 86,400,000 ms, one day: a last notice 30 hours ago
            // gives 108,000,000 and shows it again.
            if (ts - lastNotification > 86400_000) {
                var dialog = new LicenseExpiresSoonDialog(currentLicense);
                dialog.show();
                // Stores the time of this notice so another start within a day skips the dialog.
                PreferencesManager.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(ts));
            }
        }
        LicenseEvents.register(this);
    }

    @Override
    public void shutdown() {
        // Flushes usage before clearing the provider, so pending counts are reported first.
        usageTracker.flush();
        if (provider != null)
            provider.clear();
        try {
            Platform.exit();
        }
        catch (Throwable t) {
            ErrorReporter.report(t);
        }
        finally {
            // In finally, so the process exits with status 0 even when Platform.exit throws.
            System.exit(0);
        }
    }

    @Override
    public void recordUsage(LicenseFeature feature) {
        // Only features the provider lists are counted; others are ignored without error.
        if (!provider.containsItem(feature)) {
            return;
        }
        provider.addItem(feature);
        usageTracker.record(feature);
    }

    /**
     * Installs a key in the Zentitle provider according to its format. SolriRel 3 seat and
     * floating keys go through the anchor first; SolriRel 4 keys go to the provider directly.
     * Transient errors offer a retry that reruns this whole method with the typed key.
     */
    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialog.prepare();
            ensureZentitleProvider();
            // The Zentitle preference is saved before the key format is checked, so an invalid or
            // trial key still leaves Zentitle as the saved provider.
            PreferencesManager.getInstance().update( p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeyType keyType = LicenseKeyFormat.fromKey(key);
            // A key that matches no known format is rejected here.
            if (keyType == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // SolriRel 3 keys are checked by anchor first. The provider receives the
                        // key from the result, not the key typed in.
                        KeyCheckResult result = anchor.verifyKey(key);
                        if (!result.isOk()) {
                            // UNEXPECTED and any problem not listed share the unknown-error
                            // message.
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
                        } else {
                            try {
                                provider.setName(result.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (LicenseException wzt) {
                                // Only transient errors get a retry button; the error code is
                                // shown as text.
                                if (wzt.isTransientError()) {
                                    dialog.showErrorWithRetry("" +  wzt.getErrorCode(), () -> applyLicenseKey(key));
                                } else {
                                    // In this branch every non-transient error is reported, unlike
                                    // the SolriRel 4 branch below.
                                    ErrorReporter.report(wzt);
                                    dialog.showError(UNTRANSLATED(wzt.getMessage()));
                                }
                            }
                        }
                    } catch (LicenseCheckException lce) {
                        dialog.showErrorWithRetry(lce.getDetail(), () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.setName(key);
                        updateFeatureProperties(true);
                    } catch (LicenseException wzt) {
                        if (wzt.isTransientError()) {
                            String upgradekey = null;
                            // An upgrade key is offered only for a SOLRIREL4_SEAT key starting
                            // with "PRO".
                            if (keyType == LicenseKeyType.SOLRIREL4_SEAT
                                    && key.startsWith("PRO")) {
                                upgradekey = key;
                            }
                            // upgradekey stays null unless the condition above holds, for example
                            // a seat key beginning with "PRO".
                            dialog.showErrorWithRetry("" + wzt.getErrorCode(), () -> applyLicenseKey(key), upgradekey);
                        } else {
                            // Only error codes outside the known set are sent to the error
                            // reporter; the message is shown either way.
                            if (!LicenseException.knownErrorCodes.contains(wzt.getErrorCode()))
                                ErrorReporter.report(wzt);
                            dialog.showError(UNTRANSLATED(wzt.getMessage()));
                        }
                    }
                    // Key types with no case here leave the switch without any message.
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            dialog.prepare();
            // Provider type and server address are saved in one update.
            PreferencesManager.getInstance().update( p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(server);
            });
            if (provider != null)
                provider.clear();
            // The old provider is cleared before the floating checker replaces it.
            provider = new FloatingLicenseChecker(this::onLicenseStatus);
            provider.setName("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // May be null before initialize or any callback has set it.
        return currentLicense;
    }

    /**
     * True only while the runnable in showLicenseDialog is inside showStatus; it decides whether a
     * status is reported to that dialog or opens a new one.
     */
    private boolean dialogOpen = false;
    private LicenseDialog dialog;

    /**
     * Callback given to every provider. It stores the status, sets feature properties from it, and
     * routes the outcome to the dialog.
     */
    private void onLicenseStatus(LicenseStatus status) {
        assert status != null;

        currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());

        if (status != null && status.isValid()) {
            if (dialogOpen) {
                dialog.showAlreadyActive();
            }
        } else {
            if (dialogOpen) {
                // report problems to already open dialog
                if (status.isUnknownKey())
                    dialog.showInvalidLicense();
                else if (status.isExpired())
                    dialog.showExpired();
                else if (status.getErrorMessage() != null) {
                    if (status.hasRetryAction())
                        dialog.showErrorWithRetry(status.getErrorMessage(), status.getRetryAction());
                    else if (status.isLimitReached())
                        dialog.showLimitReached();
                    else
                        dialog.showError(status.getErrorMessage());
                }
                else {
                    dialog.showInvalidLicense();
                }
            }
            else {
                // With no dialog open, an invalid status opens the license dialog, which can end
                // in shutdown.
                showLicenseDialog(status);
            }
        }

    }

    /**
     * With true each property takes the provider's answer for its feature; with false every
     * property is set to false.
     */
    private void updateFeatureProperties(boolean value) {
        if (value) {
            Arrays.stream(LicenseFeature.values()).forEach(
                (f) -> featureProperties.get(f).set(isEnabled(f))
            );
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(
                (f) -> featureProperties.get(f).set(false)
            );
        }
    }

    /**
     * Each command runs on a new thread, not the JavaFX application thread.
     */
    private void runAsync(Runnable command) {
        new Thread(command).start();
    }

    @Override
    public void showLicenseDialog() {
        // Uses the stored status, which may be null.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // The dialog is built and shown on the JavaFX application thread.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogOpen = false;
            // Checked after showStatus returns: if the license is still invalid, shutdown ends the
            // process.
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }
}
