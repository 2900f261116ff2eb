/*
 * Coordinates the application's licensing. At start-up it picks a license provider from
 * configuration keys or saved preferences; afterwards it sends activation, reset and license
 * requests to a client on background threads. Every key these requests return goes to
 * applyLicenseKey, which classifies the key, stores it through the current provider and recomputes
 * one boolean property per feature. Providers report status back through the applyLicenseState
 * callback passed to their constructors; that callback updates currentLicense and the feature
 * properties and chooses which dialog to show. Feature uses are counted and sent to the client in
 * batches, when more than an hour has passed at a recorded use and on exit.
 */
package com.solrirel.licensing3;

import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.app.i18n.TranslatableText;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.app.types.LicenseProviderType;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseRegistrationException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.ui.LicenseDialog;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseManager implements RecordRegistry {

    /**
     * Client for every server call: activation, reset, key checks and usage reports.
     */
    private LicenseClient licenseClient = new LicenseClient();
    /**
     * Replaced by ensureProvider, initLicensing, tryDisableLicenseServer, resetLicenseProvider and
     * useLicenseServer; each of these except initLicensing closes the previous provider before
     * assigning a new one.
     */
    private LicenseProvider licenseProvider;
    /**
     * Holds one property per LicenseFeature value. They are created in the constructor and never
     * replaced, so bindings to them stay valid; only updateFeatureProperties changes their values.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Set by initLicensing and by applyLicenseState; it stays null if initLicensing returns early
     * because licensing is disabled.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Filling the map here means getFeatureProperty returns a property for any feature before
     * licensing starts; each starts false, the SimpleBooleanProperty default.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // With no provider (licensing disabled or not yet initialised), every feature reports
        // disabled.
        return licenseProvider != null && licenseProvider.isAllowed(feature);
    }

    /**
     * Activate the given license key.
     *
     * @param key input by the user
     */
    @Override
    public final void activateLicenseKey(String key) {
        // Runs on a new thread. On success the returned key goes to applyLicenseKey, which starts
        // its own thread. A LicenseDialogs exception offers a retry that calls this method again
        // with the same key, repeating the whole flow.
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                KeyResponse response
                        = licenseClient.activateKey(key,
                                AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    messageDialogs.showKeyError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> activateLicenseKey(key));
            }
        });
    }

    /**
     * Activate a floating key.
     *
     * @param key input by the user, assumed to be a floating key
     */
    @Override
    public final void activateFloatingKey(String key) {
        // Same flow as activateLicenseKey, but through the floating-key endpoint and the
        // floating-key error dialog.
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                KeyResponse response
                        = licenseClient.activateFloating(key,
                                AppEnvironment.getInstance().getClientId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    messageDialogs.showFloatingKeyError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> activateFloatingKey(key));
            }
        });
    }

    /**
     * Activate with the current account and the given activation key.
     */
    @Override
    public final void activateWithAccount(String key) {
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                // The account id comes from the cached status, so initLicensing must have set
                // currentLicense before this runs.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse activationResponse
                        = licenseClient.activateWithAccount(status.getAccountId(), key, AppEnvironment.getInstance().getClientId());
                if (activationResponse.isOk()) {
                    applyLicenseKey(activationResponse.getLicenseKey());
                } else {
                    messageDialogs.showActivationError(activationResponse.getEmail(), Messages.UNTRANSLATED(activationResponse.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> activateWithAccount(key));
            }
        });
    }

    /**
     * Reset the license of the current account.
     */
    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                LicenseStatus status = getCurrentLicense();
                ResetResponse resetResponse
                        = licenseClient.resetLicense(status.getAccountId(),
                                AppEnvironment.getInstance().getClientId());
                // Three outcomes: reset done applies the returned key; confirm reset shows the
                // activation dialog with the account email and no message text; anything else
                // shows the server message.
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else if (resetResponse.isConfirmReset()) {
                    messageDialogs.showActivationError(resetResponse.getEmail(), (TranslatableText) null);
                } else {
                    messageDialogs.showError(Messages.UNTRANSLATED(resetResponse.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void activateByRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                UserResponse userResponse
                        = licenseClient.requestLicense(request,
                                AppEnvironment.getInstance().getClientId());
                if (userResponse.isOk()) {
                    // An ok response without a key is treated as a key error with no message text.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        messageDialogs.showKeyError(null);
                    }
                } else {
                    messageDialogs.showError(Messages.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> activateByRequest(request));
            }
        });
    }

    @Override
    public final void activateByRequestQuietly(ActivationRequest request) {
        runAsync(() -> {
            try {
                messageDialogs.prepare();
                UserResponse userResponse
                        = licenseClient.requestLicenseQuietly(request,
                                AppEnvironment.getInstance().getClientId());
                if (userResponse.isOk()) {
                    // Same as activateByRequest except for the endpoint and the dialog shown when
                    // no key comes back.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        messageDialogs.showFloatingKeyError(null);
                    }
                } else {
                    messageDialogs.showError(Messages.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseDialogs ex) {
                messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> activateByRequestQuietly(request));
            }
        });
    }

    /**
     * Keeps an existing ZentitleLicenseProvider so its session is reused. Any other provider, or
     * none, is closed if present and replaced.
     */
    private void ensureProvider() {
        if (!(licenseProvider instanceof ZentitleLicenseProvider)) {
            if (licenseProvider != null) {
                licenseProvider.close();
            }
            licenseProvider = new ZentitleLicenseProvider(this::applyLicenseState);
        }
    }

    @Override
    public final void refreshLicense() {
        runAsync(() -> {
            messageDialogs.prepare();
            // Closes and reopens the provider session; the status returned by openSession is
            // discarded here, unlike in initLicensing.
            licenseProvider.close();
            licenseProvider.openSession(false);
        });
    }

    @Override
    public final LicenseStatus getLicense() {
        // Opens a session on every call instead of returning the cached status; getCurrentLicense
        // returns the cached one.
        return licenseProvider.openSession(true);
    }

    @Override
    public boolean hasValidLicense() {
        return licenseProvider.hasValidLicense();
    }

    @Override
    public void registerLicense(String recipient, String body) throws LicenseRegistrationException {
        // ensureProvider runs first, so registering also switches away from any other provider
        // type.
        ensureProvider();
        licenseProvider.sendMessage(recipient, body);
    }

    @Override
    public String getLicenseStatus(String key) {
        ensureProvider();
        return licenseProvider.transform(key);
    }

    @Override
    public void tryDisableLicenseServer() {
        runAsync(() -> {
            messageDialogs.prepare();
            // The provider switches to NoLicenseProvider only when getConfig reports ok; otherwise
            // the current provider stays and its message is shown.
            OperationResult result = licenseProvider.getConfig();
            if (result.isOk()) {
                licenseProvider.close();
                licenseProvider = new NoLicenseProvider(this::applyLicenseState);
                // Persisting NONE makes the next initLicensing pick NoLicenseProvider, unless a
                // license key or server config key takes precedence.
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseProviderType.NONE));
                refreshLicense();
            } else {
                messageDialogs.showMessage(result.getMessage());
            }
        });
    }

    @Override
    public void resetLicenseProvider() {
        // Unlike tryDisableLicenseServer, this switches to NoLicenseProvider without checking
        // anything first.
        runAsync(() -> {
            messageDialogs.prepare();
            if (licenseProvider != null) {
                licenseProvider.close();
            }
            licenseProvider = new NoLicenseProvider(this::applyLicenseState);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseProviderType.NONE));
            refreshLicense();
        });
    }

    @Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        // Never null for a LicenseFeature, because the constructor filled the map with every
        // value.
        return featureProperties.get(feature);
    }

    @Override
    public void initLicensing() {
        // Returning here leaves the provider and currentLicense null.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Precedence: the LICENSE_KEY config beats LICENSE_SERVER, which beats saved preferences.
        // With both keys set, for example, ZentitleLicenseProvider is chosen.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            licenseProvider = new ZentitleLicenseProvider(this::applyLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseProvider = new FloatingLicenseHandler(this::applyLicenseState);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getSettings();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    licenseProvider = new FloatingLicenseHandler(this::applyLicenseState);
                    break;
                case ZENTITLE:
                    licenseProvider = new ZentitleLicenseProvider(this::applyLicenseState);
                    break;
                case NONE:
                    licenseProvider = new NoLicenseProvider(this::applyLicenseState);
                    break;
                default:
                    // A provider type not listed here aborts start-up before any session is
                    // opened.
                    throw new IllegalArgumentException();
            }

        }
        // Sets currentLicense directly; later changes arrive through applyLicenseState.
        currentLicense = licenseProvider.openSession(false);
        LocalDateTime time = currentLicense.getExpiryTime();
        // True only for an expiry strictly in the future and less than seven days away. Expiry in
        // three days gives true; expiry in eight days, or already past, gives false.
        boolean b = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (b) {
            long lastNotification = LicenseManager2.getInstance().getSettings().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, so the warning shows at most once a
            // day. A warning shown yesterday at 10:00, checked today at 09:00, is 23 hours old and
            // is not repeated.
            if (currentTimeMillis - lastNotification > 1000 * 60 * 60 * 24) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                // The timestamp is saved only after the dialog is shown, so skipped checks do not
                // reset the one-day window.
                LicenseManager2.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }
        // Registration comes last, once the provider and currentLicense are in place.
        LicenseManagerHolder.register(this);
    }

    @Override
    public void exitApplication() {
        // Flushing before closing the provider sends the last usage batch. System.exit in the
        // finally block ends the JVM even if Platform.exit throws, after that error is reported.
        usageTracker.flush();
        if (licenseProvider != null) {
            licenseProvider.close();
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
    public void recordFeatureUse(LicenseFeature feature) {
        // Features the provider does not allow are neither passed to setCategory nor counted.
        if (!licenseProvider.isAllowed(feature)) {
            return;
        }
        licenseProvider.setCategory(feature);
        usageTracker.recordUse(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            messageDialogs.prepare();
            // The provider switch and the ZENTITLE preference happen before the key is classified,
            // so even a rejected key changes both.
            ensureProvider();
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseProviderType.ZENTITLE));
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // fromKey returns null for a key it cannot classify; nothing is stored then.
            if (keyType == null) {
                messageDialogs.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                // Trial keys are rejected with a message and nothing is stored.
                case SOLRIREL3_TRIAL:
                    messageDialogs.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // SOLRIREL3 keys are checked with the server first, and the key returned
                        // by the check is stored, not the user's input.
                        KeyCheckResult checkResult = licenseClient.checkKey(key);
                        if (checkResult.isOk()) {
                            try {
                                licenseProvider.storeToken(checkResult.getLicenseKey());
                                updateFeatureProperties(true);
                            } catch (LicenseException licenseException) {
                                // Transient errors offer a retry showing the error code, which
                                // reruns all of applyLicenseKey; other errors are reported and
                                // their message is shown.
                                if (licenseException.isTransientError()) {
                                    messageDialogs.showRetryDialog("" + licenseException.getErrorCode(), () -> applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(licenseException);
                                    messageDialogs.showError(Messages.UNTRANSLATED(licenseException.getMessage()));
                                }
                            }
                        } else {
                            // UNEXPECTED and any unlisted problem show the same unknown-error
                            // message.
                            switch (checkResult.getProblem()) {
                                case KEY_EXPIRED:
                                    messageDialogs.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    messageDialogs.showMigrationNotPossible();
                                    break;
                                case KEY_UNKNOWN:
                                    messageDialogs.showError(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    messageDialogs.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    messageDialogs.showError(Messages.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (LicenseDialogs ex) {
                        messageDialogs.showRetryDialog(ex.getRetryMessage(), () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // SOLRIREL4 keys are stored directly, without a server check.
                        licenseProvider.storeToken(key);
                        updateFeatureProperties(true);
                    } catch (LicenseException licenseException) {
                        if (licenseException.isTransientError()) {
                            String proKey = null;
                            // A prefilled key goes to the retry dialog only for SOLRIREL4_SEAT
                            // keys starting with "PRO". For every other key it is null.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                proKey = key;
                            }
                            messageDialogs.showRetryDialog("" + licenseException.getErrorCode(), () -> applyLicenseKey(key), proKey);
                        } else {
                            // Known error codes are shown to the user but not sent to
                            // ErrorReporter; only unknown codes are reported.
                            if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
                                ErrorReporter.report(licenseException);
                            }
                            messageDialogs.showError(Messages.UNTRANSLATED(licenseException.getMessage()));
                        }
                    }
                    break;
                // Other key types only get the provider switch and preference update made above.
                default:
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            messageDialogs.prepare();
            // Provider type and server address are persisted in one update before the provider is
            // swapped.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseProviderType.L4J);
                prefs.setLicenseServer(server);
            });
            if (licenseProvider != null) {
                licenseProvider.close();
            }
            licenseProvider = new FloatingLicenseHandler(this::applyLicenseState);
            // The handler gets an empty token; the server address is written only to preferences
            // here, not passed to the handler.
            licenseProvider.storeToken("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while showLicenseDialog builds and configures a LicenseDialog on the JavaFX
     * thread. applyLicenseState reads it to choose between specific messages and opening the full
     * license dialog.
     */
    private boolean startingUp = false;
    /**
     * Replaced on each showLicenseDialog call; every flow shows its messages through the latest
     * instance.
     */
    private LicenseDialog messageDialogs;

    /**
     * Status callback given to every provider. A valid status enables features as the provider
     * allows; any other status clears them all. Outside dialog start-up an invalid status opens
     * the license dialog; during start-up it shows the first matching message: unlicensed,
     * expired, error message (retry, migration blocked or plain error), otherwise unlicensed.
     */
    private void applyLicenseState(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (startingUp) {
                messageDialogs.showAlreadyLicensed();
            }
        } else {
            if (!startingUp) {
                showLicenseDialog(status);
            } else if (status.isUnlicensed()) {
                messageDialogs.showUnlicensed();
            } else if (status.isExpired()) {
                messageDialogs.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.isRetryable()) {
                    messageDialogs.showRetryDialog(status.getErrorMessage(), status.getRetryAction());
                } else if (status.isMigrationBlocked()) {
                    messageDialogs.showMigrationBlocked();
                } else {
                    messageDialogs.showError(status.getErrorMessage());
                }
            } else {
                messageDialogs.showUnlicensed();
            }
        }
    }

    /**
     * Passing true still asks the provider about each feature, so a valid license can leave some
     * properties false. If the provider allows only feature A, A becomes true and all others
     * false.
     */
    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach(feature
                    -> featureProperties.get(feature).set(isFeatureEnabled(feature))
            );
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature
                    -> featureProperties.get(feature).set(false)
            );
        }
    }

    /**
     * Each call starts a new thread, so separate calls have no ordering. activateLicenseKey and
     * the applyLicenseKey it triggers, for example, run on two different threads.
     */
    private void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicenseDialog() {
        // Uses the cached status rather than opening a new session.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. currentLicense is checked once configureButton returns, and a
        // status that is still invalid exits the application.
        Platform.runLater(() -> {
            startingUp = true;
            messageDialogs = new LicenseDialog();
            messageDialogs.configureButton(status);
            startingUp = false;
            if (!getCurrentLicense().isValid()) {
                exitApplication();
            }
        });
    }

    /**
     * Counts feature uses per feature and sends them to the client in batches, then starts a new
     * count.
     */
    private class UsageTracker {

        private long timestamp = System.currentTimeMillis();
        /**
         * ConcurrentHashMap and AtomicInteger let calls from several threads increment counts
         * without losing any.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUse(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // The hour check, 3,600,000 ms, runs only when a use is recorded. A use at 0 minutes
            // followed by one at 61 minutes flushes both together; with no further uses, nothing
            // is sent until exit.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            try {
                licenseClient.reportUsage(usageCounts);
            } catch (LicenseDialogs ex) {
            } finally {
                // Clearing and resetting in finally means a failed report drops that batch instead
                // of resending it.
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
            }
        }
    }

}
