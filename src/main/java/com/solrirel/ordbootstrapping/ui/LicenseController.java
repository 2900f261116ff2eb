/*
 * Routes license actions to one swappable provider object, mirrors the result into one JavaFX
 * boolean property per feature, and drives the license dialog. Each activation method starts a
 * worker thread, calls licenseApiClient, and on success passes the returned key to
 * applyLicenseKey, which starts its own thread, switches to the provider from
 * ensureZentitleProvider and hands the key over. Providers are built with onLicenseChanged as
 * their callback, and that method updates currentLicense, the feature properties and the dialog.
 * initialize must run first, because most other methods dereference licenseProvider or
 * currentLicense without a null check.
 */
package com.solrirel.ordbootstrapping.ui;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.diagram.i18n.Translatable;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.prefs.PreferencesStore;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertySetException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.ConfigKey;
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
 * Controller for license management and feature access control.
 */
public final class LicenseController implements RecordRegistry {

    /**
     * Used for every server request here, including the batched usage reports sent by
     * UsageTracker.
     */
    private LicenseApiClient licenseApiClient = new LicenseApiClient();
    /**
     * Null until initialize or ensureZentitleProvider assigns it. Every method that replaces it
     * calls releaseFloatingSeat on the old provider before creating the new one.
     */
    private LicenseManagerApi licenseProvider;
    /**
     * Filled in the constructor with one entry per LicenseFeature constant, so lookups for any
     * constant find a property. Values change only through updateFeatureStates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Written by initialize and by onLicenseChanged. fetchLicenseInfo and refreshLicenseState do
     * not update it.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseController() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature: LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        return licenseProvider != null && licenseProvider.hasFeature(feature);
    }

    @Override
    public final void activateLicenseKey(String key) {
        // The activation methods share one shape: a new thread, the busy state, one server call,
        // applyLicenseKey on success, and a message otherwise. On ServerRequestException, the
        // retry action calls the same method again with the same argument, which starts another
        // thread.
        runAsync(() -> {
            try {
                dialog.showBusy();
                LicenseKeyResponse response = licenseApiClient.activateKey(key, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // The server message is shown as-is through UNTRANSLATED. This path shows it
                    // as info, while the product-key path shows it as a warning.
                    dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), () -> this.activateLicenseKey(key));
            }
        });
    }

    @Override
    public final void activateByProductKey(String key) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                LicenseKeyResponse response = licenseApiClient.activateProductKey(key, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), () -> this.activateByProductKey(key));
            }
        });
    }

    @Override
    public final void activateWithServerKey(String serverKey) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                // Needs currentLicense to be set by initialize, because its stored server key is
                // sent along with the newly entered one.
                LicenseStatus status = getCurrentLicense();

                ActivationResponse response = licenseApiClient.activateServerKey(status.getServerKey(), serverKey, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showErrorWithEmail(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), () -> this.activateWithServerKey(serverKey));
            }
        });
    }

    @Override
    public final void requestLicenseReset() {
        runAsync(() -> {
            try {
                dialog.showBusy();
                LicenseStatus status = getCurrentLicense();
                ResetResponse response = licenseApiClient.requestReset(status.getServerKey(), AppEnvironment.current().getClientId());
                // Three outcomes: a finished reset applies the returned key, a reset that needs
                // confirmation opens the email dialog with no message, and anything else shows the
                // server message as an error.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if (response.isConfirmReset()) {
                    dialog.showErrorWithEmail(response.getEmail(), (Translatable) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), this::requestLicenseReset);
            }
        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                UserResponse response = licenseApiClient.activateRequest(request, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    // A success without a key applies nothing and shows an info dialog with a null
                    // message.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), () -> this.activateWithRequest(request));
            }
        });
    }

    @Override
    public final void activateWithRequestQuiet(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                // Differs from activateWithRequest only in the client call and in showing a
                // warning, not info, when no key comes back.
                UserResponse response = licenseApiClient.activateRequestQuiet(request, AppEnvironment.current().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerRequestException e) {
                dialog.showErrorWithRetry(e.getUserMessage(), () -> this.activateWithRequestQuiet(request));
            }
        });
    }

    /**
     * Keeps an existing provider of this type, so its state survives repeated calls. Otherwise it
     * releases the old provider's seat and creates a new one wired to onLicenseChanged.
     */
    private void ensureZentitleProvider() {
        if (!(this.licenseProvider instanceof ZentitleLicenseProvider)) {
            if (licenseProvider != null) {
                licenseProvider.releaseFloatingSeat();
            }
            this.licenseProvider = new ZentitleLicenseProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void refreshLicenseState() {
        runAsync(() -> {
            dialog.showBusy();
            // The seat is released before the new check. The value returned by checkLicense is
            // discarded, so currentLicense is not changed on this path.
            licenseProvider.releaseFloatingSeat();
            licenseProvider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        // Runs on the calling thread with the flag set to true. The result is returned but is not
        // stored in currentLicense.
        return licenseProvider.checkLicense(true);
    }

    @Override
    public boolean isLicensed() {
        // The answer comes from the provider's isOnlineCheckEnabled, not from the validity of
        // currentLicense.
        return this.licenseProvider.isOnlineCheckEnabled();
    }

    @Override
    public void storeUserCredentials(String key, String value) throws PropertySetException {
        // Storing a credential first switches to the provider from ensureZentitleProvider, which
        // releases the seat of any other provider type.
        ensureZentitleProvider();

        this.licenseProvider.onPropertySet(key, value);
    }

    @Override
    public String getLicenseStatusText(String key) {
        ensureZentitleProvider();

        return this.licenseProvider.getProperty(key);
    }

    @Override
    public void switchToNoneProvider() {
        runAsync(() -> {
            dialog.showBusy();
            // The switch happens only when the current provider's status response is ok. Otherwise
            // the provider is kept and its message is shown.
            OperationResult result = this.licenseProvider.getStatusResponse();
            if (result.isOk()) {
                licenseProvider.releaseFloatingSeat();
                this.licenseProvider = new NoneLicenseProvider(this::onLicenseChanged);
                // Persisting NONE means a later initialize with neither config key set picks
                // NoneLicenseProvider.
                PreferencesStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // Starts another thread that releases the new provider's seat and checks its
                // license.
                refreshLicenseState();
            } else {
                dialog.showStatusMessage(result.getMessage());
            }
        });
    }

    @Override
    public void useNoneProvider() {
        // Unlike switchToNoneProvider, this switches without asking the current provider first,
        // and it tolerates a null provider.
        runAsync(() -> {
            dialog.showBusy();
            if (this.licenseProvider != null) {
                this.licenseProvider.releaseFloatingSeat();
            }
            this.licenseProvider = new NoneLicenseProvider(this::onLicenseChanged);
            PreferencesStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshLicenseState();
        });
    }

    /** Returns the BooleanProperty for the given feature */
    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        // Returns null only for a null argument, since every enum constant was put in the map.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When licensing is disabled, this returns before any provider is set, so licenseProvider
        // stays null and isFeatureEnabled reports false for every feature.
        if (!AppEnvironment.current().isLicenseEnabled()) return;

        // Priority order: a configured license key, then a configured license server, then the
        // provider stored in preferences.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.licenseProvider = new ZentitleLicenseProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseProvider = new FloatingLicenseManager(this::onLicenseChanged);
        } else {
            LicensePreferences preferences = PreferencesStore.getInstance().load();
            switch (preferences.getLicenseProvider()) {
            case L4J:
                this.licenseProvider = new FloatingLicenseManager(this::onLicenseChanged);
                break;
            case ZENTITLE:
                this.licenseProvider = new ZentitleLicenseProvider(this::onLicenseChanged);
                break;
            case NONE:
                this.licenseProvider = new NoneLicenseProvider(this::onLicenseChanged);
                break;
            default:
                // Stored values not listed here raise IllegalArgumentException, and initialization
                // stops.
                throw new IllegalArgumentException();
            }
        }
        // The first check runs synchronously on the calling thread, so currentLicense is set
        // before the expiry test below.
        currentLicense = licenseProvider.checkLicense(false);

        LocalDateTime time = currentLicense.getExpiryTime();
        // "Soon" means after now and before now plus 7 days. For example, an expiry 3 days ahead
        // qualifies, one 8 days ahead does not, and one already past does not.
        boolean soonToExpire = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (soonToExpire) {
            long lastNotified = PreferencesStore.getInstance().load().getLastLicenseExpiresSoonNotification();
            long currentTimeInMillis = System.currentTimeMillis();
            // 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int. The dialog shows at
            // most once a day: notified 10 hours ago means skip, 25 hours ago means show. The same
            // currentTimeInMillis is compared and stored.
            if (currentTimeInMillis - lastNotified > 24*60*60*1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesStore.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeInMillis));
            }
        }
        ChartGroup.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the seat is released and the process ends.
        usageTracker.flush();
        if (licenseProvider != null) {
            licenseProvider.releaseFloatingSeat();
        }
        try {
            // The finally block calls System.exit(0) whether Platform.exit succeeds or throws;
            // anything thrown is reported first.
            javafx.application.Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // Features the provider does not grant are neither passed to onFeatureReleased nor
        // counted.
        if (licenseProvider.hasFeature(feature) == false) {
            return;
        }
        licenseProvider.onFeatureReleased(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        // Runs on a fresh thread even when called from an activation worker. The provider switch
        // and the persisted ZENTITLE setting happen before the key is validated, so an invalid key
        // still leaves them changed.
        runAsync(() -> {
            dialog.showBusy();

            ensureZentitleProvider();
            PreferencesStore.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // A null kind means the key format is not recognized, and the key is never passed to
            // the provider.
            LicenseKeyType.Kind keyType = LicenseKeyType.fromKey(key);

            if (keyType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (keyType) {
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
                try {
                    // The key reaches the provider through onLicenseError. Feature properties are
                    // refreshed only when that call does not throw.
                    licenseProvider.onLicenseError(key);
                    updateFeatureStates(true);
                } catch (LicenseException e) {
                    if (e.isTransientError()) {
                        String proKey = null;

                        // Only SOLRIREL4_SEAT keys starting with "PRO" hand the key to the retry
                        // dialog. All other kinds pass null.
                        if (keyType == LicenseKeyType.Kind.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                            proKey = key;
                        }

                        // The error code becomes the message text, and retry reruns
                        // applyLicenseKey with the same key.
                        dialog.showErrorWithRetry("" + e.getErrorCode(), () -> this.applyLicenseKey(key), proKey);
                    } else {
                        // Known error codes skip the error report, but the message is still shown.
                        if (LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                            // known problem, do nothing
                        } else {
                            ErrorReporter.report(e);
                        }

                        dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                    }
                    // Returning here ends the worker after any failure; success continues to the
                    // break.
                    return;
                }
                break;
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
                try {
                    // SOLRIREL3 keys are first checked with the server, and the key returned in
                    // the result is applied instead of the one entered.
                    KeyCheckResult result = licenseApiClient.checkKey(key);
                    // Only the key from a successful check reaches the provider, never the entered
                    // one.
                    if (result.isOk()) {
                        try {
                            licenseProvider.onLicenseError(result.getLicenseKey());
                            updateFeatureStates(true);
                        } catch (LicenseException e) {
                            if (e.isTransientError()) {
                                // This retry passes no third argument and reruns the whole flow
                                // with the entered key, so the server check is repeated.
                                dialog.showErrorWithRetry("" + e.getErrorCode(), () -> this.applyLicenseKey(key));
                            } else {
                                ErrorReporter.report(e);
                                dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                            }
                        }
                        return;
                    } else {
                        // UNEXPECTED and any unlisted problem both show the same unknown-error
                        // message.
                        switch (result.getProblem()) {
                        case KEY_EXPIRED:
                            dialog.showKeyExpired();
                            break;
                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                            dialog.showMigrationError();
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
                } catch (ServerRequestException e) {
                    dialog.showErrorWithRetry(e.getUserMessage(), () -> this.applyLicenseKey(key));
                }
                break;
            case SOLRIREL3_TRIAL:
                // Trial keys are rejected with a message, but the provider switch and the stored
                // ZENTITLE setting above have already happened.
                dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                break;
            }
        });
    }

    @Override
    public void useL4jProvider(String server) {
        runAsync(() -> {
            dialog.showBusy();
            // Provider type and server address are written in one update, so they are stored
            // together.
            PreferencesStore.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (this.licenseProvider != null) {
                this.licenseProvider.releaseFloatingSeat();
            }
            this.licenseProvider = new FloatingLicenseManager(this::onLicenseChanged);
            this.licenseProvider.onLicenseError("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set to true and back to false inside the same runLater block in showLicenseDialog, so it
     * reads true only while that block runs.
     */
    private boolean dialogOpen = false;
    private LicenseDialog dialog;

    /**
     * Callback given to every provider. A valid status shows the valid state when the dialog is
     * open. An invalid status opens the dialog when it is closed; otherwise the first match is
     * shown: unknown key, expired, error with retry, offline grace, plain error, else unlicensed.
     */
    private void onLicenseChanged(LicenseStatus newLicense) {
        assert newLicense != null;
        currentLicense = newLicense;

        // The null checks still matter, because the assert above is skipped unless assertions are
        // enabled.
        updateFeatureStates(newLicense != null && newLicense.isValid());
        if (newLicense != null && newLicense.isValid()) {
            if (dialogOpen) {
                dialog.showValid();
            }
        } else {
            if (!dialogOpen) {
                showLicenseDialog(newLicense);
            } else if (newLicense.isUnknownKey()) {
                dialog.showUnlicensed();
            } else if (newLicense.isExpired()) {
                dialog.showKeyExpired();
            } else if (newLicense.getErrorMessage() != null) {
                if (newLicense.hasRetryAction()) {
                    dialog.showErrorWithRetry(newLicense.getErrorMessage(), newLicense.getRetryAction());
                } else {
                    if (newLicense.isOfflineGrace()) {
                        dialog.showOfflineNotice();
                    } else {
                        dialog.showError(newLicense.getErrorMessage());
                    }
                }
            } else {
                dialog.showUnlicensed();
            }
        }
    }

    /**
     * When licensed, each feature is set to what the provider grants, so only granted features
     * turn true. When unlicensed, every property becomes false.
     */
    private void updateFeatureStates(boolean licensed) {
        if (licensed) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable runnable) {
        // Each call gets its own unpooled thread, so there is no ordering between concurrent
        // license operations.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        showLicenseDialog(this.currentLicense);
    }

    @Override
    public void showLicenseDialog(final LicenseStatus licenseState) {
        // The body runs on the JavaFX thread. If currentLicense is not valid after setLicense
        // returns, shutdown ends the whole process.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();

            dialog.setLicense(licenseState);

            dialogOpen = false;

            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses in memory and sends them to the server in batches from flush.
     */
    private class UsageTracker {

        /**
         * Time of creation or of the last flush; recordUsage measures the batch age from it.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Atomic counters in a concurrent map let increments from several threads proceed without
         * a lock.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // record locally
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();

            // 60 * 60 * 1000 = 3,600,000 ms, one hour. The check runs only when a use is recorded,
            // so an idle period sends nothing until the next use or shutdown.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            // constant check on the embedded certificate text
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // A failed report is ignored, and the finally block still clears the counts and
                // resets the timestamp, so those counts are not sent again.
                try {
                    licenseApiClient.reportUsage(this.usageCounts);
                } catch (ServerRequestException e) {
                    // ignore
                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
