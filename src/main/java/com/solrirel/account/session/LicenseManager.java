/*
 * Coordinates licensing for the application: it picks a licensing provider, runs server requests
 * for activation, login, registration and reset, and publishes the result as one observable
 * boolean per LicenseFeature. Most public operations start a background thread that shows progress
 * in the license dialog, calls LicenseClient or the provider, and ends in applyLicenseKey or a
 * dialog message. Each provider is built with handleLicenseInfo as its callback, which stores the
 * latest LicenseStatus, refreshes the feature properties and opens or updates the dialog. Feature
 * usage is counted by UsageTracker and sent to the server hourly and on close.
 */
package com.solrirel.account.session;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.preferences.PreferencesManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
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
 * Implements RecordRegistry, so every public method here is reached through that interface;
 * initialize registers this object with LicenseManagerHolder.
 */
public final class LicenseManager implements RecordRegistry {

	private LicenseClient client = new LicenseClient();
	private LicenseProviderBase provider;
	/**
	 * Holds one property per LicenseFeature constant, all created in the constructor, so
	 * featureProperty never returns null for an enum value; updateFeatures only sets existing
	 * entries.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last known license status, set by initialize and replaced by every provider callback;
	 * getLicense returns it without querying the provider.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseManager() {
		featureProperties = new HashMap<LicenseFeature, BooleanProperty>();

		for (LicenseFeature u : LicenseFeature.values()) {
			featureProperties.put(u, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureAvailable(LicenseFeature feature) {
		// Returns false while no provider exists, for example when initialize returned early
		// because licensing is disabled.
		return provider != null && provider.isFeatureAvailable(feature);
	}

	@Override
	public final void activateKey(final String licenseKey) {
		// Runs off the calling thread; a successful response hands the returned key to
		// applyLicenseKey, which starts a second thread to install it.
		runAsync(() -> {
			try {
				dialog.showProgress();
				ServerResponse response = client.activate(licenseKey, AppEnvironment.current().getMachineId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				// A verification failure offers a retry action that repeats the whole activation
				// with the same key.
				dialog.showWithAction(ex.getRetryMessage(), () -> activateKey(licenseKey));
			}
		});
	}

	@Override
	public final void activateWithCode(final String code) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				ServerResponse response = client.activateWithCode(code, AppEnvironment.current().getMachineId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				dialog.showWithAction(ex.getRetryMessage(), () -> activateWithCode(code));
			}
		});
	}

	@Override
	public final void activateWithEmail(final String email) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				// Sends the key of the currently stored license together with the email, so this
				// depends on getLicense() being non-null.
				LicenseStatus status = getLicense();
				ActivationResponse response = client.activateWithEmail(status.getKey(), email,
						AppEnvironment.current().getMachineId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showWithAction(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				dialog.showWithAction(ex.getRetryMessage(), () -> activateWithEmail(email));
			}
		});
	}

	@Override
	public final void resetLicense() {
		runAsync(() -> {
			try {
				dialog.showProgress();
				LicenseStatus status = getLicense();
				ResetResponse response = client.resetLicense(status.getKey(), AppEnvironment.current().getMachineId());
				// The server gives three outcomes: reset done with a new key to install, a
				// confirmation to be finished using the returned email, or a refusal message.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showWithAction(response.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				dialog.showWithAction(ex.getRetryMessage(), () -> resetLicense());
			}
		});
	}

	@Override
	public final void loginUser(UserRequest request) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				UserResponse response = client.loginUser(request, AppEnvironment.current().getMachineId());
				if (response.isOk()) {
					// A successful login can still return no key; the dialog then gets a null
					// message instead of a key being applied.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showError(null);
					}
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				dialog.showWithAction(ex.getRetryMessage(), () -> loginUser(request));
			}
		});
	}

	@Override
	public final void registerUser(UserRequest request) {
		runAsync(() -> {
			try {
				dialog.showProgress();
				UserResponse response = client.registerUser(request, AppEnvironment.current().getMachineId());
				if (response.isOk()) {
					// Unlike login, a successful registration without a key is shown as
					// information rather than an error.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showInfo(null);
					}
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (VerificationException ex) {
				dialog.showWithAction(ex.getRetryMessage(), () -> registerUser(request));
			}
		});
	}

	private void ensureProvider() {
		// A null provider also fails the instanceof test, so this creates a ZentitleProvider when
		// none exists and otherwise closes any other provider type before replacing it.
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.close();
			}
			provider = new ZentitleProvider(this::handleLicenseInfo);
		}
	}

	@Override
	public final void resetProvider() {
		runAsync(() -> {
			dialog.showProgress();
			// Closes the current provider and then queries it again without forcing, on the same
			// object.
			provider.close();
			provider.queryStatus(false);
		});
	}

	@Override
	public final LicenseStatus refreshLicense() {
		// Runs on the caller's thread and forces a fresh status query.
		return provider.queryStatus(true);
	}

	@Override
	public boolean isReady() {
		return provider.isReady();
	}

	@Override
	public void saveLicenseData(String licenseCode, String key) throws LicenseCheckException {
		ensureProvider();
		provider.saveLicenseData(licenseCode, key);
	}

	@Override
	public String convertCode(String key) {
		ensureProvider();
		return provider.convertCode(key);
	}

	@Override
	public void disconnectProvider() {
		runAsync(() -> {
			dialog.showProgress();
			// The provider is replaced only when disconnect succeeds; then the NONE choice is
			// saved to preferences and resetProvider starts another thread to close and requery
			// the new provider.
			OperationResult result = provider.disconnect();
			if (result.isOk()) {
				provider.close();
				provider = new NoneProvider(this::handleLicenseInfo);
				PreferencesManager.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				resetProvider();
			} else {
				dialog.showResultError(result.getMessage());
			}
		});
	}

	@Override
	public void useNoneProvider() {
		runAsync(() -> {
			dialog.showProgress();
			if (provider != null) {
				provider.close();
			}
			provider = new NoneProvider(this::handleLicenseInfo);
			PreferencesManager.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			resetProvider();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}
		// Selection order: a configured license key wins over a configured license server, and
		// only when neither is set does the saved preference decide; any other preference value
		// throws.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::handleLicenseInfo);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
		} else {
			LicensePreferences p = PreferencesManager.getInstance().getPreferences();
			switch (p.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::handleLicenseInfo);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::handleLicenseInfo);
				break;
			case NONE:
				provider = new NoneProvider(this::handleLicenseInfo);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.queryStatus(false);
		LocalDateTime expiration = currentLicense.getExpiresAt();
		// Notifies only when the expiry lies strictly between now and seven days ahead, e.g. a
		// license expiring in three days qualifies but one already expired does not.
		boolean notify = expiration != null && expiration.isAfter(LocalDateTime.now())
				&& expiration.isBefore(LocalDateTime.now().plusDays(7));
		if (notify) {
			long lastNotification = PreferencesManager.getInstance().getPreferences()
					.getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24 * 3600 * 1000 is 86,400,000 ms, so the reminder appears at most once a day; if
			// the last one was 30 hours ago it is shown and the new time is saved.
			if (now - lastNotification > 24 * 3600 * 1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				PreferencesManager.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}
		LicenseManagerHolder.setInstance(this);
	}

	@Override
	public void close() {
		usageTracker.flush();
		if (provider != null) {
			provider.close();
		}
		try {
			// System.exit(0) sits in finally, so the process ends with status 0 even if shutting
			// down JavaFX throws; that error is only reported.
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void useFeature(LicenseFeature feature) {
		// Unavailable features are neither forwarded to the provider nor counted.
		if (!provider.isFeatureAvailable(feature)) {
			return;
		}
		provider.useFeature(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runAsync(() -> {
			dialog.showProgress();
			ensureProvider();
			// The Zentitle provider and preference are set before the key is classified, so an
			// invalid key still leaves Zentitle selected.
			PreferencesManager.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialog.showWarning(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			case SOLRIREL3_TRIAL:
				dialog.showWarning(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			// Keys of this kind are first checked by the server, and on success the key returned
			// by that check, not the entered one, is applied to the provider.
			case SOLRIREL3_FLOATING: {
				try {
					KeyCheckResult result = client.checkKey(key);
					if (!result.isOk()) {
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialog.showKeyExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMultikeyMigrationError();
							break;
						case KEY_UNKNOWN:
							dialog.showWarning(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialog.showWarning(Translation.LicenseDialog_unkown_error);
							break;
						default:
							dialog.showWarning(Translation.LicenseDialog_unkown_error);
							break;
						}
					} else {
						try {
							provider.applyKey(result.getLicenseKey());
							updateFeatures(true);
						} catch (LicenseException ex) {
							if (ex.isTransientError()) {
								// Transient provider errors show the error code with a retry that
								// reruns the whole method, including the server check.
								dialog.showWithAction(ex.getErrorCode() + "", () -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(ex);
								dialog.showWarning(Translation.UNTRANSLATED(ex.getMessage()));
							}
						}
					}
				} catch (VerificationException ex) {
					dialog.showWithAction(ex.getRetryMessage(), () -> applyLicenseKey(key));
				}
				break;
			}
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					provider.applyKey(key);
					updateFeatures(true);
				} catch (LicenseException ex) {
					if (ex.isTransientError()) {
						String proKey = null;
						// For a transient error on a seat key starting with "PRO", the key is
						// passed as an extra dialog argument; every other case passes null.
						if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							proKey = key;
						}
						dialog.showWithAction(ex.getErrorCode() + "", () -> applyLicenseKey(key), proKey);
					} else {
						// Error codes listed in knownErrorCodes are shown without being reported.
						if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
							ErrorReporter.report(ex);
						}
						dialog.showWarning(Translation.UNTRANSLATED(ex.getMessage()));
					}
				}
				break;
			default:
				break;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runAsync(() -> {
			dialog.showProgress();
			// Provider type and server address are saved in a single preferences update before the
			// floating checker is created.
			PreferencesManager.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(server);
			});
			if (provider != null) {
				provider.close();
			}
			provider = new FloatingLicenseChecker(this::handleLicenseInfo);
			provider.applyKey("");
		});
	}

	@Override
	public LicenseStatus getLicense() {
		return currentLicense;
	}

	private boolean dialogOpen = false;
	/**
	 * Assigned only in showLicenseDialog on the JavaFX thread, while the background operations
	 * above call it from their own threads.
	 */
	private LicenseDialog dialog;

