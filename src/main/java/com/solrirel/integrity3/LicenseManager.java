/*
 * Coordinates licensing for the application. At startup it picks a license handler from launch
 * options or saved preferences, checks the license, and copies each feature's enabled flag into an
 * observable boolean property. Server calls for login, registration, password reset and server-key
 * activation each run on a new thread and show a loading dialog; on success they pass the returned
 * key to activateLicenseKey, which installs the key-based handler and hands the key to it.
 * Handlers report back through handleLicenseState, which stores the state, refreshes the feature
 * properties and picks a dialog. The dialogs field is first assigned in notifyLicenseState, so the
 * methods that show dialogs need that to have run. Feature usage is counted per feature and sent
 * to the server on shutdown, or when usage is recorded more than an hour after the last send.
 */
package com.solrirel.integrity3;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LoginResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.ServerKeyRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.app.license.impl.LicenseOption;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.impl.PreferencesManager;
import com.solrirel.core.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.core.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.core.NotificationService;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.errors.ErrorReporter;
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

public final class LicenseManager implements NotificationService {
	private ApiClient apiClient = new ApiClient();
	/**
	 * Handler currently in charge of the license; null until initializeLicense, ensureProvider or
	 * a switch method sets it. isFeatureEnabled, shutdown and switchToNoneProvider check for null,
	 * while most other methods call it directly.
	 */
	private LicenseHandler activeProvider;
	/**
	 * One property per LicenseFeature, created once in the constructor, so getFeatureProperty
	 * returns the same instance for the whole run and UI bindings survive handler changes.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last known status, set by initializeLicense or by the handler callback handleLicenseState;
	 * null before initializeLicense runs or when license checks are disabled.
	 */
	private LicenseStatus licenseState;
	private UsageTracker usageTracker = new UsageTracker();
	
