/*
 * Coordinates software licensing for a JavaFX application. It picks a license provider at startup
 * from configuration or stored preferences, validates it, and exposes one boolean property per
 * feature that UI code can bind to. Server actions such as activation, registration, password
 * reset and key entry each run on a fresh background thread and report progress, errors and
 * retries through a shared LicenseDialog. Providers call back into onLicenseChanged, which stores
 * the status, refreshes the feature properties, and then updates, opens or closes the dialog.
 * Closing the dialog while the license is still invalid shuts the application down, and feature
 * use is counted and sent to the server in batches.
 */
package com.solrirel.integrity.guard;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseServiceException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.AppContext;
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

public final class LicenseController implements RecordRegistry {

	private LicenseServerClient serverApi = new LicenseServerClient();
	/**
	 * Null until initLicensing picks a provider, and stays null when the license check is
	 * disabled. hasFeature, onClientRejected, resolveValue, useNoProvider, setLicenseServer and
	 * shutdown handle null. fetchLicense, isLicensed, reloadLicense, switchToNoProvider and
	 * consumeFeature dereference it directly, so they assume initLicensing has run.
	 */
	private LicenseProvider provider;
	/**
	 * The constructor creates one property for every LicenseFeature, so lookups here never miss.
	 * Values are set on the same property objects, so existing bindings keep seeing updates.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Holds the status from validate in initLicensing or from the latest provider callback. It is
	 * null before initLicensing runs or when initLicensing returns early.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseController() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Returns false instead of failing when no provider has been chosen.
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void requestLicenseByEmail(String emailAddress) {
		// Asks the server for a key for this address. An OK response is applied as a key, and a
		// refusal shows the email form again with the server text. A thrown ApplicationEntry
		// offers a retry that repeats this whole call on a new thread.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = serverApi.requestKeyByEmail(emailAddress, AppContext.getInstance().getClientId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showEmailActivation(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> requestLicenseByEmail(emailAddress));
			}
		});
	}

	@Override
	public final void activateWithLogin(String password) {
		// Same flow as requestLicenseByEmail, but uses a password and falls back to the login form
		// on refusal.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = serverApi.requestKeyByLogin(password, AppContext.getInstance().getClientId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showLoginActivation(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> activateWithLogin(password));
			}
		});
	}

	@Override
	public final void activateWithEmail(String password) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				// Uses the email from the stored status, so a status must already be loaded. A
				// refusal asks again for the password of the email the server returns.
				LicenseStatus license = getLicense();
				ActivationResponse response = serverApi.activateWithPassword(license.getEmail(), password,
						AppContext.getInstance().getClientId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showPasswordRequest(response.getEmail(),
							Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> activateWithEmail(password));
			}
		});
	}

	@Override
	public final void resetPassword() {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				LicenseStatus license = getLicense();
				ResetResponse response = serverApi.resetActivation(license.getEmail(),
						AppContext.getInstance().getClientId());
				// There are three outcomes: a finished reset applies the returned key, a reset
				// that needs confirmation shows the password prompt with no message, and anything
				// else shows the server text.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showPasswordRequest(response.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> resetPassword());
			}
		});
	}

	@Override
	public final void registerByEmail(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse response = serverApi.registerByEmail(request,
						AppContext.getInstance().getClientId());
				if (response.isOk()) {
					// A successful registration may come without a key. In that case the user is
					// sent to the email activation form to finish.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showEmailActivation(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> registerByEmail(request));
			}
		});
	}

	@Override
	public final void registerByLogin(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse response = serverApi.registerByLogin(request,
						AppContext.getInstance().getClientId());
				if (response.isOk()) {
					// Mirrors registerByEmail, but a keyless success leads to the login form.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showLoginActivation(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApplicationEntry e) {
				dialog.showRetryableError(e.getErrorDetails(), () -> registerByLogin(request));
			}
		});
	}

	private void ensureZentitleProvider() {
		// Keeps an existing ZentitleProvider. Any other provider is released before being
		// replaced, and a null provider is simply replaced.
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new ZentitleProvider(this::onLicenseChanged);
		}
	}

	@Override
	public final void reloadLicense() {
		runInBackground(() -> {
			dialog.showProgress();
			// Releasing before validating makes the provider check again. The returned status is
			// discarded here.
			provider.releaseLicense();
			provider.validate(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicense() {
		// Passes true where startup and reload pass false. The status goes back to the caller and
		// is not stored in currentLicense.
		return provider.validate(true);
	}

	@Override
	public boolean isLicensed() {
		return provider.isFloatingLicense();
	}

	@Override
	public void onClientRejected(String feature, String actualUser) throws LicenseServiceException {
		// Switches to the Zentitle provider first, releasing any other provider, then forwards the
		// call.
		ensureZentitleProvider();
		provider.onClientRejected(feature, actualUser);
	}

	@Override
	public String resolveValue(String key) {
		ensureZentitleProvider();
		return provider.loadUnsupported(key);
	}

	@Override
	public void switchToNoProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			// The current provider must first create a server license. Only if that succeeds is it
			// released and replaced, and NONE is saved so a later initLicensing without key or
			// server configuration picks NoProviderLicense again. On failure the provider is kept
			// and the server message is shown.
			OperationResult result = provider.createServerLicense();
			if (result.isOk()) {
				provider.releaseLicense();
				provider = new NoProviderLicense(this::onLicenseChanged);
				LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				reloadLicense();
			} else {
				dialog.showReleaseError(result.getMessage());
			}
		});
	}
	
	@Override
	public void useNoProvider() {
		// Unlike switchToNoProvider, this switches without asking the server first.
		runInBackground(() -> {
			dialog.showProgress();
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new NoProviderLicense(this::onLicenseChanged);
			LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			reloadLicense();
		});
		
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initLicensing() {
		if (!AppContext.getInstance().isLicenseCheckEnabled()) {
			return;
		}
		// Provider choice order: a configured license key wins, then a configured license server,
		// then the stored preference. A preference value without a case throws
		// IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J: {
				provider = new FloatingLicenseHandler(this::onLicenseChanged);
				break;
			}
			case ZENTITLE: {
				provider = new ZentitleProvider(this::onLicenseChanged);
				break;
			}
			case NONE: {
				provider = new NoProviderLicense(this::onLicenseChanged);
				break;
			}
			default:
				throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.validate(false);

		// Example: an expiry 3 days ahead is after now and before now plus 7 days, so expiresSoon
		// is true. A null or already passed date gives false.
		LocalDateTime time = currentLicense.getExpirationDate();
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now())
				&& time.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long longValue = LicenseManager2.getInstance().getPreferences()
					.getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, so the warning appears at most once a day. The
			// timestamp is saved only after the dialog was shown.
			if ((currentTimeMillis - longValue) > 24 * 60 * 60 * 1000) {
				LicenseExpiresSoonDialog dialog = new LicenseExpiresSoonDialog(currentLicense);
				dialog.show();
				LicenseManager2.getInstance().update(
						prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
			}
		}

		// Runs last, once provider and currentLicense are set.
		ZentitleLicenseProvider.register(this);
	}

	@Override
	public void shutdown() {
		// Usage is flushed and the license released before exiting. The finally block makes
		// System.exit(0) end the JVM even when Platform.exit throws, after that error is reported.
		usageTracker.sendUsage();
		if (provider != null) {
			provider.releaseLicense();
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
		// Features the provider does not grant are ignored and not counted.
		if (!provider.hasFeature(feature)) {
			return;
		}
		provider.consumeFeature(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String licenseKey) {
		runInBackground(() -> {
			dialog.showProgress();
			// The Zentitle provider and its saved preference are set before the key is parsed, so
			// even a rejected key leaves ZENTITLE stored.
			ensureZentitleProvider();
			LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType keyType = LicenseKeys.parse(licenseKey);
			// parse yields null for text that matches no key type, which ends the task with an
			// error.
			if (keyType == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			case SOLRIREL3_FLOATING:
			case SOLRIREL3_SEAT: {
				try {
					// Legacy keys are exchanged at the server, and the key it returns, not the one
					// typed, goes to the provider.
					KeyCheckResult result = serverApi.migrateLegacyKey(licenseKey);
					if (!result.isOk()) {
						// UNEXPECTED and any unlisted problem both show the unknown-error message.
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialog.showKeyExpired();
							break;
						case KEY_UNKNOWN:
							dialog.showError(
									Translation.LicenseDialog_invalid_license_key);
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationNotPossible();
							break;
						case UNEXPECTED:
							dialog.showError(
									Translation.LicenseDialog_unkown_error);
							break;
						default:
							dialog.showError(
									Translation.LicenseDialog_unkown_error);
						}
						return;
					}
					try {
						provider.onFailure(result.getLicenseKey());
						updateFeatureProperties(true);
					} catch (LicenseException e) {
						if (e.isTransientError()) {
							// The retry reruns applyLicenseKey with the original legacy key, so
							// the migration call is repeated as well.
							dialog.showRetryableError("" + e.getErrorCode(),
									() -> applyLicenseKey(licenseKey));
						} else {
							ErrorReporter.report(e);
							dialog.showError(
									Translation.UNTRANSLATED(e.getMessage()));
						}
					}
				} catch (ApplicationEntry e) {
					dialog.showRetryableError(e.getErrorDetails(),
							() -> applyLicenseKey(licenseKey));
				}
				return;
			}
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					// Newer keys go to the provider unchanged.
					provider.onFailure(licenseKey);
					updateFeatureProperties(true);
				} catch (LicenseException e) {
					if (e.isTransientError()) {
						String proKey = null;
						// Only SOLRIREL4_SEAT keys starting with "PRO" are passed to the retry
						// dialog. All other keys pass null.
						if (keyType == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
							proKey = licenseKey;
						}
						dialog.showRetryableKeyError("" + e.getErrorCode(),
								() -> applyLicenseKey(licenseKey), proKey);
					} else {
						// Errors with known codes are shown to the user but not reported.
						if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
							ErrorReporter.report(e);
						}
						dialog.showError(
								Translation.UNTRANSLATED(e.getMessage()));
					}
				}
				return;
			case SOLRIREL3_TRIAL:
				// Trial keys of this type are refused without contacting the server.
				dialog.showError(
						Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				return;
			}
		});
	}

	@Override
	public void setLicenseServer(String server) {
		runInBackground(() -> {
			dialog.showProgress();
			// Both preference values are written in one update before the old provider is released
			// and a floating-license handler takes its place.
			LicenseManager2.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
			provider.onFailure("");
		});
	}

	@Override
	public LicenseStatus getLicense() {
		return currentLicense;
	}

	/**
	 * True only while showDialog's showAndWait is blocking on the FX thread. onLicenseChanged uses
	 * it to choose between updating the open dialog and opening a new one.
	 */
	private boolean dialogPending = false;
	/**
	 * Created by showDialog and reused by the background tasks for progress, error and retry
	 * views.
	 */
	private LicenseDialog dialog;
	
