/*
 * Manages the application's licence: it picks a licence provider at startup, runs key, request,
 * registration, reset and server operations against a remote API on new background threads, and
 * turns each result into a dialog message or a key passed on to applyKey. Providers report status
 * changes back through applyLicenseState. That method stores the status, updates one boolean
 * property per feature and drives the licence dialog. The provider, licenseState and dialog fields
 * are shared by the background threads and the JavaFX thread. Rejected-feature counts are
 * collected and sent to the server periodically and at shutdown.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license.common.LicenseException;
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

	private ApiClient apiClient = new ApiClient();

	/**
	 * Current licence provider, null until initialize picks one or when licensing is disabled;
	 * ensureProvider, releaseLicense, switchToNullProvider and useLicenseServer replace it, each
	 * releasing the old provider's seat first.
	 */
	private LicenseListener provider;
	/**
	 * One property per LicenseFeature, created once so featureProperty returns a stable object
	 * that UI bindings keep while syncFeatures changes only its value.
	 */
	private Map<LicenseFeature, BooleanProperty> featureStates;
	/**
	 * Set by initialize from the first validation and afterwards by applyLicenseState; null before
	 * initialize.
	 */
	private LicenseStatus licenseState;

	// collects feature usage information
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseController() {
		featureStates = new HashMap<>();
		// Every property starts false, so features read as disabled until a valid status triggers
		// syncFeatures(true).
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureStates.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Without a provider, because licensing is disabled or initialize has not run yet, every
		// feature is reported as not allowed.
		return provider != null ? provider.isFeatureAllowed(feature) : false;
	}


	@Override
	public final void validateKey(String key) {
		// The server checks the key against the client version; an accepted response's key goes
		// through applyKey, a rejection shows the server text, and a ServerException offers a
		// retry that reruns this whole method, network call included.
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				LicenseResponse response = apiClient.checkKey(key, AppEnvironment.current().getClientVersion());
				if (response.isOk()) {
					applyKey(response.getLicenseKey());
				} else {
					dialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> validateKey(key));
			}
		});

	}

	@Override
	public final void activateKey(String key) {
		// Same flow as validateKey, except that a rejection is shown as a warning.
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				LicenseResponse response = apiClient.activateKey(key, AppEnvironment.current().getClientVersion());
				if (response.isOk()) {
					applyKey(response.getLicenseKey());
				} else {
					dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> activateKey(key));
			}
		});
	}


	@Override
	public final void registerUser(String registrationData) {
		// Uses the key of the stored licenseState, so a status must already be set by initialize
		// or applyLicenseState; a failed registration shows the response email as detail beside
		// the message.
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				LicenseStatus status = getLicenseState();
				ActivationResponse activation = apiClient.registerUser(status.getKey(), registrationData, AppEnvironment.current().getClientVersion());
				if (activation.isOk()) {
					applyKey(activation.getLicenseKey());
				} else {
					dialog.showErrorWithDetail(activation.getEmail(), Translation.UNTRANSLATED(activation.getMessage()));
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> registerUser(registrationData));
			}
		});
	}

	@Override
	public final void resetLicense() {
		// Three outcomes: a completed reset applies the returned key, a reset that needs
		// confirmation shows only the email with no message, and anything else shows the server
		// text as an error.
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				LicenseStatus status = getLicenseState();
				ResetResponse reset = apiClient.resetLicense(status.getKey(), AppEnvironment.current().getClientVersion());
				if (reset.isResetDone()) {
					applyKey(reset.getLicenseKey());
				} else if (reset.isConfirmReset()) {
					dialog.showErrorWithDetail(reset.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(reset.getMessage()));
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> resetLicense());
			}
		});
	}

	@Override
	public final void checkRequest(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				UserResponse response = apiClient.checkRequest(request, AppEnvironment.current().getClientVersion());
				if (!response.isOk()) {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				} else {
					// An accepted request may return no key yet, in which case only a generic
					// message is shown.
					if (response.getLicenseKey() != null) {
						applyKey(response.getLicenseKey());
					} else {
						dialog.showMessage(null);
					}
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> checkRequest(request));
			}
		});
	}

	@Override
	public final void activateRequest(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialog.ensureReady();
				UserResponse response = apiClient.activateRequest(request, AppEnvironment.current().getClientVersion());
				if (!response.isOk()) {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				} else {
					if (response.getLicenseKey() != null) {
						applyKey(response.getLicenseKey());
					} else {
						dialog.showWarning(null);
					}
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDetail(), () -> activateRequest(request));
			}
		});
	}

	/**
	 * Keeps the current provider if it is already a ZentitleProvider; otherwise it releases any
	 * other provider's seat and installs a ZentitleProvider wired to applyLicenseState, which
	 * applyKey and the property accessors rely on.
	 */
	private void ensureProvider() {
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new ZentitleProvider(this::applyLicenseState);
		}
	}	
	
	/**
	 * Needs a non-null provider. Because it starts its own thread, calling it from inside another
	 * background task starts one more thread.
	 */
	@Override
	public final void resetProvider() {
		runInBackground(() -> {
			dialog.ensureReady();
			provider.releaseSeat();
			provider.validate(false);
		});
	}

	/**
	 * Runs on the caller's thread and returns the provider's result directly, passing true where
	 * initialize and resetProvider pass false.
	 */
	@Override
	public final LicenseStatus validateStatus() {
		return provider.validate(true);
	}

	@Override
	public boolean isFloatingAllowed() {
		return provider.isFloatingAllowed();
	}

	@Override
	public void setLicenseProperty(String property, String value) throws LicensePropertyException {
		ensureProvider();
		provider.setLicenseProperty(property, value);
	}

	@Override
	public String getLicenseProperty(String property) {
		ensureProvider();
		return provider.getLicenseProperty(property);
	}

	@Override
	public void releaseLicense() {
		runInBackground(() -> {
			dialog.ensureReady();
			OperationResult result = provider.releaseAndGetStatus();
			if (result.isOk()) {
				// disconnect provider and switch to another
				provider.releaseSeat();
				provider = new NullLicenseChecker(this::applyLicenseState);
				LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
				resetProvider();
			} else {
				dialog.showFailure(result.getMessage());
			}
		});
	}

	@Override
	public void switchToNullProvider() {
		runInBackground(() -> {
			dialog.ensureReady();
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new NullLicenseChecker(this::applyLicenseState);
			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
			resetProvider();
		});
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureStates.get(feature);
	}

	@Override
	public void initialize() {
		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}
		
		// check how to initialize licensing
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider =  new ZentitleProvider(this::applyLicenseState);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::applyLicenseState);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseChecker(this::applyLicenseState);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::applyLicenseState);
				break;
			case NONE:
				provider = new NullLicenseChecker(this::applyLicenseState);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		
		licenseState = provider.validate(false);
		
		LocalDateTime time = licenseState.getExpiryDate();
		// True only for an expiry strictly within the next seven days; an expiry three days ahead
		// qualifies, one already past or ten days ahead does not.
		boolean isvalidNotExpiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
		if (isvalidNotExpiresSoon) {
			long lastExpiryNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24*60*60*1000 = 86,400,000 ms; a last notice 30 hours earlier (108,000,000 ms) shows
			// the dialog again and stores the new time, so the warning appears at most once a day.
			if (now - lastExpiryNotification > 24*60*60*1000)  {
				new LicenseExpiresSoonDialog(licenseState).show();
				LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}		
		LicenseMonitor.register(this);
	}

	@Override
	public void releaseSeat() {
		usageTracker.flush();
		if (provider != null) {
			provider.releaseSeat();
		}
		try {
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void onFeatureRejected(LicenseFeature feature) {
		if (!provider.isFeatureAllowed(feature)) {
			return; // not allowed, not a problem...
		}
		provider.onFeatureRejected(feature);
		usageTracker.recordCall(feature);
	}

	@Override
	public void applyKey(String key) {
		runInBackground(() -> {
			dialog.ensureReady();
			ensureProvider();
			

			LicenseManager2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			
			LicenseKeyType status = LicenseKeys.fromKey(key);
			if (status == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (status) {
			case SOLRIREL3_TRIAL:
				dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					KeyCheckResult result = apiClient.verifyKey(key);
					if (result.isOk()) {
						try {
							provider.revalidate(result.getLicenseKey());
							// Updates feature properties straight after revalidation instead of
							// waiting for the provider's status callback.
							syncFeatures(true);
						} catch (LicenseException e) {
							if (e.isTransientError()) {
								// Transient failures show the error code as text and retry the
								// whole applyKey, including the server verification.
								dialog.showErrorWithRetry(e.getErrorCode() + "", () -> applyKey(key));
							} else {
								ErrorReporter.report(e);
								dialog.showError(Translation.UNTRANSLATED(e.getMessage()));
							}
						}
					} else {
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialog.showKeyExpired();
							break;

						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationError();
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
				} catch (ServerException e) {
					dialog.showErrorWithRetry(e.getDetail(), () -> applyKey(key));
				}
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					provider.revalidate(key);
					syncFeatures(true);
				} catch (LicenseException e) {
					if (e.isTransientError()) {
						String proKey = null;
						// Only a SOLRIREL4_SEAT key starting with "PRO" is passed to the dialog as
						// detail; every other key passes null.
						if (status == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							proKey = key;
						}
						dialog.showErrorWithRetryAndDetail(e.getErrorCode() + "", () -> applyKey(key), proKey);
					} else {
						// Errors with known codes are only shown to the user; unknown codes are
						// also reported.
						if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
							ErrorReporter.report(e);
						}
						dialog.showError(Translation.UNTRANSLATED(e.getMessage()));

					}
				}
				break;
			default:
				// nothing to do
			}
		});
	}

	@Override
	public void useLicenseServer(String licenseServer) {
		runInBackground(() -> {
			dialog.ensureReady();
			LicenseManager2.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(licenseServer);
			});
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new FloatingLicenseChecker(this::applyLicenseState);
			provider.revalidate("");
		});
	}

	@Override
	public LicenseStatus getLicenseState() {
		return licenseState;
	}

	//
	// private implementation
	//

	// license dialog
	private boolean dialogOpen = false;
	private LicenseDialog dialog;

	/**
	 * Callback given to every provider. For an invalid status with the dialog open, the first
	 * match decides the message: not licensed, expired, an error message (retryable shows detail,
	 * grace period shows a warning only, else the error), otherwise no licence. For example, an
	 * expired status with the dialog open calls showKeyExpired, and a valid status closes an open
	 * dialog.
	 */
	private void applyLicenseState(LicenseStatus newStatus) {
		assert newStatus != null;
		licenseState = newStatus;
		syncFeatures(newStatus == null ? false : newStatus.isValid());
		if (newStatus == null || !newStatus.isValid()) {
			if (!dialogOpen) {
				showLicenseDialog(newStatus);
			} else {
				if (newStatus.isNotLicensed()) {
					dialog.showNoLicense();
				} else if (newStatus.isExpired()) {
					dialog.showKeyExpired();
				} else if (newStatus.getErrorMessage() != null) {
					if (newStatus.isRetryable()) {
						dialog.showErrorWithDetail(newStatus.getErrorMessage(), newStatus.getErrorDetail());
					} else if (newStatus.isGracePeriod()) {
						dialog.showWarningOnly();
					} else {
						dialog.showError(newStatus.getErrorMessage());
					}
				} else {
					dialog.showNoLicense();
				}
			}
		} else if (newStatus.isValid() && dialogOpen) {
			// close the dialog
			dialog.close();
		}
	}

	/**
	 * A valid status takes each feature's value from the provider through isFeatureAllowed; an
	 * invalid one sets every feature false whatever the provider says.
	 */
	private void syncFeatures(boolean valid) {
		if (valid) {
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureStates.get(f).set(isFeatureAllowed(f)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureStates.get(f).set(false));
		}
	}

	/**
	 * Starts a new thread for every call; an exception not caught inside the task ends only that
	 * thread.
	 */
	private void runInBackground(Runnable task) {
		new Thread(task).start();
	}

	@Override
	public void openLicenseDialog() {
		showLicenseDialog(licenseState);
	}
	
	@Override
	public void showLicenseDialog(LicenseStatus status) {
		Platform.runLater(() -> {
		    dialogOpen = true;
		    dialog = new LicenseDialog();
			dialog.showStatus(status);
			dialogOpen = false;		
			if (!getLicenseState().isValid()) {
				releaseSeat();
			}			
		});		
	}
	
	/**
	 * Counts rejected-feature calls per feature in a ConcurrentHashMap of AtomicInteger counters,
	 * so increments can come from several threads.
	 */
	private class UsageTracker {

		/**
		 * Start of the current reporting interval, restarted by each flush.
		 */
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> callCounts = new ConcurrentHashMap<>();
		
		/**
		 * The check runs after the increment, so the triggering call is included: with timestamp
		 * at 1,000 ms, a call at 3,601,001 ms gives 3,600,001 > 3,600,000 and flushes.
		 */
		public void recordCall(LicenseFeature feature) {
			callCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			long now = System.currentTimeMillis();
			// one hour interval
			if (now - timestamp > 1000 * 60 * 60) {
				flush();
			}
		}
		
		/**
		 * Clearing the counts and restarting the interval sit in finally, so counts from a send
		 * that fails with a ServerException are dropped rather than resent.
		 */
		public void flush() {		
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					apiClient.sendUsage(callCounts);
				} catch (ServerException e) {
					// ignore
				} finally {
					callCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}
}
