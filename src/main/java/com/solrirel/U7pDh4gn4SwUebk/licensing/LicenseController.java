package com.solrirel.U7pDh4gn4SwUebk.licensing;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.errors.ErrorReporter.reportAndRethrow;
import static java.lang.System.currentTimeMillis;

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
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.ReleaseResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.ImportException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license.client.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

/**
 * Controller for license management in SolriRel.
 * 
 * This controller handles:
 * - License validation and activation
 * - License provider selection and initialization
 * - Feature access management
 * - Usage tracking and reporting
 * - Dialog-based user interaction for license operations
 */
public final class LicenseController implements RecordRegistry {

    // API client for server communication
    private ApiClient              apiClient        = new ApiClient();
    
    // Current license provider (Zentitle, L4J, or NoLicense)
    private LicenseCallback        provider;
    
    // Feature availability properties for UI binding
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    
    // Current license status
    private LicenseStatus          currentLicense;
    
    // Usage tracking for license reporting
    private UsageTracker           usageTracker     = new UsageTracker();
    
    /**
     * Constructor - initializes feature properties
     */
    public LicenseController() {
        // Initialize feature properties for all license features
        // These properties will be updated when license changes
        featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            // Every feature gets its property up front, so getFeatureProperty returns the same
            // bindable instance for each feature from the start.
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    /**
     * Checks if a feature is enabled in the current license.
     * 
     * @param feature The feature to check
     * @return true if the feature is enabled, false otherwise
     */
    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Stays false until a provider exists.
        return provider != null && provider.isFeatureEnabled(feature);
    }

    // ================== License Activation Methods ==================

