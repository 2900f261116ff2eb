/*
 * Validates a floating license with a license server and turns the outcome into a LicenseStatus
 * that is both returned and pushed to a callback. validateAndNotify chooses the server address,
 * releases any license still held, and validates against the embedded key, product id and version,
 * passing this object as the handler. buildResult then converts the result. buildResult clears and
 * refills enabledFeatures, which isFeatureEnabled and exitIfBlocked read later, so feature answers
 * follow the latest validation. run converts the currently held license the same way.
 */
package com.solrirel.account.session2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.core.license.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.FeatureRejectedException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.account.LicenseStateException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements SessionHandler {

	/**
	 * Handed unchanged to validateFloatingLicenseText as its public key argument.
	 */
	private String publicKeyText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
			"b5fa7f8c7909f0203010001\n" + 
			"";
	/**
	 * Sent to the validator, and also required to equal the product id in the returned license
	 * text.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Version sent to the server; the returned license may still name 3.0 or 4.0, which
	 * buildResult handles.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Reassigned on each validateAndNotify call; the config key takes precedence over the license
	 * manager's value.
	 */
	private String licenseServer;

	/**
	 * Features named in the signed FEATURES list of the last fully valid license; left empty after
	 * any failed conversion.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();
	
	public FloatingLicenseHandler(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		return validateAndNotify(silent);
	}

	@Override
	public boolean isFloatingAllowed() {
		return true;
	}

	@Override
	public OperationResult buildLeaseInfo() {
		// Releasing the held seat is the whole lease action, and the result is always success.
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onValidationError(String errorMessage) {
			// Any validation error triggers a fresh, non-silent validation, so the callback sees
			// the new status.
			validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean silent) {
		if(ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getLicense().getLicenseServer();
		}
		// Frees a seat still held from an earlier check before requesting a new one.
		this.releaseLicense();
		LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID,
			null, PRODUCT_VERSION, licenseServer, this));
		// Silent checks report only success; for example, a silent check against a full server
		// returns the failure without calling the callback.
		if(status.isValid() || !silent) {
			resultCallback.accept(status);
		}
		return status;
	}
	
	@Override
	public void releaseSeat() {
		releaseLicense();
	}

	@Override
	public boolean isFeatureEnabled(final LicenseFeature feature) {
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	// Shuts the application down when the license carries one of these features.
	private void exitIfBlocked() {
		try {
			// Errors from Platform.exit are reported, and the finally block makes System.exit(0)
			// run even if Platform.exit throws.
			if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch(Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			} 
		} catch(LicenseStateException e) {
			
		}
	}

	@Override
	public void onFeatureChanged(LicenseFeature feature) {
	}
	
	@Override
	public String lookupValue(final String key) {
		// Value lookup is not supported here and always throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void rejectFeature(final String feature, final String reason) throws FeatureRejectedException {
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		final License license = this.getLicense();
		if (null != license) {
			license.releaseFloatingLicense();
		}
	}
	
    public void run() {
    	// Reports the currently held license through the same conversion as validateAndNotify,
    	// with no silent filtering.
    	resultCallback.accept(buildResult(this.getLicense()));
	}
	
	/**
	 * Checks run in order and the first failure wins: missing license, non-valid status, missing
	 * text, wrong product id or version, version 3.0, then a blank or failing SIGNATURE. Only a
	 * license passing all of them fills enabledFeatures and yields a valid session.
	 */
	private LicenseStatus buildResult(License license) {
		enabledFeatures.clear();
		if(license == null) {
    		return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    	}
    	ValidationStatus validationStatus = license.getValidationStatus();
    	if(validationStatus != ValidationStatus.LICENSE_VALID) {
    		// Only LICENSE_EXPIRED marks the session blocked. Retryability comes from isRetryable;
    		// for example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives retryable true and blocked
    		// false.
    		return buildFailure(statusToMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
    	}
    	
    	LicenseText licenseText = license.getLicenseText();
    	if(licenseText == null) {
    		// Retryable, unlike the product and signature checks below.
    		return buildFailure(statusToMessage(validationStatus), false, true);
    	}
    	
    	String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

		// Accepts only product versions 3.0 and 4.0; any other version, or another product id, is
		// reported as a misconfigured server.
		if(!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		// A 3.0 license is recognised but rejected with a message asking for a server upgrade.
		if("3.0".equals(licenseValidProductVersion)) {
			return buildFailure(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
    	String userRegisteredTo = licenseText.getUserRegisteredTo();
    	String signature = licenseText.getCustomSignedFeature("SIGNATURE");
    	
    	boolean signatureValid = false;
    	if(StringUtils.isNotBlank(signature)) {
    		// The signature covers email, registered name, country, validity period, quantity and
    		// hardware id, as serialised by LicenseInfo.toBytes.
    		signatureValid = LicenseSignatureVerifier.verifySignature(
    				new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature);
    	}

    	if(!signatureValid) {
    		return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    	}

    	// Pipe-separated feature names; names that fromName maps to null are dropped, so a list
    	// with one known and one unknown name adds just the known feature.
    	String enabledFeatureList = licenseText.getCustomSignedFeature("FEATURES");
    	if(StringUtils.isNotBlank(enabledFeatureList)) {
    		Arrays.stream(enabledFeatureList.split("\\|"))
    		.map(LicenseFeature::fromName)
    		.filter(Objects::nonNull)
    		.forEach(enabledFeatures::add);
    	}
    	return new UserSession.Builder()
    	.setFloating(true)
		.setMessage(Translation.LicenseDialog_floating_license.translation())
		.setValid(true)
		.setLicenseId(licenseText.getLicenseID() + "")
		.setUserName(userRegisteredTo)
		.setExpiry(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
		.setMaintenanceExpiry(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
		.build();
    }
    
	/**
	 * Every failure is an invalid floating session whose message is the floating-license text and
	 * whose status carries the specific reason.
	 */
	private LicenseStatus buildFailure(LocalizedMessage failureMessage, boolean expired, boolean retry) {
		return new UserSession.Builder()
		.setValid(false)
		.setBlocked(expired)
		.setStatus(failureMessage)
    	.setFloating(true)
    	.setRetryable(retry)
		.setMessage(Translation.LicenseDialog_floating_license.translation())
		.build();
	}
	
    private LocalizedMessage statusToMessage(ValidationStatus validationStatus) {
    	// Several statuses share one message, and any status not listed falls through to the
    	// unknown-error message.
    	switch (validationStatus) {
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
		case LICENSE_VALID:
			return null;
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
	        return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		default:
			break;
		}
		return Translation.LicenseDialog_unkown_error;
	}

	/**
	 * Only the four capacity and server-availability statuses are retryable; rejections,
	 * mismatches and expiry are not.
	 */
	private boolean isRetryable(ValidationStatus validationStatus) {
    	switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;
		default:
			break;
		}
		return false;
	}

}
