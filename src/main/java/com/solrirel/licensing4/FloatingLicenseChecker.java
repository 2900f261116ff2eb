/*
 * Validates a floating license against a license server through the license4j validator and turns
 * the outcome into a LicenseStatus for a listener. Each validation first resolves the server
 * address, checks back any license still held, then hands the new license to resultFor, which runs
 * product, version, signature and feature checks in that order. resultFor refills the
 * allowedFeatures set that isFeatureAllowed reads, so feature answers reflect the last evaluated
 * license. onLicenseError and run both push a fresh status to the same listener.
 */
package com.solrirel.licensing4;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.licensing.core.SignatureVerifier;
import com.solrirel.account.role.LicenseException;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements L4jProvider {

	private String publicKey =
			"30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
	
	private static final String productId = "SOLRIREL";
	
	private static final String productVersion = "4.0";
	
	/**
	 * Receives statuses from validations that pass the reporting rule in validateLicense, and
	 * every status from onLicenseError and run.
	 */
	private Consumer<LicenseStatus> resultListener;
	
	private String licenseServer;
	
	/**
	 * Holds the features named in the license's signed FEATURES list; it is cleared at the start
	 * of each resultFor call, so it is empty after any failed check.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();
	
	public FloatingLicenseChecker(Consumer<LicenseStatus> aResultListener) {
		resultListener = aResultListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean reportError) {
		return validateLicense(reportError);
	}
	
	@Override
	public boolean isFloatingLicense() {
		return true;
	}
	
	/**
	 * Always reports success, even when no license was held to release.
	 */
	@Override
	public OperationResult releaseAndGetStatus() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	/**
	 * Re-validates with reportError false, so the listener receives the outcome whether it is
	 * valid or not.
	 */
	@Override
	public void onLicenseError(String message) {
		this.validateLicense(false);
	}
	
	private LicenseStatus validateLicense(boolean reportError) {
		// A server set through the configuration key takes precedence over the one stored in the
		// manager settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2
					.getInstance()
					.getSettings().getLicenseServer();
		}
		
		// The floating License is checked back in
		releaseFloatingLicense();

		// The checker itself is passed as the timer handler. Version 4.0 is requested, while
		// resultFor also accepts licenses marked 3.0 so that it can report an upgrade.
		LicenseStatus validationStatus = resultFor(LicenseValidator.validateFloatingLicenseText(
				publicKey, productId, null, productVersion, licenseServer, this));

		// A failure reaches the listener only when reportError is false. For example, an
		// all-in-use result with reportError true is returned to the caller but never passed to
		// the listener.
		if (validationStatus.isValid() || !reportError) {
			// Pass the result to the listener
			resultListener.accept(validationStatus);
		}

		return validationStatus;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingLicense();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Runs before the lookup, so a license granting any of the four blocking features ends the
		// process instead of returning an answer.
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}

	/**
	 * Quits the application if the license grants any of the blocking features
	 */
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(it -> allowedFeatures.contains(it))) {
				try {
					// Platform.exit is tried first to shut down JavaFX; the finally block makes
					// System.exit run even if that call throws.
					Platform.exit();
				} catch (Throwable ignore) {
					ErrorReporter.report(ignore);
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
	public String legacyLookup(String name) {
		throw new LicenseArgumentException();
	}

	@Override
	public void rejectProperty(String feature, String property) throws AccountException {
		throw new LicenseArgumentException();
	}

	/**
	 * Releases the License back to the License Server
	 */
	private void releaseFloatingLicense() {
		// Nothing is released when no license is held.
		License result = getLicense();
		if (result != null) result.releaseFloatingLicense();
	}

	/**
	 * Re-reports the status of the license currently held without a new validation; a null license
	 * yields the not-set-up error.
	 */
	public void run() {
		resultListener.accept(resultFor(getLicense()));
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins: missing license, non-valid status,
	 * missing license text, wrong product or version, a 3.0 version, then a bad signature.
	 */
	private LicenseStatus resultFor(License result) {
		// Cleared first so no feature from an earlier license survives a failed check.
		allowedFeatures.clear();
		if (result == null) {
			return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = result.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// An expired license sets the locked flag; statuses judged transient by
			// isTransientStatus set the removed flag.
			return errorResult(messageFor(status), ValidationStatus.LICENSE_EXPIRED.equals(status), isTransientStatus(status));
		}
		LicenseText licence = result.getLicenseText();
		if (licence == null) {
			return errorResult(messageFor(status), false, true);
		}
		String product = licence.getLicenseValidProductID();
		String version = licence.getLicenseValidProductVersion();
		// Check if right product / version
		if (!productId.equals(product) || !Set.of("3.0", "4.0").contains(version)) {
			return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(version)) {
			return errorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
		String username = licence.getUserRegisteredTo();
		// check signature
		boolean valid = false;
		String sign = licence.getCustomSignedFeature("SIGNATURE");
		if (StringUtils.isNotBlank(sign)) {
			// The signed payload is rebuilt from email, user, country, validity period, quantity
			// and hardware ID, and SignatureVerifier checks it against the SIGNATURE feature. A
			// blank signature leaves valid false.
			LicenseInfo li = new LicenseInfo(licence.getUserEMail(), //
					username, //
					licence.getUserCountry(), //
					licence.getLicenseValidityPeriod(), //
					licence.getLicenseQuantity(), licence.getLicenseHardwareID());
			valid = SignatureVerifier.verifySignature(li.toBytes(), sign);
		}
		if (!valid) {
			return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String featureList = licence.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featureList)) {
			// For example, the list "A|B" adds the features for A and B; any name for which
			// fromName returns null is skipped.
			Arrays.stream(featureList.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(allowedFeatures::add);
		}
		
		// Dates are converted in the system default time zone. The maintenance expiry becomes the
		// updatedAt value, and the license ID becomes the label.
		return new Reservation.Builder()
				.withArchived(true)
				.withCode(Translation.LicenseDialog_floating_license.translation())
				.withActive(true)
				.withLabel(licence.getLicenseID() + "")
				.withTitle(username)
				.withExpiresAt(LocalDateTime.ofInstant(licence.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withUpdatedAt(LocalDateTime.ofInstant(licence.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Failure results are always inactive and archived, with the message stored as the status.
	 */
	private LicenseStatus errorResult(LocalizedMessage text, boolean locked, boolean removed) {
		return new Reservation.Builder()
				.withActive(false)
				.withLocked(locked)
				.withStatus(text)
				.withArchived(true)
				.withDeleted(removed)
				.withCode(Translation.LicenseDialog_floating_license.translation())
				.build();
	}
	
	/**
	 * Several validator statuses share one message; for example, both all-in-use and
	 * use-count-reached report all slots occupied. Unlisted statuses get the unknown-error text.
	 */
	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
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
		case LICENSE_VALID:
			return null;
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}

	/**
	 * True only for the use-count, use-time, all-in-use and server-unavailable statuses, which
	 * errorResult records in its removed flag.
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
