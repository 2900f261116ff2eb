/*
 * Coordinates licensing for the application. At startup it picks a license provider from
 * configuration and stored preferences, fetches the license status, and exposes one JavaFX boolean
 * property per feature that tracks what the provider allows. Activation, reset, verify and
 * provider-switch operations each run on a new background thread. They call the license client and
 * report outcomes through the shared dialog field, and on service failures they offer a retry
 * action that calls the same operation again. Provider callbacks go to applyLicenseInfo, which
 * stores the latest status, refreshes the feature flags and picks the dialog state. A nested
 * tracker counts consumed features and sends them to the client about hourly and at shutdown.
 */
package com.solrirel.jarintegrity2;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseSetupException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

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
 * Holds one provider at a time. Every path that replaces it after startup shuts the previous one
 * down first; initialize assigns without doing so.
 */
public final class LicenseManager implements RecordRegistry {

	private LicenseClient client = new LicenseClient();
	private InfoProvider provider;
	/**
	 * Filled once in the constructor with a property for every LicenseFeature constant and never
	 * replaced, so bindings made through featureProperty stay attached while updateFeatureFlags
	 * changes the values.
	 */
	private Map<LicenseFeature, BooleanProperty> featureFlags;
	/**
	 * Last status stored by initialize or applyLicenseInfo. It is null until initialize fetches
	 * one, and stays null when licensing is disabled.
	 */
	private LicenseStatus licenseInfo;
	private UsageTracker usageTracker = new UsageTracker();

	
	public LicenseManager() {
		featureFlags = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureFlags.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false while no provider is set, for example after initialize returned early
		// because licensing is disabled.
		return provider != null && provider.isFeatureEnabled(feature);
	}
	
