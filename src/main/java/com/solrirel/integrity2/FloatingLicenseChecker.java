/*
 * Checks a floating license against a license server and turns the result into a LicenseStatus for
 * a status listener. validate picks the server address, releases any held license, validates the
 * embedded license text and builds a status. A valid status needs a matching product ID, version
 * 4.0 and a verified custom signature. The feature set parsed from the signed FEATURES field is
 * shared state: buildStatus rebuilds it and hasFeature reads it. run and onError are callbacks
 * that report or re-validate.
 */
package com.solrirel.integrity2;

import static com.solrirel.license4.Messages.*;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.gui.common.ApplicationMain2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.account.role.LicenseException;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler
		implements LicenseChecker {

	/**
	 * License text handed to the validator on every validation; the local licenseText in
	 * buildStatus is a different value, read back from the validated License.
	 */
	private String licenseText =
		"30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	 * Receives statuses from validate and run; validate skips failed automatic checks.
	 */
	private Consumer<LicenseStatus> listener;

	/**
	 * Filled only after a valid, signature-verified license; emptied at the start of every
	 * buildStatus call.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> statusListener) {
		this.listener = statusListener;
	}

	@Override
	public LicenseStatus check(boolean checkAutomatically) {
		return validate(checkAutomatically);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public OperationResult shutdown() {
		releaseLicense();
		return new OperationResult(true, null);
	}

	private String licenseServer;

	@Override
	public void onError(String callbackInfo) {
	    // Passes false, so the listener is told the outcome even when it is a failure.
	    validate(false);
	}
	
	private LicenseStatus validate(boolean checkAutomatically) {
		// A server set through the config key takes precedence over the one stored in the
		// application settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			this.licenseServer = ApplicationMain2.instance().getSettings().getLicenseServer();
		}
		// Gives back any floating license this handler currently holds before asking for a new
		// one.
		releaseLicense();
		License license = LicenseValidator.validateFloatingLicenseText(licenseText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
		LicenseStatus status = buildStatus(license);
		// A failed automatic check returns its status without notifying the listener; a manual
		// check notifies whatever the outcome.
		if (status.isValid() || !checkAutomatically) {
			listener.accept(status);
		}
		return status;
	}

	@Override
	public void refresh() {
		// Only releases the held license; nothing is re-validated here.
		releaseLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// May end the process before the feature lookup, so callers must not rely on a return
		// value in that case.
		exitIfBlocked();
		return features.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// Any one of these four features being granted is enough to exit.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					// In finally, so the JVM exits with status 0 even when Platform.exit throws
					// and the error is reported.
					System.exit(0);
				}
			}
		} catch (LicenseException ignore) {}
	}

	@Override
	public void release(LicenseFeature feature) {
	}

	@Override
	public String getMessage(String req) {
		// Not supported for floating licenses: always throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void register(String registrationCode, String userComment) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}

	/**
	 * getLicense comes from the timer handler base class; when it returns null there is nothing to
	 * release.
	 */
	private void releaseLicense() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		License l = getLicense();
		// Reports the current license without re-validating or releasing it, and notifies the
		// listener whatever the result.
		listener.accept(buildStatus(l));
	}

	private LicenseStatus buildStatus(License l) {
		// Clearing first means every failure path below leaves hasFeature returning false.
		features.clear();
		if (l == null) {
			return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = l.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// Expired licenses are marked retryable; the server-side statuses from isServerError
			// let the user continue.
			return buildStatus(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isServerError(status));
		}
		LicenseText licenseText = l.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text is still reported invalid, but with canContinue
			// set.
			return buildStatus(messageFor(status), false, true);
		}
		if (!PRODUCT_ID.equals(licenseText.getLicenseValidProductID())
				|| !Set.of("3.0", "4.0").contains(licenseText.getLicenseValidProductVersion())) {
			return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(licenseText.getLicenseValidProductVersion())) {
			return buildStatus(LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String hash = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean isValid = false;
		// A blank signature leaves isValid false, which is treated the same as a failed
		// verification.
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(
					licenseText.getUserEMail(),
					hash,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()
			);
			// The signature must cover exactly these six license fields in this order, as
			// serialized by LicenseInfo.
			isValid = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		if (!isValid) {
			return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String pipeSeparatedFeatures = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(pipeSeparatedFeatures)) {
			// E.g. "A|B" is split into "A" and "B"; names that fromName maps to null are dropped
			// silently rather than failing the check.
			Arrays.stream(pipeSeparatedFeatures.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(features::add);
		}
		// The registered-to value becomes the user; both expiry dates are converted to the system
		// time zone.
		return new LicenseStatusImpl.Builder()
				.setShowDialog(true)
				.setMessage(LicenseDialog_floating_license.translation())
				.setValid(true)
				.setLicenseId("" + licenseText.getLicenseID())
				.setUser(hash)
				.setExpiry(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenanceExpiry(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Every status built here is invalid and asks for the dialog to be shown.
	 */
	private LicenseStatus buildStatus(LocalizedMessage message, boolean retryable, boolean canContinue) {
		return new LicenseStatusImpl.Builder()
				.setValid(false)
				.setRetryable(retryable)
				.setReason(message)
				.setShowDialog(true)
				.setCanContinue(canContinue)
				.setMessage(LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
			case LICENSE_VALID:
				// Never reached from buildStatus, which only calls this for non-valid statuses or
				// after checking validity.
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
				// Both expiry cases share an untranslated empty message.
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
	 * These four statuses count as server-side limits, which buildStatus maps to canContinue true.
	 */
	private boolean isServerError(ValidationStatus status) {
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
