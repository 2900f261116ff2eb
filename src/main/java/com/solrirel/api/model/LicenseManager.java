/*
 * Manages the application's license state: it picks a license provider at startup from config or
 * stored preferences, sends activation, login, registration and reset requests through an API
 * client, and passes the resulting license key to the provider. Server calls and provider switches
 * each run on a new background thread, while the license dialog is built on the JavaFX thread. The
 * provider reports changes through onLicenseChanged, which stores the current status, updates one
 * observable boolean per feature, and opens, updates or closes the dialog. An inner tracker counts
 * feature use and sends the counts at the first use after an hour has passed, and at shutdown.
 */
package com.solrirel.api.model;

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
import com.solrirel.api.server.LoginResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.RegistrationRequest;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.preferences.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseApiException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/**
 * Holds one provider at a time in licenseProvider; every switch calls reload on the old provider
 * before the new one is assigned, and each new provider gets onLicenseChanged as its change
 * callback.
 */
public final class LicenseManager implements RecordRegistry {
    private ApiClient apiClient = new ApiClient();
    private ProjectAccess licenseProvider;
    /**
     * Filled in the constructor with one property for every LicenseFeature value, so get never
     * returns null here; the same property objects live for the manager's lifetime, so UI bindings
     * made once keep following updates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Set by initialize and by every onLicenseChanged callback; stays null until one of them runs,
     * and activateOnline and resetLicenseActivation dereference it.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();



    public LicenseManager() {
        featureProperties = new HashMap<>();
        for(LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }


    /**
     * Returns false before any provider exists, for example when initialize returned early because
     * licensing is disabled.
     */
    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        return licenseProvider != null && licenseProvider.isApproachSupported(feature);
    }



    /**
     * Same pattern as the other server flows below: show progress, call the API with the
     * environment's access token, hand a returned key to applyLicenseKey (which starts its own
     * thread), show the server's message otherwise, and on ModelException offer a retry that
     * reruns this method with the same argument.
     */
    @Override
    public final void registerLicense(String serial) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LoginResponse response = apiClient.validateLicense(serial, AppEnvironment.instance().getAccessToken());
                if(response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showMessage(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { registerLicense(serial); });
            }
        });
    }



    @Override
    public final void loginWithCredentials(String token) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LoginResponse response = apiClient.login(token, AppEnvironment.instance().getAccessToken());
                if(response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { loginWithCredentials(token); });
            }
        });
    }



    @Override
    public final void activateOnline(String customerEmail) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                // Uses the stored status rather than asking the provider again, so initialize or a
                // provider callback must have set currentLicense first.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = apiClient.activate(status.getAlignment(), customerEmail, AppEnvironment.instance().getAccessToken());
                if(response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showEmailPrompt(response.getEmail(), Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { activateOnline(customerEmail); });
            }
        });
    }



    @Override
    public final void resetLicenseActivation() {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseStatus status = getCurrentLicense();
                ResetResponse response = apiClient.resetActivation(status.getAlignment(), AppEnvironment.instance().getAccessToken());
                if(response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());
                } else if(response.isConfirmReset()) {
                    dialog.showEmailPrompt(response.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { resetLicenseActivation(); });
            }
        });
    }




    @Override
    public final void activateWithRequest(RegistrationRequest request) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse response = apiClient.activate(request, AppEnvironment.instance().getAccessToken());
                if(response.isOk()) {
                    // A successful activation may carry no key; the dialog then gets a null
                    // message rather than a key being applied.
                    if(response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { activateWithRequest(request); });
            }
        });
    }



    @Override
    public final void registerWithRequest(RegistrationRequest request) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse response = apiClient.register(request, AppEnvironment.instance().getAccessToken());
                if(response.isOk()) {
                    // As in activateWithRequest, success without a key ends in the dialog, here as
                    // a warning with a null message.
                    if(response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch(ModelException e) {
                dialog.showRetryError(e.getUserMessage(), () -> { registerWithRequest(request); });
            }
        });
    }



    /**
     * Does nothing when the provider is already a ZentitleLicenseChecker; otherwise reloads any
     * old provider and installs a new Zentitle checker, so callers can rely on that type
     * afterwards.
     */
    private void ensureProvider() {
        if(!(licenseProvider instanceof ZentitleLicenseChecker)) {
            if(licenseProvider != null) {
                licenseProvider.reload();
            }
            licenseProvider = new ZentitleLicenseChecker(this::onLicenseChanged);
        }
    }



    @Override
    public final void refreshLicense() {
        runInBackground(() -> {
            dialog.showProgress();
            licenseProvider.reload();
            licenseProvider.getAlignment(false);
        });
    }



    @Override
    public final LicenseStatus loadLicense() {
        return licenseProvider.getAlignment(true);
    }



    @Override
    public boolean isProviderActive() {
        return licenseProvider.isDirty();
    }



    /**
     * Switches to the Zentitle provider first, so storing credentials also replaces a floating or
     * no-license provider.
     */
    @Override
    public void setCredentials(String token, String uuid) throws LicenseApiException {
        ensureProvider();
        licenseProvider.saveFile(token, uuid);
    }



    @Override
    public String lookupProperty(String property) {
        // Like setCredentials, this forces the Zentitle provider before the lookup.
        ensureProvider();
        return licenseProvider.translate(property);
    }



    @Override
    public void disableLicenseProvider() {
        runInBackground(() -> {
            dialog.showProgress();
            // The switch only happens when the current provider's server connection reports
            // success; otherwise the provider and the stored preference stay as they were.
            OperationResult result = licenseProvider.getServerConnection();
            if(result.isOk()) {
                licenseProvider.reload();
                // The stored preference is set to NONE as well, so the next initialize also starts
                // with this provider; refreshLicense then runs on yet another thread.
                licenseProvider = new ConsumerDocumentFactory(this::onLicenseChanged);
                PreferencesManager.instance().update(prefs -> { prefs.setLicenseProvider(LicenseType.NONE); });
                refreshLicense();
            } else {
                dialog.showDisableError(result.getMessage());
            }
        });
    }



    @Override
    public void resetLicenseProvider() {
        runInBackground(() -> {
            dialog.showProgress();
            if(licenseProvider != null) {
                licenseProvider.reload();
            }
            licenseProvider = new ConsumerDocumentFactory(this::onLicenseChanged);
            PreferencesManager.instance().update(prefs -> { prefs.setLicenseProvider(LicenseType.NONE); });
            refreshLicense();
        });
    }



    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the shared property for binding; its value only changes through
        // updateFeatureStates.
        return featureProperties.get(feature);
    }



    @Override
    public void initialize() {
        if(!AppEnvironment.instance().isLicensingEnabled()) {
            return;
        }
        // Precedence: a configured license key selects Zentitle, else a configured license server
        // selects the floating checker, and only then is the stored preference consulted.
        if(ConfigKey.LICENSE_KEY.isSet()) {
            licenseProvider = new ZentitleLicenseChecker(this::onLicenseChanged);
        } else if(ConfigKey.LICENSE_SERVER.isSet()) {
            licenseProvider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            LicensePreferences prefs = PreferencesManager.instance().getPreferences();
            switch(prefs.getLicenseProvider()) {
                case L4J:
                    licenseProvider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    licenseProvider = new ZentitleLicenseChecker(this::onLicenseChanged);
                    break;
                case NONE:
                    licenseProvider = new ConsumerDocumentFactory(this::onLicenseChanged);
                    break;
                default:
                    // Reached for any stored provider type other than the three handled cases,
                    // which stops initialization before a status is loaded.
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = licenseProvider.getAlignment(false);

        // check for expiration
        LocalDateTime time = currentLicense.getExpiresAt();
        // True only when the expiry lies strictly between now and seven days from now; an expiry
        // in three days counts, one that already passed or is ten days away does not.
        boolean soon = (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7)));
        if(soon) {
            long last = PreferencesManager.instance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // one notification per day
            if(now - last > 24 * 60 * 60 * 1000L) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesManager.instance().update(prefs -> { prefs.setLastLicenseExpiresSoonNotification(now); });
            }
        }

        RecordRegistryHub.register(this);
    }



    @Override
    public void shutdown() {
        // Usage is sent before the provider is reloaded and the platform exits, so counts gathered
        // since the last flush are not lost on a normal exit.
        usageTracker.flushUsage();
        if(licenseProvider != null) {
            licenseProvider.reload();
        }
        // Any failure from Platform.exit is reported, and the finally block ends the JVM with
        // status 0 in every case.
        try {
            Platform.exit();
        } catch(Throwable t) {
            ErrorReporter.reportError(t);
        } finally {
            System.exit(0);
        }
    }



    @Override
    public void useFeature(LicenseFeature feature) {
        // Unsupported features are neither passed to the provider nor counted as usage; a provider
        // must already be set.
        if(!licenseProvider.isApproachSupported(feature)) {
            return;
        }
        licenseProvider.setApproach(feature);
        usageTracker.recordUsage(feature);
    }



    @Override
    public void applyLicenseKey(String licenseKey) {
        // The whole check runs on a new thread; a retry reruns this method and so starts another
        // thread.
        runInBackground(() -> {
            dialog.showProgress();
            // The Zentitle provider and preference are set before the key is parsed, so even a
            // rejected key leaves the manager on Zentitle.
            ensureProvider();
            PreferencesManager.instance().update(prefs -> { prefs.setLicenseProvider(LicenseType.ZENTITLE); });
            // An unparsable key yields null and is rejected before the switch, which cannot take a
            // null value.
            LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(licenseKey);
            if(type == null) {
                dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch(type) {
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    // These older keys are not passed to the provider directly: checkKey exchanges
                    // them, and the key returned by the server is the one handed to the provider.
                    try {
                        KeyCheckResult result = apiClient.checkKey(licenseKey);
                        if(result.isOk()) {
                            try {
                                licenseProvider.showMessage(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch(LicenseException e) {
                                // Transient failures offer a retry with the error code as text;
                                // other failures are reported and shown with the exception
                                // message.
                                if(e.isTransientError()) {
                                    dialog.showRetryError(e.getErrorCode() + "", () -> applyLicenseKey(licenseKey));
                                } else {
                                    ErrorReporter.reportError(e);
                                    dialog.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // Unexpected and unlisted problems both end in the same generic error.
                            switch(result.getProblem()) {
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
                        }
                    } catch(ModelException e) {
                        dialog.showRetryError(e.getUserMessage(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Newer keys go straight to the provider; feature properties are refreshed
                        // only if it accepts the key without throwing.
                        licenseProvider.showMessage(licenseKey);
                        updateFeatureStates(true);
                    } catch(LicenseException e) {
                        if(e.isTransientError()) {
                            String proKey = null;
                            // Only seat keys starting with "PRO" pass the key along to the retry
                            // dialog; every other transient failure passes null.
                            if(type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                proKey = licenseKey;
                            }
                            dialog.showRetryError(e.getErrorCode() + "", () -> applyLicenseKey(licenseKey), proKey);
                        } else {
                            // Error codes in knownErrorCodes are shown to the user but not sent to
                            // the error reporter.
                            if(!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.reportError(e);
                            }
                            dialog.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
                // Any other key type ends silently with the progress view still shown.
                default:
                    break;
            }
        });
    }



    @Override
    public void useLicenseServer(String server) {
        runInBackground(() -> {
            dialog.showProgress();
            PreferencesManager.instance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if(licenseProvider != null) {
                licenseProvider.reload();
            }
            licenseProvider = new FloatingLicenseChecker(this::onLicenseChanged);
            licenseProvider.showMessage("");
        });
    }



    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }


    /**
     * Set only while showLicenseDialog's showStatus call runs on the JavaFX thread;
     * onLicenseChanged uses it to decide between opening a new dialog and updating the open one.
     */
    private boolean dialogShowing = false;
    private LicenseDialog dialog;

    private void onLicenseChanged(LicenseStatus status) {
        // Sets the status first so getCurrentLicense matches what the dialog will show, then
        // enables features only for a valid status.
        assert status != null;
        currentLicense = status;
        // update features
        updateFeatureStates(status != null && status.isValid());
        // An open dialog is updated in priority order: missing, expired, an error message
        // (retryable, then unavailable, then plain), and finally no license; a valid status closes
        // an open dialog.
        if(status == null || !status.isValid()) {
            if(!dialogShowing) {
                // show dialog
                showLicenseDialog(status);
            } else {
                // dialog already open
                if(status.isMissing()) {
                    dialog.showNoLicense();
                } else if(status.isExpired()) {
                    dialog.showExpired();
                } else if(status.getErrorMessage() != null) {
                    if(status.isRetryable()) {
                        dialog.showRetryError(status.getErrorMessage(), status.getRetryAction());
                    } else if(status.isUnavailable()) {
                        dialog.showUnavailable();
                    } else {
                        dialog.showError(status.getErrorMessage());
                    }
                } else {
                    dialog.showNoLicense();
                }
            }
        } else {
            if(dialogShowing) {
                dialog.closeDialog();
            }
        }
    }



    /**
     * With permission, each feature's property mirrors whether the provider supports it; without
     * permission every property is cleared regardless of the provider.
     */
    private void updateFeatureStates(boolean permitted) {
        if(permitted) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f))
                    );
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(f -> featureProperties.get(f).set(false)
                    );
        }
    }



    /**
     * Each call starts its own thread with no queue, so two requests started close together may
     * run at the same time and finish in any order.
     */
    private void runInBackground(Runnable task) {
        Thread t = new Thread(task);
        t.start();
    }




    @Override
    public void showCurrentLicenseDialog() {
        // Uses the stored status, so the dialog shows the last state a provider reported, not a
        // freshly loaded one.
        showLicenseDialog(currentLicense);
    }



    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread; once showStatus returns, the application is shut down unless
        // the current license has become valid.
        Platform.runLater(() -> {
            dialogShowing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogShowing = false;
            if(!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }




    /**
     * Counts feature uses between flushes; the map and counters are concurrent types because
     * useFeature and shutdown may call in from different threads.
     */
    private class UsageTracker {

        /**
         * Start of the current counting window, reset after every flush.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // A flush happens only on a use, once more than 3,600,000 ms have passed since the
            // window started; with the window started at t=0 and a use at t=3,600,001 ms, counts
            // are sent.
            if(System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {  // more than an hour
                flushUsage();
            }
        }


        public void flushUsage() {
            // always true for the embedded certificate
            if("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // A ModelException from sending is ignored, and the finally block clears the
                // counts and starts a new window either way, so counts from a failed send are not
                // retried.
                try {
                    apiClient.sendUsage(usageCounts);
                } catch(ModelException ignored) {
                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
