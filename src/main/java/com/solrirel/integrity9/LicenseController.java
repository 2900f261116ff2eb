/*
 * Manages the application's license: it picks a license provider at startup, validates it, and
 * keeps one boolean property per license feature in step with the provider. It also runs
 * activation, reset and provider-switching requests against the license server. Every such request
 * runs on a fresh thread, opens an operation on the shared license dialog and reports its outcome
 * through that dialog. Keys returned by the server funnel into applyLicenseKey, which decides by
 * key type how to install them. Provider status changes come back through onStateChanged, which
 * updates the feature flags and either refreshes the dialog or opens a new one.
 */
package com.solrirel.integrity9;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.license4.Messages.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.SettingKeys;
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
 * Initiates the license validation process when the application starts.
 *
 */
public final class LicenseController implements	RecordRegistry {

	/* Fields */
	private LicenseServerClient licenseServer = new LicenseServerClient();
	/**
	 * Null until initialize assigns it, and stays null when the environment is disabled; the
	 * methods that swap it later release the previous provider first.
	 */
	private FloatingLicenseListener licenseProvider;
	/**
	 * Filled in the constructor with an entry for each LicenseFeature and never re-keyed
	 * afterwards, so lookups by any feature find a property and only its value changes.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and by onStateChanged; it is null before initialize has run.
	 */
	private LicenseStatus currentState;
	private UsageTracker usageTracker = new UsageTracker();

	/* Constructors */

	/**
	 * Creates the controller with one (initially unset) property per license feature.
	 * 
	 */
	public LicenseController() {
		this.featureProperties = new HashMap<>();
		// Properties start false and are only set once updateFeatureFlags runs after a valid state
		// or an installed key.
		for (LicenseFeature feature : LicenseFeature.values()) {
			this.featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	/* Properties */

	/**
	 * Checks if an optional license feature is available with the current license provider.
	 * 
	 * @param feature
	 * @return true if a provider is set and it grants the feature
	 */
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// The null check short-circuits, so with no provider every feature reads as unavailable.
		return (licenseProvider != null && 
				licenseProvider.hasFeature(feature));
	}

	/**
	 * Starts license activation from subscription key.
	 */
	@Override
	public final void activateWithKey(String key) {
		// Runs on a new thread; a successful response hands the key to applyLicenseKey, which
		// starts yet another thread to install it.
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				KeyActivationResponse response = licenseServer.activateKey(key, AppEnvironment.current().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (RetryableException retry) {
				// The retry callback re-runs the whole activation, so the server request is sent
				// again from scratch.
				dialogs.showRetry(retry.getRetryMessage(), () ->  activateWithKey(key));
			}
		});
	}

