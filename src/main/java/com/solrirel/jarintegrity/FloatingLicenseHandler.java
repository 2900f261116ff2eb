/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to a callback. validateAndNotify picks the server address, releases any slot held
 * from an earlier check, and asks LicenseValidator for a floating license, passing this object as
 * the timer handler. It then maps the returned License through buildResultFromLicense. run and
 * onLicenseError rebuild the status from the license the base class holds. buildResultFromLicense
 * also refills the shared allowedFeatures set that hasFeature reads, so feature answers reflect
 * only the most recent mapping.
 */
package com.solrirel.jarintegrity;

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
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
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

/**
 * Serves both as the ApplicationEntry the program queries and as the check-timer handler given to
 * LicenseValidator, holding mutable state from the latest check.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements ApplicationEntry {
	/**
	 * Passed unchanged as the public key argument of validateFloatingLicenseText.
	 */
	private String publicKeyText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	/**
	 * Sent as the requested version; buildResultFromLicense also recognises "3.0" in the license
	 * text, but only to report that the server needs an upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives every status built by run and onLicenseError, and a status from checkLicense only
	 * under the rule in validateAndNotify.
	 */
	private Consumer<LicenseStatus> callback;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResultFromLicense and filled only on the fully valid
	 * path, so every failure leaves it empty.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public LicenseStatus checkLicense(boolean httpConnection) {
		return validateAndNotify(httpConnection);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult getSessionInfo() {
		// Releases the held slot and reports success regardless of whether a slot was held.
		releaseFloatingSlot();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String errorMessage) {
		// Revalidates with httpConnection false, so the callback receives the new status even when
		// it is invalid.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean httpConnection) {
		// A configured LICENSE_SERVER key takes precedence over the server stored in the
		// preferences.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getPreferences().getLicenseServer();
		}
		// First release if any floating slot was acquired.
		releaseFloatingSlot();

		// The third argument, passed as null, sits between the product ID and the product version.
		License license = LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID, null, PRODUCT_VERSION,
				licenseServer, this);

		LicenseStatus result = buildResultFromLicense(license);

		// With httpConnection true, an invalid result goes only to the caller; with false, the
		// callback gets every result, valid or not.
		if (result.isValid() || !httpConnection) {
			callback.accept(result);
		}
		return result;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingSlot();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Runs the blocked-feature check on each query, so the process can end before contains is
		// consulted.
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}

	// Terminates the application when any of these features is granted.
	private void exitIfBlocked() {
		try {
			List<LicenseFeature> blockedFeatures = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
					LicenseFeature.DAKMM, LicenseFeature.KLUDS);
			// Compares against the features granted by the most recent valid mapping.
			if (blockedFeatures.stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					// Placed in finally so the process exits even when Platform.exit throws.
					System.exit(0);
				}
			}
		} catch (LicenseException lEx) {
		}
	}

	@Override
	public void onFeatureRevoked(LicenseFeature feature) {
	}

	@Override
	public String getCustomValue(String arg0) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setCustomValue(String arg0, String arg1) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSlot() {
		// getLicense comes from the base handler; the null check covers the case where it holds no
		// license.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		License license = getLicense();
		LicenseStatus result = buildResultFromLicense(license);
		callback.accept(result);
	}

	private LicenseStatus buildResultFromLicense(License license) {
		// Clearing first keeps features from a previous check from surviving a failed one.
		allowedFeatures.clear();
		if (license == null) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();
		// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
		// message but passes false.
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildResult(statusMessage(status), (status == ValidationStatus.LICENSE_EXPIRED),
					isTransientStatus(status));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text is reported as transient, with the LICENSE_VALID
			// message, which is null.
			return buildResult(statusMessage(status), false, true);
		}

		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();
		// Example: product "SOLRIREL" with version "5.0" fails here; with "3.0" it passes and hits
		// the upgrade message below; only "4.0" continues.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersion)) {
			return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String userRegisteredTo = licenseText.getUserRegisteredTo();
		// The signature is checked against the bytes of a LicenseInfo built from six license-text
		// fields; a blank signature leaves valid false.
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean valid = false;
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID());
			valid = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		if (!valid) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// FEATURES is split on "|"; for "A|B|C" where fromName returns null for C, only the
			// features for A and B are added.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
					.forEach(allowedFeatures::add);
		}

		// The license ID is stored as a string via setRegion, the registered user as the title,
		// and both expiry dates are converted to the system time zone.
		return new OrderRecord.Builder().setGift(true).setReference(Translation.LicenseDialog_floating_license.translation())
				.setValid(true)
				.setRegion("" + licenseText.getLicenseID()).setTitle(userRegisteredTo)
				.setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildResult(LocalizedMessage errorMessage, boolean expired, boolean transient_) {
		// Every failure result is invalid; the expired flag goes to setRefundable, the message to
		// setPaymentMethod and the transient flag to setArchived.
		return new OrderRecord.Builder().setValid(false).setRefundable(expired).setPaymentMethod(errorMessage).setGift(true)
				.setArchived(transient_).setReference(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage statusMessage(ValidationStatus status) {
		// Statuses not listed fall through to the unknown-error message.
		switch (status) {
		case LICENSE_VALID:
			return null;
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
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}

	private boolean isTransientStatus(ValidationStatus status) {
		// Only these four statuses count as transient: use-count or use-time limit reached, all
		// slots in use, and server not available.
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
