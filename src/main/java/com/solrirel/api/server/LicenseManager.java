/*
 * Manages the application's license lifecycle. At startup it picks a license checker from
 * command-line options or stored preferences. Activation, login, reset and provider-switch
 * requests each run on a new background thread, and the checker reports status changes back
 * through onLicenseChanged. That callback stores the latest status, refreshes one boolean property
 * per feature, and opens, updates or closes the license dialog. Server calls go through a shared
 * result builder; an ApiException from it becomes a retry prompt that calls the same method again.
 * Feature usage is counted and sent in batches.
 */
package com.solrirel.api.server;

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
import com.solrirel.app.cli.options.CommandLineOption;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFailedException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/**
 * Holds one active license checker at a time. Switching providers releases the previous checker
 * before the replacement is created, except in resetToDefaultProvider, where releaseLicenseResult
 * must succeed first.
 */
public final class LicenseManager implements RecordRegistry {

    /**
     * Performs every server request made here, including the usage upload done by UsageTracker.
     */
    private LicenseResultBuilder resultBuilder = new LicenseResultBuilder();
    /**
     * Null until initialize picks a checker, and it stays null when licensing is disabled in the
     * app environment; isFeatureEnabled treats null as no feature enabled.
     */
    private LicenseCheckHandler licenseHandler;
    /**
     * Filled once in the constructor with a property for every LicenseFeature value. Listeners
     * bound early therefore keep receiving later updates, which are made only through
     * updateFeatureProperties.
     */
    private Map<LicenseFeature,BooleanProperty> featureProperties;
    /**
     * Last status seen; it is assigned in initialize and in each onLicenseChanged call, and is
     * null before either has run.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseManager() {
        featureProperties=new HashMap<>();
        // Every property starts false until a valid license is reported.
        for(LicenseFeature cz: LicenseFeature.values()){
            featureProperties.put(cz,new SimpleBooleanProperty());
        }
        
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature description) {
        return licenseHandler != null && licenseHandler.isFeatureActive(description);
    }

    @Override
    public final void activateLicense(String activationKey) {
        // Each activation method follows one pattern: show progress, call the server, then apply
        // the returned key on success or show its message otherwise. A retry re-invokes the method
        // with the same argument, which starts a fresh thread; applyLicenseKey also starts its own
        // thread.
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseResponse licResp = resultBuilder.buildLicenseResponse(activationKey, AppEnvironment.getInstance().getSessionToken());
                if (licResp.isOk()) {
                    applyLicenseKey(licResp.getLicenseKey());
                } else {
                    dialog.showWarning(Translation.UNTRANSLATED(licResp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> activateLicense(activationKey));
            }
        });
    }

    @Override
    public final void activateWithKey(String key) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseResponse licResp = resultBuilder.buildKeyResponse(key, AppEnvironment.getInstance().getSessionToken());
                if (licResp.isOk()) {
                    applyLicenseKey(licResp.getLicenseKey());
                } else {
                    dialog.showInfo(Translation.UNTRANSLATED(licResp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> activateWithKey(key));
            }
        });
    }

    @Override
    public final void loginWithCredentials(String password) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                // Uses the key of the stored current status, so it depends on initialize or a
                // license change having set currentLicense.
                LicenseStatus licInfo = getCurrentLicense();
                ActivationResponse resp = resultBuilder.buildLoginResponse(licInfo.getLicenseKey(), password,AppEnvironment.getInstance().getSessionToken());
                if (resp.isOk()) {
                    applyLicenseKey(resp.getLicenseKey());
                } else {
                    dialog.showMessage(resp.getEmail(), Translation.UNTRANSLATED(resp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> loginWithCredentials(password));
            }
        });
    }

    @Override
    public final void resetPassword() {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseStatus licInfo = getCurrentLicense();
                ResetResponse resp = resultBuilder.buildResetResponse(licInfo.getLicenseKey(),AppEnvironment.getInstance().getSessionToken());
                // Three outcomes: a completed reset applies the returned key, a reset needing
                // confirmation shows only the email, and anything else shows the server message as
                // an error.
                if (resp.isResetDone()) {
                    applyLicenseKey(resp.getLicenseKey());
                } else if (resp.isConfirmReset()) {
                    dialog.showMessage(resp.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(resp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> resetPassword());
            }
        });
    }

    @Override
    public final void activateWithRequest(ActivationRequest ar) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse resp = resultBuilder.buildRequestResponse(ar,AppEnvironment.getInstance().getSessionToken());

                if (resp.isOk()) {
                    // A successful response without a key shows a warning with no message and
                    // applies nothing.
                    if (resp.getLicenseKey() != null) {
                        applyLicenseKey(resp.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(resp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> activateWithRequest(ar));
            }
        });
    }

    @Override
    public final void activateSilently(ActivationRequest ar) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse licResp = resultBuilder.buildSilentResponse(ar, AppEnvironment.getInstance().getSessionToken());

                if (licResp.isOk()) {
                    if (licResp.getLicenseKey() != null) {
                        applyLicenseKey(licResp.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(licResp.getMessage()));
                }
            } catch (ApiException ex) {
                dialog.retryPrompt(ex.getUserMessage(), () -> activateSilently(ar));
            }
        });
    }


    /**
     * Replaces the handler only when it is not already a ZentitleLicenseChecker, so repeated calls
     * keep the same checker and whatever it has activated.
     */
    private void ensureProvider() {
        if (!(licenseHandler instanceof ZentitleLicenseChecker)) {
            if (licenseHandler != null) {
                licenseHandler.releaseLicense();
            }
            licenseHandler = new ZentitleLicenseChecker(this::onLicenseChanged);
        }
    }


