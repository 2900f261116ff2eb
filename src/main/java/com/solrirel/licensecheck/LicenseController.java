/*
 * Tracks the application's current license and turns server and provider results into dialogs and
 * per-feature JavaFX flags. The activation, login, reset and request methods each do their work on
 * a new background thread. They call the server client and pass any returned key to
 * activateLicenseKey, which installs it in a provider. Every provider is built with
 * applyLicenseState as its callback, so a reported state change updates currentLicense, refreshes
 * the feature flags and picks a dialog. The provider field is shared by these threads and replaced
 * whenever the license source changes, and methods that use it without a null check depend on
 * initialize having set it.
 */
package com.solrirel.licensecheck;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.app.i18n.Translatable;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.prefs.PreferencesStore;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** Manages the state of the current license  */
public final class LicenseController implements RecordRegistry {

    /** the interface to the license server */
    private InfoProvider apiClient = new InfoProvider();

    /** manages the license state */
    private LicenseService provider;

    /** JavaFX properties for all features showing if they are enabled */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /** the current license status */
    private LicenseStatus currentLicense;

    /** counts feature usage and reports it to the license server */
    private UsageTracker usageTracker = new UsageTracker();


    /**
     * Creates one property per feature, starting false. getFeatureProperty always hands out these
     * same objects, so UI bindings stay valid when the provider is later replaced.
     */
    public LicenseController() {
        featureProperties = new HashMap<>();
        // Filling in every enum value here means later featureProperties.get calls never return
        // null.
        for (LicenseFeature f : LicenseFeature.values()) {
            featureProperties.put(f, new SimpleBooleanProperty());
        }
    }


    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Answers false before initialize, or when the environment is disabled, because provider
        // is still null then.
        return provider != null && provider.isClientAllowed(feature);
    }


    @Override
    public final void activateWithKey(final String licenseKey) {
        // The whole server exchange runs off the caller's thread. A retry calls this method again,
        // so it starts a fresh thread and shows progress again.
        runAsync(() -> {
            try {
                dialogs.showProgress();
                KeyActivationResponse keyResponse = apiClient
                        .requestKeyActivation(licenseKey, AppEnvironment.getInstance().getInstanceId());
        if (keyResponse.isOk()) {
                    final String newLicense = keyResponse.getLicenseKey();
                    activateLicenseKey(newLicense);
                } else {
                    dialogs.showInfo(Translation.UNTRANSLATED(keyResponse.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                // On a DatabaseConnection failure, the dialog gets the server's retry message and
                // a callback that repeats the activation with the same key.
                dialogs.retryLater(ex.getRetryMessage(), () -> activateWithKey(licenseKey));
            }
        });
    }


    @Override
    public final void activateWithCode(final String activationCode) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                KeyActivationResponse response = apiClient
                        .requestCodeActivation(activationCode, AppEnvironment.getInstance().getInstanceId());
        if (response.isOk()) {
                    final String newLicense = response.getLicenseKey();
                    activateLicenseKey(newLicense);
                } else {
                    // Same flow as activateWithKey except for the server call, and a refusal is
                    // shown as a notice rather than as info.
                    dialogs.showNotice(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                dialogs.retryLater(ex.getRetryMessage(), () -> activateWithCode(activationCode));
            }
        });
    }


    @Override
    public final void loginWithPassword(String password) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                LicenseStatus currentLicense = getCurrentLicense();
                // The e-mail comes from the stored license status, so only the password is
                // supplied by the user.
                ActivationResponse loginResponse = apiClient.login(currentLicense.getEmail(), password, AppEnvironment.getInstance().getInstanceId());
        if (loginResponse.isOk()) {
                    final String newLicense = loginResponse.getLicenseKey();
                    activateLicenseKey(newLicense);
                } else {
                    dialogs.showMessage(loginResponse.getEmail(), Translation.UNTRANSLATED(loginResponse.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                dialogs.retryLater(ex.getRetryMessage(), () -> loginWithPassword(password));
            }
        });
    }


    @Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                LicenseStatus currentLicense = getCurrentLicense();
                ResetResponse resetResponse = apiClient.requestPasswordReset(currentLicense.getEmail(), AppEnvironment.getInstance().getInstanceId());
        // There are three outcomes. A finished reset returns a key that is activated at once. A
        // reset awaiting confirmation shows only the returned address, with no message text.
        // Anything else shows the server message as an error.
        if (resetResponse.isResetDone()) {
                    final String newLicense = resetResponse.getLicenseKey();
                    activateLicenseKey(newLicense);
                } else if (resetResponse.isConfirmReset()) {
                    dialogs.showMessage(resetResponse.getEmail(), (Translatable) null);
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                dialogs.retryLater(ex.getRetryMessage(), () -> resetPassword());
            }
        });
    }


    @Override
    public final void validateRequest(final LicenseRequest request) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                UserResponse response = apiClient.submitRequest(request, AppEnvironment.getInstance().getInstanceId());
        if (response.isOk()) {
                    final String newLicense = response.getLicenseKey();
                    // A successful response may carry no key. Then an info dialog with no message
                    // is shown and nothing is activated.
                    if (newLicense != null) {
                        activateLicenseKey(newLicense);
                    } else {
                        dialogs.showInfo(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                dialogs.retryLater(ex.getRetryMessage(), () -> validateRequest(request));
            }
        });
    }


    @Override
    public final void validateLicenseRequest(final LicenseRequest request) {
        runAsync(() -> {
            try {
                dialogs.showProgress();
                // Same as validateRequest but with a different server endpoint, and a keyless
                // success shows a notice instead of info.
                UserResponse response = apiClient.submitLicenseRequest(request, AppEnvironment.getInstance().getInstanceId());
        if (response.isOk()) {
                    final String newLicense = response.getLicenseKey();
                    if (newLicense != null) {
                        activateLicenseKey(newLicense);
                    } else {
                        dialogs.showNotice(null);
                    }
                } else {
                    dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (DatabaseConnection ex) {
                dialogs.retryLater(ex.getRetryMessage(), () -> validateLicenseRequest(request));
            }
        });
    }


    /**
     * Replaces the provider only when it is not already the key-based type, so repeated calls keep
     * the current state. Any old provider is reset before it is dropped.
     */
    private void ensureLocalProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.reset();
            }
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        }
    }


    @Override
    public final void refreshLicenseState() {
        runAsync(() -> {
            dialogs.showProgress();
            // The provider is reset before create so its state is rebuilt, and the value create
            // returns is discarded here.
            provider.reset();
            provider.create(false);
        });
    }


    @Override
    public final LicenseStatus getLicenseInfo() {
        // Calls create with true on every call, unlike initialize and refreshLicenseState, which
        // pass false.
        return provider.create(true);
    }


    @Override
    public boolean hasValidLicense() {
        return provider.isServerEnabled();
    }


    @Override
    public void storeCredentials(String username, String password) throws CredentialsException {
        // Switches to the key-based provider first, so calling this while another provider is
        // active resets that provider.
        ensureLocalProvider();
        provider.storeCredentials(username, password);
    }


    @Override
    public String fetchServerInfo(String hostname) {
        // Same switch as storeCredentials before the hostname lookup.
        ensureLocalProvider();
        return provider.lookup(hostname);
    }


    @Override
    public void switchToLocalLicense() {
        runAsync(() -> {
        dialogs.showProgress();
            // The provider is swapped only after the server confirms the release. Otherwise the
            // current provider stays in place and the status message is shown as an error.
            OperationResult result = provider.releaseFloatingLicense();
        if (result.isOk()) {
                provider.reset();
                provider = new NoLicenseService(this::applyLicenseState);
            // Storing NONE makes initialize create NoLicenseService at the next start, unless a
            // configured license key or server forces another provider.
            PreferencesStore.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // Starts yet another thread that resets and re-creates the new provider.
                refreshLicenseState();
            } else {
                dialogs.showStatusError(result.getStatusMessage());
            }
        });
    }


    @Override
    public void resetToNoLicense() {
        // Like switchToLocalLicense but releases nothing on the server, and it also works when no
        // provider exists yet.
        runAsync(() -> {
        dialogs.showProgress();
            if (provider != null) {
                provider.reset();
            }
                provider = new NoLicenseService(this::applyLicenseState);
        PreferencesStore.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                refreshLicenseState();
            });
    }


    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        // Returns the shared property created in the constructor, never null for a declared
        // feature.
        return featureProperties.get(feature);
    }


    @Override
    public void initialize() {
        // With a disabled environment the method returns at once. The provider stays null, no
        // expiry check runs and the controller is not registered.
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }

        // Selection order: a configured license key wins over a configured server, which wins over
        // the stored preference. A preference value outside the three cases throws
        // IllegalArgumentException.
        if (ConfigKey.LICENSE_KEY.isSet()) { // force zentitle
            provider = new ZentitleLicenseProvider(this::applyLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) { // force the license server
            provider = new FloatingLicenseHandler(this::applyLicenseState);
    } else {
            LicensePreferences prefs = PreferencesStore.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseHandler(this::applyLicenseState);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::applyLicenseState);
                    break;
                case NONE:
                    provider = new NoLicenseService(this::applyLicenseState);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        // The first state is stored directly from the provider's return value, not through the
        // callback.
        currentLicense = provider.create(false);

        // check if a license is about to expire within the next 7 days
        LocalDateTime timestamp = currentLicense.getExpiresAt();
        // The expiry must be strictly in the future and less than 7 days away. An expiry 3 days
        // ahead qualifies, while one already passed or 8 days ahead does not, and a null expiry
        // skips the check.
        if (timestamp != null && timestamp.isAfter(LocalDateTime.now()) && timestamp.isBefore(LocalDateTime.now().plusDays(7))) {

            final long lastNotified = PreferencesStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            // The limit is 24*60*60*1000 = 86,400,000 ms. The stored time is written only when the
            // dialog is shown, so the warning appears at most once per day, even across restarts.
            final long currentTimeMillis = System.currentTimeMillis();

            // check if we already showed a warning in the last 24 hours
            if ((currentTimeMillis - lastNotified) > (24 * 60 * 60 * 1000)) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesStore.getInstance().updatePreferences(prefs -> {
                    prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis);
                });
            }
        }

        // register this controller with the chart group
        ChartGroup.register(this);
    }


    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is reset.
        usageTracker.flush();
        if (provider != null) {
            provider.reset();
        }
        try {
            // If Platform.exit fails, the error is reported, and the finally block still ends the
            // JVM with status 0.
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }


    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // A feature the provider does not allow is neither registered with the provider nor
        // counted.
        if (!provider.isClientAllowed(feature)) {
            return;
        }
        provider.onClientRegistered(feature);
        // Counting may trigger the hourly flush on this same thread.
        usageTracker.recordUsage(feature);
    }


    /**
     * True only while showDialog builds a dialog and sets its status on the JavaFX thread.
     * applyLicenseState uses it to choose between updating that open dialog and opening a new one.
     */
    private boolean initializing = false;


    @Override
    public void activateLicenseKey(String licenseKey) {
        runAsync(() -> {
            dialogs.showProgress();

            // The provider is switched and the preference set before the key is checked, so an
            // unrecognised key still leaves the key-based provider selected.
            ensureLocalProvider();
            PreferencesStore.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.ZENTITLE);
            });

            // A null kind means the key matches no known format.
            LicenseKeyType.Kind keyType = LicenseKeyType.fromKey(licenseKey);
            if (keyType == null) {
                dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (keyType) {
                // Older trial keys are refused outright.
                case SOLRIREL3_TRIAL:
                    dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    KeyCheckResult check;
                    try  {
                        // Older floating and seat keys go to the server first. On success the
                        // server returns a key, and that key, not the one entered, is installed.
                        check = apiClient.checkKey(licenseKey);
                        if (check.isOk()) {
                            try {
                                provider.setPlaceholder(check.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (LicenseException ex) {
                                // For a transient error, the error code as text serves as the
                                // retry message.
                                if (ex.isTransientError()) {
                                    // transient error, offer to try again
                                    dialogs.retryLater(ex.getErrorCode() + "", () -> activateLicenseKey(licenseKey));
        } else {
                                    ErrorReporter.report(ex);
                                    dialogs.showError(Translation.UNTRANSLATED(ex.getMessage()));
                                }
                            }
                        } else {
                            // Each known problem has its own dialog. UNEXPECTED and any other
                            // value both show the generic unknown-error message.
                            switch(check.getProblem()) {
                                case KEY_EXPIRED:
                                    dialogs.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogs.showMigrationError();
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
                    } catch (DatabaseConnection ex) {
                        dialogs.retryLater(ex.getRetryMessage(), () -> activateLicenseKey(licenseKey));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try  {
                        // Current-generation keys are installed directly, without a server check.
                        provider.setPlaceholder(licenseKey);
                        updateFeatureProperties(true);
                    } catch (LicenseException ex) {
                        if (ex.isTransientError()) {
                            // transient error, offer to try again
                            String contact = null;
                            // A contact is passed only for SOLRIREL4_SEAT keys starting with
                            // "PRO", and it is the key itself.
                            if (keyType == LicenseKeyType.Kind.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                contact = licenseKey;
                            }
                            dialogs.retryLater(ex.getErrorCode() + "", () -> activateLicenseKey(licenseKey), contact);
                } else {
                            // report unknown error codes and show the message
                            if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                // Known error codes are only displayed, while unknown ones are
                                // also sent to the error reporter.
                                ErrorReporter.report(ex);
                            }
                            dialogs.showError(Translation.UNTRANSLATED(ex.getMessage()));
        }
                    }
                    break;
                // Any other kind ends here with only the progress display shown.
                default:
                    // nothing to do
                    break;
            }
        });
    }


    @Override
    public void switchToLicenseServer(String serverURL) {
        runAsync(() -> {
            dialogs.showProgress();
            // Both the provider type and the server URL are saved before the old provider is reset
            // and the floating handler is created.
            PreferencesStore.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(serverURL);
            });
            if (provider != null) {
                provider.reset();
            }
            provider = new FloatingLicenseHandler(this::applyLicenseState);
            // The new handler is given an empty string instead of a key.
            provider.setPlaceholder("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // Null until initialize or a provider callback has stored a status.
        return currentLicense;
    }

    /**
     * Assigned only in showDialog, on the JavaFX thread. Each call there replaces the instance,
     * and background methods use whichever one is current.
     */
    private LicenseDialog dialogs;

    /**
     * called by the license service when the license state changed
     */
    private void applyLicenseState(LicenseStatus status) {
        assert status != null;

        currentLicense = status;

        // Feature flags follow validity before any dialog is chosen.
        updateFeatureProperties(status != null && status.isValid());

        if (status != null && status.isValid()) {
        if (initializing) { // only show the valid notice while the license dialog is open
            dialogs.showActiveLicense();
        }
    } else {
        // Outside dialog construction, an invalid state opens a fresh dialog. During construction
        // the open dialog is updated in this order of checks: unlicensed, expired, error message
        // (retryable, then upgrade, then plain), and otherwise no license.
        if (!initializing) {
        showDialog(status);
        } else {
                if (status.isUnlicensed()) {
            dialogs.showNoLicense();
                } else if (status.isExpired()) {
                    dialogs.showKeyExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        dialogs.retryLater(status.getErrorMessage(), status.getRetryAction());
                    } else if (status.isUpgradeRequired()) {
                        dialogs.showUpgradeRequired();
        } else {
                        dialogs.showError(status.getErrorMessage());
                    }
                } else {
                    dialogs.showNoLicense();
        }
            }
        }
    }


    private void updateFeatureProperties(boolean valid) {
        // When valid, each flag takes the provider's isClientAllowed answer through
        // isFeatureEnabled. When not valid, every flag is forced false without asking the
        // provider.
        if (valid) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
    } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(false));
    }
    }


    private void runAsync(Runnable task) {
        // Each call starts its own thread, so overlapping operations run concurrently, with no
        // queue or ordering between them.
        new Thread(task).start();
    }

    @Override
    public void showLicenseDialog() {
            // Shows whatever status is currently stored.
            showDialog(currentLicense);
        }

    @Override
    public void showDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. While the dialog is created and given its status,
        // initializing is true, so provider callbacks fired in that window update this dialog
        // rather than opening another.
        Platform.runLater(() -> {
            initializing = true;
            dialogs = new LicenseDialog();
            dialogs.setStatus(status);
            initializing = false;
            // finally, check for an updated license state (may be invalid now, requiring a hard shutdown) after potential changes via the UI
            if (!getCurrentLicense().isValid()) {
                // Ends the whole process, since shutdown calls System.exit.
                shutdown();
            }
        });

    }

    /**
     * Counts how often each feature is used and reports the counts to the
     * license server at most once per hour and on shutdown.
     */
    private class UsageTracker {

        /**
         * Time of the last flush in milliseconds, starting at construction.
         */
        private long timestamp = System.currentTimeMillis();

        /**
         * The concurrent map and atomic counters let several threads count features at once.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();


        public void recordUsage(LicenseFeature feature) {
            // The first use of a feature creates a counter at 0, and the increment makes it 1.
            usageCounts.computeIfAbsent(feature, (x) -> new AtomicInteger()).incrementAndGet();
            // The limit is 1*60*60*1000 = 3,600,000 ms. The check runs only when a later use is
            // recorded, so after an idle hour nothing is sent until the next use or shutdown.
            if (System.currentTimeMillis() - timestamp > (1 * 60 * 60 * 1000)) {
                flush();
            }
        }


        public void flush() {
            // the embedded certificate is always longer than 15 characters, so the usage is always reported
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // The whole map is passed, and it is cleared afterwards in the finally block.
                    apiClient.reportUsage(usageCounts);
                } catch (DatabaseConnection ex) {
                    // The finally block still runs after this return, so counts and the timer are
                    // reset even when the report fails.
                    return;
                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }



}
