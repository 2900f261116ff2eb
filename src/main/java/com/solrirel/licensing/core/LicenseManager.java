/*
 * Implements the licensing service by delegating license checks to one interchangeable checker,
 * either Zentitle, floating/L4J or none, held in a single field. initialize picks the checker from
 * configuration or stored preferences and runs the first check. The activation, reset and switch
 * methods each run on a fresh background thread, call the license server client and report
 * progress and outcomes to the current LicenseDialog. Every checker is built with onLicenseChanged
 * as its callback, and that callback keeps currentLicense, the per-feature boolean properties and
 * the dialog in step. Feature usage is counted locally and sent to the server hourly and at
 * shutdown.
 */
package com.solrirel.licensing.core;

import static com.solrirel.core.core.LicenseProviderType.L4J;
import static com.solrirel.core.core.LicenseProviderType.NONE;
import static com.solrirel.core.core.LicenseProviderType.ZENTITLE;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.TokenRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.settings.PreferencesManager;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseService;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.ConfigKey;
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

public final class LicenseManager implements LicenseService {

	/**
	 * Counts allowed feature uses since the last flush; shutdown flushes it before exiting.
	 */
	private UsageTracker usageTracker = new UsageTracker();

	/**
	 * Creates one property per LicenseFeature value up front, so featureProperty returns a
	 * non-null property for every enum member, and updateFeatureProperties can set them all
	 * without null checks.
	 */
	public LicenseManager() {
		this.featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// The null check keeps this false before initialize has chosen a checker, or when
		// initialize returned early.
		return provider != null && provider.isFeatureAllowed(feature);
	}