    @Override
    public final void reloadLicenseState() {
        runInBackground(() -> {
            dialog.showProgress();
            // Releasing before checking makes the reload start from scratch; the resulting status
            // reaches this class through onLicenseChanged rather than a return value.
            licenseHandler.releaseLicense();
            licenseHandler.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus getLicenseState() {
        // Passes true, unlike initialize and reloadLicenseState, which pass false; the returned
        // status is not stored in currentLicense.
        return licenseHandler.checkLicense(true);
    }

    @Override
    public boolean isLicensed() {
        return licenseHandler.usesFloatingLicense();
    }

    @Override
    public void activateOnServer(String licenseServerEndpoint, String id) throws LicenseFailedException {
        // Forces a ZentitleLicenseChecker before handing it the endpoint and id, so any other
        // provider in use is released.
        ensureProvider();
        licenseHandler.setLicenseProperty(licenseServerEndpoint, id);
    }

    @Override
    public String queryLicenseInfo(String licenseLevel){
        ensureProvider();
        return licenseHandler.resolveProperty(licenseLevel); 
    }


    @Override
    public void resetToDefaultProvider() {
        runInBackground(() -> {
            dialog.showProgress();

            // The provider is switched only when the release result is OK; otherwise the current
            // handler is kept and the result's message is shown.
            OperationResult result = licenseHandler.releaseLicenseResult();
            if (result.isOk()) {
                // set license handler to expiry notifer
                licenseHandler.releaseLicense();
                licenseHandler=new ExpiryNotifier(this::onLicenseChanged);
                // Persisting NONE makes the next initialize choose ExpiryNotifier as well.
                LicenseManager2.getInstance().update(licensePrefs -> {
                    licensePrefs.setLicenseProvider(LicenseType.NONE);
                });
                // Starts another thread that releases the new notifier and checks it again, so the
                // dialog gets a fresh status.
                reloadLicenseState();
            } else {
                dialog.showResetError(result.getMessage());
            }
        });
    }

    @Override
    public void useNoLicenseProvider() {
        runInBackground(() -> {
            dialog.showProgress();
            if(licenseHandler!=null){
            licenseHandler.releaseLicense();
            }
            licenseHandler = new ExpiryNotifier(this::onLicenseChanged);
            LicenseManager2.getInstance().update(licensePrefs -> {
                licensePrefs.setLicenseProvider(LicenseType.NONE);
            });

            reloadLicenseState();
        });
        
    }

    
    @Override
    public final BooleanProperty featureProperty(LicenseFeature cz){
        // Null is returned only for a null key, since every enum value was mapped in the
        // constructor.
        return featureProperties.get(cz);
    }


    @Override
    public void initialize() {
        // With licensing disabled, nothing is checked and the manager is not registered for
        // license events.
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Command-line options take precedence over the stored preference, and LICENSE_KEY wins
        // over LICENSE_SERVER when both are set.
        if (CommandLineOption.LICENSE_KEY.isSet()) {
            licenseHandler = new ZentitleLicenseChecker(this::onLicenseChanged);
        } else if (CommandLineOption.LICENSE_SERVER.isSet()) {
            licenseHandler = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            LicensePreferences licensePrefs = LicenseManager2.getInstance().getPreferences();
            switch (licensePrefs.getLicenseProvider()) {
                case L4J:
                    licenseHandler = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    licenseHandler = new ZentitleLicenseChecker(this::onLicenseChanged);
                    break;
                case NONE: {
                    licenseHandler = new ExpiryNotifier(this::onLicenseChanged);
                    break;
                }
                default:
                    // A provider value outside the three handled ones aborts initialize before the
                    // license check and registration.
                    throw new IllegalArgumentException();

            }
        }
        // The first status is stored directly here; later statuses arrive through the callback.
        currentLicense = licenseHandler.checkLicense(false);
        LocalDateTime expiryDate = currentLicense.getExpiryDate();
        // Only a future expiry inside the next week qualifies. For example, an expiry three days
        // ahead passes both tests, while one exactly seven days ahead fails the strict isBefore
        // and a past expiry fails isAfter.
        if (expiryDate != null && expiryDate.isAfter(LocalDateTime.now()) && expiryDate.isBefore(LocalDateTime.now().plusDays(7))) {
            // currentLicense is valid but expires in the next 7 days
            long latestTimestamp = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long t = System.currentTimeMillis();
            // The limit is 86,400,000 ms, one day. If the last notice was 20 hours ago, the
            // difference is 72,000,000 ms, so no dialog is shown.
            if (t - latestTimestamp > 24 * 60 * 60 * 1000) {
                // last notification is older than one day
                new LicenseExpiresSoonDialog(currentLicense).show();
                // The time captured before showing the dialog is what gets persisted, so the next
                // one-day window is measured from it.
                LicenseManager2.getInstance().update(licensePrefs -> {
                    licensePrefs.setLastLicenseExpiresSoonNotification(t);
                });
            }
        }
        // Reached only after a successful check, so an early return or exception above leaves the
        // manager unregistered.
        LicenseEvents.register(this);
    }

    @Override
    public void shutdown() {
        // Pending usage counts are sent first so they are not lost when the process ends below.
        usageTracker.flush();
        if (licenseHandler != null) {
            licenseHandler.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            // In finally, so the process exits with status 0 even when Platform.exit throws and
            // the error is reported.
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUsage(LicenseFeature description) {
        // Only features the current checker reports as active are counted.
        if (!licenseHandler.isFeatureActive(description)) {
            return;
        }
        licenseHandler.onClientRejected(description);
        usageTracker.recordUsage(description);
    }



    @Override
    public void applyLicenseKey(String licenseKey) {
        // The Zentitle provider is forced and persisted before the key is even parsed, so an
        // unrecognised or rejected key still leaves ZENTITLE as the stored provider.
        runInBackground(() -> {
            dialog.showProgress();
            ensureProvider();
            LicenseManager2.getInstance().update(licensePrefs -> {
                licensePrefs.setLicenseProvider(LicenseType.ZENTITLE);
            });
            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
            // A key whose type cannot be recognised stops here with an error and no activation.
            if (keyType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    // Trial keys of this type are rejected with a specific message instead of
                    // being activated.
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    // this is somewhat special handling for legacy solrirel3 keys

                    KeyCheckResult result;
                    try {
                        // Legacy keys are first sent to the server, and the key it returns, not
                        // the one entered, is activated. A request failure retries the whole
                        // applyLicenseKey.
                        result = resultBuilder.checkKey(licenseKey);
                    } catch (ApiException ex) {
                        dialog.retryPrompt(ex.getUserMessage(), () -> applyLicenseKey(licenseKey));
                        break;
                    }
                    if (result.isOk()) {
                        try {
                            licenseHandler.activateKey(result.getLicenseKey());
                            updateFeatureProperties(true);
                        } catch (LicenseException ex) {
                            if (ex.isTransientError()) {
                                // The numeric error code, converted to text, is the retry prompt's
                                // message.
                                dialog.retryPrompt(ex.getErrorCode() + "", () -> applyLicenseKey(licenseKey));
                            } else {

                                // On this legacy path every non-transient error is reported,
                                // whereas the newer-key path reports only codes outside
                                // knownErrorCodes.
                                ErrorReporter.report(ex);
                                dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                            }
                        }
                    } else {
                        // Each known problem maps to its own dialog; UNEXPECTED and any other
                        // value both show the generic unknown-error text.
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
                        }
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        licenseHandler.activateKey(licenseKey);
                        updateFeatureProperties(true);
                    } catch (LicenseException ex) {
                        if (ex.isTransientError()) {
                            String upgradeLink = null;
                            // An upgrade link is offered only for SOLRIREL4_SEAT keys beginning
                            // with "PRO", and the key itself is passed as that link. For example,
                            // a floating key or a seat key starting otherwise gives null.
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                upgradeLink = licenseKey;
                            }
                            dialog.retryPrompt(ex.getErrorCode() + "", () -> applyLicenseKey(licenseKey), upgradeLink);
                        } else {
                            // Errors with known codes are shown but not reported.
                            if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                                ErrorReporter.report(ex);
                            }
                            dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                        }
                    }
                    break;
            }
        });
    }


    @Override
    public void useLicenseServer(String licenseServer) {
        runInBackground(() -> {
            dialog.showProgress();
            // The provider and server are persisted before switching, so the next initialize also
            // builds a FloatingLicenseChecker.
            LicenseManager2.getInstance().update(licensePrefs -> {
                licensePrefs.setLicenseProvider(LicenseType.L4J);
                licensePrefs.setLicenseServer(licenseServer);
            });
            
            if(licenseHandler!=null){
            licenseHandler.releaseLicense();
            }
            licenseHandler = new FloatingLicenseChecker(this::onLicenseChanged);
            // The new checker's outcome reaches this class only through onLicenseChanged.
            licenseHandler.activateKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while openDialog's JavaFX task is inside handleButton. onLicenseChanged uses it to
     * choose between updating the open dialog and opening a new one.
     */
    private boolean dialogOpening = false;
    /**
     * Created anew by each openDialog. The background methods send their progress and messages to
     * the most recently created instance.
     */
    private LicenseDialog dialog;

    /**
     * Given to every checker as its change callback, so it runs on whatever thread the checker
     * reports from.
     */
    private void onLicenseChanged(LicenseStatus info) {
        assert info != null;

        currentLicense = info;
        // An invalid status clears every feature property; a valid one recomputes each from the
        // handler.
        updateFeatureProperties(info != null && info.isValid());
        if (info != null && info.isValid()) {
            if (dialogOpening) {
                //LicenseDialog is open but license just became valid again
                dialog.closeDialog();
            }
        } else if (!dialogOpening) {
            // An invalid status with no dialog open opens one, which shuts the application down if
            // the license is still invalid when it closes.
            openDialog(info);
        } else {
            //if license still invalid and dialog open update message as necessary
            if (info.isNotFound()) {
                // Checked in order: not found, expired, an error message, then a fallback.
                // Retryable errors show message and detail, network errors get their own view, and
                // other errors show just the message.
                dialog.showUnknownLicense();
            } else if (info.isExpired()) {
                dialog.showKeyExpired();
            } else if (info.getErrorMessage() != null) {
                if (info.isRetryable()) {
                    dialog.showMessage(info.getErrorMessage(), info.getErrorDetail());
                } else {
                    if (info.isNetworkError()) {
                        dialog.showNetworkError();
                    } else {
                        dialog.showError(info.getErrorMessage());
                    }
                }
            } else {
                dialog.showUnknownLicense();
            }
        }

    }

    /**
     * The valid branch depends on licenseHandler through isFeatureEnabled, so a feature enabled by
     * the license can still read false if the handler denies it.
     */
    private void updateFeatureProperties(boolean valid) {
        if (valid) {
            Arrays.stream(LicenseFeature.values()).
                    forEach(cz -> featureProperties.get(cz).set(isFeatureEnabled(cz)));
        } else {
            Arrays.stream(LicenseFeature.values()).
                    forEach(cz -> featureProperties.get(cz).set(false));
        }
    }

    private void runInBackground(Runnable r) {
        // Each call starts its own thread with no pool or queue, so several requests can run at
        // the same time.
        new Thread(r).start();
    }

    @Override
    public void openCurrentDialog() {
        // Passes the stored status, which is null before initialize or any change has set it.
        openDialog(currentLicense);
    }

    @Override
    public void openDialog(LicenseStatus currentLicense) {
        // Runs on the JavaFX thread. After handleButton returns, the current status, not the
        // argument, is checked, and an invalid one leads to shutdown, which exits the JVM.
        Platform.runLater(() -> {
            dialogOpening = true;
            dialog = new LicenseDialog();
            dialog.handleButton(currentLicense);
            dialogOpening = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature usage between uploads, with ts marking the start of the current batch.
     */
    private class UsageTracker {

        private long ts = System.currentTimeMillis();
        /**
         * A concurrent map with atomic counters lets several threads increment counts without lost
         * updates.
         */
        private Map<LicenseFeature, AtomicInteger> usageFeatures = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature cz) {
            // The first use creates a counter at zero, so three calls for one feature leave it at
            // 3.
            usageFeatures.computeIfAbsent(cz, cz1 -> new AtomicInteger())
                    .incrementAndGet();
            // 3,600,000 ms is one hour. The send is triggered by the first usage recorded after
            // that, not by a timer, so an idle hour sends nothing until the next use.
            if (System.currentTimeMillis() - ts > 60 * 60 * 1000) {
                flush();
            }
        }

        public void flush() {
            try {
                // The live map is sent as is, and the finally block empties it whether or not the
                // send succeeds.
                resultBuilder.sendUsage(usageFeatures);
            } catch (ApiException ex) {
                // sending usage statistics failed; ignored
            } finally {
                // collected usages are cleared whether or not sending succeeded
                usageFeatures.clear();
                // Starts the next one-hour batch from the moment of this flush.
                ts = System.currentTimeMillis();
            }
        }
    }

}
