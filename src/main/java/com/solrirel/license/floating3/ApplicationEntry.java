/*
 * Checks out a floating license seat from a license server and reports each outcome as a
 * LicenseStatus to the consumer given at construction. validateLicense chooses the server address,
 * releases any held seat, validates with this object as the timer handler, and converts the
 * returned License in createResult. run converts the inherited getLicense() the same way.
 * createResult clears and refills enabledFeatures, which isFeatureAllowed reads, so feature
 * answers follow the latest conversion.
 */
package com.solrirel.license.floating3;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.api.server.OperationResult;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseOperationException;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.AppContext;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.LicenseArgumentException;
import com.solrirel.errors.ErrorReporter;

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

final class ApplicationEntry extends FloatingLicenseCheckTimerHandler implements FloatingLicenseCallback {

	/**
	 * Key text passed unchanged to validateFloatingLicenseText on every validation; nothing in
	 * this class parses it.
	 */
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" + "b5fa7f8c7909f0203010001\n";

	private static final String PRODUCT_ID = "SOLRIREL";

	/**
	 * Version sent to the server. createResult accepts "3.0" or "4.0" in the returned license text
	 * but reports "3.0" as needing an upgrade.
	 */
	private static final String productVersion = "4.0";

	/**
	 * Receives statuses from validateLicense and run. It is not null-checked, so a null consumer
	 * fails at the first report.
	 */
	private Consumer<LicenseStatus> resultConsumer;
	private String licenseServer;

	/**
	 * Shared by createResult, which fills it, and isFeatureAllowed, which reads it. Any
	 * non-successful conversion leaves it empty, so every feature query then returns false.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public ApplicationEntry(Consumer<LicenseStatus> resultConsumer) {
		this.resultConsumer = resultConsumer;
	}

	@Override
	public LicenseStatus checkLicense(boolean notifyAll) {
		return validateLicense(notifyAll);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult releaseLicenseStatus() {
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onServerError(String message) {
		// The message is ignored. Revalidating with notifyAll false means the consumer gets the
		// new status whether it is valid or not.
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean notifyAll) {
		// An explicit LICENSE_SERVER config value takes precedence over the server stored in the
		// application settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();
		}

		// Returns any seat held from an earlier validation before a new one is requested.
		releaseLicense();
		LicenseStatus status = createResult(LicenseValidator.validateFloatingLicenseText(licensePublicKey, PRODUCT_ID,
				null, productVersion, licenseServer, this));

		// With notifyAll true, only valid statuses reach the consumer and invalid ones are only
		// returned. For example, checkLicense(true) with the server unreachable returns a
		// recurring failure that the consumer never sees.
		if (status.isValid() || !notifyAll) {
			resultConsumer.accept(status);
		}

		return status;
	}

	@Override
	public void releaseSeat() {
		releaseLicense();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Runs before every lookup, so a license that grants one of the four features listed in
		// exitIfBlocked ends the process here instead of answering.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	// Shuts the application down when the license grants any of these features.
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(enabledFeatures::contains)) {
				try {
					// Platform.exit stops the JavaFX toolkit. System.exit in the finally block
					// still ends the process if that call throws.
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException wzt) {
		}
	}

	@Override
	public void onFeatureReleased(LicenseFeature feature) {
		// do nothing
	}

	@Override
	public String translate(String s) {
		throw new LicenseArgumentException();
	}

	@Override
	public void rejectWithError(String title, String message) throws LicenseOperationException {
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		License license = getLicense();
		// If getLicense returns null, there is nothing to release.
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Pushes the current license's status to the consumer without revalidating or filtering,
		// so invalid results are delivered too.
		resultConsumer.accept(createResult(getLicense()));
	}

	private LicenseStatus createResult(License license) {
		// Cleared first, so every early return below leaves no features enabled.
		enabledFeatures.clear();

		if (license == null) {
			return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}

		ValidationStatus validationStatus = license.getValidationStatus();

		// locked is true only for LICENSE_EXPIRED, and recurring only for the statuses
		// isTemporaryFailure lists. For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the
		// "server is not available" message, locked false and recurring true.
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			return buildMessageResult(toLicenseMessage(validationStatus),
					validationStatus == ValidationStatus.LICENSE_EXPIRED, isTemporaryFailure(validationStatus));
		} else {
			LicenseText licenseText = license.getLicenseText();
			if (licenseText == null) {
				// The status here is LICENSE_VALID, so toLicenseMessage returns null and the
				// result carries no message. It is disabled but marked recurring.
				return buildMessageResult(toLicenseMessage(validationStatus), false, true);
			}

			String licenseValidProductID = licenseText.getLicenseValidProductID();
			String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

			// Any product ID other than PRODUCT_ID, or any version outside {"3.0", "4.0"}, is
			// reported as a server set-up problem.
			if (!PRODUCT_ID.equals(licenseValidProductID)
					|| !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
				return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
						false);
			}

			if ("3.0".equals(licenseValidProductVersion)) {
				return buildMessageResult(Translation.LicenseDialog_license_server_needs_upgrade, false,
						false);
			}

			String userRegisteredTo = licenseText.getUserRegisteredTo();
			String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");

			boolean signatureValid = false;
			// A blank SIGNATURE leaves signatureValid false. Otherwise the signature is checked
			// against the bytes of a LicenseInfo built from e-mail, registered-to, country,
			// validity period, quantity and hardware ID, so changing any of these fields fails
			// verification.
			if (StringUtils.isNotBlank(customSignedFeature)) {
				signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(),
						userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
						licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(),
						customSignedFeature);
			}

			if (!signatureValid) {
				return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
						false);
			}

			String customFeatures = licenseText.getCustomSignedFeature("FEATURES");
			// FEATURES is pipe-separated. "A|B" is split into "A" and "B", each name is mapped
			// with fromName, and names that map to null are dropped.
			if (StringUtils.isNotBlank(customFeatures)) {
				Arrays.stream(customFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
						.forEach(enabledFeatures::add);
			}

			// Success result: enabled and archived, with the license ID as text in the detail. The
			// expiry and maintenance-expiry dates become deadline and end time in the system
			// default zone.
			return new TaskEntry.Builder().withArchived(true)
					.withCode(Translation.LicenseDialog_floating_license.translation()).withEnabled(true)
					.withDetail("" + licenseText.getLicenseID()).withRegisteredTo(userRegisteredTo)
					.withDeadline(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.withEndTime(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.build();

		}

	}

	/**
	 * Every failure result is disabled and archived, and carries the message as its level. locked
	 * and recurring come from the caller.
	 */
	private LicenseStatus buildMessageResult(LocalizedMessage message, boolean locked, boolean recurring) {
		return new TaskEntry.Builder().withEnabled(false).withLocked(locked).withLevel(message).withArchived(true)
				.withRecurring(recurring).withCode(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Several statuses share a message; for example, the three MISMATCH_PRODUCT_* cases all report
	 * a different software version. Statuses not listed fall to the unknown-error message.
	 */
	private LocalizedMessage toLicenseMessage(ValidationStatus status) {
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

	/**
	 * Only the statuses tied to seat use, use time or server reachability count as recurring;
	 * every other status returns false.
	 */
	private boolean isTemporaryFailure(ValidationStatus status) {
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
