/*
 * Keeps the active license provider, the last reported LicenseStatus and one observable on/off
 * property per LicenseFeature, and drives the license dialog from them. Activation, reset and
 * provider switches each run on a fresh background thread. They call serverClient and, on success,
 * pass the returned key to applyLicenseKey, which installs it into an IndexKey provider and
 * recomputes feature states. Providers report status back through handleLicenseInfo, which stores
 * it, updates the features and either updates the open dialog or opens a new one. Methods that use
 * provider or dialog without creating them need initialize and showDialog to have set those fields
 * first. UsageReporter batches feature-use counts, sends them at most hourly, and sends them again
 * on shutdown.
 */
package com.solrirel.license.floating;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.licensing.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.reporting.ErrorReporter;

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
 * Manages license information.
 */
public final class LicenseManager implements RecordRegistry {

	/** Manages server-side license information. */
	private ServerClient serverClient = new ServerClient();

	/** Current provider. */
	private ClassAnchor2 provider;

	/** Features whose state follows the current license. */
	private Map<LicenseFeature, BooleanProperty> featureProperties;

	/** License information */
	private LicenseStatus currentLicense;

	/**
	 * Counts licensed feature uses for the server; shutdown sends whatever it still holds.
	 */
	private UsageReporter usageReporter = new UsageReporter();

