/*
 * Checks a floating license held on a license server through the license4j validator and turns the
 * outcome into a LicenseStatus for a listener. checkAndNotify picks the server address, releases
 * any slot already held, validates, and passes the license to buildResult. run does the same for
 * the license returned by getLicense, with no fresh validation. buildResult checks the validation
 * status, license text, product, version and signature, in that order. Only a fully successful
 * check refills allowedFeatures, which isFeatureAllowed reads. Each buildResult call clears that
 * set first, so a failed check leaves no feature allowed.
 */
package com.solrirel.licensing.validation.floating.impl;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseCheckException;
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

final class FloatingLicenseCheck extends FloatingLicenseCheckTimerHandler implements LicenseCheckCallback {

	/**
	 * Passed as the key argument of validateFloatingLicenseText; the text block keeps its line
	 * breaks and its trailing newline.
	 */
	private String publicKey = """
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
	 * Both constants go to the validator and are compared again in buildResult with the product ID
	 * and version carried in the license text.
	 */
	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";
	/**
	 * Receives every status from run, and from checkAndNotify each status that is valid or not
	 * silent; it is called without a null check.
	 */
	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Filled only by a fully successful buildResult and emptied at the start of every buildResult
	 * call.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseCheck(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus getLicenseResult(boolean silent) {
		return checkAndNotify(silent);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult getServerStatus() {
		// Releases the held slot and reports success without contacting the server, passing null
		// as the second argument of the result.
		releaseFloatingSlot();
		return new OperationResult(true, null);
	}

	@Override
	public void onServerChanged(String value) {
		// The new value itself is ignored; checkAndNotify reads the server again from
		// configuration or settings.
		checkAndNotify(false);
	}

	private LicenseStatus checkAndNotify(boolean silent) {
		// An explicitly set config value wins over the address stored in the LicenseManager2
		// settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}
		// Gives back the slot from a previous validation before a new one is requested.
		releaseFloatingSlot();
		LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));
		// A silent check notifies the listener only when valid, but the status is still returned.
		// For example, silent=true with an expired license returns the error status and calls no
		// listener.
		if (status.isValid() || !silent) {
			resultListener.accept(status);
		}
		return status;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingSlot();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Runs before the lookup, so any feature query can end the process when the set holds one
		// of the listed features.
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}

	// Terminates the application when the license grants one of these features.
	private void exitIfBlocked() {
		try {
			// Platform.exit is tried first. Any error it throws is reported, and System.exit in
			// the finally block runs either way.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e1) {
		}
	}

	@Override
	public void releaseFeature(LicenseFeature feature) {
	}

	@Override
	public String unsupportedLookup(String value) {
		// Every lookup of this kind ends in a LicenseArgumentException, as does onUnsupported
		// below.
		throw new LicenseArgumentException();
	}

	@Override
	public void onUnsupported(String value, String value2) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSlot() {
		License license = getLicense();

		// A null license means there is no slot, so nothing is released.
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Rebuilds the status from the license currently held, without a new validation, and
		// notifies the listener whether it is valid or not.
		resultListener.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(License license) {
		// Cleared first so that an early return at any later step leaves no feature allowed.
		allowedFeatures.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// locked is set only for LICENSE_EXPIRED, and pinned follows isRetryable. For example,
			// FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives locked false, pinned true and the
			// server-not-available message.
			return buildErrorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// validationStatus is LICENSE_VALID at this point, so messageFor returns null as the
			// status key; pinned is true.
			return buildErrorResult(messageFor(validationStatus), false, true);
		}
		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		// Only product ID SOLRIREL with version "3.0" or "4.0" passes. For example, "5.0" is
		// reported as server misconfiguration, while "3.0" goes on to the upgrade message below.
		if (!productId.equals(licenseValidProductID) || !Set.of("3.0", productVersion).contains(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String userRegisteredTo = licenseText.getUserRegisteredTo();
		String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;

		// A blank or missing SIGNATURE value leaves signatureValid false, which fails the next
		// check.
		if (StringUtils.isNotBlank(customSignedFeature)) {
			// The signature is checked against a LicenseInfo built from six license text fields,
			// in this order: e-mail, registered name, country, validity period, quantity and
			// hardware ID.
			signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), customSignedFeature);
		}
		if (!signatureValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(customSignedFeature)) {
			// FEATURES is a pipe-separated list of names; any name that fromName maps to null is
			// dropped instead of failing the check.
			Arrays.stream(customSignedFeature.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
		}
		// Builds the success status. The license ID becomes text by string concatenation, and both
		// dates are converted to local date-times in the system default zone.
		return new DefaultLicenseStatus.TaskBuilder()//
				.withArchived(true)//
				.withKey(Translation.LicenseDialog_floating_license.translation())//
				.withEnabled(true)//
				.withDetail(licenseText.getLicenseID() + "")//
				.withTitle(userRegisteredTo)//
				.withExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))//
				.withMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))//
				.build();
	}

	private LicenseStatus buildErrorResult(LocalizedMessage statusKey, boolean locked, boolean pinned) {
		// Failure statuses are disabled and archived and carry statusKey and the floating-license
		// key. Unlike the success path, they set no title, detail or dates.
		return new DefaultLicenseStatus.TaskBuilder()//
				.withEnabled(false)//
				.withLocked(locked)//
				.withStatus(statusKey)//
				.withArchived(true)//
				.withPinned(pinned)//
				.withKey(Translation.LicenseDialog_floating_license.translation())//
				.build();
	}

	private LocalizedMessage messageFor(ValidationStatus validationStatus) {
		// Slot-count and all-in-use statuses share one message, as do client rejection and IP
		// block. Any status not listed gets the unknown-error message.
		return switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED -> Translation.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
		case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
		case LICENSE_VALID -> null;
		case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
		default -> Translation.LicenseDialog_unkown_error;
		};
	}

	private boolean isRetryable(ValidationStatus validationStatus) {
		return switch (validationStatus) {
		// Only these four statuses mark an error as pinned; they concern slot limits, use time or
		// server reachability.
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
		default -> false;
		};
	}

}
