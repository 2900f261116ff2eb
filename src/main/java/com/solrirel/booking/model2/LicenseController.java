/*
 * Coordinates license checking for the application by choosing one license provider at startup,
 * from configuration keys or saved preferences, and forwarding feature checks to it. It mirrors
 * the result into one observable boolean property per feature. Server operations such as key
 * activation, login, reset and license requests each run on a new background thread and report
 * outcomes through the current LicenseDialog. On success they funnel into applyZentitleKey, which
 * switches to a ZentitleProvider and refreshes it with the key. Providers report status changes
 * back through onLicenseChanged, which stores the status, updates the feature properties and picks
 * what the dialog shows. A UsageTracker counts consumed features and uploads them hourly and at
 * shutdown.
 */
package com.solrirel.booking.model2;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.SeatCredentialsException;
import com.solrirel.license.model2.AccountException;
import com.solrirel.account.role.AppEnvironment;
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

/**
 * Handles the license server interaction.
 * <p>
 * Picks the license provider on startup and handles the server replies.
 */
public final class LicenseController implements RecordRegistry {

    /**
     * One client instance is shared by every background thread that talks to the server.
     */
    private ServerClient serverClient = new ServerClient();

    /**
     * Active provider; null until initialize assigns one, and isFeatureAllowed treats null as
     * "nothing allowed".
     */
    private LicenseCheckListener provider;

