/*
 * Coordinates the application's licensing: it picks a LicenseProvider at startup from config keys
 * or stored preferences, and lets the UI switch providers or activate a license through an
 * ApiClient. Activation, reset and provider-switch calls each run on a new background thread and
 * show progress in the shared LicenseDialog. Each ends by applying a license key, showing a
 * message, or offering a retry that reruns the same call. Providers built here get
 * onLicenseChanged as their callback, which stores the status, updates one BooleanProperty per
 * LicenseFeature and drives the dialog. Feature use is counted by an inner UsageTracker, which
 * sends the counts about hourly and on exit; provider stays null until initialize or a switching
 * call sets it.
 */
package com.solrirel.ThDut9Ze6MafaTV;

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
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.preferences.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

final public class LicenseManager implements RecordRegistry {
    /**
     * Shared by every server call in this class, including the usage reports sent by UsageTracker.
     */
    private ApiClient apiClient = new ApiClient();
    /**
     * The active license source; each switch made after initialize releases the old provider's
     * slot before replacing it.
     */
    private LicenseProvider provider;
    /**
     * One observable flag per feature, created once in the constructor; only the values change
     * later, through updateFeatureStates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status stored by initialize or onLicenseChanged; null before either has run.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Fills featureProperties with a property for every LicenseFeature value, each starting false,
     * so UI bindings can attach before any license is known.
     */
    public LicenseManager() {
        this.featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Gives false while no provider is set, for example when licensing is disabled and
        // initialize returned early.
        return provider != null && provider.isFeatureAllowed(feature);
    }

