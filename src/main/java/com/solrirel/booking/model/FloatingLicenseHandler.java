/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to a consumer. refreshLicense takes the server address from ConfigKey or from the
 * settings, releases any held seat, and asks LicenseValidator to validate the embedded license
 * text. It then hands the result to buildResult. buildResult checks the validation status, the
 * product and version, and a custom signature, then fills the shared features set that
 * isFeatureAllowed reads. The timer callbacks onLicenseFailure and run derive a fresh status from
 * the current license.
 */
package com.solrirel.booking.model;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.desktop.util.Util;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.license.exception.LicenseRuntimeException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler  implements LicenseListener {

    /**
     * Passed unchanged to LicenseValidator.validateFloatingLicenseText on each refresh, together
     * with PRODUCT_ID and PRODUCT_VERSION.
     */
    private String licenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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

    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * The version requested at validation; buildResult also lets a license reporting version 3.0
     * through its product check, but only to return an upgrade message.
     */
    private static final String PRODUCT_VERSION = "4.0";
    private Consumer<LicenseStatus> listener;
    private String licenseServer;
    /**
     * Features unlocked by the last successful buildResult. It is cleared at the start of every
     * buildResult, so after any failed check it is empty and isFeatureAllowed returns false.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public FloatingLicenseHandler(final Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }
    
	@Override
	public LicenseStatus checkLicense(boolean initialized) {
		return refreshLicense(initialized);
	}

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }
    
    @Override
    public OperationResult createClientStatus() {
    	// Releases the seat and reports success whether or not a seat was held.
    	releaseFloatingSeat();
    	return new OperationResult(true, null);
    };
    
	@Override    
    public void onLicenseFailure(String errorMessage) {
    	
    	// Re-validates with initialized false, so the listener receives the new status even when
    	// it is an error.
    	refreshLicense(false);
    }

	/**
	 * An explicit ConfigKey setting takes precedence over the server stored in settings. With
	 * initialized true, a failed result is returned but not pushed to the listener, so the
	 * listener hears only of successes. With false, every result is pushed.
	 */
	private LicenseStatus refreshLicense(boolean initialized) {
    	
    	if (ConfigKey.LICENSE_SERVER.isSet()) {
    		licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    	}
    	else {
    		licenseServer = Util.getSM().getSettings().getLicenseServer();
    	}
    	
    	// Frees the seat of the license from the previous validation, if any, before a new one is
    	// requested.
    	releaseFloatingSeat();
    	
    	// The handler itself is passed as the check-timer handler, which is how onLicenseFailure
    	// and run get called later.
    	LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(licenseText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
    	
        if (status.isValid() || !initialized) {
    		listener.accept(status);
    	}
    	
    	return status;
	}

	@Override
    public void releaseLicense() {
    	releaseFloatingSeat();
    }

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs before every feature lookup, so a license carrying any of the four listed features
        // ends the application at the first query.
        exitIfBlocked();
		return features.contains(feature);
	}

    /**
     * If features contains any of the four listed values, shuts down the JavaFX platform and then
     * the JVM with status 0. System.exit sits in finally, so it still runs after a Platform.exit
     * failure has been reported.
     */
    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
                try {
                    Platform.exit();
                }
                catch(Throwable t) {
                    ErrorReporter.report(t);
                }
                finally {
                    System.exit(0);
                }
            }
        }
        catch (LicenseRuntimeException e) {
        }
    }

	@Override
	public void onFeatureChange(LicenseFeature feature) {}

	@Override
	public String readProperty(String propertyName) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setProperty(String propertyKey, String propertyValue) throws PropertyException {
		throw new LicenseArgumentException();
	}
	
	/**
	 * A null license means there is no seat to release, so the call is skipped.
	 */
	private void releaseFloatingSeat() {
    	License license = getLicense();
        if (license != null)
        	license.releaseFloatingLicense();
	}
	
    /**
     * Builds a status from the license currently held, without a new validateFloatingLicenseText
     * call, and always pushes it to the listener.
     */
    public void run() {
    	listener.accept(buildResult(getLicense()));
    }

	/**
	 * Checks run in order: null license, non-valid status, missing license text, wrong product or
	 * version, a 3.0 license, and a blank or failing signature. Each returns an error status, and
	 * only a license passing all of them gets its features loaded. Example: LICENSE_EXPIRED yields
	 * an error with locked true and flagged false.
	 */
	private LicenseStatus buildResult(com.license4j.License license) {
		
		// Cleared first so that every early return leaves no features from an earlier license.
		features.clear();
		
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
	
		ValidationStatus licenseValidationStatus = license.getValidationStatus();
		
		if (licenseValidationStatus != ValidationStatus.LICENSE_VALID) {
			// locked is set only for LICENSE_EXPIRED. flagged marks the statuses isRetryableStatus
			// treats as temporary, such as an unreachable server.
			return buildErrorResult(mapStatusToMessage(licenseValidationStatus), licenseValidationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(licenseValidationStatus));
		}
		
		com.license4j.LicenseText licenseText = license.getLicenseText();
		
		if (licenseText == null) {
			// The status here is LICENSE_VALID, so mapStatusToMessage returns null and the error
			// carries no message; it is flagged as retryable.
			return buildErrorResult(mapStatusToMessage(licenseValidationStatus), false, true);
		}
	
		String product = licenseText.getLicenseValidProductID();
		String version = licenseText.getLicenseValidProductVersion();
		    	
    	// Only SOLRIREL licenses for version 3.0 or 4.0 get past this check. Any other product or
    	// version is reported as a server set-up error.
    	if (!PRODUCT_ID.equals(product) || !Set.of("3.0", "4.0").contains(version)) {
    		return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

        // A 3.0 license passed the product check above but gets an upgrade message instead of
        // features.
        if ("3.0".equals(version)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        
		String organisation = licenseText.getUserRegisteredTo();		
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean isValidSignature = false;
		
		// The signature covers e-mail, organisation, country, validity period, quantity and
		// hardware ID as serialised by LicenseInfo.toBytes. A blank or unverified signature is
		// reported as a set-up error.
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), organisation, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
			isValidSignature = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		
		if (!isValidSignature) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

        // FEATURES is a pipe-separated list, so "A|B" splits into "A" and "B". Names for which
        // fromName returns null are dropped, and duplicates collapse in the set. The local String
        // shadows the field, hence this.features.
        String features = licenseText.getCustomSignedFeature("FEATURES");
        
        if (StringUtils.isNotBlank(features)) {
        	Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(this.features::add);
        }
        
		// The success status is active, with the license ID as summary and the registered
		// organisation as title. Its expiry and maintenance-expiry dates are converted to local
		// date-times in the system time zone.
		return new DefaultLicenseStatus.Builder()
				.withArchived(true)
				.withCode(Translation.LicenseDialog_floating_license.translation())
				.withActive(true)
				.withSummary(licenseText.getLicenseID()+"")
				.withTitle(organisation)
				.withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}
	
	/**
	 * Error statuses built here are always inactive and archived and carry the floating-license
	 * code. Callers tell them from success by the active flag and the status message.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage licenseStatusMessage, boolean locked, boolean flagged) {
		return new DefaultLicenseStatus.Builder()
				.withActive(false)
				.withLocked(locked)
				.withStatus(licenseStatusMessage)
				.withArchived(true)
				.withFlagged(flagged)
				.withCode(Translation.LicenseDialog_floating_license.translation())
				.build();	
	}
	
	/**
	 * LICENSE_VALID maps to null and the two expiry statuses share one untranslated message.
	 * Several statuses share a message; for example, both slot-related statuses map to
	 * all_slots_occupied.
	 */
	private LocalizedMessage mapStatusToMessage(ValidationStatus licenseValidationStatus) {
		
		switch (licenseValidationStatus) {
		
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Translation.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Translation.UNTRANSLATED("");
		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}
	
	/**
	 * Only the four statuses about slots, use time and server availability are retryable. Every
	 * other value, including any not listed, returns false.
	 */
	private boolean isRetryableStatus(ValidationStatus licenseValidationStatus) {
		switch(licenseValidationStatus) {
		
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;

		case LICENSE_EXPIRED:
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case FLOATING_LICENSE_NOT_FOUND:
		case INCORRECT_SYSTEM_TIME:	
		case LICENSE_INVALID:
		case LICENSE_MAINTENANCE_EXPIRED:
		case LICENSE_VALID:
		case MISMATCH_HARDWARE_ID:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_VERSION:
		case VALIDATION_REJECTED_FEATURE_DISABLED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
		default:
			return false;
		}
	}
	
}
