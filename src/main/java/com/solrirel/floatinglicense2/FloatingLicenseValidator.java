/*
 * Validates a floating license through license4j and turns each outcome into a LicenseStatus that
 * is passed to a callback. validateLicense resolves the license server address, releases any seat
 * it still holds, requests validation with the embedded key, product id and version, then hands
 * the result to evaluateLicense. The class is also license4j's floating check timer handler, so
 * run re-evaluates the currently held license and reports to the same callback. Each evaluation
 * clears and refills the enabled feature set that checkCredential reads, so feature answers always
 * reflect the latest evaluation.
 */
package com.solrirel.floatinglicense2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseCredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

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

final class FloatingLicenseValidator extends FloatingLicenseCheckTimerHandler implements LicenseApi {

	
	/**
	 * Public key text handed to license4j on every floating validation request in validateLicense.
	 */
	private String publicKeyText = """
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
	 * Used twice: sent with the validation request and compared against the product id the license
	 * text reports.
	 */
	private final static String productId = "SOLRIREL";
	/**
	 * Sent to the server as the requested version, while evaluateLicense accepts licenses for
	 * "3.0" or "4.0".
	 */
	private final static String productVersion = "4.0";
	/**
	 * Receives statuses from validateLicense, except silent invalid ones, and from every
	 * timer-driven run.
	 */
	private Consumer<LicenseStatus /* licenseStatus */> resultCallback;

	/**
	 * Resolved again on every validateLicense call, so configuration changes apply to the next
	 * request.
	 */
	private String licenseServer;


	/**
	 * Filled only after the product, version and signature checks pass, so any failed evaluation
	 * leaves it empty and checkCredential answers false.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();
	
	public FloatingLicenseValidator( Consumer<LicenseStatus /* licenseStatus */> resultCallback) {
		this.resultCallback = resultCallback;
	}
	
	/**
	 * The silent flag only suppresses the callback for invalid results; the status is returned
	 * either way.
	 */
	@Override
	public LicenseStatus createRequest(boolean silent) {
		return validateLicense(silent);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public OperationResult getStatus() {
		releaseFloatingSeat();
		return new OperationResult(true, null);
	}

	@Override
	public void logMessage(String message) {
		validateLicense(false);
	}


	/**
	 * The callback fires for valid results always and for invalid ones only when not silent;
	 * silent=true with a busy server returns the status without notifying.
	 */
	private LicenseStatus validateLicense(boolean silent) {
		// An explicitly set configuration key takes precedence over the license manager's stored
		// server.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();
		}
		// Releases the previous seat first so this client does not keep it while requesting
		// another.
		releaseFloatingSeat();
		// Passing this as the handler lets license4j's periodic floating checks call run on this
		// instance.
		var status = evaluateLicense(LicenseValidator.validateFloatingLicenseText(publicKeyText, productId, null, productVersion, licenseServer, this));
		if (status.isValid() || !silent) {
			resultCallback.accept(status);	
		}
		return status;
	}

	@Override
	public void reset() {
		releaseFloatingSeat();
	}

	@Override
	public boolean checkCredential(LicenseFeature edition) {
		// Runs before the lookup, so a blocking feature ends the process instead of returning an
		// answer.
		exitIfBlocked();
		return enabledFeatures.contains(edition);
	}

	private void exitIfBlocked() {
		try {
		// Blocking applies if any one of these four features was enabled by the last evaluation.
		if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.reportError(e);
			} finally {
			    // In finally so the process exits even when Platform.exit throws and the error is
			    // reported.
			    System.exit(0);
			}
		}} catch (LicenseException e) {}
	}
	
	@Override
	public void setCredential(LicenseFeature key) {
		//not implemented	
	}

	@Override
	public String resolveValue(String key) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setCredential(String key, String value) throws LicenseCredentialException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSeat() {
		// getLicense yields null before the first validation, which makes this a no-op.
		var license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Re-evaluates whatever license the handler currently holds, without a new server request.
		resultCallback.accept(evaluateLicense(getLicense()));
	}

	private LicenseStatus evaluateLicense(License license) {
		// Cleared first so features from an earlier successful check never survive a failing one.
		enabledFeatures.clear();

		// No license object means no server response to judge, reported as a setup problem that
		// retrying will not fix.
		if (license == null) return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false /* hidden */, false /* retryable */);
		
		var validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED is marked hidden; retryability comes from isRetryable, so
			// FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives a retryable status.
			return buildStatus(
				toLicenseFeatureInfo(validationStatus),
				validationStatus == ValidationStatus.LICENSE_EXPIRED /* hidden */, 
				isRetryable(validationStatus));
		}
		
		var licenseText = license.getLicenseText();
		// A valid status without license text is treated as retryable.
		if (licenseText == null) return buildStatus(toLicenseFeatureInfo(validationStatus), false /* hidden */, true /* retryable */);
		
		var validProductID = licenseText.getLicenseValidProductID();
		var validProductVersion = licenseText.getLicenseValidProductVersion();
		// For example version "4.0" continues, "3.0" reaches the upgrade message below, and "5.0"
		// or a different product id is reported as a setup problem.
		if (!productId.equals(validProductID) || !(Set.of("3.0","4.0").contains(validProductVersion))) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false /* hidden */, false /* retryable */);
		}

		if ("3.0".equals(validProductVersion)) {
			return buildStatus(Translation.LicenseDialog_license_server_needs_upgrade, false /* hidden */,  false /* retryable */);
		}

		var userRegisteredTo = licenseText.getUserRegisteredTo();
		// The SIGNATURE custom feature must verify against bytes built from these six license
		// fields; a blank value leaves signatureValid false.
		var signature = licenseText.getCustomSignedFeature("SIGNATURE");
		var signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {

			var licenseInfo = new LicenseInfo(
					licenseText.getUserEMail(),
					userRegisteredTo,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID());
			signatureValid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
		}
		// Without a verified signature the features below are never read, so none are enabled.
		if (!signatureValid) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false /* hidden */,  false /* retryable */);
		}

		var features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// Splits on the literal pipe character; for "A|B" both names go through fromName, and
			// entries it maps to null are dropped.
			Arrays.stream(features.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}
		
		// Success status carries the license id as owner, the registered user as title, and both
		// expiry dates converted to the system time zone.
		return new JobRecord.JobRecordBuilder()
			.withFloating(true)
			.withCode(Translation.LicenseDialog_floating_license.translation())
			.withEnabled(true)
			.withOwner("" + licenseText.getLicenseID())
			.withTitle(userRegisteredTo)
			.withFinishedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
			.withStartedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
			.build();
	}



	/**
	 * Every failure status is built here as not enabled, with the message stored as priority and
	 * the hidden and retryable flags passed through.
	 */
	private LicenseStatus buildStatus(LocalizedMessage licenseFeatureInfo, boolean hidden, boolean retryable) {
		return new JobRecord.JobRecordBuilder()
			.withEnabled(false)
			.withHidden(hidden)
			.withPriority(licenseFeatureInfo)
			.withFloating(true)
			.withRepeatable(retryable)
			.withCode(Translation.LicenseDialog_floating_license.translation())
			.build();
	}

	private LocalizedMessage toLicenseFeatureInfo(ValidationStatus validationStatus) {
		// Several statuses share a message, and any status not listed falls back to the unknown
		// error message.
		switch (validationStatus) {
			case LICENSE_VALID: return null; // valid license
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED: return Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND: return Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return Translation.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME: return Translation.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED: return Translation.UNTRANSLATED("");
			case LICENSE_INVALID: return Translation.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID: return Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION: return Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED: return Translation.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return Translation.LicenseDialog_you_are_blocked;
			default: return Translation.LicenseDialog_unkown_error;			
		}
	}

	private boolean isRetryable(ValidationStatus validationStatus) {
		// Only seat, use-time and server-availability failures are treated as transient;
		// everything else needs intervention.
		switch (validationStatus) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return true;
			default: return false;
		}
	}
}
