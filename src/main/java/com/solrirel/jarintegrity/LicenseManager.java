/*
 * Manages the application's license lifecycle: it picks a license provider at startup from config
 * keys or saved preferences, sends activation and verification requests through a LicenseApiClient
 * on background threads, and passes any returned key to applyLicenseKey, which hands it to the
 * provider. Providers report back through the handleState callback given to their constructors,
 * which stores currentState, refreshes the per-feature BooleanProperty flags and drives the
 * LicenseDialog. showLicenseState builds a fresh dialog on the JavaFX thread and shuts the
 * application down if the state is still invalid afterwards. Feature use is counted in
 * AttemptTracker and sent in batches, at shutdown or on a use recorded more than an hour after the
 * last send.
 */
package com.solrirel.jarintegrity;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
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
 * Every provider swap in this class releases the old provider's license before installing the new
 * one, except in initialize, where no earlier provider is released.
 */
public final class LicenseManager implements RecordRegistry {

	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Null until initialize or ensureProvider runs, so methods that call it directly need one of
	 * those to have run first.
	 */
	private LicenseCallback provider;
	/**
	 * Filled in the constructor with one property per LicenseFeature value, so featureProperty
	 * never returns null for a real feature.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Written by initialize and by handleState; it stays null until one of them runs.
	 */
	private LicenseStatus currentState;
	private AttemptTracker attempts = new AttemptTracker();

	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values()) {
			featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void activateKey(String key) {
		// The retry action calls activateKey again, which starts a new thread rather than looping
		// in this one. On success, applyLicenseKey starts yet another background thread.
		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				KeyActivationResponse result = apiClient.activateKey(key, AppEnvironment.current().getAppId());
				if (result.isOk()) {
					applyLicenseKey(result.getLicenseKey());
				} else {
					dialog.showFailure(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					activateKey(key);
				});
			}
		};
		runInBackground(runnable);
	}

	@Override
	public final void activateFloatingKey(String key) {
		// Same flow as activateKey except for the server call, and a refused key is shown as a
		// warning rather than a failure.
		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				KeyActivationResponse result = apiClient.activateFloatingKey(key, AppEnvironment.current().getAppId());
				if (result.isOk()) {
					applyLicenseKey(result.getLicenseKey());
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					activateFloatingKey(key);
				});
			}
		};
		runInBackground(runnable);
	}

	@Override
	public final void activateWithAccount(String password) {
		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				// Needs currentState to be set, by initialize or a provider callback, or this call
				// throws NullPointerException.
				LicenseStatus state = getCurrentState();
				ActivationResponse result = apiClient.activateWithAccount(state.getAccountId(), password, AppEnvironment.current().getAppId());
				if (result.isOk()) {
					applyLicenseKey(result.getLicenseKey());
				} else {
					dialog.showMessage(result.getEmail(), Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					activateWithAccount(password);
				});
			}
		};
		runInBackground(runnable);
	}

	@Override
	public final void resetPassword() {
		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				LicenseStatus state = getCurrentState();
				ResetResponse result = apiClient.requestPasswordReset(state.getAccountId(), AppEnvironment.current().getAppId());
				// The server's answer has three outcomes: the reset is finished and a key comes
				// back, a confirmation email was sent (shown with no message), or an error.
				if (result.isResetDone()) {
					applyLicenseKey(result.getLicenseKey());
				} else if (result.isConfirmReset()) {
					dialog.showMessage(result.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					resetPassword();
				});
			}
		};
		runInBackground(runnable);
	}

	@Override
	public final void checkServerLicense(LicenseRequest licenseRequest) {

		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				UserResponse result = apiClient.verifyLicense(licenseRequest, AppEnvironment.current().getAppId());
				// An OK answer that carries no key still counts as a failure and is shown with a
				// null message.
				if (result.isOk()) {
					if (result.getLicenseKey() != null) {
						applyLicenseKey(result.getLicenseKey());
					} else {
						dialog.showFailure(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					checkServerLicense(licenseRequest);
				});
			}
		};
		runInBackground(runnable);
	}

	@Override
	public final void checkServerLicenseAsync(LicenseRequest licenseRequest) {
		Runnable runnable = () -> {
			try {
				dialog.clearStatus();
				// Same as checkServerLicense but uses the cached verification call, and an OK
				// answer without a key is shown as a warning.
				UserResponse result = apiClient.verifyLicenseCached(licenseRequest, AppEnvironment.current().getAppId());
				if (result.isOk()) {
					if (result.getLicenseKey() != null) {
						applyLicenseKey(result.getLicenseKey());
					} else {
						dialog.showWarning(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException h) {
				dialog.showRetry(h.getUserMessage(), () -> {
					checkServerLicenseAsync(licenseRequest);
				});
			}
		};
		runInBackground(runnable);
	}

	/**
	 * Replaces the provider only when it is not already a ZentitleProvider, so repeated calls keep
	 * the same instance and whatever it holds.
	 */
	private void ensureProvider() {
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new ZentitleProvider(this::handleState);
		}
	}

	@Override
	public final void reloadState() {
		Runnable runnable = () -> {
			dialog.clearStatus();
			provider.releaseLicense();
			// The returned state is ignored here; only the handleState callback given to the
			// provider updates this manager.
			provider.checkLicense(false);
		};
		runInBackground(runnable);
	}

	@Override
	public final LicenseStatus fetchState() {
		// Runs on the caller's thread and does not write currentState itself.
		LicenseStatus state = provider.checkLicense(true);
		return state;
	}

	@Override
	public boolean hasLicense() {
		return provider.isFloatingLicense();
	}

	@Override
	public void activateWithCredentials(String user, String credentials) throws ActivationException {
		// Switches to the key-based provider first, so storing a custom value can quietly replace
		// a server or none provider.
		ensureProvider();
		provider.setCustomValue(user, credentials);
	}

	@Override
	public String lookupLicenseData(String key) {
		ensureProvider();
		return provider.getCustomValue(key);
	}
	
	@Override
	public void switchToNoneProvider() {
		Runnable runnable = () -> {
			dialog.clearStatus();
			OperationResult sessionResult = provider.getSessionInfo();
			// Only a successful session query lets the switch go ahead. reloadState then starts
			// its own thread, nested inside this one.
			if (sessionResult.isOk()) {
				provider.releaseLicense();
				provider = new NoneProvider(this::handleState);
				LicenseManager2.instance().editPreferences(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});
				reloadState();
			} else {
				dialog.showOperationError(sessionResult.getMessage());
			}
		};
		runInBackground(runnable);
	}

	@Override
	public void resetProvider() {
		// Unlike switchToNoneProvider, this switches without checking the session first.
		Runnable runnable = () -> {
			dialog.clearStatus();
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new NoneProvider(this::handleState);
			LicenseManager2.instance().editPreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			reloadState();
		};
		runInBackground(runnable);
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		if (!AppEnvironment.current().isActive()) {
			return;
		}
		// Precedence is the LICENSE_KEY config, then the LICENSE_SERVER config, then the saved
		// preference. A preference value outside the three cases throws IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::handleState);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new LicenseServerProvider(this::handleState);
		} else {
			LicensePreferences prefs = LicenseManager2.instance().preferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new LicenseServerProvider(this::handleState);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::handleState);
				break;
			case NONE:
				provider = new NoneProvider(this::handleState);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		currentState = provider.checkLicense(false);
		LocalDateTime expiresAt = currentState.getExpiresAt();
		// The window is strictly between now and seven days ahead. For example, a license expiring
		// in three days qualifies, while one already expired or ten days out does not.
		boolean expiresSoon = expiresAt != null && expiresAt.isAfter(LocalDateTime.now()) && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNagged = LicenseManager2.instance().preferences().getLastLicenseExpiresSoonNotification();
			long currentTime = System.currentTimeMillis();
			// 24*60*60*1000 is 86,400,000 ms, which fits in an int. If the last notice was 30
			// hours ago, the dialog shows and the current time is saved; if it was 10 hours ago,
			// nothing happens.
			if (currentTime - lastNagged > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(currentState).show();
				LicenseManager2.instance().editPreferences(it -> {
					it.setLastLicenseExpiresSoonNotification(currentTime);
				});
			}
		}
		// Registration comes last, after the provider and the first state are in place.
		IndexKey.register(this);
	}

	@Override
	public void shutdown() {
		// Usage is flushed before the provider releases its license.
		attempts.flush();
		if (provider != null) {
			provider.releaseLicense();
		}
		// System.exit(0) in finally ends the process even if Platform.exit throws; that throwable
		// is only reported.
		try {
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		// Uses are counted only for features the provider grants. Each counted use also calls
		// onFeatureRevoked on the provider.
		if (!provider.hasFeature(feature)) {
			return;
		}
		provider.onFeatureRevoked(feature);
		attempts.recordAttempt(feature);
	}

	@Override
	public void applyLicenseKey(String licenseKey) {
		Runnable runnable = () -> {
			dialog.clearStatus();
			// The preference is set to ZENTITLE before the key is parsed, so it changes even when
			// the key turns out to be invalid.
			ensureProvider(); // these types of key need Zentitle provider
			LicenseManager2.instance().editPreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.ZENTITLE);
			});

			LicenseKeyType type = LicenseKeys.fromKey(licenseKey);
			if (type == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
			} else {
				switch (type) {
				// Trial keys of this type are always refused, with no server call.
				case SOLRIREL3_TRIAL:
					dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// Keys of this family are first checked with the server, and the key the
						// server returns, not the one typed, is handed to the provider.
						KeyCheckResult checkres = apiClient.checkKey(licenseKey);
						if (checkres.isOk()) {
							try {
								provider.onLicenseError(checkres.getLicenseKey());
								updateFeatureFlags(true);
							} catch (LicenseException licenseException) {
								if (licenseException.isTransientError()) {
									// A transient provider error offers a retry labelled with its
									// numeric error code; any other error is reported and its
									// message shown.
									dialog.showRetry(licenseException.getErrorCode() + "", () -> {
										applyLicenseKey(licenseKey);
									});
								} else {
									ErrorReporter.report(licenseException);
									dialog.showError(Translation.UNTRANSLATED(licenseException.getMessage()));
								}
							}
						} else {
							// KEY_UNKNOWN gets the invalid-key message; UNEXPECTED and any problem
							// not listed get the unknown-error message.
							switch (checkres.getProblem()) {
							case KEY_EXPIRED:
								dialog.showKeyExpired();
								break;
							case MULTIKEY_MIGRATION_NOT_POSSIBLE:
								dialog.showMultikeyMigrationFailed();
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
					} catch (RetryableException h) {
						dialog.showRetry(h.getUserMessage(), () -> {
							applyLicenseKey(licenseKey);
						});
					}
					break;
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:
					try {
						// Keys of this family go to the provider as typed, with no server check.
						provider.onLicenseError(licenseKey);
						updateFeatureFlags(true);
					} catch (LicenseException licenseException) {
						if (licenseException.isTransientError()) {
							String recent = null;
							// A retry value is passed on only for SOLRIREL4_SEAT keys starting
							// with "PRO"; every other transient failure passes null.
							if (type == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
								recent = licenseKey;
							}
							dialog.showRetry(licenseException.getErrorCode() + "", () -> {
								applyLicenseKey(licenseKey);
							}, recent);
						} else {
							// Only error codes outside LicenseException.knownErrorCodes are
							// reported; a known code just shows its message.
							if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
								ErrorReporter.report(licenseException);
							}
							dialog.showError(Translation.UNTRANSLATED(licenseException.getMessage()));
						}
					}
					break;
				}
			}
		};
		runInBackground(runnable);
	}

	@Override
	public void activateLicenseServer(String alternativeKey) {
		Runnable runnable = () -> {
			dialog.clearStatus();
			// The provider type and server address are saved before the provider is swapped, so
			// they persist even if the new provider then fails.
			LicenseManager2.instance().editPreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(alternativeKey);
			});
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new LicenseServerProvider(this::handleState);
			provider.onLicenseError("");
		};
		runInBackground(runnable);
	}

	@Override
	public LicenseStatus getCurrentState() {
		return currentState;
	}

	/**
	 * True only while showLicenseState is building a dialog on the JavaFX thread; handleState uses
	 * it to decide whether to update that dialog or open a new one.
	 */
	private boolean initializing = false;	
	private LicenseDialog dialog;
	
	private void handleState(LicenseStatus state) {
		assert state != null;
		this.currentState = state;
		// An invalid state clears every feature flag before any dialog work.
		updateFeatureFlags(state != null && state.isValid());

		if (state != null && state.isValid()) {
			if (initializing) {
				dialog.hideProgress();
			}
		} else if (!initializing) {
			// Outside dialog setup, any invalid state opens a new dialog through showLicenseState,
			// which may end the application.
			showLicenseState(state);
		} else if (state.isExpired()) {
			dialog.showNoLicense();
		} else if (state.isSuspended()) {
			// A suspended license is shown with the key-expired message.
			dialog.showKeyExpired();
		} else {
			if (state.getErrorMessage() != null) {
				// With an error message, a retryable state shows that message with its title, a
				// network error shows the network dialog, and anything else shows it as an error.
				if (state.isRetryable()) {
					dialog.showMessage(state.getErrorMessage(), state.getErrorTitle());
				} else if (state.isNetworkError()) {
					dialog.showNetworkError();
				} else {
					dialog.showError(state.getErrorMessage());
				}
			} else {
				dialog.showNoLicense();
			}
		}
	}

	private void updateFeatureFlags(boolean licenseIsValid) {
		if (licenseIsValid) {
			// Each flag follows provider.hasFeature through isFeatureEnabled.
			Arrays.stream(LicenseFeature.values()).forEach(e -> featureProperties.get(e).set(isFeatureEnabled(e)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(e -> featureProperties.get(e).set(false));
		}
	}

	private void runInBackground(Runnable runnable) {
		// A new unpooled thread for each call, so callbacks run off the JavaFX thread.
		new Thread(runnable).start();
	}

	@Override
	public void showCurrentState() {
		showLicenseState(currentState);
	}
	
	@Override
	public void showLicenseState(LicenseStatus state) {
		// Each call replaces the dialog field with a new LicenseDialog.
		Platform.runLater(() -> {
			initializing = true;
			dialog = new LicenseDialog();
			dialog.showStatus(state);
			initializing = false;
			// Checks getCurrentState rather than the state passed in, so the newest state stored
			// by handleState decides whether the application exits.
			if (!getCurrentState().isValid()) {
				shutdown();
			}
		});		
	}
	
	/**
	 * Counts uses per feature between sends. The timestamp marks the last send, or the creation
	 * time before the first one.
	 */
	private class AttemptTracker {
		private long timestamp = System.currentTimeMillis();
		/**
		 * A ConcurrentHashMap of AtomicInteger lets uses recorded on different background threads
		 * add to the counts without lost updates.
		 */
		private Map<LicenseFeature, AtomicInteger> featureCounts = new ConcurrentHashMap<>();

		public void recordAttempt(LicenseFeature feature) {
			featureCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// The age is checked only when a use is recorded, so a send happens on the first use
			// more than 3,600,000 ms after the last one, not on a timer.
			if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					apiClient.sendUsage(featureCounts);
				} catch (RetryableException h) {
					// ignore
				} finally {
					// Runs even when sending throws RetryableException, so a failed batch is
					// dropped rather than carried over and the hour restarts.
					featureCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

}
