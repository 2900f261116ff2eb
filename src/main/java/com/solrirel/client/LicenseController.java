/*
 * Keeps the program's license state: at startup it picks a license checker from config or saved
 * preferences, and each checker reports status back through onLicenseStatus. That callback stores
 * currentLicense, mirrors feature availability into JavaFX boolean properties, and opens or
 * updates the license dialog. The user operations (activating a key, requesting or resetting a
 * license, fetching users, switching provider) each run on a new thread, show progress, call the
 * API client, and send any returned key through applyLicenseKey; an ApiException offers a retry
 * that reruns the whole operation. dialogHelper is created only in showLicenseDialog, so these
 * operations need that dialog to have been opened first.
 */
package com.solrirel.client;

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
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.licensing.WriteFailedException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;

public final class LicenseController implements RecordRegistry {
    private ApiClient serverClient = new ApiClient();
    /**
     * Current checker; stays null when init returns early because licensing is disabled, and is
     * replaced (after release) whenever the provider is switched.
     */
    private LicenseChecker provider;
    /**
     * One property per LicenseFeature, filled in the constructor and never replaced, so UI
     * bindings made through featureProperty stay attached across provider changes.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status, set by init and by every checker callback; requestLicense and resetLicenseKey
     * read its request URI, so they need it to be non-null.
     */
    private LicenseStatus currentLicense;
    /**
     * Counts feature removals and sends them to the server on flush.
     */
    private UsageTracker usageTracker = new UsageTracker();