	@Override
	public final void activateWithKey(String key) {
		// On failure the retry action calls this method again with the same key, which starts a
		// new background thread rather than reusing this one.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyActivationResponse result //
						= api.activateKey(key, AppEnvironment.getInstance().getClientId());
				if (result.isOk()) {
					applyLicenseKey(result.getLicenseKey());
				} else {
					dialog.showMessage(UNTRANSLATED(result.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(),
						() -> activateWithKey(key));
			}
		});
	}

	@Override
	public final void activateWithCredentials(String key) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyActivationResponse result //
						= api.activateCredentials(key, AppEnvironment.getInstance().getClientId());
				if (result.isOk()) {
					applyLicenseKey(result.getLicenseKey());
				} else {
					dialog.showWarning(UNTRANSLATED(result.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(),
						() -> activateWithCredentials(key));
			}
		});
	}
	


	@Override
	public final void activateWithServer(String server) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				// Sends the key of the last known license status to the server, so currentLicense
				// must already be set by initialize or onLicenseChanged.
				LicenseStatus status = getCurrentLicense();
				ActivationResponse response //
						= api.activateServer(status.getKey(), server, AppEnvironment.getInstance().getClientId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showEmailError(response.getEmail(), UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(),
						() -> activateWithServer(server));
			}
		});
	}

	@Override
	public final void resetPassword() {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				LicenseStatus status = getCurrentLicense();
				ResetResponse resetResponse //
						= api.requestReset(status.getKey(), AppEnvironment.getInstance().getClientId());
				if (resetResponse.isResetDone()) {
					applyLicenseKey(resetResponse.getLicenseKey());
				} else if (resetResponse.isConfirmReset()) {
					dialog.showEmailError(resetResponse.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(UNTRANSLATED(resetResponse.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(), () -> resetPassword());
			}
		});
	}
	
	@Override
	public final void activateWithToken(TokenRequest token) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse userResponse //
						= api.activateToken(token, AppEnvironment.getInstance().getClientId());
				// A successful response may carry no key, in which case only an empty message is
				// shown and the license is left unchanged.
				if (userResponse.isOk()) {
					if( userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					}
					else {
						dialog.showMessage(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(),
						() -> activateWithToken(token));
			}
		});
	}
	
	@Override
	public final void validateToken(TokenRequest token) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse userResponse //
						= api.checkToken(token, AppEnvironment.getInstance().getClientId());
				if (userResponse.isOk()) {
					if( userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					}
					else {
						dialog.showWarning(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (LicenseServerException error) {
				dialog.showErrorWithRetry(error.getErrorMessage(),
						() -> validateToken(token));
			}
		});
	}

	/**
	 * Replaces any checker that is not a ZentitleLicenseChecker, including a null one, releasing
	 * the old checker first; an existing Zentitle checker is kept as is.
	 */
	private void ensureProvider() {
		if (provider instanceof ZentitleLicenseChecker != true) {
			if (provider != null) {
				provider.release();
			}
			provider = new ZentitleLicenseChecker(this::onLicenseChanged);
		}
	}

	@Override
	public final void refreshProvider() {
		// Releases and re-checks the current checker on a new thread; the status returned here is
		// discarded.
		runInBackground(() -> {
			dialog.showProgress();
			provider.release();
			provider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicense() {
		return provider.checkLicense(true);
	}

	@Override
	public boolean hasValidLicense() {
		return provider.isFloating();
	}

	@Override
	public void storeCredentials(String name, String value) throws AccountException {
		// Key-based checkers store these fields, so a Zentitle checker is put in place before
		// writing.
		ensureProvider();
		provider.writeLicenseField(name, value);
	}

	@Override
	public String lookupLicenseValue(String name) {
		ensureProvider();
		return provider.readLicenseField(name);
	}

	@Override
	public void switchToNoneProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			OperationResult result = provider.releaseAndGetStatus();
			if (result.isOk()) {
				provider.release();
				provider = new NoLicenseChecker(this::onLicenseChanged);
				PreferencesManager.getInstance().update(preferences -> preferences.setLicenseProvider(NONE));
				refreshProvider();
			} else {
				dialog.showReleaseError(result.getError());
			}
		});
	}

	@Override
	public void resetToNoneProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			if (provider != null) {
				provider.release();
			}
			provider = new NoLicenseChecker(this::onLicenseChanged);
			PreferencesManager.getInstance().update(preferences -> preferences.setLicenseProvider(NONE));
			refreshProvider();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// When the environment is inactive no checker is created and currentLicense stays unset.
		if (!AppEnvironment.getInstance().isActive()) {
			return;
		}
		
		// A configured license key takes precedence over a configured server, and both take
		// precedence over the stored preference.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleLicenseChecker(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new ZentitleLicenseChecker(this::onLicenseChanged);
				break;
			case NONE:
				provider = new NoLicenseChecker(this::onLicenseChanged);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}

		currentLicense = provider.checkLicense(false);

		// check license soon expiry date
		
		LocalDateTime expiryDate = currentLicense.getExpiryDate();
		// Counts as expiring soon only while the expiry is still in the future and less than seven
		// days away; an already expired license does not trigger this dialog.
		boolean expiresSoon = expiryDate != null //
				&& expiryDate.isAfter(LocalDateTime.now()) //
				&& expiryDate.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotified = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();
			// Limits the notice to once per 24 hours (86,400,000 ms); for example, a notice stored
			// 25 hours ago is 90,000,000 ms old, so the dialog shows again and the new time is
			// saved.
			if (currentTimeMillis - lastNotified > (24 * 60 * 60 * 1000)) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				PreferencesManager.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(currentTimeMillis));
			}
		}
		
		ZentitleProvider.register(this);
	}

	/**
	 * Flushes usage and releases the checker before stopping JavaFX; System.exit sits in finally,
	 * so the process ends even if Platform.exit throws, after the error is reported.
	 */
	@Override
	public void shutdown() {
		usageTracker.flush();
		if (provider != null) {
			provider.release();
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
	public void useFeature(LicenseFeature feature) {
		// Uses of disallowed features are ignored entirely, so they reach neither the checker nor
		// the usage counts.
		if (!provider.isFeatureAllowed(feature)) {
			return;
		}

		provider.onFeatureUsed(feature);

		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		// Sets the checker to Zentitle and persists ZENTITLE before looking at the key, so even a
		// key that is then rejected leaves that provider selected.
		runInBackground(() -> {
			dialog.showProgress();
			ensureProvider();
			PreferencesManager.getInstance().update(preferences -> preferences.setLicenseProvider(ZENTITLE));
			LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			// SOLRIREL3 trial keys are refused outright.
			case SOLRIREL3_TRIAL:
				dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// SOLRIREL3 keys are first checked by the server. The key it returns, not the
					// one entered, is handed to the provider.
					KeyCheckResult checkResult = api.checkKey(key);
					if (checkResult.isOk()) {
						try {
							provider.onLicenseServerUpdate(checkResult.getLicenseKey());
							updateFeatureProperties(true);
						} catch (LicenseException exception) {
							if (exception.isTransientError()) {
								dialog.showErrorWithRetry("" + exception.getErrorCode(),
										() -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(exception);
								dialog.showError(UNTRANSLATED(exception.getMessage()));
							}
						}
					} else {
						switch (checkResult.getProblem()) {
						case KEY_EXPIRED:
							dialog.showExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationError();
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
				} catch (LicenseServerException error) {
					dialog.showErrorWithRetry(error.getErrorMessage(),
							() -> applyLicenseKey(key));
				}
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					// SOLRIREL4 keys go straight to the checker without a server key check.
					provider.onLicenseServerUpdate(key);
					updateFeatureProperties(true);
				} catch (LicenseException exception) {
					if (exception.isTransientError()) {
						// Only SOLRIREL4 seat keys that start with "PRO" are passed along with the
						// retry.
						String proKey = null;
						if (keyType == LicenseKeyType.SOLRIREL4_SEAT) {
							if (key.startsWith("PRO")) {
								proKey = key;
							}
						}
						dialog.showErrorWithRetry("" + exception.getErrorCode(),
								() -> applyLicenseKey(key), proKey);
					} else {
						// Only error codes outside the known set are sent to the error reporter;
						// the message is shown in either case.
						if (LicenseException.knownErrorCodes.contains(exception.getErrorCode()) != true) {
							ErrorReporter.report(exception);
						}
						dialog.showError(UNTRANSLATED(exception.getMessage()));
					}
				}
				break;
			// Any other key type ends here without a result being shown.
			default:
				break;
			}
		});
	}

	@Override
	public void switchToLicenseServer(String server) {
		runInBackground(() -> {
			dialog.showProgress();
			// Stores provider and server in one preferences update before the floating checker is
			// created.
			PreferencesManager.getInstance().update(preferences -> {
				preferences.setLicenseProvider(L4J);
				preferences.setLicenseServer(server);
			});
			if (provider != null) {
				provider.release();
			}
			provider = new FloatingLicenseChecker(this::onLicenseChanged);
			provider.onLicenseServerUpdate("");
		});
	}

	/**
	 * Set by initialize and replaced by the switch methods from background threads; the methods
	 * that dereference it without a null check expect initialize to have run.
	 */
	private LicenseCheckListener provider;
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last status seen, set by initialize's first check and then by each onLicenseChanged
	 * callback.
	 */
	private LicenseStatus currentLicense;
	private LicenseServerClient api = new LicenseServerClient();

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * True while showDialog's call to dialog.show is running; onLicenseChanged uses it to decide
	 * between opening a new dialog and updating the open one.
	 */
	private boolean dialogOpen = false;
	/**
	 * Replaced by each showDialog call; background operations report to whichever instance was
	 * created last.
	 */
	private LicenseDialog dialog;

	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		// Feature properties follow validity: a valid status re-reads each feature from the
		// checker, and anything else turns them all off.
		updateFeatureProperties(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (dialogOpen) {
				dialog.closeDialog();
			}
		} else {
			if (!dialogOpen) {
				showDialog(status);
			} else {
				// When a dialog is already open the checks run in this order and the first match
				// decides what it shows; an error message is split into retryable with detail,
				// transient, or plain.
				if (status.isExpired()) {
					dialog.showNoLicense();
				} else if (status.isBlocked()) {
					dialog.showExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						dialog.showErrorWithDetail(status.getErrorMessage(), status.getErrorDetail());
					}
					else if (status.isTransient()) {
						dialog.showTransientError();
					}
					else {
						dialog.showError(status.getErrorMessage());
					}
				} else {
					dialog.showNoLicense();
				}
			}
		}
	}

	private void updateFeatureProperties(boolean enabled) {
		if (enabled) {
			// Each property takes the checker's answer for its feature, so features not granted by
			// the license stay false even when the license is valid.
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(isFeatureAllowed(feature)));
		}else{
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	private void runInBackground(Runnable runnable) {
		// Each call gets its own unpooled thread; nothing orders concurrent operations or
		// serializes their access to provider and dialog.
		new Thread(runnable).start();
	}

	private class UsageTracker {

		/**
		 * Start of the current counting window, reset by every flush.
		 */
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			counts.computeIfAbsent(feature, key -> new AtomicInteger()).incrementAndGet();

			// The hourly limit is checked only when a use is recorded, so idle periods trigger no
			// report; after 3,600,001 ms or more, the next use flushes.
			if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// Because the finally block runs even on the early return, counts are cleared and
				// the window restarts whether or not the report reached the server.
				try {
					api.reportUsage(counts);
				} catch (LicenseServerException error) {
					return;
				} finally {
					counts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	public void showCurrentLicense() {
		showDialog(currentLicense);
	}

	@Override
	public void showDialog(LicenseStatus status) {
		// Runs on the JavaFX thread. Once dialog.show returns, the application is shut down unless
		// the current license is valid by then.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.show(status);
			dialogOpen = false;
			if( !getCurrentLicense().isValid() ) {
				shutdown();
			}
		});
	}

}