    /**
     * Activates a license key at the server.
     * 
     * @param key The license key to activate
     */
    @Override
    public final void activateKeyAlt(final String key) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                KeyResponse key_response = apiClient.activateKey(key, AppEnvironment.current().getDeviceId());
                if(key_response.isOk()) {
                    applyLicenseKey(key_response.getLicenseKey());
                }
                else {
                    dialog.showWarning(UNTRANSLATED(key_response.getMessage()));
                }
            } catch (ConnectionException es) {
            	// The retry calls this method again, which starts a new background thread.
            	dialog.showRetry(es.getRetryMessage(), () -> activateKeyAlt(key));
            }
        });
    }
    /**
     * Activates a license key at the server using the alternative request.
     * 
     * @param key The license key to activate
     */
    @Override
    public final void activateLicenseKey(final String key) {
    	runInBackground(() -> {
    		try {
    			dialog.showProgress();
    			KeyResponse key_response = apiClient.activateKeyAlt(key, AppEnvironment.current().getDeviceId());
    			if(key_response.isOk()) {
    				applyLicenseKey(key_response.getLicenseKey());
    			}
    			else {
    				dialog.showInfo(UNTRANSLATED(key_response.getMessage()));
    			}
    		} catch (ConnectionException es) {
    			dialog.showRetry(es.getRetryMessage(), () -> activateLicenseKey(key));
    		}
    	});
    }
    /**
     * Activates a user license for the current license key.
     * 
     * @param key The value sent together with the current license key
     */
    @Override
    public final void activateUserLicense(final String key) {
    	runInBackground(() -> {
    		try {
    			dialog.showProgress();
    			LicenseStatus current = getCurrentLicense();
    			// Requires currentLicense to be set. Its key is sent together with the given
    			// value.
    			ActivationResponse key_response = apiClient.activateUser(current.getLicenseKey(), key, AppEnvironment.current().getDeviceId());
    			if(key_response.isOk()) {
    				applyLicenseKey(key_response.getLicenseKey());
    			}
    			else {
    				dialog.showEmailMessage(key_response.getEmail(), UNTRANSLATED(key_response.getMessage()));
    			}
    		} catch (ConnectionException es) {
    			dialog.showRetry(es.getRetryMessage(), () -> activateUserLicense(key));
    		}
    	});
    }
    /**
     * Resets the activation of the current license key; the server may
     * require an email confirmation first.
     */
    @Override
    public final void resetLicenseActivation() {
    	runInBackground(() -> {
    		try {
    			dialog.showProgress();
    			LicenseStatus current = getCurrentLicense();
    			ResetResponse key_response = apiClient.resetActivation(current.getLicenseKey(), AppEnvironment.current().getDeviceId());
    			if(key_response.isResetDone()) {
    				applyLicenseKey(key_response.getLicenseKey());
    			}
    			else if (key_response.isConfirmReset()){					
					// The server wants email confirmation before resetting, so only the email is
					// shown, with no message.
					dialog.showEmailMessage(key_response.getEmail(), (LocalizedMessage) null);
    			}
    			else {
                    dialog.showError(UNTRANSLATED(key_response.getMessage()));    				
    			}
    		} catch (ConnectionException es) {
    			dialog.showRetry(es.getRetryMessage(), () -> resetLicenseActivation());
    		}
    	});
    }
    
    @Override
	public final void activateLicenseRequest(LicenseRequest request) {
    	runInBackground(()->{
    		try {
    			dialog.showProgress();
    			UserResponse result = apiClient.activateRequest(request, AppEnvironment.current().getDeviceId());
    			if (result.isOk()) {
    				// A successful response without a key shows a warning with no message instead
    				// of applying anything.
    				if (result.getLicenseKey()!= null) {
    					applyLicenseKey(result.getLicenseKey());
    				} else {
    					dialog.showWarning(null);
    				}
    			} else {
    				dialog.showError(UNTRANSLATED(result.getMessage()));
    			}
    		} catch (ConnectionException es) {
    			dialog.showRetry(es.getRetryMessage(), () -> activateLicenseRequest(request));
    		}
    	});
	}

	@Override
	public final void refreshLicenseRequest(LicenseRequest request) {
		runInBackground(()->{
			try {
				dialog.showProgress();
				UserResponse result = apiClient.refreshRequest(request, AppEnvironment.current().getDeviceId());
				if(result.isOk()) {
					// A successful refresh without a key shows an info with no message.
					if(result.getLicenseKey() != null) {
						applyLicenseKey(result.getLicenseKey());
					}
					else {
						dialog.showInfo(null);
					}
				}
				else {
					dialog.showError(UNTRANSLATED(result.getMessage()));	
				}
			} catch (ConnectionException es) {
				dialog.showRetry(es.getRetryMessage(), () -> refreshLicenseRequest(request));
			}
		});

	}
	

	/**
     * Ensures the Zentitle provider is initialized
     */
    private void ensureZentitleProvider() {        
		if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseSlot();
            }
            // The old provider's slot is released before it is replaced. An existing Zentitle
            // provider is kept as it is, with no new check.
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        }
	}
    /**
     * Resets the license provider and checks license status
     */
    @Override
    public final void resetProvider() {
    	runInBackground(() -> {
    		dialog.showProgress();
            // Requires a provider to be set. The slot is released before checkLicense, and the
            // result reaches the UI only through onLicenseChanged.
            provider.releaseSlot();
            provider.checkLicense(false);
    	});
    }

    /**
     * Loads and checks the current license status
     */
    @Override
    public final LicenseStatus loadLicense() {
    	return provider.checkLicense(true);
    }
	@Override
	public boolean hasValidLicense() {
		return provider.isFloatingAllowed();
	}
	@Override
	public void submitLicenseCredentials(String modelSid, String usage) throws ImportException {
		ensureZentitleProvider();
		provider.importLicense(modelSid, usage);
	}
	@Override
	public String getLicenseStatus(String s) {
		ensureZentitleProvider();
		return provider.transform(s);
	}
	@Override
	public void registerTrialLicense() {
		runInBackground(() -> {
			dialog.showProgress();
			ReleaseResponse result = provider.releaseAndGetStatus();
            if (result.isOk()) {
            	provider.releaseSlot();
  			  	// Order matters: release the old slot, switch to NoLicenseProvider, save NONE so
  			  	// the next start picks it, then check again on a further thread.
  			  	provider = new  NoLicenseProvider(this::onLicenseChanged);
  				LicenseManager2.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.NONE));
  				resetProvider();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });
	}
	@Override
	public void resetToNoLicense() {
		runInBackground(() -> {
			dialog.showProgress();
            if (provider != null)
                provider.releaseSlot();
            provider = new NoLicenseProvider(this::onLicenseChanged);
            LicenseManager2.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.NONE));
            resetProvider();
        });
	}
	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
        // Skip initialization if licensing is disabled in configuration
        if (!AppEnvironment.current().isLicensingEnabled()) {
            // Returning here leaves provider and currentLicense null and skips
            // LicenseStatusInfo.register. isFeatureEnabled then returns false for every feature.
            return;
        }
        
        // Initialize the appropriate license provider based on configuration
        if (ConfigKey.LICENSE_KEY.isSet()) {
            // Use Zentitle if a license key is configured
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            // Use L4J floating license server if configured
            provider = new FloatingLicenseValidator(this::onLicenseChanged);
        } else {
            // Otherwise use the license provider specified in preferences
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseValidator(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::onLicenseChanged);
                    break;
                default:
                    // Any saved provider type other than L4J, ZENTITLE or NONE aborts
                    // initialization.
                    throw new IllegalArgumentException();
            }
        }
        
        // Check current license status
        currentLicense = provider.checkLicense(false);
        
        // Check if license is expiring soon (within 7 days)
		LocalDateTime expiry_date = currentLicense.getExpiryDate();
		// Counts only an expiry strictly between now and seven days ahead. A null expiry, a past
		// one, or one eight days out shows nothing.
		boolean expires_soon = expiry_date != null && expiry_date.isAfter(LocalDateTime.now()) && expiry_date.isBefore(LocalDateTime.now().plusDays(7));
		if (expires_soon) {
            // Throttle expiry notifications to once per day
			long lastNotification = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = currentTimeMillis();
			// 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. The test is strictly
			// greater, so the dialog shows at most once per day across starts.
			if (now - lastNotification > 24 * 60 * 60 * 1000) {
				LicenseExpiresSoonDialog licenseExpiresSoonDialog = new LicenseExpiresSoonDialog(currentLicense);
				licenseExpiresSoonDialog.show();
				// Stores the time taken before the dialog was shown, and only after it was shown.
				LicenseManager2.getInstance().update(iw -> iw.setLastLicenseExpiresSoonNotification(now));	
			}
		}	
		
		LicenseStatusInfo.register(this);
    }

    /**
     * Shuts down the license controller and releases resources
     */
    @Override
    public void shutdown() {

        // Flush any pending usage reports
        usageTracker.flush();

        // Release the license slot held by the provider
        if (provider != null){
            // Usage is flushed before the slot is released, while the provider still holds it.
            provider.releaseSlot();
        }
        
        // Exit the application
        try {
            Platform.exit();
        } catch (Throwable t) {
            reportAndRethrow(t);
        } finally {
            // Runs even when Platform.exit throws and reportAndRethrow rethrows, so the process
            // always ends with status 0.
            System.exit(0);
        }
    }

    @Override
    public void recordFeatureUsage(LicenseFeature feature) {
        // Skip if feature is not enabled
        if (!provider.isFeatureEnabled(feature)) {
            return;
        }
        
        // Record usage to the provider
        provider.recordFeatureUsage(feature);
        
        // Count the usage for the batched usage report
    	usageTracker.recordUsage(feature);
    }


	
    @Override
	public void applyLicenseKey(String key) {
		runInBackground(()-> {
			dialog.showProgress();
	        ensureZentitleProvider();
	        // ZENTITLE is saved before the key is inspected, so an invalid key still leaves
	        // Zentitle as the saved provider.
	        LicenseManager2.getInstance().update(iw -> iw.setLicenseProvider(LicenseType.ZENTITLE));

	        LicenseKeyType.Kind type = LicenseKeyType.fromKey(key);
			// A key that fromKey does not recognise comes back as null and is reported as not
			// valid.
			if(type == null) {
				dialog.showError(LicenseDialog_license_key_not_valid);
			}
			else {
	          switch (type) {
	          case SOLRIREL3_TRIAL:
	        	  dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
	              break;
	          case SOLRIREL3_SEAT:
	          case SOLRIREL3_FLOATING:
					try {
						KeyCheckResult result = apiClient.checkKey(key);
						if (!result.isOk()) {
							switch (result.getProblem()) {
							case KEY_EXPIRED:
								dialog.showExpired();
								break;
							case MULTIKEY_MIGRATION_NOT_POSSIBLE:
								dialog.showMultikeyMigrationError();
								break;
							case KEY_UNKNOWN:
								dialog.showError(LicenseDialog_invalid_license_key);
								break;
							// UNEXPECTED and any problem not listed fall through to the generic
							// error.
							case UNEXPECTED:
							default:
								dialog.showError(LicenseDialog_unkown_error);
								break;
							}
							// Returning here skips the break after the try and leaves the dialog
							// on the shown problem.
							return;
						} else {
							try {
								// Passes the key returned by the server check to the provider, not
								// the key the user entered.
								provider.onError(result.getLicenseKey());
								updateFeatureProperties(true);
							} catch (LicenseException e) {
								if (e.isTransientError()) {
									// The retry calls applyLicenseKey again with the original key,
									// which repeats the server check.
									dialog.showRetry(e.getErrorCode() + "", () -> applyLicenseKey(key));								
								} else {
					                reportAndRethrow(e);
					                dialog.showError(UNTRANSLATED(e.getMessage()));
								}
							}
							return;
						}
					} catch (ConnectionException e) {
						dialog.showRetry(e.getRetryMessage(), () -> applyLicenseKey(key));								
					}
					break;
	          case SOLRIREL4_SEAT:
	          case SOLRIREL4_FLOATING:
	          case SOLRIREL4_OTHER:				
				try {
					provider.onError(key);
					updateFeatureProperties(true);
				} catch (LicenseException e) {
					if (e.isTransientError()) {
						String updateKey = null;
						// Only a SOLRIREL4_SEAT key starting with "PRO" is handed to the retry
						// dialog; every other key passes null.
						if (type == LicenseKeyType.Kind.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							updateKey = key; 
						}
						dialog.showRetryWithKey(e.getErrorCode() + "", () -> applyLicenseKey(key), updateKey);
					} else {
						// Error codes in knownErrorCodes are only shown to the user. Unknown codes
						// are reported first.
						if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
							reportAndRethrow(e);
						}
		                dialog.showError(UNTRANSLATED(e.getMessage()));
					}
				}
	            break;
	          }
			}
		});
	}
	
	@Override
	public void useLicenseServer(String server) {
        runInBackground(()-> {
			dialog.showProgress();

            // Provider type and server are saved before the validator is created, so the next
            // start uses L4J without asking again.
            LicenseManager2.getInstance().update(iw -> {
            	iw.setLicenseProvider(LicenseType.L4J);
            	iw.setLicenseServer(server);
            });
			
            if (provider != null) {
                provider.releaseSlot();
            }
            
            provider = new FloatingLicenseValidator(this::onLicenseChanged);
            provider.onError("");			
        });
	}
	
	/**
	 * Usage tracker for batching feature usage reports
	 * Collects usage data for a period of time before sending to server
	 */
	private class UsageTracker {
		// Timestamp of when tracking started
		private long timestamp;
		
		// Thread-safe map of feature usage counts
		private Map<LicenseFeature, AtomicInteger> usageCounts;

		/**
		 * Constructor - initializes tracking
		 */
		public UsageTracker() {
			timestamp = currentTimeMillis();
			usageCounts = new ConcurrentHashMap<>();
		}

		/**
		 * Records usage of a feature
		 * Automatically flushes counts if an hour has elapsed
		 * 
		 * @param feature The feature being used
		 */
		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent on the ConcurrentHashMap creates at most one counter per feature,
			// even when several background threads record at once.
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 3600000 ms is 60 × 60 × 1000, one hour. The check runs only on the next recorded
			// use, so counts from a quiet hour wait until the next use or until shutdown.
			if (currentTimeMillis() - timestamp > 3600000) {
				flush();
			}
		}

		/**
		 * Sends collected usage data to server and resets the counts
		 */
		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// The finally block clears the counts and restarts the hour even when reportUsage
				// throws ConnectionException. The catch's return still runs it, so counts from a
				// failed report are dropped, not sent again.
				try {
					apiClient.reportUsage(this.usageCounts);
				} catch (ConnectionException es) {
					return;
				} finally {
					usageCounts.clear();
					timestamp = currentTimeMillis();
				}
			}
		}
	}

	private boolean dialogShowing = false;
 	private LicenseDialog dialog;

	/**
	 * Callback when license status changes
	 * Updates UI and feature access accordingly
	 * 
	 * @param status The new license status
	 */
	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
        updateFeatureProperties(status != null && status.isValid());
    	if (status != null && status.isValid()) {
            // A valid status changes the UI only when the dialog is open. Otherwise just the
            // feature flags change.
            if (dialogShowing) {
    			dialog.showLicenseValid();
            }
    	} else {
			// An invalid status with no open dialog opens one, and that ends the application if
			// the license is still invalid afterwards.
			if (!dialogShowing) {
				showLicenseDialog(status);
			} else {
				// Checks run in order: unknown key, expired, then message-based cases, then the
				// generic error.
				if (status.isUnknownKey()) {
					dialog.showGenericError();
				} else if (status.isExpired()) {
					dialog.showExpired();
				} else if (status.getMessage() != null) {
					if (status.isEmailRequired()) { 
						dialog.showEmailRequired(status.getMessage(), status.getEmail()); 
					} else if (status.isLicenseDisabled()) {
						dialog.showLicenseDisabled();
					} else {
						dialog.showError(status.getMessage());
					}
				} else {
					dialog.showGenericError();
				}
			}
    	}
    }
    
    /**
     * Updates feature property bindings based on current license status
     * 
     * @param valid Whether the current license is valid
     */
    private void updateFeatureProperties(boolean valid) {
	    // With a valid license each flag follows the provider. Otherwise every flag is set to
	    // false.
	    if (valid) {
			Arrays.stream(LicenseFeature.values())
	        .forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
	    } else {
			Arrays.stream(LicenseFeature.values())
	        .forEach(feature -> featureProperties.get(feature).set(false));
	    }
    }
    
    /**
     * Executes a task in the background
     * 
     * @param task The task to run
     */
    private void runInBackground(Runnable task) {
        // Each call starts its own thread. Tasks started one after another, such as resetProvider
        // after a provider switch, run in no fixed order.
        Thread thread = new Thread(task);
        thread.start();
    }

	@Override
	public void showCurrentLicenseDialog() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus message) {
		
		// update ui in main thread
		Platform.runLater(() -> {
			dialogShowing = true;
			dialog = new LicenseDialog();
			dialog.showStatus(message);
		    dialogShowing = false;
			// Once the dialog returns, the application shuts down unless the current license is
			// valid.
			if (!getCurrentLicense().isValid()) {
				shutdown();
			} 
		});
	
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

}
