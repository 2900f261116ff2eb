/*
 * Coordinates licensing for the application. It picks a license provider at startup from
 * configuration or stored preferences. It runs activation, reset and key-apply requests against a
 * remote client on new background threads and routes each outcome to the license dialogs.
 * Providers report changes through the onLicenseChanged callback, which stores the status,
 * refreshes one observable boolean per feature and picks the dialog to show. Successful
 * activations converge on applyLicenseKey, which switches to the ZentitleProvider strategy and
 * stores that choice in the preferences. Feature use is counted by an inner tracker and sent when
 * usage is recorded more than an hour after the last send, and at shutdown.
 */
package com.solrirel.internal.core.settings.license;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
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

/**
 * License service that switches between license providers, shows the license
 * dialogs and reports feature usage.
 */
public final class LicenseService implements RecordRegistry {

	/**
	 * Remote calls for activation, reset, key checks and usage upload; their failures arrive as
	 * PcaException, which each caller turns into a retryable error dialog.
	 */
	private LicenseApiClient client;
	/**
	 * Current license strategy, null until initialize assigns it. Every replacement except the one
	 * in initialize first calls reset on the old provider.
	 */
	private EigenSolver provider;
	/**
	 * Filled once in the constructor and never replaced, so bindings to these properties stay
	 * attached; values change only through updateFeatureProperties.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and by onLicenseChanged; null before either has run, which methods reading
	 * it through getCurrentLicense depend on.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker;

	/**
	 * Every feature starts with a property whose value is false, the SimpleBooleanProperty
	 * default, and the provider stays null until initialize runs.
	 */
	public LicenseService() {
		this.client = new LicenseApiClient();
		this.usageTracker = new UsageTracker();
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// A null provider counts as every feature disabled rather than failing.
		return provider != null && provider.isFeatureEnabled(feature);
	}

