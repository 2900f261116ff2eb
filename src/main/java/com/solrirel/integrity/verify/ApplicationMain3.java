/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * for a callback. checkAndNotify picks the server address, releases any seat already held,
 * validates the embedded license text and passes the result through buildResult. buildResult
 * checks the validation status, product ID and version, and a custom signature. Only when all of
 * them pass does it fill the enabled-feature set that isFeatureEnabled reads. Failures become
 * hidden error results built by buildErrorResult, with a message chosen by toMessage and a retry
 * flag from isRetryable.
 */
package com.solrirel.integrity.verify;

import static com.solrirel.license.LicenseFeature.DAKMM;
import static com.solrirel.license.LicenseFeature.KLUDS;
import static com.solrirel.license.LicenseFeature.LMADSD;
import static com.solrirel.license.LicenseFeature.MUDKKA;
import static com.solrirel.license4.Messages.LicenseDialog_all_slots_occupied;
import static com.solrirel.license4.Messages.LicenseDialog_allowed_use_time_limit_is_reached;
import static com.solrirel.license4.Messages.LicenseDialog_floating_license;
import static com.solrirel.license4.Messages.LicenseDialog_license_not_valid_yet;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_is_not_available;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_needs_upgrade;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_not_set_up_correctly;
import static com.solrirel.license4.Messages.LicenseDialog_license_validation_is_disabled;
import static com.solrirel.license4.Messages.LicenseDialog_license_was_issued_for_another_computer;
import static com.solrirel.license4.Messages.LicenseDialog_license_was_issued_for_another_software_version;
import static com.solrirel.license4.Messages.LicenseDialog_please_check_your_system_date_and_time;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.LicenseDialog_you_are_blocked;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValueException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;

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

final class ApplicationMain3 extends FloatingLicenseCheckTimerHandler implements NetworkException {

	/**
	 * This text is passed unchanged as the license text to every floating validation in
	 * checkAndNotify.
	 */
	private String licenseFileContent = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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

	/**
	 * Receives the result of run, and of each check that checkAndNotify lets through.
	 */
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Replaced at the start of every check, so a changed setting takes effect on the next
	 * validation.
	 */
	private String licenseServerUrl;

	/**
	 * Shared state between buildResult, which clears and fills it, and isFeatureEnabled and
	 * exitIfBlocked, which read it.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<LicenseFeature>();

	public ApplicationMain3(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus validateLicense(boolean notify) {
		return checkAndNotify(notify);
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	@Override
	public OperationResult releaseSeat() {
		// Reports success with no message whether or not a seat was actually held.
		releaseFloatingSeat();
		return new OperationResult(true, null);
	}

	@Override
	public void onError(String msg) {
		// Revalidates with notify false, so the callback receives the new result even when it is
		// invalid.
		checkAndNotify(false);
	}

	private LicenseStatus checkAndNotify(boolean notify) {
		// A value set under the config key wins over the server stored in the license manager
		// preferences.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServerUrl = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServerUrl = LicenseManager2.getInstance().getPreferences().getLicenseServer();
		}
		// The seat from an earlier check is given back before a new one is requested, so one
		// handler holds at most one seat at a time.
		releaseFloatingSeat();
		LicenseStatus result = buildResult(
				LicenseValidator.validateFloatingLicenseText(licenseFileContent, PRODUCT_ID, null, PRODUCT_VERSION,
						licenseServerUrl, this));
		// With notify true, an invalid result is only returned to the caller and the callback is
		// skipped. With notify false, every result reaches the callback.
		if (result.isValid() || !notify) {
			resultCallback.accept(result);
		}
		return result;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingSeat();
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// The block check runs before every feature lookup, so any lookup can end the process.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// If any of these four features is enabled, JavaFX is stopped and the JVM exits with
			// status 0. The finally block makes the exit happen even when Platform.exit throws.
			if (List.of(MUDKKA, LMADSD, DAKMM, KLUDS).stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			// ignore
		}
	}

	@Override
	public void onStatusChanged(LicenseFeature feature) {
		// no-op
	}

	@Override
	public String getValue(String key) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setValue(String key, String value) throws LicenseValueException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSeat() {
		// Null when no license is held, in which case nothing is released.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Rebuilds the result from the license already held, without contacting the server again,
		// and always passes it to the callback.
		resultCallback.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(License license) {

		// Cleared before any check, so every error return below leaves no feature enabled.
		enabledFeatures.clear();

		if (license == null) {
			return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();

		if (status != ValidationStatus.LICENSE_VALID) {
			// Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available
			// message, readOnly false and locked true. LICENSE_EXPIRED gives readOnly true and
			// locked false.
			return buildErrorResult(toMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
		}

		LicenseText licenseText = license.getLicenseText();

		if (licenseText == null) {
			// The status here is LICENSE_VALID, so toMessage returns null and the error result
			// carries no message, but it is still marked locked.
			return buildErrorResult(toMessage(status), false, true);
		}

		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();

		// Only product SOLRIREL at version 3.0 or 4.0 passes this check; 3.0 is then rejected as
		// needing a server upgrade.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersion)) {
			return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String licensedTo = licenseText.getUserRegisteredTo();
		
		// A missing or blank SIGNATURE value leaves signatureVerified false, which rejects the
		// license. Otherwise the signature must match the bytes built from these six licensee and
		// license fields.
		String sig = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureVerified = false;
		if(StringUtils.isNotBlank(sig)) {
			signatureVerified = LicenseSignatureVerifier.verifySignature(new LicenseInfo(
					licenseText.getUserEMail(),
					licensedTo,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()).toBytes(), sig);
		}
		if(!signatureVerified) {
			return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String featuresStr = licenseText.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(featuresStr)) {
			// Features arrive pipe-separated. For example, "A|B|X" adds the features named A and
			// B, and X is dropped if fromName maps it to null.
			Arrays.stream(featuresStr.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);
		}
		// Success results are visible and carry the license ID as the URL and the licensee as the
		// path.
		return new DefaultLicenseStatus.LicenseResultBuilder().withSelected(true)
				.withName(LicenseDialog_floating_license.translation()).withVisible(true)
				.withUrl("" + licenseText.getLicenseID()).withPath(licensedTo)
				.withExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.withModified(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Error results are hidden, unlike the visible success result, and carry the message in the
	 * folder field. readOnly marks an expired license and locked marks a failure worth retrying.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage message, boolean readOnly, boolean locked) {
		return new DefaultLicenseStatus.LicenseResultBuilder().withVisible(false).withReadOnly(readOnly).withFolder(message)
				.withSelected(true).withLocked(locked).withName(LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toMessage(ValidationStatus status) {
		// Several statuses share one message, for example both occupancy statuses map to
		// all-slots-occupied. Any status not listed gets the unknown-error message.
		switch (status) {
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return UNTRANSLATED("");
		case LICENSE_INVALID:
			return LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return LicenseDialog_you_are_blocked;
		default:
			return LicenseDialog_unkown_error;
		}
	}

	/**
	 * Only use-count and use-time limits, all seats in use, and an unreachable server count as
	 * retryable. Every other status, including hardware or product mismatches, does not.
	 */
	private boolean isRetryable(ValidationStatus status) {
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