	/**
	 * For an invalid status with the dialog open, the view is chosen in this order: unlicensed,
	 * expired, error message (with an action, then deactivated, then plain), otherwise the
	 * activation form. A valid status closes an open dialog, and with no dialog open nothing more
	 * happens.
	 */
	private void onLicenseChanged(LicenseStatus license) {
		assert license != null;
		currentLicense = license;
		updateFeatureProperties(license != null && license.isValid());
		if (license == null || !license.isValid()) {
			if (dialogPending) {
				if (license.isUnlicensed()) {
					dialog.showActivationForm();
				} else if (license.isExpired()) {
					dialog.showKeyExpired();
				} else if (license.getErrorMessage() != null) {
					if (license.hasErrorAction()) {
						dialog.showErrorWithAction(license.getErrorMessage(),
								license.getErrorAction());
					} else if (license.isDeactivated()) {
						dialog.showDeactivated();
					} else {
						dialog.showError(license.getErrorMessage());
					}
				} else {
					dialog.showActivationForm();
				}
			} else {
				showDialog(license);
			}
		} else {
			if (dialogPending) {
				dialog.close();
			}
		}
	}

	private void updateFeatureProperties(boolean isLicensed) {
		// When licensed, each property mirrors the provider's hasFeature. Otherwise every property
		// is forced to false whatever the provider reports.
		if (isLicensed) {
			Arrays.stream(LicenseFeature.values()).forEach(
					feature -> featureProperties.get(feature).set(hasFeature(feature)));
		} else {
			Arrays.stream(LicenseFeature.values())
					.forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	private void runInBackground(Runnable runnable) {
		// Each call starts a new unpooled thread, so tasks from separate calls have no ordering
		// between them.
		new Thread(runnable).start();
	}
	
	@Override
	public void showCurrentLicenseDialog() {
		showDialog(currentLicense);
	}
	
	@Override
	public void showDialog(LicenseStatus license) {
		// Runs on the FX thread. showAndWait blocks until the dialog closes, and then the stored
		// license is checked rather than the argument, so changes made while the dialog was open
		// count. An invalid license then ends the application through shutdown.
		Platform.runLater(() -> {
			dialogPending = true;
			dialog = new LicenseDialog();
			dialog.showAndWait(license);
			dialogPending = false;
			if (!getLicense().isValid()) {
				shutdown();
			}
		});
	}

	/**
	 * Counts uses of each feature and sends the counts to the server in batches, either after an
	 * hour or at shutdown.
	 */
	private class UsageTracker {

		private long timestamp = System.currentTimeMillis();
		/**
		 * ConcurrentHashMap with AtomicInteger counters lets uses be counted from any thread
		 * without locking.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			usageCounts.computeIfAbsent(feature, key -> new AtomicInteger()).incrementAndGet();
			// 1 * 60 * 60 * 1000 = 3,600,000 ms, so a use more than an hour after the last send
			// triggers a flush.
			if (System.currentTimeMillis() - timestamp > 1 * 60 * 60 * 1000) {
				sendUsage();
			}
		}

		public void sendUsage() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
			try {
				// A failed report is ignored. The finally block still clears the counts and
				// restarts the window, so those counts are dropped.
				serverApi.reportUsage(usageCounts);
			} catch (ApplicationEntry e) {
				// no action
			} finally {
				usageCounts.clear();
				timestamp = System.currentTimeMillis();
			}
			}
		}
	}
}
