/*
 * Obtains a floating license from a license server through the License4J validator and turns the
 * outcome into a LicenseStatus that is pushed to a consumer supplied by the caller. validate picks
 * the server address, releases any license already held and requests a new one. It hands the
 * returned License to buildResult, which checks status, product id, version and a custom signature
 * before refilling the shared enabledFeatures set. The same instance is passed to the validator as
 * its handler, so run and onLicenseError let later server events feed fresh results to that
 * consumer, and hasFeature reads whatever set the latest buildResult left.
 */
package com.solrirel.license.client;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.errors.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.AppContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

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
 * One object serves both the application's LicenseChecker contract and the License4J handler, so
 * it owns the held license and receives the server's callbacks.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseChecker {

	/**
	 * Passed unchanged as the first argument of validateFloatingLicenseText on every validation.
	 */
	private String publicKey = ""
			+ "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" + "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
			+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"
			+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" + "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"
			+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
			+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"
			+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" + "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"
			+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" + "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"
			+ "b5fa7f8c7909f0203010001\n" + "";

	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * This is the version the client requests, but buildResult still recognises a "3.0" license
	 * text so it can report that the server needs an upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<LicenseStatus> callback;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResult and refilled only when a license passes every
	 * check.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public LicenseStatus checkLicense(boolean retry) {
		return validate(retry);
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	@Override
	public OperationResult release() {
		// Always reports success; releaseFloatingLicense does nothing when no license is held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String errorMessage) {
		// Revalidates with retry false, so the consumer receives the new status even when it is
		// invalid.
		validate(false);
	}

	private LicenseStatus validate(boolean retry) {
		// A configured key takes precedence over the address stored in the application settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();
		}
		// Any slot this instance already holds is given back before a new one is requested.
		releaseFloatingLicense();
		LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With retry true, failures are returned but not reported. For example, an unreachable
		// server yields a non-retried status only to the caller, which can then call checkLicense
		// again.
		if (status.isValid() || !retry) {
			callback.accept(status);
		}
		return status;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// The blocked-feature check runs on every query, so a license granting one of those
		// features ends the process at the first hasFeature call.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	// Shuts the application down when the license grants any of these features
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA,
					LicenseFeature.LMADSD,
					LicenseFeature.DAKMM,
					LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					// Placed in finally so the process still exits when Platform.exit throws.
					System.exit(0);
				}
			}
		} catch (LicenseCheckException e) {
		}
	}

	@Override
	public void onFeatureReleased(LicenseFeature feature) {
		// NOOP
	}

	@Override
	public String getFeatureValue(String name) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setFeatureValue(String name, String value) throws LicenseException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		// getLicense comes from the handler base class and is null until a validation has produced
		// a license.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Rebuilds the status from the currently held license and reports it without the retry
		// filter that validate applies.
		callback.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(License license) {
		// Clearing first ensures that every error return below leaves no features enabled.
		enabledFeatures.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
			// message but is reported as not expired.
			return buildErrorResult(toErrorMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// The status is LICENSE_VALID here, so toErrorMessage yields null as the error
			// message, and the result is marked retryable.
			return buildErrorResult(toErrorMessage(validationStatus), false, true);
		}
		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		// For example, version "5.0" fails this test and is reported as a misconfigured server,
		// while "3.0" passes it and is caught by the next check.
		if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(licenseValidProductVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String registeredUser = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
		// A blank or missing signature leaves signatureValid false, which rejects the license.
		if (StringUtils.isNotBlank(signature)) {
			// The signature must match the bytes LicenseInfo builds from six license text fields,
			// so a change to any of them rejects the license.
			signatureValid = LicenseSignatureVerifier
					.verifySignature(new LicenseInfo(licenseText.getUserEMail(),
							registeredUser,
							licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(),
							licenseText.getLicenseQuantity(),
							licenseText.getLicenseHardwareID()).toBytes(),
							signature);
		}
		if (!signatureValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String featuresString = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featuresString)) {
			// A value such as "A|B" is split on the pipe, and names for which fromName yields null
			// are dropped.
			Arrays.stream(featuresString.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);
		}
		return new LicenseResults.Builder()
				.setCommercial(true)
				.setCode(Translation.LicenseDialog_floating_license.translation())
				.setValid(true)
				.setLicenseId("" + licenseText.getLicenseID())
				.setName(registeredUser)
				.setExpiry(LocalDateTime
						.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenance(LocalDateTime
						.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildErrorResult(LocalizedMessage error, boolean expired, boolean retryable) {
		return new LicenseResults.Builder()
				.setValid(false)
				.setExpired(expired)
				.setErrorMessage(error)
				.setCommercial(true)
				.setRetryable(retryable)
				.setCode(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toErrorMessage(ValidationStatus validationStatus) {
		switch (validationStatus) {
			case LICENSE_VALID:
				// Only reached from the null license text path in buildResult.
				return null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
				return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
				return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED:
				return Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				// Shares its message with the use count case above.
				return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND:
				return Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return Translation.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME:
				return Translation.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED:
				// The expiry itself is conveyed by the expired flag that buildResult sets, not by
				// this message.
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
				// Any status not listed, including ones added to the library later, falls back to
				// a generic message.
				return Translation.LicenseDialog_unkown_error;
		}
	}

	private boolean isRetryable(ValidationStatus validationStatus) {
		switch (validationStatus) {
			// Only slot and time limits and an unreachable server count as retryable; every other
			// status is final.
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				return true;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return true;
			default:
				return false;
		}
	}
}
