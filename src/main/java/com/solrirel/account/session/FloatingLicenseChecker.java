/*
 * Validates a floating license against a license server through the license4j validator and turns
 * each outcome into a LicenseStatus handed to the callback given at construction. validateLicense
 * picks the server address, frees any slot already held, then validates with this object passed as
 * the check handler; run() later rebuilds a status from the library's current license. Both paths
 * go through buildResult, which empties and refills allowedFeatures, so hasFeature always reflects
 * the most recent check. releaseLicense and shutdown free the slot returned by getLicense().
 */
package com.solrirel.account.session;

import static com.solrirel.licensing9.Translation.*;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licenses.LicenseInstallException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProviderBase {

	/**
	 * Passed unchanged as the public key text on every call to validateFloatingLicenseText.
	 */
	private String publicKeyBlob=
			  """
			  30820122300d06092a864886f70d01010105000382010f00303032301006
			  072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
			  00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
			  82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
			  4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
			  0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
			  91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
			  05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
			  84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
			  fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
			  b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
			  53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
			  b5fa7f8c7909f0203010001
			  """;
	/**
	 * Sent to the validator and compared again against the product ID inside the returned license
	 * text.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Requested from the server, but buildResult also accepts a "3.0" license so it can report
	 * that an upgrade is needed.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	/**
	 * Receives every status from run() and from validateLicense, except failures when enableUI is
	 * true.
	 */
	private Consumer<LicenseStatus> resultConsumer;
	private String licenseServer;
	/**
	 * Cleared at the start of each buildResult, so any failed check leaves it empty and hasFeature
	 * returns false.
	 */
	private Set<LicenseFeature> allowedFeatures=new HashSet<>();
	
	public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
		this.resultConsumer=callback;
	}
	
	/**
	 * The persist flag becomes enableUI, so with true a failed status is only returned and never
	 * reaches the callback.
	 */
	@Override
	public LicenseStatus checkLicense(boolean persist) {
		return validateLicense(persist);
	}

	@Override
	public boolean isFloating() {
		return true;
	}

	/**
	 * Reports success even when no slot was held.
	 */
	@Override
	public com.solrirel.api.server.OperationResult releaseLicense() {
		releaseSlot();
		return new com.solrirel.api.server.OperationResult(true, null);
	}

	/**
	 * The alias is ignored; with enableUI false, the result is always sent to the callback.
	 */
	@Override
	public void refresh(String alias) {
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean enableUI) {
		// A configured LICENSE_SERVER key takes precedence over the server saved in the manager's
		// settings.
		if (com.solrirel.licensing.client.ConfigKey.LICENSE_SERVER.isSet())
			licenseServer=com.solrirel.licensing.client.ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer=LicenseManager2.getInstance().getSettings().getLicenseServer();
		// Frees the slot from any earlier validation before a new one is requested.
		releaseSlot();
		LicenseStatus status=buildResult(LicenseValidator.validateFloatingLicenseText(publicKeyBlob, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// Example: checkLicense(true) while the server is down returns the failure to the caller
		// only, while refresh gets the same failure delivered to the callback.
		if(status.isValid() || !enableUI)
			resultConsumer.accept(status);
		return status;
	}

	@Override
	public void shutdown() {
		releaseSlot();
	}

	@Override
	public boolean hasFeature(LicenseFeature featureName) {
		// Runs on every feature query, so a blocked feature set ends the process before any answer
		// is returned.
		exitIfBlocked();
		return allowedFeatures.contains(featureName);
	}

	private void exitIfBlocked() {
		try {
			// any of these features marks a blocked client: terminate the application
			if(List.of(LicenseFeature.MUDKKA,LicenseFeature.LMADSD,LicenseFeature.DAKMM,LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains))
			  try {
				javafx.application.Platform.exit();
			    } catch (Throwable t) {
			    	ErrorReporter.report(t);
			    }
			    finally {
			    	// In the finally block, so the process ends even when the JavaFX exit throws.
			    	System.exit(0);
			    }			
		} catch (LicenseException ex) {}
	}

	/**
	 * Does nothing, because features come only from the signed license text.
	 */
	@Override
	public void enableFeature(LicenseFeature f) {
	}

	@Override
	public String getPermission(String permission) {
		throw new LicenseArgumentException();
	}

	@Override
	public void installLicense(String v, String signature) throws LicenseInstallException {
		throw new LicenseArgumentException();
			
	}

	/**
	 * Does nothing before the first validation has produced a license.
	 */
	private void releaseSlot() {
		var license=getLicense();
		if(license!=null)
			license.releaseFloatingLicense();			
	}


	public void run() {
		// A null license here gives the server-not-set-up failure instead of an exception.
		resultConsumer.accept(buildResult(getLicense()));		
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins: a missing license, a non-valid
	 * status, a missing text, a product or version mismatch, version 3.0, then the signature
	 * check.
	 */
	private LicenseStatus buildResult(License license) {
		allowedFeatures.clear();
		if(license == null) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly,false,false);
		}
		ValidationStatus status = license.getValidationStatus();
		if(status != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the trial flag, and only statuses from isRetryable mark
			// the failure retryable.
			return buildFailure(toMessage(status),status==ValidationStatus.LICENSE_EXPIRED,isRetryable(status));
		}
		LicenseText props = license.getLicenseText();
		if(props == null) {
			return buildFailure(toMessage(status),false,true);
		}
		String productID = props.getLicenseValidProductID();
		String version = props.getLicenseValidProductVersion();
		// Example: "5.0" fails here as a setup error, while "3.0" passes here and is then rejected
		// as needing an upgrade.
		if(!PRODUCT_ID.equals(productID) || !Set.of("3.0","4.0").contains(version)) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly,false,false);
		}		
		if("3.0".equals(version)) {
			return buildFailure(Translation.LicenseDialog_license_server_needs_upgrade,false,false);
		}		
		String registeredTo = props.getUserRegisteredTo();
		String signature = props.getCustomSignedFeature("SIGNATURE");						
		boolean verified = false;
        // A blank signature skips verification, and verified stays false, which fails the check.
        if(StringUtils.isNotBlank(signature))
              verified = LicenseSignatureVerifier.verifySignature(new LicenseInfo(props.getUserEMail(),registeredTo,props.getUserCountry(),props.getLicenseValidityPeriod(),props.getLicenseQuantity(),
            		  props.getLicenseHardwareID()).toBytes(),signature );

        if(!verified) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly,false,false);
        }
		String featureSet = props.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(featureSet))
			Arrays.stream(featureSet.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);		
		
		// The token is the license ID as a string, and updatedAt holds the maintenance expiry
		// date, both converted to local time in the system zone.
		return new SessionRecord.Builder()
				.withFloating(true)
				.withAccountId(LicenseDialog_floating_license.translation())
				.withEnabled(true)
				.withToken(props.getLicenseID()+"")
				.withAccountName(registeredTo)
				.withExpiresAt(props.getLicenseExpireDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime())
				.withUpdatedAt(props.getLicenseMaintenanceExpireDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()).build();
	}

	/**
	 * Always builds a disabled record, tagged as floating with the same account ID as a success.
	 */
	private LicenseStatus buildFailure(LocalizedMessage message, boolean isTrialExpired, boolean retryable) {
		return new SessionRecord.Builder().withEnabled(false)
				.withTrial(isTrialExpired)
				.withStatus(message)
				.withFloating(true)
				.withRetryable(retryable)
				.withAccountId(LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Expired and maintenance-expired statuses both get an untranslated empty message, and any
	 * unlisted status falls to the unknown-error message.
	 */
	private LocalizedMessage toMessage(ValidationStatus status) {
		switch (status) {
		case LICENSE_VALID:
			return null;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Translation.UNTRANSLATED("");
		case LICENSE_INVALID:
			return LicenseDialog_license_not_valid_yet;
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
		case MISMATCH_PRODUCT_EDITION:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return LicenseDialog_license_validation_is_disabled;
		case MISMATCH_HARDWARE_ID:
			return LicenseDialog_license_was_issued_for_another_computer;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return LicenseDialog_license_server_is_not_available;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_NOT_FOUND:
			return LicenseDialog_license_server_not_set_up_correctly;
		case INCORRECT_SYSTEM_TIME:
			return LicenseDialog_please_check_your_system_date_and_time;
		default:
			return LicenseDialog_unkown_error;
		}
	}
	
	 /**
	  * True only for the time-limit, use-count, all-in-use and server-unavailable statuses.
	  */
	 private boolean isRetryable(ValidationStatus status) {
		 switch (status) {  
		 	case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: // FALLTHROUGH
		 	case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: // FALLTHROUGH
		 	case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: // FALLTHROUGH
		 	case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
		 		return true;
		 	default:
		 		return false;
		 }		
	}

}
