/*
 * Manages licensing for the application: it picks a license provider at startup from startup
 * options or stored preferences, sends activation, reset, registration and release requests to a
 * server on new background threads, and mirrors the provider's status into one boolean property
 * per feature. Providers report status changes through onLicenseChanged, which stores the status,
 * refreshes the feature properties and opens, updates or closes the license dialog. Most
 * server-facing methods follow one path: show busy, call the server with the device id, then pass
 * a returned key to applyLicenseKey or show a message, with a retry offered when ClassAnchor is
 * thrown. initialize must run before the methods that use provider or licenseInfo without a null
 * check. Feature usage is counted and reported when a use arrives more than an hour after the last
 * report, and again at shutdown.
 */
package com.solrirel.core.app.settings.license;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.settings.LicenseManager;
import com.solrirel.launcher.core.settings.StartupOption;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKey;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.ValueStoreException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license.core.LicenseException;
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

public final class ApplicationMain2 implements RecordRegistry {

    /**
     * Client for the license server calls; it is shared by every activation method and by the
     * usage tracker.
     */
    private ApplicationEntry server = new ApplicationEntry();

    /**
     * Stays null until initialize or ensureProvider sets it, so callers that dereference it
     * without a check depend on one of those having run. It is replaced, never mutated in place,
     * when the license kind changes.
     */
    private ChartGroup provider;

    /**
     * Holds one property per feature for the object's whole life; updateFeatures sets values on
     * these same instances, so bindings made through featureProperty keep working across license
     * changes.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Latest status, set by initialize and by onLicenseChanged; it is null before either has run.
     */
    private LicenseStatus licenseInfo;

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Each property starts false, so every feature reads as disabled until a valid status arrives.
     */
    public ApplicationMain2() {
        featureProperties = new HashMap<>();
        for (var i : LicenseFeature.values()) {
            var p = new SimpleBooleanProperty();
            featureProperties.put(i, p);
        }
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Returns false when no provider exists, for example when initialize returned early
        // because licensing is disabled.
        return provider != null && provider.hasFeature(feature);
    }

    @Override
    public final void activateWithKey(String activationKey) {
        // The call returns at once; the outcome is shown only through the dialog. A failed
        // response shows the server message as a key error, while a ClassAnchor failure offers a
        // retry that reruns this method with the same key.
        runInBackground(() -> {
            try {
                dialog.showBusy();
                KeyActivationResponse response = server.activateKey(activationKey,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    // applyLicenseKey starts its own background thread, so the key is applied on a
                    // second thread after this one ends.
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showKeyError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> activateWithKey(activationKey));
            }
        });

    }

