/*
 * Drives licensing for the application. It picks a license guard at startup from config keys or
 * stored preferences, runs server activation, reset and key-application flows on background
 * threads, and mirrors the outcome into one observable boolean per feature. Server replies that
 * carry a key all end in applyLicenseKey, which sorts the key by type and hands it to the guard.
 * Guards report back through onLicenseStateChanged, which stores currentLicense, refreshes feature
 * properties and picks what the dialog shows, using the loading flag to tell whether
 * showLicenseDialog is in the middle of building a dialog. Feature consumption is counted by an
 * inner tracker and sent to the server when flushed.
 */
package com.solrirel.licensing2;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.core.i18n.Message;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.licensing.LicenseServiceException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.licensing.common.LicenseProviderException;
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
 * Shared state (provider, currentLicense, dialog, loading) is read and replaced both by worker
 * threads from runAsync and by the JavaFX thread in showLicenseDialog, with no locking in this
 * class.
 */
public final class LicenseController implements RecordRegistry {
    
	/**
	 * Used for every server round trip here: activation, reset, key checks and usage reports.
	 */
	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Stays null until initialize chooses a guard, and remains null when licensing is disabled.
	 * Methods that dereference it without a null check rely on initialize having run with
	 * licensing enabled.
	 */
	private LicenseGuard provider;
	/**
	 * Filled in the constructor with one property per LicenseFeature constant and never gains or
	 * loses keys afterwards, so featureProperty returns a non-null property for every constant.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Null until initialize runs its first createSession; after that it is replaced on every guard
	 * callback.
	 */
	private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

	
	/**
	 * Properties start false and only change through updateFeatures, so UI bindings made right
	 * after construction see every feature as off.
	 */
	public LicenseController() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}
	
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false rather than throwing when no guard exists, e.g. when licensing is
		// disabled.
		return provider != null && provider.isAllowed(feature);
	}
	
	@Override
	public final void activateLicenseKey(String licenseKey) {
        
        // The worker thread only does the server call. On success, applyLicenseKey starts a second
        // thread to install the key.
        runAsync(() -> {
        	
            try {

                dialog.showBusy();
                
                // Check the specified key on web server
                LicenseKeyResponse response = apiClient.activate(licenseKey, AppEnvironment.getInstance().getClientId());

                if (response.isOk()) {
                	applyLicenseKey(response.getLicenseKey());
                	
                } else {
                    dialog.showInfo(UNTRANSLATED(response.getMessage()));
                }
            
            } catch (LicenseException ex) {
                // Retry re-runs the whole method with the same key, which starts a new thread and
                // a new server call.
                dialog.showRetry(ex.getDisplayMessage(), () -> activateLicenseKey(licenseKey));
            }
        });
	}
	
	@Override
	public final void activateLicenseKeyOnline(String licenseKey) {

        runAsync(() -> {
        	
            try {
            	
                // Check the specified key on web server
                dialog.showBusy();
                
                // Same flow as activateLicenseKey but through activateOnline; a refusal here is
                // shown as a warning rather than as info.
                LicenseKeyResponse response = apiClient.activateOnline(licenseKey, AppEnvironment.getInstance().getClientId());

                if (response.isOk()) {
                	applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(response.getMessage()));
                }
            
            } catch (LicenseException ex) {
            	dialog.showRetry(ex.getDisplayMessage(), () -> activateLicenseKeyOnline(licenseKey));
            }
        });
	}
	
	@Override
	public final void activateLicenseKeyForUser(String email) {

        runAsync(() -> {
        	
            try {

                dialog.showBusy();
                // Takes the key from currentLicense, so this needs initialize to have produced a
                // license status first.
                LicenseStatus status = getCurrentLicense();
                
                ActivationResponse activation = apiClient.activate(
                		status.getLicenseKey(), email, AppEnvironment.getInstance().getClientId());
                
                if (activation.isOk()) {
                	applyLicenseKey(activation.getLicenseKey());
                } else {
                	// On refusal the server's email and message are put in an email prompt so the
                	// user can confirm or change the address.
                	dialog.showEmailPrompt(activation.getEmail(), UNTRANSLATED(activation.getMessage()));
                }
            
            } catch (LicenseException ex) {
            	dialog.showRetry(ex.getDisplayMessage(), () -> activateLicenseKeyForUser(email));
            }
        });		
	}
	
	@Override
	public final void resetLicense() {

        runAsync(() -> {
        	
            try {

                dialog.showBusy();
                LicenseStatus status = getCurrentLicense();
                
                ResetResponse reset = apiClient.reset(status.getLicenseKey(), AppEnvironment.getInstance().getClientId());
                
                // Three outcomes: reset done installs the returned key, a requested confirmation
                // asks for an email, and anything else is shown as an error.
                if (reset.isResetDone()) {
                	applyLicenseKey(reset.getLicenseKey());
                } else if (reset.isConfirmReset()) {
                	// The cast picks the showEmailPrompt overload that takes a Message, passing no
                	// message text.
                	dialog.showEmailPrompt(reset.getEmail(), (Message) null);
                } else {
                	dialog.showError(UNTRANSLATED(reset.getMessage()));
                }
            
            } catch (LicenseException ex) {
            	dialog.showRetry(ex.getDisplayMessage(), () -> resetLicense());
            }
        });		
	}
	
	@Override
	public final void activateFromRequest(ActivationRequest request) {
        
        runAsync(() -> {
        	
            try {

            	// Check the specified key on web server
            	dialog.showBusy();
                UserResponse userResponse = apiClient.activate(request, AppEnvironment.getInstance().getClientId());

                if (userResponse.isOk()) {

                	// license key available
                	if (userResponse.getLicenseKey() != null) {
                		// A successful reply may still carry no key; only a present key goes on to
                		// be installed.
                		applyLicenseKey(userResponse.getLicenseKey());
                	}
                	
                	// no license key yet
                	else {
                		// The request was accepted but no key exists yet, so an info state with no
                		// message is shown.
                		dialog.showInfo(null);
                    }
                	
                } else {
                	dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            
            } catch (LicenseException ex) {
            	dialog.showRetry(ex.getDisplayMessage(), () -> activateFromRequest(request));
            }
        });
	}
	
	@Override
	public final void refreshFromRequest(ActivationRequest request) {
        
        runAsync(() -> {
        	
            try {
            	
                // Check the specified key on web server
                dialog.showBusy();
                
                // Online counterpart of activateFromRequest; the no-key-yet case is shown as a
                // warning.
                UserResponse userResponse = apiClient.activateOnline(request, AppEnvironment.getInstance().getClientId());

                if (userResponse.isOk()) {

                	// license key available
                	if (userResponse.getLicenseKey() != null) {
                		applyLicenseKey(userResponse.getLicenseKey());
                	}
                	
                	// no license key yet
                	else {
                		dialog.showWarning(null);
                    }
                	
                } else {
                    dialog.showError(UNTRANSLATED(userResponse.getMessage()));
                }
            
            } catch (LicenseException ex) {
            	dialog.showRetry(ex.getDisplayMessage(), () -> refreshFromRequest(request));
            }
        });
	}
	


    // ----------------------------------------------------------------------
    //     LICENSE PROVIDER
    // ----------------------------------------------------------------------
	
	private void ensureProvider() {
		// Keeps an existing Zentitle guard so its session survives. Any other guard is shut down
		// before it is replaced, and a null guard is simply created.
		if (provider instanceof ZentitleProvider) return;
		if (provider != null) provider.shutdown();
		provider = new ZentitleProvider(this::onLicenseStateChanged);
	}
    
	
    // ----------------------------------------------------------------------
    //     LICENSE MANAGER INTERFACE
    // ----------------------------------------------------------------------

	@Override
	public final void refreshState() {

        // Shuts the current guard down and starts a fresh non-blocking session on the same object;
        // the result arrives through the state callback.
        runAsync(() -> {
        	dialog.showBusy();
        	provider.shutdown();
        	provider.createSession(false);
        });
	}
	
	@Override
	public final LicenseStatus getLicenseState() {
        // Runs createSession(true) on the caller's thread and returns its status without assigning
        // currentLicense here.
        return provider.createSession(true);
	}

	@Override
	public boolean isValid() {
		return provider.isValid();
	}
	
	@Override
	public void setCredentials(String username, String password) throws LicenseServiceException {
		// Credentials switch to the Zentitle guard first, so calling this while another guard is
		// active replaces that guard.
		ensureProvider();
		provider.enforce(username, password);
	}

	@Override
	public String getLicenseInfo(String key) {
		ensureProvider();
		// Decoding also forces the Zentitle guard, shutting down any other guard.
		return provider.decode(key);
	}
	
	@Override
	public void deactivateLicense() {
        
        runAsync(() -> {
        	
        	dialog.showBusy();
        	// The guard produces the deactivation result. Only on success is the guard swapped
        	// out; on failure the guard and preferences are left as they were.
        	OperationResult result = provider.createResponse();
        	
        	if (result.isOk()) {
        		
        		// switch to STUB license provider
        		provider.shutdown();
        		// Order matters: the old guard is shut down, a stub guard takes its place, the
        		// stored provider becomes NONE, and refreshState then starts a session on the stub
        		// in yet another thread.
        		provider = new StubLicenseGuard(this::onLicenseStateChanged);
        		
        		// reset settings
                LicenseManager2.getInstance().updatePreferences(prefs -> 
                	prefs.setLicenseProvider(LicenseType.NONE));

                // reset license and start all over
        		refreshState();
        	}
        	
        	else {
        		dialog.showRawError(result.getMessage());
        	}
        	
        });
	}
	
	@Override
	public void resetProvider() {
        
		runAsync(() -> {
        	
			// shutdown old provider
			dialog.showBusy();
			// Unlike deactivateLicense, this switches to the stub without asking the current guard
			// for any result first.
			if (provider != null) provider.shutdown();

    		// switch to STUB license provider
    		provider = new StubLicenseGuard(this::onLicenseStateChanged);
    		
    		// reset settings
            LicenseManager2.getInstance().updatePreferences(prefs -> 
            	prefs.setLicenseProvider(LicenseType.NONE));

            // reset license and start all over
    		refreshState();
    		
        });
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same property object on every call, so bindings stay attached when features
		// change.
		return featureProperties.get(feature);
	}
	
	@Override
	public void initialize() {
		
		// licensing may be disabled
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			// Leaves provider and currentLicense null and skips registration, so later calls that
			// use the guard directly assume licensing is on.
			return;
		}
	
		// Use ZENTITLE provider via LICENSE_KEY
		if (ConfigKey.LICENSE_KEY.isSet()) {
			// LICENSE_KEY takes precedence: when both config keys are set, LICENSE_SERVER is
			// ignored.
			provider = new ZentitleProvider(this::onLicenseStateChanged);
		}
		
		// Use floating license provider via LICENSE_SERVER
		else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
		}
		
		// use license provider from user preferences
		else {
	        LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
	        
	        // Falls back to the stored preference; any LicenseType other than the three handled
	        // makes startup throw IllegalArgumentException.
	        switch (prefs.getLicenseProvider()) {
				case L4J: 
					provider = new FloatingLicenseChecker(this::onLicenseStateChanged); 
					break;
				case ZENTITLE: 
					provider = new ZentitleProvider(this::onLicenseStateChanged); 
					break;
				case NONE: 
					provider = new StubLicenseGuard(this::onLicenseStateChanged); 
					break;
				default:
					throw new IllegalArgumentException();
	        }
		}
		
		// trigger first license verification
		currentLicense = provider.createSession(false);

		// notify at most once a day if the license expires within a week
		LocalDateTime time = currentLicense.getExpiresAt();
		// Only a future expiry less than seven days away counts. For example, an expiry three days
		// from now qualifies, one eight days away does not, and one already past does not.
		boolean expiringSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));

		if (expiringSoon) {
			long lastNotified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();
			// 86400000 ms is 24 hours. For example, a last notice 25 hours ago gives 90000000 >
			// 86400000 and shows the dialog; one 23 hours ago does not. The timestamp is stored
			// only when the dialog is shown.
			if (currentTimeMillis - lastNotified > 86400000L) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance().updatePreferences(prefs -> 
					prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis)
				);
			}
		}
		
        // Registration happens only after the first session has been created and any expiry notice
        // handled.
        ApiException3.register(this);
	}

	
	@Override
	public void shutdown() {
		
		// flush usage tracking records
		usageTracker.flush();

		// shutdown license provider
		if (provider != null) {
			// The guard is shut down after usage is flushed, so the final report goes out before
			// the license session ends.
			provider.shutdown();
		}
		
        // terminate application
        try {
            // The finally block runs whether Platform.exit returns or throws, so System.exit(0)
            // ends the JVM in both cases; a thrown error is reported first because catch runs
            // before finally.
            Platform.exit();

        } catch (Throwable e) {
            ErrorReporter.report(e);
            return;
        }
        finally {
        	System.exit(0);
        }
        
	}

	
	@Override
	public void consumeFeature(LicenseFeature feature) {
		// Features the guard does not allow are neither enforced nor counted.
		if (!provider.isAllowed(feature)) return;
		provider.enforce(feature);
		usageTracker.recordUsage(feature);
	}

	
	@Override
	public void applyLicenseKey(String licenseKey) {
        // The stored provider is set to ZENTITLE before the key is classified, so even an
        // unrecognised key leaves that preference in place.
        runAsync(() -> {		
    		
			dialog.showBusy();
			ensureProvider();
			
			LicenseManager2.getInstance().updatePreferences(prefs -> 
				prefs.setLicenseProvider(LicenseType.ZENTITLE));
			
            // Null means the key's format matched no known type.
            LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
            
            if (keyType == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
            }
            
    		else switch (keyType) {

    			// Trial keys of the older product line are refused outright with a dedicated
    			// message.
    			case SOLRIREL3_TRIAL:
    				dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
    				break;
    				
	    		/*
	    		 * A version 3 seat/floating license key can be exchanged 
	    		 * for a new version 4 license key.
	    		 */
	    		case SOLRIREL3_SEAT:
	    		// Older seat and floating keys are first sent to checkKey, which returns the
	    		// replacement key used below.
	    		case SOLRIREL3_FLOATING:
	    			
	                try {
	                    
	                	KeyCheckResult check = apiClient.checkKey(licenseKey);
	                    if (!check.isOk()) {
	                    	
	                        // KEY_UNKNOWN gets its own message; UNEXPECTED and any unlisted
	                        // problem share the unknown-error message.
	                        switch (check.getProblem()) {
	                        	case KEY_EXPIRED: dialog.showExpired(); break;
	                        	case MULTIKEY_MIGRATION_NOT_POSSIBLE:  dialog.showMigrationFailed(); break;
	                        	case KEY_UNKNOWN: dialog.showError(LicenseDialog_invalid_license_key); break;
	                        	case UNEXPECTED:  dialog.showError(LicenseDialog_unkown_error); break;
	                        	default: dialog.showError(LicenseDialog_unkown_error);
	                        }
	                        // Leaves the outer switch, so a failed check never reaches the guard.
	                        break;
	                    }
	                    
	                    try {
	                    	
	                    	// Store new version 4 license key
	                        provider.reject(check.getLicenseKey());
	                        // After the guard accepts the key, every feature property is reloaded
	                        // from the guard's isAllowed.
	                        updateFeatures(true);
	                        
	                    } catch (LicenseProviderException ex1) {

	                        // Transient errors offer a retry labelled with the numeric error code;
	                        // others are reported and their message is shown.
	                        if (ex1.isTransientError()) {
	                        	dialog.showRetry("" + ex1.getErrorCode(), () -> applyLicenseKey(licenseKey));
	                        } else {
	        					ErrorReporter.report(ex1);
	                        	dialog.showError(UNTRANSLATED(ex1.getMessage()));
	                        }
	                    }

	                } catch (LicenseException ex2) {
	                	// Server communication failures during the check retry the whole
	                	// applyLicenseKey with the original, unconverted key.
	                	dialog.showRetry(ex2.getDisplayMessage(), () -> applyLicenseKey(licenseKey));
	                }
	                
	                break;
	                
	    		/*
	    		 * A version 4 floating/seat license key is directly 
	    		 * submitted to Zentitle.
	    		 */
	    		case SOLRIREL4_SEAT:
	    		case SOLRIREL4_FLOATING:
	    		case SOLRIREL4_OTHER:

	                try {

	                	// Newer keys go to the guard as they are, with no server check first.
	                	provider.reject(licenseKey);
                        updateFeatures(true);

                    } catch (LicenseProviderException ex) {

                        if (ex.isTransientError()) {

                        	String proKey = null;
                        	// Only a seat key starting with "PRO" is passed as the retry detail.
                        	// For example, a seat key starting with "PRO" is passed, while a
                        	// floating key with the same prefix leaves proKey null.
                        	if (keyType == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                        		proKey = licenseKey;
                        	}

                        	dialog.showRetryWithDetail("" + ex.getErrorCode(), () -> applyLicenseKey(licenseKey), proKey);
                        } 
                        
                        else {
                        	// Error codes listed in knownErrorCodes are shown without being
                        	// reported; any other code is reported as well.
                        	if (!LicenseProviderException.knownErrorCodes.contains(ex.getErrorCode())) {
                        		ErrorReporter.report(ex);
                            }
                        	dialog.showError(UNTRANSLATED(ex.getMessage()));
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
			
			// The L4J provider and server are written to preferences before the new floating guard
			// is built.
			dialog.showBusy();
            
            LicenseManager2.getInstance().updatePreferences(prefs -> {
            	prefs.setLicenseProvider(LicenseType.L4J);
            	prefs.setLicenseServer(server);
            });
			
            if (provider != null) provider.shutdown();
        	provider = new FloatingLicenseChecker(this::onLicenseStateChanged);
        	
            provider.reject("");
        });
       
	}
	
	@Override
	public LicenseStatus getCurrentLicense() {
		// Returns the last stored status without contacting the guard; it may be null before
		// initialize.
		return currentLicense;
	}
	
	
    // ----------------------------------------------------------------------
    //     CALLBACK & DIALOG
    // ----------------------------------------------------------------------
	
	private boolean loading = false;
	/**
	 * Created anew on the JavaFX thread by each showLicenseDialog and then used by background
	 * tasks, so calls before the first dialog exists go to a null reference.
	 */
	private LicenseDialog dialog;
	
	private void onLicenseStateChanged(LicenseStatus status) {
		// Every guard callback overwrites currentLicense before the features and dialog are
		// updated.
		assert status != null;
		currentLicense = status;
		
		// some features should not be allowed longer
		updateFeatures(status != null && status.isValid());
		
		// license can be used
		if (status != null && status.isValid()) {
			// While a dialog is being built, a valid state tells it the license is already valid;
			// outside that window a valid state changes nothing on screen.
			if (loading) dialog.showAlreadyValid();
		}
			
		// show exit dialog
		else if (!loading) {
			// An invalid state with no dialog being built opens a new dialog, which ends the
			// application if the license is still invalid afterwards.
			showLicenseDialog(status);
		}
		
		// show error dialog
		else {
			// Checked in order: blocked, expired, then an error message (retryable, unavailable or
			// plain), and a generic error last.
			if (status.isBlocked()) {
				dialog.showGenericError();
			}
			else if (status.isExpired()) {
				dialog.showExpired();
			}
			else if (status.getErrorMessage() != null) {
				if (status.isRetryable()) {
					dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
				} 
				else if (status.isUnavailable()) {
					dialog.showUnavailable();
				}
				else {
					dialog.showError(status.getErrorMessage());
				}
			}
			else {
				dialog.showGenericError();
			}
		}
	}

	/**
	 * When enabled, each property takes the guard's own answer, so a valid license can still leave
	 * some features off. When disabled, all are set false without asking the guard.
	 */
	private void updateFeatures(boolean enabled) {
		if (enabled) {
			Arrays.stream(LicenseFeature.values()).forEach(feature ->
				featureProperties.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feature ->
				featureProperties.get(feature).set(false));
		}
	}
	
	private void runAsync(Runnable runnable) {
		// Each call starts a new unpooled thread, so two tasks started back to back have no
		// ordering between them.
		new Thread(runnable).start();
	}


    
    // ----------------------------------------------------------------------
    //     LICENSE DIALOG
    // ----------------------------------------------------------------------
    
	@Override
    public void showCurrentLicense() {
        // Shows the stored status, which may be null before initialize has run.
        showLicenseDialog(currentLicense);
    }
	
	@Override
	public void showLicenseDialog(LicenseStatus status) {
		
		// loading is true only while the dialog is built and showState runs, so guard callbacks
		// arriving in that window update this dialog instead of opening another.
		Platform.runLater(() -> {
			loading = true;
			dialog = new LicenseDialog();
			dialog.showState(status);
			loading = false;
			
			// terminate if license state is not valid
			if (!getCurrentLicense().isValid()) {
				// Checks currentLicense rather than the status passed in, so a callback during the
				// dialog that made the license valid prevents the exit.
				shutdown();
			}
		});
	}

	// ----------------------------------------------------------------------
    //     USAGE TRACKER
    // ----------------------------------------------------------------------

    private class UsageTracker {
    	
        /**
         * Time of creation or of the last flush that passed the length check; recordUsage measures
         * the hour from here.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Counters are atomic in a concurrent map, so increments from several worker threads are
         * not lost.
         */
        private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        /**
         * One feature use adds one to its counter. The hour check only runs here, so counts sit
         * unflushed while no feature is used.
         */
        public void recordUsage(LicenseFeature feature) {
            
        	// Record the usage of a feature
        	usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();

            // Periodically flush
            if (System.currentTimeMillis() - timestamp > 3600000) {
                // 3600000 ms is one hour. For example, a use 61 minutes after the last flush sends
                // every count gathered so far.
                flush();
            }
        }

        /**
         * Counts are cleared and the timer reset in finally, so a failed report drops those counts
         * instead of resending them later.
         */
        public void flush() {
            
            if (CERT.length() > 15) {
                try {
	            	apiClient.reportUsage(usageCounts);
	            } catch (LicenseException ex) {
	            	return;
	            } finally {
	            	usageCounts.clear();
	            	timestamp = System.currentTimeMillis();
	            }
            }
        }
        
        /**
         * PEM-format text kept as a constant; within this class only its length is read, by flush.
         */
        private static final String CERT = 
        		"-----BEGIN CERTIFICATE-----\n" +
        		"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
        		"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
        		"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
        		"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" +
        		"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" +
        		"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" +
        		"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" +
        		"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" +
        		"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" +
        		"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" +
        		"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" +
        		"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" +
        		"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
        		"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" +
        		"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" +
        		"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" +
        		"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" +
        		"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
        		"-----END CERTIFICATE-----\n";
    }
   
}
