/*
 * Manages the licensing state of a JavaFX application. At startup it picks a license backend (the
 * provider) from configuration keys or stored preferences, and it keeps one boolean property per
 * feature in step with that backend's status. Server requests run on new background threads, and
 * their outcomes go to a license dialog. Each provider is built with handleLicenseState as its
 * callback, which stores the status, refreshes the feature properties and opens or updates the
 * dialog. Feature usage is counted and sent to the server hourly and at shutdown.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.app.settings.PreferenceStore;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.core.ActivationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements RecordRegistry  {
	
	/**
	 * Used for every server call in this class, including the usage reports sent by UsageTracker.
	 */
	private RemoteApiClient apiClient = new RemoteApiClient();
	/**
	 * Null until initialize, ensureProvider, a reset or useLicenseServer assigns it. Whenever it
	 * is replaced, the old instance's cache is cleared first.
	 */
	private ModelHost provider;
	/**
	 * The constructor fills this with one property per enum constant, so featureProperty returns a
	 * non-null property for any LicenseFeature. Only updateFeatures changes their values.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize from createLink(false), and afterwards by each handleLicenseState
	 * callback.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values()) {
			featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false instead of throwing when no provider was created, for example when
		// licensing is disabled.
		return provider != null && provider.containsElement(feature);
	}
	
	@Override
	final public void activateLicenseKey(String key){
		// An ok response carries a key that goes on to applyLicenseKey, which starts its own
		// thread. The retry action calls this method again with the same key, so each retry is a
		// fresh request.
		runAsync(() -> {
			try {
				dialog.beginRequest();
				LicenseResponse response = apiClient.requestSession(key, AppEnvironment.get().getApiKey());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showInfo(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> activateLicenseKey(key));
			}
		});
	}
	
	@Override
	final public void registerLicenseKey(String key){
		
		runAsync(() -> {
			try {
				dialog.beginRequest();
				LicenseResponse response = apiClient.requestStatus(key, AppEnvironment.get().getApiKey());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showNotice(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> registerLicenseKey(key));
			}
		});
	}
	
	@Override
	final public void loginWithEmail(String email){
		runAsync(() -> {
			try {
				dialog.beginRequest();
				// Reads the current license's email, so initialize must already have set
				// currentLicense.
				LicenseStatus status = getCurrentLicense();
				ActivationResponse response = apiClient.fetchModelConfig(
						status.getEmail(), 
						email, 
						AppEnvironment.get().getApiKey());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showEmailMessage(
							response.getEmail(),
							Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> loginWithEmail(email));
			}
		});
	}
	
	@Override
	final public void resetLicense(){
		runAsync(() -> {
			try {
				dialog.beginRequest();
				LicenseStatus status = getCurrentLicense();
				// There are three outcomes: a finished reset applies the returned key, a reset
				// needing confirmation shows the email with no message, and anything else is shown
				// as an error.
				ResetResponse reset = apiClient.fetchLicense(status.getEmail(), AppEnvironment.get().getApiKey());
				if (reset.isResetDone()) {
					applyLicenseKey(reset.getLicenseKey());
				} else if (reset.isConfirmReset()) {
					dialog.showEmailMessage(reset.getEmail(), (LocalizedMessage)null);
				} else {
					dialog.showError(Messages.UNTRANSLATED(reset.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> resetLicense());
			}
		});
	}
	
	@Override
	final public void verifyLicense(UserRequest request){
		runAsync(() -> {
			try {
				dialog.beginRequest();
				UserResponse response = apiClient.registerUser(request, AppEnvironment.get().getApiKey());
				if (response.isOk()) {
					// An ok response may carry no key. In that case the dialog only gets a null
					// message.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showInfo(null);
					}
				} else {
					dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> verifyLicense(request));
			}
		});
	}
	
	@Override
	final public void checkLicense(UserRequest request){
		runAsync(() -> {
			try {
				dialog.beginRequest();
				UserResponse response = apiClient.updateUser(request, AppEnvironment.get().getApiKey());
				if (response.isOk()) {
					// Same rule as verifyLicense: no key in an ok response means a notice with a
					// null message.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showNotice(null);
					}
				} else {
					dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				dialog.showRetry(e.getDetail(), () -> checkLicense(request));
			}
		});
	}
	
	private void ensureProvider() {
		// Any backend other than L4jProvider, including null, is replaced by a new L4jProvider. An
		// existing L4jProvider is kept with its state. This means storeCredentials and
		// getProviderValue switch the backend as a side effect.
		if (!(provider instanceof L4jProvider)) {
			if (provider != null) {
				provider.clearCache();
			}
			provider = new L4jProvider(this::handleLicenseState);
		}
	}
	
	@Override
	final public void refreshLicense(){
		runAsync(() -> {
			dialog.beginRequest();
			provider.clearCache();
			// Asks for a fresh status with createLink(false), as initialize does. getLicense
			// passes true instead.
			provider.createLink(false);
		});
	}
	
	@Override
	final public LicenseStatus getLicense() {
		return provider.createLink(true);
	}
	
	@Override
	public boolean isLicensed() {
		return provider.isReady();
	}
	
	@Override
	public void storeCredentials(String login, String password) throws CredentialException {
		ensureProvider();
		provider.registerAlias(login, password);
	}
	
	@Override
	public String getProviderValue(String key) {
		ensureProvider();
		return provider.resolveName(key);
	}
	
	@Override
	public void resetToDefaultProvider() {
		runAsync(() -> {
			dialog.beginRequest();
			// The switch happens only if getServerSession succeeds. Otherwise the failure message
			// is shown and the current provider stays in place.
			OperationResult result = provider.getServerSession();
			if (result.isOk()) {
				provider.clearCache();
				provider = new ApiException(LicenseManager.this::handleLicenseState);
				PreferenceStore.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.NONE));
				// refreshLicense starts yet another thread, so the refresh runs after this task
				// has set the new provider.
				refreshLicense();
			} else {
				dialog.showFailure(result.getMessage());
			}
		});
	}
	
	@Override
	public void resetProvider() {
		// Unlike resetToDefaultProvider, this switches to the ApiException backend without asking
		// the server first.
		runAsync(() -> {
			dialog.beginRequest();
			if (provider != null) {
				provider.clearCache();
			}
			provider = new ApiException(LicenseManager.this::handleLicenseState);
			PreferenceStore.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.NONE));
			refreshLicense();
		});
	}
	
	@Override
	final public BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}
	
	@Override
	public void initialize(){
		// With licensing disabled, provider stays null and the rest of initialize is skipped,
		// including NetworkException.register.
		if (!AppEnvironment.get().isLicensingEnabled()) {
			return;
		}
		// Precedence is the LICENSE_KEY setting, then LICENSE_SERVER, then the stored preference.
		// Preference L4J maps to FloatingLicenseChecker and ZENTITLE maps to L4jProvider, which
		// matches what useLicenseServer and applyLicenseKey store. Any other value throws.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new L4jProvider(this::handleLicenseState);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::handleLicenseState);
		} else {
			LicensePreferences prefs = PreferenceStore.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J : provider = new FloatingLicenseChecker(this::handleLicenseState); break;
				case ZENTITLE : provider = new L4jProvider(this::handleLicenseState); break;
				case NONE : provider = new ApiException(this::handleLicenseState); break;
				default : throw new IllegalArgumentException();
			}
		}
		this.currentLicense = provider.createLink(false);
		LocalDateTime time = this.currentLicense.getExpiryDate();
		// True only for an expiry strictly within the next seven days. For example, an expiry
		// three days ahead gives true, while ten days ahead, an expiry already past, or no date
		// gives false.
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotification = PreferenceStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24*60*60*1000 = 86,400,000 ms, so the warning appears at most once per day. If the
			// last notice was 20 hours ago (72,000,000 ms), nothing is shown. The timestamp is
			// saved only after the dialog is shown.
			if (now - lastNotification > 24*60*60*1000) {
				var dialog = new LicenseExpiresSoonDialog(this.currentLicense);
				dialog.show();
				PreferenceStore.getInstance().updatePreferences(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}
		NetworkException.register(this);
	}
	
	@Override
	public void shutdown(){
		// Usage is flushed before the provider's cache is cleared. System.exit(0) sits in finally,
		// so the process ends even when Platform.exit throws, after that error has been reported.
		usageTracker.flush();
		if (provider != null) {
			provider.clearCache();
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
	public void consumeFeature(LicenseFeature feature){
		// A feature the provider does not contain is neither consumed nor counted.
		if (!provider.containsElement(feature)) {
			return;
		}
		provider.addElement(feature);
		usageTracker.recordUsage(feature);
	}
	
	@Override
	public void applyLicenseKey(String licenseKey){
		runAsync(() -> {
			dialog.beginRequest();
			ensureProvider();
			// The ZENTITLE preference is stored before the key is checked, so it is kept even when
			// the key turns out to be invalid.
			PreferenceStore.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
			// fromKey returns null for a key matching no known type, and that ends the task with
			// an error.
			if (keyType == null) {
				dialog.showError(Messages.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
				case SOLRIREL3_TRIAL :
					dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_SEAT :
				case SOLRIREL3_FLOATING :
					try {
						// Keys of the SOLRIREL3_SEAT and SOLRIREL3_FLOATING types go through
						// fetchModelType first. Activation then uses the key from that result, not
						// the one entered.
						KeyCheckResult keyCheck = apiClient.fetchModelType(licenseKey);
						if (!keyCheck.isOk()) {
							switch (keyCheck.getProblem()) {
								case KEY_EXPIRED : 
									dialog.showKeyExpired(); 
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE : 
									dialog.showMigrationNotPossible(); 
									break;
								case KEY_UNKNOWN : 
									dialog.showError(Messages.LicenseDialog_invalid_license_key); 
									break;
								case UNEXPECTED : 
								default : 
									dialog.showError(Messages.LicenseDialog_unkown_error);
									break;
							}
							// Leaves the key-type switch once the problem has been shown, so no
							// activation is attempted.
							break;
						}
						try {
							provider.activateKey(keyCheck.getLicenseKey());
							updateFeatures(true);
						} catch (ActivationException e) {
							// A transient error offers a retry that reruns the whole of
							// applyLicenseKey. Any other error is reported and its message shown.
							if (e.isTransientError()) {
								dialog.showRetry(e.getErrorCode()+"", () -> applyLicenseKey(licenseKey));
							} else {
								ErrorReporter.report(e);
								dialog.showError(Messages.UNTRANSLATED(e.getMessage()));
							}
						}
					} catch (LicenseException e) {
						dialog.showRetry(e.getDetail(), () -> applyLicenseKey(licenseKey));
					}
					break;
				case SOLRIREL4_SEAT :
				case SOLRIREL4_FLOATING :
				case SOLRIREL4_OTHER :
					try {
						// Keys of the three SOLRIREL4 types are handed to the provider unchanged.
						provider.activateKey(licenseKey);
						updateFeatures(true);
					} catch (ActivationException e) {
						if (e.isTransientError()) {
							String proKey = null;
							// Only SOLRIREL4_SEAT keys that start with "PRO" hand the key to the
							// retry dialog; all others pass null.
							if (keyType == LicenseKeyType.SOLRIREL4_SEAT) {
								if (licenseKey.startsWith("PRO")) {
									proKey = licenseKey;
								}
							}
							dialog.showRetry(e.getErrorCode()+"", () -> applyLicenseKey(licenseKey), proKey);
						} else {
							// Error codes listed in knownErrorCodes are not reported, but the
							// message is shown either way.
							if (!ActivationException.knownErrorCodes.contains(e.getErrorCode())) {
								ErrorReporter.report(e);
							}
							dialog.showError(Messages.UNTRANSLATED(e.getMessage()));
						}
					}
					break;
				}
		});
	}
	
	@Override
	public void useLicenseServer(String server){
		runAsync(() -> {
			dialog.beginRequest();
			PreferenceStore.getInstance().updatePreferences(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(server);
			});
			if (provider != null) {
				provider.clearCache();
			}
			provider = new FloatingLicenseChecker(this::handleLicenseState);
			// The server address was stored in preferences just above. No key is passed to the new
			// backend.
			provider.activateKey("");
		});
	}
	
	@Override
	public LicenseStatus getCurrentLicense(){
		return currentLicense;
	}
	
	/**
	 * Set and cleared inside openDialog's FX-thread task, and read by handleLicenseState to decide
	 * between opening and updating the dialog.
	 */
	private boolean dialogOpen = false;
	private LicenseDialog dialog;
	
	/**
	 * Called back by each provider. A valid status enables features as the provider allows and
	 * closes an open dialog. An invalid one clears every feature and then either opens the dialog
	 * or updates its view. The checks run in this order: unlicensed, expired key, error with
	 * details, migration hint, plain error, and unlicensed as the fallback.
	 */
	private void handleLicenseState(LicenseStatus status){
		assert(status != null);
		this.currentLicense = status;
		updateFeatures(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (dialogOpen) {
				dialog.closeDialog();
			}
		} else {
			if (!dialogOpen) {
				openDialog(status);
			} else {
				if (status.isUnlicensed()) {
					dialog.showUnlicensed();
				} else if (status.isKeyExpired()) {
					dialog.showKeyExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.hasErrorDetails()) {
						dialog.showErrorWithDetails(status.getErrorMessage(), status.getErrorDetails());
					} else if (status.isMigrationRequired()) {
						dialog.showMigrationHint();
					} else {
						dialog.showError(status.getErrorMessage());
					}
				} else {
					dialog.showUnlicensed();
				}
			}
		}	
	}
	
	/**
	 * With enabled true, each property takes the provider's answer for its feature. With false,
	 * every property is set to false whatever the provider says.
	 */
	private void updateFeatures(boolean enabled) {
		if (enabled) {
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
	 * Each call starts a new unpooled thread, so the work runs off the JavaFX application thread.
	 */
	private void runAsync(Runnable r) {
		new Thread(r).start();
	}
	
	@Override
	public void reopenDialog() {
		openDialog(currentLicense);
	}
	
	@Override
	public void openDialog(LicenseStatus status) {
		// Runs on the JavaFX thread. After setStatus, if the current license is not valid, the
		// whole application is shut down through shutdown.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.setStatus(status);
			dialogOpen = false;
			if (!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}
	
	/**
	 * Counts feature consumption and sends the totals to the server, then starts a new counting
	 * window.
	 */
	private class UsageTracker {
		
		private long timestamp = System.currentTimeMillis();
		/**
		 * ConcurrentHashMap with AtomicInteger values lets calls from different threads add to one
		 * counter without losing increments.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();
		
		public void recordUsage(LicenseFeature feature){
			usageCounts.computeIfAbsent(feature, (f) -> new AtomicInteger())
				.incrementAndGet();
			// 1*60*60*1000 = 3,600,000 ms. Sending is triggered only by a later recordUsage call,
			// for example one made 61 minutes after the last flush.
			if (System.currentTimeMillis() - timestamp > 1*60*60*1000) {
				flush();
			}
		}

		public void flush(){
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					// A failed report is ignored. The finally block still clears the counts and
					// restarts the window, so counts that were not sent are dropped.
					apiClient.reportUsage(usageCounts);
				} catch (LicenseException e) {
					//ignore
				} finally {
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
		
	}
	

}