    public LicenseController() {
        // Each property starts as false, the SimpleBooleanProperty default, until
        // updateFeatureStates runs after a valid status.
        featureProperties = new HashMap<>();
        for (LicenseFeature f : LicenseFeature.values()) {
            featureProperties.put(f, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // A null provider counts as every feature being off, which is the state when init skipped
        // setup.
        return provider != null && provider.isFeatureEnabled(feature);
    }

    @Override
    public final void activateLicenseKey(String licenseKey) {
        // The server call runs off the calling thread; a successful reply goes to applyLicenseKey,
        // which starts another thread for the actual key handling.
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                LicenseKeyResponse r = serverClient.fetchFieldRange(licenseKey, AppEnvironment.getInstance().getToken());
                if (r.isOk()) {
                    applyLicenseKey(r.getLicenseKey());
                } else {
                    // A server rejection is shown as an error here, while activateByKey shows the
                    // same case as a warning.
                    dialogHelper.showError(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                // Retry calls this method again with the same key, so it starts a fresh thread and
                // progress display.
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    activateLicenseKey(licenseKey);
                });
            }
        });
    }

    @Override
    public final void activateByKey(String licenseKey) {
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                // Same flow as activateLicenseKey, but the key is sent to a different server call.
                LicenseKeyResponse r = serverClient.fetchRangeByKey(licenseKey, AppEnvironment.getInstance().getToken());
                if (r.isOk()) {
                    applyLicenseKey(r.getLicenseKey());
                } else {
                    dialogHelper.showWarning(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    activateByKey(licenseKey);
                });
            }
        });
    }

    @Override
    public final void requestLicense(String enteredText) {
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                // This local shadows the field but reads it through getCurrentLicense, so the
                // request URI comes from the last status received.
                LicenseStatus currentLicense = getCurrentLicense();
                ActivationResponse r = serverClient.postQuery(currentLicense.getRequestUri(), enteredText, AppEnvironment.getInstance().getToken());
                if (r.isOk()) {
                    applyLicenseKey(r.getLicenseKey());
                } else {
                    // On failure the reply's email and message are both passed to the dialog.
                    dialogHelper.showEmailMessage(r.getEmail(), Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    requestLicense(enteredText);
                });
            }
        });
    }

    @Override
    public final void resetLicenseKey() {
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                LicenseStatus currentLicense = getCurrentLicense();
                ResetResponse r = serverClient.resetLicense(currentLicense.getRequestUri(), AppEnvironment.getInstance().getToken());
                // The reply has three outcomes: a finished reset yields a new key to apply, a
                // reset that needs confirmation shows the email with no message, and anything else
                // shows the server message.
                if (r.isResetDone()) {
                    applyLicenseKey(r.getLicenseKey());
                } else if (r.isConfirmReset()) {
                    dialogHelper.showEmailMessage(r.getEmail(), (LocalizedMessage) null);
                } else {
                    dialogHelper.showMessage(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    resetLicenseKey();
                });
            }
        });
    }

    @Override
    public final void fetchUser(UserRequest localizedMessage) {
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                UserResponse r = serverClient.fetchUser(localizedMessage, AppEnvironment.getInstance().getToken());
                if (r.isOk()) {
                    // A successful reply may still carry no key; that case shows an error with a
                    // null message instead of applying anything.
                    if (r.getLicenseKey() != null) {
                        applyLicenseKey(r.getLicenseKey());
                    } else {
                        dialogHelper.showError(null);
                    }
                } else {
                    dialogHelper.showMessage(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    fetchUser(localizedMessage);
                });
            }
        });
    }

    @Override
    public final void refreshUser(UserRequest localizedMessage) {
        runInBackground(() -> {
            try {
                dialogHelper.showProgress();
                UserResponse r = serverClient.refreshUser(localizedMessage, AppEnvironment.getInstance().getToken());
                if (r.isOk()) {
                    if (r.getLicenseKey() != null) {
                        applyLicenseKey(r.getLicenseKey());
                    } else {
                        // Unlike fetchUser, a successful refresh without a key shows a warning
                        // rather than an error.
                        dialogHelper.showWarning(null);
                    }
                } else {
                    dialogHelper.showMessage(Translation.UNTRANSLATED(r.getMessage()));
                }
            } catch (ApiException e) {
                dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                    refreshUser(localizedMessage);
                });
            }
        });
    }

    /**
     * Keeps the current checker when it is already the key checker; any other checker, or none, is
     * released and replaced, so repeated calls create at most one new checker.
     */
    private void ensureProviderInitialized() {
        if (!(provider instanceof ZentitleLicenseChecker)) {
            if (provider != null) {
                provider.release();
            }
            provider = new ZentitleLicenseChecker(this::onLicenseStatus);
        }
    }

    @Override
    public final void recheckLicense() {
        runInBackground(() -> {
            dialogHelper.showProgress();
            // The checker is released before checking again; the status returned here is not
            // stored, unlike in init.
            provider.release();
            provider.checkLicense(false);
        });
    }

    @Override
    public final LicenseStatus verifyLicense() {
        // Runs the check on the caller's thread with true as the flag, whereas every other call
        // here passes false.
        return provider.checkLicense(true);
    }

    @Override
    public boolean supportsFloatingLicense() {
        return provider.supportsFloatingLicense();
    }

    @Override
    public void writeUnsupported(String location, String content) throws WriteFailedException {
        // Reads and writes go through the key checker, so calling either one switches the provider
        // to it first.
        ensureProviderInitialized();
        provider.writeUnsupported(location, content);
    }

    @Override
    public String readUnsupported(String location) {
        ensureProviderInitialized();
        return provider.readUnsupported(location);
    }

    @Override
    public void returnFloatingLicense() {
        runInBackground(() -> {
            dialogHelper.showProgress();
            // Asks the checker to give back its license; only on success is the checker dropped
            // and the stored provider set to none.
            OperationResult result = provider.releaseLicenseAndGetRow();
            if (result.isOk()) {
                provider.release();
                provider = new NoneLicenseChecker(this::onLicenseStatus);

                LicenseManager2.getInstance().update(p -> {
                    p.setLicenseProvider(LicenseType.NONE);
                });
                // recheckLicense starts yet another thread, so the new NoneLicenseChecker is
                // checked after this thread finishes.
                recheckLicense();
            } else {
                dialogHelper.showInfo(result.getProblemMessage());
            }
        });
    }

    @Override
    public void switchToNoProvider() {
        runInBackground(() -> {
            dialogHelper.showProgress();
            // Unlike returnFloatingLicense, this switch does not ask the old checker to give back
            // a license first; it only releases it.
            if (provider != null) {
                provider.release();
            }
            provider = new NoneLicenseChecker(this::onLicenseStatus);
            LicenseManager2.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.NONE);
            });
            recheckLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property object on every call, so the UI can bind once and follow later
        // updates.
        return featureProperties.get(feature);
    }

    @Override
    public void init() {
        // With licensing disabled, no checker is created and no status is stored, and the
        // controller is not registered with LicenseStatusHolder.
        if (!AppEnvironment.getInstance().isLicenseEnabled()) {
            return;
        }
        // Config settings take precedence: a configured license key beats a configured license
        // server, and only when neither is set do the saved preferences choose the checker.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseChecker(this::onLicenseStatus);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseChecker(this::onLicenseStatus);
        } else {
            LicensePreferences p = LicenseManager2.getInstance().getPreferences();
            switch (p.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseStatus);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseChecker(this::onLicenseStatus);
                    break;
                case NONE:
                    provider = new NoneLicenseChecker(this::onLicenseStatus);
                    break;
                default:
                    // Reached only for a provider value that none of the listed cases covers.
                    throw new IllegalArgumentException();
            }
        }
        // The first status comes back synchronously here; later statuses arrive through
        // onLicenseStatus.
        currentLicense = provider.checkLicense(false);

        LocalDateTime expiryTime = currentLicense.getExpiryTime();
        // The window is strictly between now and seven days ahead; for example, an expiry three
        // days out counts, while one already past or eight days out does not.
        boolean expiresSoon = expiryTime != null && expiryTime.isAfter(LocalDateTime.now()) && expiryTime.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            // 24 * 3600 * 1000 is 86,400,000 ms; a last notice 30 hours ago gives 108,000,000 ms,
            // which is larger, so the dialog shows again.
            long now = System.currentTimeMillis();
            if (now - lastNotification > 24 * 3600 * 1000) //If never or not within last 24 hours
            {
                new LicenseExpiresSoonDialog(currentLicense).show();
                // The time is saved only after the dialog is shown, so the 24-hour gap is measured
                // from the last notice actually displayed.
                LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration happens only after a checker exists and currentLicense is set.
        LicenseStatusHolder.register(this);
    }

    @Override //On shutdown
    public void releaseLicense() {
        // Pending usage counts are sent before the checker is released, so they are not lost at
        // shutdown.
        usageTracker.flush();
        if (provider != null) {
            provider.release();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            // In finally, the process ends with status 0 even when Platform.exit throws; the
            // Throwable is only reported.
            System.exit(0);
        }
    }

    @Override
    public void onFeatureRemoved(LicenseFeature feature) {
        // A feature that the checker does not report as enabled is neither passed on nor counted.
        if (!provider.isFeatureEnabled(feature)) {
            return; //Was not enabled in first place
        }
        provider.onFeatureRemoved(feature);
        // Counting may also trigger a flush once an hour has passed since the last one.
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        runInBackground(() -> {
            dialogHelper.showProgress();
            // The provider switch and the saved provider type happen before the key is validated,
            // so an unrecognised key still leaves the key checker selected.
            ensureProviderInitialized();
            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));

            final LicenseKeyType t = LicenseKeys.fromKey(licenseKey);
            if (t == null) {
                dialogHelper.showMessage(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            // Key types not listed in this switch leave it without any message.
            switch (t) {
                case SOLRIREL3_TRIAL:
                    dialogHelper.showMessage(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Keys of this group are first checked with the server; only a good result
                        // yields the key that the checker receives.
                        KeyCheckResult result = serverClient.fetchVersion(licenseKey);
                        if (!result.isOk()) {
                            // Each known problem maps to its own dialog, and both UNEXPECTED and
                            // any other problem show the unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialogHelper.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialogHelper.showMultikeyMigrationNotPossible();
                                    break;
                                case KEY_UNKNOWN:
                                    dialogHelper.showMessage(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialogHelper.showMessage(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialogHelper.showMessage(Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                            return;
                        }
                        try {
                            // The key from the server's check result, not the key the user
                            // entered, goes to the checker, and feature properties refresh only
                            // when that call does not throw.
                            provider.onConnectionFailure(result.getLicenseKey());
                            updateFeatureStates(true);
                        } catch (LicenseException e) {
                            // Transient errors offer a retry, shown with the error code as text;
                            // other errors are reported and their message is shown.
                            if (e.isTransientError()) {
                                dialogHelper.showRetry(e.getErrorCode() + "", () -> {
                                    applyLicenseKey(licenseKey);
                                });
                            } else {
                                ErrorReporter.report(e);
                                dialogHelper.showMessage(Translation.UNTRANSLATED(e.getMessage()));
                            }
                        }
                    } catch (ApiException e) {
                        dialogHelper.showRetry(e.getDisplayMessage(), () -> {
                            applyLicenseKey(licenseKey);
                        });
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Keys of this group go straight to the checker without the server check
                        // used for the group above.
                        provider.onConnectionFailure(licenseKey);
                        updateFeatureStates(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String proKey = null;
                            // A key is passed to the retry dialog only for SOLRIREL4_SEAT keys
                            // starting with "PRO"; all other keys pass null.
                            if (t == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                proKey = licenseKey;
                            }
                            dialogHelper.showRetryWithKey(e.getErrorCode() + "", () -> {
                                applyLicenseKey(licenseKey);
                            }, proKey);
                        } else {
                            // Only error codes outside the known set are sent to the error
                            // reporter; the message is shown in every non-transient case.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.report(e);
                            }
                            dialogHelper.showMessage(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String server) {
        runInBackground(() -> {
            dialogHelper.showProgress();
            // The server address and provider type are saved before the old checker is released
            // and the new one is created.
            LicenseManager2.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(server);
            });
            if (provider != null) {
                provider.release();
            }
            provider = new FloatingLicenseChecker(this::onLicenseStatus);
            provider.onConnectionFailure("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }
    private boolean dialogShowing = false;
    private LicenseDialog dialogHelper;

    private void onLicenseStatus(LicenseStatus status) {
        assert status != null;
        // The status is stored before the properties and dialog are updated, so the
        // getCurrentLicense call in showLicenseDialog sees it.
        currentLicense = status;

        // Properties always follow the latest status: a valid one copies each feature's enabled
        // state, any other sets all of them to false.
        updateFeatureStates(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogShowing) {
                dialogHelper.showValid(); //Valid status, all problems fixed
            }
            //No need for dialog
        } else if (!dialogShowing) {
            // With no dialog open, an invalid status opens one; with a dialog open, the branches
            // below update it in place.
            showLicenseDialog(status);
        } else {
            // Checked in order: not found, expired, an error message (email required, pending
            // confirmation, or plain), else unknown error; an expired status that is also not
            // found shows unknown error.
            if (status.isNotFound()) {
                dialogHelper.showUnknownError();
            } else if (status.isExpired()) {
                dialogHelper.showKeyExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.isEmailRequired()) {
                    dialogHelper.showEmailRequired(status.getErrorMessage(), status.getEmail());
                } else if (status.isPendingConfirmation()) {
                    dialogHelper.showPendingConfirmation();
                } else {
                    dialogHelper.showMessage(status.getErrorMessage());
                }
            } else {
                dialogHelper.showUnknownError();
            }
        }
    }

    private void updateFeatureStates(boolean valid) {
        // Each feature is queried through isFeatureEnabled, so a null provider also ends with
        // every property false.
        if (valid) {
            Arrays.stream(LicenseFeature.values()).forEach(f -> {
                BooleanProperty p = featureProperties.get(f);
                p.set(isFeatureEnabled(f));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(f -> {
                BooleanProperty p = featureProperties.get(f);
                p.set(false);
            });
        }
    }

    private void runInBackground(Runnable runnable) {
        // Each call creates a new thread with no pooling or limit.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        // Opens the dialog with whatever status was last stored.
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(LicenseStatus status) {
        // The dialog is built on the JavaFX thread; dialogShowing is true only while showStatus
        // runs, and in that window status callbacks update this dialog instead of opening another.
        Platform.runLater(() -> {
            dialogShowing = true;
            dialogHelper = new LicenseDialog();
            dialogHelper.showStatus(status);
            dialogShowing = false;

            // Once the dialog returns, a license that is still invalid ends the program through
            // releaseLicense, which calls System.exit.
            if (!getCurrentLicense().isValid()) {
                releaseLicense();
            }
        });
    }

    /**
     * Counts feature removals per feature and sends them at most about once an hour, or at
     * shutdown.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent on the concurrent map creates one counter per feature, and the
            // atomic increment keeps concurrent counts from being lost.
            usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 3600 * 1000 is 3,600,000 ms; a removal 61 minutes after the last flush is 3,660,000
            // ms, so it triggers a flush.
            if (System.currentTimeMillis() - timestamp > 3600 * 1000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // A failed send is ignored rather than retried or reported.
                    serverClient.sendCounts(usageCounts);
                } catch (ApiException sendFailed) {
                } finally {
                    // In finally, counts are cleared and the hour restarts whether or not the send
                    // worked, so counts from a failed send are dropped.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    };
}
