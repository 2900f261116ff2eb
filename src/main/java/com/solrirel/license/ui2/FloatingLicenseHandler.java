/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus for a listener. validateLicense reads the server address, releases any
 * license it holds, and asks the validator. It passes this object as the timer handler, so later
 * callbacks return through run and onError. buildResult checks the status, product ID and version,
 * and a custom signature, and only then fills the shared allowedFeatures set that isFeatureAllowed
 * reads. Local loading and storing of license text are not supported.
 */
package com.solrirel.license.ui2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.LicenseStoreException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.account.signature.SignatureVerifier;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.prefs.AppPreferences;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseHandler {

	/**
	 * Passed as the public key argument to LicenseValidator.validateFloatingLicenseText.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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

	/**
	 * Both constants go to the validator and are checked again against the license text in
	 * buildResult, which also accepts version 3.0.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResult call and refilled only after a valid,
	 * signature-verified license, so any failed check leaves it empty.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<LicenseFeature>();


	public FloatingLicenseHandler(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus getResult(boolean silent) {
		return validateLicense(silent);
	}
	
	@Override
	public boolean isFloatingLicense() {
		return true;
	}
	
	/**
	 * Releases any held license and reports success without requesting a new one.
	 */
	@Override
	public OperationResult acquireSession() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	/**
	 * Runs a non-silent validation, so even an invalid result reaches the listener.
	 */
	@Override
	public void onError(String result) {
		// reported through validateLicense
		validateLicense(false);
	}

	/**
	 * A server set through ConfigKey takes precedence over the stored preference. The listener
	 * always hears about valid results, but hears about invalid ones only when silent is false.
	 * For example, a silent check with the server down returns the failure without notifying
	 * anyone.
	 */
	private LicenseStatus validateLicense(boolean silent) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = AppPreferences.getInstance().getLicenseSettings().getLicenseServer();
		}

		releaseFloatingLicense();

		var result = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null,
				PRODUCT_VERSION, licenseServer, this));

		if (result.isValid() || !silent) {
			resultListener.accept(result);
		}
		return result;
	}

	@Override
	public void releaseSession() {
		releaseFloatingLicense();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		exitIfFeatureBlocked();
		return allowedFeatures.contains(feature);
	}


	private void exitIfFeatureBlocked() {
		try {
			// shut the application down when any of these features is licensed
			var isPowerPLS = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM,
					LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains);

			// Platform.exit is attempted first, and any error from it is reported. The finally
			// block then runs System.exit(0) whatever happened.
			if (isPowerPLS) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException ex) {
			// ignored
		}
	}

	@Override
	public void onFeatureRejected(LicenseFeature feature) {
		// nothing to do
	}

	/**
	 * Always throws; this handler keeps no local license text.
	 */
	@Override
	public String loadLicense(String licenseId) {
		throw new LicenseArgumentException();
	}

	@Override
	public void storeLicense(String licenseId, String licenseText) throws LicenseStoreException {
		throw new LicenseArgumentException();
	}

	/**
	 * getLicense returns null until a validation has produced a license, in which case this does
	 * nothing.
	 */
	private void releaseFloatingLicense() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Timer callback: rebuilds the result from the current license and always notifies the
	 * listener, whether or not it is valid.
	 */
	@Override
	public void run() {
		License newLicense = getLicense();
		resultListener.accept(buildResult(newLicense));
	}

	/**
	 * With a null license the result is the not-set-up message. For a non-valid status, expired is
	 * true only for LICENSE_EXPIRED and not for maintenance expiry. For example,
	 * FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available message with expired
	 * false and retryable true.
	 */
	private LicenseStatus buildResult(License currentLicense) {
		allowedFeatures.clear();

		if (currentLicense == null) {
			return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false, false);
		}

		ValidationStatus licenseStatus = currentLicense.getValidationStatus();

		if (licenseStatus != ValidationStatus.LICENSE_VALID) {
			return createResult(messageFor(licenseStatus), licenseStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(licenseStatus));
		}

		LicenseText licenseText = currentLicense.getLicenseText();

		// Here the status is LICENSE_VALID, so messageFor returns null and the result carries no
		// message but is marked retryable.
		if (licenseText == null) {
			return createResult(messageFor(licenseStatus),false, true);
		}

		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();

		// The ID must equal PRODUCT_ID and the version must be 3.0 or 4.0. A version such as 2.0
		// gives the not-set-up message, and 3.0 gives the needs-upgrade message.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
			return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		} else if ("3.0".equals(productVersion)) {
			return createResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String registeredTo = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");

		boolean verified = false;

		// The signature covers the bytes of a LicenseInfo built from the email, registered name,
		// country, validity period, quantity and hardware ID. A blank signature leaves verified
		// false, so the license is rejected.
		if (StringUtils.isNotBlank(signature)) {
			verified = SignatureVerifier.verifySignature(new LicenseInfo(
					licenseText.getUserEMail(),
					registeredTo,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()
			).toBytes(), signature);
		}

		if (!verified) {
			return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false, false);
		}

		// Pipe-separated names, for example "A|B". Any name for which fromName returns null is
		// dropped.
		String featuresStr = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featuresStr)) {
			Arrays.stream(featuresStr.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
			.forEach(allowedFeatures::add);
		}


		// Expiry dates are converted to LocalDateTime in the system default zone, and the numeric
		// license ID becomes a string.
		return new LicenseCheckResult.Builder().floating(true).licenseType(Translation.LicenseDialog_floating_license.translation()).valid(true)
				.licenseId("" + licenseText.getLicenseID()).registeredTo(registeredTo)
				.expirationDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpirationDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}


	/**
	 * Every result built here is invalid and floating.
	 */
	private LicenseStatus createResult(LocalizedMessage message, boolean expired, boolean retryable) {
		return new LicenseCheckResult.Builder().valid(false)
				.expired(expired)
				.message(message)
				.floating(true)
				.retryable(retryable)
				.licenseType(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Statuses not listed fall to the unknown-error message. Count-reached and all-in-use share
	 * one message.
	 */
	private LocalizedMessage messageFor(ValidationStatus licenseStatus) {
		switch (licenseStatus) {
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

	/**
	 * Only these four statuses, which concern capacity, use time or server reachability, count as
	 * retryable.
	 */
	private boolean isRetryable(ValidationStatus licenseStatus) {
		switch (licenseStatus) {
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
