/*
 * Validates a floating license against a license server and reports the outcome as a LicenseStatus
 * to the listener given at construction. checkLicense picks the server, releases any held seat,
 * then validates the license text. resultFromLicense turns the returned License into a status and
 * refills the allowed-feature set that isFeatureAllowed reads. run and onFailure re-report the
 * held license or revalidate it. Every evaluation path clears and rebuilds that shared feature
 * set.
 */
package com.solrirel.algorithm.bootstrapping;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.core.crypto.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.SettingException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

	/**
	 * Key material handed to LicenseValidator together with productName and productVersion on
	 * every validation.
	 */
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" //
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" //
			+ "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n" //
			+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" //
			+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" //
			+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" //
			+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n" //
			+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" //
			+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" //
			+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" //
			+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" //
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" //
			+ "b5fa7f8c7909f0203010001\n";

	/**
	 * Also compared against the product ID in the returned license text. productVersion, by
	 * contrast, is only sent to the validator, while the accepted text versions are fixed in
	 * resultFromLicense.
	 */
	private static final String productName = "SOLRIREL";

	private static final String productVersion = "4.0";

	private Consumer<LicenseStatus> resultListener;

	private String licenseServer;

	/**
	 * Filled only when a license passes every check in resultFromLicense. It is cleared at the
	 * start of each evaluation, so any failed check leaves it empty.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus validateLicense(boolean dontReportServerErrors) {
		return checkLicense(dontReportServerErrors);
	}

	@Override
	public boolean isTimerEnabled() {
		return true;
	}

	@Override
	public OperationResult buildReleaseResponse() {
		releaseFloatingSeat();
		// Always reports success, since releasing a seat returns nothing to check.
		return new OperationResult(true, null);
	}

	@Override
	public void onFailure(String reason) {
		// The failure reason is ignored; a full revalidation with error reporting decides the new
		// status.
		checkLicense(false);
	}

	private LicenseStatus checkLicense(boolean dontReportServerErrors) {
		// A configured server overrides the one stored in the license manager's config.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getLicenseConfig().getLicenseServer();
		}
		// Releases the seat from a previous validation before requesting a new one.
		// releaseFloatingSeat does nothing while getLicense returns null.
		releaseFloatingSeat();
		License license = LicenseValidator
				.validateFloatingLicenseText(licensePublicKey, productName, null, productVersion, licenseServer, this);
		LicenseStatus status = resultFromLicense(license);
		// Valid results always reach the listener. Invalid ones are held back only when the caller
		// asked not to report server errors: validateLicense(true) with an unreachable server
		// returns the failure without notifying anyone.
		if (status.isValid() || !dontReportServerErrors) {
			resultListener.accept(status);
		}

		return status;
	}

	@Override
	public void releaseLicenseSeat() {
		releaseFloatingSeat();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature e) {
		// Runs on every feature query, so a license granting one of the listed features ends the
		// application the first time any feature is asked about.
		enforceBlockedFeatures();
		return allowedFeatures.contains(e);
	}

	// Terminates the application when the license grants any of these features.
	private void enforceBlockedFeatures() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(allowedFeatures::contains)) {
				try {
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
	public void onFeatureRemoved(LicenseFeature e) {

	}

	@Override
	public String unsupportedGetter(String setting) {
		throw new LicenseArgumentException();
	}

	@Override
	public void unsupportedSetter(String setting, String value) throws SettingException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSeat() {
		License l = getLicense();
		if (l != null) {
			l.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Re-reports the license already held without calling validateFloatingLicenseText. This
		// path also clears and rebuilds allowedFeatures.
		License license = getLicense();
		LicenseStatus status = resultFromLicense(license);
		resultListener.accept(status);
	}

	private LicenseStatus resultFromLicense(License license) {
		// Cleared first so that every early return below leaves no features granted.
		allowedFeatures.clear();
		if (license == null) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag. LICENSE_MAINTENANCE_EXPIRED gets the
			// same empty message but is not flagged as expired.
			return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTemporaryFailure(validationStatus));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text is marked as a temporary failure. messageFor
			// returns null for LICENSE_VALID, so this status carries no message.
			return buildResult(messageFor(validationStatus), false, true);
		}
		String productIDField = licenseText.getLicenseValidProductID();
		String productVersionFiedl = licenseText.getLicenseValidProductVersion();
		// The text must name SOLRIREL with version 3.0 or 4.0. Version 3.0 passes here only to
		// receive the upgrade message next. For example, SOLRIREL/3.0 yields needs_upgrade, while
		// SOLRIREL/5.0 yields not_set_up_correctly.
		boolean correctProductLicensed = productName.equals(productIDField)
				&& Set.of("3.0", "4.0").contains(productVersionFiedl);
		if (!correctProductLicensed) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersionFiedl)) {
			return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String customer = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signaturePresent = false;
		// The signature is checked over the email, customer, country, validity period, quantity
		// and hardware ID packed by LicenseInfo. A blank or missing signature leaves
		// signaturePresent false, and the license is rejected.
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo content = new LicenseInfo(licenseText.getUserEMail(), customer, licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID());
			signaturePresent = LicenseSignatureVerifier.verifySignature(content.toBytes(), signature);
		}
		if (!signaturePresent) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// FEATURES is a pipe-separated list. Names that fromName maps to null are dropped, so
			// "A|junk|B" grants only A and B, provided both resolve.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
					.forEach(allowedFeatures::add);
		}
		// On success the license ID goes into the url field and the customer into the description.
		// The expiry date goes into publishedAt and the maintenance expiry into updatedAt, both
		// converted in the system zone.
		return new Subscription.Builder()
				.setFeatured(true).setName(Translation.LicenseDialog_floating_license.translation()).setEnabled(true)
				.setUrl(licenseText.getLicenseID() + "").setDescription(customer)
				.setPublishedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildResult(LocalizedMessage error, boolean isExpired, boolean isTemporaryFailure) {
		// Failure results are always disabled. isExpired sets the locked flag and
		// isTemporaryFailure sets the archived flag.
		return new Subscription.Builder().setEnabled(false).setLocked(isExpired).setStatus(error).setFeatured(true)
				.setArchived(isTemporaryFailure).setName(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;

		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;

		case LICENSE_INVALID:
			return Translation.LicenseDialog_license_not_valid_yet;

		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;

		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;

		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			// Both expiry states share an untranslated empty message.
			return Translation.UNTRANSLATED("");

		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;

		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;

		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Translation.LicenseDialog_you_are_blocked;

		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Translation.LicenseDialog_license_was_issued_for_another_software_version;

		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;

		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case LICENSE_VALID:
			// A valid license has no message. Statuses not listed above fall through to the
			// unknown-error message.
			return null;
		default:
			break;

		}

		return Translation.LicenseDialog_unkown_error;
	}

	private boolean isTemporaryFailure(ValidationStatus status) {
		switch (status) {
		// Only these four statuses, which concern use count, use time, server reach and free
		// seats, are treated as temporary. They set the archived flag on the failure result.
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return true;
		default:
			return false;
		}
	}

}