	@Override
	public final void activateLicense(String key) {

		// Runs off the caller's thread. The retry action calls activateLicense again with the same
		// key, which starts another thread.
		runAsync(() -> {
			try {

				dialog.clear();
				KeyResponse response = client.activate(key, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					// A successful response is passed to applyLicenseKey, which starts its own
					// thread and checks the key type there.
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showInfo(UNTRANSLATED(response.getMessage()));
				}

			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateLicense(key));
			}
		});

	}

	@Override
	public final void activateWithCode(String code) {
		runAsync(() -> {
			try {

				dialog.clear();
				KeyResponse response = client.redeem(code, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// Same flow as activateLicense, except that a rejected code is shown as a
					// warning rather than as info.
					dialog.showWarning(UNTRANSLATED(response.getMessage()));
				}

			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithCode(code));
			}
		});

	}

	@Override
	public final void activateWithEmail(String email) {

		runAsync(() -> {

			try {
				dialog.clear();
				// Sends the key from the cached status, so initialize must have stored a status
				// before this runs.
				LicenseStatus status = getCachedLicenseInfo();
				ActivationResponse activation = client.activateByEmail(status.getKey(), email, AppEnvironment.current().getDeviceId());
				if (activation.isOk()) {
					applyLicenseKey(activation.getLicenseKey());
				} else {
					dialog.showMessage(activation.getEmail(), UNTRANSLATED(activation.getMessage()));
				}
			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithEmail(email));
			}

		});
	}

	@Override
	public final void resetLicense() {

		runAsync(() -> {

			try {
				
				dialog.clear();
				LicenseStatus status = getCachedLicenseInfo();
				ResetResponse reset = client.resetKey(status.getKey(), AppEnvironment.current().getDeviceId());
				// There are three outcomes. A completed reset applies the returned key. A reset
				// that needs confirmation shows the response's email with no further text.
				// Anything else shows the server message as an error.
				if (reset.isResetDone()) {
					applyLicenseKey(reset.getLicenseKey());
				} else if (reset.isConfirmReset()) {
					
					dialog.showMessage(reset.getEmail(), null);
				} else {
				
					dialog.showError(UNTRANSLATED(reset.getMessage()));
				}
				
			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> resetLicense());
			}

		});

	}

	@Override
	public final void activateWithRequest(ActivationRequest request) {

		runAsync(() -> {

			try {
				
				dialog.clear();
				UserResponse userResponse = client.activate(request, AppEnvironment.current().getDeviceId());
				if (userResponse.isOk()) {
					// An ok response may carry no key, in which case an info message with null
					// text is shown instead of applying anything.
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					} else {
						
						dialog.showInfo(null);
					}
				} else {
					
					dialog.showError(UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithRequest(request));
			}

		});
	}

	@Override
	public final void verifyLicense(ActivationRequest request) {

		runAsync(() -> {

			try {
				
				dialog.clear();
				// Mirrors activateWithRequest but calls client.verify, and shows a warning rather
				// than info when the response is ok without a key.
				UserResponse userResponse = client.verify(request, AppEnvironment.current().getDeviceId());
				if (userResponse.isOk()) {
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					} else {
						
						dialog.showWarning(null);
					}
				} else {
				
					dialog.showError(UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (ServiceException ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> verifyLicense(request));
			}

		});
	}

	/**
	 * Leaves a provider that is already this type untouched, so repeated calls keep its state. Any
	 * other provider is shut down, and a new one is created with applyLicenseInfo as its status
	 * callback.
	 */
	private void ensureProvider() {
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.shutdown();
			}
			provider = new ZentitleProvider(this::applyLicenseInfo);
		}
	}
	
	@Override
	public final void refreshProvider() {
		runAsync(() -> {
			dialog.clear();
			// Shuts the current provider down and then asks the same instance to fetch with false.
			// The returned status is discarded, so any update must arrive through the provider's
			// callback.
			provider.shutdown();
			provider.fetchLicense(false);
		});
	}


	@Override
	public final LicenseStatus queryLicenseInfo() {
		// Fetches with true and returns the status directly, without updating licenseInfo or the
		// feature flags.
		return provider.fetchLicense(true);
	}

	@Override
	public boolean isLicensed() {
		return provider.isLicensed();
	}
	
	@Override
	public void setCredentials(String user, String password) throws LicenseSetupException {
		// Both credentials and property lookups call ensureProvider first, so calling either
		// replaces a provider of another type.
		ensureProvider();
		provider.setCredentials(user, password);
	}
	
	@Override
	public String getLicenseProperty(String name) {
		ensureProvider();
		return provider.getProperty(name);
	}
	
	@Override
	public void switchProvider() {
		
		runAsync(() -> {
			dialog.clear();
			
			
			// Probes the current provider first. Only an ok result leads to the provider swap, the
			// NONE preference and a refresh; refreshProvider then starts yet another thread.
			OperationResult result = provider.probe();		
			if (result.isOk()) {
				provider.shutdown();
				provider = new SettingsSupplier(this::applyLicenseInfo);
			
				LicenseManager2.getInstance().update(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});
			
				refreshProvider();
			} else {
				
				dialog.showFailure(result.getMessage());
			}
		});
	
		
	}
	
	@Override
	public void resetProvider() {
		
		runAsync(() -> {
			dialog.clear();
			if (provider != null) {
				provider.shutdown();
			}
			// Unlike switchProvider, this swaps the provider without probing it first.
			provider = new SettingsSupplier(this::applyLicenseInfo);
			LicenseManager2.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			refreshProvider();
		});
		
		
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same instance on every call for a given feature, because the map is never
		// rebuilt.
		return featureFlags.get(feature);
	}

	@Override
	public void initialize() {

		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}

		// Selection order is explicit key configuration first, then server configuration, then the
		// stored preference. A preference value outside the three handled cases throws
		// IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::applyLicenseInfo);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::applyLicenseInfo);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J:
					provider = new FloatingLicenseChecker(this::applyLicenseInfo);
					break;
				case ZENTITLE:
					provider = new ZentitleProvider(this::applyLicenseInfo);
					break;
				case NONE:
					provider = new SettingsSupplier(this::applyLicenseInfo);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}

		// This first fetch runs on the caller's thread, and its result is stored directly.
		licenseInfo = provider.fetchLicense(false);

		LocalDateTime time = licenseInfo.getExpiryTime();
		// With an expiry three days ahead this is true. An expiry already past, one eight days
		// ahead, or a null expiry gives false.
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));

		if (expiresSoon) {
			long lastShown = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();

			// at most one notification per day
			if (now - lastShown > 86400000L) {

				LicenseExpiresSoonDialog dialog = new LicenseExpiresSoonDialog(licenseInfo);
				dialog.show();

				// Stores the moment of the check, not the moment the dialog closes. If it was
				// shown at 09:00, it is suppressed until just after 09:00 the next day.
				LicenseManager2.getInstance().update(prefs -> {
					prefs.setLastLicenseExpiresSoonNotification(now);
				});

			}
		}

		// Reached only when licensing is enabled, because the early return skips registration.
		ApplicationEntry.register(this);

	}

	@Override
	public void shutdown() {
		// Usage is flushed before the provider shuts down. System.exit(0) in the finally block
		// ends the JVM even when Platform.exit throws, after the throwable has been reported.
		usageTracker.flush();

		if (provider != null) {
			provider.shutdown();
		}
		try {
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}

	}

	@Override
	public void consumeFeature(LicenseFeature feature) {

		// Features the provider does not enable are neither consumed nor counted.
		if (!provider.isFeatureEnabled(feature)) {
			return;
		}

		provider.consumeFeature(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runAsync(() -> {

			dialog.clear();
			// The provider is ensured and the preference is saved before the key is validated, so
			// a rejected key still leaves this provider type selected.
			ensureProvider();
			LicenseManager2.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.ZENTITLE);
			});

			// A null type means the key matches none of the recognised formats.
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.detectKeyType(key);
			if (keyType == null) {
				dialog.showError(LicenseDialog_license_key_not_valid);
				return;
			}

			switch (keyType) {

				case SOLRIREL3_TRIAL:
					dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					return;

				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:

					try {
						// Keys in the older format are checked with the client first. Activation
						// uses the key returned by the check, not the key the user entered.
						KeyCheckResult check = client.checkKey(key);
						if (!check.isOk()) {

							switch (check.getProblem()) {
								case KEY_EXPIRED:
									dialog.showExpired();
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE:
									dialog.showMigrationFailed();
									break;
								case KEY_UNKNOWN:
									dialog.showError(LicenseDialog_invalid_license_key);
									break;
								// UNEXPECTED and any unlisted problem show the same unknown-error
								// text.
								case UNEXPECTED:
									dialog.showError(LicenseDialog_unkown_error);
									break;
								default:
									dialog.showError(LicenseDialog_unkown_error);
							}

							return;
						}

						try {
							provider.activate(check.getLicenseKey());
							updateFeatureFlags(true);
						} catch (LicenseException licenseEx) {
							if (licenseEx.isTransientError()) {
								// The numeric error code is turned into the retry text by
								// concatenating it with an empty string.
								dialog.showRetry(licenseEx.getErrorCode() + "", () -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(licenseEx);
								dialog.showError(UNTRANSLATED(licenseEx.getMessage()));
							}
						}

					} catch (ServiceException ex) {
						dialog.showRetry(ex.getRetryMessage(), () -> applyLicenseKey(key));
					}

					return;

				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:

					try {
						provider.activate(key);
						updateFeatureFlags(true);
					} catch (LicenseException licenseEx) {
						if (licenseEx.isTransientError()) {

							String detail = null;
							// The key itself is passed to the retry dialog as extra detail only
							// for a seat key starting with "PRO"; every other key passes null.
							if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT
									&& key.startsWith("PRO")) {
								detail = key;
							}

							dialog.showRetry(licenseEx.getErrorCode() + "", () -> applyLicenseKey(key), detail);

						} else {

							// Non-transient errors are reported only when their code is not in
							// knownErrorCodes. The message is shown in every case.
							if (!LicenseException.knownErrorCodes.contains(licenseEx.getErrorCode())) {
								ErrorReporter.report(licenseEx);
							}

							dialog.showError(UNTRANSLATED(licenseEx.getMessage()));
						}
					}
					return;

			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runAsync(() -> {
			dialog.clear();
			// The server and provider type are saved before the new checker is built. It is then
			// activated with an empty key.
			LicenseManager2.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (provider != null) {
				provider.shutdown();
			}
			provider = new FloatingLicenseChecker(this::applyLicenseInfo);
			provider.activate("");
		});
	}

	@Override
	public LicenseStatus getCachedLicenseInfo() {
		// Returns null before initialize has stored a status.
		return licenseInfo;
	}
	
	/**
	 * True only while the FX task in showLicenseDialog is inside showLicense. applyLicenseInfo
	 * uses it to choose between opening a new dialog and updating the open one.
	 */
	private boolean showingDialog = false;
	private LicenseDialog dialog;

	private void applyLicenseInfo(LicenseStatus status) {
		assert status != null;

		this.licenseInfo = status;

		// Valid statuses ask the provider for each flag; any other status clears them all.
		updateFeatureFlags(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (showingDialog) {
				dialog.showAlreadyLicensed();
			}
			
		} else if (!showingDialog) {
			// With no dialog open, an invalid status opens one. With a dialog open, the checks run
			// in order: revoked, expired, error message (details, then offline, then plain), and
			// otherwise unlicensed.
			showLicenseDialog(status);
			
		} else if (status.isRevoked()) { // revoked license key				
			dialog.showUnlicensed();			
		} else if (status.isExpired()) { // license expired			
			dialog.showExpired();			
		} else if (status.getErrorMessage() != null) { // some other error
			
			if (status.hasErrorDetails()) {
				dialog.showMessage(status.getErrorMessage(), status.getErrorDetails());
			} else if (status.isOffline()) {
				dialog.showOffline();
			} else {
				dialog.showError(status.getErrorMessage());
			}			
		} else {
			dialog.showUnlicensed();
		}

	}

	private void updateFeatureFlags(boolean enable) {
		if (enable) {
			// Each flag is taken from the provider's answer for that feature, so enabling does not
			// simply set everything to true.
			Arrays.stream(LicenseFeature.values())
					.forEach(feature -> featureFlags.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureFlags.get(feature).set(false));
		}
	}

	private void runAsync(Runnable runnable) {
		// Each call gets its own unnamed thread, with no ordering between operations started close
		// together.
		Thread t = new Thread(runnable);
		t.start();
	}

	@Override
	public void showCurrentLicenseDialog() {
		showLicenseDialog(licenseInfo);
	}

	@Override
	public void showLicenseDialog(LicenseStatus status) {

		Platform.runLater(() -> {

			showingDialog = true;
			dialog = new LicenseDialog();
			dialog.showLicense(status);
			// Cleared once showLicense returns. If the cached status is still not valid at that
			// point, shutdown exits the application.
			showingDialog = false;

			if (!getCachedLicenseInfo().isValid()) {
				shutdown();
			}
		});
	}

	private class UsageTracker {

		/**
		 * Start of the current reporting window. It is reset after every flush attempt.
		 */
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> featureCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {

			// computeIfAbsent on the concurrent map combined with AtomicInteger lets concurrent
			// callers count the same feature without losing increments.
			featureCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();

			// report at most once an hour
			if (System.currentTimeMillis() - timestamp > 3600000L) {
				// Example: if the window started at t0, a use at t0 + 3,600,001 ms is counted
				// first and then flushed along with the earlier counts.
				flush();
			}
		}

		public void flush() {

			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					// A ServiceException is ignored. In both cases the finally block clears the
					// counts and restarts the window, so counts from a failed report are
					// discarded.
					client.reportUsage(featureCounts);
				} catch (ServiceException ex) {

				} finally {

					featureCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

}
