/*
 * Manages the application's license. At startup it picks a license provider; it runs activation,
 * deactivation and key changes against a server on background threads, and it copies the
 * provider's verdict into one boolean property per feature. Every provider is built with
 * applyLicenseState as its callback, so each new status lands in the shared licenseState field,
 * refreshes the feature properties and opens, updates or dismisses the license dialog. The
 * provider, dialog and dialogOpen fields are shared between those worker threads and the JavaFX
 * thread. initialize must run before methods that use the provider directly, and shutdown flushes
 * usage counts, releases the license and ends the process.
 */
package com.solrirel.graphics;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.RecordResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.settings.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.ServerResponseException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.logging.ErrorReporter;

public final class LicenseManager implements RecordRegistry {

    /**
     * Client for every server call made here: record lookups and saves, account activation, reset
     * checks, user creation and updates, key lookups and usage reports.
     */
    private ApiClient apiClient = new ApiClient();

    /**
     * Current provider, null until initialize or ensureProvider sets one; ensureProvider,
     * deactivateLicense, resetToNoneProvider and activateWithServer release the old provider
     * before replacing it.
     */
    private FloatingLicenseListener provider;
    /**
     * Holds one property per LicenseFeature, created once in the constructor and afterwards only
     * set, never replaced, so bindings made through featureProperty stay live across provider
     * changes.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status seen, written by initialize and applyLicenseState; the account and reset
     * requests read its server URI.
     */
    private LicenseStatus licenseState;