    @Override
    public final void activateWithToken(String activationToken) {
        runInBackground(() -> {
            try {
                dialog.showBusy();
                KeyActivationResponse response = server.activateToken(activationToken,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // Unlike activateWithKey, a rejected token is reported with showInfo, not as a
                    // key error.
                    dialog.showInfo(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> activateWithToken(activationToken));
            }
        });
    }

    @Override
    public final void activateByUser(String email) {
        runInBackground(() -> {
            try {
                dialog.showBusy();
                // Reads the user id from the stored status, so licenseInfo must already be set.
                var l = getLicenseInfo();
                ActivationResponse response = server.activateUser(l.getUserId(), email,
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // A refused activation prompts for an email again, prefilled with the address
                    // the server returned.
                    dialog.showEmailPrompt(response.getEmail(),
                            Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> activateByUser(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runInBackground(() -> {
            try {
                dialog.showBusy();
                var l = getLicenseInfo();
                ResetResponse response = server.resetUser(l.getUserId(), AppEnvironment.getInstance().getDeviceId());
                // Three outcomes: a finished reset yields a key to apply, a reset that needs
                // confirmation asks for the email with no message, and anything else is an error.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialog.showEmailPrompt(response.getEmail(), (Messages.LocalizedMessage) null);
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void registerLicense(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialog.showBusy();
                var response = server.registerLicense(request, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    // An OK response may carry no key; registration then shows a key error,
                    // whereas acquireLicense shows info instead.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showKeyError(null);
                    }
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> registerLicense(request));
            }
        });
    }

    @Override
    public final void acquireLicense(LicenseRequest request) {
        runInBackground(() -> {
            try {
                dialog.showBusy();
                var response = server.acquireLicense(request, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ClassAnchor e) {
                dialog.showRetry(e.getRetryMessage(), () -> acquireLicense(request));
            }
        });
    }

    /**
     * Switches to an AppMain provider only when the current one is of another kind; an old
     * provider releases its slot first so it is not left holding one.
     */
    private void ensureProvider() {
        if (!(provider instanceof AppMain)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new AppMain(this::onLicenseChanged);
        }
    }

    @Override
    public final void refreshState() {
        runInBackground(() -> {
            dialog.showBusy();
            // The slot is released before validating again. The returned status is discarded here;
            // the provider was built with onLicenseChanged as its callback.
            provider.releaseSlot();
            provider.validate(false);
        });
    }

    @Override
    public final LicenseStatus checkLicense() {
        // Runs synchronously on the caller's thread, unlike most other methods, and needs provider
        // to be set.
        return provider.validate(true);
    }

    @Override
    public boolean isFloatingAllowed() {
        return provider.isFloatingAllowed();
    }

    @Override
    public void writeValue(String key, String value) throws ValueStoreException {
        // Reading or writing a value forces an AppMain provider, which can replace a provider of
        // another kind.
        ensureProvider();
        provider.writeValue(key, value);
    }

    @Override
    public String readValue(String key) {
        ensureProvider();
        return provider.readValue(key);
    }

    @Override
    public void releaseLicense() {
        runInBackground(() -> {
            dialog.showBusy();
            // Only a successful release swaps in a ZentitleLicenseProvider, stores NONE as the
            // preferred kind and re-validates; on failure the current provider stays and its
            // message is shown.
            var result = provider.release();
            if (result.isOk()) {
                provider.releaseSlot();
                provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                LicenseManager.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
                // refreshState starts yet another background thread, so this thread ends before
                // the new provider validates.
                refreshState();
            } else {
                dialog.showPlainError(result.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {
        runInBackground(() -> {
            dialog.showBusy();
            // Unlike releaseLicense, this always switches to the NONE provider and releases no
            // license on the server.
            if (provider != null)
                provider.releaseSlot();
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
            LicenseManager.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
            refreshState();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled provider stays null, so isFeatureAllowed returns false and the
        // feature properties stay false.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }
        // Startup options take precedence over the stored preference; a license key option wins
        // over a license server option.
        if (StartupOption.LICENSE_KEY.isSet()) {
            provider = new AppMain(this::onLicenseChanged);
        } else if (StartupOption.LICENSE_SERVER.isSet()) {
            provider = new IndexKey(this::onLicenseChanged);
        } else {
            LicensePreferences prefs = LicenseManager.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
            case L4J:
                provider = new IndexKey(this::onLicenseChanged);
                break;
            case ZENTITLE:
                provider = new AppMain(this::onLicenseChanged);
                break;
            case NONE:
                provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                break;
            default:
                // Guards against a preference value added later with no provider mapped to it.
                throw new IllegalArgumentException();
            }
        }
        licenseInfo = provider.validate(false);
        LocalDateTime invalidAfter = licenseInfo.getExpiresAt();
        // The warning applies only when expiry is after now and less than seven days away; e.g. an
        // expiry three days out qualifies, while one already past or ten days out does not.
        boolean showLicenseExpiresSoon = invalidAfter != null && invalidAfter.isAfter(LocalDateTime.now())
                && invalidAfter.isBefore(LocalDateTime.now().plusDays(7));
        if (showLicenseExpiresSoon) {
            long lastNotification = LicenseManager.getInstance().getPreferences()
                    .getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // Limits the warning to one per 24 hours (86,400,000 ms); e.g. a last notice 30 hours
            // ago shows it again, one 5 hours ago does not. The time shown is stored right away.
            if (now - lastNotification > 1000 * 60 * 60 * 24) {
                new LicenseExpiresSoonDialog(licenseInfo).show();
                LicenseManager.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        ApiException3.register(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the slot is released and the process ends.
        usageTracker.flush();
        if (provider != null)
            provider.releaseSlot();
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            // Placed in finally so the JVM exits with status 0 even when Platform.exit throws.
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUsage(LicenseFeature feature) {
        // Needs a provider; uses of features the license lacks are neither consumed nor counted.
        if (!provider.hasFeature(feature))
            return;
        provider.consumeFeature(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runInBackground(() -> {
            dialog.showBusy();
            ensureProvider();
            // The preferred kind is stored as ZENTITLE before the key is checked, so it is saved
            // even if the key then proves invalid.
            LicenseManager.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            // A null type means the key matches no known format.
            LicenseKey.LicenseKeyType type = LicenseKey.fromKey(key);
            if (type == null) {
                dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (type) {
            case SOLRIREL3_TRIAL:
                dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                return;
            case SOLRIREL3_SEAT:
            // Every path in this block ends in return or break, so control never falls through
            // into the SOLRIREL4 cases. The server turns a valid older key into the key that is
            // then applied.
            case SOLRIREL3_FLOATING: {
                try {
                    KeyCheckResult r = server.checkKey(key);
                    if (!r.isOk()) {
                        switch (r.getProblem()) {
                        case KEY_EXPIRED:
                            dialog.showExpired();
                            break;
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                            dialog.showMultikeyMigrationError();
                            break;
                        case KEY_UNKNOWN:
                            dialog.showError(Messages.Translation.LicenseDialog_invalid_license_key);
                            break;
                        case UNEXPECTED:
                            dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
                            break;
                        default:
                            dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
                            break;
                        }
                    } else {
                        try {
                            provider.applyKey(r.getLicenseKey());
                            updateFeatures(true);
                            return;
                        } catch (LicenseException ex) {
                            if (ex.isTransientError()) {
                                // The retry message is the numeric error code turned into text.
                                dialog.showRetry(ex.getErrorCode() + "", () -> applyLicenseKey(key));
                            } else {
                                ErrorReporter.report(ex);
                                dialog.showError(Messages.Translation.UNTRANSLATED(ex.getMessage()));
                            }
                            return;
                        }
                    }
                    break;
                } catch (ClassAnchor ex) {
                    dialog.showRetry(ex.getRetryMessage(), () -> applyLicenseKey(key));
                    break;
                }
            }
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
                try {
                    provider.applyKey(key);
                    updateFeatures(true);
                    return;
                } catch (LicenseException ex) {
                    if (ex.isTransientError()) {
                        String keyForMigration = null;
                        // Only SOLRIREL4_SEAT keys starting with "PRO" are passed on as a
                        // migration candidate on a transient error; otherwise null is passed.
                        if (type == LicenseKey.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                            keyForMigration = key;
                        }
                        dialog.showRetry(ex.getErrorCode() + "", () -> applyLicenseKey(key), keyForMigration);
                    } else {
                        // Errors with a known code are shown without being reported.
                        if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode()))
                            ErrorReporter.report(ex);
                        dialog.showError(Messages.Translation.UNTRANSLATED(ex.getMessage()));
                    }
                    return;
                }
            default:
                // Other key types fall through to here and end with no message.
                break;
            }
        });
    }

    @Override
    public void useLicenseServer(String host) {
        runInBackground(() -> {
            dialog.showBusy();
            // Both preferences are written in a single update before the new provider is built.
            LicenseManager.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(host);
            });
            if (provider != null)
                provider.releaseSlot();
            provider = new IndexKey(this::onLicenseChanged);
            // The provider is given an empty key.
            provider.applyKey("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Set only while showLicenseDialog's FX task runs handleButton; onLicenseChanged reads it to
     * choose between opening the dialog and updating the one already shown.
     */
    private boolean dialogOpen = false;
    private LicenseDialog dialog;

    /**
     * Every status change disables all features unless the status is valid. A valid status closes
     * an open dialog; an invalid one opens the dialog, or shows the matching state in the open
     * one, checked in order: limit reached, expired, an error message needing email, reauth or
     * neither, and finally limit reached as the fallback.
     */
    private void onLicenseChanged(LicenseStatus status) {
        assert status != null;
        licenseInfo = status;
        updateFeatures(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            if (!dialogOpen) {
                showLicenseDialog(status);
            } else {
                if (status.isLimitReached()) {
                    dialog.showLimitReached();
                } else if (status.isExpired()) {
                    dialog.showExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.requiresEmail()) {
                        dialog.showEmailPrompt(status.getErrorMessage(), status.getPromptMessage());
                    } else if (status.requiresReauth()) {
                        dialog.showReauthPrompt();
                    } else {
                        dialog.showError(status.getErrorMessage());
                    }
                } else {
                    dialog.showLimitReached();
                }
            }
        }
    }

    private void updateFeatures(boolean enabled) {
        if (enabled) {
            // Each property is set from the provider's own feature check, so a valid license can
            // still leave some features false.
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureAllowed(feature)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runInBackground(Runnable task) {
        // Starts a new, non-pooled thread on every call, so callers never wait for the task.
        new Thread(task).start();
    }

    @Override
    public void publishLicense() {
        showLicenseDialog(licenseInfo);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. When handleButton returns, the application shuts down unless
        // the stored status has become valid.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.handleButton(status);
            dialogOpen = false;
            if (!getLicenseInfo().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses per feature between reports, starting its hour from construction time.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        /**
         * The concurrent map and atomic counters let uses recorded from several threads be counted
         * without losing increments.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // Reports once more than an hour (3,600,000 ms) has passed since the last flush; e.g.
            // a use 61 minutes after it triggers a report, one at 59 minutes does not.
            if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60)
                flush();
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15)
                try {
                    server.reportUsage(usageCounts);
                } catch (ClassAnchor e) {
                    // usage reporting is best-effort; counts are dropped on failure
                } finally {
                    // Counts are cleared and the hour restarts whether or not the report
                    // succeeded.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
        }
    }

}