	/**
	 * Creates one SimpleBooleanProperty per feature, each starting false, so getFeatureProperty
	 * always returns the same bindable instance and later updates only change its value.
	 */
	public LicenseManager() {
		featureProperties = new HashMap<>();
		for(LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// With no provider (before initialize, or when the environment is unsupported), every
		// feature reports as disabled.
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void activateWithKey(final String key) {
		// The server trades the key and this machine's id for a license key, which applyLicenseKey
		// then installs on its own further thread. A rejection shows the server's text
		// untranslated, and a FimixResults failure offers a retry that re-runs this whole method
		// with the same key.
		runInBackground(() -> {
			try {
				dialog.showBusy();

				KeyResponse response = serverClient.activateKey(key, AppEnvironment.getInstance().getMachineId());
				if(response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithKey(key));
			}
		});
	}

	@Override
	public final void activateWithKeyLegacy(final String key) {
		runInBackground(() -> {
			try {
				dialog.showBusy();

				// Differs from activateWithKey only in the server call and in showing a rejection
				// as info rather than as a warning.
				KeyResponse response = serverClient.activateKeyLegacy(key, AppEnvironment.getInstance().getMachineId());
				if(response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithKeyLegacy(key));
			}
		});
	}

	@Override
	public final void activateWithEmail(final String email) {
		runInBackground(() -> {
			try {
				dialog.showBusy();

				// Needs currentLicense to be set already, by initialize or by a provider callback,
				// because the current key is sent along with the email.
				LicenseStatus li = getLicenseInfo();

				ActivationResponse response = serverClient.activateEmail(li.getLicenseKey(), email, AppEnvironment.getInstance().getMachineId());
				if(response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithEmail(email));
			}
		});
	}

	@Override
	public final void resetPassword() {
		runInBackground(() -> {
			try {
				dialog.showBusy();

				LicenseStatus li = getLicenseInfo();

				ResetResponse response = serverClient.requestReset(li.getLicenseKey(), AppEnvironment.getInstance().getMachineId());
				// Three outcomes: a finished reset yields a key that is applied; a reset that
				// needs confirmation shows the email with no message; anything else shows the
				// server's error.
				if(response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if(response.isConfirmReset()) {
					dialog.showMessage(response.getEmail(), (LocalizedMessage)null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> resetPassword());
			}
		});
	}

	@Override
	public final void activateWithRequest(final ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialog.showBusy();

				UserResponse response = serverClient.activateRequest(request, AppEnvironment.getInstance().getMachineId());
				if(response.isOk()) {

					// An accepted request may come back without a key, in which case a warning
					// with no text is shown and nothing is installed.
					if(response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showWarning(null);
					}

				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithRequest(request));
			}
		});
	}

	@Override
	public final void activateWithRequestLegacy(final ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialog.showBusy();

				UserResponse response = serverClient.activateRequestLegacy(request, AppEnvironment.getInstance().getMachineId());
				if(response.isOk()) {

					if(response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						// The legacy path shows info, not a warning, when an accepted request
						// carries no key.
						dialog.showInfo(null);
					}

				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}

			} catch(FimixResults ex) {
				dialog.showRetry(ex.getRetryMessage(), () -> activateWithRequestLegacy(request));
			}
		});
	}

	/**
	 * Replaces the provider with an IndexKey unless one is already active, flushing the old
	 * provider before it is dropped; it never replaces an existing IndexKey.
	 */
	private void ensureProvider() {
		if(!(provider instanceof IndexKey)) {
			if(provider != null) {
				provider.flush();
			}

			provider = new IndexKey(this::handleLicenseInfo);
		}
	}

	@Override
	public final void refreshLicenseState() {
		runInBackground(() -> {
			dialog.showBusy();

			// The status that createResponse returns is not used here and does not update
			// currentLicense.
			provider.flush();
			provider.createResponse(false);
		});
	}

	@Override
	public final LicenseStatus loadLicenseInfo() {
		// Uses createResponse(true), unlike the false flag in initialize and refreshLicenseState;
		// the result is returned but not stored in currentLicense.
		LicenseStatus info = provider.createResponse(true);

		return info;
	}
	
	@Override
	public boolean hasValidLicense() {
		// Goes by the provider's online state, not by currentLicense.isValid().
		return provider.isOnline();
	}

	@Override
	public void saveCredentials(String login, String password) throws CredentialsException {
		ensureProvider();
		provider.setHeader(login, password);
	}

	@Override
	public String getProviderValue(String name) {
		ensureProvider();
		return provider.getParameter(name);
	}

	@Override
	public void switchToNoLicenseProvider() {
		runInBackground(() -> {
			dialog.showBusy();

			// The switch happens only if the current provider reports an OK status; otherwise the
			// provider is kept and its message is shown. On success NONE is persisted, so the next
			// initialize also picks StubHttpTransport.
			OperationResult result = provider.getStatus();
			if(result.isOk()) {
				provider.flush();
				provider = new StubHttpTransport(this::handleLicenseInfo);
				LicenseManager2.getInstance().update(p -> {
					p.setLicenseProvider(LicenseType.NONE);
				});

				refreshLicenseState();

			} else {
				dialog.showSwitchError(result.getMessage());
			}
		});
	}

	@Override
	public void resetToNoLicense() {
		runInBackground(() -> {
			dialog.showBusy();

			// Unlike switchToNoLicenseProvider, this checks no status first and tolerates a null
			// provider.
			if(provider != null) provider.flush();

			provider = new StubHttpTransport(this::handleLicenseInfo);
			LicenseManager2.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.NONE);
			});

			refreshLicenseState();
		});
	}

	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// On an unsupported environment provider and currentLicense stay null and
		// ClassAnchor.register is never reached.
		if(!AppEnvironment.getInstance().isSupported()) {
			return;
		}

		// Precedence is a configured license key, then a configured license server, then the
		// stored preference. For example, with both config keys set the IndexKey provider wins.
		if(ConfigKey.LICENSE_KEY.isSet()) {
			provider = new IndexKey(this::handleLicenseInfo);
		} else if(ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();

			switch(prefs.getLicenseProvider()) {
				case ZENTITLE:
					provider = new IndexKey(this::handleLicenseInfo);
					break;
				case L4J:
					provider = new FloatingLicenseChecker(this::handleLicenseInfo);
					break;
				case NONE:
					provider = new StubHttpTransport(this::handleLicenseInfo);
					break;
				default:
					// A stored provider type not handled above aborts initialize with this
					// exception.
					throw new IllegalArgumentException();
			}
		}

		currentLicense = provider.createResponse(false);

		// Prep User for nearly expiring licenses
		LocalDateTime expiresAt = currentLicense.getExpiresAt();
		// Both bounds are strict: a license expiring in 3 days triggers the notice, while one
		// already expired or expiring in 10 days does not.
		boolean notifyExpiresSoon = expiresAt != null && expiresAt.isAfter(LocalDateTime.now()) && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
		if(notifyExpiresSoon) {
			long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// at most once per day
			if(now - lastNotification > 86400000L) {
				// Reached when more than 86,400,000 ms (24 h) have passed. For example, a notice
				// shown 30 h ago leads to a new one, and the current time is then stored as the
				// last notification.
				new LicenseExpiresSoonDialog(currentLicense).show();;
				LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}

		// Registration comes last, after provider and currentLicense are both set.
		ClassAnchor.register(this);
	}

	@Override
	public void shutdown() {
		// Usage is sent before the provider is flushed. System.exit sits in finally, so the
		// process ends even if Platform.exit throws; that throw is only reported.
		usageReporter.flush();

		if(provider != null) {
			provider.flush();
		}

		try {
			Platform.exit();
		} catch(Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		};
	}

	@Override
	public void useFeature(LicenseFeature feature) {
		// Features the provider does not grant are neither subscribed nor counted.
		if(!provider.hasFeature(feature)) {
			return;
		}

		provider.subscribe(feature);
		usageReporter.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		// The IndexKey provider and the ZENTITLE preference are set before the key is parsed, so
		// they are already in place even when the key then proves invalid.
		runInBackground(() -> {
			dialog.showBusy();
			ensureProvider();
			LicenseManager2.getInstance().update(lp -> lp.setLicenseProvider(LicenseType.ZENTITLE));

			// A null type means the key format is not recognised at all.
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if(keyType == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			} else {
				switch(keyType) {
					case SOLRIREL3_TRIAL:
						dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
						return;
					case SOLRIREL3_SEAT:
					case SOLRIREL3_FLOATING:
						// Older seat and floating keys go through a server check first, and the
						// key the server returns, not the one the user typed, is installed into
						// the provider.
						try {
							KeyCheckResult response = serverClient.checkKey(key);
							if(response.isOk()) {
								try {
									provider.setBaseUrl(response.getLicenseKey());
									updateFeatureStates(true);
								} catch(LicenseException ex) {
									// Transient errors offer a retry labelled with the error code;
									// other errors are always reported and shown.
									if(ex.isTransientError()) {
										dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(key));
									} else {
										ErrorReporter.report(ex);
										dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
									}
								}
							} else {
								// UNEXPECTED and any unlisted problem both end in the generic
								// unknown-error message.
								switch(response.getProblem()) {
									case KEY_UNKNOWN:
										dialog.showError(Translation.LicenseDialog_invalid_license_key);
										break;
									case KEY_EXPIRED:
										dialog.showExpired();
										break;
									case MULTIKEY_MIGRATION_NOT_POSSIBLE:
										dialog.showMigrationError();
										break;
									case UNEXPECTED:
										dialog.showError(Translation.LicenseDialog_unkown_error);
										break;
									default:
										dialog.showError(Translation.LicenseDialog_unkown_error);
								}
							}
						} catch(FimixResults ex) {
							dialog.showRetry(ex.getRetryMessage(), () -> applyLicenseKey(key));
						}
						break;
					case SOLRIREL4_SEAT:
					case SOLRIREL4_FLOATING:
					case SOLRIREL4_OTHER:
						try {
							// Newer keys are installed directly, with no server check.
							provider.setBaseUrl(key);
							updateFeatureStates(true);
						} catch(LicenseException ex) {
							if(ex.isTransientError()) {
								String proKey = null;
								// A retry gets the key as an extra argument only for a
								// SOLRIREL4_SEAT key that starts with "PRO"; for any other key it
								// gets null.
								if(keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
									proKey = key;
								}

								dialog.showRetry("" + ex.getErrorCode(), () -> applyLicenseKey(key), proKey);
							} else {
								// Only error codes outside knownErrorCodes are sent to the error
								// reporter; every non-transient error is still shown to the user.
								if(!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
									ErrorReporter.report(ex);
								}

								dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
							}
						}
						break;
					default:
						// For other keys, we move on without error and no feature states
				}
			}
		});
	}

	@Override
	public void useLicenseServer(String url) {
		runInBackground(() -> {
			dialog.showBusy();

			// The server URL is kept only in the preferences; the new provider gets an empty base
			// URL, and feature states are not recomputed here.
			LicenseManager2.getInstance().update(lp -> {
				lp.setLicenseProvider(LicenseType.L4J);
				lp.setLicenseServer(url);
			});

			if(provider != null) provider.flush();
			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
			provider.setBaseUrl("");
		});
	}

	@Override
	public LicenseStatus getLicenseInfo() {
		return currentLicense;
	}

	/**
	 * True only while showDialog's FX-thread block runs showLicense; handleLicenseInfo reads it
	 * from background threads to choose between updating the dialog and opening a new one.
	 */
	private boolean dialogOpen = false;
	private LicenseDialog dialog;

	/**
	 * Callback passed to every provider. A valid status with an open dialog shows "already
	 * active"; an invalid one with no dialog opens a dialog. An invalid one with an open dialog
	 * shows the most specific message in order: blocked, expired, message with details, retryable,
	 * plain message, or unknown.
	 */
	private void handleLicenseInfo(LicenseStatus info) {
		assert info != null;

		this.currentLicense = info;
		// With assertions off, a null status turns every feature off and, when no dialog is open,
		// opens a dialog with null.
		updateFeatureStates(info != null && info.isValid());

		if(info != null && info.isValid()) {
			if(dialogOpen) {
				dialog.showAlreadyActive();
			}
		} else if(!dialogOpen) {
			showDialog(info);
		} else {
			if(info.isBlocked()) {
				dialog.showUnknownError();
			} else if(info.isExpired()) {
				dialog.showExpired();
			} else if(info.getMessage() != null) {
				if(info.hasDetails()) {
					dialog.showMessage(info.getMessage(), info.getDetails());
				} else if(info.isRetryable()) {
					dialog.showRetryable();
				} else {
					dialog.showError(info.getMessage());
				}
			} else {
				dialog.showUnknownError();
			}
		}
	}

	/**
	 * true recomputes each feature from the provider through isFeatureEnabled; false turns every
	 * feature off whatever the provider grants.
	 */
	private void updateFeatureStates(boolean online) {
		if(online) {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				featureProperties.get(f).set(isFeatureEnabled(f));
			});
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				featureProperties.get(f).set(false);
			});
		}
	}

	/**
	 * Each call starts its own unpooled thread, so nested calls such as applyLicenseKey inside an
	 * activation run with no ordering between them.
	 */
	private void runInBackground(Runnable r) {
		new Thread(r).start();
	}

	@Override
	public void showCurrentLicense() {
		showDialog(currentLicense);
	}

	@Override
	public void showDialog(LicenseStatus info) {
		// Runs on the FX thread. Once showLicense returns, the dialog counts as closed, and if the
		// stored license is still invalid the application is shut down.
		Platform.runLater(() -> {
			this.dialogOpen = true;
			this.dialog = new LicenseDialog();
			this.dialog.showLicense(info);

			this.dialogOpen = false;

			if(!getLicenseInfo().isValid()) {
				shutdown();
			}

		});
	}

	/**
	 * Counters are AtomicIntegers in a ConcurrentHashMap, so recordUsage calls from several
	 * threads do not lose increments; timestamp holds the time of the last flush.
	 */
	private class UsageReporter {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature f) {
			usageCounts.computeIfAbsent(f, k -> new AtomicInteger()).incrementAndGet();

			long now = System.currentTimeMillis();
			// report at most once per hour
			if(now - timestamp > 3600000L) {
				// 3,600,000 ms is one hour; for example, a use recorded 61 minutes after the last
				// flush triggers a send.
				flush();
			}
		}

		public void flush() {
			if("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					serverClient.sendUsage(usageCounts);
				} catch(FimixResults ex) {
					// Errors are ignored; the usage counts are dropped.
					return;
				} finally {
					// Runs whether or not the send succeeded, so a failed send also resets the
					// hourly window and the next attempt waits another hour.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

}
