/*
 * Coordinates client-side licensing: it picks a license provider at startup, runs activation,
 * reset and key requests against the license server on background threads, and drives a license
 * dialog with the results. Successful server replies are passed to applyLicenseKey, which parses
 * the key edition and hands the key to the provider. The provider reports back through
 * onLicenseStateChanged, which stores the current status, updates one observable boolean per
 * feature and picks the dialog message. The provider field is shared state that several methods
 * release and replace, and methods that call it without a null check rely on initializeLicense or
 * ensureZentitleProvider having set it. Feature usage is counted in memory and sent to the server
 * in batches and on exit.
 */
package com.solrirel.licensing.service.client.impl;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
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

public final class LicenseService implements RecordRegistry {

	/**
	 * Performs all direct server calls; each activation method catches its ServerException and
	 * turns it into a retry dialog.
	 */
	private ServerClient apiClient = new ServerClient();
	/**
	 * Current licensing strategy, null until initializeLicense or ensureZentitleProvider sets it.
	 * Most replacements release the old instance first; initializeLicense overwrites it without
	 * doing so.
	 */
	private LicenseCheckListener provider;
	/**
	 * Holds one property per LicenseFeature from construction on, so featureProperty and
	 * updateFeatureProperties look features up without a null check.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last known status, written by initializeLicense and by every provider callback;
	 * activateWithAccount and completeLicenseReset read its license id.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseService() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// False whenever no provider is set, for example when licensing is disabled.
		return provider != null && provider.isClientAllowed(feature);
	}

	@Override
	public final void activateLicenseKey(String key) {
		// Server work runs off the calling thread; on a ServerException the retry calls this
		// method again, which starts a fresh thread with the same key.
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				KeyResponse response = apiClient.activateKey(key,
						AppEnvironment.getInstance().getAppId());
				// Only an OK reply reaches applyLicenseKey; otherwise the server's own message is
				// shown as a warning.
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showWarning(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> activateLicenseKey(key));
			}
		});
	}

	@Override
	public final void activateWithKeyFallback(String key) {
		// Same flow as activateLicenseKey but through the fallback call, and a refusal is shown as
		// info rather than a warning.
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				KeyResponse response = apiClient.activateKeyFallback(key,
						AppEnvironment.getInstance().getAppId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showInfo(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> activateWithKeyFallback(key));
			}
		});
	}

	@Override
	public final void activateWithAccount(String account) {
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				// Needs a license id, so currentLicense must already have been set.
				LicenseStatus status = getCurrentLicense();
				ActivationResponse activation = apiClient.activateAccount(status.getLicenseId(),
						account, AppEnvironment.getInstance().getAppId());
				if (activation.isOk()) {
					applyLicenseKey(activation.getLicenseKey());
				} else {
					dialogs.showErrorDetail(activation.getEmail(),
							UNTRANSLATED(activation.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> activateWithAccount(account));
			}
		});
	}

	@Override
	public final void completeLicenseReset() {
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				LicenseStatus status = getCurrentLicense();
				ResetResponse reset = apiClient.resetLicense(status.getLicenseId(),
						AppEnvironment.getInstance().getAppId());
				// Three outcomes: a completed reset applies the returned key, a confirm-reset
				// reply shows the returned email with no message, and anything else shows the
				// server message as an error.
				if (reset.isResetDone()) {
					applyLicenseKey(reset.getLicenseKey());
				} else if (reset.isConfirmReset()) {
					dialogs.showErrorDetail(reset.getEmail(), (LocalizedMessage) null);
				} else {
					dialogs.showError(UNTRANSLATED(reset.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> completeLicenseReset());
			}
		});
	}

	@Override
	public final void activateWithLicense(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				UserResponse user = apiClient.activateLicense(request,
						AppEnvironment.getInstance().getAppId());
				if (user.isOk()) {
					// An OK reply can still lack a key; then a warning with no message is shown
					// and nothing is applied.
					if (user.getLicenseKey() != null) {
						applyLicenseKey(user.getLicenseKey());
					} else {
						dialogs.showWarning(null);
					}
				} else {
					dialogs.showError(UNTRANSLATED(user.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> activateWithLicense(request));
			}
		});
	}

	@Override
	public final void validateWithLicense(LicenseRequest request) {
		// Mirrors activateWithLicense through the validation call; an OK reply without a key gives
		// an info dialog instead of a warning.
		runInBackground(() -> {
			try {
				dialogs.showBusy();
				UserResponse user = apiClient.validateLicense(request,
						AppEnvironment.getInstance().getAppId());
				if (user.isOk()) {
					if (user.getLicenseKey() != null) {
						applyLicenseKey(user.getLicenseKey());
					} else {
						dialogs.showInfo(null);
					}
				} else {
					dialogs.showError(UNTRANSLATED(user.getMessage()));
				}
			} catch (ServerException exception) {
				this.dialogs.showErrorWithRetry(exception.getUserMessage(),
						() -> validateWithLicense(request));
			}
		});
	}

	/**
	 * Replaces the provider only when it is of another type, so repeated calls keep the same
	 * instance; the old provider is released before the new one is created.
	 */
	private void ensureZentitleProvider() {
		if (!(provider instanceof ZentitleLicenseProvider)) {
			if (provider != null) {
				provider.onRelease();
			}
			provider = new ZentitleLicenseProvider(this::onLicenseStateChanged);
		}
	}

