/*
 * Validates a floating license through license4j's LicenseValidator against a license server,
 * turns the returned License into a LicenseStatus, and passes it to the listener given at
 * construction. validateLicense picks the server from ConfigKey or else from the saved
 * preferences, releases any license already held, then resolves the new one. This object is also
 * passed to the validator as the check handler, and run() re-resolves the current license.
 * resolveLicense clears and refills the features set that hasFeature reads; the activation methods
 * throw and enableFeature does nothing.
 */
package com.solrirel.cbsem.bootstrap;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.gui.skins.Preferences;
import com.solrirel.license.LicenseActivationException;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements Config {

	/**
	 * Passed unchanged, line breaks included, as the public key for validateFloatingLicenseText.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
	 * Must equal the product ID in the license text, or resolveLicense reports a misconfigured
	 * server.
	 */
	private static final String productId = "SOLRIREL";
	/**
	 * Version sent to the server; resolveLicense separately checks the version in the returned
	 * license text.
	 */
	private static final String productVersion = "4.0";
	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Cleared at the start of every resolveLicense, so any failed check leaves it empty until a
	 * valid, signed license refills it.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean lazy) {
		return validateLicense(lazy);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult deactivate() {
		releaseLicense();
		return new OperationResult(true,null);
	}

	@Override
	public void revalidate(String reason) {
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean lazy) {
		if (ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer = Preferences.getInstance().getSettings().getLicenseServer();
		// 이전 라이선스 해제
		releaseLicense();
		LicenseStatus result = resolveLicense(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));
		// With lazy set, only valid results reach the listener; a non-lazy call reports every
		// result, e.g. an unavailable server is reported only when lazy is false.
		if (result.isValid() || !lazy)
			resultListener.accept(result);
		return result;
	}

	@Override
	public void release() {
		releaseLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// The blocked-feature check runs on every feature query, so any such query ends the app
		// once the license grants a listed feature.
		exitIfBlocked();
		return features.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					// Reached whether or not Platform.exit throws, so the process ends in either
					// case.
					System.exit(0);
				}
			}
		} catch (LicenseException ignored) {}
	}

	@Override
	public void enableFeature(LicenseFeature feature) {}

	@Override
	public String requestActivation(String featureNames) {
		// Floating licenses cannot be activated from the client, so this always throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void activate(String name, String value) throws LicenseActivationException {
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		License license = getLicense();
		// getLicense is null until a validation has returned a license.
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Unlike a lazy validateLicense call, this reports invalid results to the listener too.
		resultListener.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		features.clear();
		// No license object at all is treated as a misconfigured server, with no polling and no
		// demo mode.
		if (license == null)
			return statusMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

		ValidationStatus licenseValidationStatus = license.getValidationStatus();

		if (licenseValidationStatus != ValidationStatus.LICENSE_VALID) {
			// poll is true only for LICENSE_EXPIRED; demo mode is allowed only for the statuses
			// isTransientStatus accepts.
			return statusMessage(
					statusMessage(licenseValidationStatus),
					licenseValidationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTransientStatus(licenseValidationStatus));
		}

		// 추가로 검증
		LicenseText licenseText = license.getLicenseText();

		if (licenseText == null)
			return statusMessage(statusMessage(licenseValidationStatus), false, true);

		String productID = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();

		// A license for version "3.0" passes this test and then gets the needs-upgrade message
		// below; any other version, e.g. "2.0", or a different product ID, gets the
		// misconfigured-server message.
		if (!productId.equals(productID) || !Set.of("3.0","4.0").contains(productVersion)) {
			return statusMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		if ("3.0".equals(productVersion)) {
			return statusMessage(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String userRegisteredTo = licenseText.getUserRegisteredTo();

		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean isSignatureValid = false;

		// The signature covers LicenseInfo bytes built from the e-mail, registered-to name,
		// country, validity period, quantity and hardware ID; a blank signature leaves
		// isSignatureValid false.
		if(StringUtils.isNotBlank(signature)) {
			isSignatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo,
					licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()).toBytes(), signature);
		}

		if(!isSignatureValid) {
			return statusMessage(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		String customFeaturePublicArea = licenseText.getCustomSignedFeature("FEATURES");
		// FEATURES is split on "|"; names that fromName maps to null are dropped, so "A|B|X" with
		// X unknown adds only A and B.
		if(StringUtils.isNotBlank(customFeaturePublicArea)) {
			Arrays.stream(customFeaturePublicArea.split("\\|")).
			map(LicenseFeature::fromName).
			filter(Objects::nonNull).forEach(features::add);
		}

		// The license ID is turned into a string by concatenation, and both expiry dates are
		// converted to the system time zone.
		return new LicenseResult.ResultBuilder().
				floating(true).
				licenseType(Translation.LicenseDialog_floating_license.translation()).
				valid(true).
				licenseId(licenseText.getLicenseID() + "").
				registeredTo(userRegisteredTo).
				expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).
				maintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).
				build();

	}

	/**
	 * Builds an invalid floating-license status; poll and allowDemo pass straight through from the
	 * caller.
	 */
	private LicenseStatus statusMessage(LocalizedMessage msg, boolean poll, boolean allowDemo) {
		return new LicenseResult.ResultBuilder().
				valid(false).
				poll(poll).
				message(msg).
				floating(true).
				allowDemo(allowDemo).
				licenseType(Translation.LicenseDialog_floating_license.translation()).
				build();
	}

	/**
	 * Maps each license4j status to a user message; both expiry statuses give an empty
	 * untranslated message, and unlisted statuses give the unknown-error message.
	 */
	private LocalizedMessage statusMessage(ValidationStatus status) {
		switch (status) {
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
		case MISMATCH_PRODUCT_EDITION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Translation.UNTRANSLATED("");
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;
		case LICENSE_VALID:
			return null;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Translation.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}

	/**
	 * These four statuses mark a server that is busy, at its use limit or unreachable, and they
	 * allow demo mode in resolveLicense.
	 */
	private boolean isTransientStatus(ValidationStatus status) {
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
