/*
 * Keeps the application's license state: one active provider object, a JavaFX boolean property per
 * LicenseFeature, the last reported LicenseStatus, and per-feature usage counts. Activation, reset
 * and provider-switch requests each run on a fresh thread, call licenseService or the provider,
 * then either pass a key to applyLicenseKey or show an outcome in dialogController, offering a
 * retry that re-invokes the same method. Every provider is built with onLicenseChanged as its
 * callback, which refreshes currentLicense, the feature properties and the dialog. Several methods
 * dereference provider without a null check, so they need a provider set first, for example by
 * initializeLicensing.
 */
package com.fenvovik.licensing;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.server.ActivationRequest;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.config.internal.licensing.LicensingFlag;
import com.solrirel.license.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.support.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class AppMain implements RecordRegistry {

	/**
	 * Serves the network calls: activation, email activation, account reset, key checks and usage
	 * reports.
	 */
	private LicenseService licenseService = new LicenseService();
	/**
	 * Null until initializeLicensing, ensureProvider or a switch method assigns it; each switch
	 * releases the old provider's seat before replacing it.
	 */
	private LicenseProvider provider;
	/**
	 * Filled for every LicenseFeature in the constructor, so get never returns null for a known
	 * feature; the same property objects are handed out and later updated, so bindings on them see
	 * changes.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Null before initializeLicensing; activateByEmail and resetLicense read the user id from it.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	/**
	 * New SimpleBooleanProperty instances start false, so every feature reads as disallowed until
	 * updateFeatureStates runs with true.
	 */
	public AppMain() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// With no provider yet, every feature reports false.
		return provider != null && provider.isFeatureAvailable(feature);
	}

	@Override
	public final void activateByKey(String licenseKey) {
		// The service call blocks, so it runs on its own thread; dialogController must already
		// exist because it is assigned only in showLicenseDialogFor.
		runAsync(() -> {
			try {
				dialogController.prepare();
				// On success the returned key goes through applyLicenseKey, which starts a second
				// thread to install it.
				var result = licenseService.activate(licenseKey, AppEnvironment.getInstance().getId());

				if (result.isOk())
					applyLicenseKey(result.getLicenseKey());
				else
					dialogController.showMessage(Translation.UNTRANSLATED(result.getMessage()));
			} catch (ConnectionException e) {
				// The retry action calls this method again with the same key, starting another
				// thread; there is no limit on retries.
				dialogController.showRetry(e.getUserMessage(), () -> activateByKey(licenseKey));
			}
		});
	}

	@Override
	public final void activateByKeyRemote(String licenseKey) {
		runAsync(() -> {
			try {
				dialogController.prepare();
				// Same flow as activateByKey except for the remote service call and a warning
				// rather than a message on failure.
				var result = licenseService.activateRemote(licenseKey, AppEnvironment.getInstance().getId());

				if (result.isOk())
					applyLicenseKey(result.getLicenseKey());
				else
					dialogController.showWarning(Translation.UNTRANSLATED(result.getMessage()));

			} catch (ConnectionException e) {
				dialogController.showRetry(e.getUserMessage(), () -> activateByKeyRemote(licenseKey));
			}
		});

	}

	@Override
	public final void activateByEmail(String password) {
		runAsync(() -> {
			try {
				dialogController.prepare();
				// The user id comes from currentLicense, so this needs a license status to have
				// been recorded already.
				var license = this.getCurrentLicense();
				var result = licenseService.activateByEmail(license.getUserId(), password,
						AppEnvironment.getInstance().getId());

				if (result.isOk())
					applyLicenseKey(result.getLicenseKey());
				else
					dialogController.showEmailError(result.getEmail(), Translation.UNTRANSLATED(result.getMessage()));
			} catch (ConnectionException e) {
				dialogController.showRetry(e.getUserMessage(), () -> activateByEmail(password));
			}
		});
	}

	@Override
	public final void resetLicense() {
		runAsync(() -> {
			try {
				dialogController.prepare();

				var license = this.getCurrentLicense();
				var result = licenseService.resetAccount(license.getUserId(), AppEnvironment.getInstance().getId());

				// Three outcomes: a completed reset installs the returned key, a reset awaiting
				// confirmation shows the email with no message, and anything else is an error.
				if (result.isResetDone())
					applyLicenseKey(result.getLicenseKey());
				else if (result.isConfirmReset())
					dialogController.showEmailError(result.getEmail(), (LocalizedMessage) null);
				else
					dialogController.showError(Translation.UNTRANSLATED(result.getMessage()));
			} catch (ConnectionException e) {
				dialogController.showRetry(e.getUserMessage(), () -> resetLicense());
			}
		});
	}

	@Override
	public final void activateWithRequest(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialogController.prepare();
				var result = licenseService.activate(request, AppEnvironment.getInstance().getId());

				if (result.isOk()) {
					// A successful result without a key is not treated as a failure; the message
					// dialog is shown with null.
					if (result.getLicenseKey() != null)
						applyLicenseKey(result.getLicenseKey());
					else
						dialogController.showMessage(null);
				} else
					dialogController.showError(Translation.UNTRANSLATED(result.getMessage()));
			} catch (ConnectionException e) {
				dialogController.showRetry(e.getUserMessage(), () -> activateWithRequest(request));
			}
		});
	}

	@Override
	public final void activateWithRequestRemote(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialogController.prepare();
				var result = licenseService.activateRemote(request, AppEnvironment.getInstance().getId());

				if (result.isOk()) {
					if (result.getLicenseKey() != null)
						applyLicenseKey(result.getLicenseKey());
					else
						dialogController.showWarning(null);
				} else
					dialogController.showError(Translation.UNTRANSLATED(result.getMessage()));

			} catch (ConnectionException e) {
				dialogController.showRetry(e.getUserMessage(), () -> activateWithRequestRemote(request));
			}
		});
	}

	/**
	 * Ensure the current license provider is a ZentitleProvider.
	 */
	private void ensureProvider() {
		// Replaces the provider only when it is not already a ZentitleProvider, so repeated calls
		// keep the same instance and its state.
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null)
				provider.releaseSeat();

			provider = new ZentitleProvider(this::onLicenseChanged);
		}
	}

	/**
	 * Releases the current seat and validates the license again on a background thread.
	 */
	@Override
	public final void refreshProvider() {
		runAsync(() -> {
			dialogController.prepare();
			// Needs a non-null provider; the status returned by the following validation is
			// discarded here.
			provider.releaseSeat();
			provider.validateLicense(false);
		});
	}

	/**
	 * Returns the license status reported by the current provider.
	 */
	@Override
	public final LicenseStatus getLicenseInfo() {
		// Runs on the caller's thread, unlike refreshProvider, and passes true where the other
		// call sites pass false.
		return provider.validateLicense(true);
	}

	@Override
	public boolean hasLicense() {
		// Returns whatever supportsFloating reports; a null provider raises NullPointerException.
		return provider.supportsFloating();
	}

	@Override
	public void setCredentials(String user, String password) throws CredentialsException {
		// Credentials always go to a ZentitleProvider; any other provider is released and replaced
		// first.
		ensureProvider();
		provider.setCustomField(user, password);
	}

	@Override
	public String queryProvider(String property) {
		ensureProvider();
		return provider.getCustomField(property);
	}

	@Override
	public void switchToOfflineLicense() {
		runAsync(() -> {
			dialogController.prepare();

			// The switch happens only when the release status is ok; otherwise the provider stays
			// and the status text is shown.
			var result = provider.releaseAndGetStatus();
			if (result.isOk()) {
				provider.releaseSeat();
				provider = new NoneProvider(this::onLicenseChanged);

				// Persisting NONE makes the next initializeLicensing start with a NoneProvider.
				LicenseManager2.getInstance().updatePreferences(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});

				// Starts yet another thread, which releases the new provider's seat and validates
				// again.
				this.refreshProvider();
			} else
				dialogController.showStatusError(result.getStatusText());
		});
	}

	@Override
	public void useNoLicense() {
		runAsync(() -> {
			dialogController.prepare();

			if (provider != null)
				provider.releaseSeat();

			provider = new NoneProvider(this::onLicenseChanged);

			LicenseManager2.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			this.refreshProvider();
		});
	}

	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initializeLicensing() {
		// With licensing disabled the provider stays null and no expiry check or registration
		// happens.
		if (!AppEnvironment.getInstance().isLicensingEnabled())
			return;

		// A set licensing flag overrides the stored provider.
		if (LicensingFlag.LICENSE_KEY.isSet())
			provider = new ZentitleProvider(this::onLicenseChanged);
		else if (LicensingFlag.LICENSE_SERVER.isSet())
			provider = new FloatingLicenseChecker(this::onLicenseChanged);
		else {
			// Normal use of configuration

			var preferences = LicenseManager2.getInstance().getPreferences();
			// Any value other than the three handled ones throws IllegalArgumentException and
			// aborts startup licensing.
			switch (preferences.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::onLicenseChanged);
				break;
			case NONE:
				provider = new NoneProvider(this::onLicenseChanged);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}

		// The initial status is stored from the return value directly, not through
		// onLicenseChanged, so the feature properties are not updated by this line.
		currentLicense = this.provider.validateLicense(false);

		boolean warnExpired;
		var expires = currentLicense.getExpiresAt();


		// Warns only for an expiry strictly inside the next seven days: expiring in 3 days warns,
		// while expiring in 10 days, already expired or a null expiry does not.
		warnExpired = expires != null && expires.isAfter(LocalDateTime.now()) && expires.isBefore(LocalDateTime.now().plusDays(7));


		if (warnExpired) {
			var last = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			// Example: a notification 20 hours ago gives a gap of 72,000,000 ms, below 86,400,000,
			// so no dialog; one 25 hours ago gives 90,000,000 and the dialog shows.
			var now = System.currentTimeMillis();
			// At most one notification per day.
			if ((now - last) > 86400000L) {
				var dialog = new LicenseExpiresSoonDialog(currentLicense);
				dialog.show();

				LicenseManager2.getInstance().updatePreferences(prefs -> {
					// Stores the time captured before the dialog was shown, not the time it was
					// closed.
					prefs.setLastLicenseExpiresSoonNotification(now);
				});

			}
		}

		// Registration happens only on the licensing-enabled path, after the initial validation.
		LicenseServerException.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage is sent before the seat is released.
		usageTracker.flush();

		if (provider != null)
			provider.releaseSeat();

		try {
			// Any Throwable from the JavaFX exit is reported, and the finally block still ends the
			// process.
			Platform.exit();

		}
		catch (Throwable throwable) {
			ErrorReporter.report(throwable);

		} finally {
			// Force the JVM to exit even if JavaFX fails to shut down.
			System.exit(0);
		}
	}

	@Override
	public void consumeFeature(LicenseFeature feature) {
		// Usage is counted only for features the current provider reports as available; a null
		// provider throws here.
		if (!provider.isFeatureAvailable(feature))
			return;

		provider.onFeatureChanged(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runAsync(() -> {
			dialogController.prepare();

			// The provider switch and the stored ZENTITLE preference happen before the key is
			// classified, so an unrecognised key still changes them.
			ensureProvider();
			LicenseManager2.getInstance().updatePreferences(preferences -> {
				preferences.setLicenseProvider(LicenseType.ZENTITLE);
			});

			// A null type means the key format was not recognised.
			LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialogController.showError(Translation.LicenseDialog_license_key_not_valid);

			} else {

				switch (keyType) {
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:
					try {
						// The key is handed to the provider; a LicenseException means it was
						// rejected, otherwise the feature properties are recomputed from the
						// provider.
						provider.onValidationFailed(key);
						updateFeatureStates(true);
					} catch (LicenseException error) {
						if (error.isTransientError()) {
							String supportKeyMaybe = null;
							// Only seat keys starting with "PRO" are passed as the hint; every
							// other key passes null.
							if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO"))
								supportKeyMaybe = key;

							// The numeric error code becomes the retry message through string
							// concatenation.
							dialogController.showRetryWithHint(error.getErrorCode() + "",
									() -> applyLicenseKey(key), supportKeyMaybe);
						} else {
							// Report only unexpected errors.
							if (!LicenseException.KNOWN_ERROR_CODES.contains(error.getErrorCode())) {
								ErrorReporter.report(error);
							}

							dialogController.showError(Translation.UNTRANSLATED(error.getMessage()));
						}
					}
					break;

				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// Older keys are first checked by the service; on success the key it
						// returns, not the one entered, goes to the provider.
						var result = licenseService.checkKey(key);

						if (result.isOk())
							try {
								provider.onValidationFailed(result.getLicenseKey());
								updateFeatureStates(true);
							} catch (LicenseException error) {
								if (error.isTransientError())
									dialogController.showRetry(error.getErrorCode() + "",
											() -> applyLicenseKey(key));
								else {
									// Unlike the SOLRIREL4 path, every non-transient error here is
									// reported, with no filtering by known codes.
									ErrorReporter.report(error);
									dialogController.showError(Translation.UNTRANSLATED(error.getMessage()));
								}
							}
					else
							switch (result.getProblem()) {
							case KEY_EXPIRED:
								dialogController.showExpired();
								break;
							case MULTIKEY_MIGRATION_NOT_POSSIBLE:
								dialogController.showMigrationError();
								break;
							case KEY_UNKNOWN:
								dialogController.showError(Translation.LicenseDialog_invalid_license_key);
								break;
							case UNEXPECTED:
							default:
								dialogController.showError(Translation.LicenseDialog_unkown_error);
								break;
							}

					} catch (ConnectionException e) {
						// A connection failure during the key check retries the whole apply,
						// including the provider switch.
						dialogController.showRetry(e.getUserMessage(), () -> applyLicenseKey(key));
					}
					break;
				case SOLRIREL3_TRIAL:
					dialogController.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;

				default:
					// Other key types get no dialog update after prepare.
					break;
				}

			}
		});
	}

	@Override
	public void useLicenseServer(String url) {
		runAsync(() -> {
			dialogController.prepare();

			LicenseManager2.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				// Provider type and server URL are stored in one update.
				prefs.setLicenseServer(url);
			});

			if (this.provider != null)
				this.provider.releaseSeat();

			this.provider = new FloatingLicenseChecker(this::onLicenseChanged);
			// The floating checker receives an empty string instead of a key.
			this.provider.onValidationFailed("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	@Override
	public void showLicenseDialog() {
		showLicenseDialogFor(this.currentLicense);
	}

	/**
	 * True while showLicense runs on the JavaFX thread; onLicenseChanged reads it to update an
	 * open dialog instead of opening a new one.
	 */
	private boolean dialogShowing = false;
	private LicenseDialog dialogController;

	private void onLicenseChanged(LicenseStatus newLicense) {
		assert newLicense != null;
		currentLicense = newLicense;

		// A valid license recomputes each feature from the provider; any other status sets every
		// feature false.
		updateFeatureStates(newLicense != null && newLicense.isValid());

		if (newLicense != null && newLicense.isValid()) {
			if (this.dialogShowing)
				this.dialogController.showValidLicense();
		} else {
			// With no dialog open, a new one is opened; otherwise the open dialog shows the first
			// match of blocked, expired, error with detail, seat limit, plain error, then
			// unlicensed.
			if (!dialogShowing)
				showLicenseDialogFor(newLicense);
			else {
				// Update dialog.
				if (newLicense.isBlocked())
					dialogController.showUnlicensed();
				else if (newLicense.isExpired())
					dialogController.showExpired();
				else if (newLicense.getErrorMessage() != null) {
					if (newLicense.hasErrorDetail())
						this.dialogController.showRetry(newLicense.getErrorMessage(), newLicense.getErrorDetail());
					else if (newLicense.isSeatLimit())
						this.dialogController.showSeatLimit();
					else
						this.dialogController.showError(newLicense.getErrorMessage());
				} else {
					// this is unexpected.
					dialogController.showUnlicensed();
				}
			}
		}
	}

	@Override
	public void showLicenseDialogFor(LicenseStatus license) {
		// Runs on the JavaFX thread; dialogShowing is cleared once showLicense returns.
		Platform.runLater(() -> {
			this.dialogShowing = true;
			this.dialogController = new LicenseDialog();
			this.dialogController.showLicense(license);
			this.dialogShowing = false;

			// Checks currentLicense as it is after the dialog, which a callback may have replaced;
			// if it is invalid, shutdown ends the process.
			if (!getCurrentLicense().isValid())
				shutdown();
		});
	}

	/**
	 * With allow true each property takes isFeatureAllowed; with false all are cleared regardless
	 * of the provider.
	 */
	private void updateFeatureStates(boolean allow) {
		if (allow)
			Arrays.stream(LicenseFeature.values()).forEach(feature -> {
				featureProperties.get(feature).set(isFeatureAllowed(feature));
			});
		else
			Arrays.stream(LicenseFeature.values()).forEach(feature -> {
				featureProperties.get(feature).set(false);
			});
	}

	private void runAsync(Runnable runnable) {
		// Each call starts a new unpooled thread, so two requests can run at once with no ordering
		// between them.
		new Thread(runnable).start();
	}

	/**
	 * Collects per-feature use counts since the last flush, together with the time of that flush.
	 */
	private class UsageTracker {

		private long timestamp;
		private Map<LicenseFeature, AtomicInteger> usageCounts;

		public UsageTracker() {
			timestamp = System.currentTimeMillis();
			// A ConcurrentHashMap with AtomicInteger values lets increments from different threads
			// add up without losing counts.
			usageCounts = new ConcurrentHashMap<>();
		}

		public void recordUsage(LicenseFeature feat) {
			// The one-hour check, 3,600,000 ms, runs only inside recordUsage, so counts are not
			// sent on a timer when features go unused; shutdown flushes the rest.
			usageCounts.computeIfAbsent(feat, f -> new AtomicInteger()).incrementAndGet();

			// Report usage once every hour.
			if ((System.currentTimeMillis() - timestamp) > 3600000L)
				flush();
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15)
				try {
					// Sends the live map, which is cleared right after the call returns.
					AppMain.this.licenseService.flushUsage(usageCounts);
				} catch (ConnectionException e) {
					// Failed usage reports are dropped.
				} finally {
					// Runs whether or not the send succeeded, so counts from a failed report are
					// discarded and the hour restarts.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
		}
	}

}