	@Override
	public final void activateKey(String key) {
		// Each call starts its own thread; the retry callback calls activateKey again, so every
		// retry starts a further thread.
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				LicenseKeyResponse response = client.activateKey(key, AppEnvironment.getInstance().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// A rejected key shows a warning here, whereas activateKeyAlternate shows a
					// notice for the same case.
					dialogs
							.showWarning(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->activateKey(key));
			}
		});
	}

	@Override
	public final void activateKeyAlternate(String key) {
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				LicenseKeyResponse response = client.activateKeyAlternate(key, AppEnvironment.getInstance().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showNotice(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->activateKeyAlternate(key));
			}
		});
	}

	/**
	 * Needs a current license, because the stored license key is sent together with the given key;
	 * a rejection shows the response's email next to its message.
	 */
	@Override
	public final void activateWithCredentials(String key) {
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				LicenseStatus status = getCurrentLicense();
				ActivationResponse response = client.activateWithCredentials(status.getLicenseKey(), key,
						AppEnvironment.getInstance().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showEmailMessage(response.getEmail(), Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->activateWithCredentials(key));
			}
		});
	}

	/**
	 * Three outcomes: a finished reset applies the returned key, a reset needing confirmation
	 * shows only the email, and anything else shows the server message as an error.
	 */
	@Override
	public final void resetLicense() {
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				LicenseStatus status = getCurrentLicense();
				ResetResponse response = client.resetLicense(status.getLicenseKey(), AppEnvironment.getInstance().getProductId());
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					// The cast picks the LocalizedMessage overload of showEmailMessage, since a
					// bare null would not select between overloads.
					dialogs.showEmailMessage(response.getEmail(), (Messages.LocalizedMessage) null);
				} else {
					dialogs.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->resetLicense());
			}
		});
	}

	/**
	 * An OK response without a license key shows an empty warning, while activateRequest shows an
	 * empty notice in that case.
	 */
	@Override
	public final void activateWithRequest(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				UserResponse userResponse = client.activateWithRequest(request,
						AppEnvironment.getInstance().getProductId());
				if (userResponse.isOk()) {
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					} else {
						dialogs.showWarning(null);
					}
				} else {
					dialogs.showError(Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->activateWithRequest(request));
			}
		});
	}

	@Override
	public final void activateRequest(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialogs.showProgress();
				UserResponse userResponse = client.activateRequest(request,
						AppEnvironment.getInstance().getProductId());
				if (userResponse.isOk()) {
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					} else {
						dialogs.showNotice(null);
					}
				} else {
					dialogs.showError(Messages.Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (PcaException e) {
				dialogs.showRetryableError(e.getReason(), ()->activateRequest(request));
			}
		});
	}

	/**
	 * Replaces the provider only when it is not already a ZentitleProvider, so repeated calls keep
	 * the same instance and its state.
	 */
	private void ensureStrategy() {
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.reset();
			}
			this.provider = new ZentitleProvider(this::onLicenseChanged);
		}

	}

	@Override
	public final void reloadLicense() {
		runInBackground(() -> {
			dialogs.showProgress();
			// The status returned by createMatrix is discarded here; currentLicense changes only
			// if the provider calls onLicenseChanged.
			provider.reset();
			provider.createMatrix(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicense() {
		// Passes true, while reloadLicense and initialize pass false.
		return provider.createMatrix(true);
	}

	@Override
	public boolean hasValidLicense() {
		return provider.isValid();
	}

	@Override
	public void setCredentials(String email, String key) throws AccountException {
		// Credentials always go to a ZentitleProvider, so this call can replace a floating or none
		// provider.
		ensureStrategy();
		provider.setCredentials(email, key);
	}

	@Override
	public String getLicenseValue(String code) {
		ensureStrategy();
		return provider.translate(code);
	}

	@Override
	public void disableLicenseServer() {
		runInBackground(() -> {
			dialogs.showProgress();
			// Only an OK result switches to NoneProvider; the preference is stored as NONE before
			// reloadLicense starts yet another thread.
			OperationResult result = provider.getResult();
			if (result.isOk()) {
				provider.reset();
				provider = new NoneProvider(this::onLicenseChanged);
				LicenseManager2.getInstance().update(pre -> pre.setLicenseProvider(LicenseType.NONE));
				reloadLicense();
			} else {
				dialogs.showFailure(result.getMessage());
			}
		});
	}

	@Override
	public void resetProvider() {
		// Same switch as disableLicenseServer but without asking the provider for a result first.
		runInBackground(() -> {
			dialogs.showProgress();
			if (provider != null) {
				provider.reset();
			}
			provider = new NoneProvider(this::onLicenseChanged);
			LicenseManager2.getInstance().update(pre -> pre.setLicenseProvider(LicenseType.NONE));
			reloadLicense();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled the provider stays null and this service is never registered.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Precedence: a configured license key wins over a configured license server, and only
		// when neither is set are the stored preferences read.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::onLicenseChanged);
		} else {
			LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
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
				// Any other LicenseType value is rejected here.
				throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.createMatrix(false);
		LocalDateTime time = currentLicense.getExpiresAt();
		// The window is strictly between now and seven days ahead: expiry in 3 days gives true, in
		// 8 days or already passed gives false.
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now())
				&& time.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastShownTime = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24 * 60 * 60 * 1000 is 86,400,000 ms. If the dialog was last shown 20 hours ago, the
			// 72,000,000 ms gap is too small, so it shows at most once a day.
			if (now - lastShownTime > 24 * 60 * 60 * 1000l) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().update(pre -> pre.setLastLicenseExpiresSoonNotification(now));
			}
		}
		// Registration happens only after the initial status and the expiry notice are handled.
		LicenseServiceRegistry.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage is sent before the provider is reset.
		usageTracker.flush();
		if (provider != null) {
			provider.reset();
		}
		try {
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			// Runs even when Platform.exit throws, so the process always ends with status 0.
			System.exit(0);
		}
	}

	/**
	 * Needs a provider; uses of disabled features are neither forwarded nor counted.
	 */
	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		if (!provider.isFeatureEnabled(feature)) {
			return;
		}
		provider.recordFeatureUse(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInBackground(() -> {
			dialogs.showProgress();
			ensureStrategy();
			// The ZENTITLE choice is stored before the key type is checked, so it is stored for
			// rejected keys too.
			LicenseManager2.getInstance().update(pre -> pre.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialogs.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
			} else {
				switch (keyType) {
				// Trial keys of this type are refused with a message and never reach the provider.
				case SOLRIREL3_TRIAL:
					dialogs.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// SolriRel3 keys are checked by the server, and the key it returns is
						// applied instead of the one entered.
						KeyCheckResult result = client.checkKey(key);
						if (result.isOk()) {
							try {
								provider.setName(result.getLicenseKey());
								updateFeatureProperties(true);
							} catch (LicenseException e) {
								// Transient errors offer a retry labelled with the numeric error
								// code; other errors are reported and shown.
								if (e.isTransientError()) {
									dialogs.showRetryableError(e.getErrorCode() + "", () -> applyLicenseKey(key));
								} else {
									ErrorReporter.report(e);
									dialogs.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
								}
							}

						} else {
							// UNEXPECTED and any unlisted problem show the same unknown-error
							// message.
							switch (result.getProblem()) {
							case KEY_EXPIRED:
								dialogs.showKeyExpired();
								break;
							case MULTIKEY_MIGRATION_NOT_POSSIBLE:
								dialogs.showMigrationNotPossible();
								break;
							case KEY_UNKNOWN:
								dialogs.showError(Messages.Translation.LicenseDialog_invalid_license_key);
								break;
							case UNEXPECTED:
								dialogs.showError(Messages.Translation.LicenseDialog_unkown_error);
								break;
							default:
								dialogs.showError(Messages.Translation.LicenseDialog_unkown_error);
								break;
							}
						}
					} catch (PcaException e) {
						dialogs.showRetryableError(e.getReason(), () -> applyLicenseKey(key));
					}
					break;
				case SOLRIREL4_OTHER:
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
					// These key types are handed to the provider unchanged, without a server
					// check.
					try {
						provider.setName(key);
						updateFeatureProperties(true);
					} catch (LicenseException e) {
						if (e.isTransientError()) {
							String portalKey = null;
							// A portal key goes to the retry dialog only for SOLRIREL4_SEAT keys
							// starting with "PRO".
							if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
								portalKey = key;
							}
							dialogs.showRetryableError(e.getErrorCode() + "", () -> applyLicenseKey(key), portalKey);
						} else {
							// Only error codes outside knownErrorCodes go to the error reporter;
							// the message is shown either way.
							if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
								ErrorReporter.report(e);
							}
							dialogs.showError(Messages.Translation.UNTRANSLATED(e.getMessage()));
						}
					}
					break;

				}

			}
		});
	}

	@Override
	public void switchToLicenseServer(String serverUrl) {
		runInBackground(() -> {
			dialogs.showProgress();
			// The provider type and server URL are stored before the new FloatingLicenseChecker is
			// created.
			LicenseManager2.getInstance().update(pre -> {
				pre.setLicenseProvider(LicenseType.L4J);
				pre.setLicenseServer(serverUrl);
			});
			if (provider != null) {
				provider.reset();
			}
			provider = new FloatingLicenseChecker(this::onLicenseChanged);
			provider.setName("");
		});

	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * True only while showLicense's block on the JavaFX thread is running handleStatus.
	 */
	private boolean uiReady = false;
	/**
	 * Null until showLicense first runs; the other methods call it from background threads.
	 */
	private LicenseDialog dialogs;

	/**
	 * Order of checks for a status that is not valid: before any dialog exists it opens
	 * showLicense; otherwise invalid wins over expired, then an error message with details gives a
	 * retry, a reached limit gives its own dialog, another message is shown plainly, and no
	 * message falls back to the invalid-license dialog.
	 */
	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		updateFeatureProperties(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if(uiReady) {
				dialogs.close();
			}
		} else { 
			if (!uiReady) {
				showLicense(status);
			} else if (status.isInvalid()) {
				dialogs.showInvalidLicense();
			} else if (status.isExpired()) {
				dialogs.showKeyExpired();
			} else {
				if(status.getErrorMessage() != null) {
					if (status.hasDetails()) {
						dialogs.showRetryableError(status.getErrorMessage(), status.getDetails());
					} else {
						if (status.isLimitReached()) {
							dialogs.showLimitReached();
						} else {
							dialogs.showError(status.getErrorMessage());
						}
					}
				} else {
					dialogs.showInvalidLicense();
				}
			}
		}
	}

	/**
	 * With enabled true each property takes the provider's answer, so some can still be false;
	 * with false every property is cleared.
	 */
	private void updateFeatureProperties(boolean enabled) {
		if (enabled) {
			Arrays.stream(LicenseFeature.values())
					.forEach(e -> featureProperties.get(e).set(isFeatureEnabled(e)));
		} else {
			Arrays.stream(LicenseFeature.values())
			.forEach(e -> featureProperties.get(e).set(false));
		}
	}

	private void runInBackground(Runnable runnable) {
		// Each call starts a new thread; nothing here moves the work onto the JavaFX thread.
		new Thread(runnable).start();
	}

	@Override
	public void showCurrentLicense() {
		showLicense(currentLicense);
	}
	
	@Override
	public void showLicense(LicenseStatus status) {
		// After handleStatus returns, the application exits if the stored current license, not the
		// passed status, is still invalid.
		Platform.runLater(()->{
			uiReady = true;
			dialogs = new LicenseDialog();
			dialogs.handleStatus(status);
			uiReady = false;
			if (!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}
	
	/**
	 * Counts uses per feature since the last send; the counts and timestamp are shared by
	 * recordUsage and flush.
	 */
	private class UsageTracker {

		private long timestamp;
		private Map<LicenseFeature, AtomicInteger> counts;

		UsageTracker() {
			timestamp = System.currentTimeMillis();
			// Counters can be created and incremented without outside locking.
			counts = new ConcurrentHashMap<>();
		}

		public void recordUsage(LicenseFeature feature) {
			// A new counter starts at 0 and is incremented at once, so a feature's first use
			// counts as 1.
			counts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 1000 * 60 * 60 is 3,600,000 ms. The check runs only when a use is recorded, so an
			// idle hour sends nothing until the next use.
			if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
				flush();
			}
		}

		/**
		 * Sends the whole map; the finally block clears the counts and restarts the hour whether
		 * the send succeeds or throws PcaException.
		 */
		public void flush() {
			// always true for the bundled certificate
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					client.sendUsage(counts);
				} catch (PcaException e) {
					// counts are dropped on failure
				} finally {
					counts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

}
