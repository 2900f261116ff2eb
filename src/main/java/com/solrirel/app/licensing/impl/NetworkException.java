/*
 * Validates a floating license against a license server through License4j and reports each outcome
 * as a LicenseStatus to a callback. validateLicense picks the server address, releases any
 * floating license it holds, asks LicenseValidator to validate, and turns the returned License
 * into a status with buildStatus. The object is also the timer handler passed to the validator:
 * run pushes a fresh status built from the current license, and onFailure runs a full validation
 * again. buildStatus clears and refills grantedFeatures, which hasFeature reads, so feature
 * queries follow the most recent status build.
 */
package com.solrirel.app.licensing.impl;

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
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseParseException;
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

final class NetworkException extends FloatingLicenseCheckTimerHandler implements LicenseResultBuilder {

	/**
	 * Passed as the license text to validateFloatingLicenseText, together with PRODUCT_ID and
	 * PRODUCT_VERSION.
	 */
	private String licenseFileText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	// product and product version are used to
	// identify the respective software product
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Sent to the validator, and one of two versions buildStatus accepts; a license for "3.0"
	 * passes that check but is then reported as needing a server upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	/**
	 * Receives the status from validateLicense (subject to onlyIfValid) and from run; a null
	 * callback makes those calls throw NullPointerException.
	 */
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Overwritten on every validateLicense call.
	 */
	private String licenseServer;
	/**
	 * Emptied at the start of each buildStatus, so every error path leaves it empty; filled only
	 * after the signature check passes.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public NetworkException(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus check(boolean onlyIfValid) {
		return validateLicense(onlyIfValid);
	}

	@Override
	public boolean isFloatingSupported() {
		return true;
	}
	
	@Override
	public OperationResult releaseLicense() {
		// Reports success whether or not a license was held.
		releaseFloating();
		return new OperationResult(true, null);
	}

	@Override
	public void onFailure(String errorMessage) {
		// The message is ignored; validating with onlyIfValid false makes sure the failed status
		// still reaches the callback.
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean onlyIfValid) {
		// A set configuration key takes precedence over the stored preferences.
		if(ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();	
		}
		else {
			licenseServer = LicenseManager2.getInstance().getPreferences().getLicenseServer();
		}

		// Any license obtained by an earlier call is released first, so a new validation does not
		// keep the previous floating lease alongside the new one.
		releaseFloating();
		final var status = buildStatus(
			LicenseValidator.validateFloatingLicenseText(licenseFileText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With onlyIfValid true, an invalid status is returned to the caller but the callback is
		// skipped.
		if(status.isValid() || !onlyIfValid) {
			resultCallback.accept(status);
		}

		return status;
	}

	@Override
	public void refresh() {
		releaseFloating();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Every feature query first runs the exit check against the current grantedFeatures.
		exitIfBlocked();
		return grantedFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// If any of these four features is granted, the JavaFX platform is told to exit and
			// the JVM is then stopped with status 0.
			if(List.of(LicenseFeature.MUDKKA,
						LicenseFeature.LMADSD,
						LicenseFeature.DAKMM,
						LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)
				) {
				try {
					Platform.exit();
				}
				catch(final Throwable t) {
					ErrorReporter.report(t);
				}
				finally {
					// Runs in finally, so the process ends even when Platform.exit throws.
					System.exit(0);
				}
			}
		}
		catch(LicenseException e) {
		}
	}

	@Override
	public void featureChanged(LicenseFeature feature) {
	}

	@Override
	public String resolve(String key) {
		// Both resolve and setProperty reject every call with LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void setProperty(String key, String value) throws LicenseParseException {
		throw new LicenseArgumentException();
	}

	private void releaseFloating() {
		// The null check covers the case where no license is held.
		final var license = getLicense();
		if(license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Unlike validateLicense, this always hands the status to the callback, valid or not.
		resultCallback.accept(buildStatus(getLicense()));
	}

	private LicenseStatus buildStatus(License license) {
		grantedFeatures.clear();
		if(license == null) {
			return buildError(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		final ValidationStatus validationStatus = license.getValidationStatus();
		// Only LICENSE_EXPIRED marks the error as suspended; for example
		// FLOATING_LICENSE_SERVER_NOT_AVAILABLE yields the server-not-available message, suspended
		// false and floating true.
		if(validationStatus != ValidationStatus.LICENSE_VALID) {
			return buildError(toMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isFloatingStatus(validationStatus));
		}
		final LicenseText licenseText = license.getLicenseText();
		// The status is LICENSE_VALID here, so toMessage returns null and the error carries no
		// message.
		if(licenseText == null) {
			return buildError(toMessage(validationStatus), false, true);
		}

		final var licenseValidProductID = licenseText.getLicenseValidProductID();
		final var licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

		// Example: ID SOLRIREL with version "5.0" fails here, while version "3.0" passes and is
		// caught by the next check.
		if(!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", PRODUCT_VERSION).contains(licenseValidProductVersion)) {
			return buildError(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		if("3.0".equals(licenseValidProductVersion)) {
			return buildError(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		final var userRegisteredTo = licenseText.getUserRegisteredTo();
		final var signature = licenseText.getCustomSignedFeature("SIGNATURE");
		var authenticated = false;
		// A blank signature leaves authenticated false; otherwise the signature must match the
		// bytes of the user's email, registered name, country, validity period, quantity and
		// hardware ID.
		if(StringUtils.isNotBlank(signature)) {
			authenticated = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(),
					userRegisteredTo,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()
				)
				.toBytes(), signature);
		}

		if(!authenticated) {
			return buildError(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		final var features = licenseText.getCustomSignedFeature("FEATURES");
		// The list is pipe-separated; names that fromName maps to null are dropped, so "A|unknown"
		// grants only A if A is a known feature.
		if(StringUtils.isNotBlank(features)) {
			Arrays.stream(features.split("\\|"))
				.map(LicenseFeature::fromName)
				.filter(Objects::nonNull)
				.forEach(grantedFeatures::add);			
		}

		// Dates from the license are converted to LocalDateTime in the system default time zone;
		// the license ID is turned into text by string concatenation.
		return new DefaultLicenseStatus.Builder()
				.withTrial(true)
				.withLicenseKey(Translation.LicenseDialog_floating_license.translation())
				.withValid(true)
				.withCustomerName("" + licenseText.getLicenseID())
				.withProductName(userRegisteredTo)
				.withLastCheckedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withMaintenanceExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Every error status is marked invalid and trial and carries the floating-license label as its
	 * key.
	 */
	private LicenseStatus buildError(LocalizedMessage message, boolean suspended, boolean floating) {
		return new DefaultLicenseStatus.Builder()
			.withValid(false)
			.withSuspended(suspended)
			.withMessage(message)
			.withTrial(true)
			.withFloating(floating)
			.withLicenseKey(Translation.LicenseDialog_floating_license.translation())
			.build();
	}

	/**
	 * Statuses not listed fall through to the unknown-error message; LICENSE_VALID maps to null.
	 */
	private LocalizedMessage toMessage(ValidationStatus validationStatus) {
		switch(validationStatus) {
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
				return Translation.UNTRANSLATED("");
			case LICENSE_INVALID:
				return Translation.LicenseDialog_license_not_valid_yet;
			case LICENSE_MAINTENANCE_EXPIRED:
				return Translation.UNTRANSLATED("");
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
			}
		return Translation.LicenseDialog_unkown_error;
	}

	/**
	 * Only these four statuses count as floating problems; FLOATING_LICENSE_CLIENT_REJECTED and
	 * FLOATING_LICENSE_NOT_FOUND return false.
	 */
	private boolean isFloatingStatus(ValidationStatus validationStatus) {
		switch(validationStatus) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return true;
		}
		return false;
	}
}
