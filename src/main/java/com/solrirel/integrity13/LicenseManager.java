/*
 * Manages the application's license state. At startup it picks one LicenseChecker from
 * configuration or stored preferences, asks it for a LicenseStatus, and keeps one JavaFX boolean
 * property per LicenseFeature in step with that status. User actions (activation by key, password,
 * email or request; password reset; registration) each run on a new background thread and call the
 * LicenseApi; a returned key goes to applyLicenseKey, failures go to the shared LicenseDialog, and
 * an ApiException offers a retry that reruns the same action. Providers are built with
 * handleLicenseInfo as their callback, which stores the status, updates the feature properties and
 * chooses what the dialog shows. Consumed features are counted and sent to the server by
 * UsageTracker.
 */
package com.solrirel.integrity13;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.RequestResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.settings.ApplicationMain2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.ProviderException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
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
 * The license manager contains the specific implementation.
 */
public final class LicenseManager implements RecordRegistry {
    /**
     * Server client shared by every activation action and by UsageTracker when it reports usage.
     */
    private LicenseApi licenseApi = new LicenseApi();
    /**
     * Current license provider, null until initialize chooses one. It is replaced by
     * ensureProvider, deactivateProvider, resetLicenseProvider, activateWithLicenseServer and
     * initialize, and those other than initialize release the previous provider first.
     */
    private LicenseChecker activeProvider;
    /**
     * Has one entry per LicenseFeature from construction on, so featureProperty and
     * updateFeatureProperties always find a property for any enum value.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last known status, written by initialize and handleLicenseInfo and read by getLicenseInfo,
     * activateWithEmail, resetPassword and showLicenseDialog.
     */
    private LicenseStatus licenseInfo;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Each new SimpleBooleanProperty starts false, so every feature reads as disabled until a
     * valid status arrives.
     */
    public LicenseManager() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }


    @Override
    public boolean isFeatureEnabled(LicenseFeature record) {
        // Returns false while no provider has been chosen, for example before initialize or when
        // licensing is disabled.
        return activeProvider != null && activeProvider.hasFeature(record);
    }

    @Override
    public final void activateWithKey(String personKey) {
        // The server call runs off the calling thread; the dialog check comes before any network
        // request.
        runAsync(() -> {
            try {
                licenseDialog.checkOpen();
                ActivationResponse personResponse = this.licenseApi.activateKey(personKey,
                        AppEnvironment.getInstance().getDeviceId());
                // On success the returned key goes through applyLicenseKey, which starts its own
                // thread; otherwise the server's message is shown untranslated as info.
                if (personResponse.isOk()) {
                    this.applyLicenseKey(personResponse.getLicenseKey());
                } else {
                    this.licenseDialog.showInfo(Messages.Translation.UNTRANSLATED(
                            personResponse.getMessage()));
                }
            } catch (ApiException e) {
                // The retry callback reruns activateWithKey with the same key, so a retried
                // attempt starts a new thread and repeats the whole check.
                this.licenseDialog.showRetry(e.getRetryDelay(), () -> this.activateWithKey(personKey));
            }
        });
    }

    @Override
    public final void activateWithPassword(String password) {
        runAsync(() -> {
            try {
                licenseDialog.checkOpen();
                ActivationResponse personResponse = this.licenseApi.activatePassword(
                        password, AppEnvironment.getInstance().getDeviceId());
                if (personResponse.isOk()) {
                    this.applyLicenseKey(personResponse.getLicenseKey());
                } else {
                    // Same flow as activateWithKey, but a rejected password shows a warning
                    // instead of info, and the retry resubmits the same password.
                    this.licenseDialog.showWarning(Messages.Translation.UNTRANSLATED(
                            personResponse.getMessage()));
                }
            } catch (ApiException e) {
                this.licenseDialog.showRetry(e.getRetryDelay(), () -> this.activateWithPassword(password));
            }
        });
    }

    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                this.licenseDialog.checkOpen();
                // The request carries the key of the stored status, so licenseInfo must already
                // hold a status when this runs.
                LicenseStatus mEvent = getLicenseInfo();
                UserResponse personResponse = this.licenseApi.activateEmail(mEvent.getKey(), email,
                        AppEnvironment.getInstance().getDeviceId());
                if (personResponse.isOk()) {
                    this.applyLicenseKey(personResponse.getLicenseKey());
                } else {
                    // A failure prompts with the email returned by the server, which the code does
                    // not compare with the one entered.
                    this.licenseDialog.showPrompt(personResponse.getEmail(),
                            Messages.Translation.UNTRANSLATED(
                                    personResponse.getMessage()));
                }
            } catch (ApiException e) {
                this.licenseDialog.showRetry(e.getRetryDelay(),
                        () -> this.activateWithEmail(email));
            }
        });
    }
    @Override
        public final void resetPassword() {
        runAsync(() -> {
            try {
                this.licenseDialog.checkOpen();
                LicenseStatus mEvent = this.getLicenseInfo();
                ResetResponse resetResponse = this.licenseApi.resetPassword(
                        mEvent.getKey(), AppEnvironment.getInstance().getDeviceId());
                // Three outcomes: reset done installs the returned key, a required confirmation
                // prompts with the returned email and a null message, and anything else shows the
                // server's error.
                if (resetResponse.isResetDone()) {
                    this.applyLicenseKey(resetResponse.getLicenseKey());
                } else {
                    if (resetResponse.isConfirmReset()) {
                        this.licenseDialog.showPrompt(resetResponse.getEmail(),
                                (Messages.Translatable) null);
                    } else {
                        this.licenseDialog.showError(Messages.Translation.UNTRANSLATED(
                                resetResponse.getMessage()));
                    }
                }
            } catch (ApiException e) {
                this.licenseDialog.showRetry(e.getRetryDelay(), () -> this.resetPassword());
            }
        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                this.licenseDialog.checkOpen();
                RequestResponse response = this.licenseApi
                        .activate(request, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    // A successful response can carry no key; then only an info dialog with a null
                    // message is shown and no provider changes.
                    if (response.getLicenseKey() != null) {
                        this.applyLicenseKey(response.getLicenseKey());
                    } else {
                        this.licenseDialog.showInfo(null);
                    }
                } else {
                    this.licenseDialog.showError(Messages.Translation.UNTRANSLATED(
                            response.getMessage()));
                }
            } catch (ApiException e) {
                this.licenseDialog.showRetry(e.getRetryDelay(),
                        () -> this.activateWithRequest(request));
            }
        });
    }
    @Override
    public final void registerWithRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                this.licenseDialog.checkOpen();
                RequestResponse response = licenseApi.register(request, 
                        AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        this.applyLicenseKey(response.getLicenseKey());
                    } else {
                        // Differs from activateWithRequest only in the server call and in showing
                        // a warning, not info, when the accepted response has no key.
                        this.licenseDialog.showWarning(null);
                    }
                } else {
                    this.licenseDialog.showError(Messages.Translation.UNTRANSLATED(
                            response.getMessage()));
                }
            } catch (ApiException e) {
                this.licenseDialog.showRetry(e.getRetryDelay(),
                        () -> this.registerWithRequest(request));
            }
        });
    }

    /**
     * Switches to a ZentitleProvider unless one is already active, so repeated calls keep the
     * existing instance; any other provider is released before it is replaced.
     */
    private void ensureProvider() {
        if (!(this.activeProvider instanceof ZentitleProvider)) {
            if (this.activeProvider != null) {
                this.activeProvider.release();
            }
            this.activeProvider = new ZentitleProvider(this::handleLicenseInfo);
        }
    }

    @Override
        public final void refreshLicense() {
        // Releases and then re-checks with the same provider; the returned status is not stored
        // here, unlike in initialize.
        runAsync(() -> {
            licenseDialog.checkOpen();
            activeProvider.release();
            activeProvider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicenseInfo() {
        // Passes true where every other call passes false, and returns the status without storing
        // it in licenseInfo.
        return this.activeProvider.checkLicense(true);
    }

    @Override
    public boolean isLicensed() {
        return this.activeProvider.isLicensed();
    }


    @Override
    public void storeCredentials(String name, String password) throws ProviderException {
        // Forces a ZentitleProvider first, so calling this while another provider is active
        // releases and replaces that provider.
        this.ensureProvider();
        this.activeProvider.unsupportedUpdate(name, password);
    }

    @Override
    public String getProviderValue(String name) {
        // Same provider switch as storeCredentials before the lookup.
        this.ensureProvider();
        return this.activeProvider.unsupportedDecrypt(name);
    }

    @Override
    public void deactivateProvider() {
        runAsync(() -> {
            licenseDialog.checkOpen();
            // Only when the provider reports success is it swapped for a NullProductStore, the
            // stored provider type set to NONE, and a refresh started; on failure the message is
            // shown and the current provider stays.
            OperationResult mPropertyEvent = activeProvider.releaseLicense();
            if (mPropertyEvent.isOk()) {
                this.activeProvider.release();
                this.activeProvider = new NullProductStore(this::handleLicenseInfo);
                ApplicationMain2.getInstance().update((mSensorEvent) -> {
                    mSensorEvent.setLicenseProvider(LicenseType.NONE);
                });
                this.refreshLicense();
            } else {
                this.licenseDialog.showNotice(mPropertyEvent.getMessage());
            }
        });
    }

    @Override
    public void resetLicenseProvider() {
        // Same switch to NullProductStore as deactivateProvider, but without calling
        // releaseLicense, so it does not depend on the provider's answer.
        runAsync(() -> {
            this.licenseDialog.checkOpen();
            if (this.activeProvider != null) {
                this.activeProvider.release();
            }
            this.activeProvider = new NullProductStore(this::handleLicenseInfo);
            ApplicationMain2.getInstance().update((mSensorEvent) -> {
                mSensorEvent.setLicenseProvider(LicenseType.NONE);
            });
            this.refreshLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature record) {
        // Returns the same property instance on every call, so UI bindings made once keep
        // following later updates.
        return this.featureProperties.get(record);
    }

    @Override
    public void initialize() {
        // With licensing disabled nothing is set: activeProvider stays null, no status is loaded
        // and the watchdog is not started.
        if (!AppEnvironment.getInstance().isLicenseEnabled()) return;
        // Priority: a configured license key wins over a configured license server, and both win
        // over the stored preference.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.activeProvider = new ZentitleProvider(this::handleLicenseInfo);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.activeProvider = new FloatingLicenseHandler(this::handleLicenseInfo);
        } else {
            LicensePreferences preferences = ApplicationMain2.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J: {
                    this.activeProvider = new FloatingLicenseHandler(this::handleLicenseInfo);
                    break;
                }
                case ZENTITLE: {
                    this.activeProvider = new ZentitleProvider(this::handleLicenseInfo);
                    break;
                }
                case NONE: {
                    this.activeProvider = new NullProductStore(this::handleLicenseInfo);
                    break;
                }
                default: {
                    // A stored provider value outside the three handled cases stops initialization
                    // with an exception.
                    throw new IllegalArgumentException();
                }
            }
        }
        // A synchronous check; unlike the provider callback path, its result is stored directly.
        this.licenseInfo = this.activeProvider.checkLicense(false);
        LocalDateTime minute = this.licenseInfo.getExpiryDate();
        // True only when expiry is strictly in the future and less than 7 days away; for example,
        // expiry in 3 days qualifies, while expiry in 8 days or yesterday does not.
        boolean notificationCondition = minute != null &&
                minute.isAfter(LocalDateTime.now()) && minute.isBefore(LocalDateTime.now().plusDays(7L));
        if (notificationCondition) {
            long longValue2 = ApplicationMain2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentDay = System.currentTimeMillis();
            // 24*60*60*1000 = 86,400,000 ms, so the reminder appears at most once per day; last
            // shown 23 hours ago (82,800,000 ms) means no dialog. The timestamp is saved only
            // after the dialog is shown.
            if (currentDay - longValue2 > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(licenseInfo).show();
                ApplicationMain2.getInstance().update((mSensorEvent) -> {
                    mSensorEvent.setLastLicenseExpiresSoonNotification(currentDay);
                });
            }
        }
        // Started only after the first status is loaded and any expiry reminder has been handled.
        LicenseWatchdog.start(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before the provider is released and the process ends.
        this.usageTracker.flush();
        if (this.activeProvider != null) {
            this.activeProvider.release();
        }
        // System.exit in finally ends the JVM with status 0 even if Platform.exit throws; such a
        // throwable is reported first.
        try {
            Platform.exit();
        } catch (Throwable end) {
            ErrorReporter.report(end);
        } finally {
            System.exit(0);
        }
    }


    @Override
    public void consumeFeature(LicenseFeature record) {
        // Features the provider does not grant are ignored and not counted.
        if (!this.activeProvider.hasFeature(record)) return;
        this.activeProvider.onFeatureRemoved(record);
        this.usageTracker.recordUsage(record);
        return;
    }

    @Override
    public void applyLicenseKey(String key) {
        this.runAsync(() -> {
            this.licenseDialog.checkOpen();
            // The switch to ZentitleProvider and the stored ZENTITLE type happen before the key is
            // checked, so they stay in place even when the key is then rejected.
            this.ensureProvider();
            ApplicationMain2.getInstance().update((mSensorEvent) -> {
                mSensorEvent.setLicenseProvider(LicenseType.ZENTITLE);
            });
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // A null type means fromKey did not recognise the key's format; no server call is
            // made.
            if (keyType == null) {
                this.licenseDialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL: {
                    // Trial keys of this type are refused locally, with no server call.
                    this.licenseDialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                }
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING: {
                    try {
                        // These keys are checked by the server first, and the key from the check
                        // result, not the entered one, is handed to the provider.
                        KeyCheckResult check = this.licenseApi.checkKey(key);
                        if (check.isOk()) {
                            try {
                                this.activeProvider.onLicenseError(check.getLicenseKey());
                                this.updateFeatureProperties(true);
                            } catch (LicenseException licenseError) {
                                // Transient errors offer a retry labelled with the error code as
                                // text; other errors are reported and their message shown.
                                if (licenseError.isTransientError()) {
                                    this.licenseDialog.showRetry(licenseError.getErrorCode() + "",
                                            () -> this.applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(licenseError);
                                    this.licenseDialog.showError(Messages.Translation
                                            .UNTRANSLATED(licenseError.getMessage()));
                                }
                            }
                            // Returning here keeps a successful check from reaching the problem
                            // switch below.
                            return;
                        }
                        // Maps the server's problem code to a dialog; UNEXPECTED and any unlisted
                        // code share the generic error.
                        switch (check.getProblem()) {
                            case KEY_EXPIRED: {
                                this.licenseDialog.showExpired();
                                return;
                            }
                            case MULTIKEY_MIGRATION_NOT_POSSIBLE: {
                                this.licenseDialog.showMigrationError();
                                return;
                            }
                            case KEY_UNKNOWN: {
                                this.licenseDialog.showError(Messages.Translation.LicenseDialog_invalid_license_key);
                                return;
                            }
                            case UNEXPECTED:
                            default: {
                                this.licenseDialog.showError(Messages.Translation.LicenseDialog_unkown_error);
                                return;
                            }
                        }
                    } catch (ApiException e) {
                        this.licenseDialog.showRetry(e.getRetryDelay(),
                                () -> this.applyLicenseKey(key));
                    }
                    return;
                }
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER: {
                    try {
                        // These keys go straight to the provider, with no server check.
                        this.activeProvider.onLicenseError(key);
                        this.updateFeatureProperties(true);
                    } catch (LicenseException licenseError) {
                        if (licenseError.isTransientError()) {
                            // Stays null unless the condition below holds, so showRetryWithKey
                            // gets null for other keys.
                            String seatKey = null;
                            // Only SOLRIREL4_SEAT keys starting with "PRO" are passed on to the
                            // retry dialog. For all others null is passed.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                seatKey = key;
                            }
                            this.licenseDialog.showRetryWithKey(licenseError.getErrorCode() + "",
                                    () -> this.applyLicenseKey(key), seatKey);
                        } else {
                            // Every non-transient error is shown, but only those whose code is not
                            // in knownErrorCodes are reported.
                            if (!LicenseException.knownErrorCodes.contains(licenseError.getErrorCode())) {
                                ErrorReporter.report(licenseError);
                            }
                            this.licenseDialog.showError(Messages.Translation.UNTRANSLATED(licenseError.getMessage()));
                        }
                    }
                    return;
                }
            }
        });
    }

    @Override
    public void activateWithLicenseServer(String server) {
        this.runAsync(() -> {
            this.licenseDialog.checkOpen();
            // The server address and L4J type are stored before the new provider is built, so they
            // persist even if that provider then fails.
            ApplicationMain2.getInstance().update((mSensorEvent) -> {
                mSensorEvent.setLicenseProvider(LicenseType.L4J);
                mSensorEvent.setLicenseServer(server);
            });
            if (this.activeProvider != null) {
                this.activeProvider.release();
            }
            this.activeProvider = new FloatingLicenseHandler(this::handleLicenseInfo);
            this.activeProvider.onLicenseError("");
        });
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        return this.licenseInfo;
    }

    /**
     * True only while showLicenseDialog runs handleButton on the FX thread; handleLicenseInfo
     * reads it to update the open dialog rather than open a new one.
     */
    private boolean initializing = false;

    private LicenseDialog licenseDialog;

    /**
     * Called by providers with each new status. When no dialog is being handled, an invalid status
     * opens the license dialog. While one is handled, the first matching case wins: blocked, trial
     * expired, an error message (transient with detail, then seat limit, then plain), otherwise
     * not licensed. A valid status during handling calls onLicenseValid.
     */
    private void handleLicenseInfo(LicenseStatus mRequest) {
        assert (mRequest != null);
        this.licenseInfo = mRequest;
        // An invalid status turns every feature property false, whatever the provider would answer
        // per feature.
        this.updateFeatureProperties(mRequest != null && mRequest.isValid());
        if (mRequest == null || !mRequest.isValid()) {
            if (!initializing) {
                this.showLicenseDialog(mRequest);
            } else {
                if (mRequest.isBlocked()) {
                    this.licenseDialog.showNotLicensed();
                } else if (mRequest.isTrialExpired()) {
                    this.licenseDialog.showExpired();
                } else if (mRequest.getErrorMessage() != null) {
                    if (mRequest.isTransient()) {
                        this.licenseDialog.showErrorWithDetail(mRequest.getErrorMessage(), mRequest.getErrorCode());
                    } else if (mRequest.isSeatLimit()) {
                        this.licenseDialog.showSeatLimit();
                    } else {
                        this.licenseDialog.showError(mRequest.getErrorMessage());
                    }
                } else {
                    this.licenseDialog.showNotLicensed();
                }
            }
        } else if (initializing) {
            this.licenseDialog.onLicenseValid();
        }
    }

    /**
     * When licensed, each property takes the provider's hasFeature answer; a null provider gives
     * false. When not licensed, all are set false.
     */
    private void updateFeatureProperties(boolean licensed) {
        if (licensed) {
            Arrays.stream(LicenseFeature.values())
                    .forEach((mFeature) -> this.featureProperties.get(mFeature).set(this.isFeatureEnabled(mFeature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach((mFeature) -> this.featureProperties.get(mFeature).set(false));
        }
    }

    private void runAsync(Runnable aggregation) {
        // Each call starts a new thread; nothing waits for it.
        new Thread(aggregation).start();
    }


    @Override
    public void showCurrentLicenseDialog() {
        this.showLicenseDialog(licenseInfo);
    }

    @Override
    public void showLicenseDialog(LicenseStatus dialog) {
        // Runs on the JavaFX thread and replaces the dialog field each time. The validity check
        // runs right after handleButton returns, and an invalid status then exits the application
        // through shutdown.
        Platform.runLater(() -> {
            this.initializing = true;
            this.licenseDialog = new LicenseDialog();
            this.licenseDialog.handleButton(dialog);
            this.initializing = false;
            if (!getLicenseInfo().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature uses since the last flush and sends them to the server.
     */
    private class UsageTracker {

        /**
         * Start of the current counting period, reset after each flush.
         */
        private long timestamp;
        /**
         * A ConcurrentHashMap of AtomicIntegers lets counts be incremented from different threads
         * without locking.
         */
        private Map<LicenseFeature, AtomicInteger> featureCounts;

        public UsageTracker() {
            this.timestamp = System.currentTimeMillis();
            this.featureCounts = new ConcurrentHashMap<>();
        }


        public void recordUsage(LicenseFeature record) {
            // computeIfAbsent creates a counter at zero for a feature's first use, so the first
            // increment gives 1.
            this.featureCounts.computeIfAbsent(record, (mFeature) -> new AtomicInteger())
                    .incrementAndGet();
            // 60*60*1000 = 3,600,000 ms; elapsed time is only checked when a use is recorded, so
            // counts wait for the next use after the hour or for shutdown.
            if (System.currentTimeMillis() - this.timestamp > 60 * 60 * 1000) {
                this.flush();
            }
        }


        public void flush() {
            // The embedded certificate is always longer than 15 characters, so usage is always reported
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // The finally block runs even after the return in the catch, so counts are cleared
                // and the period restarted whether or not the report succeeds.
                try {
                    LicenseManager.this.licenseApi.reportUsage(this.featureCounts);
                } catch (ApiException v) {
                    return;
                } finally {
                    this.featureCounts.clear();
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
