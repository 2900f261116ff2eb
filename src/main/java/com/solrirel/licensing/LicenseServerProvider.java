/*
 * Validates a floating license through license4j's LicenseValidator and turns the outcome into a
 * LicenseStatus that is pushed to a consumer. The server address comes from the LICENSE_SERVER
 * setting when it is set, or else from the LicenseManager config. Each check first releases any
 * seat still held, then validates, then builds a result. Building a result also refills the shared
 * activeClients set, which checkPermission later reads. run() rebuilds the result from the license
 * the handler currently holds, using the same buildResult path.
 */
package com.solrirel.licensing;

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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.application.license.LicenseManager;
import com.solrirel.config.client.keys.SettingKeys;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.ConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.exception.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

/**
 * Validates a floating license against the configured license server.
 */
final class LicenseServerProvider extends FloatingLicenseCheckTimerHandler implements HostBridge{

    /**
     * Key material passed unchanged to validateFloatingLicenseText on every check.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
    		+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
    		+ "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
    		+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"
    		+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"
    		+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"
    		+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
    		+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"
    		+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"
    		+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"
    		+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"
    		+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"
    		+ "b5fa7f8c7909f0203010001\n";
    		
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives every status from run() and, depending on the notify flag, from checkAndNotify.
	 */
	private Consumer<LicenseStatus> resultConsumer;

	private String licenseServer;
	/**
	 * Features granted by the most recently built result; buildResult clears it first, so any
	 * failed check leaves it empty.
	 */
	private Set<LicenseFeature> activeClients = new HashSet<LicenseFeature>();


    public LicenseServerProvider(Consumer<LicenseStatus> resultConsumer) {
		this.resultConsumer = resultConsumer;
	}

	@Override
	public LicenseStatus createPanel(boolean notify) {
		
		 // With notify true, an invalid status is returned to the caller but not pushed to the
		 // consumer.
		 return checkAndNotify(notify);
	}

	@Override
	public boolean isReady() {
		return true;
	}
	
	@Override
	public OperationResult getApiServer()  {
		// release floating seat, so another user
		// can use it.
		releaseFloatingSeat();
		// Reports success whether or not a seat was actually held and released.
		return new OperationResult(true,null);
	}

	/***************************************************************
	 * Floating license checks
	 ***************************************************************/
	
    @Override
    public void showMessage(String message) {
    	// The message text is ignored; this runs a check with notify false, so the consumer
    	// receives the result whether it is valid or not.
    	checkAndNotify(false);
    }

    private LicenseStatus checkAndNotify(boolean notify) {
    	
    	// A set LICENSE_SERVER setting takes precedence over the LicenseManager config value.
    	if (SettingKeys.LICENSE_SERVER.isSet()) {
    		this.licenseServer = SettingKeys.LICENSE_SERVER.getValue();
    	}  else {
    		this.licenseServer = LicenseManager.getInstance().getConfig().getLicenseServer();
    	}
    	
    	// in case a previous check had been performed,
    	// make sure to release its seat.
    	releaseFloatingSeat();
    	
		// Passes this object as the floating-license handler and null for the edition, so
		// getLicense() and run() later work on the license obtained here.
		License floatingLicense = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
		
		LicenseStatus result = buildResult(floatingLicense);
		// For example, notify=true with an invalid result skips the consumer, while notify=false
		// always calls it.
		if (result.isValid() || !notify) {
			resultConsumer.accept(result);
		}
    	return result;
    }

	@Override
	public void refresh() {
        releaseFloatingSeat();
	}

	/***************************************************************
	 * API and feature checks
	 ***************************************************************/
	
	@Override
	public boolean checkPermission(LicenseFeature feature) {
		// May end the process before answering if a blocking feature is granted.
		exitIfBlocked();
		// True only for features parsed from the FEATURES field of the last valid license.
		return activeClients.contains(feature); 
	}
	