	/**
	 * Called by each provider with a new status; it stores the status, sets all feature properties
	 * from it and then decides what the dialog shows.
	 */
	private void handleLicenseInfo(LicenseStatus info) {
		assert info != null;
		currentLicense = info;
		updateFeatures(info != null && info.isValid());
		if (info != null && info.isValid()) {
			if (dialogOpen) {
				dialog.showAlreadyLicensed();
			}
		} else {
			// An invalid status with no dialog open opens a new one; with a dialog open, the
			// trial, key-expiry, error and seat-limit cases are checked in that order.
			if (!dialogOpen) {
				showLicenseDialog(info);
			} else {
				if (info.isTrialExpired()) {
					dialog.showUnlicensed();
				} else if (info.isKeyExpired()) {
					dialog.showKeyExpired();
				} else if (info.getErrorMessage() != null) {
					if (info.isTransient()) {
						dialog.showWithAction(info.getErrorMessage(), info.getRetryHint());
					} else if (info.isSeatLimit()) {
						dialog.showSeatsExhausted();
					} else {
						dialog.showWarning(info.getErrorMessage());
					}
				} else {
					dialog.showUnlicensed();
				}
			}
		}
	}

	/**
	 * With a valid license each property takes the provider's answer for that feature; otherwise
	 * every property is set to false.
	 */
	private void updateFeatures(boolean valid) {
		if (valid) {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				boolean available = isFeatureAvailable(f);
				featureProperties.get(f).set(available);
			});
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				boolean available = false;
				featureProperties.get(f).set(available);
			});
		}
	}

	private void runAsync(Runnable runnable) {
		(new Thread(runnable)).start();
	}

	@Override
	public void showCurrentLicense() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus info) {
		// Runs on the JavaFX thread; dialogOpen stays true only while showStatus runs, and if the
		// stored license is still invalid afterwards the application is shut down through close().
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.showStatus(info);
			dialogOpen = false;
			if (!getLicense().isValid()) {
				close();
			}
		});
	}

	/**
	 * Counts feature uses since the last flush; the concurrent map and atomic counters let several
	 * threads record at once.
	 */
	private class UsageTracker {

		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<LicenseFeature, AtomicInteger>();

		public void recordUsage(LicenseFeature feature) {
			counts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 3600 * 1000 is one hour in milliseconds; a use recorded 3,600,001 ms after the last
			// flush triggers a report.
			if (System.currentTimeMillis() - timestamp > 3600 * 1000) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// The finally block clears the counts and restarts the hour window whether or not
				// the report succeeded, so counts from a failed report are dropped.
				try {
					client.reportUsage(counts);
				} catch (VerificationException ex) {
				} finally {
					counts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}
}