	@Override
	public final void refreshLicenseState() {
		// Releases and re-checks the current provider on a new thread; the status that
		// checkLicense returns is discarded here.
		runInBackground( () -> {
			dialogs.showBusy();
			provider.onRelease();
			provider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus loadLicenseState() {
		// Runs on the caller's thread with true as argument and returns the result without storing
		// it in currentLicense.
		return provider.checkLicense(true);
	}

	@Override
	public boolean isProviderAvailable() {
		return provider.isFloatingAllowed();
	}

	@Override
	public void saveCredentials(String username, String password) throws LicenseCheckException {
		// Switches the provider to the type ensureZentitleProvider installs, if it is another
		// type, before delegating.
		ensureZentitleProvider();
		provider.onLicenseError(username, password);
	}

	@Override
	public String lookupLicenseValue(String name) {
		ensureZentitleProvider();
		return provider.unsupported(name);
	}

	@Override
	public void trySwitchToNoneProvider() {
		runInBackground(() -> {
			dialogs.showBusy();
			// The current provider is asked for a result first; only an OK result releases it,
			// installs the none provider, saves NONE in preferences and refreshes, otherwise the
			// message is shown as a server error.
			OperationResult result = provider.createStatus();
			if (result.isOk()) {
				provider.onRelease();
				provider = new NoneLicenseProvider(this::onLicenseStateChanged);
				LicenseManager2.getInstance()
						.updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				// refreshLicenseState starts yet another thread, so the refresh is not done when
				// this one ends.
				refreshLicenseState();
			} else {
				dialogs.showServerError(result.getMessage());
			}
		});
	}

	@Override
	public void resetToNoneProvider() {
		// Unlike trySwitchToNoneProvider, switches without first asking the provider for a result.
		runInBackground(() -> {
			dialogs.showBusy();
			if (provider != null) {
				provider.onRelease();
			}
			provider = new NoneLicenseProvider(this::onLicenseStateChanged);
			LicenseManager2.getInstance()
					.updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			refreshLicenseState();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same property instance each time, so bindings made once keep following later
		// updates.
		return featureProperties.get(feature);
	}

	@Override
	public void initializeLicense() {
		// With licensing disabled nothing is set up: provider and currentLicense stay null and the
		// service is not registered.
		if ( ! AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Configured settings win over saved preferences: a license key setting first, then a
		// license server setting, and only then the stored provider type.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleLicenseProvider(this::onLicenseStateChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::onLicenseStateChanged);

		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();

			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
				break;

			case ZENTITLE:
				provider = new ZentitleLicenseProvider(this::onLicenseStateChanged);
				break;
			case NONE:
				provider = new NoneLicenseProvider(this::onLicenseStateChanged);
				break;
			default:
				// Any stored provider type other than the three handled aborts initialization.
				throw new IllegalArgumentException();
			}
		}

		currentLicense = provider.checkLicense(false);

		LocalDateTime time = currentLicense.getExpiryDate();
		// True only for an expiry strictly within the next seven days. Example: expiry three days
		// ahead is after now and before now plus seven, so true; an expiry yesterday, one ten days
		// ahead or no expiry date gives false.
		boolean isSevenDaysBeforeExpiration = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));

		if (isSevenDaysBeforeExpiration) {
			long lastNotificationTime = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();

			// 24 * 60 * 60 * 1000 is 86,400,000 ms, so the notice appears at most once a day; last
			// shown 30 hours ago passes, 5 hours ago does not. The time is saved only when the
			// dialog is shown.
			if (currentTimeMillis - lastNotificationTime > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
			}
		}


		// Reached only after a provider is chosen and the first check has run.
		ZentitleProvider.register(this);
	}

	@Override
	public void exitApplication() {
		// Pending usage counts are sent before the provider is released.
		usageTracker.flushUsage();

		if (provider != null) {
			provider.onRelease();
		}
		try {
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			// In finally so the process ends with status 0 even when Platform.exit throws.
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUsage(LicenseFeature feature) {
		// Only features the provider allows are counted; a disallowed feature leaves both provider
		// and tracker untouched.
		if (!provider.isClientAllowed(feature)) {
			return;
		}

		provider.onClientRejected(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInBackground(() -> {
			dialogs.showBusy();
			// The provider switch and the saved provider preference happen before the key is
			// parsed, so they remain even when the key is rejected below.
			ensureZentitleProvider();
			LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType.Edition keyType = LicenseKeyType.fromKey(key);
			// An unparseable key stops here with a not-valid message and nothing is sent to the
			// server.
			if (keyType == null) {
				dialogs.showError(LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			case SOLRIREL3_TRIAL:
				dialogs.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// SolriRel 3 seat and floating keys are first sent to the server. Only the key
					// it returns reaches the provider.
					KeyCheckResult keyCheck = apiClient.fetchServerResponse(key);
					if (keyCheck.isOk()) {
						try {
							provider.onServerError(keyCheck.getLicenseKey());
							updateFeatureProperties(true);
						} catch (LicenseException licenseException) {
							// Transient provider errors offer a retry of the whole apply step with
							// the original typed key, showing only the error code; other errors
							// are reported and their message shown.
							if (licenseException.isTransientError()) {
								dialogs.showErrorWithRetry("" + licenseException.getErrorCode(),
										() -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(licenseException);
								dialogs.showError(
										UNTRANSLATED(licenseException.getMessage()));
							}
						}
					} else {
						// Each server-reported problem maps to its own dialog; UNEXPECTED and any
						// unlisted problem share the unknown-error message.
						switch (keyCheck.getProblem()) {
						case KEY_EXPIRED:
							dialogs.showKeyExpired();
							break;

						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialogs.showMultikeyMigrationError();
							break;

						case KEY_UNKNOWN:
							dialogs.showError(LicenseDialog_invalid_license_key);
							break;

						case UNEXPECTED:
						default:
							dialogs.showError(LicenseDialog_unkown_error);
						}
					}
				} catch (ServerException exception) {
					dialogs.showErrorWithRetry(exception.getUserMessage(),
							() -> applyLicenseKey(key));
				}
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:

				try {
					// SOLRIREL4 keys go straight to the provider with no server round trip.
					provider.onServerError(key);
					updateFeatureProperties(true);
				} catch (LicenseException licenseException) {
					if (licenseException.isTransientError()) {
						String proKey = null;
						// A retry hint key is passed only for SOLRIREL4_SEAT keys that start with
						// "PRO". Otherwise it is null.
						if (keyType == LicenseKeyType.Edition.SOLRIREL4_SEAT) {
							if (key.startsWith("PRO")) {
								proKey = key;
							}
						}

						dialogs.showErrorWithRetryHint("" + licenseException.getErrorCode(),
								() -> applyLicenseKey(key), proKey);
					} else {
						// Codes in knownErrorCodes are only shown; any other code is reported
						// first and then shown.
						if (!LicenseException.knownErrorCodes.contains(licenseException.getErrorCode())) {
							ErrorReporter.report(licenseException);
						}
						dialogs.showError(UNTRANSLATED(licenseException.getMessage()));
					}
				}
				break;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runInBackground(() -> {
			dialogs.showBusy();
			// Provider type and server address are saved in one preferences update, before the old
			// provider is released and the floating checker replaces it.
			LicenseManager2.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (provider != null) {
				provider.onRelease();
			}
			provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
			provider.onServerError("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

		/**
		 * Set while openLicenseDialog's task runs showStatus; onLicenseStateChanged reads it to
		 * choose between opening a dialog and updating the open one.
		 */
		private boolean dialogOpen = false;
		/**
		 * Created anew by each openLicenseDialog call; the other methods send messages to the
		 * latest instance.
		 */
		private LicenseDialog dialogs;

	/**
	 * Callback given to every provider. Stores the status and sets all feature properties to false
	 * unless it is valid, then either closes an open dialog or reports the problem.
	 */
	private void onLicenseStateChanged(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		updateFeatureProperties(status != null && status.isValid());

		if (status != null && status.isValid()) {
			if (dialogOpen) {
					dialogs.closeDialog();
			}
		} else {
			// Without an open dialog a new one shows the status; with one open, the first match
			// wins: blocked, expired, then, if there is an error message, detail, disabled or
			// plain error, else unknown. Example: a status both expired and carrying an error
			// message gets the expired message.
			if (!dialogOpen) {
				openLicenseDialog(status);
			} else if (status.isBlocked()) {
					dialogs.showUnknownError();
			} else if (status.isExpired()) {
					dialogs.showKeyExpired();
			} else if (status.getErrorMessage() != null) {
				if (status.hasErrorDetail()) {
						dialogs.showErrorDetail(status.getErrorMessage(),
								status.getErrorDetail());
				} else if (status.isDisabled()) {
						dialogs.showLicenseDisabled();
				} else {
						dialogs.showError(status.getErrorMessage());
				}
			} else {
					dialogs.showUnknownError();
			}
		}
	}

	private void updateFeatureProperties(boolean enabled) {
		if (enabled) {
			// When enabled, each feature follows what the provider allows, so a valid license can
			// still leave some features off; when disabled, all go false without asking the
			// provider.
			Arrays.stream(LicenseFeature.values())
				.forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values())
				.forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	private void runInBackground(Runnable runnable) {
		// Each call starts a new thread and returns at once; callers get no handle to wait on or
		// to order the work.
		new Thread(runnable).start();
	}

	@Override
	public void openCurrentLicenseDialog() {
		openLicenseDialog(currentLicense);
	}

	@Override
	public void openLicenseDialog(LicenseStatus status) {
		// Runs on the JavaFX application thread; once showStatus returns and the flag is cleared,
		// the application exits if the current license is still invalid.
		Platform.runLater(() -> {
			dialogOpen = true;
				dialogs = new LicenseDialog();
				dialogs.showStatus(status);
			dialogOpen = false;
			if(!getCurrentLicense().isValid()) {
				exitApplication();
			}
		});
	}

	/**
	 * Counts feature uses in memory and sends them to the server in batches.
	 */
	private class UsageTracker {

		/**
		 * Time of the last send, or of creation; compared in recordUsage.
		 */
		private long timestamp = System.currentTimeMillis();

		/**
		 * Concurrent map with atomic counters, so uses recorded from different threads are counted
		 * without locking.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 1 * 60 * 60 * 1000 is 3,600,000 ms, so the batch goes out on the first use recorded
			// more than an hour after the last send; with no later use, counts wait for
			// exitApplication.
			if (System.currentTimeMillis() - timestamp > 1 * 60 * 60 * 1000) {
				flushUsage();
			}
		}

		public void flushUsage() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// A failed send is ignored, and finally clears the counts and restarts the hour
				// either way, so unsent counts are dropped rather than retried.
				try {
					apiClient.sendUsageCounts(usageCounts);
				} catch (ServerException exception) {
					// we're going to miss some records, no problem
				} finally {
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}
}