	private void exitIfBlocked() {
		// If any of the four listed features is granted, this tries to stop JavaFX and then calls
		// System.exit(0) in finally, so the process ends even when Platform.exit throws; a
		// LicenseCheckException is swallowed.
		try {
			// exit if any blocking feature is present
			if (List
					.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream()
					.anyMatch(activeClients::contains))
			{
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.reportError(e);
				} finally {
					System.exit(0);
				}	
			}
		} catch (LicenseCheckException e1) {
			// consume
		}
	}
	
	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void registerHandler(LicenseFeature feature) {
	}
	
	@Override
	public String translate(String key) {
		// Throws unconditionally, as setProperty below does.
		throw new LicenseArgumentException();
	}
	
	@Override
	public void setProperty(String key, String value) throws ConfigException {
		throw new LicenseArgumentException();
	}


	/***************************************************************
	 * Utilities
	 ***************************************************************/
	
	private void releaseFloatingSeat() {
		// getLicense() returns the license held by this handler, which is null before any check
		// has produced one.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}
	
	@Override
	public void run() {
		// Each call clears and refills activeClients as a side effect of buildResult.
		resultConsumer.accept(buildResult(getLicense()));
	}
	
   private LicenseStatus buildResult(License license) {
	   
	   // Cleared before any early return so that no feature from an earlier license survives a
	   // failed check.
	   activeClients.clear();
	   
	   if (license == null) {
		   // A null license gives a non-cancelled, non-retryable error.
		   return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
	   }
		ValidationStatus validationResult = license.getValidationStatus();
       		
		if (validationResult != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the cancelled flag, and the archived flag mirrors
			// isRetryable. For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE yields
			// cancelled=false and archived=true.
			return buildErrorResult(toMessage(validationResult), validationResult == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationResult));
		} 
		
		LicenseText justValidatedLicense = license.getLicenseText();
	
		if (justValidatedLicense == null) {
			// The status here is LICENSE_VALID, for which toMessage returns null, so this error
			// carries no message but is marked retryable.
			return buildErrorResult(toMessage(validationResult), false, true);
		}
                	
		// make sure valid IDs are found for floating licenses
		
		String validProductID = justValidatedLicense.getLicenseValidProductID();
		String validProductVersion = justValidatedLicense.getLicenseValidProductVersion();

		// Both 4.0 and 3.0 pass this check so that 3.0 can get its own message in the next step; a
		// version such as "2.0" is reported as a misconfigured server.
		if (!PRODUCT_ID.equals(validProductID) || !Set.of(PRODUCT_VERSION, "3.0").contains(validProductVersion)) {
			return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		// version 3 is not supported anymore
		if ("3.0".equals(validProductVersion)) {
			return buildErrorResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
		String userName = justValidatedLicense.getUserRegisteredTo();			
		String signature = justValidatedLicense.getCustomSignedFeature("SIGNATURE");
		// Returns false for a blank SIGNATURE. Otherwise it builds a LicenseInfo from six
		// license-text fields and verifies its bytes against the signature.
		BooleanSupplier pSignatureIsValid = () -> {
			if (StringUtils.isNotBlank(signature)) {
				LicenseInfo info = new LicenseInfo(
						justValidatedLicense.getUserEMail(),
						userName, 
						justValidatedLicense.getUserCountry(),
						justValidatedLicense.getLicenseValidityPeriod(),
						justValidatedLicense.getLicenseQuantity(),
						justValidatedLicense.getLicenseHardwareID());
				return LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
			} 
			return false;
		};
		
		
		if (!pSignatureIsValid.getAsBoolean()) {
			return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		// parsed allowed features
		String allowedFeatures = justValidatedLicense.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(allowedFeatures)) {
			// The value is split on "|", and any name for which fromName returns null is dropped.
			// For example, "A|unknown" adds only the feature named A.
			Arrays.stream(allowedFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(activeClients::add);
		};

		// The license ID is turned into a string by concatenation, and both Date values are
		// converted to LocalDateTime in the system default zone.
		return new ReservationRecord.Builder()
				.withRefundable(true)
				.withCode(Messages.Translation.LicenseDialog_floating_license.translation())
				.withActive(true)
				.withLicenseId("" + justValidatedLicense.getLicenseID())
				.withTitle(userName)
				.withCreatedAt(LocalDateTime.ofInstant(justValidatedLicense.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withEndTime(LocalDateTime.ofInstant(justValidatedLicense.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
   }
   
   /**
    * Every error result is inactive; cancelled and archived are taken from the caller, and
    * refundable is always true.
    */
   private LicenseStatus buildErrorResult(LocalizedMessage message, boolean cancelled, boolean archived) {
	   return new ReservationRecord.Builder()
			   .withActive(false)
			   .withCancelled(cancelled)
			   .withMessage(message)
			   .withRefundable(true)
			   .withArchived(archived)
			   .withCode(Messages.Translation.LicenseDialog_floating_license.translation())
			   .build();
   }
   
   private LocalizedMessage toMessage(ValidationStatus validationResult) {
	   
	   // Several statuses share one message, such as the all-slots-occupied text and the
	   // you-are-blocked text, and LICENSE_VALID maps to null.
	   switch (validationResult) {
		case LICENSE_VALID: 
			// success
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: 
			return Messages.Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Messages.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED: 
			return Messages.Translation.LicenseDialog_you_are_blocked;
			
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: 
			return Messages.Translation.LicenseDialog_all_slots_occupied;
			
		case FLOATING_LICENSE_NOT_FOUND: 
			return Messages.Translation.LicenseDialog_license_server_not_set_up_correctly;
			
			
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: 
			return Messages.Translation.LicenseDialog_license_server_is_not_available;
			
		case INCORRECT_SYSTEM_TIME: 
			return Messages.Translation.LicenseDialog_please_check_your_system_date_and_time;
			
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED: 
            return Messages.Translation.UNTRANSLATED("");
			
		case LICENSE_INVALID: 
			return Messages.Translation.LicenseDialog_license_not_valid_yet;
			
			
		case MISMATCH_HARDWARE_ID: 
			return Messages.Translation.LicenseDialog_license_was_issued_for_another_computer;
			
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID: 
		case MISMATCH_PRODUCT_VERSION: 
			return Messages.Translation.LicenseDialog_license_was_issued_for_another_software_version;
			
		case VALIDATION_REJECTED_FEATURE_DISABLED: 
			return Messages.Translation.LicenseDialog_license_validation_is_disabled;
			
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: 
			return Messages.Translation.LicenseDialog_you_are_blocked;
			
			
		// Any status not listed above falls back to the unknown-error message.
		default:
			return Messages.Translation.LicenseDialog_unkown_error;
		}
   }

	/**
	 * True only for the four seat-capacity and server-availability statuses, which
	 * buildErrorResult records as the archived flag.
	 */
	private boolean isRetryable(ValidationStatus result) {
		switch (result) {
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: 
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: 
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;
		default:
			return false;
		}
	}
}
