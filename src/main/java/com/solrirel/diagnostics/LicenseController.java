/*
 * Coordinates licensing for a JavaFX application. It chooses a license provider at startup,
 * validates the license, and keeps one observable boolean per feature in step with what that
 * provider allows. Activation, reset and key-entry requests each run on a new background thread
 * and call the server through a LicenseClient. Each request ends either in applyLicenseKey, which
 * stores a key with the provider, or in a message on the current LicenseDialog. Providers report
 * results through the onLicenseLoaded callback, which updates currentLicense and the feature
 * properties and opens a dialog when the license is not valid. applyLicense shows that dialog on
 * the FX thread and shuts the application down if the license is still invalid afterwards.
 */
package com.solrirel.diagnostics;

import static com.solrirel.license4.Messages.Translation.UNTRANSLATED;
import static com.solrirel.errors.ErrorReporter.report;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.ConfigurationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseController implements RecordRegistry {
	/**
	 * One client is shared by every server call in this class, including the usage reports sent by
	 * the tracker.
	 */
	private LicenseClient client = new LicenseClient();
	/**
	 * Stays null if initialize returns early because licensing is disabled. refreshLicenseState,
	 * isOnline, fetchLicenseStatus and recordFeatureUse dereference it without a check, so they
	 * need initialize to have set it.
	 */
	private LicenseProvider provider;
	/**
	 * Filled once in the constructor and never changed structurally, so a feature always maps to
	 * the same property object and UI bindings to it stay attached.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Null until initialize runs; afterwards every onLicenseLoaded callback replaces it.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	/**
	 * Records usage of any feature in a thread-safe way and sends usage data to the
	 * server. The interval of sending batched usage data is set automatically and
	 * users don't have to keep track of it
	 *
	 */
	private class UsageTracker {
		/**
		 * Time of the last flush, or of construction; recordUsage compares it with the clock to
		 * decide when a batch is due.
		 */
		private long timestamp;
		/**
		 * ConcurrentHashMap with AtomicInteger values lets several threads count the same feature
		 * without losing increments.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts;

		private UsageTracker() {
			timestamp = System.currentTimeMillis();
			usageCounts = new ConcurrentHashMap<>();
		}

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent creates the counter atomically on first use, so two threads
			// recording a new feature at once share one counter.
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();

			// The use is counted before this check, so the use that crosses the hour goes into the
			// batch. Example: last flush at 10:00 and a use at 11:01 gives 61 minutes, over the
			// one-hour limit, so that use and all earlier ones are sent.
			if (System.currentTimeMillis() - timestamp > TimeUnit.HOURS.toMillis(1)) {
				flush();
			}
		}

		public void flush() {
		    final String certificate ="-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
		    
		    if(certificate.length()>15){
		        try {
                    client.reportUsage(usageCounts);
                } catch (ServerException e) {
                    // usage data is dropped if it can't be sent
                } finally {
                    // Counts are cleared and the timer restarted whether or not the report
                    // succeeded, so a failed batch is never resent and the next batch is due one
                    // hour from now.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
		    }
        }
	}

	public LicenseController() {
		// Every property starts false and changes only when updateFeatureStates runs.
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Reports false while no provider exists, for example when licensing is disabled.
		return provider!=null && provider.isFeatureAllowed(feature);
	}

	/**
	 * Applies the given activation key.
	 * 
	 * @param activationKey the key to apply to the current installation
	 */
	@Override
	public final void activateLicense(String activationKey) {
		// beginOperation and all later messages go to the dialog field, which only applyLicense
		// assigns, so these operations expect a dialog created there.
		runInBackground(() -> {
			LicenseResponse response;
			try {
				dialog.beginOperation();
				response = client.activateKey(activationKey, AppEnvironment.getInstance().getMachineId());
				if (response.isOk())
					applyLicenseKey(response.getLicenseKey());
				else {
					dialog.showMessage(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException ex) {
				// Retrying calls the public method again, which starts a fresh background thread
				// with the same key.
				dialog.showErrorWithRetry(ex.getDisplayMessage(), () -> activateLicense(activationKey));
			}
		});
	}

	/**
	 * Finds the activation key that belongs to the given user account on the server
	 * and applies it to the current installation. If this is unsuccessful, shows an
	 * additional error message.
	 * 
	 * @param accountName the user account to use for activation
	 */
	@Override
	public final void activateWithCredentials(String accountName) {
		runInBackground(() -> {
			LicenseResponse response;
			try {
				dialog.beginOperation();
				response = client.activateAccount(accountName, AppEnvironment.getInstance().getMachineId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// A refusal here appears as a warning, whereas activateLicense shows a plain
					// message.
					dialog.showWarning(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException e) {
				dialog.showErrorWithRetry(e.getDisplayMessage(), () -> activateWithCredentials(accountName));
			}
		});
	}

	/**
	 * Retrieves a license key from the server by specifying the current key and
	 * email address registered with the server.
	 * 
	 * @param email to retrieve the key with
	 */
	@Override
	public final void requestLicenseByEmail(String email) {
		runInBackground(() -> {
			ActivationResponse response;
			try {
				dialog.beginOperation();
				LicenseStatus licStatus = getCurrentLicense();
				// The current license key is sent along with the email, so getCurrentLicense must
				// already hold a status.
				response = client.requestByEmail(licStatus.getLicenseKey(), email,
						AppEnvironment.getInstance().getMachineId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// On refusal the dialog also receives the email address from the response.
					dialog.showEmailMessage(response.getEmail(), UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException ex) {
				dialog.showErrorWithRetry(ex.getDisplayMessage(), () -> requestLicenseByEmail(email));
			}
		});
	}

	/**
	 * Resets the user account associated with the current installation. The
	 * response is either a new key, which is applied, or a "key sent by email"
	 * message.
	 */
	@Override
	public final void resetLicenseAccount() {
		runInBackground(() -> {
			ResetResponse response;
			try {
				dialog.beginOperation();
				LicenseStatus licStatus = getCurrentLicense();
				response = client.resetLicense(licStatus.getLicenseKey(),
						AppEnvironment.getInstance().getMachineId());
				// Three outcomes: a finished reset carries a new key, which is applied; a reset
				// awaiting confirmation shows the returned email address with no message; anything
				// else is shown as an error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showEmailMessage(response.getEmail(), null);
				} else {
					dialog.showError(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException ex) {
				dialog.showErrorWithRetry(ex.getDisplayMessage(), () -> resetLicenseAccount());
			}
		});
	}

	/**
	 * Sends the given user request to the server. If successful, the license key
	 * of the returned user is applied, otherwise an error message is shown.
	 * 
	 * @param userRequest the request to send
	 */
	@Override
	public final void activateWithRequest(ActivationRequest userRequest) {
		runInBackground(() -> {
			UserResponse response;
			try {
				dialog.beginOperation();
				response = client.sendRequest(userRequest, AppEnvironment.getInstance().getMachineId());
				if (response.isOk()) {
					// A successful response may carry no key; then a message with null text is
					// shown instead of applying anything.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showMessage(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException ex) {
				dialog.showErrorWithRetry(ex.getDisplayMessage(), () -> activateWithRequest(userRequest));
			}
		});
	}

	/**
	 * Like {@link #activateWithRequest(ActivationRequest)}, but sends the request
	 * with the client's retrying variant and shows a warning if no key is returned.
	 * 
	 * @param userRequest the request to send
	 */
	@Override
	public final void activateWithRequestAsync(ActivationRequest userRequest) {
		runInBackground(() -> {
			UserResponse response;
			try {
				dialog.beginOperation();
				// Differs from activateWithRequest only in using sendRequestRetry and in showing a
				// null warning when no key comes back.
				response = client.sendRequestRetry(userRequest, AppEnvironment.getInstance().getMachineId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showWarning(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(response.getMessage()));
				};
			} catch (ServerException ex) {
				dialog.showErrorWithRetry(ex.getDisplayMessage(), () -> activateWithRequestAsync(userRequest));
			}
		});
	}

	private void ensureProvider() {
		// An existing provider of exactly this type is kept. Any other provider is closed and
		// replaced, including the ones used for a license server or for no licensing; when
		// provider is null, one is only created.
		if(!(provider instanceof ZentitleProvider)) {
			if(provider!=null)
				provider.close();
			provider = new ZentitleProvider(this::onLicenseLoaded);
		}
	}

	@Override
	public final void refreshLicenseState() {
		runInBackground(() -> {
			dialog.beginOperation();
			// The provider is closed before it validates again; the status that validate returns
			// is discarded here.
			provider.close();
			provider.validate(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicenseStatus() {
		// Unlike refreshLicenseState, validates on the caller's thread, passes true, and returns
		// the status directly.
		return provider.validate(true);
	}

	@Override
	public boolean isOnline() {
		return provider.isAvailable();
	}
	
	@Override
	public void configureProvider(String key, String value) throws ConfigurationException {
		// Configuring first switches to the provider type ensureProvider creates, so this call
		// also replaces a server or no-licensing provider.
		ensureProvider();
		provider.configure(key,value);
	}
	
	
	@Override
	public String getLicenseInfo(String key) {
		ensureProvider();
		return provider.getLicenseInfo(key);
	}

	@Override
	public void disableLicenseProvider() {
		runInBackground(() -> {
			dialog.beginOperation();
			// Only a successful release replaces the provider with a ResultConsumerAdapter and
			// persists NONE; on failure the current provider is kept and the result's message is
			// shown.
			OperationResult result = provider.release();
			
			if(result.isOk()) {
				provider.close();
				provider = new ResultConsumerAdapter(this::onLicenseLoaded);
				LicenseManager2.getInstance().updatePreferences(p->{
					p.setLicenseProvider(LicenseType.NONE);
				});
				// refreshLicenseState starts another thread that validates the newly installed
				// provider.
				refreshLicenseState();
			} else {
				dialog.showFailure(result.getMessage());
			}
		});
	}
	
	@Override
	public void resetLicenseProviderToNone() {
		// Unlike disableLicenseProvider, nothing is released on the old provider, and the switch
		// to NONE happens unconditionally.
		runInBackground(()->{
			dialog.beginOperation();
			if(provider!=null) {
				provider.close();
			}
			provider = new ResultConsumerAdapter(this::onLicenseLoaded);
			LicenseManager2.getInstance().updatePreferences(p->{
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
		// With licensing disabled nothing is set up: provider and currentLicense stay null and
		// registration is skipped.
		if(!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}

		// A configured license key takes precedence over a configured license server. Only when
		// neither is set does the saved preference choose the provider, and an unexpected
		// preference value throws IllegalArgumentException.
		if(ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseLoaded);
		} else if(ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::onLicenseLoaded);
		} else {
			final LicensePreferences preferences = LicenseManager2.getInstance().getPreferences();
			switch(preferences.getLicenseProvider()){
			case L4J:{
				provider = new FloatingLicenseChecker(this::onLicenseLoaded);
				break;}
			case NONE:{
				provider = new ResultConsumerAdapter(this::onLicenseLoaded);
				break;
			}
			case ZENTITLE:{
				provider = new ZentitleProvider(this::onLicenseLoaded);
				break;}
			default:
				throw new IllegalArgumentException();
			}
		}
		// Validation runs on the calling thread, so currentLicense holds a status before the
		// expiry check reads it.
		currentLicense = provider.validate(false);

		// notify the user at most once a day if the license expires within seven days
		LocalDateTime ld = currentLicense.getExpiryDate();
		// Only expiry dates strictly between now and seven days from now count; a null or past
		// date does not. Example: expiry in three days qualifies, expiry yesterday does not.
		boolean isExpiringSoon =ld!=null && (ld.isAfter(LocalDateTime.now())
		    && ld.isBefore(LocalDateTime.now().plusDays(7)));
		if(isExpiringSoon) {
			long notified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// 24*60*60*1000 is 86,400,000 ms, one day. Example: a last notice 30 hours ago passes
			// and the dialog is shown, while one 10 hours ago is skipped. The new time is saved
			// only after showing.
			if(now-notified>24*60*60*1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				
				LicenseManager2.getInstance()
				.updatePreferences(o->o.setLastLicenseExpiresSoonNotification(now));
			}
		}
		// Registration is skipped by both the early return and the IllegalArgumentException above.
		ClassAnchor.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage counts are sent before the provider is closed and the platform exits.
		usageTracker.flush();
		if(provider!=null) {
			provider.close();
		}
		try {
			Platform.exit();
		} catch(Throwable t) {
			// A failure in Platform.exit is reported but cannot prevent the exit in the finally
			// block.
			report(t);
		} finally {
			// always terminate the JVM, even if other threads are still running
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		// Uses of a feature the provider disallows are neither passed to the provider nor counted.
		if(!provider.isFeatureAllowed(feature)) {
			return;
		}
		provider.onFeatureChecked(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInBackground(()->{
			dialog.beginOperation();
			// The provider is set up and its type persisted before the key is examined, so the
			// preference changes even when the key is rejected below.
			ensureProvider();
			LicenseManager2.getInstance().updatePreferences(p->{
				p.setLicenseProvider(LicenseType.ZENTITLE);
			});

			// fromKey returning null ends the attempt with an invalid-key message before any
			// server call.
			LicenseKeyType keyType = LicenseKeys.fromKey(key);

			if (keyType == null) {
				dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
				return;
			}

			switch (keyType) {
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING: {
				// Apply SolriRel3 keys
				KeyCheckResult checkResult;
				try {
					// SolriRel3 keys are checked with the server, and the key stored is the one
					// the server returns rather than the one entered.
					checkResult = client.checkKey(key);
					if (!checkResult.isOk()) {
						// Each known problem has its own message; UNEXPECTED and any other value
						// share the unknown-error text. Returning skips storing the key.
						switch (checkResult.getProblem()) {
						case KEY_EXPIRED:
							dialog.showKeyExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationError();
							break;
						case KEY_UNKNOWN:
							dialog.showError(Messages.Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
							break;
						default:
							dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
							break;
						}
						return;
					}
					try {
						provider.storeLicenseKey(checkResult.getLicenseKey());
						// Feature properties are recomputed from the provider only after it
						// accepts the key.
						updateFeatureStates(true);
					} catch (LicenseException ex) {
						if (ex.isTransientError()) {
							// Transient failures offer a retry, using the numeric error code as
							// the text; other failures are reported and show the exception
							// message.
							dialog.showErrorWithRetry("" + ex.getErrorCode(),
									() -> applyLicenseKey(key));
						} else {
							report(ex);
							dialog.showError(UNTRANSLATED(ex.getMessage()));
						}
					}
				} catch (ServerException se) {
					// A server failure during the check offers to rerun the whole key application.
					dialog.showErrorWithRetry(se.getDisplayMessage(),
							() -> applyLicenseKey(key));
					return;
				}
				break;
			}
			case SOLRIREL3_TRIAL: {
				// SolriRel3 trial keys are rejected
				dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				return;
			}
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_SEAT:
			case SOLRIREL4_OTHER: {
				// Apply SolriRel4 keys
				try {
					provider.storeLicenseKey(key);
					updateFeatureStates(true);
				} catch (LicenseException ex) {
					if (ex.isTransientError()) {
						String proKey = null;
						// Example: a SOLRIREL4_SEAT key starting with "PRO" is passed to the retry
						// dialog as its third argument; any other type or prefix passes null.
						if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							// seat keys starting with PRO are passed on to the retry dialog
							proKey = key;
						}
						dialog.showErrorWithRetry("" + ex.getErrorCode(),
								() -> applyLicenseKey(key), proKey);
					} else {
						// only unknown error codes are reported
						if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
							report(ex);
						}

						dialog.showError(UNTRANSLATED(ex.getMessage()));
					}
				}
				break;
			}
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runInBackground(() -> {
			dialog.beginOperation();
			// The server address and provider type are persisted before the provider is replaced.
			LicenseManager2.getInstance().updatePreferences(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (provider != null) {
				provider.close();
			}
			provider = new FloatingLicenseChecker(this::onLicenseLoaded);
			provider.storeLicenseKey("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * True only while applyLicense, on the FX thread, creates the dialog and runs showStatus.
	 * onLicenseLoaded uses it to send results into that dialog instead of opening another.
	 */
	private boolean dialogOpening = false;
	/**
	 * Replaced on each applyLicense; background operations report to whichever dialog is current
	 * when they run.
	 */
	private LicenseDialog dialog;
	
	private void onLicenseLoaded(LicenseStatus status) {
		assert status!=null;
		this.currentLicense = status;
		// An invalid status switches every feature property off; a valid one recomputes each
		// property from the provider.
		updateFeatureStates(status!=null && status.isValid());

		if(status!=null && status.isValid()) {
			if(dialogOpening) {
				dialog.showLicenseValid();
			}
		} else {
			if(!dialogOpening) {
				// no dialog is being opened: show one for this status
				applyLicense(status);
				return;
			}
			
			// Message order: unknown first, then expired, then an error message (with a retry
			// action, a pending retry, or plain), otherwise the unknown-error text.
			if(status.isUnknown()) {
				dialog.showUnknownError();
			} else if(status.isExpired()) {
				dialog.showKeyExpired();
			}  else if(status.getErrorMessage()!=null) {
				if(status.hasRetryAction()) {
					dialog.showErrorWithRetry(status.getErrorMessage(), status.getRetryAction());
				} else if(status.isRetryPending()) {
					dialog.showRetryPrompt();
				} else {
					dialog.showError(status.getErrorMessage());
				}
			} else {
				dialog.showUnknownError();
			}
		}
	}

	private void updateFeatureStates(boolean allowed) {
		if(allowed) {
			Arrays.stream(LicenseFeature.values()).forEach((f)->{
				
				BooleanProperty prop = featureProperties.get(f);
				// isFeatureEnabled asks the provider, so every feature reads false while no
				// provider exists.
				prop.set(isFeatureEnabled(f));
			});
		} else {
			Arrays.stream(LicenseFeature.values()).forEach((f)->{
				featureProperties.get(f).set(false);
			});
		}
	}

	/**
	 * Runs the given method in a background thread to avoid locking up or
	 * slowing down the FX application thread.
	 * 
	 * @param command the work to run
	 */
	private void runInBackground(Runnable command) {
		// Each call gets its own new thread, with no pool and no ordering between concurrent
		// operations.
		new Thread(command).start();
	}
	
	@Override
	public void applyCurrentLicense() {
		// Reopens the dialog for whatever status is currently stored.
		applyLicense(currentLicense);
	}

	@Override
	public void applyLicense(LicenseStatus status) {
		// The dialog is built on the FX thread even when applyLicense is called from a background
		// callback.
		Platform.runLater(()->{
			dialogOpening = true;
			dialog = new LicenseDialog();
			dialog.showStatus(status);
			dialogOpening = false;

			// This checks currentLicense rather than the status passed in, since onLicenseLoaded
			// may replace it while the dialog is showing. If it is still invalid, shutdown ends
			// the process.
			if(!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}
}
