/*
 * Manages the application's license state: it picks a license provider, runs activation and reset
 * calls against the license server, and exposes one JavaFX boolean property per feature. Each
 * server-facing action runs on its own new thread. A successful server response funnels its key
 * into applyLicenseKey, which switches to the key-based provider and hands the key over. Providers
 * report back through the handleLicenseState callback, which stores the status, updates the
 * feature properties and opens, updates or dismisses the license dialog. initializeLicense has to
 * set a provider before refreshLicense, loadLicense, isLicenseValid or recordFeatureUse are
 * called, since those dereference it without a null check.
 */
package com.solrirel.ui.license;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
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
 * Implements the RecordRegistry interface: the activation, provider-switching, feature-query and
 * shutdown entry points all route through the single provider field.
 */
public final class LicenseService implements com.solrirel.license.RecordRegistry {
    /**
     * Used by the activation methods, by applyLicenseKey for version 3 key checks, and by
     * UsageTracker to report counts.
     */
    private LicenseServerClient serverClient = new LicenseServerClient();
    /**
     * Replaced by initializeLicense, ensureZentitleProvider, migrateToNoProvider,
     * useNoLicenseProvider and useLicenseServer; most replacements release the old provider's slot
     * first.
     */
    private LicenseProvider provider;
    /**
     * Filled for every LicenseFeature in the constructor and never re-keyed, so lookups for any
     * enum value return a property.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Null until initializeLicense or the first handleLicenseState callback stores a status.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseService() {
        // Properties start false, so every feature reads as unavailable until updateFeatureStates
        // runs.
        this.featureProperties = new HashMap();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureAvailable(LicenseFeature feature) {
        // Returns false while no provider is set, for example when licensing is disabled and
        // initializeLicense returned early.
        return (provider != null) && provider.hasFeature(feature);
    }

    @Override
    public final void activateSeat(String key) {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                // The seat request is bound to this device's id; on success the returned key goes
                // through applyLicenseKey, which starts a further thread of its own.
                LicenseResponse response = serverClient.requestSeat(key, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // fail
                    dialogs.showWarning(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException ex) {
                // The retry action calls this method again with the same key, so each retry is a
                // fresh background attempt.
                dialogs.showRetry(ex.getDisplayMessage(), () -> activateSeat(key));
            }
        });
    }

    @Override
    public final void activateFloating(String key) {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                // Same flow as activateSeat, but it asks for a floating license and shows a
                // refusal as info rather than a warning.
                LicenseResponse response = serverClient.requestFloating(key, AppEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // fail
                    dialogs.showInfo(Messages.Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (LicenseServerException ex) {
                dialogs.showRetry(ex.getDisplayMessage(), () -> activateFloating(key));
            }
        });
    }

    @Override
    public final void activateWithAccount(String key) {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                LicenseStatus status = getCurrentLicense();
                // Sends both the key of the currently stored license and the new key, so this
                // relies on a status having been stored already.
                ActivationResponse activation = serverClient.activateAccount(status.getLicenseKey(), key, AppEnvironment.getInstance().getDeviceId());
                if (activation.isOk()) {
                    applyLicenseKey(activation.getLicenseKey());
                } else {
                    // fail
                    dialogs.showWithDetail(activation.getEmail(), Messages.Translation.UNTRANSLATED(activation.getMessage()));
                }
            } catch (LicenseServerException ex) {
                dialogs.showRetry(ex.getDisplayMessage(), () -> activateWithAccount(key));
            }
        });
    }

    @Override
    public final void resetActivation() {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                LicenseStatus status = getCurrentLicense();
                // Three outcomes: a completed reset applies the returned key, a reset needing
                // confirmation shows the account email with no detail, and anything else is an
                // error.
                ResetResponse reset = serverClient.resetActivation(status.getLicenseKey(), AppEnvironment.getInstance().getDeviceId());
                if (reset.isResetDone()) {
                    applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                    dialogs.showWithDetail(reset.getEmail(), (Messages.Detail) null);
                } else {
                    // fail
                    dialogs.showError(Messages.Translation.UNTRANSLATED(reset.getMessage()));
                }
            } catch (LicenseServerException ex) {
                dialogs.showRetry(ex.getDisplayMessage(), () -> resetActivation());
            }
        });
    }

    @Override
    public final void activateRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                UserResponse userResponse = serverClient.sendActivation(request, AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    // A successful response may carry no key; the user then gets a warning with no
                    // message instead of a license change.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialogs.showWarning(null);
                    }
                } else {
                    // fail
                    dialogs.showError(Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseServerException ex) {
                dialogs.showRetry(ex.getDisplayMessage(), () -> activateRequest(request));
            }
        });
    }

    @Override
    public final void validateRequest(ActivationRequest request) {
        runAsync(() -> {
            try {
                dialogs.checkThread();
                // Mirrors activateRequest but sends a validation; a success without a key is shown
                // as info.
                UserResponse userResponse = serverClient.sendValidation(request, AppEnvironment.getInstance().getDeviceId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialogs.showInfo(null);
                    }
                } else {
                    // fail
                    dialogs.showError(Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (LicenseServerException ex) {
                dialogs.showRetry(ex.getDisplayMessage(), () -> validateRequest(request));
            }
        });
    }

    /**
     * Keeps the existing instance when it is already a ZentitleLicenseProvider, so repeated calls
     * don't reset it; any other provider gives up its slot before being replaced.
     */
    private void ensureZentitleProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new ZentitleLicenseProvider(this::handleLicenseState);
        }
    }

    @Override
    public final void refreshLicense() {
        runAsync(() -> {
            dialogs.checkThread();
            // The slot is released before the new check, so the provider re-acquires it during
            // checkLicense.
            provider.releaseSlot();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus loadLicense() {
        // Runs synchronously on the caller's thread, unlike refreshLicense, and returns the
        // provider's status directly.
        return provider.checkLicense(true);
    }

    @Override
    public boolean isLicenseValid() {
        return provider.isLicenseValid();
    }

    @Override
    public void submitCredentials(String email, String password) throws CredentialException {
        ensureZentitleProvider();
        // Switches to the key-based provider first; a CredentialException from the import passes
        // straight to the caller.
        provider.importLicense(email, password);
    }

    @Override
    public String getSeatInfo(String key) {
        ensureZentitleProvider();
        return provider.loadFeatureString(key);
    }

    @Override
    public void migrateToNoProvider() {
        runAsync(() -> {
            dialogs.checkThread();
            // The provider is replaced only after the server confirms the release; on failure the
            // old provider stays and the message is shown.
            OperationResult result = provider.releaseLicense();
            if (result.isOk()) {
                provider.releaseSlot();
                provider = new NoLicenseProvider(this::handleLicenseState);
                LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // refreshLicense starts another thread, so the new provider's check completes
                // after this task ends.
                refreshLicense();
            } else {
                dialogs.showOperationError(result.getMessage());
            }
        });
    }

    @Override
    public void useNoLicenseProvider() {
        runAsync(() -> {
            dialogs.checkThread();
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new NoLicenseProvider(this::handleLicenseState);
            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            refreshLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property instance on every call, so bindings made by callers keep
        // tracking later updates.
        return featureProperties.get(feature);
    }

    @Override
    public void initializeLicense() {
        // With licensing disabled, provider and currentLicense both stay null.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }
        // Precedence is LICENSE_KEY config, then LICENSE_SERVER config, then the stored
        // preference; if both config keys are set, the key-based provider wins.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::handleLicenseState);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::handleLicenseState);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::handleLicenseState);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::handleLicenseState);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::handleLicenseState);
                    break;
                default:
                    // A stored provider type other than the three handled ones aborts
                    // initialization.
                    throw new IllegalArgumentException();
            }
        }
        // The first check runs synchronously, so currentLicense is set before this method returns.
        currentLicense = provider.checkLicense(false);

        LocalDateTime time = currentLicense.getExpiresAt();
        // Expiry must fall strictly between now and seven days from now: a license ending in 3
        // days counts, one already expired or ending in 10 days does not.
        boolean soon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (soon) {
            // check last shown
            long longValue = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms, so the warning appears at most once per day; the
            // time is stored only after the dialog has been shown.
            if (currentTimeMillis - longValue > 24*60*60*1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }
        ZentitleProvider.updateAll(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent before exit; if sending fails they are dropped.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSlot();
        }
        try {
            // System.exit(0) in the finally block runs even if Platform.exit throws, so shutdown
            // never returns normally.
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUse(LicenseFeature feature) {
        // Uses of features the provider does not grant are not counted.
        if (!provider.hasFeature(feature)) {
            return;
        }
        provider.onFeatureRevoked(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialogs.checkThread();
            ensureZentitleProvider();
            // The preference is written before the key format is checked, so it is set to ZENTITLE
            // even when the key is rejected below.
            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // A key whose format matches no known type is rejected locally, without a server call.
            if (keyType == null) {
                dialogs.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            // Version 3 seat and floating keys are exchanged through the server for the key it
            // returns; version 4 keys go to the provider unchanged; version 3 trial keys are
            // refused.
            switch (keyType) {
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        KeyCheckResult keyCheck = serverClient.checkKey(key);
                        if (keyCheck.isOk()) {
                            // ok, license key adopted
                            try {
                                // The provider receives the key returned by the server, not the
                                // key the user entered.
                                provider.onLicenseError(keyCheck.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (LicenseException licenseException) {
                                if (licenseException.isTransientError()) {
                                    // Concatenating with "" turns the numeric error code into the
                                    // retry dialog's message text.
                                    dialogs.showRetry(licenseException.getErrorCode() + "", () -> applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(licenseException);
                                    dialogs.showError(Messages.Translation.UNTRANSLATED(licenseException.getMessage()));
                                }
                            }
                        } else {
                            // Each refusal reason gets its own dialog; only an expired key routes
                            // to the expiry view.
                            switch (keyCheck.getProblem()) {
                                case KEY_EXPIRED:
                                    // key has expired
                                    dialogs.showExpired();
                                    break;
                                case KEY_UNKNOWN:
                                    // key is structurally ok, but not known by server
                                    dialogs.showError(Messages.Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogs.showMigrationError();
                                    break;
                                // UNEXPECTED and any other problem value share the generic error
                                // message.
                                case UNEXPECTED:
                                default:
                                    dialogs.showError(Messages.Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (LicenseServerException ex) {
                        dialogs.showRetry(ex.getDisplayMessage(), () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.onLicenseError(key);
                        updateFeatureStates(true);
                    } catch (LicenseException licenseException) {
                        if (licenseException.isTransientError()) {
                            String hint = null;
                            // A hint is attached only for version 4 seat keys starting with "PRO",
                            // and the hint is the key itself; all other keys retry with a null
                            // hint.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                hint = key;
                            }
                            dialogs.showRetryWithHint(licenseException.getErrorCode() + "", () -> applyLicenseKey(key), hint);
                        } else {
                            // Error codes in knownErrorCodes are shown to the user but not
                            // reported.
                            if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
                                ErrorReporter.report(licenseException);
                            }
                            dialogs.showError(Messages.Translation.UNTRANSLATED(licenseException.getMessage()));
                        }
                    }
                    break;
                case SOLRIREL3_TRIAL:
                    dialogs.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            dialogs.checkThread();
            // The provider type and server address are saved in one preferences update before the
            // floating checker is created.
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });
            if (provider != null) {
                provider.releaseSlot();
            }
            provider = new FloatingLicenseChecker(this::handleLicenseState);
            provider.onLicenseError("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // May return null before initializeLicense has run or when licensing is disabled.
        return currentLicense;
    }

    /**
     * Set true at the start of showLicenseDialog's UI task and false after showStatus returns;
     * handleLicenseState uses it to choose between opening a dialog and updating the open one.
     */
    private boolean dialogShowing = false;
    private com.solrirel.license.ui.LicenseDialog dialogs;
    /**
     * Passed to every provider as its status callback. It stores the status, enables features only
     * for a valid license, and drives the dialog. A valid status dismisses an open dialog. An
     * invalid one either opens the dialog or switches the open one to the most specific view.
     */
    private void handleLicenseState(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureStates(status != null && status.isValid());
        if (status != null && status.isValid()) {
            // dismiss dialog
            if (dialogShowing) {
                dialogs.dismiss();
            }
        } else {
            if (!dialogShowing) {
                // no dialog - show dialog
                showLicenseDialog(status);
            } else {
                // Order of precedence: invalidated, expired, error with detail, deactivated, plain
                // error, and finally a generic invalid view when no message is present.
                if (status.isInvalidated()) {
                    dialogs.showInvalid();
                } else if (status.isExpired()) {
                    dialogs.showExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.hasDetail()) {
                        dialogs.showWithDetail(status.getErrorMessage(), status.getDetail());
                    } else if (status.isDeactivated()) {
                        dialogs.showDeactivated();
                    } else {
                        dialogs.showError(status.getErrorMessage());
                    }
                } else {
                    dialogs.showInvalid();
                }
            }
        }
    }

    /**
     * When enabled, each property mirrors the provider's grant for that feature; when disabled,
     * all are forced false whatever the provider reports.
     */
    private void updateFeatureStates(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(isFeatureAvailable(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    /**
     * Each call starts a new, unpooled thread, so tasks from separate calls have no ordering
     * between them.
     */
    private void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        // Reuses the last stored status rather than querying the provider again.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // Runs on the JavaFX application thread and builds a new LicenseDialog each time,
        // replacing the dialogs instance used by the background tasks.
        Platform.runLater(() -> {
            dialogShowing = true;
            dialogs = new LicenseDialog();

            dialogs.showStatus(status);
        dialogShowing = false;
        // After showStatus returns, a license that is still invalid ends the application through
        // shutdown.
        if (!getCurrentLicense().isValid()) {
            shutdown();
        }
        });
    }


    /**
     * Counts feature uses per feature and sends them through the outer serverClient, either when
     * more than an hour has passed at the next recorded use or at shutdown.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        /**
         * ConcurrentHashMap with AtomicInteger values lets uses from different threads increment
         * the same feature's count.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger())
                .incrementAndGet();
            // 3,600,000 ms is one hour; the check only runs when a use is recorded, so idle time
            // alone never triggers a flush.
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }

        /**
         * Counts are cleared and the timer restarted whether or not the report succeeds.
         */
        public void flush() {
            try {
                serverClient.reportUsage(usageCounts);
            } catch (LicenseServerException e) {
                // counts are dropped on failure
            } finally {
            usageCounts.clear();
            timestamp = System.currentTimeMillis();
        }
    }
}
}
