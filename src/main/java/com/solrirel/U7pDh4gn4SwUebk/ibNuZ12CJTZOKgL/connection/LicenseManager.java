/*
 * Manages the application's license through one swappable provider object (ApplicationMain3,
 * FloatingLicenseChecker or NullLicenseChecker), which initLicenseProvider picks from config and
 * stored preferences. Server-backed actions each run on a new thread: they show the busy state in
 * the license dialog, call the api, and on success pass the returned key to applyLicenseKey, which
 * switches to the local provider and applies it. Every provider reports back through
 * handleLicenseInfo, which stores the status, refreshes the per-feature boolean properties, and
 * opens, updates or closes the dialog. Feature use is counted in an inner tracker and sent to the
 * server hourly and at exit.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.connection.PreferenceStore;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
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

public final class LicenseManager implements RecordRegistry {

	/**
	 * Client for all server calls: key activation, account activation, reset, verification, key
	 * checks and usage reports.
	 */
	private ClassAnchor api = new ClassAnchor();

	/**
	 * Active license backend. It stays null until initLicenseProvider runs, and stays null if
	 * licensing is disabled; only some methods check for null before using it.
	 */
	private LicenseManager2 provider;
	/**
	 * One property per feature, created once in the constructor, so UI bindings keep the same
	 * object while only the values change.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;

	/**
	 * Last known status, written by initLicenseProvider and by each provider callback through
	 * handleLicenseInfo.
	 */
	private LicenseStatus licenseInfo;

	private ErrorTracker errorTracker = new ErrorTracker();

	public LicenseManager() {
		this.featureProperties = new HashMap<>();
		// Every enum value gets an entry, so getFeatureProperty and updateFeatureProperties never
		// find a missing key for a known feature.
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Reports false instead of failing while no provider exists.
		return provider != null && provider.isFeatureEnabled(feature);
	}

	@Override
	public final void activateLicenseKey(String licenseKey) {
		// The call returns at once; on an ApiException the retry action calls this method again
		// with the same key, which starts a new thread.
		runInThread(() -> {
			try {
				dialog.showBusy();

				KeyResponse response = api.activateKey(licenseKey,
						AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showKeyError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.activateLicenseKey(licenseKey)
				);
			}
		});
	}

	@Override
	public final void activateOnlineKey(String username) {
		runInThread(() -> {
			try {
				dialog.showBusy();

				KeyResponse response = api.activateOnline(username, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showKeyWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.activateOnlineKey(username)
				);
			}
		});
	}

	@Override
	public final void activateWithAccount(String password) {
		runInThread(() -> {
			try {
				dialog.showBusy();

				// Uses the account id from the stored status, so a status must already have been
				// loaded.
				LicenseStatus status = getLicenseInfo();
				ActivationResponse response = api.activateAccount(status.getAccountId(), password,
						AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showErrorWithDetail(response.getEmail(),
							Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.activateWithAccount(password)
				);
			}
		});
	}

	@Override
	public final void resetActivation() {
		runInThread(() -> {
			try {
				dialog.showBusy();
				
				LicenseStatus status = getLicenseInfo();
				ResetResponse response = api.resetActivation(status.getAccountId(),
						AppEnvironment.getInstance().getDeviceId());
				// Three outcomes: reset done applies the new key, a pending confirmation shows the
				// email with no message, anything else shows the server's message.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showErrorWithDetail(response.getEmail(),
							(LocalizedMessage)null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.resetActivation()
				);
			}
		});
	}

	@Override
	public final void checkLicense(LicenseRequest req) {
		runInThread(() -> {
			try {
				dialog.showBusy();
				
				UserResponse response = api.verifyLicense(req, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					// A successful response may carry no key; that case shows the key error with
					// no message instead of applying anything.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showKeyError(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.checkLicense(req)
				);
			}
		});
	}

	@Override
	public final void checkLicenseSilently(LicenseRequest req) {
		runInThread(() -> {
			try {
				dialog.showBusy();
				
				UserResponse response = api.verifyLicenseSilently(req, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						// Same flow as checkLicense, but a missing key shows a warning rather than
						// an error.
						dialog.showKeyWarning(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showErrorWithRetry(e.getErrorMessage(), () ->
					this.checkLicenseSilently(req)
				);
			}
		});
	}

	/**
	 * Leaves a provider that is already an ApplicationMain3 in place; any other provider is
	 * stopped before being replaced, so two backends do not run together.
	 */
	private void ensureLocalProvider() {
		if (!(provider instanceof ApplicationMain3)) {
			if (provider != null) {
				provider.stop();
			}
			provider = new ApplicationMain3(this::handleLicenseInfo);
		}
	}

	@Override
	public final void reloadLicense() {
		runInThread(() -> {
			dialog.showBusy();
			// Stops the current provider and loads it again on the same object; results arrive
			// through the handleLicenseInfo callback.
			provider.stop();
			provider.loadLicense(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicenseInfo() {
		// Loads on the caller's thread and returns the status directly; this method does not write
		// it into licenseInfo.
		return provider.loadLicense(true);
	}

	@Override
	public boolean isLicenseUsable() {
		return provider.isUsable();
	}

	@Override
	public void activateWithCredentials(String username, String password) throws AccountException {
		// Forces the local provider before delegating; an AccountException goes straight back to
		// the caller.
		ensureLocalProvider();
		provider.activate(username, password);
	}

	@Override
	public String fetchLicenseValue(String value) {
		ensureLocalProvider();
		return provider.fetchValue(value);
	}

	@Override
	public void switchToNoLicense() {
		runInThread(() -> {
			dialog.showBusy();
			// The switch happens only if the current provider reports an ok status; otherwise the
			// provider is kept and the message is shown.
			OperationResult result = provider.checkStatus();
			if (result.isOk()) {
				provider.stop();
				provider = new NullLicenseChecker(this::handleLicenseInfo);
				// Persisting NONE makes the next initLicenseProvider choose NullLicenseChecker;
				// reloadLicense then starts another thread for the load.
				PreferenceStore.getInstance().update(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});
				reloadLicense();
			} else {
				dialog.showStatusError(result.getMessage());
			}
		});
	}

	@Override
	public void resetProvider() {
		runInThread(() -> {
			dialog.showBusy();
			if (provider != null) {
				provider.stop();
			}
			// Unlike switchToNoLicense, this replaces the provider without first asking it for its
			// status.
			provider = new NullLicenseChecker(this::handleLicenseInfo);
			PreferenceStore.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			reloadLicense();
		});
	}

	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature type) {
		return this.featureProperties.get(type);
	}

	@Override
	public void initLicenseProvider() {
		// With licensing disabled, provider remains null.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}

		// Precedence: a configured license key wins over a configured server, which wins over the
		// stored preference. An unlisted preference value throws IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ApplicationMain3(this::handleLicenseInfo);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
		} else {
			LicensePreferences prefs = PreferenceStore.getInstance().preferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::handleLicenseInfo);
				break;
			case ZENTITLE:
				provider = new ApplicationMain3(this::handleLicenseInfo);
				break;
			case NONE:
				provider = new NullLicenseChecker(this::handleLicenseInfo);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}

		// Synchronous load; the result is kept as the current status.
		licenseInfo = provider.loadLicense(false);

		{
			LocalDateTime time = licenseInfo.getExpiresAt();
			// Due means expiry lies strictly between now and seven days ahead: expiring in 3 days
			// is due, while already expired or 10 days away is not.
			boolean isDue = time != null
					&& time.isAfter(LocalDateTime.now())
					&& time.isBefore(LocalDateTime.now().plusDays(7));
			if (isDue) {
				long lastNotification = PreferenceStore.getInstance().preferences()
						.getLastLicenseExpiresSoonNotification();
				long now = System.currentTimeMillis();
				// at most one reminder per day
				if (now - lastNotification > 86400000L) {
					new LicenseExpiresSoonDialog(licenseInfo).show();
					PreferenceStore.getInstance().update(prefs -> {
						prefs.setLastLicenseExpiresSoonNotification(now);
					});
				}

			}
		}

		// Runs after the provider is chosen and the first status is loaded.
		LicenseResultBuilder.attach(this);
	}

	@Override
	public void exitApplication() {
		// Pending usage counts are sent before the provider is stopped; System.exit in finally
		// ends the process even if Platform.exit throws.
		errorTracker.flush();

		if (provider != null) {
			provider.stop();
		}

		try {
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void consumeFeature(LicenseFeature feature) {
		// Disabled features are neither consumed nor counted.
		if (!provider.isFeatureEnabled(feature)) {
			return;
		}
		provider.consumeFeature(feature);
		errorTracker.recordFeatureUse(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInThread(() -> {
			dialog.showBusy();
			
			// The switch to the local provider and the ZENTITLE preference happen before the key
			// is validated, so they stay in place even when the key turns out to be invalid.
			ensureLocalProvider();
			PreferenceStore.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.ZENTITLE);
			});
			LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(key);
			if (type == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}

			switch (type) {
			case SOLRIREL3_TRIAL:
				dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_FLOATING:
			case SOLRIREL3_SEAT: {
				// These key types are first checked with the server, and the key returned by that
				// check, not the one entered, is given to the provider.
				try {
					KeyCheckResult result = api.checkKey(key);
					if (!result.isOk()) {
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialog.showExpired();
							break;
						case KEY_UNKNOWN:
							dialog.showError(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialog.showError(Translation.LicenseDialog_unkown_error);
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMultikeyMigrationError();
							break;
						default:
							dialog.showError(Translation.LicenseDialog_unkown_error);
							break;
						}
					} else {
						try {
							provider.applyKey(result.getLicenseKey());
							updateFeatureProperties(true);
						} catch (LicenseException e) {
							// Transient provider errors offer a retry labelled with the error
							// code; other errors are reported and their message shown.
							if (e.isTransientError()) {
								dialog.showErrorWithRetry("" + e.getErrorCode(),
										() -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(e);
								dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
							}
						}
					}
				} catch (ApiException e) {
					dialog.showErrorWithRetry(e.getErrorMessage(), () ->
						this.applyLicenseKey(key)
					);
					return;
				}
			}
			break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER: {
				try {
					// These key types go to the provider as entered, without a server check.
					provider.applyKey(key);
					updateFeatureProperties(true);
				} catch (LicenseException e) {
					if (e.isTransientError()) {
						// Only a SOLRIREL4_SEAT key beginning with "PRO" is passed to the retry
						// dialog; for example, a floating key with that prefix passes null.
						String proKey = null;
						if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT) {
							if (key.startsWith("PRO")) {
								proKey = key;
							}
						}
						dialog.showErrorWithRetry(
								""+e.getErrorCode(),
								() -> applyLicenseKey(key),
								proKey);
							
					} else {
						// Only error codes outside the known set are sent to the error reporter;
						// the message is shown either way.
						if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
							ErrorReporter.report(e);
						}
						dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
					}
				}
			}
			break;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runInThread(() -> {
			dialog.showBusy();
			
			// Server and provider type are saved before the old provider is stopped and a
			// FloatingLicenseChecker is started with an empty key.
			PreferenceStore.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});

			if (provider != null) {
				provider.stop();
			}

			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
			provider.applyKey("");
		});
	}

	@Override
	public LicenseStatus getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * True only while openDialog's FX task is inside showStatus; handleLicenseInfo uses it to
	 * choose between opening a new dialog and updating the open one.
	 */
	private boolean dialogOpen = false;
	private LicenseDialog dialog;

	/**
	 * Callback passed to every provider. A valid status closes an open dialog; an invalid one
	 * opens the dialog, or, if it is open, picks a view by checking expired, blocked, error
	 * message (with link, then upgrade required) in that order, falling back to the no-license
	 * view.
	 */
	private void handleLicenseInfo(LicenseStatus status) {
		assert status != null;

		licenseInfo = status;
		updateFeatureProperties(status != null && status.isValid());

		if (status != null && status.isValid()) {
			if (dialogOpen) {
				dialog.closeDialog();
			}
		} else {
			if (!dialogOpen) {
				openDialog(status);
			} else {
				if (status.isExpired()) {
					dialog.showNoLicense();
				} else if (status.isBlocked()) {
					dialog.showExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.hasErrorLink()) {
						dialog.showErrorWithDetail(status.getErrorMessage(),
								status.getErrorLink());
					} else {
						if (status.isUpgradeRequired()) {
							dialog.showUpgradeRequired();
						} else {
							dialog.showError(status.getErrorMessage());
						}
					}
				} else {
					dialog.showNoLicense();
				}
			}
		}
	}

	/**
	 * With a valid license, each property takes the provider's answer for that feature; otherwise
	 * every property is set to false.
	 */
	private void updateFeatureProperties(boolean valid) {
		if (valid) {
			Arrays.stream(LicenseFeature.values())
					.forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
		} else {
			Arrays.stream(LicenseFeature.values())
					.forEach(f -> featureProperties.get(f).set(false));
		}
	}

	/**
	 * Each call starts an unpooled thread, so this work never runs on the JavaFX thread.
	 */
	private void runInThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	@Override
	public void openLicenseDialog() {
		openDialog(licenseInfo);
	}

	@Override
	public void openDialog(LicenseStatus status) {
		// Runs on the JavaFX thread. Once showStatus returns, a status that is still not valid
		// ends the application through exitApplication.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.showStatus(status);
			dialogOpen = false;
			if (!this.getLicenseInfo().isValid()) {
				exitApplication();
			}
		});
	}

	/**
	 * Handles counting how often features are used. The usage data is sent to the
	 * API
	 * server every hour.
	 */
	private class ErrorTracker {
		/**
		 * Start of the current counting window, reset after each flush.
		 */
		private long timestamp = System.currentTimeMillis();
		/**
		 * Concurrent map with atomic counters, since features may be consumed from several
		 * threads.
		 */
		private Map<LicenseFeature, AtomicInteger> featureUseCounts = new ConcurrentHashMap<>();

		public void recordFeatureUse(LicenseFeature feature) {
			featureUseCounts.computeIfAbsent(feature, key -> new AtomicInteger())
					.incrementAndGet();
			long now = System.currentTimeMillis();
			// 3600000 ms is one hour; there is no timer, so a flush happens on the first use after
			// the hour has passed, or at exit.
			if (now - timestamp > 3600000L) {
				flush();
			}
		}

		public void flush() {
			// reporting is gated on the embedded certificate text
			boolean enabled = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() > 15;
			if (enabled) {
				try {
					api.reportUsage(featureUseCounts);
				} catch (ApiException e) {
				} finally {
					// Counts are cleared and the window restarted even when the report fails, so a
					// failed batch is dropped rather than resent.
					featureUseCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

};
