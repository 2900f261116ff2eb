/*
 * Implements the application's license registry. It picks one license provider at startup from
 * config keys or stored preferences, then sends activation, reset and server-switch requests to a
 * server object on background threads. Results come back through onLicenseChanged, which stores
 * the current status, updates one boolean property per feature and drives the license dialog. Many
 * public operations call provider and dialog without null checks, so they rely on initialize
 * having set a provider and on showDialog having created a dialog. Feature usage is counted in an
 * inner tracker and sent to the server once an hour has passed since the last send, and again on
 * shutdown.
 */
package com.solrirel.licensing.impl;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseKeyType.KeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseStoreException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseServerProvider implements RecordRegistry {

	/**
	 * Every network call goes through this object: key requests, email activation, reset, user
	 * requests, legacy key checks and usage upload.
	 */
	private AppMain server = new AppMain();
	/**
	 * Replaced by initialize, ensureProvider, disableLicenseServer, useNoLicenseProvider and
	 * useLicenseServer; outside initialize the old provider is released before the new one is
	 * assigned.
	 */
	private LicenseListener provider;
	/**
	 * One property per LicenseFeature is created up front, so featureProperty never returns null
	 * for an enum value; only the values change later, so bindings to these instances stay valid.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Null until initialize runs; afterwards it holds the last status reported to onLicenseChanged
	 * or returned by the first check.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseServerProvider() {
		featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
		for (LicenseFeature feat : LicenseFeature.values()) {
			featureProperties.put(feat, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false before a provider exists, for example when licensing is disabled and
		// initialize returned early.
		return provider != null && provider.isFeatureAllowed(feature);

	}

	@Override
	public final void activateLicense(String licenseKey) {
		// Shared request pattern: the work leaves the caller's thread; success hands the key to
		// applyLicenseKey, which starts its own thread; a refusal shows the server's message;
		// ApplicationMain3 offers a retry that calls this method again with the same key.
		runAsync(() -> {
			try {
				dialog.showProgress();
				LicenseKeyResponse pResp = server.requestLicenseKey(licenseKey, AppEnvironment.getInstance().getClientInfo());
				if (pResp.isOk()) {
					applyLicenseKey(pResp.getLicenseKey());
				} else {
					dialog.showRequestResult(Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> activateLicense(licenseKey));

			}
		});
	}

	@Override
	public final void activateLicenseFallback(String licenseKey) {
		// Same flow as activateLicense, but it uses the fallback server call and the fallback
		// result view.
		runAsync(() -> {
			try {
				dialog.showProgress();
				LicenseKeyResponse pResp = server.requestLicenseKeyFallback(licenseKey, AppEnvironment.getInstance().getClientInfo());
				if (pResp.isOk()) {
					applyLicenseKey(pResp.getLicenseKey());
				} else {
					dialog.showFallbackRequestResult(Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> activateLicenseFallback(licenseKey));

			}
		});
	}

	@Override
	public final void activateLicenseEmail(String email) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				// getKeyId is called on this status without a null check, so initialize must have
				// set currentLicense first.
				LicenseStatus licenseStatus = getCurrentLicense();
				ActivationResponse pResp = null;
					pResp = server.activateByEmail(licenseStatus.getKeyId(), email, AppEnvironment.getInstance().getClientInfo());
				if (pResp.isOk()) {
					applyLicenseKey(pResp.getLicenseKey());
				} else {
					dialog.showEmailDialog(pResp.getEmail(), Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> activateLicenseEmail(email));

			}
		});
	}

	@Override
	public final void resetLicenseKey() {

		runAsync(() -> {
			try {
				dialog.showProgress();
				LicenseStatus licenseStatus = getCurrentLicense();
				ResetResponse pResp = server.resetLicenseKey(licenseStatus.getKeyId(), AppEnvironment.getInstance().getClientInfo());
				// Three outcomes: a finished reset applies the returned key; a reset that needs
				// confirmation opens the email dialog with no message; anything else shows the
				// server's message.
				if (pResp.isResetDone()) {
					applyLicenseKey(pResp.getLicenseKey());
				} else if (pResp.isConfirmReset()) {
					dialog.showEmailDialog(pResp.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> resetLicenseKey());
			}
		});
	}

	@Override
	public final void activateRequest(UserRequest request) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				UserResponse pResp = server.sendUserRequest(request, AppEnvironment.getInstance().getClientInfo());
				if (pResp.isOk()) {
					// A successful response with no key means the request was accepted but no key
					// was issued, so only the result view opens, with a null message.
					if (pResp.getLicenseKey() != null) {
						applyLicenseKey(pResp.getLicenseKey());
					} else {
						dialog.showRequestResult(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> activateRequest(request));
			}
		});
	}

	@Override
	public final void activateRequestFallback(UserRequest request) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				UserResponse pResp = server.sendUserRequestFallback(request, AppEnvironment.getInstance().getClientInfo());
				if (pResp.isOk()) {
					if (pResp.getLicenseKey() != null) {
						applyLicenseKey(pResp.getLicenseKey());
					} else {
						dialog.showFallbackRequestResult(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(pResp.getMessage()));
				}
			} catch (ApplicationMain3 e) {
				//retry
				dialog.showRetry(e.getReason(), () -> activateRequestFallback(request));
			}
		});
	}

	private void ensureProvider() {
		// An existing ZentitleProvider is kept as is; any other provider is released first, and
		// when there is none a new one is simply created.
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new ZentitleProvider(this::onLicenseChanged);
		}
	}

	@Override
	public final void refreshLicense() {
		runAsync(() -> {
			dialog.showProgress();
			// The license is released before the new check, so the check starts from a fresh state
			// and not a held one.
			provider.releaseLicense();
			provider.checkLicense(false);

		});

	}

	@Override
	public final LicenseStatus loadLicense() {
		return provider.checkLicense(true);
	}

	@Override
	public boolean hasValidLicense() {
		return provider.isFloatingLicense();
	}

	@Override
	public void storeLicense(String key, String value) throws LicenseStoreException {
		// Both storeLicense and queryLicenseInfo switch to a ZentitleProvider first, so calling
		// either while another provider is active releases that provider.
		ensureProvider();
		provider.rejectProperty(key, value);
	}

	@Override
	public String queryLicenseInfo(String key) {
		ensureProvider();
		return provider.legacyLookup(key);
	}

	@Override
	public void disableLicenseServer() {
		runAsync(() -> {
			dialog.showProgress();
			// The switch to no provider happens only when this call reports success; otherwise the
			// current provider stays and the error is shown.
			OperationResult result = provider.releaseAndGetStatus();
			if (result.isOk()) {
				provider.releaseLicense();
				provider = new NoneLicenseProvider(this::onLicenseChanged);
				// Storing NONE makes the next initialize choose NoneLicenseProvider through the
				// preference switch, unless a config key overrides it.
				LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
				// refreshLicense starts another thread, which releases the new provider and checks
				// the license again.
				refreshLicense();
			} else {
				dialog.showDeactivationError(result.getMessage());
			}
		});
	}

	@Override
	public void useNoLicenseProvider() {
		runAsync(() -> {
			dialog.showProgress();
			if (provider != null)
				provider.releaseLicense();
			provider = new NoneLicenseProvider(this::onLicenseChanged);
			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
			refreshLicense();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled, provider stays null and this registry is never passed to
		// RegistryHolder.
		if (!AppEnvironment.getInstance().isLicensingEnabled())
			return;
		// Switch to the correct provider
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new L4jProvider(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J:
					provider = new L4jProvider(this::onLicenseChanged);
					break;
				case ZENTITLE:
					provider = new ZentitleProvider(this::onLicenseChanged);
					break;
				case NONE:
					provider = new NoneLicenseProvider(this::onLicenseChanged);
					break;
				default:
					// An unexpected preference value stops initialization here, before any license
					// check.
					throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.checkLicense(false);
		LocalDateTime expDate = currentLicense.getExpirationDate();
		// Both bounds are strict: an expiry three days away qualifies, while one already past or
		// ten days away does not.
		boolean willExpireSoon = expDate != null && expDate.isAfter(LocalDateTime.now()) &&
			expDate.isBefore(LocalDateTime.now().plusDays(7));
		if (willExpireSoon) {
			long lastNotification = LicenseManager2.getInstance().getPreferences()
				.getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// Limits the warning to once a day: with the last notice at 09:00 yesterday, a start
			// at 08:00 today is 23 hours later and shows nothing.
			if (now - lastNotification > TimeUnit.DAYS.toMillis(1)) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}
		RegistryHolder.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage is flushed before the license is released; the finally block ends the JVM
		// even if Platform.exit throws, after the error is reported.
		usageTracker.flush();
		if (provider != null)
			provider.releaseLicense();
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
		// Only features the provider allows are passed to the provider and counted; other features
		// are ignored.
		if (!provider.isFeatureAllowed(feature)) {
			return;
		}
		provider.onFeatureRejected(feature);
		usageTracker.recordUsage(feature);

	}

	@Override
	public void applyLicenseKey(String key) {
		// Runs on its own thread. The stored provider preference is set to ZENTITLE before the key
		// is parsed, so even a key that fails to parse leaves ZENTITLE stored.
		runAsync(() -> {
			dialog.showProgress();
			ensureProvider();
			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			KeyType keyType = LicenseKeyType.parse(key);
			// A key LicenseKeyType cannot parse is turned away before any server or provider call.
			if (keyType == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			// SOLRIREL3 trial keys are refused outright. SOLRIREL3 seat and floating keys are
			// first checked with the server, and the key it returns is the one applied.
			switch (keyType) {
				case SOLRIREL3_TRIAL:
					dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					return;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// The server checks a SOLRIREL3 key, and the key it sends back, not the
						// key the user typed, goes to the provider.
						KeyCheckResult pResp = server.checkLegacyKey(key);
						if (pResp.isOk()) {
							try {
								provider.onLicenseError(pResp.getLicenseKey());
								updateFeatureProperties(true);
							} catch (LicenseException e) {
								// A transient error offers a retry with the original key and shows
								// the numeric code as text; other errors are reported and their
								// message is shown.
								if (e.isTransientError()) {
									dialog.showRetry(e.getErrorCode() + "", () -> applyLicenseKey(key));
								} else {
									ErrorReporter.report(e);
									dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
								}
							}
						} else {
							// Each known problem has its own view; UNEXPECTED and any value not
							// listed share the generic error message.
							switch (pResp.getProblem()) {
								case KEY_EXPIRED:
									dialog.showKeyExpired();
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE:
									dialog.showMigrationNotPossible();
									break;
								case KEY_UNKNOWN:
									dialog.showError(Translation.LicenseDialog_invalid_license_key);
									break;
								case UNEXPECTED:
								default:
									dialog.showError(Translation.LicenseDialog_unkown_error);
									break;

							}
						}
					} catch (ApplicationMain3 e) {
						dialog.showRetry(e.getReason(), () -> applyLicenseKey(key));
					}
					break;
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:
					try {
						provider.onLicenseError(key);
						updateFeatureProperties(true);
					} catch (LicenseException e) {
						if (e.isTransientError()) {
							String migrateToProKey = null;
							// Only SOLRIREL4 seat keys starting with "PRO" are handed to the retry
							// dialog as a migration key. All others pass null.
							if (keyType == KeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
								migrateToProKey = key;
							}
							dialog.showRetryWithKey(e.getErrorCode() + "", () -> applyLicenseKey(key), migrateToProKey);
						} else {
							// Error codes in knownErrorCodes are shown without being reported;
							// only unknown ones reach ErrorReporter.
							if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
								ErrorReporter.report(e);
							}
							dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
						}
					}
					break;
				default:
					break;

			}
		});
	}

	@Override
	public void useLicenseServer(String httpLicenseServer) {
		runAsync(() -> {
			dialog.showProgress();
			// Provider type and server address are stored in a single update, so the preferences
			// never hold one without the other.
			LicenseManager2.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(httpLicenseServer);
			});
			if (provider != null)
				provider.releaseLicense();
			provider = new L4jProvider(this::onLicenseChanged);
			provider.onLicenseError("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * True only while showDialog's FX task runs handleButton; onLicenseChanged uses it to update
	 * the open dialog instead of opening a second one.
	 */
	private boolean dialogOpening = false;
	private LicenseDialog dialog;

	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		updateFeatureProperties(status != null && status.isValid());
		// A valid status closes an open dialog. An invalid one either opens a new dialog or
		// updates the open one, checking in order: unlicensed, expired, error with details,
		// reactivation, plain error, and unlicensed as the last resort.
		if (status != null && status.isValid()) {
			if (dialogOpening) {
				dialog.close();
			}
			return;
		} else {
			if (!dialogOpening) {
				// new dialog
				showDialog(status);
			} else if (status.isUnlicensed()) {
				dialog.showUnlicensed();
			} else if (status.isExpired()) {
				dialog.showKeyExpired();
			} else if (status.getErrorMessage() != null) {
				if (status.hasErrorDetails()) {
					dialog.showErrorWithDetails(status.getErrorMessage(), status.getErrorDetails());
				} else if (status.needsReactivation()) {
					dialog.showReactivation();
				} else {
					dialog.showError(status.getErrorMessage());
				}
			} else {
				dialog.showUnlicensed();
			}
		}
	}

	/**
	 * For a valid license each property mirrors isFeatureEnabled, which asks the current provider;
	 * otherwise every property is set to false.
	 */
	private void updateFeatureProperties(boolean isValid) {
		if (isValid) {
			Arrays.stream(LicenseFeature.values())
				.forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
		} else {
			Arrays.stream(LicenseFeature.values())
				.forEach(f -> featureProperties.get(f).set(false));
		}
	}

	/**
	 * Starts a new thread for each call, so several operations can run at once and call the dialog
	 * from threads other than the FX thread.
	 */
	private void runAsync(Runnable action) {
		(new Thread(action)).start();
	}

	@Override
	public void showLicenseDialog() {
		showDialog(currentLicense);
	}

	@Override
	public void showDialog(LicenseStatus status) {
		// Runs on the FX thread. Once handleButton returns, the flag is cleared; if the current
		// license is still not valid at that point, shutdown ends the application.
		Platform.runLater(() -> {
			dialogOpening = true;
			dialog = new LicenseDialog();
			dialog.handleButton(status);
			dialogOpening = false;
			if (!getCurrentLicense().isValid()) {
				// exit program
				shutdown();
			}
		});
	}

	/**
	 * Counts uses of each feature since the last flush and sends the batch through the server
	 * object.
	 */
	private class UsageTracker {

		private long timestamp = System.currentTimeMillis();
		/**
		 * ConcurrentHashMap and AtomicInteger let recordUsage run from several threads;
		 * computeIfAbsent creates a counter the first time a feature is seen.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// Example: with the timestamp at 10:00, a use at 11:00:01 triggers a flush that
			// includes that use.
			if (System.currentTimeMillis() - timestamp > TimeUnit.HOURS.toMillis(1)) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					server.sendUsage(usageCounts);
				} catch (ApplicationMain3 e) {
					// ignore
				} finally {
					// Runs whether or not sending failed, so a batch that could not be sent is
					// dropped rather than resent, and the hour starts counting again.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}

	}
}
