/*
 * Implements the application's license registry. At startup it picks a license provider from
 * configuration or stored preferences, validates it, and keeps one JavaFX boolean property per
 * feature in step with the provider's answers. Each activation, login, reset and provider-switch
 * request runs on a new background thread and talks to the server client. It then either hands the
 * returned key to applyLicenseKey or shows the outcome on the shared license dialog, and a server
 * failure offers a retry that re-runs the same request. Providers report status changes through
 * onLicenseChanged, which updates the current status, the features and the dialog. An inner
 * tracker counts feature use and reports the counts hourly and on exit.
 */
package com.solrirel.app.core.settings.registry;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.LoginRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.licensing.LicenseRegistryException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.reporting.ErrorReporter;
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

public final class AppEntry implements RecordRegistry {

	/**
	 * Used for every server request in this class, including the usage tracker's reports.
	 */
	private ServerClient client = new ServerClient();
    /**
     * Stays null until init selects a provider, and init returns early when licensing is disabled.
     * It is replaced later by ensureZentitleProvider, the two none-provider switches and
     * useLicenseServer. Methods that call it directly (validateNow, isFloating, useFeature,
     * invalidateLicense) expect init to have set it.
     */
    private FloatingLicenseListener provider;
	/**
	 * Filled in the constructor with one property for every LicenseFeature, so featureProperty and
	 * updateFeatures always find an entry for any enum value.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set from init's first validation and from each onLicenseChanged callback. It is null before
	 * init runs.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public AppEntry() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values()) {
			featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Returns false instead of delegating when no provider has been chosen, for example before
		// init or with licensing disabled.
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void activateKey(final String key) {
		// Runs off the caller's thread. On success the server's key goes to applyLicenseKey, which
		// starts yet another thread. The retry action calls activateKey again with the same key,
		// so each retry is a fresh server round trip.
		runAsync(() -> {
			try {
                dialog.ensureReady();
				LicenseResponse licenseResp = client.fetchLicense(key, AppEnvironment.getInstance().getDeviceId());
                if (licenseResp.isOk()) {
                    applyLicenseKey(licenseResp.getLicenseKey());
                } else {
                    dialog.showMessage(Translation.UNTRANSLATED(licenseResp.getMessage()));
                }
            } catch (ServerException e) {
                dialog.showRetry(e.getDetail(), () -> activateKey(key));
            }
        });
    }

    @Override
    public final void activateKeyAlt(final String key) {
        // Same flow as activateKey, but it uses the legacy fetch and shows a refused key through
        // showNotice instead of showMessage.
        runAsync(() -> {
            try {
                dialog.ensureReady();
                LicenseResponse licenseResp = client.fetchLicenseLegacy(key, AppEnvironment.getInstance().getDeviceId());
                if (licenseResp.isOk()) {
                    applyLicenseKey(licenseResp.getLicenseKey());
                } else {
                    dialog.showNotice(Translation.UNTRANSLATED(licenseResp.getMessage()));
                }
			} catch (ServerException e) {
                dialog.showRetry(e.getDetail(), () -> activateKeyAlt(key));
            }
        });
    }

    @Override
    public final void activateWithCode(String code) {
        runAsync(() -> {
            try {
                dialog.ensureReady();
                // Takes the email from the current status, so currentLicense must already be set
                // by init before this runs.
                LicenseStatus license = this.getCurrentLicense();
                ActivationResponse activationResp = client.activate(license.getEmail(), code, AppEnvironment.getInstance().getDeviceId());
                if (activationResp.isOk()) {
                    applyLicenseKey(activationResp.getLicenseKey());
                } else {
                    dialog.showWithEmail(activationResp.getEmail(), Translation.UNTRANSLATED(activationResp.getMessage()));
                }
			} catch (ServerException e) {
				dialog.showRetry(e.getDetail(), () -> activateWithCode(code));
			}
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.ensureReady();
                LicenseStatus license = this.getCurrentLicense();
                ResetResponse resetResp = client.resetKey(license.getEmail(), AppEnvironment.getInstance().getDeviceId());
                // There are three outcomes. A finished reset yields a new key to apply. A
                // confirmation step shows the returned email with no message. Anything else is
                // shown as an error.
                if (resetResp.isResetDone()) {
                    applyLicenseKey(resetResp.getLicenseKey());
                } else if(resetResp.isConfirmReset()) {
                    dialog.showWithEmail(resetResp.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(Translation.UNTRANSLATED(resetResp.getMessage()));
                }
            } catch (ServerException e) {
                dialog.showRetry(e.getDetail(), () -> this.resetLicense());
            }
        });
    }

    @Override
    public final void loginAndActivate(LoginRequest loginRequest) {
        runAsync(() -> {
            try {
                dialog.ensureReady();
                UserResponse userResp = client.login(loginRequest, AppEnvironment.getInstance().getDeviceId());
                if (userResp.isOk()) {
                    // A successful login may carry no key. In that case the dialog is shown with a
                    // null message and nothing is applied.
                    if (userResp.getLicenseKey() != null) {
                        applyLicenseKey(userResp.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResp.getMessage()));
                }
            } catch (ServerException e) {
                dialog.showRetry(e.getDetail(), () -> loginAndActivate(loginRequest));
            }
        });
    }

    @Override
    public final void loginAndActivateLegacy(LoginRequest loginRequest) {
        runAsync(() -> {
            try {
                dialog.ensureReady();
                // Mirrors loginAndActivate but uses the legacy login and shows a keyless success
                // through showNotice.
                UserResponse userResp = client.loginLegacy(loginRequest, AppEnvironment.getInstance().getDeviceId());
                if (userResp.isOk()) {
                    if (userResp.getLicenseKey() != null) {
                        applyLicenseKey(userResp.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResp.getMessage()));
                }
            } catch (ServerException e) {
                dialog.showRetry(e.getDetail(), () -> loginAndActivateLegacy(loginRequest));
            }
        });
    }

    /**
     * Keeps an existing ZentitleProvider unchanged. Otherwise it disposes any current provider
     * before building a new one wired to onLicenseChanged.
     */
    private void ensureZentitleProvider() {
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.disposeLicense();
            }
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
    }

    @Override
	public final void invalidateLicense() {
		runAsync(() -> {
			dialog.ensureReady();
			// Disposes the license first, then validates with false, the same argument init uses.
			// The returned status is discarded here, unlike in init.
			provider.disposeLicense();
			provider.validate(false);
		});
	}

	/**
	 * @return license status
	 */
	@Override
	public final LicenseStatus validateNow() {
		// Runs on the caller's thread and returns the provider's result directly. It passes true,
		// where init and invalidateLicense pass false.
		return provider.validate(true);
	}

    @Override
    public boolean isFloating() {
 		return provider.isFloating();
    }

    @Override
    public void unsupportedPair(String v3Key, String v4Key) throws LicenseRegistryException {
        // Switches to a ZentitleProvider first, synchronously on the caller's thread, so this call
        // replaces an L4J or none provider before delegating.
        ensureZentitleProvider();
        provider.unsupportedPair(v3Key, v4Key);
    }

    @Override
    public String notSupported(String v4Key) {
        ensureZentitleProvider();
        return provider.notSupported(v4Key);
    }

    @Override
    public void switchToNoneProvider() {
        runAsync(() -> {
            dialog.ensureReady();
            // Releases the current license first. Only when the release succeeds is the provider
            // replaced and NONE persisted, so a failed release leaves the old provider in place
            // and shows the failure message.
            OperationResult result = provider.releaseLicenseStatus();
            if (result.isOk()) {
                provider.disposeLicense();
                provider = new LicenseInfoProvider(this::onLicenseChanged);
                LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
                // invalidateLicense starts another thread that disposes and revalidates the new
                // LicenseInfoProvider.
                invalidateLicense();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });
    }

    @Override
    public void forceNoneProvider() {
        // Unlike switchToNoneProvider, this skips the release step and also accepts a null
        // provider.
        runAsync(() -> {
            dialog.ensureReady();
            if (provider != null) {
                provider.disposeLicense();
            }
            provider = new LicenseInfoProvider(this::onLicenseChanged);
            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
            invalidateLicense();
        });
    }

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void init() {
		// With licensing disabled, provider stays null and this registry is not registered with
		// ApplicationEntry.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}

		// Selection order: a configured license key wins, then a configured license server, then
		// the provider type stored in preferences.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
		} else {
			LicensePreferences lp = LicenseManager2.getInstance().getPreferences();
			switch (lp.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseHandler(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::onLicenseChanged);
				break;
			case NONE:
				provider = new LicenseInfoProvider(this::onLicenseChanged);
				break;
			default:
				// Any stored provider type other than the three handled ones aborts init with an
				// exception.
				throw new IllegalArgumentException();
			}
		}

		// Validates synchronously with false, and assigns currentLicense from the return value
		// rather than waiting for the callback.
		currentLicense = provider.validate(false);

		// Show license about to expire notification dialog if necessary
		LocalDateTime expireDate = currentLicense.getExpiryTime();
		// Example: an expiry five days ahead is after now and before now plus seven days, so it
		// qualifies. An expiry already past, one eight days ahead, or none at all does not.
		boolean expiringInLessThanOneWeek = expireDate != null && expireDate.isAfter(LocalDateTime.now()) && expireDate.isBefore(LocalDateTime.now().plusDays(7));
		if (expiringInLessThanOneWeek) {
			long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day. The stored time is updated
			// after showing, so the dialog appears at most once a day while expiry is under a week
			// away.
			if (now - lastNotification > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}

		ApplicationEntry.register(this);
	}

	@Override
	public void exitApplication() {
		// Flushes usage counts before the provider is disposed and the process ends.
		this.usageTracker.flush();

		if (this.provider != null) {
			this.provider.disposeLicense();
		}

		// Because System.exit(0) sits in finally, the JVM stops here whether or not Platform.exit
		// throws. Anything Platform.exit throws is reported first.
		try {
			Platform.exit();
		} 
		catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			System.exit(0);
		}

	}

	@Override
	public void useFeature(LicenseFeature feature) {
		
		// Features the provider does not grant are neither passed to the provider nor counted.
		if(!this.provider.hasFeature(feature)) {
			return;
		}
		
		provider.onFeatureChecked(feature);
		this.usageTracker.record(feature);
	}



    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialog.ensureReady();
            // Every key applied here forces the ZentitleProvider and persists ZENTITLE before the
            // key is parsed, so an unrecognized key still leaves that provider selected.
            ensureZentitleProvider();

            LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));

            // A null type means the key matches no known kind. The thread ends after the error is
            // shown.
            LicenseKeyType type = LicenseKeys.fromKey(key);
            if (type == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (type) {

                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    // we use the flow for migration
                    try {
                        // Version 3 seat and floating keys are checked by the server first. On
                        // success, the key returned by the server, not the original one, is passed
                        // to provider.onFailure.
                        KeyCheckResult keyResponse = client.checkKey(key);

                        if (keyResponse.isOk()) {
                            try {
                                provider.onFailure(keyResponse.getLicenseKey());
                                // Passing true re-reads each feature from the provider; passing
                                // false would clear them all.
                                updateFeatures(true);

                            } catch (LicenseException e) {
                                // Transient errors offer a retry labeled with the error code as
                                // text. Other errors are reported and their message is shown.
                                if(e.isTransientError()) {
                                    dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key));
                                }else{
                                    ErrorReporter.report(e);
                                    dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // error state, show fail dialog
                            switch (keyResponse.getProblem()) {
                                // Each server problem maps to its own dialog view. UNEXPECTED and
                                // any problem not listed share the generic message.
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationNotPossible();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                default: // show generic message
                                    dialog.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                        }
                    } catch (ServerException e) {
                        dialog.showRetry(e.getDetail(), () -> applyLicenseKey(key));
                    }
                    break;

                case SOLRIREL3_TRIAL:
                    // Version 3 trial keys are refused without contacting the server.
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;

                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // Version 4 keys go straight to the provider with no server check.
                        provider.onFailure(key);
                        updateFeatures(true);

                    }catch(LicenseException e) {
                        if(e.isTransientError()) {
                            String proKey = null;
                            // Only a SOLRIREL4_SEAT key starting with "PRO" is passed on to the
                            // retry view; otherwise proKey stays null.
                            if(type == LicenseKeyType.SOLRIREL4_SEAT) {
                                if(key.startsWith("PRO")) {
                                    proKey = key;
                                }
                            }
                            dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key), proKey);
                        }else {
                            // Error codes listed in knownErrorCodes are shown but not sent to
                            // ErrorReporter. Every non-transient error is shown either way.
                            if(!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.report(e);
                            }

                            dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;

                // Any other key type does nothing after the provider switch above.
                default:
            }
        });
    }

	@Override
    public void useLicenseServer(String licenseServer) {
        runAsync(() -> {
            dialog.ensureReady();
            // Persists L4J and the server address together before the current provider is disposed
            // and replaced.
            LicenseManager2.getInstance().update(p -> {
                p.setLicenseProvider(LicenseType.L4J);
                p.setLicenseServer(licenseServer);
            });
            if (provider != null) { provider.disposeLicense(); }
            provider = new FloatingLicenseHandler(this::onLicenseChanged);
            provider.onFailure("");
        });
	}

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while showLicenseDialog's open call is running on the FX thread. onLicenseChanged
     * uses it to choose between opening a new dialog and updating the one already open.
     */
    private boolean dialogOpen = false;
    /**
     * Assigned only in showLicenseDialog, which creates a new instance on every call.
     */
    private LicenseDialog dialog;

	/**
	 * For an invalid status the checks run in a fixed order. If no dialog is open, one is opened.
	 * Otherwise the dialog shows not-activated, then expired, then the error message (retryable,
	 * upgrade needed, or plain), and finally falls back to the not-activated view.
	 */
	private void onLicenseChanged(final LicenseStatus license) {
		assert(license != null);
        currentLicense = license;
        // A valid status re-reads every feature from the provider. An invalid one sets every
        // feature property to false.
        updateFeatures(license != null && license.isValid());
		if (license != null && license.isValid()) {
			if(this.dialogOpen) {
				this.dialog.closeDialog();
			}
		} else {
            if (!dialogOpen) {
                showLicenseDialog(license);
            } else if (license.isNotActivated()) {
                dialog.showNotActivated();
            } else if (license.isKeyExpired()) {
                dialog.showKeyExpired();
            } else if(license.getErrorMessage() != null) {
                if(license.isRetryable()) {
                    dialog.showRetry(license.getErrorMessage(), license.getRetryAction());
                }else if(license.isUpgradeRequired()) {
                    dialog.showUpgrade();
                }else {
                    dialog.showError(license.getErrorMessage());
                }
            }
            else {
                dialog.showNotActivated();
            }
		}
	}

	private void updateFeatures(boolean startup) {
        if (startup) {
            // Each property gets hasFeature's answer, which is false whenever provider is null.
            Arrays.stream(LicenseFeature.values()).forEach(f -> this.featureProperties.get(f).set(this.hasFeature(f)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(f -> this.featureProperties.get(f).set(false));
        }
	}

	private void runAsync(Runnable runnable) {
	    // Each call starts a new unnamed thread with no pooling, so several requests can run at
	    // the same time.
	    new Thread(runnable).start();
	}

    @Override
    public void showCurrentLicense() {
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(final LicenseStatus license) {
        // Runs on the FX thread. dialogOpen is true only across the open call. After it returns,
        // if the current status is not valid, the application exits.
        Platform.runLater(() -> {
            this.dialogOpen = true;
            this.dialog = new LicenseDialog();

            this.dialog.open(license);
            this.dialogOpen = false;

            // Exit if the dialog was closed and there is no valid license
            if(!getCurrentLicense().isValid()) {
                this.exitApplication();
            }
        });
    }


    /**
     * Keeps per-feature counts in a concurrent map and sends them through client.reportUsage. Its
     * timestamp starts at creation and restarts after each report attempt.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void record(LicenseFeature feature) {
            // computeIfAbsent creates one counter per feature, and the atomic increment keeps
            // calls from different threads from being lost.
            this.counts.computeIfAbsent(feature, x -> new AtomicInteger()).incrementAndGet();

            // Flush once more than an hour has passed since the last flush
            if(System.currentTimeMillis() - this.timestamp > 60 * 60 * 1000) {
                this.flush();
            }
        }

        public void flush() {
            String cert = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

            // The certificate text is always longer than 15 characters, so usage is always reported
            if(cert.length() > 0xF) {
                try {
                    // Server errors are ignored. The finally block clears the counts and restarts
                    // the hour whether or not the report succeeded, so counts from a failed report
                    // are dropped.
                    client.reportUsage(this.counts);
                } catch (ServerException serverException) {
                    // Ignore
                } finally {
                    this.counts.clear();
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }
    }


}