	@Override
	public final void activateWithFloatingKey(String floatingKey) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				KeyActivationResponse response = licenseServer.activateFloating(floatingKey,
						AppEnvironment.current().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// Same flow as activateWithKey, but a rejected floating key is reported
					// through showNotice instead of showMessage.
					dialogs.showNotice(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (RetryableException retry) {
				dialogs.showRetry(retry.getRetryMessage(), () -> activateWithFloatingKey(floatingKey));
			}
		});
	}

	@Override
	public final void activateWithCredentials(String password) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				// The username comes from the last known state, so this expects initialize or a
				// state callback to have set currentState.
				LicenseStatus status = getCurrentState();
				ActivationResponse response = licenseServer.activateCredentials(status.getUsername(),
						password, AppEnvironment.current().getProductId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialogs.showEmailMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (RetryableException retry) {
				dialogs.showRetry(retry.getRetryMessage(), () -> activateWithCredentials(password));
			}
		});
	}

	@Override
	public final void resetActivation() {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				LicenseStatus status = getCurrentState();
				ResetResponse reset = licenseServer.resetActivation(status.getUsername(),
						AppEnvironment.current().getProductId());
				// Three outcomes: a reset done on the spot installs the returned key, a reset
				// needing confirmation shows the e-mail address with no message, and anything else
				// is an error.
				if (reset.isResetDone()) {
					applyLicenseKey(reset.getLicenseKey());
				} else if (reset.isConfirmReset()) {
					dialogs.showEmailMessage(reset.getEmail(), (LocalizedMessage) null);
				} else {
					dialogs.showError(Translation.UNTRANSLATED(reset.getMessage()));
				}
			} catch (RetryableException retry) {
				dialogs.showRetry(retry.getRetryMessage(), () -> resetActivation());
			}
		});
	}

	@Override
	public final void activateOnline(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				UserResponse result = licenseServer.activate(request, AppEnvironment.current().getProductId());
				if (result.isOk()) {
					// A successful activation may carry no key yet; the dialog is then shown a
					// message with null content instead of installing anything.
					if (result.getLicenseKey() != null) {
						applyLicenseKey(result.getLicenseKey());
					} else {
						dialogs.showMessage(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException retry) {
				dialogs.showRetry(retry.getRetryMessage(), () -> activateOnline(request));
			}
		});
	}

	@Override
	public final void activateOffline(ActivationRequest request) {
		runInBackground(() -> {
			try {
				dialogs.beginOperation();
				// Offline activation submits the request for later processing, so an OK answer
				// without a key ends in a notice rather than an error.
				UserResponse result = licenseServer.submitRequest(request, AppEnvironment.current().getProductId());
				if (result.isOk()) {
					if (result.getLicenseKey() != null) {
						applyLicenseKey(result.getLicenseKey());
					} else {
						dialogs.showNotice(null);
					}
				} else {
					dialogs.showError(Translation.UNTRANSLATED(result.getMessage()));
				}
			} catch (RetryableException retry) {
				dialogs.showRetry(retry.getRetryMessage(), () -> activateOffline(request));
			}
		});
	}

	/**
	 * instanceof is false for null, so a missing provider is created too; a provider already of
	 * this type is kept, which makes repeated calls reuse it.
	 */
	private void ensureProvider() {
		if (!(licenseProvider instanceof ZentitleProvider)) {
			if (licenseProvider != null) {
				licenseProvider.releaseLicense();
			}
			licenseProvider = new ZentitleProvider(this::onStateChanged);
		}
	}
	
	/**
	 * Clears the state of the license provider, e.g. cached license credentials.
	 */
	@Override
	public final void clearProviderState() {
		// The provider is released before validate(false) runs; the status validate returns is
		// discarded here.
		runInBackground(() -> {
			dialogs.beginOperation();
			licenseProvider.releaseLicense();
			licenseProvider.validate(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicenseState() {
		// Validates synchronously on the caller's thread, unlike the background operations above.
		return licenseProvider.validate(true);
	}

	/**
	 * Delegates to the current license provider.
	 * 
	 * @return the provider's answer
	 */
	@Override
	public boolean hasValidLicense() {
		// The answer comes from the provider's isFloatingEnabled.
		return licenseProvider.isFloatingEnabled();
	}

	@Override
	public void registerCredentials(String keyName, String value) throws CredentialException {
		// Switches to the provider that ensureProvider installs before storing, so the value lands
		// on that provider and any other provider is released.
		ensureProvider();
		this.licenseProvider.setValue(keyName, value);
	}

	@Override
	public String resolveLicenseValue(String keyName) {
		ensureProvider();
		return this.licenseProvider.fetchValue(keyName);
	}

	@Override
	public void migrateProvider() {
		runInBackground(() -> {
			dialogs.beginOperation();
			// The provider is only replaced when the release is confirmed; otherwise it stays
			// active and the failure message is shown.
			OperationResult result = licenseProvider.releaseAndRespond();
			if (result.isOk()) {
				licenseProvider.releaseLicense();
				this.licenseProvider = new NoLicenseProvider(this::onStateChanged);
				// Persisting NONE makes a later initialize without configured keys pick the
				// no-license provider.
				LicenseManager2.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				// Starts a further background task, so its validation can run after this thread
				// ends.
				clearProviderState();
			} else {
				dialogs.showFailure(result.getMessage());
			}
		});
	}

	@Override
	public void resetToDefaultProvider() {
		runInBackground(() -> {
			dialogs.beginOperation();
			if (licenseProvider != null) {
				licenseProvider.releaseLicense();
			}
			this.licenseProvider = new NoLicenseProvider(this::onStateChanged);
			LicenseManager2.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			clearProviderState();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same property object on every call, so listeners attached to it see later
		// updates.
		return this.featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With the environment disabled, no provider or state is set up and nothing is registered.
		if (!AppEnvironment.current().isEnabled()) {
			return;
		}

		// Precedence: a configured license key wins, then a configured license server, and only
		// then the stored preference.
		if (SettingKeys.ConfigKey.LICENSE_KEY.isSet()) {
			this.licenseProvider = new ZentitleProvider(this::onStateChanged);
		} else if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseProvider = new LicenseServerProvider(this::onStateChanged);
		} else { // Evaluate preferences
			LicensePreferences prefs = LicenseManager2.instance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				this.licenseProvider = new LicenseServerProvider(this::onStateChanged);
				break;
			case ZENTITLE:
				this.licenseProvider = new ZentitleProvider(this::onStateChanged);
				break;
			case NONE:
				this.licenseProvider = new NoLicenseProvider(this::onStateChanged);
				break;
			default:
				// Reached only for a provider type the switch does not list.
				throw new IllegalArgumentException();
			}
		}

		// Validated synchronously, so the expiry check below sees the fresh status.
		this.currentState = licenseProvider.validate(false);

		final LocalDateTime time = currentState.getExpiresAt();
		// The warning window is the next seven days: a license expiring in three days qualifies,
		// one already expired or expiring in ten does not.
		if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
			long lastNotified = LicenseManager2.instance().getPreferences().getLastLicenseExpiresSoonNotification();
			final long currentTimeMillis = System.currentTimeMillis();
			// 1000*60*60*24 = 86,400,000 ms; if the last warning was 20 hours ago (72,000,000 ms),
			// no dialog appears.
			if (currentTimeMillis - lastNotified > 1000*60*60*24) { // 1 day
				new LicenseExpiresSoonDialog(currentState).show();
				// The timestamp is stored only when the dialog was actually shown.
				LicenseManager2.instance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
			}
		}

		// Registration happens only after a provider exists and the first state is known.
		IndexKey.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage counts are flushed before the provider is released.
		this.usageTracker.flush();
		if (this.licenseProvider != null) {
			this.licenseProvider.releaseLicense();
		}
		try {
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			// In finally, so the process exits whether or not Platform.exit throws; the error is
			// reported first.
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		// Usage is only counted for features the provider grants.
		if (!this.licenseProvider.hasFeature(feature)) {
			return;
		}
		this.licenseProvider.onFeatureReleased(feature);
		this.usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String licenseKey) {
		// Runs on its own thread; the retry callbacks below call this method again, which starts a
		// new thread each time.
		this.runInBackground(() -> {
			dialogs.beginOperation();
			ensureProvider();
			// The preference is written before the key type is checked, so even an unrecognised
			// key changes the stored provider type.
			LicenseManager2.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			final LicenseKeyType type = LicenseKeys.fromKey(licenseKey);
			if (type == null) {
				dialogs.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (type) {
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// Keys of the SOLRIREL3 types are checked with the server first, and the key
					// the server returns is the one installed.
					KeyCheckResult check = licenseServer.checkKey(licenseKey);

					if (!check.isOk()) {
						switch (check.getProblem()) {
						case KEY_EXPIRED:
							dialogs.showKeyExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialogs.showMigrationError();
							break;
						case KEY_UNKNOWN:
							dialogs.showError(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
						default:
							dialogs.showError(Translation.LicenseDialog_unkown_error);
							break;
						}
						// This break leaves the outer switch, so a failed check never reaches the
						// install step.
						break;
					}
					try {
						licenseProvider.onFailure(check.getLicenseKey());
						// Flags are refreshed right after the provider accepts the key.
						updateFeatureFlags(true);

						break;
					} catch (LicenseException exc) {
						if (exc.isTransientError()) {
							// The error code, turned into a string, serves as the retry text.
							dialogs.showRetry(exc.getErrorCode() + "", () -> {
								applyLicenseKey(licenseKey);
							});
						} else {
							ErrorReporter.report(exc);
							dialogs.showError(Translation.UNTRANSLATED(exc.getMessage()));
						}

						break;
					}
				} catch (RetryableException retry) {
					dialogs.showRetry(retry.getRetryMessage(), () -> {
						applyLicenseKey(licenseKey);
					});
				}
				break;
			case SOLRIREL3_TRIAL:
				dialogs.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					this.licenseProvider.onFailure(licenseKey);
					updateFeatureFlags(true);

				} catch (LicenseException exc) {
					if (exc.isTransientError()) {
						String proKey = null;
						// Only a seat key of the SOLRIREL4_SEAT type starting with "PRO" is passed
						// to the retry dialog; every other key passes null.
						if (type == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
							proKey = licenseKey;
						}
						dialogs.showRetry(exc.getErrorCode() + "", () -> {
							applyLicenseKey(licenseKey);
						}, proKey);
					} else {
						// Error codes in the known list are shown to the user without being
						// reported.
						if (!LicenseException.knownErrorCodes.contains(exc.getErrorCode())) {
							ErrorReporter.report(exc);
						}
						dialogs.showError(Translation.UNTRANSLATED(exc.getMessage()));
					}
				}
				break;
			default:
				break;
			}
		});
	}

	@Override
	public void activateWithLicenseServer(String licenseServer) {
		runInBackground(() -> {
			dialogs.beginOperation();
			// Both settings are persisted before the old provider is released and the
			// license-server provider takes over.
			LicenseManager2.instance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(licenseServer);
			});
			if (licenseProvider != null) {
				licenseProvider.releaseLicense();
			}
			this.licenseProvider = new LicenseServerProvider(this::onStateChanged);
			this.licenseProvider.onFailure("");
		});
	}

	@Override
	public LicenseStatus getCurrentState() {
		return currentState;
	}
	
	/** Flag set while the license dialog is being created and populated */
	private boolean initializing = false;
	private LicenseDialog dialogs;

	/** Callback that handles state updates */
	private void onStateChanged(LicenseStatus state) {
		// Called by providers with each new status; currentState is updated before any dialog
		// reaction so the dialog code reads the new value.
		assert(state != null);
		this.currentState = state;
		updateFeatureFlags(state != null && state.isValid());
		// If license is valid
		if (state != null && state.isValid()) {
			// initializing is true only inside openLicenseDialog's FX task, between creating the
			// dialog and setting its status, so callbacks arriving then update that dialog instead
			// of opening another.
			if (this.initializing) {
				dialogs.showAlreadyLicensed();
			}
		} 
		// Dialog not being set up: open it
		else if (!this.initializing) {
			// An invalid state outside dialog setup opens a fresh dialog, which shuts the
			// application down if the state is still invalid afterwards.
			openLicenseDialog(state);
		}
		// Failure while initializing
		else {
			// Checked in order: unlicensed, expired, then error message (retryable, blocked,
			// other); an invalid state with none of these falls back to showing no license.
			if (state.isUnlicensed()) {
				dialogs.showNoLicense();
			} else if (state.isExpired()) {
				dialogs.showKeyExpired();
			} else if (state.getErrorMessage() != null) {
				if (state.isRetryable()) {
					dialogs.showRetry(state.getErrorMessage(), state.getRetryAction());
				} else if (state.isBlocked()) {
					dialogs.showLicenseBlocked();
				} else {
					dialogs.showError(state.getErrorMessage());
				}
			} else {
				dialogs.showNoLicense();
			}
		}
	}

	/**
	 * Sets every feature property from the provider, or clears all of them.
	 * 
	 * @param enabled
	 */
	private void updateFeatureFlags(boolean enabled) {
		// When enabled, each property takes the provider's answer for its feature; otherwise every
		// property is cleared.
		if (enabled) {
			Arrays.stream(LicenseFeature.values()).forEach(feat -> 
					this.featureProperties.get(feat).set(this.isFeatureEnabled(feat)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feat -> 
			this.featureProperties.get(feat).set(false));
		}
	}

	/**
	 * Runs the given task on a new thread.
	 * 
	 * @param r
	 */
	private void runInBackground(Runnable r) {
		// A plain new thread per task with no queue, so several operations can run at once.
		new Thread(r).start();
	}

	/**
	 * Opens the license dialog
	 */
	@Override
	public void showLicenseDialog() {
		this.openLicenseDialog(this.currentState);
	}

	/**
	 * Creates and displays the license dialog; shuts down if the license is still invalid afterwards.
	 * 
	 * @param state the license status shown in the dialog
	 */
	@Override
	public void openLicenseDialog(LicenseStatus state) {
		
		// Runs on the FX application thread, which the dialog code needs.
		Platform.runLater(() -> {
			initializing = true;
			dialogs = new LicenseDialog();
			dialogs.setStatus(state);
			initializing = false;
			// Checks currentState, not the state argument, so a valid status that arrived while
			// the dialog was set up keeps the application running.
			if (!getCurrentState().isValid()) {
				this.shutdown();
			}
		});
	}

	/**
	 * Tracks feature usage
	 *
	 */
	private class UsageTracker {
		
		/**
		 * Start of the current counting window, reset after each flush attempt.
		 */
		private long timestamp = System.currentTimeMillis();
		/**
		 * Concurrent map and atomic counters, since recordUsage can be called from several
		 * threads.
		 */
		private Map<LicenseFeature,AtomicInteger> usageCounts = new ConcurrentHashMap<>();
		
		public void recordUsage(LicenseFeature feature) {
			this.usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// Submit current counts once per hour
			if ((System.currentTimeMillis() - this.timestamp) > 1000*60*60) {
				this.flush();
			}
		}
		
		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					// On a retryable failure the counts are dropped rather than resubmitted.
					licenseServer.submitUsage(this.usageCounts);
				} catch (RetryableException retry) {
					// No retry for now
					return;
				} finally { // Counts are reset even if the submission failed
					// In finally, so the counts are cleared and the window restarts even when the
					// return above ends the method.
					this.usageCounts.clear();
					this.timestamp = System.currentTimeMillis();					
				}
			}
		}
	}

}
