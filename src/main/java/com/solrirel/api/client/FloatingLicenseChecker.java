/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * passed to the callback given at construction. validateAndNotify picks the server address,
 * releases any held license, validates through the license library with this object as handler,
 * then builds the status. run rebuilds the status from the license already held, without
 * validating again. buildResult is the shared step: it checks validation status, product, version
 * and a custom signature, then fills enabledFeatures, which isClientAllowed reads. Error statuses
 * carry a message plus expired and transient flags.
 */
package com.solrirel.api.client;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler
		implements LicenseCheckListener {

	/**
	 * Passed verbatim to the license library as the key for validating the floating license text.
	 */
	private String publicKey = "" + //
			"30820122300d06092a864886f70d01010105000382010f00303032301006\n" + //
			"072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" + //
			"00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n" + //
			"82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" + //
			"4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" + //
			"0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" + //
			"91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n" + //
			"05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" + //
			"84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" + //
			"fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" + //
			"b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" + //
			"53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" + //
			"b5fa7f8c7909f0203010001\n";

	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";

	private Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResult call, so features from an earlier license never
	 * linger after a failed check.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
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
	public OperationResult createStatus() {
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onServerError(String errorDescription) {
		// Revalidates non-silently, so the callback receives the new status even when it is
		// invalid.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean silent) {
		// The configured key takes precedence over the server stored in the license manager
		// settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getSettings()
					.getLicenseServer();
		}
		// Returns any floating license still held before requesting a new one.
		releaseLicense();
		License license = LicenseValidator.validateFloatingLicenseText(
					publicKey, productId, null, productVersion,
					licenseServer, this);

		LicenseStatus status = buildResult(license);

		// Valid results are always delivered; invalid ones only when not silent.
		if (status.isValid() || !silent) {
			resultCallback.accept(status);
		}

		return status;
	}

	@Override
	public void onRelease() {
		releaseLicense();
	}

	@Override
	public boolean isClientAllowed(LicenseFeature feature) {
		// Runs before the lookup, so any feature query can end the process.
		exitIfBlocked();

		return enabledFeatures.contains(feature);
	}

	// exits the application if the license grants any of these features
	private void exitIfBlocked() {
		// A LicenseException raised in the check is ignored and the application keeps running.
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			// ignore
		}
	}

	@Override
	public void onClientRejected(LicenseFeature feature) {
	}

	@Override
	public String unsupported(String param) {
		// Rejects every call, whatever the argument.
		throw new LicenseArgumentException();
	}

	@Override
	public void onLicenseError(String errorName, String errorDescription) throws LicenseCheckException {
		// Always throws LicenseArgumentException, never the declared LicenseCheckException.
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		License license = getLicense();
		// No-op when no license is held.
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Unlike validateAndNotify, always delivers the result, valid or not.
		LicenseStatus result = buildResult(getLicense());
		resultCallback.accept(result);
	}

	/**
	 * Checks run in order: missing license, validation status, missing text, product and version,
	 * signature, then features; only a license passing all of them yields a valid status.
	 */
	private LicenseStatus buildResult(License license) {
		enabledFeatures.clear();

		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
					false, false);
		}

		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED does not.
			return buildErrorResult(toErrorMessage(validationStatus),
					validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTransientStatus(validationStatus));
		}

		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text is reported as transient.
			return buildErrorResult(toErrorMessage(validationStatus), false, true);
		}

		String edition = licenseText.getLicenseValidProductID();
		String version = licenseText.getLicenseValidProductVersion();

		// Example: product SOLRIREL with version "3.0" passes here and gets the upgrade message;
		// version "5.0" or another product gets the setup message.
		if (!FloatingLicenseChecker.productId.equals(edition)
				|| !Set.of("3.0", "4.0").contains(version)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
					false, false);
		} else if ("3.0".equals(version)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade,
					false, false);
		}

		// check signature
		String userName = licenseText.getUserRegisteredTo();
		{
			boolean signatureOk = false;
			String signature = licenseText.getCustomSignedFeature("SIGNATURE");
			if (StringUtils.isNotBlank(signature)) {
				// The signature covers the bytes of six licensee fields; a blank or missing
				// signature counts as failure.
				LicenseInfo licenseInfo = //
						new LicenseInfo(
								licenseText.getUserEMail(), userName,
								licenseText.getUserCountry(),
								licenseText.getLicenseValidityPeriod(),
								licenseText.getLicenseQuantity(),
								licenseText.getLicenseHardwareID());
				signatureOk = LicenseSignatureVerifier
						.verifySignature(licenseInfo.toBytes(), signature);
			}
			if (!signatureOk) {
				return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
						false, false);
			}
		}

		String subscribed = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(subscribed)) {
			// Features are pipe-separated; for "A|B", each name is mapped through fromName and
			// names mapping to null are dropped.
			Arrays.stream(subscribed.split("\\|")) //
					.map(LicenseFeature::fromName) //
					.filter(Objects::nonNull) //
					.forEach(enabledFeatures::add);
		}

		// The license id is turned into a string by concatenation; both expiry dates are converted
		// using the system default zone.
		return new Event2.Builder().floating(true).licenseType(Translation.LicenseDialog_floating_license.translation())
				.valid(true).licenseId(licenseText.getLicenseID() + "").registeredTo(userName)
				.expiryDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpiryDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildErrorResult(LocalizedMessage errorMessage, boolean isExpired, boolean isTransient) {
		// Error statuses are always floating and invalid, with no id or dates set.
		return new Event2.Builder().valid(false).expired(isExpired)
				.errorMessage(errorMessage).floating(true).transientError(isTransient)
				.licenseType(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toErrorMessage(ValidationStatus status) {
		// Several statuses share one message; LICENSE_VALID maps to null and unlisted statuses to
		// the unknown-error message.
		switch (status) {
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			// Both expiry statuses get an empty message.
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
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}

	private boolean isTransientStatus(ValidationStatus status) {
		// Only the four statuses tied to slot use or server reachability count as transient.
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
