/*
 * Checks a floating license against a license server through license4j and turns the result into a
 * LicenseStatus, which goes to a listener given at construction. validateAndNotify picks the
 * server address, releases any held slot and asks LicenseValidator for a floating license, passing
 * this object as the timer handler. evaluateLicense turns the returned License into either an
 * inactive status with a localized message or, after product, version and custom-signature checks,
 * an active status. Each evaluation also refills the shared features set, which hasFeature reads.
 */
package com.solrirel.api.resources;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.app.core.ApplicationMain2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.ConfigurationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.reporting.ErrorReporter;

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

/**
 * run and handleError override the timer handler's callbacks, and both evaluate the license again
 * and report the result to the listener.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements InfoProvider {


	/**
	 * Passed as is to validateFloatingLicenseText as the public key for checking the floating
	 * license.
	 */
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
	 * Sent to the validator and also compared with the product ID in the returned license text.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Only sent in the request; evaluateLicense itself accepts license versions "3.0" and "4.0".
	 */
	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> statusListener;
	private String licenseServer;
	/**
	 * Features granted by the last evaluation; it is cleared at the start of each evaluateLicense
	 * call, so it is empty after any failed check.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean later) {
		// later becomes silentMode: when true, a failed status is returned but not sent to the
		// listener.
		return validateAndNotify(later);
	}

	@Override
	public boolean isValidationEnabled() {
		return true;
	}

	@Override
	public OperationResult releaseLicense() {
		// Reports success whether or not a license was held, since releaseFloatingLicense does
		// nothing without one.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void handleError(String error) {
		// The error text is ignored; any reported error starts a full, non-silent revalidation
		// that releases the current slot and requests it again.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean silentMode) {
		// A value set under the config key takes precedence over the server stored in the
		// application settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			this.licenseServer = ApplicationMain2.getInstance().getSettings().getLicenseServer();
		}
		// Releases the slot from the previous call before requesting a new one, so each validation
		// starts with no slot held.
		releaseFloatingLicense();
		LicenseStatus status = evaluateLicense(LicenseValidator.validateFloatingLicenseText(licensePublicKey,
				PRODUCT_ID, null, PRODUCT_VERSION, // Product version
				this.licenseServer, this));

		// With silentMode true, a valid status still reaches the listener and an invalid one does
		// not; with silentMode false, every status does.
		if (status.isValid() || !silentMode) {
			this.statusListener.accept(status);
		}
		return status;
	}

	@Override
	public void releaseFloatingSlot() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Each feature query first runs exitIfFeatureBlocked, so asking for any feature can end
		// the process.
		this.exitIfFeatureBlocked();
		return features.contains(feature);
	}

	private void exitIfFeatureBlocked() {
		// A license granting any of these features shuts the application down
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(features::contains)) {
				try {
					// Platform.exit stops JavaFX first; the finally block makes System.exit(0) run
					// even if that call throws, after the throwable has been reported.
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			
		}

	}

	@Override
	public void onFeatureRejected(LicenseFeature feature) {
	}

	@Override
	public String unsupportedRead(String key) {
		// Every key read through this provider throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void unsupportedWrite(String key, String value) throws ConfigurationException {
		// Every key write through this provider throws as well.
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		// getLicense is inherited from the timer handler; the null check covers the case where no
		// license has been obtained yet.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Evaluates the handler's current license without releasing or requesting a slot, and
		// notifies the listener every time.
		statusListener.accept(evaluateLicense(getLicense()));
	}

	private LicenseStatus evaluateLicense(License license) {
		// Cleared before any early return, so features from an earlier valid license never survive
		// a failed evaluation.
		features.clear();
		if (license == null) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus validationStatus = license.getValidationStatus();

		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets locked, not maintenance expiry; flagged marks the statuses
			// that isTransientStatus treats as temporary.
			return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTransientStatus(validationStatus));
		}

		LicenseText licenseText = license.getLicenseText();

		if (licenseText == null) {
			// With a valid status but no license text, messageFor(LICENSE_VALID) returns null, so
			// this result carries no message and is flagged.
			return buildResult(messageFor(validationStatus), false, true);
		}
		String licensedProduct = licenseText.getLicenseValidProductID();
		String licensedVersion = licenseText.getLicenseValidProductVersion();
		// Example: product SOLRIREL with version "3.0" returns the upgrade message, "4.0" goes on
		// to the signature check, and any other product or version falls through to the not-set-up
		// result at the end.
		if (PRODUCT_ID.equals(licensedProduct) && Set.of("3.0", "4.0").contains(licensedVersion)) {
			if ("3.0".equals(licensedVersion)) {
				return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
			}

			String registeredTo = licenseText.getUserRegisteredTo();

			// The SIGNATURE custom feature is checked against the bytes of a LicenseInfo built
			// from six license-text fields, so those fields must match what was signed; a blank or
			// failing signature gives the not-set-up result.
			String licenseSignature = licenseText.getCustomSignedFeature("SIGNATURE");
			boolean sigOk = false;
			if (StringUtils.isNotBlank(licenseSignature)) {
				LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), registeredTo,
						licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
						licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());

				sigOk = LicenseSignatureVerifier.verifySignature(info.toBytes(), licenseSignature);
			}
			if (!sigOk) {
				return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
			} else {
				String fields = licenseText.getCustomSignedFeature("FEATURES");
				// FEATURES is a pipe-separated list; names that fromName maps to null are dropped,
				// so for "A|B|X" with X unknown, only A and B are added.
				if (StringUtils.isNotBlank(fields)) {
					Arrays.stream(fields.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
							.forEach(features::add);
				}
				// Active status with the license ID as target and both expiry dates converted to
				// LocalDateTime in the system default time zone.
				return new ResourceInfo.ResourceInfoBuilder().setFloating(true).setName(Translation.LicenseDialog_floating_license.translation())
						.setActive(true).setTarget("" + licenseText.getLicenseID()).setOwner(registeredTo)
						.setExpiresAt(
								LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
						.setMaintenanceExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
			}
		}
		return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
	}

	private LicenseStatus buildResult(LocalizedMessage parent, boolean locked, boolean flagged) {
		// Inactive floating status; parent carries the message shown to the user, and locked and
		// flagged pass through unchanged.
		return new ResourceInfo.ResourceInfoBuilder().setActive(false).setLocked(locked).setParent(parent).setFloating(true)
				.setFlagged(flagged).setName(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage messageFor(ValidationStatus validationStatus) {
		// Several statuses share one message: both slot-exhaustion cases, the blocked-client and
		// IP-block cases, and the three product mismatches.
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
			return Translation.LicenseDialog_unkown_error;
		}
	}

	private boolean isTransientStatus(ValidationStatus validationStatus) {
		// Slot exhaustion, use-time limits and an unreachable server count as temporary; every
		// other status is not.
		switch (validationStatus) {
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
