/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is handed to a listener. validateLicense picks the server, releases any held license, then
 * validates the embedded key text, passing this object as the library's timer handler. buildResult
 * checks the validation status, product id and version, a custom signature and a feature list, in
 * that order. allowedFeatures is shared state: buildResult clears and refills it, and
 * isFeatureAllowed reads it. run and onServerError both report a freshly built status to the same
 * listener.
 */
package com.solrirel.license6;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseCheckHandler extends FloatingLicenseCheckTimerHandler implements LicenseCallback {
	
	/**
	 * Passed to the validator together with productVersion; buildResult separately requires the
	 * license's product id to equal this value.
	 */
	private static final String                 productId      = "SOLRIREL";		
	private static final String                 productVersion = "4.0";
			
	private String                              licenseServer;
	
	/**
	 * Passed unchanged to validateFloatingLicenseText as the license key text.
	 */
	private String                              licenseKey  = ""
	+ "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
		  
	private Consumer<LicenseStatus> listener;
	
	/**
	 * Emptied at the start of every buildResult, so any failed check leaves no feature allowed.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public LicenseCheckHandler(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}
	
	@Override
	public LicenseStatus checkLicense(boolean showMessage) {		
		return validateLicense(showMessage);
	}

	@Override
	public boolean isCheckEnabled() {
		return true;
	}

	@Override
	public OperationResult releaseFloatingLicense() {
		// Reports success whether or not a license was held.
		releaseLicense();
		return new OperationResult(true, null);				
	}

	@Override
	public void onServerError(String e) {
		// Revalidates with showMessage false, so the listener is always notified of the new
		// status.
		validateLicense(false);		
	}

	private LicenseStatus validateLicense(boolean showMessage) {
		// A set config key takes precedence over the server stored in the manager's settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		}
		else {
			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}				
		// Any license held from an earlier check is released before the new validation.
		releaseLicense();
		var status = buildResult(LicenseValidator.validateFloatingLicenseText(licenseKey, productId, null, productVersion, licenseServer, this));
		// An invalid result with showMessage true is not sent to the listener; the caller only
		// sees it through the return value.
		if (status.isValid() || !showMessage) {
			listener.accept(status);
		}
		return status;
	}

	@Override
	public void onSessionEnd() {
		releaseLicense();			
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature licenseFeature) {
		// May terminate the process before the lookup happens.
		exitIfBlocked();
		return allowedFeatures.contains(licenseFeature);
	}
	

	private void exitIfBlocked() {
		try {
			// If any of these four features is in the allowed set, the JavaFX platform is shut
			// down and the JVM exits with status 0. Because System.exit sits in finally, it runs
			// even when Platform.exit throws. A LicenseException is caught and ignored.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();
				} 
				catch(Throwable e) {
					ErrorReporter.reportError(e); 
				}
				finally {
					System.exit(0);
				}										
			}
		}
		catch(LicenseException e1) {
			
		}
	}

	@Override
	public void onFeatureChanged(LicenseFeature feature) {		
	}

	@Override
	public String readValue(String key) {
		throw new LicenseArgumentException();
	}
	
	@Override
	public void onFeatureUpdate(String key, String value) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		var license = getLicense();
		// getLicense yields null when no license has been obtained, and then there is nothing to
		// release.
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}


	@Override
	public void run() {
		// Rebuilds the status, and with it allowedFeatures, from the currently held license.
		listener.accept(buildResult(getLicense()));
	}


	private LicenseStatus buildResult(License license) {
		allowedFeatures.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);			
		}
		var status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// The expired flag is set only for LICENSE_EXPIRED, not for
			// LICENSE_MAINTENANCE_EXPIRED.
			return buildErrorResult(statusMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(status));
		}		
		var licenseText = license.getLicenseText();
		if (licenseText == null) {
			return buildErrorResult(statusMessage(status), false, true);
		}
		var productId1 = licenseText.getLicenseValidProductID();
		var productVersion1 = licenseText.getLicenseValidProductVersion();
		// Product version "4.0" passes both checks. "3.0" passes here but is rejected just below
		// with the upgrade message. Any other version, for example "5.0", is rejected here.
		if (!LicenseCheckHandler.productId.equals(productId1) || !Set.of("3.0", "4.0").contains(productVersion1)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);			
		}
		if ("3.0".equals(productVersion1)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		var userName = licenseText.getUserRegisteredTo();
		var signature = licenseText.getCustomSignedFeature("SIGNATURE");
		var isOk = false;
		// A blank or missing SIGNATURE leaves isOk false, which yields the not-set-up error.
		if (StringUtils.isNotBlank(signature)) {
			// These six license fields, in this order, are serialized by toBytes and verified
			// against the signed SIGNATURE value.
			LicenseInfo license1 = new LicenseInfo(licenseText.getUserEMail(), 
					userName,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID());
			isOk = LicenseSignatureVerifier.verifySignature(license1.toBytes(), signature);
		}
		if (!isOk) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		var features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// For example, "A|B|C" is split on the pipe into three names. Names for which fromName
			// returns null are dropped, and duplicates collapse in the set.
			var allUsed = Arrays.stream(features.split("\\|")).map(name -> LicenseFeature.fromName(name)).filter(Objects::nonNull).collect(Collectors.toSet());
			allowedFeatures.addAll(allUsed);			
		}
		// Expiry and maintenance dates are converted to local date-times in the system default
		// zone.
		return new SessionInfo.Builder()
			.setAllowed(true)
			.setMessage(Translation.LicenseDialog_floating_license.translation())
			.setValid(true).setLicenseId("" + licenseText.getLicenseID())
			.setUserName(userName)
			.setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
			.setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
			.build();
	}

	/**
	 * Error results are still marked allowed; the specific message travels through setFeature,
	 * while setMessage holds the generic floating-license text.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage msg, boolean isExpired, boolean isRetryable) {
		return new SessionInfo.Builder()
				.setValid(false).setExpired(isExpired).setFeature(msg)
				.setAllowed(true)
				.setRetryable(isRetryable)
				.setMessage(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Maps each validation status to the message shown to the user. Unlisted statuses fall back to
	 * the unknown-error message.
	 */
	private LocalizedMessage statusMessage(ValidationStatus status) {
		return switch(status) {
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
			case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_CLIENT_REJECTED ->  Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
			case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_VERSION, MISMATCH_PRODUCT_ID -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
			case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
			case LICENSE_VALID -> null;
			default -> Translation.LicenseDialog_unkown_error;
		};
	}

	/**
	 * Only server unavailability, all slots in use, and the use-count or use-time limits count as
	 * retryable.
	 */
	private boolean isRetryableStatus(ValidationStatus status) {
		return switch (status) {
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> true;
		default -> false;
		};
	}

}
