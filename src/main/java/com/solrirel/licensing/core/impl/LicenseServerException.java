package com.solrirel.licensing.core.impl;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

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

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;

/**
 * Validates a floating license against a license server and keeps track of the
 * features granted by that license.
 */
final class LicenseServerException extends FloatingLicenseCheckTimerHandler implements AppMain {

	private String licenseFileContent = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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

	private Consumer<LicenseStatus> callback;

	private String licenseServer;

	private Set<LicenseFeature> features = new HashSet<>();

	public LicenseServerException(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	// ************************************************************************
	// Pulse
	// ************************************************************************
	@Override
	public LicenseStatus checkStatus(boolean quiet) {
		return checkLicense(quiet);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult release() {
		releaseSeat();
		return new OperationResult(true, null);
	}

	// ************************************************************************
	// License Validation
	// ************************************************************************
	@Override
	public void onFailure(String message) {
		checkLicense(false);
	}

	private LicenseStatus checkLicense(boolean quiet) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getLicenseInfo().getLicenseServer();
		}

		releaseSeat();

		LicenseStatus status = buildStatus(LicenseValidator.validateFloatingLicenseText(licenseFileContent, PRODUCT_ID,
				null, PRODUCT_VERSION, licenseServer, this));

		if (status.isValid() || !quiet) {
			callback.accept(status);
		}
		return status;
	}

	@Override
	public void onRelease() {
		releaseSeat();
	}

	// ************************************************************************
	// Validation
	// ************************************************************************
	@Override
	public boolean hasFeature(LicenseFeature feature) {
		exitIfBlocked();
		return features.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException ex) {
		}
	}

	@Override
	public void onFeatureChanged(LicenseFeature feature) {
	}

	// ************************************************************************
	// Helpers
	// ************************************************************************
	@Override
	public String resolve(String value) {
		throw new LicenseArgumentException();
	}

	@Override
	public void check(String key, String value) throws LicenseCheckException {
		throw new LicenseArgumentException();
	}

	private void releaseSeat() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		callback.accept(buildStatus(getLicense()));
	}

	private LicenseStatus buildStatus(License license) {
		features.clear();
		if (license == null) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			return buildStatus(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isRetryable(validationStatus));
		}

		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			return buildStatus(messageFor(validationStatus), false, true);
		}

		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		if (PRODUCT_ID.equals(licenseValidProductID) && Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			if ("3.0".equals(licenseValidProductVersion)) {
				return buildStatus(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
			}

			String userRegisteredTo = licenseText.getUserRegisteredTo();
			String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
			boolean signatureValid = false;
			if (StringUtils.isNotBlank(customSignedFeature)) {
				signatureValid = LicenseSignatureVerifier.verifySignature(
						new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(),
								licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
								licenseText.getLicenseHardwareID()).toBytes(),
						customSignedFeature);
			}

			if (!signatureValid) {
				return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
						false);
			}

			String customSignedFeature1 = licenseText.getCustomSignedFeature("FEATURES");
			if (StringUtils.isNotBlank(customSignedFeature1)) {
				Arrays.stream(customSignedFeature1.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
						.forEach(features::add);
			}

			return new Booking.Builder().visible(true)
					.description(Translation.LicenseDialog_floating_license.translation()).valid(true)
					.name(licenseText.getLicenseID() + "").owner(userRegisteredTo)
					.expiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.maintenanceExpiresAt(LocalDateTime.ofInstant(
							licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
					.build();

		}
		return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
	}

	private LicenseStatus buildStatus(LocalizedMessage message, boolean expired, boolean retryable) {
		return new Booking.Builder().valid(false).expired(expired).message(message).visible(true).retryable(retryable)
				.description(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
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
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case LICENSE_VALID:
			return null;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Translation.UNTRANSLATED("");
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		}
		return Translation.LicenseDialog_unkown_error;
	}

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