    @Override
    public final void activateWithKey(String key) {
        // The retry dialog reruns this whole method with the same key, which starts yet another
        // thread.
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        // A successful response carries a license key, which applyLicenseKey
                        // installs in a further background task.
                        LicenseResponse response = apiClient.activateKey(key, AppEnvironment.getInstance().getDeviceId());
                        if (response.isOk()) {
                            applyLicenseKey(response.getLicenseKey());
                        } else {
                            // The server's rejection text is shown unchanged, wrapped as
                            // untranslated.
                            dialog.showInfo(Messages.Translation.UNTRANSLATED(response.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> activateWithKey(key));
                    }
                }
        );
    }

    @Override
    public final void activateWithLogin(String login) {
        // Same flow as activateWithKey, except that a rejection is shown as a warning rather than
        // as info.
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        LicenseResponse response = apiClient.loginAndActivate(login, AppEnvironment.getInstance().getDeviceId());
                        if (response.isOk()) {
                            applyLicenseKey(response.getLicenseKey());
                        } else {
                            dialog.showWarning(Messages.Translation.UNTRANSLATED(response.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> activateWithLogin(login));
                    }
                }
        );
    }

    @Override
    public final void activateByToken(String token) {
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        // Uses the key from the status last stored in currentLicense, so a current
                        // license must already be known when this runs.
                        LicenseStatus status = getCurrentLicense();
                        ActivationResponse response = apiClient.activateWithToken(status.getKey(), token, AppEnvironment.getInstance().getDeviceId());
                        if (response.isOk()) {
                            applyLicenseKey(response.getLicenseKey());
                        } else {
                            // On rejection the dialog shows the e-mail address from the response
                            // together with the server message.
                            dialog.showEmailMessage(response.getEmail(), Messages.Translation.UNTRANSLATED(response.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> activateByToken(token));
                    }
                }
        );
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        LicenseStatus status = getCurrentLicense();
                        ResetResponse resetResponse = apiClient.resetKey(status.getKey(), AppEnvironment.getInstance().getDeviceId());
                        // Three outcomes: the reset is done and the new key is applied; the reset
                        // waits for confirmation and only the e-mail address is shown, with no
                        // message; or the server message is shown as an error.
                        if (resetResponse.isResetDone()) {
                            applyLicenseKey(resetResponse.getLicenseKey());
                        } else if (resetResponse.isConfirmReset()) {
                            dialog.showEmailMessage(resetResponse.getEmail(), (LocalizedMessage) null);
                        } else {
                            dialog.showError(Messages.Translation.UNTRANSLATED(resetResponse.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> resetLicense());
                    }
                }
        );
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        UserResponse response = apiClient.activate(request, AppEnvironment.getInstance().getDeviceId());
                        if (response.isOk()) {
                            // An OK response may carry no key, in which case an info with no
                            // message is shown instead of applying anything.
                            if (response.getLicenseKey() != null) {
                                applyLicenseKey(response.getLicenseKey());
                            } else {
                                dialog.showInfo(null);
                            }
                        } else {
                            dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> activateWithRequest(request));
                    }
                }
        );
    }

    @Override
    public final void activateWithRequestRetry(ActivationRequest request) {
        runAsync(() -> {
                    try {
                        dialog.showProgress();
                        // Same as activateWithRequest but uses the server's retry activation, and
                        // shows a warning rather than info when no key comes back.
                        UserResponse response = apiClient.activateRetry(request, AppEnvironment.getInstance().getDeviceId());
                        if (response.isOk()) {
                            if (response.getLicenseKey() != null) {
                                applyLicenseKey(response.getLicenseKey());
                            } else {
                                dialog.showWarning(null);
                            }
                        } else {
                            dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
                        }
                    } catch (ApiException e) {
                        dialog.showRetryDialog(e.getRetryMessage(), () -> activateWithRequestRetry(request));
                    }
                }
        );
    }

    private void ensureProvider() {
        // An existing ZentitleProvider is kept, so repeated calls do not recreate it; any other
        // provider has its slot released before it is replaced.
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
    }


    @Override
    public final void resetProvider() {
        runAsync(() -> {
                    dialog.showProgress();
                    // Frees the slot and checks again without forcing (false); the status that
                    // checkLicense returns is not used here.
                    provider.releaseSlot();
                    provider.checkLicense(false);
                }
        );
    }

    @Override
    public final LicenseStatus fetchLicense() {
        // Passes true to checkLicense, unlike the false used by initialize and resetProvider, and
        // returns the status without storing it in currentLicense.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isLicenseValid() {
        return provider.isFloatingEnabled();
    }


    @Override
    public void saveCredentials(String key, String value) throws CredentialsException {
        // Credentials always go through the key-based provider: ensureProvider switches to it
        // first, so saving a value may replace a floating or none provider.
        ensureProvider();
        provider.writeValue(key, value);
    }

    @Override
    public String lookupValue(String key) {
        ensureProvider();
        return provider.readValue(key);
    }

    @Override
    public void migrateToLocalLicense() {
        runAsync(() -> {
                    dialog.showProgress();
                    // The switch happens only if the provider releases its license: the slot is
                    // freed, a NoneProvider is installed, NONE is persisted, and resetProvider
                    // checks again on another thread. On failure the provider is kept and its
                    // message is shown.
                    OperationResult result = provider.releaseLicense();
                    if (result.isOk()) {
                        provider.releaseSlot();
                        provider = new NoneProvider(this::onLicenseChanged);
                        PreferencesManager.getInstance().update(iw -> {
                            iw.setLicenseProvider(LicenseType.NONE);
                        });
                        resetProvider();
                    } else {
                        dialog.showFailure(result.getMessage());
                    }
                }
        );
    }

    @Override
    public void useNoLicenseProvider() {
        runAsync(() -> {
                    dialog.showProgress();
                    // Unlike migrateToLocalLicense, no license is released first, and a null
                    // provider is allowed.
                    if (provider != null) {
                        provider.releaseSlot();
                    }
                    provider = new NoneProvider(this::onLicenseChanged);
                    PreferencesManager.getInstance().update(iw -> {
                        iw.setLicenseProvider(LicenseType.NONE);
                    });
                    resetProvider();
                }
        );
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns null only for a key not in LicenseFeature, because the constructor filled every
        // value.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled nothing is set: provider and currentLicense stay null, and this
        // manager is not registered.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }
        // Explicit configuration wins: a configured license key selects the key-based provider,
        // otherwise a configured server selects the floating checker. The stored preference is
        // used only when neither is set.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            LicensePreferences iw = PreferencesManager.getInstance().getPreferences();
            switch (iw.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new NoneProvider(this::onLicenseChanged);
                    break;
                default:
                    // A provider type not handled above stops startup with an exception.
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiresAt();
        // Counts as expiring soon only when the expiry lies strictly between now and seven days
        // ahead; a past or null expiry gives no reminder.
        boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long lastNotify = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // Shows at most once per 24 hours: 24*3600*1000 = 86,400,000 ms. A reminder shown 20
            // hours ago gives 72,000,000, which is not greater, so it is skipped. The stored time
            // changes only when the dialog is shown.
            if (now - lastNotify > 24*3600*1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesManager.getInstance().update(iw -> {
                    iw.setLastLicenseExpiresSoonNotification(now);
                });
            }
        }
        // Registration happens only after a provider is chosen and the first status is stored.
        LicenseRegistry.register(this);
    }



    @Override
    public void exitApplication() {
        // Pending usage counts are sent before the provider's slot is released and the application
        // stops.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSlot();
        }
        // System.exit in finally ends the JVM with status 0 even if Platform.exit throws; such a
        // throwable is reported first.
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void consumeFeature(LicenseFeature feature) {
        // A disallowed feature is neither passed to the provider nor counted.
        if (!provider.isFeatureAllowed(feature)) {
            return;
        }
        provider.onFeatureAdded(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
                    dialog.showProgress();
                    // The provider switch and the ZENTITLE preference happen before the key is
                    // examined, so a rejected key still leaves that provider selected.
                    ensureProvider();
                    PreferencesManager.getInstance().update(iw -> {
                        iw.setLicenseProvider(LicenseType.ZENTITLE);
                    });
                    LicenseKeyType keyType = LicenseKeys.fromKey(key);
                    // A key that matches no known type is refused before any server call.
                    if (keyType == null) {
                        dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                        return;
                    }
                    // SOLRIREL3 trial keys are refused. SOLRIREL3 seat and floating keys are first
                    // checked with the server, and the key returned by that check is applied.
                    // SOLRIREL4 keys are applied as given.
                    switch (keyType) {
                        case SOLRIREL3_TRIAL:
                            dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                            return;
                        case SOLRIREL3_SEAT:
                        case SOLRIREL3_FLOATING:
                            try {
                                // The server check decides between a specific problem dialog and
                                // applying the key that the check returns.
                                KeyCheckResult check = apiClient.checkKey(key);
                                if (!check.isOk()) {
                                    switch (check.getProblem()) {
                                        case KEY_EXPIRED:
                                            dialog.showExpired();
                                            break;
                                        case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                            dialog.showMultiKeyMigrationError();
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
                                        // On success the key returned by the server, not the one
                                        // passed in, goes to the provider; feature flags are then
                                        // recomputed from the provider.
                                        provider.onServerUpdate(check.getLicenseKey());
                                        updateFeatureStates(true);
                                    } catch (LicenseException ex) {
                                        // Transient failures offer a retry labelled with the error
                                        // code; all other failures are reported and their message
                                        // is shown.
                                        if (ex.isTransientError()) {
                                            dialog.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(key));
                                        } else {
                                            ErrorReporter.report(ex);
                                            dialog.showError(Messages.Translation.UNTRANSLATED(ex.getMessage()));
                                        }
                                    }
                                }
                            } catch (ApiException e) {
                                dialog.showRetryDialog(e.getRetryMessage(), () -> applyLicenseKey(key));
                            }
                            break;
                        case SOLRIREL4_SEAT:
                        case SOLRIREL4_FLOATING:
                        case SOLRIREL4_OTHER:
                            try {
                                // These key types go straight to the provider without a server
                                // check.
                                provider.onServerUpdate(key);
                                updateFeatureStates(true);
                            } catch (LicenseException ex) {
                                if (ex.isTransientError()) {
                                    String proKey = null;
                                    // a PRO seat key is handed on to the retry dialog
                                    if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                        proKey = key;
                                    }
                                    dialog.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(key), proKey);
                                } else {
                                    // Error codes in knownErrorCodes are shown without being sent
                                    // to ErrorReporter; any other code is reported as well.
                                    if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                        ErrorReporter.report(ex);
                                    }
                                    dialog.showError(Messages.Translation.UNTRANSLATED(ex.getMessage()));
                                }
                            }
                            break;
                    }
                }
        );
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
                    dialog.showProgress();
                    // The L4J provider type and the server address are persisted before the
                    // provider is replaced.
                    PreferencesManager.getInstance().update(iw -> {
                        iw.setLicenseProvider(LicenseType.L4J);
                        iw.setLicenseServer(server);
                    });
                    if (provider != null) {
                        provider.releaseSlot();
                    }
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    // The new checker receives an empty string through onServerUpdate rather than
                    // a key.
                    provider.onServerUpdate("");
                }
        );
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while openDialog's UI-thread task is inside handleButton; onLicenseChanged uses it
     * to update the open dialog instead of opening another.
     */
    private boolean dialogShowing = false;
    /**
     * Replaced by each openDialog; background tasks call whichever instance was created last.
     */
    private LicenseDialog dialog;

    /**
     * Stores the status and recomputes feature flags. A valid status refreshes an open dialog, and
     * an invalid one opens a dialog if none is showing. Otherwise the open dialog shows the most
     * specific problem, checked in this order: unlicensed, expired, an error message (retryable,
     * then seat limit, then plain), and finally not licensed.
     */
    private void onLicenseChanged(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureStates(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogShowing) {
                dialog.refreshDialog();
            }
        } else if (!dialogShowing) {
            openDialog(status);
        } else {
            if (status.isUnlicensed()) {
                dialog.showNotLicensed();
            } else if (status.isExpired()) {
                dialog.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.isRetryable()) {
                    dialog.showRetryDialog(status.getErrorMessage(), status.getRetryAction());
                } else if (status.isSeatLimitReached()) {
                    dialog.showSeatLimit();
                } else {
                    dialog.showError(status.getErrorMessage());
                }
            } else {
                dialog.showNotLicensed();
            }
        }
    }

    private void updateFeatureStates(boolean enabled) {
        // With true, each flag mirrors the provider's answer for its feature; with false, every
        // flag is cleared whatever the provider says.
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

    private void runAsync(Runnable task) {
        // Each call starts a new thread, so several tasks may run at the same time.
        new Thread(task).start();
    }

    /**
     * Counts feature uses per period in a ConcurrentHashMap of AtomicIntegers, so increments from
     * several threads are not lost.
     */
    private class UsageTracker {
        /**
         * Start of the current counting period; reset by each flush.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent creates the counter on a feature's first use, then every use
            // increments it.
            counts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // The period is checked on each recorded use, so a flush happens at the first use
            // after more than an hour (3,600,000 ms), not on a timer.
            if (System.currentTimeMillis() - timestamp > 3600*1000) {
                flush();
            }
        }

        // sends the collected usage counts and starts a new counting period
        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    apiClient.sendUsage(counts);
                } catch (ApiException e) {
                    return;
                } finally {
                    // Also runs on the early return from the catch, so counts are dropped and a
                    // new period starts whether or not sending succeeded.
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void openCurrentDialog() {
        // Reopens the dialog with the last stored status, which may be null before initialize.
        openDialog(currentLicense);
    }

    // exits the application when the dialog closes without a valid license
    @Override
    public void openDialog(LicenseStatus status) {
        // The dialog work runs on the JavaFX application thread; dialogShowing is true only while
        // handleButton runs.
        Platform.runLater(() -> {
            dialogShowing = true;
            dialog = new LicenseDialog();
            dialog.handleButton(status);
            dialogShowing = false;
            // Reads the stored status, which reflects any onLicenseChanged during handleButton,
            // rather than the status passed in.
            if (!getCurrentLicense().isValid()) {
                exitApplication();
            }
        });
    }	

}
