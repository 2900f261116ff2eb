/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is handed to a callback. validateLicense picks the server address, releases any held seat,
 * asks LicenseValidator for a floating license and passes it to buildResult. buildResult checks
 * the validation status, the product ID and version, and a custom signature, then fills
 * allowedClients from the signed feature list. allowedClients is shared state: buildResult
 * rebuilds it on every call and isClientAllowed reads it, so feature queries reflect the last
 * validation.
 */
package com.solrirel.compare.ui;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.LicenseArgumentException;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener{   
	
	/**
	 * Public key text handed unchanged to LicenseValidator when the floating license is checked.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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

	private static final String PRODUCT_VERSION = "4.0";
	
	private Consumer<LicenseStatus> callback;
	
	private String licenseServer;
	
	/**
	 * Features unlocked by the last successful validation; cleared at the start of each
	 * buildResult, so it stays empty after any failed check.
	 */
	private Set<LicenseFeature> allowedClients = new HashSet<LicenseFeature>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}
	
	/**
	 * Validates the floating license against the license server and returns the resulting status
	 */
	@Override
	public LicenseStatus checkLicense(boolean autoUpdate) {
		return validateLicense(autoUpdate);
	}

	@Override
    public boolean isFloatingLicense() {
		return true;
	}
	
	/**
	 * Releases the held seat first, then always reports success with no payload.
	 */
	@Override
	public OperationResult getFloatingStatus() {
		releaseLicenseSeat();
		return new OperationResult(true, null);
	}

	
	/**
	 * Revalidates with autoUpdate false, so the callback receives the new status whether or not it
	 * is valid.
	 */
	@Override
	public void onServerFailure(String message) {
		validateLicense(false);
	}
	
	private LicenseStatus validateLicense(boolean autoUpdate) {
		// A server set through ConfigKey takes precedence over the one in LicenseManager2's
		// configuration.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();
		}
		// Any seat held from an earlier check is returned before a new one is requested.
		releaseLicenseSeat();
		// The handler passes itself to the validator as the timer handler for this floating
		// license.
		FloatingLicenseCheckTimerHandler handler = this;
		LicenseStatus status  = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, handler));
		// With autoUpdate true a failing status is returned but not reported; for example, a
		// server-unavailable result during an automatic recheck never reaches the callback.
		if(status.isValid() || !autoUpdate) {
			callback.accept(status);
		}
		return status;
	}
	
	@Override
	public void releaseSeat() {
		releaseLicenseSeat();
	}
	
	@Override
    public boolean isClientAllowed(LicenseFeature feature) {
	    // Runs before every lookup and may end the process instead of returning.
	    exitIfBlocked();
	    return allowedClients.contains(feature);
	}

	private void exitIfBlocked() {
	    try {
	    	List<LicenseFeature> features = List.of(
	    			LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS);
	        // If any of the four listed features was granted, the JavaFX platform is asked to
	        // exit, any failure doing so is reported, and System.exit(0) runs in the finally block
	        // either way.
	        if (features.stream().anyMatch(allowedClients::contains)) {
	        	try {
	        		Platform.exit();
		        } catch (Throwable t) {
		            ErrorReporter.report(t);
		        } finally {
		            System.exit(0);
		        }
	        }
	    } catch (LicenseException ignored) {
	        
	    }
	}

	@Override
	public void onClientRejected(LicenseFeature feature) {
	}
	

	@Override
	public String getProperty(String string) {
		throw new LicenseArgumentException();
	}
	
	@Override
	public void setParameter(final String string, final String string2) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}
	
	private void releaseLicenseSeat() {
		// getLicense gives the license held by this handler; with none there is no seat to
		// release.
		License license = this.getLicense();
		if (license != null) {
			license.releaseFloatingLicense(); 
		}
	}

	/**
	 * Reports the currently held license through the callback without a new server request; a null
	 * license yields the not-set-up error.
	 */
	public void run() {
		callback.accept(buildResult(
				this.getLicense())
		);
	}
	
	private LicenseStatus buildResult(License license) {
		// Cleared first so every early error return leaves no features granted.
		allowedClients.clear();
		if(license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; the verdict from isRetryable is passed
			// as the third argument.
			return buildErrorResult(errorMessageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
		}
		LicenseText licenseText = license.getLicenseText();
		if(licenseText == null) {
			return buildErrorResult(errorMessageFor(validationStatus), false, true);
		}
		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		// Only this product ID with version 3.0 or 4.0 gets past here; any other ID or a version
		// such as 5.0 is treated as a misconfigured server.
		if(!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", PRODUCT_VERSION).contains(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		// A 3.0 license passed the check above but is still rejected, with an upgrade message.
		if("3.0".equals(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String userRegisteredTo = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
		// A blank signature leaves signatureValid false; otherwise the signature must match the
		// bytes of a LicenseInfo built from email, registrant, country, validity period, quantity
		// and hardware ID.
		if (StringUtils.isNotBlank(signature)) {
			signatureValid = LicenseSignatureVerifier.verifySignature(
			new LicenseInfo(
					licenseText.getUserEMail(), 
					userRegisteredTo, 
					licenseText.getUserCountry(), 
					licenseText.getLicenseValidityPeriod(), 
					licenseText.getLicenseQuantity(), 
					licenseText.getLicenseHardwareID()
					).toBytes()
							, signature);
		}
		if (!signatureValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String features = licenseText.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(features)) {
			// The FEATURES value is split on a literal pipe, so "A|B" gives A and B; names that
			// fromName maps to null are skipped.
			Arrays.stream(features.split("\\|"))
				.map(LicenseFeature::fromName)
				.filter(Objects::nonNull)
				.forEach(allowedClients::add);
		}
		// Success status: category holds the license ID as text, code holds the registrant, and
		// both expiry dates are converted to local date-times in the system default zone.
		return new EntrySnapshot.EntrySnapshotBuilder()
				.setArchived(true)
				.setLabel(Translation.LicenseDialog_floating_license.translation())
				.setActive(true)
				.setCategory(licenseText.getLicenseID() + "")
				.setCode(userRegisteredTo)
				.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}
	
	/**
	 * Builds an inactive status; expired sets the locked flag, and the third argument, fed from
	 * isRetryable, sets the deleted flag.
	 */
	private LicenseStatus buildErrorResult(
			LocalizedMessage errorMessageFor, boolean expired, boolean deleted
	) {
		return new EntrySnapshot.EntrySnapshotBuilder()
				.setActive(false)
				.setLocked(expired)
				.setStatus(errorMessageFor)
				.setArchived(true)
				.setDeleted(deleted)
				.setLabel(Translation.LicenseDialog_floating_license.translation())
				.build();
	}
	
	private LocalizedMessage errorMessageFor(ValidationStatus validationStatus) {
		LocalizedMessage errorMessage;
		// Several statuses share a message: use-count reached and all-in-use both report occupied
		// slots, client rejection and IP block both report a block, and the three mismatch cases
		// report another software version; unlisted statuses fall to the unknown-error message.
		switch(validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			errorMessage = Translation.LicenseDialog_all_slots_occupied; 
			break;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			errorMessage = Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			break;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			errorMessage = Translation.LicenseDialog_you_are_blocked;
			break;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			errorMessage = Translation.LicenseDialog_all_slots_occupied; 
			break;
		case FLOATING_LICENSE_NOT_FOUND:
			errorMessage = Translation.LicenseDialog_license_server_not_set_up_correctly; 
			break;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			errorMessage = Translation.LicenseDialog_license_server_is_not_available;
			break;
		case INCORRECT_SYSTEM_TIME:
			errorMessage = Translation.LicenseDialog_please_check_your_system_date_and_time;
			break;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			errorMessage = Translation.UNTRANSLATED("");
			break;
		case LICENSE_INVALID:
			errorMessage = Translation.LicenseDialog_license_not_valid_yet;
			break;
		case LICENSE_VALID:
			// LICENSE_VALID maps to no message.
			errorMessage = null;
			break;
		case MISMATCH_HARDWARE_ID:
			errorMessage = Translation.LicenseDialog_license_was_issued_for_another_computer;
			break;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			errorMessage = Translation.LicenseDialog_license_was_issued_for_another_software_version;
			break;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			errorMessage = Translation.LicenseDialog_license_validation_is_disabled;
			break;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			errorMessage = Translation.LicenseDialog_you_are_blocked;
			break;
		default:
			errorMessage = Translation.LicenseDialog_unkown_error;
			break;
		}
		return errorMessage;
	}
	
	/**
	 * Only seat limits and server unavailability count as retryable; every other failure is final.
	 */
	private boolean isRetryable(ValidationStatus validationStatus) {
		switch(validationStatus) {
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
