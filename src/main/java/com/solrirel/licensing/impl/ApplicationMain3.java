/*
 * Coordinates the application's licensing: it picks a license provider at startup from
 * configuration keys or stored preferences, sends activation, reset and registration requests to a
 * server client on background threads, and reflects the license state into one observable boolean
 * per feature. Providers report state changes through the onLicenseChanged callback, which updates
 * the current license, the feature properties and the license dialog. The request methods write to
 * licenseDialog, which is assigned only by showLicenseDialog. When the dialog closes and the
 * current license is still invalid, the application shuts down. Feature usage is counted and sent
 * to the server at most once per hour of use and again on shutdown.
 */
package com.solrirel.licensing.impl;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.core.i18n.Message;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public  final class ApplicationMain3 implements RecordRegistry {
	
	/**
	 * Creates one property per LicenseFeature value, so featureProperty never returns null for a
	 * feature. Every property starts false until updateFeatures runs.
	 */
	public ApplicationMain3() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values() ) {
				featureProperties.put(f, new SimpleBooleanProperty());

		}
	}
	
	/**
	 * Null until initialize or ensureProvider sets it. The methods that replace it after startup
	 * shut the previous provider down first.
	 */
	private LicenseProvider provider;
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and by every onLicenseChanged callback.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// The null check makes every feature report disabled when no provider has been chosen, for
		// example when licensing is disabled.
		return provider != null &&  provider.canExecute(feature);
	}
	
	@Override
	public final void activateLicenseKey(String key) {
		// Each request method follows the same pattern on its own thread: clear the dialog
		// message, call the server, and pass a returned key to applyLicenseKey, which starts yet
		// another thread. A RecordException offers a retry that calls the same method again with
		// the same argument.
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				LicenseResponse response = serverClient.validateLicense(key,AppEnvironment.getInstance().getFeature());
				if ( response.isOk())  {
					applyLicenseKey(response.getLicenseKey());
				} else {
					licenseDialog.showInfo(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException r) {
				licenseDialog.showRetry(r.getReason(), ()-> activateLicenseKey(key));
			}
		});
	}

	@Override
	public final void activateSeatLicense(String key) {
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				// Same flow as activateLicenseKey, but it goes through submitModel and shows a
				// rejection as a warning instead of info.
				LicenseResponse response = serverClient.submitModel(key, AppEnvironment.getInstance().getFeature());
				if ( response.isOk())  {
					applyLicenseKey(response.getLicenseKey());
				} else {
					licenseDialog.showWarning(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException r) {
				licenseDialog.showRetry(r.getReason(), ()->  activateSeatLicense(key));
			}
		});
	}
	
	@Override
	public final void requestLicenseByEmail(String email) {
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				LicenseStatus current = getCurrentLicense();
				// The request carries the key of the current license together with the given
				// email.
				ActivationResponse response = serverClient.checkStatus(current.getKey(),email, AppEnvironment.getInstance().getFeature());
				if ( response.isOk())  {
					applyLicenseKey(response.getLicenseKey());
				} else {
					licenseDialog.showWithTitle(response.getEmail(), Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException e) {
					licenseDialog.showRetry(e.getReason(), ()-> requestLicenseByEmail(email));
			}
		});
	}

	@Override
	public final void resetLicense () {
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				LicenseStatus current = getCurrentLicense();
				ResetResponse response = serverClient.fetchLicense(current.getKey(), AppEnvironment.getInstance().getFeature());
				// There are three outcomes: a finished reset applies the new key, a reset awaiting
				// confirmation shows the returned email with no message, and anything else shows
				// the server's message as an error.
				if ( response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if ( response.isConfirmReset()) {
					licenseDialog.showWithTitle(response.getEmail(), (Message) null);
				} else {
					licenseDialog.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException e) {
					licenseDialog.showRetry(e.getReason(), ()-> resetLicense());
			}
		});
	}
	@Override
	public final void activateLicenseRequest(UserRequest request) {
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				UserResponse response = serverClient.registerUser(request, AppEnvironment.getInstance().getFeature());
				if ( response.isOk() ) {
					// A successful registration may not return a key yet. In that case the dialog
					// shows info with a null message instead of applying a key.
					if ( response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					}  else {
						licenseDialog.showInfo(null);
					}
				} else {
					licenseDialog.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException e) {
				licenseDialog.showRetry(e.getReason(), ()-> activateLicenseRequest(request));
			}
		});
	}

	@Override
	public final void activateFloatingRequest(UserRequest request) { 
		runAsync(()-> {
			try {
				licenseDialog.clearMessage();
				UserResponse response = serverClient.updateUser(request, AppEnvironment.getInstance().getFeature());
				if ( response.isOk() ) {
					if ( response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						licenseDialog.showWarning(null);
					}
				} else {
					licenseDialog.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (RecordException e) {
				licenseDialog.showRetry(e.getReason(), ()->  activateFloatingRequest(request));
			}
		});
	}
	
	private void ensureProvider() {
		// instanceof is false for null, so a missing provider is also replaced. An existing
		// ZentitleLicenseProvider is kept as it is.
		if ( !(provider instanceof ZentitleLicenseProvider) ) {
			if ( provider != null) {
				provider.shutdown();
			}
			provider = new ZentitleLicenseProvider(this::onLicenseChanged);
		}
	}
	
	@Override
	public final void deactivateLicense() {
		runAsync(()-> {
			licenseDialog.clearMessage();
			// The provider is shut down first, then asked for a fresh status with false, and the
			// returned status is discarded here.
			provider.shutdown();
			provider.createRootElement(false);
		});
	}

	@Override
	public final LicenseStatus loadLicense() {
		return provider.createRootElement(true);
	}

	@Override
	public boolean isLicensed() {
		return provider.isValid();
	}

	@Override
	public void setCredentials(String user, String password) throws AccountException {
		// Switches to a ZentitleLicenseProvider first, so this call replaces any other kind of
		// provider.
		ensureProvider();
		provider.executeWithArgs(user, password);
	}

	@Override
	public String getProviderProperty(String name) {
		ensureProvider();
		return provider.translate(name);
	}

	@Override
	public void disableLicenseServer() {
		runAsync(()-> {
			licenseDialog.clearMessage();
			OperationResult result = provider.getHelper();
			// The provider is switched to NoLicenseProvider only when getHelper reports success.
			// deactivateLicense then runs on another thread and shuts down this new provider
			// before requesting its status.
			if ( result.isOk()) {
				provider.shutdown();
				provider = new NoLicenseProvider(this::onLicenseChanged);
				LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				deactivateLicense();
			} else {
				licenseDialog.showFailure(result.getMessage());
			}
		});
	}

	@Override
	public void useNoLicenseProvider() {
		runAsync(()-> {
			licenseDialog.clearMessage();
			if ( provider != null) {
				provider.shutdown();
			}
			provider = new NoLicenseProvider(this::onLicenseChanged);
			LicenseManager2.getInstance().update(prefs-> prefs.setLicenseProvider(LicenseType.NONE));
			deactivateLicense();			
		});
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the shared property, so anything bound to it sees every later update made by
		// updateFeatures.
		return featureProperties.get(feature);
	}
	
    /**
     * Field initializers run before the constructor body whatever their position, so this client
     * exists before any method can use it.
     */
    private ApiClient serverClient = new ApiClient();
   
	 
	@Override
	public void initialize() {		
		// With licensing disabled, provider stays null and registration is skipped.
		if (! AppEnvironment.getInstance().isLicensingEnabled() ) {
			return;
		} 
		// Precedence is the LICENSE_KEY setting, then LICENSE_SERVER, then the provider type
		// stored in the preferences.
		if (ConfigKey.LICENSE_KEY.isSet() )  {
			provider = new ZentitleLicenseProvider(this::onLicenseChanged);
		} else if ( ConfigKey.LICENSE_SERVER.isSet() ) {
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
		} else {
			LicensePreferences pref = LicenseManager2.getInstance().getPreferences();
			switch (pref.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseHandler(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new ZentitleLicenseProvider(this::onLicenseChanged);
				break;
			case NONE:
				provider = new NoLicenseProvider(this::onLicenseChanged);
				break;
			// Any LicenseType value without a case here fails initialization.
			default: throw new IllegalArgumentException();
			}
		}
		currentLicense = provider.createRootElement(false);
		
		LocalDateTime expiry = currentLicense.getExpiresAt();
		// The window is strictly between now and seven days ahead. A license expiring in 3 days
		// qualifies, while one already expired or expiring in 10 days does not.
		boolean expiresSoon = expiry != null &&
		                      expiry.isAfter(LocalDateTime.now()) &&
		                      expiry.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
		    long lastNag = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
		    long now = System.currentTimeMillis();
		    // 24*60*60*1000 is 86,400,000 ms, so the warning shows at most once per day. The
		    // stored timestamp keeps that limit across restarts.
		    if (now - lastNag > 24*60*60*1000) {
		        new LicenseExpiresSoonDialog(currentLicense).show();
		        LicenseManager2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
		    }
		}
		L4jProvider.register(this);
	}
	
	@Override
	public void shutdown() {
		// Flushes before the provider shuts down, so the counts collected since the last report
		// are sent while the client is still usable.
		usageTracker.flush();
		if ( provider != null) {
			provider.shutdown();
		}
		try {
			// A Throwable from Platform.exit is reported, and System.exit in finally still ends
			// the process either way.
			Platform.exit();
		} catch ( Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	
	@Override
	public void useFeature(LicenseFeature type) {
		// A feature the provider disallows is silently skipped and not counted. Usage is recorded
		// only after execute returns.
		if ( ! provider.canExecute(type)){
			return;
		}
		provider.execute(type);
		usageTracker.recordUsage(type);
	}
	
	/**
	 * Counts uses per feature since timestamp. ConcurrentHashMap with AtomicInteger keeps
	 * increments from separate threads from being lost.
	 */
	private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature type) {
            usageCounts.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
            // 3,600,000 ms is one hour. No timer is involved: the flush happens on the first
            // recordUsage after an hour has passed, and it includes that use. For example, with
            // the window starting at 10:00, a use at 11:05 triggers the flush.
            if ((System.currentTimeMillis() - timestamp) > 3_600_000) {
               flush();
            }
        }

        public void flush() {
        	if ( "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() > 15) {
        		try {
        			serverClient.reportUsage(usageCounts);
        		} catch (RecordException e) {
        		} finally {
        			// Runs whether or not the report succeeded, and a RecordException is ignored,
        			// so counts from a failed report are dropped and a new window begins.
        			usageCounts.clear();
        			timestamp = System.currentTimeMillis();
        		};
        	}
        }
        
    }
	
	@Override
	public void applyLicenseKey(String key) {
		runAsync( ()-> {
			licenseDialog.clearMessage();
			// The Zentitle provider and the stored provider type are set before the key is
			// classified, so a key rejected below still leaves them selected.
			ensureProvider();
			LicenseManager2.getInstance().update(p->p.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(key);
			// A null type means LicenseKeys did not recognise the key format.
			if ( type == null) {
				licenseDialog.showError(Messages.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (type) {
			case SOLRIREL3_TRIAL:
				licenseDialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_FLOATING:
			case SOLRIREL3_SEAT:
				try {
					// For these key types the server is asked first, and the key it returns, not
					// the one entered, is handed to the provider.
					KeyCheckResult result = serverClient.fetchPolicy(key);
					if ( ! result.isOk() ) {
						switch (result.getProblem()) {
						case KEY_EXPIRED: licenseDialog.showExpired(); break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE: licenseDialog.showMigrationError(); break;
						case KEY_UNKNOWN: licenseDialog.showError(Messages.LicenseDialog_invalid_license_key); break;
						case UNEXPECTED: licenseDialog.showError(Messages.LicenseDialog_unkown_error); break;
						// Covers problem values not listed above.
						default: licenseDialog.showError(Messages.LicenseDialog_unkown_error); break;
						} 			
					} else {
						try {
							provider.setName(result.getLicenseKey());
							updateFeatures(true);
						} catch (LicenseException l) {
							// A transient error offers a retry with the error code as its reason.
							// Any other error is reported and shown.
							if (l.isTransientError()) {
								licenseDialog.showRetry("" + l.getErrorCode(), ()-> applyLicenseKey(key));
							} else {
								ErrorReporter.report(l);
								licenseDialog.showError(Messages.UNTRANSLATED(l.getMessage()));
							}
						}
					}
				} catch (RecordException r) {
					licenseDialog.showRetry(r.getReason(), ()->applyLicenseKey(key));
				}
				break;
			case SOLRIREL4_FLOATING:		
			case SOLRIREL4_OTHER:
			case SOLRIREL4_SEAT:
				try {
					// These key types go straight to the provider with no server check.
					provider.setName(key);
					updateFeatures(true);
				} catch (LicenseException l) {
					if (l.isTransientError()) {
						String arg = null;
						// The extra retry argument is set only for SOLRIREL4_SEAT keys starting
						// with "PRO" and is null otherwise.
						if ( type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							arg = key;
						}
						licenseDialog.showRetry("" + l.getErrorCode(), ()-> applyLicenseKey(key), arg);
					} else {
						// Only error codes missing from knownErrorCodes are reported. All of them
						// are still shown to the user.
						if ( ! LicenseException.knownErrorCodes.contains(l.getErrorCode())) {
							ErrorReporter.report(l);
						}
						licenseDialog.showError(Messages.UNTRANSLATED(l.getMessage()));
					}
				}
				break;
			}
		});
	}

	 
	@Override
	public void useLicenseServer(String url) {
		runAsync( ()-> {
			licenseDialog.clearMessage();
			// The provider type and server URL are stored before the new FloatingLicenseHandler is
			// created.
			LicenseManager2.getInstance().update(p->{
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(url);				
			});
			if ( provider != null) {
				provider.shutdown();
			}
			provider = new FloatingLicenseHandler(this::onLicenseChanged);			
			provider.setName("");
		});
	}
	
	
	@Override
	public LicenseStatus getCurrentLicense()  {
		return currentLicense;
	}


	/**
	 * True only while showLicenseDialog's FX-thread task is inside showStatus.
	 */
	private boolean  dialogShowing = false;
	private LicenseDialog licenseDialog;
	
	/**
	 * A valid state enables the allowed features and closes an open dialog. An invalid state
	 * disables every feature and either opens the dialog or updates the open one, checked in this
	 * order: no license, expired, an error message (retryable, not allowed, or other), and
	 * otherwise no license.
	 */
	private void onLicenseChanged(LicenseStatus newstate)  {
		assert newstate != null;
		currentLicense = newstate;
		updateFeatures(newstate != null && newstate.isValid());
		if ( newstate != null && newstate.isValid() )   {
			if ( dialogShowing ) {
				licenseDialog.closeDialog();
			}
		} else {
			if (! dialogShowing ) {
				showLicenseDialog(newstate);
			} else {
				if ( newstate.isNoLicense()) {
					licenseDialog.showNoLicense();
				} else if ( newstate.isExpired()) {
					licenseDialog.showExpired();
				} else if ( newstate.getErrorMessage() != null) {
					if ( newstate.isRetryable()) {
						licenseDialog.showRetryDetail(newstate.getErrorMessage(), newstate.getRetryArg());
					} else if ( newstate.isNotAllowed()) {
						licenseDialog.showNotAllowed();
					} else {
						licenseDialog.showError(newstate.getErrorMessage());
					}	
				} else {
					licenseDialog.showNoLicense();
				}				
			}
		}
	}
	
	
	private void updateFeatures(boolean b) {	
		// true sets each property from the provider's answer, so with a valid license where
		// feature A is allowed and B is not, A becomes true and B false. false sets all of them to
		// false.
		if ( b) {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				featureProperties.get(f).set(isFeatureEnabled(f));
			});
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(f -> {
				featureProperties.get(f).set(false);
			});
		}
	}
	
	private void runAsync(Runnable r) {
		// Each call starts a new, unnamed thread, so requests run concurrently with no ordering
		// between them.
		new Thread(r).start();
	}


	@Override
	public void showCurrentLicenseDialog() {
		// Shows the dialog for the current status. As in showLicenseDialog, closing it while the
		// license is invalid exits the application.
		showLicenseDialog( currentLicense);
	}


	@Override
	public void showLicenseDialog(LicenseStatus state) {
		// Runs on the JavaFX thread and creates a new dialog that replaces the field. Once
		// showStatus returns, an invalid current license leads to shutdown, which ends the
		// process.
		Platform.runLater(()-> {
			dialogShowing= true;
			licenseDialog = new LicenseDialog();		
			licenseDialog.showStatus(state);
			dialogShowing = false;
			if (! getCurrentLicense().isValid() ) {
				shutdown();
			}
		});
	}


}