	/** Constructor */
	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			// Every property starts false until updateFeatures runs.
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}    
	
	/** {@inheritDoc} */
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Reports false while no handler is installed, for example when initializeLicense returned
		// early because license checks are disabled.
		return this.activeProvider != null && this.activeProvider.isFeatureEnabled(feature);
	}

	/** {@inheritDoc} */
	@Override
	public final void loginWithLicenseKey(String licenseKey) {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				// The failure message goes out untranslated; on success the key from the response,
				// not the key typed in, is activated.
				LoginResponse loginResponse = apiClient.login(licenseKey, AppEnvironment.getInstance().getClientId());
				if (loginResponse.isOk()) {					
					activateLicenseKey(loginResponse.getLicenseKey());
				} else {
					dialogs.showWarning(Translation.UNTRANSLATED(loginResponse.getMessage()));
				}
			} catch (AppEntry e) {
				// The retry action calls the whole method again with the same key, which starts a
				// fresh background thread.
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->loginWithLicenseKey(licenseKey));
			} 
		});
	}  
	
	/** {@inheritDoc} */
	@Override
	public final void registerWithLicenseKey(String licenseKey) {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				LoginResponse registerResponse = apiClient.register(licenseKey, AppEnvironment.getInstance().getClientId());
				if (registerResponse.isOk()) {					
					activateLicenseKey(registerResponse.getLicenseKey());
				} else {
					// Registration failures use a notice, while login failures use a warning.
					dialogs.showNotice(Translation.UNTRANSLATED(registerResponse.getMessage()));
				}
			} catch (AppEntry e) {
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->registerWithLicenseKey(licenseKey));
			} 
		});
	}  
  
	/** {@inheritDoc} */
	@Override
	public final void loginWithEmail(String password) {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				LicenseStatus status = getLicenseState();
				// The license id comes from the stored licenseState, so this needs
				// initializeLicense to have set it.
				ActivationResponse activationResponse = apiClient.login(status.getLicenseId(), password, AppEnvironment.getInstance().getClientId());
				if (activationResponse.isOk()) {					
					activateLicenseKey(activationResponse.getLicenseKey());
				} else {
					dialogs.showMessage(activationResponse.getEmail(), Translation.UNTRANSLATED(activationResponse.getMessage()));
				}
			} catch (AppEntry e) {
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->loginWithEmail(password));
			} 
		});
	}

	/** {@inheritDoc} */
	@Override
	public final void resetPassword() {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				LicenseStatus status = getLicenseState();
				ResetResponse resetResponse = apiClient.resetPassword(status.getLicenseId(), AppEnvironment.getInstance().getClientId());
				if (resetResponse.isResetDone()) {					
					activateLicenseKey(resetResponse.getLicenseKey());
				} else if (resetResponse.isConfirmReset()) {					
					// A reset that needs confirmation shows only the email, with no message text.
					dialogs.showMessage(resetResponse.getEmail(), (LocalizedMessage)null);
				} else {
					dialogs.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
				}
			} catch (AppEntry e) {
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->resetPassword());
			} 
		});
	}
	
	/** {@inheritDoc} */
	@Override
	public final void activateWithServerKey(ServerKeyRequest request) {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				UserResponse keyLoginResponse = apiClient.activate(request, AppEnvironment.getInstance().getClientId());
				if (keyLoginResponse.isOk()) {
					// A successful response can still carry no key; then a warning with no message
					// is shown and nothing is activated.
					if (keyLoginResponse.getLicenseKey()!=null) {
						activateLicenseKey(keyLoginResponse.getLicenseKey());
					} else {
						dialogs.showWarning(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(keyLoginResponse.getMessage()));
				}
			} catch (AppEntry e) {
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->activateWithServerKey(request));
			} 
		});
	}
	 
	/** {@inheritDoc} */
	@Override
	public final void checkServerKey(ServerKeyRequest request) {
		runAsync(() -> {
			try {
				dialogs.showLoading();
				UserResponse keyCheckResponse = apiClient.check(request, AppEnvironment.getInstance().getClientId());
				if (keyCheckResponse.isOk()) {
					if (keyCheckResponse.getLicenseKey()!=null) {
						activateLicenseKey(keyCheckResponse.getLicenseKey());
					} else {
						dialogs.showNotice(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(keyCheckResponse.getMessage()));
				}
			} catch (AppEntry e) {
				dialogs.showErrorWithRetry(e.getErrorMessage(), ()->checkServerKey(request));
			} 
		});
	}

	private void ensureProvider() {
		// Replaces the handler only when it is not already the key-based one, so repeated calls
		// keep the same LicenseResultBuilder instance.
		if (!(activeProvider instanceof LicenseResultBuilder)) {
			if (activeProvider != null) {
				activeProvider.shutdown();
			}
			activeProvider = new LicenseResultBuilder(this::handleLicenseState);			
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final void resetProvider() {
		runAsync(() -> {
			dialogs.showLoading();
			// The same handler object is shut down and then asked to check again; no new handler
			// is created.
			activeProvider.shutdown();
			activeProvider.checkLicense(false);
		});
	}
	
	/** {@inheritDoc} */
	@Override
	public final LicenseStatus getLicenseStateCopy() {
		// Asks the handler for a status each time instead of returning the stored licenseState
		// field.
		return activeProvider.checkLicense(true);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isLicenseActive() {
		return activeProvider.isLicenseActive(); 
	}

	/** {@inheritDoc} */
	@Override
	public void activateWithCredentials(String propertyName, String propertyValue) throws ActivationException {
		// ensureProvider runs first, so setting a property shuts down and discards a server or
		// stub handler.
		ensureProvider();
		activeProvider.setProperty(propertyName, propertyValue);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getValue(String propertyName) {
		ensureProvider();
		return activeProvider.getProperty(propertyName);	
	}
	
	/** {@inheritDoc} */
	@Override
	public void switchToTrialProvider() {
		runAsync(() -> {
			dialogs.showLoading();
			// The current handler must create its settings before the switch; on failure the
			// handler is left unchanged and only the message is shown.
			OperationResult result = activeProvider.createSettings();
			if (result.isOk()) {
				activeProvider.shutdown();
				activeProvider = new StubHandler(this::handleLicenseState);
				PreferencesManager.getInstance().updatePreferences(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});
				// resetProvider starts yet another thread, so the recheck runs after this task has
				// already switched handler and preferences.
				resetProvider();
			} else {
				dialogs.showFailure(result.getMessage());
			}
		});
	}
	
	/** {@inheritDoc} */
	@Override
	public void switchToNoneProvider() {
		runAsync(() -> {
			dialogs.showLoading();
			if (activeProvider!=null) {
				activeProvider.shutdown();
			}
			activeProvider = new StubHandler(this::handleLicenseState);
			PreferencesManager.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			resetProvider();
		});
	}

	/** {@inheritDoc} */
	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		// Returns the shared property from the constructor, so callers can bind once and see later
		// updates.
		return featureProperties.get(feature);
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void initializeLicense() {
		// With license checks disabled no handler is created, licenseState stays null and IndexKey
		// registration is skipped.
		if (!AppEnvironment.getInstance().isLicenseCheckEnabled()) {
			return;
		}
		// Initialize LicenseProvider
		if (LicenseOption.LICENSE_KEY.isSet()) { 
			// override licence provider with license key
			activeProvider = new LicenseResultBuilder(this::handleLicenseState);
		} else if (LicenseOption.LICENSE_SERVER.isSet()) { 
			// override licence provider with license server
			activeProvider = new LicenseServerHandler(this::handleLicenseState);
		} else {
			// use persisted license preferences
			LicensePreferences licensePreferences = PreferencesManager.getInstance().getPreferences();
			// The launch options take precedence; only without them does the saved provider type
			// choose the handler.
			switch (licensePreferences.getLicenseProvider()) {
			case L4J: 
				this.activeProvider = new LicenseServerHandler(this::handleLicenseState);
				break;
			case ZENTITLE: 
				this.activeProvider = new LicenseResultBuilder(this::handleLicenseState);
				break;
			case NONE: 	
				this.activeProvider = new StubHandler(this::handleLicenseState);;
				break;
			default:
				// A saved provider type not covered above fails startup.
				throw new IllegalArgumentException();
			}
		}
		// The result is stored directly, so licenseState is set even if the handler reports
		// nothing through handleLicenseState.
		this.licenseState = activeProvider.checkLicense(false);
		LocalDateTime expiryDate = licenseState.getExpiryDate();
		// The expiry must fall strictly within the next seven days: an expiry three days ahead
		// counts, while one ten days ahead or already past does not.
		boolean expiresSoon = expiryDate != null && expiryDate.isAfter(LocalDateTime.now()) && expiryDate.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotificationTheDayBefore = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			final long currentTimeMillis = System.currentTimeMillis();
			// 86400000 ms is 24 hours, so the reminder shows at most once a day; if it was last
			// shown 20 hours ago the difference is 72,000,000 and it is skipped.
			if (currentTimeMillis - lastNotificationTheDayBefore > 86400000) {
				new LicenseExpiresSoonDialog(licenseState).show();
				PreferencesManager.getInstance().updatePreferences(prefs -> {
					prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis);
				});
			}
		}						
		IndexKey.register(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public void shutdown() {
		// Counts are sent before the handler is shut down; System.exit in the finally block then
		// ends the process even if Platform.exit throws.
		usageTracker.flush();
		if (this.activeProvider!=null) {
			this.activeProvider.shutdown();
		}
		try {
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);			
		}
	}

	/** {@inheritDoc} */
	@Override
	public void checkFeature(LicenseFeature feature) {
		// Only features the handler reports as enabled are passed to removeFeature and counted.
		if (!activeProvider.isFeatureEnabled(feature)) {
			return;
		}
		activeProvider.removeFeature(feature);
		usageTracker.recordUsage(feature);
	}

	/** {@inheritDoc} */
	@Override
	public void activateLicenseKey(String licenseKey)  {
		runAsync(() -> {
			dialogs.showLoading();
			ensureProvider();
			// The preference switches to ZENTITLE before the key is checked, so it stays switched
			// even when the key is then rejected.
			PreferencesManager.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeys.LicenseKeyType licenseKeyType = LicenseKeys.detectType(licenseKey);
			// A null type means the key matched no known format.
			if (licenseKeyType==null) {
				dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (licenseKeyType) {
				case SOLRIREL3_TRIAL:
					dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					return;
				// Seat keys fall through and share the floating-key server check.
				case SOLRIREL3_SEAT:
					/* attempt automatic migration of solrirel3 key */
				case SOLRIREL3_FLOATING:
					try {
						// The server result carries the key that is actually handed to the
						// handler, which may differ from the one entered.
						KeyCheckResult result = apiClient.checkKey(licenseKey);
						if (!result.isOk()) {
							switch (result.getProblem()) {
								case KEY_EXPIRED:
									dialogs.showKeyExpired();
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE:
									dialogs.showMultiKeyMigrationError();
									break;
								case KEY_UNKNOWN:
									dialogs.showError(Translation.LicenseDialog_invalid_license_key);
									break;
								case UNEXPECTED:
								default:
									dialogs.showError(Translation.LicenseDialog_unkown_error);
									break;
							}
						} else {
							try {
								activeProvider.onValidationFailed(result.getLicenseKey());
								// Forcing the refresh rereads every feature from the handler once
								// it has accepted the key.
								updateFeatures(true);
								return;
							} catch (LicenseException e) {
								if (e.isTransientError()) {
									dialogs.showErrorWithRetry(""+e.getErrorCode(), ()->activateLicenseKey(licenseKey));
								} else {
									ErrorReporter.report(e);
									dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
								}
							}
						}
					} catch (AppEntry e) {
						this.dialogs.showErrorWithRetry(e.getErrorMessage(), ()->activateLicenseKey(licenseKey));
					}
					// Every failure in this branch ends here; the success path has already
					// returned.
					break;
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:
					/* fall through */
				case SOLRIREL4_SEAT:
					try {
						activeProvider.onValidationFailed(licenseKey);
						updateFeatures(true);
						return;
					} catch (LicenseException e) {
						if (e.isTransientError()) {
							// proKey stays null unless the check below matches.
							String proKey = null;
							// Only a SOLRIREL4_SEAT key starting with PRO is handed to the retry
							// dialog; every other key passes null.
							if (licenseKeyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
								proKey = licenseKey;
							}
							dialogs.showErrorWithRetry(""+e.getErrorCode(), ()->activateLicenseKey(licenseKey), proKey);
						} else {
							// Errors with known codes are only shown; unknown codes are also sent
							// to the error reporter.
							if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
								/* report serious errors */
								ErrorReporter.report(e);
							}
							dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
						}
						return;
					}
				// Key types not listed here are left without any dialog beyond the loading one.
				default:
					break;
			}			
		});
	}
	
	/** {@inheritDoc} */
	@Override
	public void switchToLicenseServer(String serverAddress) {
		runAsync( () -> {
			dialogs.showLoading();
			// Provider type and server address are saved before the new handler exists, so they
			// persist even if the handler then fails.
			PreferencesManager.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J); 
				prefs.setLicenseServer(serverAddress);
			});
			if (this.activeProvider!=null) {
				this.activeProvider.shutdown();
			}
			this.activeProvider = new LicenseServerHandler(this::handleLicenseState);
			// The server handler receives an empty string, since it has no license key.
			this.activeProvider.onValidationFailed("");
		});			
	}	

	/** {@inheritDoc} */
	@Override
	public LicenseStatus getLicenseState() {
		return this.licenseState;
	}
	
	/**
	 * Null until notifyLicenseState creates it on the FX thread.
	 */
	private LicenseDialog dialogs;
	/**
	 * True only while handleButton runs inside notifyLicenseState, which tells handleLicenseState
	 * whether a dialog is already open.
	 */
	private boolean initializing = false;
	
	/** Handles the resolved license state */
	private void handleLicenseState(LicenseStatus state) {
		assert state!=null;
		this.licenseState = state; 
		// A valid state copies each feature from the handler; anything else turns all features
		// off.
		updateFeatures(state != null && state.isValid());
		if (state != null && state.isValid()) {
			if (initializing) {
				dialogs.onLicenseValid();
			}
		} else if (!initializing) {
			notifyLicenseState(state);
		} else if (state.isRevoked()) {
			dialogs.showUnknownError();
		} else if (state.isExpired()) {
			dialogs.showKeyExpired();
		} else if (state.getErrorMessage()!=null) {
			// A retryable error takes precedence over a transient one.
			if (state.isRetryable()) {
				dialogs.showErrorWithRetry(state.getErrorMessage(), state.getRetryAction());
			} else if (state.isTransient()) {
				dialogs.showTransientError();
			} else {
				dialogs.showError(state.getErrorMessage());
			}
		} else {
			dialogs.showUnknownError();
		}
	}
	
	private void updateFeatures(boolean force) {
		if (force) {
			// force true reads each feature through isFeatureEnabled, which also yields false when
			// no handler is installed.
			Arrays.stream(LicenseFeature.values())
				.forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(v -> featureProperties.get(v).set(false));;
		}
	}
	
	private void runAsync(Runnable task) {
		// Each task gets its own unpooled thread, so tasks from separate calls have no set order.
		new Thread(task).start();
	}

	/** {@inheritDoc} */
	@Override
	public void refreshLicenseState() {
		// Reopens the license dialog with the stored state.
		notifyLicenseState(licenseState);
	}
	
	/** {@inheritDoc} */
	@Override
	public void notifyLicenseState(LicenseStatus licenseState) {
		// Runs on the JavaFX thread. After handleButton returns, the stored licenseState (not the
		// parameter) is checked, and the application exits if it is still invalid.
		Platform.runLater(() -> {
			this.initializing = true;
			dialogs = new LicenseDialog();
			dialogs.handleButton(licenseState);
			initializing = false;
			if (!getLicenseState().isValid()) {
				shutdown();
			}
		});
	}
	
	/**
	 * Counts feature uses since the last send; timestamp marks when counting restarted.
	 */
	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();;
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent creates each counter once, so concurrent callers increment the same
			// AtomicInteger.
			usageCounts.computeIfAbsent(feature, key -> new AtomicInteger()).incrementAndGet();
			// The hour is only checked when usage is recorded, so with no usage nothing is sent
			// until shutdown.
			if (System.currentTimeMillis() - timestamp > 60L * 60L * 1000L) { // every hour
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					// The counters are sent as they stand.
					apiClient.sendUsage(usageCounts);
				} catch (AppEntry e) {
					// If sending fails the counts are not kept: the finally block below still
					// clears them.
					return;
				} finally {
					// Clearing and resetting the timestamp run after both a successful send and a
					// failed one, so each counting period starts from zero.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();					
				}
			}
		}
	}

}
