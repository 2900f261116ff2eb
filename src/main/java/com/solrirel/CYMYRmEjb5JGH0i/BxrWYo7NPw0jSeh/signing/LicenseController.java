package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.startup.client.settings.SettingKeys.LICENSE_KEY;
import static com.solrirel.startup.client.settings.SettingKeys.LICENSE_SERVER;

import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;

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
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;

/**
 * Controller responsible for managing application licensing.
 */
public final class LicenseController implements RecordRegistry {
	private Config apiClient = new Config();
	private LicenseProvider provider;
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	private LicenseStatus currentLicense;

	public LicenseController() {
		// One property is created per feature here and kept for the controller's lifetime. Only
		// their values change, so bindings to them stay live.
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	/**
	 * Checks whether a specific feature is available.
	 * 
	 * @param feature
	 *            the feature to check
	 * @return {@code true} if available
	 */
	@Override
	public boolean isFeatureAvailable(LicenseFeature feature) {
		// With no provider, as when licensing is disabled, every feature is unavailable.
		return provider != null && provider.isFeatureAvailable(feature);
	}

	/**
	 * Activates a license key.
	 *
	 * @param key
	 *            the license key
	 */
	@Override
	public final void activateLicenseKey(String key) {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				KeyActivationResponse response = apiClient.fetchKeyActivation(key, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showError(UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				// A retry calls this method again with the same key, which starts a new background
				// thread.
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> activateLicenseKey(key));
			}
		});
	}

	/**
	 * Activates a license online.
	 *
	 * @param licenseId
	 *            the license identifier
	 */
	@Override
	public final void activateOnline(String licenseId) {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				KeyActivationResponse response = apiClient.fetchOnlineActivation(licenseId, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showWarning(UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> activateOnline(licenseId));
			}
		});
	}

	/**
	 * Requests activation for an email address.
	 * 
	 * @param email
	 *            the email to activate
	 */
	@Override
	public final void activateWithEmail(String email) {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				LicenseStatus currentStatus = getCurrentLicense();
				ActivationResponse response = apiClient.requestActivation(currentStatus.getLicenseId(), email, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showMessage(response.getEmail(), UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> activateWithEmail(email));
			}
		});
	}

	/**
	 * Triggers a reset of the current license.
	 */
	@Override
	public final void resetLicense() {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				LicenseStatus currentStatus = getCurrentLicense();
				ResetResponse response = apiClient.requestReset(currentStatus.getLicenseId(), AppEnvironment.getInstance().getDeviceId());
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					// A reset that needs confirmation shows only the returned email, with no
					// message.
					dialogs.showMessage(response.getEmail(), (LocalizedMessage) null);
				} else {
					dialogs.showErrorMessage(UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> resetLicense());
			}
		});
	}

	/**
	 * Validates a license request.
	 * 
	 * @param request
	 *            the request to validate
	 */
	@Override
	public final void validateRequest(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				UserResponse response = apiClient.requestLicense(request, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					// A successful response may still carry no key; this shows an error dialog
					// with no message.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showError(null);
					}
				} else {
					dialogs.showErrorMessage(UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> validateRequest(request));
			}
		});
	}

	/**
	 * Revalidates a license request.
	 * 
	 * @param request
	 *            the request to revalidate
	 */
	@Override
	public final void revalidateRequest(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialogs.assertFxThread();
				UserResponse response = apiClient.refreshLicense(request, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showWarning(null);
					}
				} else {
					dialogs.showErrorMessage(UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry tte) {
				dialogs.showRetryDialog(tte.getRetryDelay(), () -> revalidateRequest(request));
			}
		});
	}

	/**
	 * Ensures that a local license provider is in place.
	 */
	private void ensureLocalProvider() {
		// Any provider that is not a NetworkException, including null, is replaced. The old one is
		// disconnected first. An existing NetworkException is kept with its state.
		if (!(provider instanceof NetworkException)) {
			if (provider != null) {
				provider.disconnect();
			}
			provider = new NetworkException(this::onLicenseChanged);
		}
	}

	/**
	 * Reloads the current provider.
	 */
	@Override
	public final void reloadProvider() {
		runInBackground(() -> {
			dialogs.assertFxThread();
			provider.disconnect();
			provider.openSession(false);
		});
	}

	/**
	 * Fetches the current license status synchronously.
	 * 
	 * @return the current license status
	 */
	@Override
	public final LicenseStatus fetchLicense() {
		// Blocks the calling thread until openSession(true) returns.
		return provider.openSession(true);
	}

	/**
	 * Indicates whether the license provider is currently available.
	 * 
	 * @return {@code true} if available
	 */
	@Override
	public boolean isProviderAvailable() {
		return provider.isConnected();
	}

	/**
	 * Stores credentials (alias and password) with the local provider.
	 * 
	 * @param alias
	 *            the account alias
	 * @param password
	 *            the account password
	 * @throws ActivationException if activation fails
	 */
	@Override
	public void storeCredentials(String alias, String password) throws ActivationException {
		ensureLocalProvider();
		provider.bindAlias(alias, password);
	}

	/**
	 * Translates the given property via the current provider.
	 * 
	 * @param property
	 *            the property to translate
	 * @return the translated value
	 */
	@Override
	public String lookupProperty(String property) {
		ensureLocalProvider();
		return provider.translate(property);
	}

	/**
	 * Disables the current provider.
	 */
	@Override
	public void tryDisableProvider() {
		runInBackground(() -> {
			dialogs.assertFxThread();
			OperationResult currentServer = provider.getServer();
			if (currentServer.isOk()) {
				provider.disconnect();
				// The provider is replaced only when getServer succeeds. Otherwise the message is
				// shown and the provider is unchanged.
				provider = new ApplicationMain2(this::onLicenseChanged);
				LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
				// reloadProvider starts its own background thread to disconnect and reopen the new
				// provider.
				reloadProvider();
			} else {
				dialogs.showAlert(currentServer.getMessage());
			}
		});
	}

	/**
	 * Resets the provider to default (none).
	 */
	@Override
	public void resetToNone() {
		runInBackground(() -> {
			dialogs.assertFxThread();
			if (provider != null) {
				provider.disconnect();
			}
			provider = new ApplicationMain2(this::onLicenseChanged);
			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
			// Unlike tryDisableProvider, this switches to no provider without asking the server.
			reloadProvider();
		});
	}

	/**
	 * Returns the feature property for a specific license feature.
	 * 
	 * @param feature
	 *            the feature
	 * @return the corresponding boolean property
	 */
	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		// Every enum value was put in the constructor, so a non-null feature always maps to a
		// property.
		return featureProperties.get(feature);
	}

	/**
	 * Selects the license provider and notifies about a license that expires soon.
	 */
	@Override
	public void initialize() {
		// When licensing is disabled, provider stays null and currentLicense is never set.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Precedence is the LICENSE_KEY setting, then LICENSE_SERVER, then the stored preference.
		// Any LicenseType value not listed here throws.
		if (LICENSE_KEY.isSet()) {
			provider = new NetworkException(this::onLicenseChanged);
		} else if (LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseValidator(this::onLicenseChanged);
		} else {
			LicensePreferences config = LicenseManager2.getInstance().getPreferences();
			switch (config.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseValidator(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new NetworkException(this::onLicenseChanged);
				break;
			case NONE:
				provider = new ApplicationMain2(this::onLicenseChanged);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.openSession(false);
		LocalDateTime expiryTime = currentLicense.getExpiryTime();
		// if valid and less than 7 days until expiry
		if ((expiryTime != null && expiryTime.isAfter(LocalDateTime.now()) && expiryTime.isBefore(LocalDateTime.now().plusDays(7)))) {
			long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), which fits in an int. The notice
			// appears at most once per day, and the time is saved only after it is shown.
			if (now - lastNotification > (1000 * 60 * 60 * 24)) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}
		ZentitleLicenseProvider.register(this);
	}

	/**
	 * Shuts down the controller and terminates the application.
	 */
	@Override
	public void shutdown() {
		// Usage is flushed before the provider disconnects. System.exit in finally ends the JVM
		// with code 0 even if Platform.exit throws.
		usageTracker.flush();
		if (provider != null) {
			provider.disconnect();
		}
		try {
			Platform.exit();
		} catch (Throwable ex) {
			ErrorReporter.report(ex);
		} finally {
			System.exit(0);
		}
	}

	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUse(LicenseFeature feature) {
			// ConcurrentHashMap with AtomicInteger lets several background threads count the same
			// feature without a shared lock.
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// flush every hour
			if (System.currentTimeMillis() - timestamp > 3600 * 1000) {
				flush();
			}
		}

		public void flush() {
			// report the usage counts and reset them
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					apiClient.reportUsage(usageCounts);
				} catch (ApplicationEntry tte) {
					// ignore on failures
				} finally {
					// Counts are cleared even when reporting fails, so failed counts are dropped
					// rather than resent. The hour restarts from now.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

	private UsageTracker usageTracker = new UsageTracker();

	/* (non-Javadoc)
	 * @see com.solrirel.license.RecordRegistry#recordFeatureUse(com.solrirel.license.LicenseFeature)
	 */
	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		// Only features the provider reports as available are counted, locally and by the
		// provider.
		if (!provider.isFeatureAvailable(feature)) {
			return;
		}
		provider.recordFeatureUse(feature);
		usageTracker.recordUse(feature);
	}

	/* (non-Javadoc)
	 * @see com.solrirel.license.RecordRegistry#applyLicenseKey(java.lang.String)
	 */
	@Override
	public void applyLicenseKey(String licenseKey) {
		runInBackground(() -> {
			dialogs.assertFxThread();
			ensureLocalProvider();
			// The stored provider type becomes ZENTITLE before the key is checked, so it stays
			// ZENTITLE even when the key is rejected below.
			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType type = LicenseKeys.fromKey(licenseKey);
			// null means the key matches no known key type.
			if (type == null) {
				dialogs.showErrorMessage(LicenseDialog_license_key_not_valid);
			} else {
				switch (type) {
				case SOLRIREL4_OTHER:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_SEAT:
					try {
						provider.setStatus(licenseKey);
						updateFeatureStates(true);
					} catch (LicenseException ex) {
						if (ex.isTransientError()) {
							String alternateKey = null;
							// An alternate key goes to the retry dialog only for SOLRIREL4 seat
							// keys starting with "PRO"; otherwise it is null.
							if (type == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
								alternateKey = licenseKey;
							}
							dialogs.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey), alternateKey);
						} else {
							// Error codes listed in knownErrorCodes are only shown to the user;
							// any other code is also reported.
							if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
								ErrorReporter.report(ex);
							}
							dialogs.showErrorMessage(UNTRANSLATED(ex.getMessage()));
						}
					}
					break;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// SOLRIREL3 keys are checked by the server first. The provider receives
						// the key the server returns, while a retry starts again from the original
						// key.
						KeyCheckResult key = apiClient.checkKey(licenseKey);
						if (key.isOk()) {
							try {
								provider.setStatus(key.getLicenseKey());
								updateFeatureStates(true);
							} catch (LicenseException ex) {
								if (ex.isTransientError()) {
									dialogs.showRetryDialog("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey));
								} else {
									// In this branch every non-transient error is reported, with
									// no known-code filter.
									ErrorReporter.report(ex);
									dialogs.showErrorMessage(UNTRANSLATED(ex.getMessage()));
								}
							}
						} else {
							switch (key.getProblem()) {
							case KEY_EXPIRED:
								dialogs.showKeyExpired();
								break;
							case KEY_UNKNOWN:
								dialogs.showErrorMessage(LicenseDialog_invalid_license_key);
								break;
							case MULTIKEY_MIGRATION_NOT_POSSIBLE:
								dialogs.showMigrationNotPossible();
								break;
							case UNEXPECTED:
								dialogs.showErrorMessage(LicenseDialog_unkown_error);
								break;
							default:
								dialogs.showErrorMessage(LicenseDialog_unkown_error);
							}
						}
					} catch (ApplicationEntry tte) {
						dialogs.showRetryDialog(tte.getRetryDelay(), () -> applyLicenseKey(licenseKey));
					}
					break;
				case SOLRIREL3_TRIAL:
					dialogs.showErrorMessage(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.solrirel.license.RecordRegistry#useLicenseServer(java.lang.String)
	 */
	@Override
	public void useLicenseServer(String firstValidServer) {
		runInBackground(() -> {
			dialogs.assertFxThread();
			// The preference is saved before the old provider is disconnected and the new one is
			// created.
			LicenseManager2.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(firstValidServer);
			});
			if (provider != null) {
				provider.disconnect();
			}
			provider = new FloatingLicenseValidator(this::onLicenseChanged);
			provider.setStatus("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	private boolean dialogShowing = false;
	private LicenseDialog dialogs;

	/**
	 * Handles license change events.
	 * @param status
	 *            the new license status
	 */
	private void onLicenseChanged(LicenseStatus status) {

		assert status != null;
		// currentLicense is stored before anything else, so a dialog opened from here sees this
		// status when it closes.
		currentLicense = status;
		updateFeatureStates(status != null && status.isValid());

		if (status != null && status.isValid()) {
			if (dialogShowing) {
				dialogs.showAlreadyLicensed();
			}
		} else {
			// With no dialog open, an invalid status opens the blocking dialog. With one open, the
			// same dialog is switched to the view that matches the new state.
			if (!dialogShowing) {
				// either we are running in the background and not yet valid
				// state: show dialog explaining the current blocking state of the program
				applyLicense(status);
			} else {
				// dialog is already shown: change state accordingly
				if (status.isNoLicense()) {
					dialogs.showNoLicense();
				} else if (status.isKeyExpired()) {
					dialogs.showKeyExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						dialogs.showRetryDialog(status.getErrorMessage(), status.getErrorDetails());
					} else if (status.isDeviceLimit()) {
						dialogs.showDeviceLimit();
					} else {
						dialogs.showErrorMessage(status.getErrorMessage());
					}
				} else {
					dialogs.showNoLicense();
				}
			}
		}
	}

	private void updateFeatureStates(boolean valid) {
		if (valid) {
			// When valid, each property is set from the provider; otherwise all are set to false.
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(isFeatureAvailable(f)));
		} else {
			// clear all feature states
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
		}
	}

	/**
	 * Each call starts a new, unpooled thread, and separate calls run in no fixed order.
	 */
	private void runInBackground(Runnable r) {
		new Thread(r).start();
	}

	/**
	 * Applies the current license to the blocking dialogus in case it is currently shown.
	 */
	@Override
	public void reapplyCurrentLicense() {
		// currentLicense is the last status from initialize or a license change.
		applyLicense(currentLicense);
	}
	
	/**
	 * Displays an error only dialog that is only closable by quiting the application
	 * 
	 * @param status contains the error that is to be displayed
	 */
	@Override
	public void applyLicense(LicenseStatus status) {
		// Runs on the FX thread. dialogShowing is true only while handleButton runs. Afterwards
		// the decision uses getCurrentLicense(), not the status passed in, so a license that
		// became valid while the dialog was open keeps the application running; otherwise it shuts
		// down.
		Platform.runLater(() -> {
			dialogShowing = true;
			dialogs = new LicenseDialog();
			dialogs.handleButton(status);
			dialogShowing = false;
			// 'status valid' => allow closing dialog by shutting down.
			if (!getCurrentLicense().isValid()) {
				// it's not valid but since the dialog is closed now it was closed in the
				// background => shut down:
				shutdown();
			}
		});
	}
}
