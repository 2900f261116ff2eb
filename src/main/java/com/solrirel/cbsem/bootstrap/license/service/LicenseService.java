/*
 * Manages the application's licensing state: it picks a license backend at startup, activates
 * keys, emails, user requests or a license server, and publishes the result as one boolean
 * property per feature. Most public operations start a new thread, begin a dialog operation, call
 * the remote API or the backend, and report the outcome through the shared LicenseDialog. Backends
 * report status changes through onLicenseChanged, which stores the status, refreshes the feature
 * properties and either opens the license dialog or updates the open one. initialize must run
 * first, because refreshLicense, fetchLicenseInfo, isLicensed and recordFeatureUsage use the
 * backend without a null check. Feature usage is counted per feature and reported to the server in
 * batches of about an hour.
 */
package com.solrirel.cbsem.bootstrap.license.service;

import com.solrirel.license.ApiException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseCheckResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;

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
	 * Client for every server call made here: key checks, activation by email, resets, user
	 * registration and usage reports.
	 */
	private ApiClient api = new ApiClient();
	/**
	 * The active license backend, null until initialize assigns it, and still null when licensing
	 * is disabled; ensureBackend, deactivateLicense, clearLicense and useLicenseServer replace it,
	 * shutting down the previous one first.
	 */
	private LicenseBackend backend;
	/**
	 * Holds one property per LicenseFeature, created up front so featureProperty returns a
	 * non-null property for any enum value; updateFeatures is the only place their values are set.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last status taken from initialize or onLicenseChanged; null before either has run.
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
		return backend != null && backend.isFeatureEnabled(feature);
	}

	@Override
	public final void activateLicenseKey(String key) {
		// The server's check runs on a background thread; on success the key the server returns,
		// not the key typed in, goes through applyLicenseKey, which starts one more thread. On a
		// Canvas failure the retry action calls this method again with the same key.
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				LicenseCheckResponse response = api.checkLicense(key, AppEnvironment.current().getProductFeature());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), () -> activateLicenseKey(key));
			}
		});
	}

	@Override
	public final void activateLicenseKeyQuiet(String key) {
		// Same flow as activateLicenseKey, but it calls sendFeedback and reports a rejection with
		// showQuietError rather than showMessage.
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				LicenseCheckResponse response = api.sendFeedback(key, AppEnvironment.current().getProductFeature());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showQuietError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), () -> activateLicenseKeyQuiet(key));
			}
		});
	}
	
	@Override
	public final void activateWithEmail(String email) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				// The current license's key is sent together with the email, so this relies on
				// currentLicense having been set.
				ActivationResponse response = api.fetchAccessKey(getCurrentLicense().getLicenseKey(), email, AppEnvironment.current().getProductFeature());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showEmailMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), () -> activateWithEmail(email));
			}
		});
	}

	@Override
	public final void resetLicense() {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				LicenseStatus status = getCurrentLicense();
				// The response leads to one of three outcomes: a finished reset applies the
				// returned key, a reset that needs confirming shows the email message with no
				// text, and anything else shows the server's message as an error.
				ResetResponse response = api.fetchProfile(status.getLicenseKey(), AppEnvironment.current().getProductFeature());
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialogs.showEmailMessage(response.getEmail(), null);
				} else {
					dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), this::resetLicense);
			}
		});
	}

	@Override
	public final void activateWithRequest(UserRequest request) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				UserResponse response = api.registerUser(request, AppEnvironment.current().getProductFeature());
				if (response.isOk()) {
					// A successful registration may come back without a key; in that case only a
					// message with no text is shown and nothing is activated.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showMessage(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), () -> activateWithRequest(request));
			}
		});
	}
	
	@Override
	public final void activateWithRequestQuiet(UserRequest request) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				// Uses updateUser, where activateWithRequest uses registerUser, and reports a
				// keyless success with showQuietError(null).
				UserResponse response = api.updateUser(request, AppEnvironment.current().getProductFeature());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showQuietError(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (Canvas ex) {
				dialogs.showRetryableError(ex.getRetryMessage(), () -> activateWithRequestQuiet(request));
			}
		});
	}

	/**
	 * Keeps an existing ZentitleLicenseBackend, so repeated calls reuse the same instance; any
	 * other backend, including a null one, is replaced by a new Zentitle backend.
	 */
	private void ensureBackend() {
		if (!(backend instanceof ZentitleLicenseBackend)) {
			if (backend != null) {
				backend.shutdown();
			}
			backend = new ZentitleLicenseBackend(this::onLicenseChanged);
		}
	}
	
	@Override
	public final void refreshLicense() {
		runInBackground(() -> {
			dialogs.beginOperation();
			// The status returned by fetchLicense is not stored here.
			backend.shutdown();
			backend.fetchLicense(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicenseInfo() {
		// Passes true where initialize and refreshLicense pass false, and returns the backend's
		// status directly without updating currentLicense.
		return backend.fetchLicense(true);
	}

	@Override
	public boolean isLicensed() {
		return backend.isLicensed();
	}

	@Override
	public void saveCredentials(String email, String password) throws ApiException {
		// Switches to the Zentitle backend first; an ApiException from the backend reaches the
		// caller.
		ensureBackend();
		backend.saveCredentials(email, password);
	}

	@Override
	public String resolveProduct(String key) {
		ensureBackend();
		return backend.resolveProduct(key);
	}

	@Override
	public void deactivateLicense() {
		runInBackground(() -> {
			dialogs.beginOperation();
			// Only a successful deactivation switches to the none backend, stores NONE as the
			// provider and refreshes; refreshLicense starts one more thread of its own.
			OperationResult result = backend.deactivate();
			if (result.isOk()) {
				backend.shutdown();
				backend = new NoneLicenseBackend(this::onLicenseChanged);
				LicenseManager2.getInstance().update($ -> $.setLicenseProvider(LicenseType.NONE));
				refreshLicense();
			} else {
				dialogs.showOperationError(result.getFailureMessage());
			}
		});
	}

	@Override
	public void clearLicense() {
		// Same switch to NONE as deactivateLicense, without asking the current backend to
		// deactivate first.
		runInBackground(() -> {
			dialogs.beginOperation();
			if (backend != null) {
				backend.shutdown();
			}
			backend = new NoneLicenseBackend(this::onLicenseChanged);
			LicenseManager2.getInstance().update($ -> $.setLicenseProvider(LicenseType.NONE));
			refreshLicense();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled nothing is set up: the backend stays null and isFeatureEnabled
		// returns false for every feature.
		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}
		// A configured license key wins over a configured license server, and both win over the
		// provider stored in preferences; an unknown stored provider throws
		// IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			backend = new ZentitleLicenseBackend(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			backend = new FloatingLicenseChecker(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				backend = new FloatingLicenseChecker(this::onLicenseChanged);
				break;
			case ZENTITLE:
				backend = new ZentitleLicenseBackend(this::onLicenseChanged);
				break;
			case NONE:
				backend = new NoneLicenseBackend(this::onLicenseChanged);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		currentLicense = backend.fetchLicense(false);
		LocalDateTime expiry = currentLicense.getExpiresAt();
		// The warning window is open only while expiry is strictly between now and seven days from
		// now; for example, an expiry 3 days away qualifies, while one 8 days away or already past
		// does not.
		if (expiry != null && expiry.isAfter(LocalDateTime.now()) && expiry.isBefore(LocalDateTime.now().plusDays(7))) {
			long lastNotified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24*60*60*1000 is 86,400,000 ms, so the dialog appears at most once a day, and the
			// time it was shown is stored right away.
			if (now - lastNotified > 24*60*60*1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().update($ -> $.setLastLicenseExpiresSoonNotification(now));
			}
		}
		ZentitleProvider.register(this);

	}

	@Override
	public void shutdown() {
		// Usage counts are flushed before the backend shuts down; System.exit in the finally block
		// ends the process even if Platform.exit throws.
		usageTracker.flush();
		if (backend != null) {
			backend.shutdown();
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
	public void recordFeatureUsage(LicenseFeature feature) {
		// Uses of features the backend reports as disabled are neither passed to the backend nor
		// counted.
		if (!backend.isFeatureEnabled(feature)) {
			return;
		}
		backend.recordFeatureUsage(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInBackground(() -> {

			dialogs.beginOperation();

			// The backend and the stored provider are switched to Zentitle before the key type is
			// checked.
			ensureBackend();
			LicenseManager2.getInstance().update($ -> $.setLicenseProvider(LicenseType.ZENTITLE));

			LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			case SOLRIREL3_TRIAL:
				dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				return;
			// SOLRIREL3 seat and floating keys are first checked by the server, and the key it
			// returns is what gets activated.
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					KeyCheckResult result = api.fetchServerMessage(key);
					if (!result.isOk()) {
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialogs.showExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialogs.showMultikeyMigrationError();
							break;
						case KEY_UNKNOWN:
							dialogs.showError(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialogs.showError(Translation.LicenseDialog_unkown_error);
							break;
						default:
							dialogs.showError(Translation.LicenseDialog_unkown_error);
							break;
						}
						return;
					}

					try {
						backend.activate(result.getLicenseKey());
						updateFeatures(true);
					} catch (LicenseException ex) {
						if (ex.isTransientError()) {
							// The error code is joined with an empty string to turn it into the
							// message text; the retry action runs applyLicenseKey again with the
							// key as entered.
							dialogs.showRetryableError(ex.getErrorCode() + "", () -> applyLicenseKey(key));
						} else {
							ErrorReporter.report(ex);
							dialogs.showError(Translation.UNTRANSLATED(ex.getMessage()));
						}
					}
				} catch (Canvas ex) {
					dialogs.showRetryableError(ex.getRetryMessage(), () -> applyLicenseKey(key));
				}
				return;
			// SOLRIREL4 keys go to the backend as entered, without a server check.
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					backend.activate(key);
					updateFeatures(true);
				} catch (LicenseException ex) {
					if (ex.isTransientError()) {
						String hint = null;
						// Only SOLRIREL4_SEAT keys starting with "PRO" pass the key as a hint;
						// every other transient error gets a null hint.
						if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							hint = key;
						}
						dialogs.showRetryableError(ex.getErrorCode() + "", () -> applyLicenseKey(key), hint);
					} else {
						// Error codes listed in knownErrorCodes are shown to the user without
						// being reported.
						if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
							ErrorReporter.report(ex);
						}
						dialogs.showError(Translation.UNTRANSLATED(ex.getMessage()));
					}
				}
				return;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runInBackground(() -> {
			dialogs.beginOperation();
			// Provider and server address are stored in a single update before the new floating
			// backend is created and activated with an empty key.
			LicenseManager2.getInstance().update($ -> {
				$.setLicenseProvider(LicenseType.L4J);
				$.setLicenseServer(server);
			});
			if (backend != null) {
				backend.shutdown();
			}
			backend = new FloatingLicenseChecker(this::onLicenseChanged);
			backend.activate("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * Stays true while LicenseDialog.showOn runs; onLicenseChanged reads it to choose between
	 * updating the open dialog and opening a new one.
	 */
	private boolean dialogOpening = false;
	private LicenseDialog dialogs;

	private void onLicenseChanged(LicenseStatus status) {
		assert (status != null);
		currentLicense = status;

		// An invalid status turns every feature property off.
		updateFeatures(status != null && status.isValid());

		if (status != null && status.isValid()) {
			if (dialogOpening) {
				dialogs.closeDialog();
			}
		} else {
			if (!dialogOpening) {
				openLicenseDialog(status);
			} else {
				// Checks run in a fixed order: no license, then expired, then an error message
				// (retryable first, then seat limit, then plain error); a status that matches none
				// of these shows the no-license view.
				if (status.isNoLicense()) {
					dialogs.showNoLicense();
				} else if (status.isExpired()) {
					dialogs.showExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						dialogs.showRetryableError(status.getErrorMessage(), status.getRetryAction());
					} else if(status.isSeatLimitReached()) {
						dialogs.showSeatLimitReached();
					} else {
						dialogs.showError(status.getErrorMessage());
					}
				} else {
					dialogs.showNoLicense();
				}
			}
		}
	}

	/**
	 * When enabled, each property takes the backend's answer for its feature through
	 * isFeatureEnabled; when disabled, each one is set to false whatever the backend says.
	 */
	private void updateFeatures(boolean enabled) {
		if (enabled) {
			Arrays.stream(LicenseFeature.values())
					.forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	/**
	 * Each call starts its own unpooled thread, so two tasks started close together have no
	 * guaranteed order.
	 */
	private void runInBackground(Runnable task) {
		new Thread(task).start();
	}

	@Override
	public void showCurrentLicenseDialog() {
		openLicenseDialog(currentLicense);
	}

	@Override
	public void openLicenseDialog(LicenseStatus status) {
		// Runs on the JavaFX application thread; each call creates a new LicenseDialog, and
		// dialogOpening is cleared once showOn returns.
		Platform.runLater(() -> {
			dialogOpening = true;
			dialogs = new LicenseDialog();
			dialogs.showOn(status);
			dialogOpening = false;
			// without a valid license after the dialog, the application exits
			if (!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}

	/**
	 * Counts feature uses since timestamp and sends them with api.reportUsage, either when a
	 * recorded use finds more than an hour has passed or when flush is called directly, as
	 * shutdown does.
	 */
	private class UsageTracker {

		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent on the concurrent map, together with AtomicInteger, lets threads
			// record uses at the same time without losing increments.
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 60 * 60 * 1000 is 3,600,000 ms; no timer is involved, so the first use recorded
			// after the hour triggers the flush.
			if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
				flush();
			}
		}

		/**
		 * The finally block clears the counts and restarts the period whether the report succeeds
		 * or throws Canvas, since the return in the catch still runs finally.
		 */
		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					api.reportUsage(usageCounts);
				} catch (Canvas ex) {
					// the counts of this period are discarded below
					return;
				} finally {
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}
	
}
