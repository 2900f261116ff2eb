/*
 * Coordinates the application's licensing. At startup it picks a license handler from
 * configuration or saved preferences. Activation, reset and provider-switch requests go to a
 * remote API client on new background threads, and any key that comes back is installed through
 * the current handler. Handlers report back through onLicenseChanged, which stores the latest
 * status, refreshes one observable boolean per feature, and either updates the dialog being built
 * or opens a new one; if the status is still invalid after the dialog is shown, the process ends.
 * The handler and last status are shared mutable state that several methods dereference without a
 * null check, so initialize must run first.
 */
package com.solrirel.account.session2;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.licensing.account.KeyActivationException;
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
 * Manages licenses - licensing is handled in this class
 */
public final class LicenseManager implements RecordRegistry {
	
	/**
	 * Remote calls made through this client may throw LicenseException, which each caller turns
	 * into a retry prompt that reruns the whole operation.
	 */
	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Null until initialize picks a handler, and it stays null if licensing is disabled. Every
	 * replacement releases the old handler's seat first.
	 */
	private SessionHandler handler;
	/**
	 * Holds one property per LicenseFeature constant, created in the constructor, so
	 * featureProperty returns the same non-null instance for any constant. The values change only
	 * in updateFeatureProperties.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last status seen. It is set by initialize and onLicenseChanged and is null before either
	 * runs.
	 */
	private LicenseStatus licenseState;
	private UsageTracker usageTracker = new UsageTracker();
	
	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature v : LicenseFeature.values()) {
			featureProperties.put(v, new SimpleBooleanProperty());
		}
	}
	
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false before initialize, or when licensing is disabled and no handler exists.
		return handler != null && handler.isFeatureEnabled(feature);
	}
	
	@Override
	public final void activateKey(String key) {
		// The network call runs off the calling thread. A retry calls activateKey again, which
		// starts a fresh thread. On success the server's key, not the one entered, goes to
		// applyLicenseKey, which starts its own thread.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = apiClient.activateKey(key, AppEnvironment.current().getInstallId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// The server's message is shown as-is, without translation.
					dialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					activateKey(key);
				});
			}
		});
	}
	
	@Override
	public final void activateKeyOnline(String key) {
		// Follows the same steps as activateKey but uses the online API call, and reports a
		// failure through showStatus instead of showMessage.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = apiClient.activateKeyOnline(key, AppEnvironment.current().getInstallId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showStatus(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					activateKeyOnline(key);
				});
			}
		});
	}
	
	@Override
	public final void activateWithCredentials(String adminRequestKey) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				// Uses the key from the last known state, so it needs licenseState to have been
				// set by initialize or a handler callback.
				LicenseStatus status = getLicenseState();
				ActivationResponse response = apiClient.activateWithCredentials(status.getLicenseKey(), adminRequestKey, AppEnvironment.current().getInstallId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// A refusal shows the account email together with the server's message.
					dialog.showAccountMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					activateWithCredentials(adminRequestKey);
				});
			}
		});
	}
	
	@Override
	public final void completeReset() {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				LicenseStatus status = getLicenseState();
				ResetResponse response = apiClient.resetKey(status.getLicenseKey(), AppEnvironment.current().getInstallId());
				// There are three outcomes. A finished reset installs the new key, a reset that
				// needs confirmation shows the email with no message, and anything else shows an
				// error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showAccountMessage(response.getEmail(), null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					completeReset();
				});
			}
		});
	}
	
	@Override
	public final void activateByRequest(ActivationRequest req) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse response = apiClient.activateByRequest(req, AppEnvironment.current().getInstallId());
				if (response.isOk()) {
					// A successful response may carry no key; then a message with null text is
					// shown instead of installing anything.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showMessage(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					activateByRequest(req);
				});
			}
		});
	}
	
	@Override
	public final void activateByRequestOnline(ActivationRequest req) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				// This is the online variant of activateByRequest; a success without a key is
				// reported through showStatus.
				UserResponse response = apiClient.activateByRequestOnline(req, AppEnvironment.current().getInstallId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showStatus(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException ex) {
				dialog.askRetry(ex.getRetryMessage(), () -> {
					activateByRequestOnline(req);
				});
			}
		});
	}
	
	/**
	 * Swaps the handler only when the current one is of another type. The old seat is released
	 * before replacing it, and the new handler reports through onLicenseChanged.
	 */
	private void ensureZentitleProvider() {
		if (!(handler instanceof ZentitleProvider)) {
			if (handler != null) {
				handler.releaseSeat();
			}
			handler = new ZentitleProvider(this::onLicenseChanged);
		}
	}
	
	@Override
	public final void reloadLicense() {
		runInBackground(() -> {
			dialog.showProgress();
			// The seat is released before the fresh check. The check's return value is discarded,
			// so licenseState changes only if the handler reports through onLicenseChanged.
			handler.releaseSeat();
			handler.checkLicense(false);
		});
		
	}
	
	@Override
	public final LicenseStatus getLicenseInfo() {
		// Passes true, unlike initialize and reloadLicense, and does not store the result in
		// licenseState.
		return handler.checkLicense(true);
	}
	
	@Override
	public boolean isLicenseInstalled() {
		// Answers with the handler's isFloatingAllowed result.
		return handler.isFloatingAllowed();
	}
	
	@Override
	public void saveCredentials(String email, String password) throws ActivationException {
		// Forces the provider switch first, then runs on the caller's thread. Any
		// ActivationException from the handler propagates to the caller.
		ensureZentitleProvider();
		handler.rejectFeature(email, password);
	}
	
	@Override
	public String lookupLicenseValue(String key) {
		ensureZentitleProvider();
		return handler.lookupValue(key);
	}
	
	@Override
	public void switchToNoneProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			// The current handler's result decides the switch. Only when it is ok is the seat
			// released, the handler replaced and NONE saved; otherwise the failure is shown and
			// the handler stays unchanged.
			OperationResult result = handler.buildLeaseInfo();
			if (result.isOk()) {
				handler.releaseSeat();
				handler = new DisabledLicenseHandler(this::onLicenseChanged);
				// Save the no license type in the settings - this will allow resuming without license after restart
				LicenseManager2.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.NONE));
				// reloadLicense starts yet another background thread.
				reloadLicense();
			} else {
				dialog.showFailure(result.getMessage());
			}
		});
	}
	
	@Override
	public void resetProvider() {
		// Unlike switchToNoneProvider, this switches to the disabled handler unconditionally,
		// without asking the current handler first.
		runInBackground(() -> {
			dialog.showProgress();
			if (handler != null) {
				handler.releaseSeat();
			}
			handler = new DisabledLicenseHandler(this::onLicenseChanged);
			LicenseManager2.getInstance().updatePreferences(p -> p
				  .setLicenseProvider(LicenseType.NONE));
			reloadLicense();
		});
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same instance on every call, so UI code can bind to it once.
		return featureProperties.get(feature);
	}
	
	@Override
	public void initialize() {
		// With licensing disabled, the handler stays null and this manager is never registered.
		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}
		
		// load handler
		if (ConfigKey.LICENSE_KEY.isSet()) {
			handler = new ZentitleProvider(this::onLicenseChanged);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			handler = new FloatingLicenseHandler(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J:
					handler = new FloatingLicenseHandler(this::onLicenseChanged);
					break;
				case ZENTITLE:
					handler = new ZentitleProvider(this::onLicenseChanged);
					break;
				case NONE:
					handler = new DisabledLicenseHandler(this::onLicenseChanged);
					break;
				default:
					// A saved provider value not handled above fails initialization.
					throw new IllegalArgumentException();
			}
		}
		// This check runs synchronously on the caller's thread, and its result becomes the first
		// stored state.
		licenseState = handler.checkLicense(false);
		
		LocalDateTime expiresAt = licenseState.getExpiresAt();
		// The expiry must be strictly in the future and less than 7 days away. An expiry 3 days
		// ahead is true; one already past or 10 days ahead is false.
		boolean isLicenseAboutToExpire = expiresAt != null && expiresAt.isAfter(LocalDateTime.now()) && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
		if (isLicenseAboutToExpire) {
			long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// Shows the reminder at most once per 86,400,000 ms (24 hours). The time is saved only
			// after the dialog is shown.
			if ((now - lastNotification) > (24 * 60 * 60 * 1000)) {
				new LicenseExpiresSoonDialog(licenseState).show();
				LicenseManager2.getInstance().updatePreferences(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}
		// Reached only after a handler was chosen and checked without an exception.
		LicenseManagerHolder.register(this);
	}
	
	/**
	 * Shutdown the API and frees resources (e.g. releases floating licenses)
	 */
	@Override
	public void shutdown() {
		// Pending usage counts are sent and the seat freed before the process exits.
		usageTracker.flush();
		if (handler != null) {
			handler.releaseSeat();
		}
		try {
			// An error from Platform.exit is reported, but System.exit(0) in finally still ends
			// the process with status 0.
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			System.exit(0);
		}
		
	}
	
	/**
	 * Reports usages to limit feature stats (if enabled)
	 */
	@Override
	public void useFeature(LicenseFeature feature) {
		// Usage of a disabled feature is neither forwarded nor counted. The handler must already
		// be set.
		if (!handler.isFeatureEnabled(feature)) {
			return;
		}
		handler.onFeatureChanged(feature);
		usageTracker.recordUsage(feature);
	}
	
	/**
	 * activates the license key
	 */
	@Override
	public void applyLicenseKey(String newKey) {
		// Before the key is even parsed, the handler is switched and the matching provider type is
		// saved to preferences.
		runInBackground(() -> {
			dialog.showProgress();
			ensureZentitleProvider();
			LicenseManager2.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			// A key whose type fromKey cannot determine is rejected.
			LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(newKey);
			if (type == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
			} else {
				switch (type) {
					// Keys of the trial type are rejected with a message and never installed.
					case SOLRIREL3_TRIAL:
						dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
						break;
					case SOLRIREL3_SEAT:
					case SOLRIREL3_FLOATING:
						try {
							// SolriRel3 seat and floating keys are checked with the server first,
							// and the handler then installs the key returned by the server, not
							// the one entered.
							KeyCheckResult result = apiClient.checkKey(newKey);
							if (result.isOk()) {
								try {
									// Feature properties are refreshed only after the handler
									// accepts the key.
									handler.installLicenseKey(result.getLicenseKey());
									updateFeatureProperties(true);
								} catch (KeyActivationException ex) {
									if (ex.isTransientError()) {
										// The error code becomes the retry prompt. Retrying reruns
										// all of applyLicenseKey, including the server check.
										dialog.askRetry("" + ex.getErrorCode(), () -> {
											applyLicenseKey(newKey);
										});
									} else {
										// Every non-transient failure here is reported, unlike in
										// the 4-series branch, which reports only unknown codes.
										ErrorReporter.report(ex);
										dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
									}
								}
							} else {
								switch (result.getProblem()) {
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
									// Any other problem is shown the same way as UNEXPECTED.
									default:
										dialog.showError(Translation.LicenseDialog_unkown_error);
								}
							}
						} catch (LicenseException ex) {
							dialog.askRetry(ex.getRetryMessage(), () -> {
								applyLicenseKey(newKey);
							});
						}
						break;
					case SOLRIREL4_SEAT:
					case SOLRIREL4_FLOATING:
					case SOLRIREL4_OTHER:
						try {
							// 4-series keys are installed directly, without a server check.
							handler.installLicenseKey(newKey);
							updateFeatureProperties(true);
						} catch (KeyActivationException ex) {
							if (ex.isTransientError()) {
								String feedbackKey = null;
								// A feedback key is passed only for SOLRIREL4 seat keys starting
								// with "PRO". Otherwise it is null.
								if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && newKey.startsWith("PRO")) {
									feedbackKey = newKey;
								}
								dialog.askRetryWithKey("" + ex.getErrorCode(), () -> {
									applyLicenseKey(newKey);
								}, feedbackKey);
							} else {
								// Known error codes are shown to the user but not reported.
								if (!KeyActivationException.knownErrorCodes.contains(ex.getErrorCode())) {
									ErrorReporter.report(ex);
								}
								dialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
							}
						}
						break;
				}
			}
		});
	}
	
	@Override
	public void switchToLicenseServer(String newServerUrl) {
		runInBackground(() -> {
			dialog.showProgress();
			LicenseManager2.getInstance().updatePreferences(prefs -> {
				// The new provider and server URL are saved before the handler is replaced.
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(newServerUrl);
			});
			if (handler != null) {
				handler.releaseSeat();
			}
			// The old seat is released first, then the new handler installs an empty key on this
			// thread.
			handler = new FloatingLicenseHandler(this::onLicenseChanged);
			handler.installLicenseKey("");
		});
	}
	
	
	/**
	 * returns the last known state of the license
	 */
	@Override
	public LicenseStatus getLicenseState() {
		// Null before initialize or the first handler callback.
		return licenseState;
	}
	
	// set while the license dialog is being initialized
	private boolean initializing = false;
	
	/**
	 * callback called from license handlers when license state changes
	 */
	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		// Stores the status first so that getLicenseState, read by applyLicenseState, sees it.
		licenseState = status;
		updateFeatureProperties(status != null && status.isValid());
		// A valid status only finishes the dialog if one is being built; otherwise nothing else
		// happens.
		if (status != null && status.isValid()) {
			if (initializing) {
				dialog.onReady();
			}
		} else {
			if (!initializing) {
				// An invalid status outside dialog setup opens a new dialog through
				// applyLicenseState, which then shuts down if the state is still invalid.
				applyLicenseState(status);
			} else {
				// This branch runs when the callback comes while applyLicenseState has the flag
				// set, for example during dialog.setLicense. The checks pick one view in order:
				// unlicensed, expired, an error (retryable before limit before plain), and
				// otherwise no license.
				if (status.isUnlicensed()) {
					dialog.showNoLicense();
				} else if (status.isExpired()) {
					dialog.showExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						dialog.showRetryable(status.getErrorMessage(), status.getRetryAction());
					} else if (status.isLimitReached()) {
						dialog.showLicenseLimit();
					} else {
						dialog.showError(status.getErrorMessage());
					}
				} else {
					dialog.showNoLicense();
				}
			}
		}
	}
	
	/**
	 * When valid, each property takes the handler's answer through isFeatureEnabled; otherwise all
	 * are set to false.
	 */
	private void updateFeatureProperties(boolean valid) {
		if (valid) {
			// update the feature properties
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
		} else {
			// reset when unlicensed
			Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
		}
	}
	
	private void runInBackground(Runnable r) {
		// Each call gets its own new thread, so separate requests have no ordering between them.
		new Thread(r).start();
	}
	
	@Override
	public void refreshLicenseState() {
		// Reopens the dialog with the stored status, which also exits if that status is not valid.
		applyLicenseState(licenseState);
	}
	
	/**
	 * Replaced each time applyLicenseState runs and null before that. The background methods use
	 * whichever dialog was created last.
	 */
	private LicenseDialog dialog;
	
	@Override
	public void applyLicenseState(LicenseStatus status) {
		// displays the license state in a new licensing dialog
		Platform.runLater(() -> {
			// The flag covers only dialog creation and setLicense, so callbacks in that window
			// update this dialog instead of opening another.
			initializing = true;
			dialog = new LicenseDialog();
			dialog.setLicense(status);
			initializing = false;
			// Reads the stored state, not the status parameter. If a handler reports a valid state
			// during setLicense, the application keeps running even though an invalid status was
			// passed in.
			if (!getLicenseState().isValid()) {
				// Kill the application if the license is not valid
				shutdown();
			}
		});
	}
	
	/**
	 * track the usage of all features - until periodically reported to license
	 * server (or application shuts down)
	 */
	private class UsageTracker {
		
		/**
		 * Time of the last flush, which starts the one-hour reporting window.
		 */
		private long timestamp = System.currentTimeMillis();
		// feature usage
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();
		
		/**
		 * records a feature usage occurred
		 */
		public void recordUsage(LicenseFeature feature) {
			// A counter is created on a feature's first use. The flush check runs only when a
			// usage is recorded, after more than 3,600,000 ms (one hour) since the last flush.
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// reports usage at minimum every hour (if the application is not shutdown)
			if ((System.currentTimeMillis() - timestamp) > (60l * 60 * 1000)) {
				flush();
			}
		}
		
		/**
		 * synchronizes feature usage counter with license server
		 */
		public void flush() {
			
			String data = "-----BEGIN CERTIFICATE-----\n"
				  + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
				  + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
				  + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
				  + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
				  + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
				  + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
				  + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
				  + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
				  + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
				  + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
				  + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
				  + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
				  + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
				  + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
				  + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
				  + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
				  + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
				  + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
				  + "-----END CERTIFICATE-----\n";
			
			if (data.length() > 15) {
				try {
					// A failed report is ignored, but finally still clears the counts and restarts
					// the window, so counts from a failed report are dropped.
					apiClient.reportUsage(usageCounts);
				} catch (LicenseException ex) {
					// as this is periodically executed, this can be ignored
				} finally {
					this.usageCounts.clear();
					this.timestamp = System.currentTimeMillis();
				}
			}
		}
		
	}
	
}
