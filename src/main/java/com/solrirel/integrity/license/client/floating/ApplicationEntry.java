/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus that is handed to a callback. checkLicense picks the server address,
 * releases any held seat and asks for a new one. buildResult then checks the returned license's
 * status, product ID, version and a custom signature, and fills the feature set from a signed
 * list. The features set is cleared on every build and read by hasFeature, so it always reflects
 * the last built result. run() rebuilds the result from the currently held license and reports it
 * again.
 */
package com.solrirel.integrity.license.client.floating;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.LicenseManager;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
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

final class ApplicationEntry extends FloatingLicenseCheckTimerHandler implements AppEntry {
	/**
	 * Passed unchanged as the public key to validateFloatingLicenseText in checkLicense.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006"
			+ "\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0"
			+ "\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G"
			+ "\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb"
			+ "\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7"
			+ "\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f"
			+ "\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d"
			+ "\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf"
			+ "\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095"
			+ "\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10"
			+ "\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810"
			+ "\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a"
			+ "\nb5fa7f8c7909f0203010001" + "\n";
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Version requested from the server; buildResult still accepts licenses reporting 3.0 or 4.0,
	 * then rejects 3.0 with an upgrade message.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	/**
	 * Receives results from checkLicense (subject to its checkValid rule) and from every run()
	 * call.
	 */
	private Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	/**
	 * Filled only after the signature check passes and emptied at the start of each buildResult,
	 * so any failed result leaves it empty.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public ApplicationEntry(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public boolean isFloatingSupported() {
		return true;
	}

	@Override
	public OperationResult release() {
		// Reports success whether or not a seat was held, since releaseLicense does nothing
		// without a license.
		releaseLicense();

		return new OperationResult(true, null);
	}

	@Override
	public void onValidationError(String errorMessage) {
		// Ignores the message and revalidates with checkValid false, so even an invalid result
		// reaches the callback.
		checkLicense(false);
	}

	@Override
	public LicenseStatus validate(boolean checkValid) {
		return checkLicense(checkValid);
	}

	private LicenseStatus checkLicense(boolean checkValid) {
		// A configured LICENSE_SERVER key takes precedence over the license manager settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getSettings().getLicenseServer();
		}

		// Drops the previously held seat first, so a revalidation does not keep the earlier seat.
		releaseLicense();

		// Passes this object as the timer handler and null for the edition.
		LicenseStatus licenseStatus = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID,
				null, PRODUCT_VERSION, licenseServer, this));

		// With checkValid true, only valid results reach the callback; for example, an unavailable
		// server yields a status with active true that is returned to the caller but not reported.
		if (licenseStatus.isValid() || !checkValid) {
			resultCallback.accept(licenseStatus);
		}

		return licenseStatus;
	}

	@Override
	public void releaseSeat() {
		releaseLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// exitIfBlocked runs before the lookup, so if any of its four listed features is present
		// the process ends instead of answering.
		exitIfBlocked();

		return features.contains(feature);
	}

	/**
	 * Platform.exit shuts down JavaFX, and System.exit(0) in the finally block ends the process
	 * even when that shutdown throws.
	 */
	private void exitIfBlocked() {
		try {
			if (List
					.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable th) {
					ErrorReporter.report(th);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException ex) {
		}
	}

	@Override
	public void onFeatureDenied(LicenseFeature feature) {

	}

	@Override
	public String convertString(String hex) {
		throw new LicenseArgumentException();
	}

	@Override
	public void onServerError(String errorCode, String errorMessage) throws LicenseCheckException {
		// Throws LicenseArgumentException for every error code.
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		// getLicense returns null until a license is held, for instance before the first
		// validation.
		var license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Rebuilding also clears and refills features, so hasFeature follows each run.
		resultCallback.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(License license) {
		features.clear();

		if (license == null) {
			// No license object at all is reported as a misconfigured server, neither locked nor
			// active.
			return buildResultWithMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}
		ValidationStatus status = license.getValidationStatus();

		if (status != ValidationStatus.LICENSE_VALID) {
			// Locked only for LICENSE_EXPIRED; active for the four statuses isTransientError
			// accepts. For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the
			// server-unavailable message, locked false, active true.
			return buildResultWithMessage(errorMessage(status), status == ValidationStatus.LICENSE_EXPIRED,
					isTransientError(status));
		}
		LicenseText licenseText = license.getLicenseText();

		if (licenseText == null) {
			// The status is LICENSE_VALID here, so errorMessage yields null and the result carries
			// no target message but is marked active.
			return buildResultWithMessage(errorMessage(status), false, true);
		}

		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

		// Only the two listed versions pass; a license reporting, say, 5.0 or another product ID
		// is treated as a misconfigured server.
		if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			return buildResultWithMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}
		if ("3.0".equals(licenseValidProductVersion)) {
			return buildResultWithMessage(Translation.LicenseDialog_license_server_needs_upgrade, false,
					false);
		}
		String userRegisteredTo = licenseText.getUserRegisteredTo();
		String customSignedFeature = licenseText
				.getCustomSignedFeature("SIGNATURE");
		// Stays false when SIGNATURE is blank, so a missing signature fails exactly like a wrong
		// one.
		boolean verifySignature = false;
		if (StringUtils.isNotBlank(customSignedFeature)) {
			// The signed bytes come from email, registered-to name, country, validity period,
			// quantity and hardware ID, so changing any of these fields breaks verification.
			verifySignature = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
							licenseText.getLicenseHardwareID()).toBytes(),
					customSignedFeature);
		}

		if (!verifySignature) {
			return buildResultWithMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}

		String customSignedFeature1 = licenseText
				.getCustomSignedFeature("FEATURES");

		if (StringUtils.isNotBlank(customSignedFeature1)) {
			// FEATURES is a pipe-separated list of names; entries for which fromName returns null
			// are dropped, so a list with two known names and one unknown adds two features.
			Arrays.stream(customSignedFeature1.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
					.forEach(features::add);
		}

		// Success result: enabled and not locked, with the license ID as path, the registered user
		// as name, and the expiry and maintenance-expiry dates converted to the system time zone.
		return new ModelSummary.Builder().setHidden(true)
				.setMessage(Translation.LicenseDialog_floating_license.translation()).setEnabled(true)
				.setPath("" + licenseText.getLicenseID()).setName(userRegisteredTo)
				.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildResultWithMessage(LocalizedMessage message, boolean locked, boolean active) {
		// Every failure result is disabled; the locked and active flags come from the caller and
		// the message becomes the target.
		return new ModelSummary.Builder().setEnabled(false).setLocked(locked).setTarget(message).setHidden(true)
				.setActive(active)
				.setMessage(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage errorMessage(ValidationStatus status) {
		// Several statuses share a message; both expiry statuses map to one untranslated message,
		// LICENSE_VALID maps to null, and any status not listed falls through to the unknown-error
		// message.
		switch (status) {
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
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		case LICENSE_VALID:
			return null;
		default:
			break;
		}
		return Translation.LicenseDialog_unkown_error;
	}

	private boolean isTransientError(ValidationStatus status) {
		// Only the seat-count, use-time, all-in-use and server-unreachable statuses count as
		// transient; the result becomes the active flag of a failure status.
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
