/*
 * Manages the application's licensing state. At startup it picks a license provider from
 * configuration or saved preferences. Activation, reset and check requests go to a server client
 * on new background threads, and any license key that comes back is applied through the provider.
 * Provider callbacks arrive in onLicenseChanged, which stores the current status, refreshes one
 * boolean property per LicenseFeature, and either opens the license dialog or sends the outcome to
 * the dialog already open. Feature use is counted and submitted once an hour has passed at the
 * time of a use, and again at exit.
 */
package com.solrirel.compare.ui;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseController implements RecordRegistry {
	/**
	 * Server client for every activation, check and usage call. Its calls throw InfoProvider,
	 * which the request methods turn into a retry prompt and usage submission ignores.
	 */
	private FimixResults apiClient = new FimixResults();

    /** license provider */
    private FloatingLicenseListener provider;
    /**
     * corresponding feature properties
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Latest status, set by initialize and onLicenseChanged. openDialog reads it after the dialog
     * closes to decide whether to exit.
     */
    private LicenseStatus currentLicense;
    /**
     * Collects per-feature use counts between submissions to the server.
     */
    private UsageTracker usageTracker = new UsageTracker();


    /**
     * Creates one property per LicenseFeature value, each starting false. getFeatureProperty
     * therefore hands out the same object for the controller's lifetime, so UI bindings survive
     * license changes.
     */
    public LicenseController() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

		@Override
    public  boolean isFeatureEnabled(LicenseFeature feature) {
        // Reports false while no provider has been chosen.
        return provider != null && provider.isFeatureEnabled(feature);
    }

	
		@Override
    public final void activateKey(String key) {
        // Runs on a new thread. An ok response passes the key to applyLicenseKey, which starts yet
        // another thread. The retry action calls this method again with the same key.
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
				KeyResponse response = apiClient.requestKey(key, AppEnvironment.getInstance().getMachineId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    licenseDialog.showFailure(Translation.UNTRANSLATED(response.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> activateKey(key));
            }
        });
    }

  
    /** {@inheritDoc} */
		@Override
    public final void activateKeyFromServer(String key) {
        // Same flow as activateKey, but it uses the server request and shows a non-ok message as a
        // warning instead of a failure.
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
				KeyResponse response = apiClient.requestKeyFromServer(key, AppEnvironment.getInstance().getMachineId());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    licenseDialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> activateKeyFromServer(key));
            }
        });
    }

    /** {@inheritDoc} */
		@Override
    public final void activateWithCredentials(String email) {
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
                // Takes the license id from the stored status, so a status must already have been
                // loaded.
                LicenseStatus status = getCurrentLicense();
				ActivationResponse activation = apiClient.activateCredentials(status.getLicenseId(), email, AppEnvironment.getInstance().getMachineId());
                if (activation.isOk()) {
                    applyLicenseKey(activation.getLicenseKey());
                } else {
                    // A non-ok reply shows the server's message next to the email address the
                    // server returned.
                    licenseDialog.showEmailMessage(activation.getEmail(),
                            Translation.UNTRANSLATED(activation.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> activateWithCredentials(email));
            }
        });
    }

    /** {@inheritDoc} */
		@Override
    public final void resetPassword() {
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
                LicenseStatus status = getCurrentLicense();
				ResetResponse reset = apiClient.resetPasswordRequest(status.getLicenseId(), AppEnvironment.getInstance().getMachineId());
                // There are three outcomes. A completed reset applies the new key. A pending
                // confirmation shows the returned email with no message; the null cast selects the
                // LocalizedMessage overload. Anything else shows the server's message as an error.
                if (reset.isResetDone()) {
                    applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                    licenseDialog.showEmailMessage(reset.getEmail(), (LocalizedMessage) null);
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(reset.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> resetPassword());
            }
        });
    }

    /** {@inheritDoc} */
		@Override
    public final void checkLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
				UserResponse userResponse = apiClient.checkLicenseRequest(request, AppEnvironment.getInstance().getMachineId());
                if (userResponse.isOk()) {
                    // An ok reply without a key is shown as a failure with no message, whereas
                    // fetchLicense shows a warning in that case.
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        licenseDialog.showFailure(null);
                    }
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> checkLicense(request));
            }
        });
    }

    /** {@inheritDoc} */
		@Override
    public final void fetchLicense(LicenseRequest request) {
        runAsync(() -> {
            try {
                licenseDialog.resetDialog();
				UserResponse userResponse = apiClient.fetchLicenseRequest(request, AppEnvironment.getInstance().getMachineId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        licenseDialog.showWarning(null);
                    }
                } else {
                    licenseDialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
			} catch (InfoProvider e) {
                licenseDialog.showRetry(e.getDescription(), () -> fetchLicense(request));
            }
        });
    }

    /** lazy initialization of provider */
    private void ensureProvider() {
        // Only an ApplicationMain2 provider is kept. Any other provider has its seat released and
        // is replaced, so repeated calls create at most one new instance.
        if (!(provider instanceof ApplicationMain2)) {
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new ApplicationMain2(this::onLicenseChanged);
        }
    }

		@Override
    public final void reloadLicense() {
        runAsync(() -> {
            licenseDialog.resetDialog();
            // Releases the seat before checking again. The status returned by checkLicense is
            // discarded here.
            provider.releaseSeat();
            provider.checkLicense(false);
        });
    }

		@Override
    public final LicenseStatus loadLicense() {
        // Runs synchronously, unlike reloadLicense, and passes true where the other calls pass
        // false. It does not store the result in currentLicense.
        return provider.checkLicense(true);
    }

		@Override
    public boolean isValid() {
        return provider.isValid();
    }

		@Override
    public void setCredentials(String email, String password) throws AccountException {
        // Switches to the ApplicationMain2 provider first, releasing any other provider's seat, so
        // the credentials always go to that provider type.
        ensureProvider();
        provider.setCredentials(email, password);
    }

		@Override
    public String getLicenseStatus(String key) {
        ensureProvider();
        return provider.getLicenseStatus(key);
    }

		@Override
    public void deactivateLicense() {
        runAsync(() -> {
            /* change active provider on local settings */
            licenseDialog.resetDialog();
            // Deactivation goes ahead only when the floating status is ok; otherwise the provider
            // is left as is and its failure message is shown. On success the steps run in order:
            // release the seat, switch to ConsumerSessionHandler, persist NONE, then reload on
            // another new thread.
            OperationResult result = provider.getFloatingStatus();
            if (result.isOk()) {
                provider.releaseSeat();
                provider = new ConsumerSessionHandler(this::onLicenseChanged);
                LicenseManager2.getInstance().update(manager -> manager.setLicenseProvider(LicenseType.NONE));
                /* calls provider.checkLicense() */
                reloadLicense();
            } else {
                licenseDialog.showDeactivationError(result.getFailureMessage());
            }
        });
    }

		@Override
    public void resetLicenseProvider() {
        // Follows the success path of deactivateLicense, but without the status check and
        // tolerating a null provider.
        runAsync(() -> {
            licenseDialog.resetDialog();
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new ConsumerSessionHandler(this::onLicenseChanged);
            LicenseManager2.getInstance().update(manager -> manager.setLicenseProvider(LicenseType.NONE));
            /* calls provider.checkLicense() */
            reloadLicense();
        });
    }

		@Override
    public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

		@Override
    public void initialize() {
        // When the environment is disabled this returns at once, leaving provider null and the
        // controller unregistered.
        if (!AppEnvironment.getInstance().isEnabled()) {
            return;
        }
        // Configuration wins over saved preferences, and a configured license key wins over a
        // configured license server.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            this.provider = new ApplicationMain2(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
        } else {
            LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    this.provider = new FloatingLicenseHandler(this::onLicenseChanged);
                    break;

                case ZENTITLE:
                    this.provider = new ApplicationMain2(this::onLicenseChanged);
                    break;

                case NONE:
                    this.provider = new ConsumerSessionHandler(this::onLicenseChanged);
                    break;

                default:
                    // Any provider type other than the three listed aborts initialization.
                    throw new IllegalArgumentException();
            }
        }
        currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiryTime();
        // The license counts as expiring soon only when its expiry lies strictly within the next
        // seven days. With 3 days left the notice applies; with 8 days left, or with no expiry
        // time, or with the license already expired, it does not.
        boolean expiresSoon = time!=null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long longValue = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // Limits the notice to once per 24 hours. For example, 25 hours since the last notice
            // is 90,000,000 ms, which exceeds 86,400,000, so the dialog shows and the new time is
            // saved.
            if (currentTimeMillis - longValue > 86400000) { //24h
                new LicenseExpiresSoonDialog(currentLicense).show();
                LicenseManager2.getInstance().update(preferences -> preferences.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }

        // Registration happens only after currentLicense holds the startup status.
        LicenseServices.register(this);
    }

		@Override
    public void exitApplication() {
        // Pending usage counts are submitted before the seat is released and the process ends.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSeat();
        }
		try {
            Platform.exit();
		} catch (Throwable e) {
            ErrorReporter.report(e);
		} finally {
            // even if javafx exit fails, we want to close the process.
            System.exit(0);
        }
	}

		@Override
    public void consumeFeature(LicenseFeature feature) {
        // A disabled feature is neither consumed by the provider nor counted.
        if (!provider.isFeatureEnabled(feature)) {
            return;
        }
        provider.consumeFeature(feature);
        usageTracker.recordUsage(feature);
    }

		@Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            licenseDialog.resetDialog();
            // Switches to ApplicationMain2 and records ZENTITLE before the key type is examined,
            // so the preference changes even when the key is rejected below.
            ensureProvider();
            LicenseManager2.getInstance().update(manager -> manager.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType keyType = LicenseKeys.fromKey(key);
            // A key whose type LicenseKeys cannot determine is rejected with the invalid-key
            // message.
            if (keyType == null) {
                licenseDialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    licenseDialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;

                // SOLRIREL3 keys are first checked with the server, and the key it returns is
                // applied in their place. SOLRIREL4 keys below are applied directly.
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
				try {
                    // The server checks the key, and the key it returns is what the provider
                    // receives.
                    KeyCheckResult check = apiClient.checkKey(key);
                    if (check.isOk()) {
					try {
                            provider.onServerFailure(check.getLicenseKey());
                            updateFeatureProperties(true);
					} catch (LicenseException ex) {
                            if (ex.isTransientError()) {
                                // A transient provider error offers a retry that shows the error
                                // code as its text. Any other provider error is always reported,
                                // then shown.
                                licenseDialog.showRetry(ex.getErrorCode() + "", () -> applyLicenseKey(key));
							} else {
                                ErrorReporter.report(ex);
                                licenseDialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
							}
						}
                    } else {
                        // Each check problem maps to its own dialog message. UNEXPECTED and any
                        // unlisted problem share the unknown-error text.
                        switch (check.getProblem()) {
                            case KEY_EXPIRED:
                                licenseDialog.showKeyExpired();
                                break;
                            case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                licenseDialog.showMultikeyMigrationError();
                                break;
                            case KEY_UNKNOWN:
                                licenseDialog.showError(Translation.LicenseDialog_invalid_license_key);
                                break;
                            case UNEXPECTED:
                                licenseDialog.showError(Translation.LicenseDialog_unkown_error);
                                break;
                            default:
                                licenseDialog.showError(Translation.LicenseDialog_unkown_error);
                                break;
						}
                    }
				} catch (InfoProvider e) {
                    licenseDialog.showRetry(e.getDescription(), () -> applyLicenseKey(key));
                }
                return;

                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
				try {
                    provider.onServerFailure(key);
                    updateFeatureProperties(true);
				} catch (LicenseException ex) {
                    if (ex.isTransientError()) {
					String proKey = null;
                        // The extra key is passed to the retry prompt only for SOLRIREL4_SEAT keys
                        // that start with "PRO". Otherwise it is null.
                        if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                            proKey = key;
						}
                        licenseDialog.showRetry(ex.getErrorCode() + "", () -> applyLicenseKey(key), proKey);
					} else {
                        // Unlike the SOLRIREL3 branch, only error codes outside knownErrorCodes
                        // are reported; known codes are just shown.
                        if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                            ErrorReporter.report(ex);
						}
                        licenseDialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
					}
                }
                return;
            }
        });
    }

		@Override
    public void useLicenseServer(String server) {
        runAsync(() -> {
            licenseDialog.resetDialog();
            // Both preference fields change in a single update call.
            LicenseManager2.getInstance().update(preferences -> {
                preferences.setLicenseProvider(LicenseType.L4J);
                preferences.setLicenseServer(server);
            });
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new FloatingLicenseHandler(this::onLicenseChanged);
            // The new floating provider is given an empty key, not one supplied by the user.
            provider.onServerFailure("");
        });
    }

		@Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while openDialog's FX-thread body is inside licenseDialog.open. onLicenseChanged
     * uses it to update the open dialog instead of opening a second one.
     */
    private boolean dialogOpening = false;
    /**
     * Assigned in openDialog. The background request methods call resetDialog on it before each
     * request.
     */
    private LicenseDialog licenseDialog;

    /**
     * A valid status refreshes the properties from the provider and, when a dialog is open, tells
     * it the license is already valid. An invalid status with no dialog open opens one. With a
     * dialog open, the most specific message is chosen in order: expired, key expired, error
     * message (retryable, seat limit, or plain), then unknown.
     */
    private void onLicenseChanged(final LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpening) {
                licenseDialog.showAlreadyValid();
            }
        } else if (!dialogOpening) {
            openDialog(status);
        } else if (status.isExpired()) {
            licenseDialog.showUnknownError();
        } else if (status.isKeyExpired()) {
            licenseDialog.showKeyExpired();
        } else if (status.getErrorMessage() != null) {
            if (status.isRetryable()) {
                licenseDialog.showRetry(status.getErrorMessage(), status.getRetryAction());
            } else if (status.isSeatLimitReached()) {
                licenseDialog.showSeatLimit();
            } else {
                licenseDialog.showError(status.getErrorMessage());
            }
        } else {
            licenseDialog.showUnknownError();
        }
    }

    /**
     * When enabled, each property mirrors the provider's per-feature answer. When disabled, every
     * property is cleared without asking the provider.
     */
    private void updateFeatureProperties(boolean enabled) {
        if (enabled) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runAsync(Runnable runnable) {
        // Every call gets its own unpooled thread, so repeated or retried actions can run at the
        // same time.
        new Thread(runnable).start();
    }

    /** open license dialog with current status */
		@Override
    public void showLicenseDialog() {
        openDialog(currentLicense);
    }

    /**
     * @param licenseStatus the current license status to be set. may be null
     */
		@Override
    public void openDialog(final LicenseStatus licenseStatus) {
        // Runs on the JavaFX application thread. Once open returns, the application exits if the
        // current license is still not valid, so closing the dialog without a valid license ends
        // the process.
        Platform.runLater(() -> {
            dialogOpening = true;
            licenseDialog = new LicenseDialog();
            licenseDialog.open(licenseStatus);
            dialogOpening = false;
            if (!getCurrentLicense().isValid()) {
                exitApplication();
            }
        });
    }

    private class UsageTracker {
        /**
         * Time of creation or of the last flush; the hourly check measures from it.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Concurrent map and atomic counters let uses be counted from several threads without
         * locking.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // Creates a counter for a feature on its first use, then increments it.
            usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
            // The interval is checked only when a use is recorded. For example, a use 61 minutes
            // after the last flush gives 3,660,000 ms, which exceeds 3,600,000, so that use
            // triggers a submission.
            if (System.currentTimeMillis() - timestamp>3600000) { // every hour
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() <= 15) {
                return;
            }
            // Submission failures are ignored, and the finally block clears the counts and
            // restarts the hour either way, so counts from a failed submission are dropped.
            try {
                apiClient.submitUsage(usageCounts);
			} catch (InfoProvider e) {
				// no need to crash the app for usage statistics
		} finally {
                usageCounts.clear();
                timestamp = System.currentTimeMillis();
			}
			}
		}
}
