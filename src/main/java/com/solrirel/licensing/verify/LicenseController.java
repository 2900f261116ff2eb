/*
 * Manages the application's license. At startup it picks a license provider from configuration
 * keys or stored preferences, validates through it, and mirrors the outcome into one observable
 * boolean per LicenseFeature. Activation, reset and key-entry requests each run on a new
 * background thread, call LicenseApiClient, and report progress, errors or a retry action through
 * the shared LicenseDialog. Providers are built with handleLicense as their callback, so their
 * results update currentLicense, the feature properties and the dialog. Switching provider
 * releases the old provider's license and records the choice in the user preferences.
 */
package com.solrirel.licensing.verify;

import com.solrirel.api.preferences.UserPreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.ServerException;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.prefs.ApplicationMain2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.ConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.Settings;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.ConfigKey;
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
 * This is the main class for managing application licensing.
 * It provides an interface for different licensing strategies
 * and handles the retrieval and validation of license keys.
 */
public final class LicenseController implements RecordRegistry {

	/**
	 * Client for all server calls, shared by the activation methods and the usage tracker.
	 */
	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Active licensing strategy; null until initialize picks one, stays null when licensing is
	 * disabled, and is replaced whenever the user switches provider.
	 */
	private LicenseCallback provider;
	/**
	 * Holds one property per LicenseFeature, all created in the constructor, so featureProperty
	 * returns an object for every known feature; values stay false until a valid license is
	 * handled.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Last status from initialize or the provider callback; the email and reset activations read
	 * its key.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	/**
	 * Fills the map up front so UI bindings made before initialize already have a property to
	 * observe.
	 */
	public LicenseController() {
		this.featureProperties = new HashMap<>();
		for (LicenseFeature lf : LicenseFeature.values()) {
			featureProperties.put(lf, new SimpleBooleanProperty());
		}
	}

	/**
	 * Answers false while no provider is set, for example before initialize or when licensing is
	 * disabled.
	 */
	@Override
	public boolean isFeatureAllowed(LicenseFeature lf) {
		return provider != null && provider.isFeatureAllowed(lf);
	}

