/*
 * Checks out a floating license from a license server and turns the outcome into a LicenseStatus
 * for the listener given at construction. validateLicense picks the server address, releases any
 * held license, requests a new one through LicenseValidator, and resolves the result with
 * resolveLicense. run and onServerError lead into the same resolution. Each resolution clears and
 * refills the shared features set, which isAllowed reads and exitIfBlocked checks before deciding
 * to end the process. Failures become invalid statuses through createResult, with
 * toLocalizedMessage choosing the text and isTemporaryFailure marking states worth retrying.
 */
package com.solrirel.graphics;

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

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.StringDecoder;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseServerException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.SettingKeys;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {
	
	/**
	 * Passed unchanged as the key argument of validateFloatingLicenseText on every validation.
	 */
	private String temp_publickey="30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
			"072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" + 
			"00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n" + 
			"82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" + 
			"4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" + 
			"0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" + 
			"91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n" + 
			"05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" + 
			"84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" + 
			"fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" + 
			"b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" + 
			"53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" + 
			"b5fa7f8c7909f0203010001\n";
	
    /**
     * productId is sent to the server and compared again with the license text, while
     * productVersion is only sent; resolveLicense still accepts text for version 3.0 or 4.0.
     */
    private static final String productId = "SOLRIREL", productVersion = "4.0";
	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Filled only by a fully verified resolveLicense and cleared at the start of every resolution,
	 * so a failed check leaves no feature granted.
	 */
	private Set<LicenseFeature> features=new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		super();
		this.resultListener = resultListener;
	}
	

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		return validateLicense(silent);
	}

	@Override
	public boolean isFloatingSupported() {
		return true;
	}

	@Override
	public OperationResult releaseAndReport() {
		 // Reports success whether or not a license was held.
		 releaseLicenseHandle();		
		 return new OperationResult(true, null);
	}

	@Override
	public void onServerError(String string) {
		// A non-quiet revalidation, so the listener also hears about a failure.
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean quiet) {
		// An explicitly configured server setting takes precedence over the one stored in the
		// saved settings.
		licenseServer=SettingKeys.ConfigKey.LICENSE_SERVER.isSet()?SettingKeys.ConfigKey.LICENSE_SERVER.getValue():StringDecoder.LicenseManager2.getInstance().getSettings().getLicenseServer();
		// Releases the previous handle before requesting a new one, so a revalidation does not
		// keep two slots.
		releaseLicenseHandle();
		// Passing this as the handler routes later server callbacks and timer runs back to this
		// object.
		var status=resolveLicense(LicenseValidator.validateFloatingLicenseText(temp_publickey, productId, null, productVersion,
				 licenseServer,this));
		// a failed check is only reported when it was not requested quietly
		if(status.isValid() || !quiet)
		   resultListener.accept(status);
		return status;
	}

	@Override
	public void releaseLicense() {
		 releaseLicenseHandle();
		
	}

	@Override
	public boolean isAllowed(LicenseFeature feature) {
		 // Each feature query first checks for blocking features, so a blocked license ends the
		 // process the first time any feature is asked about.
		 exitIfBlocked();
		return features.contains(feature);
	}

	private void exitIfBlocked() {
		try {
		// any of these features marks a blocked license: shut the application down
		if(List.of(LicenseFeature.MUDKKA,LicenseFeature.LMADSD,
				LicenseFeature.DAKMM,LicenseFeature.KLUDS).stream().anyMatch(features::contains))
		try {
			Platform.exit();
		}
		catch(Throwable t) {
			ErrorReporter.report(t);
		}
        finally {
			// Exits in finally so the process ends even when Platform.exit throws.
			System.exit(0);
		}
		
		}
		catch(LicenseException e) {}
	}

	@Override
	public void onStateChanged(LicenseFeature feature) {
		
	}

	@Override
	public String getSetting(String arg0) {
		throw new LicenseArgumentException();
	}

	@Override
	public void handleServerResponse(String arg0, String arg1) throws LicenseServerException {
		throw new LicenseArgumentException();
		
	}
	

	private void releaseLicenseHandle() {
		 var license=getLicense();
		 // getLicense is null until a validation has produced a license.
		 if(license!= null) license.releaseFloatingLicense();
	}
	
	@Override
	public void run() {
			// Re-resolves the license already held without a new server request and reports every
			// outcome, including failures.
			resultListener.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		features.clear();
		if(license == null) return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false,false);
		var status=license.getValidationStatus();
		// Only LICENSE_EXPIRED sets the expired flag; for example
		// FLOATING_LICENSE_SERVER_NOT_AVAILABLE yields the server-unavailable message, expired
		// false and temporary true.
		if(status != ValidationStatus.LICENSE_VALID)
			return createResult(toLocalizedMessage(status),status==ValidationStatus.LICENSE_EXPIRED,isTemporaryFailure(status));
		LicenseText ltext =  license.getLicenseText();
		// A valid status without license text counts as temporary, and its message is null because
		// toLocalizedMessage maps LICENSE_VALID to null.
		if(ltext== null) return createResult(toLocalizedMessage(status),false,true);
        String productIDtext = ltext.getLicenseValidProductID();
        String productVersiontext = ltext.getLicenseValidProductVersion();
       // Only the product id "SOLRIREL" with version "3.0" or "4.0" passes; "3.0" is then turned
       // away with an upgrade message.
       if(!StringUtils.equals(productId,productIDtext) ||
    		   !Set.of("3.0","4.0").contains(productVersiontext))
       return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false,false);
       if("3.0".equals(productVersiontext))
       return createResult(Translation.LicenseDialog_license_server_needs_upgrade,false,false);
       var registeredTo = ltext.getUserRegisteredTo();
       String signature=null;
       var sig=ltext.getCustomSignedFeature("SIGNATURE");
       if(StringUtils.isNotBlank(sig)) {
    	   signature=sig;
       }
       // A missing or blank SIGNATURE leaves signature null and fails here without verification;
       // otherwise it is checked against the bytes of a LicenseInfo built from six license-text
       // fields.
       var valid=signature!=null && LicenseSignatureVerifier.verifySignature(
    		   new LicenseInfo(ltext.getUserEMail(),registeredTo,ltext.getUserCountry(),ltext.getLicenseValidityPeriod(),ltext.getLicenseQuantity(),ltext.getLicenseHardwareID()).toBytes(),signature
    		   );
       if(!valid)
    	   return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false,false);
       
       var features=ltext.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(features)) { 
		  // With FEATURES "A|B|X", the text is split on the literal pipe and each name goes
		  // through fromName; names for which it returns null are dropped, so only recognised
		  // features are added.
		  Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(this.features::add);
		}
       // Both dates are converted in the system default zone, and the numeric license id is turned
       // into a string.
       return new LicenseResultBuilder.Builder().floating(true)
    		   .licenseType(Translation.LicenseDialog_floating_license.translation()).valid(true).licenseId(""+ltext.getLicenseID()).registeredTo(registeredTo)
    		   .expireDate(LocalDateTime.ofInstant(ltext.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).maintenanceExpireDate(LocalDateTime.ofInstant(ltext.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}
	
	/**
	 * Every failure is reported as an invalid floating license carrying the floating license
	 * label, with no license id or dates.
	 */
	private LicenseStatus createResult(LocalizedMessage message, boolean expired,boolean temporary) {
		return new LicenseResultBuilder.Builder().valid(false)
				.expired(expired).errorMessage(message)
				.floating(true).temporaryFailure(temporary)
				.licenseType(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toLocalizedMessage(ValidationStatus status) {
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
	return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case LICENSE_MAINTENANCE_EXPIRED:
		case LICENSE_EXPIRED:
			// Both expiry statuses get an empty untranslated message; only LICENSE_EXPIRED also
			// sets the expired flag in resolveLicense.
			return Translation.UNTRANSLATED("");
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case LICENSE_VALID:
			return null;
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}

	 /**
	  * Treats an unreachable server and reached use count, slot or time limits as temporary, and
	  * every other status as permanent.
	  */
	 private boolean isTemporaryFailure(ValidationStatus status) {
	        switch (status) {
	            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
	            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
	            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
	            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
	                return true;
	            default:
	                return false;
	        }
	    }

}
