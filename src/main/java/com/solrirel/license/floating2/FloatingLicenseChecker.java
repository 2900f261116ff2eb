/*
 * Validates a floating license against a license server and reports the outcome as a LicenseStatus
 * through a callback. validate picks the server address, gives back any slot already held, asks
 * the license library for a floating license and passes the returned License to validateLicense.
 * The library then calls back through run and onLicenseError, which re-check or revalidate. Every
 * validateLicense call rebuilds the shared allowedFeatures set, which hasFeature reads; importing
 * a license or loading a feature string always throws.
 */
package com.solrirel.license.floating2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.core.i18n.DialogsMessages;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.core.services.LicenseManager;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseImportException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

	/**
	 * Sent with each validation request; the id is also compared with the product id in the
	 * returned license text.
	 */
	private final static String productId = "SOLRIREL";
	private final static String productVersion = "4.0";
	/**
	 * Receives every status from run, and from validate unless the call is quiet and the result is
	 * invalid.
	 */
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Key string passed unchanged to the library on every floating validation request.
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

	/**
	 * Rewritten on every validate call, so a changed configuration takes effect on the next check.
	 */
	private String licenseServer;
	/**
	 * Filled only from the FEATURES field of a fully checked license and cleared at the start of
	 * each validateLicense, so it is empty after any failed check.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus checkLicense(boolean quiet) {
		return validate(quiet);
	}

	@Override
	public boolean supportsFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult releaseLicense() {
		// Reports success even when no license was held, since releaseFloatingLicense skips a null
		// license.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String reason) {
		// Library error callback: runs a full revalidation with quiet false, so a failure reaches
		// the callback.
		validate(false);
	}
	
	/**
	 * Uses the LICENSE_SERVER config value when set, otherwise the server recorded in the current
	 * license manager's license.
	 */
	private LicenseStatus validate(boolean quiet) {
		if(ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();			
		} else {
			licenseServer = LicenseManager.getInstance().getCurrent().getLicenseServer();
		}
		// Gives back the slot from an earlier validation before requesting a new one.
		releaseFloatingLicense();
		LicenseStatus result = validateLicense(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));		
		// Quiet suppresses only failures: with quiet true and the server unreachable, the status
		// is returned but not passed to the callback.
		if(result.isValid() || quiet == false) {
			resultCallback.accept(result);			
		}
		return result;
	}
	
	@Override
	public void releaseSlot() {
		releaseFloatingLicense();
	}
	
	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Each feature query first runs the blocking check, so it can end the application.
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}
	
	// Terminates the application when the license grants any of the blocking features
	private void exitIfBlocked() {
		try {
			var blockingFeatures = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS);
			if(blockingFeatures.stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();					
				} catch (Throwable thr2) {
					ErrorReporter.reportError(thr2);					
				} finally {
					// Runs after the attempt to exit JavaFX, whether or not Platform.exit threw.
					System.exit(0);					
				}
			}
		} catch (LicenseException exception) {	
			return;
		}
	}
	
	@Override
	public void onFeatureRevoked(LicenseFeature feature) {
		
	}
	
	@Override
	public String loadFeatureString(String featureString) {
		throw new LicenseArgumentException();
	}
	
	@Override
	public void importLicense(String licenseText, String licenseId) throws LicenseImportException {
		throw new LicenseArgumentException();
	}
	
	private void releaseFloatingLicense() {
		// Null when the base handler holds no license, for example before the first validation.
		License license = this.getLicense();
		if(license != null) {
			license.releaseFloatingLicense();
		}
	}
	
	/**
	 * Timer callback: re-examines the License already held by the base handler instead of
	 * requesting a new one, and always passes the result to the callback.
	 */
	public void run() {
		resultCallback.accept(validateLicense(this.getLicense()));
	}
	
	/**
	 * Checks in order: null license, library status, license text, product id and version,
	 * signature over the user details, then features; a failure at any step returns a disabled
	 * status.
	 */
	private LicenseStatus validateLicense(License license) {
			allowedFeatures.clear();
			if(license == null) {
				return buildResult(DialogsMessages.LicenseDialog_license_server_not_set_up_correctly, false, false);				
			}
			ValidationStatus validationStatus = license.getValidationStatus();
			if(validationStatus != ValidationStatus.LICENSE_VALID) {
				// For LICENSE_EXPIRED this builds (empty message, true, false); for
				// FLOATING_LICENSE_SERVER_NOT_AVAILABLE it builds (server-unavailable message,
				// false, true).
				return buildResult(toDialogMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(validationStatus));
			}
			LicenseText licenseText = license.getLicenseText();
			if(licenseText == null) {
				// The status is LICENSE_VALID here, so toDialogMessage returns null and the result
				// carries no message.
				return buildResult(toDialogMessage(validationStatus), false, true);				
			}
			String licenseProductID = licenseText.getLicenseValidProductID();
			String licenseProductVersion = licenseText.getLicenseValidProductVersion();
			// Only versions 3.0 and 4.0 of this product enter; 3.0 returns the upgrade message,
			// and any other id or version falls through to the final return.
			if(productId.equals(licenseProductID) && Set.of("3.0", "4.0").contains(licenseProductVersion)) {
				if("3.0".equals(licenseProductVersion)) {
					return buildResult(DialogsMessages.LicenseDialog_license_server_needs_upgrade, false, false);										
				}
				String registeredTo = licenseText.getUserRegisteredTo();
				String mailSignature = licenseText.getCustomSignedFeature("SIGNATURE");
				boolean mailSignatureValid = false;
				// A blank or missing signature leaves the flag false, so the license is rejected.
				if(StringUtils.isNotBlank(mailSignature)) {
					// The signature covers email, registered name, country, validity period,
					// quantity and hardware id, so a change to any of them fails verification.
					mailSignatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), registeredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), mailSignature);
				}
				if(mailSignatureValid == false) {
					return buildResult(DialogsMessages.LicenseDialog_license_server_not_set_up_correctly, false, false);															
				}
				String features = licenseText.getCustomSignedFeature("FEATURES");
				if(StringUtils.isNotBlank(features)) {
					// Pipe-separated names; those for which fromName returns null are dropped, so
					// "A|x|B" adds only the recognised A and B.
					Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
				}
				// Enabled status; both dates are converted to local date-times in the system time
				// zone.
				return new StatusInfo.Builder()
						.setDismissed(true)
						.setId(DialogsMessages.LicenseDialog_floating_license.translation())
						.setEnabled(true)
						.setTooltip(licenseText.getLicenseID()+"")
						.setLabel(registeredTo)						
						.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
						.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
						.build();						
			} 
			return buildResult(DialogsMessages.LicenseDialog_license_server_not_set_up_correctly, false, false);																				
	}
	
	/**
	 * Always disabled; the second argument goes to setPinned and the third to setArchived.
	 */
	private LicenseStatus buildResult(LocalizedMessage message, boolean status, boolean isPinned) {
		return new StatusInfo.Builder()
				.setEnabled(false)
				.setPinned(status)
				.setStatus(message)
				.setDismissed(true)
				.setArchived(isPinned)
				.setId(DialogsMessages.LicenseDialog_floating_license.translation())
				.build();
	}
	
	private LocalizedMessage toDialogMessage(ValidationStatus status) {
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return DialogsMessages.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return DialogsMessages.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return DialogsMessages.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return DialogsMessages.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return DialogsMessages.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return DialogsMessages.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return DialogsMessages.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			// Both expiry statuses map to an empty untranslated message.
			return DialogsMessages.UNTRANSLATED("");
		case LICENSE_INVALID:
			return DialogsMessages.LicenseDialog_license_not_valid_yet;
		case LICENSE_VALID:
			return null;
		case MISMATCH_HARDWARE_ID:
			return DialogsMessages.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return DialogsMessages.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return DialogsMessages.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return DialogsMessages.LicenseDialog_you_are_blocked;
		default:
			// Any status not listed falls back to the unknown-error message.
			return DialogsMessages.LicenseDialog_unkown_error;
		}
	}

	/**
	 * True for the four statuses about use limits, occupied slots or an unreachable server;
	 * validateLicense passes the result as buildResult's third argument.
	 */
	private boolean isTransientStatus(ValidationStatus status) {
		switch (status) {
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