	/**
	 * Tries to activate the current user with the provided
	 * authorization code.
	 * In case of any API problem, shows a 'retry' dialog.
	 * @param code The auth code.
	 */
	@Override
	public final void activateKey(final String code) {
		// Runs off the calling thread; an API failure offers a retry that reruns this method with
		// the same code, each retry on a new thread.
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = apiClient.requestKey(code, AppEnvironment.getInstance().getClientInfo());
				// A good response sends the key through applyLicenseKey for classification; a
				// rejected one shows the server message untranslated.
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showOnlineActivation(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showRetry(
						e.getErrorCode(),
						() -> {
							activateKey(code);
						}
				);
    		}
		});
	}

	/**
	 * Same flow as activateKey, but the request goes through requestLocalKey and a rejection shows
	 * the offline activation view.
	 */
	@Override
	public final void activateKeyLocal(String code) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				KeyResponse response = apiClient.requestLocalKey(code, AppEnvironment.getInstance().getClientInfo());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showOfflineActivation(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
				dialog.showRetry(
						e.getErrorCode(),
						() -> {
							activateKeyLocal(code);
						}
				);
    		}
		});
	}

    /**
	 * Tries to activate the current user via email.
	 * In case of any API problem, shows a 'retry' dialog.
	 * @param email The user email.
	 */
	@Override
	public final void activateWithEmail(final String email) {
		runInBackground(() -> {
			try {
			    dialog.showProgress();
				// Uses the key of the last handled status, so currentLicense must already be set
				// by initialize or a provider callback.
				LicenseStatus sts = getCurrentLicense();
				ActivationResponse response = apiClient.activateByEmail(sts.getKey(),
						email, AppEnvironment.getInstance().getClientInfo());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showEmailActivation(
							response.getEmail(),
							Messages.Translation.UNTRANSLATED(response.getMessage())
					);
				}
			} catch (ApiException e) {
				dialog.showRetry(
						e.getErrorCode(),
						() -> {
							activateWithEmail(email);
						}
				);
    		}
		});
	}

	/**
	 * Performs an activation reset with the current key and user.
	 */
	@Override
	public final void resetActivation() {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				LicenseStatus sts = getCurrentLicense();
				ResetResponse response = apiClient.requestReset(sts.getKey(), AppEnvironment.getInstance().getClientInfo());
				// Three outcomes: a finished reset applies the returned key, a needed confirmation
				// switches to the email view with the server-given address and no message,
				// anything else shows the server message as an error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showEmailActivation(response.getEmail(), (Messages.LocalizedMessage) null);
				} else {
					dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
    			dialog.showRetry(
    					e.getErrorCode(),
    					() -> {
    						resetActivation();
    					}
    			);
    		}
		});
	}

	/**
	 * Creates a user account at the server and applies the returned
	 * license key.
	 * In case of any API problem, shows a 'retry' dialog.
	 * @param originalException the original server exception.
	 */
	@Override
	public final void activateUser(final ServerException originalException) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse response = apiClient.registerUser(originalException, AppEnvironment.getInstance().getClientInfo());
				if (response.isOk()) {
				    // A successful registration can come without a key; the user is then sent to
				    // the online activation view to enter one.
				    if (response.getLicenseKey() != null) {
				        applyLicenseKey(response.getLicenseKey());
                    } else {
				        dialog.showOnlineActivation(null);
                    }
				} else {
					dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
    			dialog.showRetry(
    					e.getErrorCode(),
    					() -> {
    						activateUser(originalException);
    					}
    			);
    		}
		});
	}

	/**
	 * Mirror of activateUser using registerLocalUser; a registration without a key leads to the
	 * offline activation view.
	 */
	@Override
	public final void activateUserLocal(final ServerException originalException) {
		runInBackground(() -> {
			try {
				dialog.showProgress();
				UserResponse response = apiClient.registerLocalUser(originalException, AppEnvironment.getInstance().getClientInfo());
				if (response.isOk()) {
				    if (response.getLicenseKey() != null) {
				        applyLicenseKey(response.getLicenseKey());
                    } else {
				        dialog.showOfflineActivation(null);
                    }
				} else {
					dialog.showError(Messages.Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ApiException e) {
    			dialog.showRetry(
    					e.getErrorCode(),
    					() -> {
    						activateUserLocal(originalException);
    					}
    			);
    		}
		});
	}

	/**
	 * Replaces the provider only when it is absent or of another type, releasing the old
	 * provider's license first; an existing NexusLicenseProvider is kept, so repeated calls create
	 * no new instances.
	 */
	private void ensureZentitleProvider() {
		if (!(provider instanceof NexusLicenseProvider)) {
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new NexusLicenseProvider(this::handleLicense);
		}
	}

	/**
	 * Needs a provider to be set. Releases, then validates on a background thread, discarding
	 * validate's return value.
	 */
	@Override
	public final void revalidateLicense() {
		runInBackground(() -> {
			dialog.showProgress();
			provider.releaseLicense();
			provider.validate(false);
		});
	}

	/**
	 * Validates synchronously on the caller's thread and passes true, whereas initialize and
	 * revalidateLicense pass false.
	 */
	@Override
	public final LicenseStatus validateLicense() {
		return provider.validate(true);
	}

	@Override
	public boolean allowsFloating() {
		return provider.allowsFloating();
	}

	/**
	 * Forces a NexusLicenseProvider first, so changing a value while another provider is active
	 * releases that provider's license.
	 */
	@Override
	public void setConfigValue(String key, String value) throws ConfigException {
		ensureZentitleProvider();
		provider.setConfigValue(key, value);
	}

	@Override
	public String getConfigValue(String key) {
		ensureZentitleProvider();
		return provider.getConfigValue(key);
	}

	/**
	 * Switches only when the current provider's getLicenseStatus is ok; otherwise the old provider
	 * stays and its message is shown. The order is release, replace, persist NONE, then
	 * revalidate, which starts one more background thread.
	 */
	@Override
	public void useNoneProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			OperationResult canErase = provider.getLicenseStatus();
			if (canErase.isOk()) {
				provider.releaseLicense();
				provider = new NoneLicenseProvider(this::handleLicense);
				ApplicationMain2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				revalidateLicense();
			} else {
				dialog.showReleaseError(canErase.getMessage());
			}
		});
	}

	/**
	 * Unlike useNoneProvider, switches without asking the provider first and tolerates a null
	 * provider.
	 */
	@Override
	public void resetToNoneProvider() {
		runInBackground(() -> {
			dialog.showProgress();
			if (provider != null) {
				provider.releaseLicense();
			}
			provider = new NoneLicenseProvider(this::handleLicense);
			ApplicationMain2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			revalidateLicense();
		});
	}

	/**
	 * The same property object is returned for the controller's lifetime, so bindings survive
	 * provider switches; only its value changes.
	 */
	@Override
	public final BooleanProperty featureProperty(LicenseFeature lf) {
		return featureProperties.get(lf);
	}

	/**
	 * Does nothing when licensing is disabled, leaving provider null. A configured license key
	 * wins over a configured license server; only when neither is set do the stored preferences
	 * decide, and an unlisted preference value throws IllegalArgumentException.
	 */
	@Override
	public void initialize() {
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}

		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new NexusLicenseProvider(this::handleLicense);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseHandler(this::handleLicense);
		} else {
			UserPreferences prefs = ApplicationMain2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J:
					provider = new FloatingLicenseHandler(this::handleLicense);
					break;
				case ZENTITLE:
					provider = new NexusLicenseProvider(this::handleLicense);
					break;
				case NONE:
					provider = new NoneLicenseProvider(this::handleLicense);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
		// Validates synchronously and keeps the result; the expiry check below calls getExpiresOn
		// on it directly.
		currentLicense = provider.validate(false);
		LocalDateTime expiresOn = currentLicense.getExpiresOn();
		// Warns only for an expiry strictly within the next seven days: one expiring in 3 days
		// qualifies, one in 10 days or one already past does not.
		if (expiresOn != null && expiresOn.isAfter(java.time.LocalDateTime.now())
				&& expiresOn.isBefore(java.time.LocalDateTime.now().plusDays(7))) {
			long previousNotification = ApplicationMain2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// At most one warning per 24 hours (86,400,000 ms): a warning shown at 09:00
			// suppresses further ones until after 09:00 the next day.
			if (now - previousNotification > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				ApplicationMain2.getInstance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
			}
		}
		// Registration comes after validation and the expiry warning, and is skipped entirely when
		// licensing is disabled.
		LicenseResultBuilder.register(this);
	}

	/**
	 * Flushes usage and releases the license before leaving JavaFX; the finally block ends the
	 * process with System.exit(0) even if Platform.exit throws, after reporting the throwable.
	 */
	@Override
	public void exitApp() {
		usageTracker.flushUsage();
		if (provider != null) {
			provider.releaseLicense();
		}
		try {
			Platform.exit();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	/**
	 * Ignores features the provider does not allow; an allowed one is passed to the provider and
	 * counted once, which can trigger an hourly flush.
	 */
	@Override
	public void onFeatureRemoved(LicenseFeature feature) {
		if (!provider.isFeatureAllowed(feature)) {
			return;
		}
		provider.onFeatureRemoved(feature);
		usageTracker.recordUsage(feature);
	}

	/**
	 * Each call switches to a NexusLicenseProvider and stores that provider type in preferences
	 * before the key is classified, so even an unrecognised key leaves that switch in place.
	 */
	@Override
	public void applyLicenseKey(String licenseKey) {
		runInBackground(() -> {
			dialog.showProgress();
			ensureZentitleProvider();
			ApplicationMain2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			Settings.LicenseKeyType keyType = Settings.getKeyType(licenseKey);
			// A null key type means the text matched no known format, and the attempt ends with an
			// error.
			if (keyType == null) {
				dialog.showError(Messages.Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
				// Trial keys of this family are rejected without a server call.
				case SOLRIREL3_TRIAL:
					dialog.showError(Messages.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_FLOATING:
				case SOLRIREL3_SEAT:
					// Older floating and seat keys are checked by the server first; on an ok
					// result the key returned by the server, not the one entered, goes to
					// provider.onError.
					try {
						KeyCheckResult response = apiClient.checkLegacyKey(licenseKey);
						if (response.isOk()) {
							try {
								provider.onError(response.getLicenseKey());
								updateFeatureProperties(true);
							} catch (LicenseException le) {
								// A transient error offers a retry of the whole applyLicenseKey
								// with the entered key; any other error is reported and shown.
								if (le.isTransientError()) {
									dialog.showRetry(le.getErrorCode() + "", () -> this.applyLicenseKey(licenseKey));
								} else {
									ErrorReporter.report(le);
									dialog.showError(Messages.Translation.UNTRANSLATED(le.getMessage()));
								}
							}
						} else {
							// Maps each server problem to a dialog view; UNEXPECTED and any
							// unlisted problem share the generic error.
							switch (response.getProblem()) {
								case KEY_EXPIRED:
									dialog.showKeyExpired();
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE:
									dialog.showMigrationNotPossible();
									break;
								case KEY_UNKNOWN:
									dialog.showError(Messages.Translation.LicenseDialog_invalid_license_key);
									break;
								case UNEXPECTED:
								default:
									dialog.showError(Messages.Translation.LicenseDialog_unkown_error);
							}
						}
					} catch (ApiException e) {
						dialog.showRetry(
								e.getErrorCode(),
								() -> {
									applyLicenseKey(licenseKey);
								}
						);
					}
					break;
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:{
					// Current-format keys go straight to the provider without a server check.
					try {
                        provider.onError(licenseKey);
                        updateFeatureProperties(true);
                    } catch (LicenseException le) {
                        if (le.isTransientError()) {
                        	// Only a SOLRIREL4_SEAT key starting with "PRO" is passed to the retry
                        	// dialog as emailToUse; every other key passes null.
                        	String emailToUse = null;
                        	if (keyType == Settings.LicenseKeyType.SOLRIREL4_SEAT) {
                            	if (licenseKey.startsWith("PRO")) {
                            		emailToUse = licenseKey;
								}
							}
                            dialog.showRetryWithEmail(le.getErrorCode() + "", () -> this.applyLicenseKey(licenseKey), emailToUse);
                        } else {
                            // Codes listed in knownErrorCodes are shown to the user but not sent
                            // to the error reporter.
                            if (!LicenseException.knownErrorCodes.contains(le.getErrorCode())) {
                                ErrorReporter.report(le);
                            }
                            dialog.showError(Messages.Translation.UNTRANSLATED(le.getMessage()));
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
			dialog.showProgress();
			// Provider type and server address are written in one preferences update before the
			// provider is replaced; the new provider then receives an empty string through
			// onError.
			ApplicationMain2.getInstance().updatePreferences(pref -> {
				pref.setLicenseProvider(LicenseType.L4J);
				pref.setLicenseServer(server);
			});

			if (provider != null) {
				provider.releaseLicense();
			}

			provider = new FloatingLicenseHandler(this::handleLicense);
			provider.onError("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * True only while openAndWait in showLicenseDialog is blocking; handleLicense uses it to
	 * choose between opening a dialog and updating the open one.
	 */
	private boolean dialogOpen = false;
	/**
	 * A new instance is created each time the dialog opens; background tasks write to whichever
	 * instance is current.
	 */
	private LicenseDialog dialog;

	/**
	 * Callback given to every provider. It stores the status, then sets feature properties from
	 * provider permissions only for a valid status. An invalid status opens the dialog when none
	 * is open, otherwise picks a view: missing, expired, an error message (with details, reset
	 * required, or plain), else the start view. A valid status closes an open dialog through
	 * finishActivation.
	 */
	private void handleLicense(LicenseStatus license) {
		assert license != null;
		this.currentLicense = license;
		updateFeatureProperties(license != null && license.isValid());
		if (license == null || !license.isValid()) {
			if (!dialogOpen) {
				showLicenseDialog(license);
			} else {
				if (license.isMissing()) {
					dialog.showStart();
				} else if (license.isExpired()) {
					dialog.showKeyExpired();
				} else if (license.getErrorMessage() != null) {
					if (license.hasErrorDetails()) {
						dialog.showErrorWithDetails(license.getErrorMessage(), license.getErrorDetails());
					} else if (license.requiresReset()) {
						dialog.showResetRequired();
					} else {
						dialog.showError(license.getErrorMessage());
					}
				} else {
					dialog.showStart();
				}
			}
		} else {
			if (dialogOpen) {
				dialog.finishActivation();
			}
		}
	}

	/**
	 * With true each property takes the provider's answer for its feature; with false every
	 * property is set to false without asking the provider.
	 */
	private void updateFeatureProperties(boolean b) {
		if (b) {
			Arrays.stream(LicenseFeature.values()).forEach(lf -> {
				featureProperties.get(lf).set(this.isFeatureAllowed(lf));
			});
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(lf -> {
				featureProperties.get(lf).set(false);
			});
		}
	}

	/**
	 * Each call starts a new thread, with no pooling or ordering between tasks.
	 */
	private void runInBackground(Runnable r) {
		(new Thread(r)).start();
	}

	@Override
	public void showCurrentLicenseDialog() {
		showLicenseDialog(this.currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus license) {
		// Opens the dialog on the JavaFX thread and blocks there until it closes; if the current
		// license is still invalid afterwards, the application exits.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.openAndWait(license);
			dialogOpen = false;
			if (!this.getCurrentLicense().isValid()) {
				// still no valid license after the dialog => just exit.
				exitApp();
			}
		});
	}
	/**
	 * Counts uses per feature in a concurrent map and sends them to the server, then clears them,
	 * either when exitApp flushes or when a use is recorded more than an hour after the last
	 * flush.
	 */
	private class UsageTracker {

		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// The limit is 60*60*1000 = 3,600,000 ms; a use recorded 61 minutes after the last
			// flush triggers a report that already includes that use.
			if ((System.currentTimeMillis() - timestamp) > 60 * 60 * 1000L) {
				flushUsage();
			}
		}

		public void flushUsage() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// The finally block clears the counts and restarts the hour even when reporting
				// fails, so counts from a failed report are dropped rather than resent.
				try {
					apiClient.reportUsage(usageCounts);
				} catch (ApiException e) {
					// not much we can do...
				} finally {
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}

	}

}
