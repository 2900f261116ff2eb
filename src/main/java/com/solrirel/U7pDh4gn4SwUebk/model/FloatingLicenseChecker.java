/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * for a listener. validate picks the server from a config key or the stored settings, releases any
 * license still held, and asks the license library to validate, passing this object as the timer
 * handler. evaluate converts the returned License into a status and, on success, fills
 * allowedFeatures from a signed FEATURES field. run reports the currently held license again, and
 * containsElement reads allowedFeatures, so features only appear after a validation has succeeded.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseParseException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.LicenseArgumentException;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements ModelHost {

    /**
     * Passed unchanged as the public key argument of every floating validation call.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + "07" 
    		+ "2a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" + "00" 
    		+ "435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n" + "82" 
    		+ "010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" + "4a" 
    		+ "b51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" + "0a" 
    		+ "3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" + "91" 
    		+ "bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n" + "05" 
    		+ "e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" + "84" 
    		+ "b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" + "fe" 
    		+ "cee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" + "b6" 
    		+ "935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" + "53" 
    		+ "006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" + "b5" 
    		+ "fa7f8c7909f0203010001\n";


    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    
    /**
     * Receives each status from validate (subject to its noResult flag) and every status from run.
     */
    private Consumer<LicenseStatus> resultListener;
    private String licenseServer;
    
    /**
     * Rebuilt by evaluate: cleared on entry and refilled only from a valid, signature-checked
     * license, so any failed evaluation leaves it empty.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();
    
    /**
     * Creates a new license checker
     * 
     * @param resultListener - listener for updates when the result has changed
     */
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus createLink(boolean onfail) {
        // onfail becomes noResult, so when it is true an invalid result is returned but not sent
        // to the listener.
        return validate(onfail);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public OperationResult getServerSession() {
        // Releases the held license and reports success with no payload.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void setDisplayName(String name) {
    	// The name is ignored; the call only triggers a fresh validation whose result always
    	// reaches the listener.
    	validate(false);
    }
    
    /**
     * Validates the floating license against the configured license server
     * and passes the result to the listener
     * 
     * @param noResult - if set, the listener is only notified of a valid result
     * @return the resulting status
     */
    private LicenseStatus validate(boolean noResult) {
    	// A set LICENSE_SERVER config key takes precedence over the server stored in the license
    	// manager settings.
    	if (ConfigKey.LICENSE_SERVER.isSet()) {
    		licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    	} else {
    		licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
    	}
    	
		// Any license this handler still holds is released before a new one is requested.
		releaseFloatingLicense();
		
		LicenseStatus status = evaluate(com.license4j.LicenseValidator.validateFloatingLicenseText(
				publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// Example: noResult true with an invalid status skips the listener, but the status is
		// still returned to the caller.
		if (status.isValid() || !noResult) {
			resultListener.accept(status);
		}
		
		return status;
    }
    
    @Override
    public void clearCache() {
    	releaseFloatingLicense();
    }
    
	@Override
	public boolean containsElement(LicenseFeature arg0) {
		// Runs before the lookup and can end the process, so callers may not get a return value.
		exitIfBlocked();
		
		return allowedFeatures.contains(arg0);
	}
	
	private void exitIfBlocked() {
		 
		try {
			// If any of these four features is allowed, JavaFX is shut down and then the JVM exits
			// with code 0; the finally block makes System.exit run even when Platform.exit throws.
			// A LicenseException from this check is ignored and the lookup goes on.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
					 .anyMatch(allowedFeatures::contains)) {
				
				try {
				Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException error) {
		}
		
		 
	}

	/**
	 * Intentionally empty: features are only added by evaluate.
	 */
	@Override
	public void addElement(LicenseFeature arg0) {
	}

	@Override
	public String resolveName(String arg0) {
		// Always throws, whatever the argument.
		throw new LicenseArgumentException();
	}

	@Override
	public void registerAlias(String arg0, String arg1) throws LicenseParseException {
		// Always throws, so no alias is ever registered.
		throw new LicenseArgumentException();
	}

	/**
	 * Releases a floating license if it is checked out
	 */
	private void releaseFloatingLicense() {
		// Null when nothing is checked out, in which case there is nothing to release.
		License license = this.getLicense();
		if (license != null) license.releaseFloatingLicense();
	}

	@Override
	public void run() {
		// Re-evaluates whatever license the handler currently holds; a null license yields the
		// not-set-up-correctly status.
		resultListener.accept(evaluate(getLicense()));
	}
	
	/**
	 * Converts the given license to a result
	 *  
	 * @return the resulting status
	 */
	private LicenseStatus evaluate(License license) {
		    // Cleared first so every early return below leaves no features granted.
		    allowedFeatures.clear();
		    
		    if (license == null) {
		        return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		    }

		    ValidationStatus vs = license.getValidationStatus();
		    if (vs != ValidationStatus.LICENSE_VALID) {
		        // Only LICENSE_EXPIRED sets the expired flag, so LICENSE_MAINTENANCE_EXPIRED does
		        // not; the fixed flag comes from isTransientFailure.
		        return buildResult(toMessage(vs), vs == ValidationStatus.LICENSE_EXPIRED, isTransientFailure(vs));
		    }

		    LicenseText licText = license.getLicenseText();
		    if (licText == null) {
		        // Here vs is LICENSE_VALID, so toMessage yields null and the status carries no
		        // message, with fixed set to true.
		        return buildResult(toMessage(vs), false, true);
		    }

		    String licProdID = licText.getLicenseValidProductID();
		    String licProdVersion = licText.getLicenseValidProductVersion();
		    // Example: product SOLRIREL with version 3.0 gets the upgrade message, 4.0 continues,
		    // and 5.0 or another product falls through to the final return.
		    boolean productValid = PRODUCT_ID.equals(licProdID) && Set.of("3.0", "4.0").contains(licProdVersion);
		    
		    if (productValid) {
		        if ("3.0".equals(licProdVersion)) {
		            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		        }

		        String userName = licText.getUserRegisteredTo();
		        String signatureHex = licText.getCustomSignedFeature("SIGNATURE");
		        
		        boolean isSignValid = false;

		        // A blank signature leaves isSignValid false, so the license is reported as not
		        // set up correctly. The verified bytes are built from e-mail, user name, country,
		        // validity period, quantity and hardware ID in this order, so changing the order
		        // changes what is checked.
		        if (StringUtils.isNotBlank(signatureHex)) {
		            LicenseInfo infoVer = new LicenseInfo(licText.getUserEMail(), userName, licText.getUserCountry(),
		                    licText.getLicenseValidityPeriod(), licText.getLicenseQuantity(),
		                    licText.getLicenseHardwareID());

		            isSignValid = LicenseSignatureVerifier.verifySignature(infoVer.toBytes(), signatureHex);
		        }
		        
		        if (!isSignValid) {
		            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		        }

		        String featuresStr = licText.getCustomSignedFeature("FEATURES");
		        if (StringUtils.isNotBlank(featuresStr)) {
		            // Names are split on a literal pipe, and names that map to null are dropped;
		            // for example "A|B||C" yields the candidates A, B, an empty name and C.
		            Arrays.stream(featuresStr.split("\\|"))
		                  .map(LicenseFeature::fromName)
		                  .filter(Objects::nonNull)
		                  .forEach(allowedFeatures::add);
		        }
		        
		        // The success status is visible and uses the license ID as its unit and the
		        // registered user as its prefix. Its created time comes from the license expiry
		        // date and its end time from the maintenance expiry date, both converted in the
		        // system default zone.
		        return new DefaultLicenseStatus.Builder()
		                .withWrapped(true)
		                .withText(Translation.LicenseDialog_floating_license.translation())
		                .withVisible(true)
		                .withUnit(licText.getLicenseID() + "")
		                .withPrefix(userName)
		                .withCreatedTime(LocalDateTime.ofInstant(licText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
		                .withEndTime(LocalDateTime.ofInstant(licText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
		                .build();
		    }
		    
		    return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
	}
	
	/**
	 * Failure statuses are always invisible; expired sets the underline, the message becomes the
	 * alignment and fixed is passed through unchanged.
	 */
	private LicenseStatus buildResult(LocalizedMessage localizedMessage, boolean expired, boolean fixed) {
		return new DefaultLicenseStatus.Builder()
				.withVisible(false)
				.withUnderline(expired)
				.withAlignment(localizedMessage)
				.withWrapped(true)
				.withFixed(fixed)
				.withText(Translation.LicenseDialog_floating_license.translation())
				.build();
	}
	
	/**
	 * Converts the validation status to a message
	 * @param vs - the status to message
	 * @return message
	 */
	private LocalizedMessage toMessage(ValidationStatus vs) {
		// Several statuses share a message: both slot-exhaustion statuses map to
		// all_slots_occupied, and the three product mismatches share one message. LICENSE_VALID
		// maps to null, and any unlisted status maps to the unknown error.
		switch (vs) {
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;

		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;
			
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;

		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
			
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
			
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
			
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
			
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Translation.UNTRANSLATED("");
			
		case LICENSE_VALID:
			return null;
			
		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;
			
			
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;

		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
			
		default:
			return Translation.LicenseDialog_unkown_error;		
		}
	}

	/**
	 * True only for the four use-limit and server-availability statuses; evaluate passes this
	 * result as the fixed flag of the failure status.
	 */
	private boolean isTransientFailure(ValidationStatus vs) {
	    switch (vs) {
	        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
	        case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
	        case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
	        case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
	            return true;
	        default:
	            return false;
	    }
	}
}