    /**
     * Holds one property per LicenseFeature, all created in the constructor, so featureProperty
     * returns a non-null property for any enum value and UI bindings keep the same instance.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last known status, written by initialize and by onLicenseChanged.
     */
    private LicenseStatus currentLicense;

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * SimpleBooleanProperty starts as false, so every feature appears disabled until a valid
     * license updates the properties.
     */
    public LicenseController() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    /**
     * Whether the given feature is enabled.
     */
    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Returns false while no provider has been chosen, for example before initialize or when
        // the environment is disabled.
        return provider != null && provider.isFeatureAllowed(feature);
    }

    /**
     * Activate the given key with the server.
     */
    @Override

    public final void activateLicenseKey(String key) {
        // Runs on its own thread so the server round trip does not block the caller. A successful
        // reply hands the returned key to applyZentitleKey, which starts yet another thread; a
        // refused reply shows the server text untranslated; a LicenseException offers a retry that
        // re-runs this method with the same key.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                KeyResponse response = serverClient.activateKey(key, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    applyZentitleKey(response.getLicenseKey());
                } else {
                    dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> activateLicenseKey(key));
            }
        });
    }

    /**
     * Activate the seat key with the server.
     */
    @Override

    public final void activateSeatKey(String key) {
        // Same flow as activateLicenseKey but through the seat endpoint, and a refused reply is
        // shown as a warning rather than info.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                KeyResponse response = serverClient.activateSeat(key, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    applyZentitleKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> activateSeatKey(key));
            }
        });
    }

    /**
     * Log in with the given email to get a seat key for the current license.
     */
    @Override
    public final void loginWithCredentials(String email) {
        // Sends the key of the current license together with the email; when the server does not
        // return a key, the dialog asks the user to confirm the email address returned by the
        // server.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = serverClient.login(status.getKey(), email, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    applyZentitleKey(response.getLicenseKey());
                } else {
                    dialog.showEmailConfirmation(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> loginWithCredentials(email));
            }
        });
    }

    /**
     * Complete the reset request.
     */
    @Override
    public final void completeLicenseReset() {
        // The reset reply has three outcomes: reset done applies the returned key, reset needing
        // confirmation shows the email confirmation with no message, and anything else shows the
        // server text as an error.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                LicenseStatus status = getCurrentLicense();
                ResetResponse result = serverClient.reset(status.getKey(), AppEnvironment.getInstance().getClientId());
                if (result.isResetDone()) {
                    applyZentitleKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    dialog.showEmailConfirmation(result.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> completeLicenseReset());
            }
        });
    }

    /**
     * Request a new license with the given data.
     */
    @Override
    public final void refreshLicense(LicenseRequest request) {
        // An OK reply without a key is not an error here; the dialog shows info with a null
        // message, presumably because the license is delivered another way.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                UserResponse response = serverClient.requestLicense(request, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyZentitleKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo((LocalizedMessage)null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> refreshLicense(request));
            }
        });
    }

    /**
     * Request existing licenses for the given data.
     */
    @Override
    public final void fetchLicense(LicenseRequest request) {
        // Differs from refreshLicense only in the server call used and in showing a warning
        // instead of info when an OK reply carries no key.
        runAsync(() -> {
            try {
                dialog.clearMessage();
                UserResponse response = serverClient.requestLicenseWithKey(request, AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        applyZentitleKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning((LocalizedMessage)null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseException ex) {
                dialog.showRetry(ex.getRetryMessage(),
                        () -> fetchLicense(request));
            }
        });
    }

    /**
     * Replaces the provider only when it is not already a ZentitleProvider, so repeated calls keep
     * the same instance and its state; the old provider's slot is released before the replacement.
     */
    private void ensureZentitleProvider() {
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
    }

    /**
     * Reload the current license.
     */
    @Override
    public final void reloadLicense() {
        // Releases the slot and validates again with false, the same argument used at startup; the
        // returned status is discarded here.
        runAsync(() -> {
            dialog.clearMessage();
            provider.releaseSlot();
            provider.validate(false);
        });
    }

    /**
     * Fetch the current license.
     */
    @Override
    public final LicenseStatus fetchCurrentLicense() {
        // Runs synchronously on the caller's thread with true, and unlike reloadLicense neither
        // releases the slot nor writes currentLicense.
        return provider.validate(true);
    }

    @Override
    public boolean isProviderActive() {
        // Answers with the provider's supportsFloating result.
        return provider.supportsFloating();
    }

    /**
     * Apply the new seat credentials.
     */
    @Override
    public void saveSeatCredentials(String token, String session) throws SeatCredentialsException {
        // Switches to a ZentitleProvider first so the token and session reach that provider; a
        // SeatCredentialsException propagates to the caller.
        ensureZentitleProvider();
        provider.rejectFeatureSet(token, session);
    }

    @Override
    public String resolveLicenseKey(String session) {
        // Like saveSeatCredentials this runs synchronously and first ensures a ZentitleProvider
        // before delegating.
        ensureZentitleProvider();
        return provider.unsupportedGet(session);
    }

    @Override
    public void disableLicenseServer() {
        // The provider is replaced only when the server confirms the release; in that case the
        // slot is freed, a NoneProvider is installed, NONE is stored in preferences and the
        // license is reloaded. Otherwise the server message is shown and the provider stays as it
        // was.
        runAsync(() -> {
            dialog.clearMessage();
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.releaseSlot();
                provider = new NoneProvider(this::onLicenseChanged);
                LicenseManager2.getInstance().update((s) -> s.setLicenseProvider(LicenseType.NONE));
                reloadLicense();
            } else {
                dialog.showMessage(result.getMessage());
            }
        });
    }

    @Override
    public void resetToNoneProvider() {
        // Unlike disableLicenseServer this does not contact the server before switching to
        // NoneProvider.
        runAsync(() -> {
            dialog.clearMessage();
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new NoneProvider(this::onLicenseChanged);
            LicenseManager2.getInstance().update((s) -> s.setLicenseProvider(LicenseType.NONE));
            reloadLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the shared property, so callers binding to it see later updates from
        // updateFeatureProperties.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When the environment is disabled, provider and currentLicense both stay null.
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }
        // Precedence is LICENSE_KEY, then LICENSE_SERVER, then the stored provider preference; a
        // preference outside the three known types throws IllegalArgumentException.
        if(ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
        else if(ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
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
                    throw new IllegalArgumentException();
            }
        }
        // Validates synchronously, so startup waits for the provider's answer.
        currentLicense = provider.validate(false);
        LocalDateTime time = currentLicense.getExpiryTime();
        // Counts as expiring only when the expiry lies strictly in the future and within seven
        // days; e.g. an expiry three days away gives true, while a past expiry or a null time
        // gives false.
        boolean isExpiring = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (isExpiring) {
            long alertedAt = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, so the warning is shown at most once
            // per day across startups because the time is stored right after showing.
            if (now - alertedAt > 1000 * 60 * 60 * 24) {
                LicenseExpiresSoonDialog dialog = new LicenseExpiresSoonDialog(currentLicense);
                dialog.show();
                LicenseManager2.getInstance().update((prefs) -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Receives this controller only after a provider exists and has been validated.
        ClassAnchor.update(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the slot is released. System.exit(0) sits in finally so the
        // process ends even when Platform.exit throws, after the error has been reported.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSlot();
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
    public void consumeFeature(LicenseFeature feature) {
        // Disallowed features are neither passed on nor counted; allowed ones go to
        // provider.onFeatureDenied and then into the usage counts.
        if (!provider.isFeatureAllowed(feature)) {
            // do nothing if disabled
            return;
        }
        provider.onFeatureDenied(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyZentitleKey(String key) {
        // The provider switch and the stored ZENTITLE preference happen before the key is
        // classified, so they take effect even when the key is then rejected.
        runAsync(() -> {
            dialog.clearMessage();
            ensureZentitleProvider();
            LicenseManager2.getInstance().update((s) -> s.setLicenseProvider(LicenseType.ZENTITLE));
            // A null type means LicenseKeys did not recognise the key format at all.
            LicenseKeys.LicenseKeyType status = LicenseKeys.fromKey(key);
            if (status == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (status) {

                // Trial keys of this kind are rejected without contacting the server.
                case SOLRIREL3_TRIAL:
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                // These keys are checked with the server first, and the provider is refreshed with
                // the key the server returns rather than the one entered.
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        KeyCheckResult result = serverClient.checkKey(key);
                        if (result.isOk()) {
                            try {
                                provider.refresh(result.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (AccountException accountEx) {
                                // Transient account errors offer a retry labelled with the numeric
                                // error code; any other account error is reported and its message
                                // shown.
                                if (accountEx.isTransientError()) {
                                    dialog.showRetry(accountEx.getErrorCode() + "", () -> applyZentitleKey(key));
                                } else {
                                    ErrorReporter.report(accountEx);
                                    dialog.showError(Translation.UNTRANSLATED(accountEx.getMessage()));

                                }
                            }
                        } else {
                            // Maps the server's problem to a dialog; UNEXPECTED and any unlisted
                            // problem both fall back to the generic unknown-error text.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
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
                    } catch (LicenseException ex) {
                        dialog.showRetry(ex.getRetryMessage(),
                                () -> applyZentitleKey(key));
                    }
                    break;
                // These key types skip the server check and go straight to the provider.
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.refresh(key);
                        updateFeatureProperties(true);
                    } catch (AccountException accountEx) {
                        if (accountEx.isTransientError()) {
                            // The session handed to the retry dialog stays null unless both
                            // conditions below hold, in which case it is the key itself.
                            String session = null;
                            // A session is passed only for SOLRIREL4_SEAT keys starting with
                            // "PRO"; every other retry gets null.
                            if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                session = key;
                            }
                            dialog.showRetryForKey(accountEx.getErrorCode() + "", () -> applyZentitleKey(key), session);
                        } else {
                            // Only error codes outside AccountException.knownErrorCodes are
                            // reported; known ones are just shown to the user.
                            if (!AccountException.knownErrorCodes.contains(accountEx.getErrorCode())) {
                                ErrorReporter.report(accountEx);
                            }
                            dialog.showError(Translation.UNTRANSLATED(accountEx.getMessage()));
                        }
                    }

                    break;
            }
        });
    }

    @Override
    public void enableLicenseServer(String url) {
        // Preferences get provider type L4J and the server URL before the new
        // FloatingLicenseChecker is created and refreshed with an empty key.
        runAsync(() -> {
            dialog.clearMessage();
            LicenseManager2.getInstance().update((s) -> {
                s.setLicenseProvider(LicenseType.L4J);
                s.setLicenseServer(url);
            });
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
            provider.refresh("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Set true only while showLicenseDialogOnFx is inside dialog.showFor; onLicenseChanged uses it
     * to decide between updating the open dialog and opening a new one.
     */
    private boolean loading = false;
    private LicenseDialog dialog;

    /**
     * Callback handed to every provider. A valid status only updates the open dialog. An invalid
     * one opens a new dialog when none is loading; otherwise the dialog shows, in priority order,
     * unlicensed, key expired, a retryable error, the device limit, a plain error, or no license.
     */
    private void onLicenseChanged(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());

        if (status != null && status.isValid()) {
            if (loading) {
                dialog.showLicenseValid();
            }
        } else {
            // invalid license
            if (!loading) {
                showLicenseDialogOnFx(status);
            } else if (status.isUnlicensed()) {
                dialog.showNoLicense();
            } else if (status.isKeyExpired()) {
                dialog.showKeyExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.shouldRetry()) {
                    dialog.showRetryableError(status.getErrorMessage(), status.getRetryMessage());
                } else if (status.isDeviceLimit()) {
                    dialog.showDeviceLimit();
                } else{
                    dialog.showError(status.getErrorMessage());
                }
            } else {
                dialog.showNoLicense();

            }
        }
    }

    /**
     * With true each property takes the provider's current answer; with false every property is
     * cleared regardless of the provider.
     */
    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach((f) -> featureProperties.get(f).set(isFeatureAllowed(f)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach((f) -> featureProperties.get(f).set(false));
        }
    }

    /**
     * Each call starts a new unpooled thread, so two requests can run concurrently with no
     * ordering between them.
     */
    private void runAsync(Runnable r) {
        new Thread(r).start();
    }

    @Override
    public void showCurrentLicenseDialog() {
        // Uses the stored status, which is null if initialize returned early.
        showLicenseDialogOnFx(currentLicense);
    }

    @Override
    public void showLicenseDialogOnFx(LicenseStatus status) {
        // Runs on the JavaFX thread. If the current license is still invalid after showFor
        // returns, the application is shut down.
        Platform.runLater(() -> {
            loading = true;
            dialog = new LicenseDialog();
            dialog.showFor(status);
            loading = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature usage in memory and sends the counts to the server in batches.
     */
    private class UsageTracker {

        /**
         * Time of creation or of the last flush; recordUsage compares against it.
         */
        private long timestamp = System.currentTimeMillis();

        // usage count per feature since the last flush
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        /**
         * The increment is atomic and the map is concurrent, so calls from several threads lose no
         * counts.
         */
        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, (f) -> new AtomicInteger()).incrementAndGet();
            // A flush happens on the first usage more than an hour after the last one; e.g. a
            // flush at 10:00 and a usage at 11:00:01 triggers an upload.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // A LicenseException from the upload is swallowed, and finally clears the counts
                // and restarts the timer either way, so counts from a failed upload are dropped.
                try {
                    serverClient.upload(usageCounts);
                } catch (LicenseException ex) {

                } finally {
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }

    }

}
