/*
 * Validates a floating license against a license server through the License4J library and reports
 * the outcome as a LicenseStatus to the listener given at construction. validateAndNotify picks
 * the server from a setting or the license config, releases any held floating license, and
 * requests a new one with this object as handler. It then turns the result into a status through
 * validateLicense. validateLicense checks the validation status, the product ID and version, and a
 * custom signature, then fills grantedFeatures, which hasFeature reads later. Failure statuses
 * come from buildResult, with toLicenseMessage and isTransientStatus choosing the message and
 * whether a retry makes sense.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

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
import com.solrirel.config.client.licensing.SettingKeys;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseImportException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

/**
 * Acts both as the License4J timer handler, passed as the handler argument of
 * validateFloatingLicenseText, and as the LicenseCallback that the rest of the program queries.
 */
final class ApplicationMain extends FloatingLicenseCheckTimerHandler implements
		LicenseCallback {
	// Public key used to validate floating licenses
	private String floatingLicenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	private static final String productVersion = "4.0";

	/**
	 * Receives each status that validateAndNotify decides to publish and every status from run.
	 */
	private Consumer<LicenseStatus> resultListener;

	/**
	 * Holds the server address used for the latest validation; every validateAndNotify call
	 * overwrites it.
	 */
	private String licenseServer;
	/**
	 * Holds the features from the signed FEATURES field of the last valid license. It is cleared
	 * at the start of each validateLicense, so any failed check leaves it empty and hasFeature
	 * false.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public ApplicationMain(final Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus checkLicense(final boolean inBackground) {
		return validateAndNotify(inBackground);
	}

	@Override
	public boolean isFloatingAllowed() {
		return true;
	}

	@Override
	public OperationResult releaseAndGetStatus() {
		// Reports success unconditionally; releaseFloatingLicense does nothing when no license is
		// held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onError(final String error) {
		// Reruns the whole validation in foreground mode, so the listener hears the result even
		// when it is a failure; the error text itself is not used.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(final boolean inBackground) {
		if (SettingKeys.LICENSE_SERVER.isSet()) {
			licenseServer = SettingKeys.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getLicenseConfig().getLicenseServer();
		}
		// Releasing first returns any slot held from a previous check before another one is
		// requested.
		releaseFloatingLicense();
		final LicenseStatus licenseStatus = validateLicense(LicenseValidator.validateFloatingLicenseText(floatingLicenseText, PRODUCT_ID, null, productVersion, licenseServer, this));
		// Background checks publish only successes, while foreground checks publish every result.
		// Example: with inBackground true and the server unavailable, the method returns a
		// retryable invalid status but does not call the listener.
		if (licenseStatus.isValid() || !inBackground) {
			resultListener.accept(licenseStatus);
		}
		return licenseStatus;
	}

	@Override
	public void releaseSlot() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(final LicenseFeature feature) {
		// Runs the blocked-feature check before every lookup, so a license granting one of the
		// listed features ends the process at the first query.
		exitIfBlocked();
		return grantedFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// Shuts the application down when any of these features is granted
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(feature -> grantedFeatures.contains(feature))) {
				try {
					Platform.exit();
				} catch (final Throwable t) {
					ErrorReporter.reportError(t);
				} finally {
					// Runs whether or not Platform.exit threw, so the JVM stops even if the JavaFX
					// toolkit did not shut down.
					System.exit(0);
				}
			}
		} catch (LicenseException ex) {
		}
	}

	@Override
	public void releaseFeature(final LicenseFeature feature) {
	}

	@Override
	public String transform(final String text) {
		throw new LicenseArgumentException();
	}

	@Override
	public void importLicense(final String licenseKey, final String customerKey) throws LicenseImportException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		final License license = getLicense();
		// getLicense is not defined in this class; a null result means there is nothing to
		// release.
		final boolean freeFloatingLicense = Objects.isNull(license) == false;
		if (freeFloatingLicense) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Evaluates the license returned by getLicense without releasing it first, and always
		// notifies the listener, unlike background checks.
		resultListener.accept(validateLicense(getLicense()));
	}

	private LicenseStatus validateLicense(final License license) {
		grantedFeatures.clear();
		if (Objects.isNull(license)) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		final ValidationStatus validationStatus = license.getValidationStatus();
		// Any status other than valid ends here. The selected flag marks an expired license, and
		// retryable comes from isTransientStatus; for example, LICENSE_EXPIRED gives selected true
		// and retryable false.
		if (!validationStatus.equals(ValidationStatus.LICENSE_VALID)) {
			return buildResult(toLicenseMessage(validationStatus), validationStatus.equals(ValidationStatus.LICENSE_EXPIRED), isTransientStatus(validationStatus));
		}
		final LicenseText licenseText = license.getLicenseText();
		if (Objects.isNull(licenseText)) {
			// Here the status is LICENSE_VALID, so toLicenseMessage yields null and the result
			// carries no message but is flagged retryable.
			return buildResult(toLicenseMessage(validationStatus), false, true);
		}
		final String licenseValidProductID = licenseText.getLicenseValidProductID();
		final String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		// Only versions 3.0 and 4.0 of this product pass. Version 3.0 gets through only to receive
		// the upgrade message below, while for example 5.0, or another product ID, reports a
		// misconfigured server.
		if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(licenseValidProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		final String userRegisteredTo = licenseText.getUserRegisteredTo();
		final String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
		// Stays false when the SIGNATURE field is blank, so an unsigned license fails the same way
		// as a bad signature.
		boolean success = false;
		if (StringUtils.isNotBlank(customSignedFeature)) {
			// The signed bytes cover e-mail, registered name, country, validity period, quantity
			// and hardware ID, so a change to any of them in the license text fails verification.
			success = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), customSignedFeature);
		}
		if (!success) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		final String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// Example: FEATURES "A|B|X" is split on the literal pipe, and any name that fromName
			// maps to null is dropped, leaving only the known features.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(grantedFeatures::add);
		}
		// Builds the success status: visible, with the license ID as tooltip and the expiry and
		// maintenance dates converted to local date-times in the system zone.
		return new ConnectorData.Builder().withLocked(true).withName(Messages.LicenseDialog_floating_license.translation()).withVisible(true).withTooltip("" + licenseText.getLicenseID())
				.withRegisteredTo(userRegisteredTo)
				.withDeletedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withMaintenanceExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}

	private LicenseStatus buildResult(final LocalizedMessage message, final boolean selected, final boolean retryable) {
		// Failure statuses are built hidden, so only successful results show license details.
		return new ConnectorData.Builder().withVisible(false).withSelected(selected).withMessage(message).withLocked(true).withRetryable(retryable).withName(Messages.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage toLicenseMessage(final ValidationStatus validationStatus) {
		final LocalizedMessage licenseMessage;
		switch (validationStatus) {
		case LICENSE_VALID:
			licenseMessage = null;
			break;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			licenseMessage = Messages.LicenseDialog_all_slots_occupied;
			break;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			licenseMessage = Messages.LicenseDialog_allowed_use_time_limit_is_reached;
			break;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			licenseMessage = Messages.LicenseDialog_you_are_blocked;
			break;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			licenseMessage = Messages.LicenseDialog_all_slots_occupied;
			break;
		case FLOATING_LICENSE_NOT_FOUND:
			licenseMessage = Messages.LicenseDialog_license_server_not_set_up_correctly;
			break;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			licenseMessage = Messages.LicenseDialog_license_server_is_not_available;
			break;
		case INCORRECT_SYSTEM_TIME:
			licenseMessage = Messages.LicenseDialog_please_check_your_system_date_and_time;
			break;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			// Both expiry statuses share one untranslated message; for LICENSE_EXPIRED,
			// validateLicense also sets the selected flag.
			licenseMessage = Messages.UNTRANSLATED("");
			break;
		case LICENSE_INVALID:
			licenseMessage = Messages.LicenseDialog_license_not_valid_yet;
			break;
		case MISMATCH_HARDWARE_ID:
			licenseMessage = Messages.LicenseDialog_license_was_issued_for_another_computer;
			break;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			licenseMessage = Messages.LicenseDialog_license_was_issued_for_another_software_version;
			break;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			licenseMessage = Messages.LicenseDialog_license_validation_is_disabled;
			break;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			licenseMessage = Messages.LicenseDialog_you_are_blocked;
			break;
		default:
			// Any status not listed above gets the generic error message.
			licenseMessage = Messages.LicenseDialog_unkown_error;
			break;
		}
		return licenseMessage;
	}

	/**
	 * Marks the statuses about slot availability, use limits or server reachability, which may
	 * clear on a later attempt; all other statuses count as final.
	 */
	private boolean isTransientStatus(final ValidationStatus validationStatus) {
		boolean transientStatus;
		switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			transientStatus = true;
			break;
		default:
			transientStatus = false;
		}
		return transientStatus;
	}
}