    /**
     * Counts feature uses between hourly or shutdown reports to the server.
     */
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Fills featureProperties up front so featureProperty returns a property, initially false, for
     * every feature even before any provider exists.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false while no provider is set, so all features read as off before initialize
        // and when the environment is disabled.
        return provider != null && provider.isAllowed(feature);
    }

    @Override
    public final void activateWithKey(String key) {
        // The request runs on a new thread, and assertBackgroundThread checks that before the
        // network call; an accepted record passes its key to applyLicenseKey, which starts yet
        // another thread.
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                final RecordResponse v = apiClient.fetchRecord(key, AppEnvironment.getInstance().getAppId());
                if (v.isOk()) {
                    applyLicenseKey(v.getLicenseKey());
                } else {
                    // A refused lookup shows the server's own message text wrapped by
                    // Messages.UNTRANSLATED rather than a localized one.
                    dialog.showError(Messages.UNTRANSLATED(v.getMessage()));
                }
            } catch (final IntegrityException de) {
                // The retry action calls activateWithKey again with the same key, so every retry
                // starts a fresh thread.
                dialog.showErrorWithRetry(de.getReason(), () -> activateWithKey(key));
            }
        });
    }

    @Override
    public final void activateWithSerial(String serial) {
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                // Same flow as activateWithKey but saves a record for the serial, and a refusal is
                // shown as a warning instead of an error.
                final RecordResponse v = apiClient.saveRecord(serial, AppEnvironment.getInstance().getAppId());
                if (v.isOk()) {
                    applyLicenseKey(v.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.UNTRANSLATED(v.getMessage()));
                }
            } catch (final IntegrityException de) {
                dialog.showErrorWithRetry(de.getReason(), () -> activateWithSerial(serial));
            }
        });
    }

    @Override
    public final void activateWithAccount(String account) {
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                // Uses the stored status's server URI, so licenseState must already have been set
                // by initialize or a provider callback.
                final LicenseStatus status = getLicenseState();
                final ActivationResponse response = apiClient.postRecord(status.getServerUri(), account, AppEnvironment.getInstance().getAppId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // A refusal asks for an email address, prefilled with the one the server
                    // returned, alongside its message.
                    dialog.promptEmail(response.getEmail(), Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (final IntegrityException de) {
                dialog.showErrorWithRetry(de.getReason(), () -> activateWithAccount(account));
            }
        });
    }

    @Override
    public final void checkPasswordReset() {
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                final LicenseStatus status = getLicenseState();
                final ResetResponse resetResponse = apiClient.fetchModel(status.getServerUri(), AppEnvironment.getInstance().getAppId());
                // Three outcomes: a finished reset applies the returned key, a reset awaiting
                // confirmation prompts for email without a message, anything else shows the
                // server's message as a failure.
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    dialog.promptEmail(resetResponse.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showFailure(Messages.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (final IntegrityException de) {
                dialog.showErrorWithRetry(de.getReason(), this::checkPasswordReset);
            }
        });
    }

    @Override
    public final void activateWithRequest(UserRequest request) {
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                final UserResponse userResponse = apiClient.createUser(request, AppEnvironment.getInstance().getAppId());
                if (userResponse.isOk()) {
                    // An OK response can still carry no key; that case shows an error with no
                    // message.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showError(null);
                    }
                } else {
                    dialog.showFailure(Messages.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (final IntegrityException de) {
                dialog.showErrorWithRetry(de.getReason(), () -> activateWithRequest(request));
            }
        });
    }

    @Override
    public final void activateWithAccessToken(UserRequest request) {
        runInBackground(() -> {
            try {
                dialog.assertBackgroundThread();
                final UserResponse userResponse = apiClient.updateUser(request, AppEnvironment.getInstance().getAppId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        // Mirrors activateWithRequest but updates the user, and the OK-without-key
                        // case shows a warning instead of an error.
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showFailure(Messages.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (final IntegrityException de) {
                dialog.showErrorWithRetry(de.getReason(), () -> activateWithAccessToken(request));
            }
        });
    }

    /**
     * Creates a new provider when there is none or the current one is of another type, releasing
     * the old one first; an existing provider of the right type is kept, so repeated calls are
     * cheap.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        }
    }

    @Override
    public final void clearLicenseState() {
        runInBackground(() -> {
            dialog.assertBackgroundThread();
            // Releases the license, then runs a non-forced check on the same provider on this
            // worker thread.
            provider.releaseLicense();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus refreshLicenseState() {
        // Runs synchronously on the caller's thread with true passed to checkLicense; the returned
        // status is handed back without being stored in licenseState here.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isProviderAvailable() {
        return provider.isFloatingSupported();
    }

    @Override
    public void setCredentials(String username, String password) throws ServerResponseException {
        // As a side effect this may swap the current provider for a new one before the credentials
        // are passed on.
        ensureProvider();
        provider.handleServerResponse(username, password);
    }

    @Override
    public String getLicenseValue(String name) {
        ensureProvider();
        return provider.getSetting(name);
    }

    @Override
    public void deactivateLicense() {
        runInBackground(() -> {
            dialog.assertBackgroundThread();
            // The provider reports the release to the server first; only on success is the license
            // dropped locally, the provider replaced with NoneLicenseProvider and NONE saved, so a
            // failed deactivation changes nothing but shows the message.
            final OperationResult result = provider.releaseAndReport();
            if (result.isOk()) {
                provider.releaseLicense();
                provider = new NoneLicenseProvider(this::applyLicenseState);
                PreferencesManager.getInstance().update(iw -> {
                    iw.setLicenseProvider(LicenseType.NONE);
                });
                // clearLicenseState starts another thread, which releases and checks the new
                // NoneLicenseProvider.
                clearLicenseState();
            } else {
                dialog.showDeactivationError(result.getMessage());
            }
        });
    }

    @Override
    public void resetToNoneProvider() {
        runInBackground(() -> {
            dialog.assertBackgroundThread();
            // Unlike deactivateLicense, this switches to no provider without asking the server,
            // and tolerates a missing provider.
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new NoneLicenseProvider(this::applyLicenseState);
            PreferencesManager.getInstance().update(iw -> {
                iw.setLicenseProvider(LicenseType.NONE);
            });
            clearLicenseState();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // Returning here leaves provider and licenseState null, so later calls that use them
        // directly assume the environment is enabled.
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }
        // Precedence is a configured LICENSE_KEY, then LICENSE_SERVER, then the saved preference;
        // with both config keys set, the first branch wins and preferences are not read.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::applyLicenseState);
        } else {
            final LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::applyLicenseState);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::applyLicenseState);
                    break;
                case NONE:
                    provider = new NoneLicenseProvider(this::applyLicenseState);
                    break;
                default:
                    // Any provider type outside the three handled here aborts startup.
                    throw new IllegalArgumentException();
            }
        }

        // This first check runs on the calling thread, and its result is stored directly as the
        // initial state.
        licenseState = provider.checkLicense(false);
        
        final LocalDateTime time = licenseState.getExpiresAt();
        // Expiry counts as soon only when it is strictly after now and strictly before now plus
        // seven days; expiring in three days qualifies, while eight days ahead, an already past
        // time or a null expiry do not.
        final boolean licenseExpiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if(licenseExpiresSoon) {
            final long lastNotified = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            final long currentTimeMillis = System.currentTimeMillis();
            // The reminder shows at most once per day: last shown 30 hours ago gives 108000000 ms,
            // above the 86400000 ms limit, so it shows again, while after 20 hours it stays quiet.
            if(currentTimeMillis - lastNotified > TimeUnit.DAYS.toMillis(1) ) {
                new LicenseExpiresSoonDialog(licenseState).show();
                // The time is saved only on the path where the dialog was shown.
                PreferencesManager.getInstance().update(prefs -> {
                    prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis);
                });
            }
        }
        
        // Registration happens only after a provider exists and the first check has run.
        LicenseServerProvider.register(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the license is released, so the report is sent while the license
        // is still held.
        usageTracker.flushUsage();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (final Throwable e) {
            ErrorReporter.report(e);
        } finally {
            // System.exit in finally ends the process even if Platform.exit throws; that Throwable
            // is reported first.
            System.exit(0);
        }
    }

    @Override
    public void revokeFeature(final LicenseFeature feature) {
        // Does nothing for a feature the provider does not allow; otherwise it notifies the
        // provider and counts one use, which may trigger the hourly usage report.
        if (!provider.isAllowed(feature)) {
            return;
        }
        provider.onStateChanged(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(final String key) {
        runInBackground(() -> {
            dialog.assertBackgroundThread();
            ensureProvider();
            // The saved provider type is changed before the key is parsed, so even a key rejected
            // below leaves that choice stored.
            PreferencesManager.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.ZENTITLE));
            // fromKey returns null for a key it cannot classify, which ends here with the
            // not-valid message.
            final LicenseKeys.LicenseKeyType status = LicenseKeys.fromKey(key);
            if (status == null) {
                dialog.showFailure(Messages.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (status) {
                // A SolriRel 3 trial key is rejected without contacting the server.
                case SOLRIREL3_TRIAL:
                    dialog.showFailure(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    try {
                        // SolriRel 3 keys are looked up first. The provider receives the key from
                        // the lookup result, not the key that was entered.
                        final KeyCheckResult keyCheck = apiClient.fetchLookup(key);

                        if (keyCheck.isOk()) {
                            try {
                                provider.onServerError(keyCheck.getLicenseKey());
                                // An accepted key enables the feature properties from the provider
                                // at once, without waiting for a status callback.
                                updateFeatureProperties(true);
                            } catch (final LicenseException s) {
                                // Transient failures show the numeric error code as text and offer
                                // a retry of the whole method with the entered key; all other
                                // failures here are reported and their message shown.
                                if (s.isTransientError()) {
                                    dialog.showErrorWithRetry("" + s.getErrorCode(), () -> applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(s);
                                    dialog.showFailure(Messages.UNTRANSLATED(s.getMessage()));
                                }
                            }

                        } else {
                            switch (keyCheck.getProblem()) {
                                case KEY_UNKNOWN:
                                    dialog.showFailure(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
                                    break;
                                default:
                                // Any problem not listed, UNEXPECTED included, shows the generic
                                // unknown-error message.
                                case UNEXPECTED:
                                    dialog.showFailure(Messages.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (final IntegrityException de) {
                        dialog.showErrorWithRetry(de.getReason(), () -> applyLicenseKey(key));
                    }
                    break;

                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // These keys go straight to the provider with no lookup first.
                        provider.onServerError(key);
                        updateFeatureProperties(true);
                    } catch (final LicenseException s) {
                        if (s.isTransientError()) {
                            String proKey = null;
                            // The extra key is passed only for SOLRIREL4_SEAT keys starting with
                            // "PRO"; for all others it stays null.
                            if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                proKey = key;
                            }
                            dialog.showErrorWithRetry("" + s.getErrorCode(), () -> applyLicenseKey(key), proKey);
                        } else {
                            // Unlike the lookup path above, only error codes outside
                            // LicenseException.knownErrorCodes are reported; every non-transient
                            // failure still shows its message.
                            if (!LicenseException.knownErrorCodes.contains(s.getErrorCode())) {
                                ErrorReporter.report(s);
                            }
                            dialog.showFailure(Messages.UNTRANSLATED(s.getMessage()));
                        }
                    }
                    break;

            }
        });
    }

    @Override
    public void activateWithServer(final String serverUrl) {
        runInBackground(() -> {
            dialog.assertBackgroundThread();
            // The server URL and provider type are saved before the old provider is released and
            // the new one is created.
            PreferencesManager.getInstance().update(iw -> {
                iw.setLicenseProvider(LicenseType.L4J);
                iw.setLicenseServer(serverUrl);
            });
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new FloatingLicenseChecker(this::applyLicenseState);
            provider.onServerError("");
        });
    }

    @Override
    public LicenseStatus getLicenseState() {
        return licenseState;
    }

    /**
     * True only while handleButton runs inside openLicenseDialog on the JavaFX thread;
     * applyLicenseState reads it to choose between opening a dialog and updating the open one.
     */
    private boolean dialogOpen = false;
    /**
     * Assigned only in openLicenseDialog; the background methods report their outcomes through
     * whichever dialog was created last.
     */
    private LicenseDialog dialog;
    
    /**
     * Callback given to every provider; it stores the status, refreshes the feature properties,
     * then either dismisses an open dialog for a valid status or opens or updates one for an
     * invalid status.
     */
    private void applyLicenseState(final LicenseStatus status) {
        assert status != null;
        licenseState = status;
        updateFeatureProperties(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpen) dialog.dismiss();
        } else {
            // With no dialog open an invalid status opens one; with one open the first matching
            // case wins, so a status both expired and carrying an error message shows only the
            // unknown-error view.
            if (!dialogOpen) {
                openLicenseDialog(status);
            } else {
                if (status.isExpired()) {
                    dialog.showUnknownError();
                } else if (status.isTrialExpired()) {
                    dialog.showKeyExpired();
                } else if (status.getErrorMessage() != null) {
                    // An error with an attached action offers it as a retry, ahead of the upgrade
                    // check.
                    if (status.hasErrorAction()) {
                        dialog.showErrorWithRetry(status.getErrorMessage(), status.getErrorAction());
                    } else if (status.isUpgradeRequired()) {
                        dialog.showUpgradeRequired();
                    } else {
                        dialog.showFailure(status.getErrorMessage());
                    }
                } else {
                    dialog.showUnknownError();
                }
            }
        }
    }

    /**
     * Either copies each feature's provider verdict into its property or clears them all; passing
     * true with no provider also leaves every property false.
     */
    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runInBackground(Runnable runnable) {
        // Each call gets its own unpooled thread, so concurrent calls are not ordered against each
        // other and may overlap.
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        // Reopens the dialog for the last stored status, which may trigger shutdown if that status
        // is invalid.
        openLicenseDialog(licenseState);
    }

    @Override
    public void openLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread; if the state is still invalid once handleButton returns,
        // shutdown ends the process, so leaving the dialog without a valid license closes the
        // application.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.handleButton(status);
            dialogOpen = false;
            if (!getLicenseState().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts are kept in a ConcurrentHashMap of AtomicIntegers, so increments from different
     * threads are not lost between reports.
     */
    private class UsageTracker {
        /**
         * Start of the current reporting period, reset on each flush.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, feature1 -> new AtomicInteger()).incrementAndGet();
            // The hour is checked only when a use is recorded, so a quiet hour sends nothing until
            // the next use or shutdown; a use 3600001 ms after the last flush triggers one.
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flushUsage();
            }
        }

        public void flushUsage() {
            try {
                // the literal is always longer than 15 characters, so the report is always sent
                if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                        .length() > 15) {
                    // Sends the per-feature counts gathered since the last flush.
                    apiClient.reportStats(usageCounts);
                }
            } catch (final IntegrityException de) {
                // A failed report is dropped without notice, but the finally block still runs.
                return;
            } finally {
                // Counts are cleared and the period restarts whether or not the report went
                // through, so counts from a failed report are lost.
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }
}
