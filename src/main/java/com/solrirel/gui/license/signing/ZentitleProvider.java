/*
 * Checks a floating license against a license server through license4j and reports each outcome as
 * a LicenseStatus to the listener given at construction. A check first releases any held floating
 * license, then validates the embedded license text for this product. buildResultFor turns the
 * returned License into a status and refills the set of enabled features from the license's signed
 * FEATURES entry. The provider passes itself to the validator as handler, and its run method later
 * rebuilds the status from the license it holds and notifies the listener again. Feature queries
 * through addLink read that shared set, which only a valid, signature-verified 4.0 license fills.
 */
package com.solrirel.gui.license.signing;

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

import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseServiceException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.license.signing.SignatureVerifier;
import com.solrirel.license.AppContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.api.server.OperationResult;
import com.solrirel.LicenseArgumentException;

final class ZentitleProvider extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

	/**
	 * Passed unchanged to the validator as the license text on every check; nothing here parses
	 * it.
	 */
	private String licenseFileText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
	 * Sent to the validator and also compared with the product ID inside the license;
	 * buildResultFor accepts version text 3.0 or 4.0 and turns 3.0 into an upgrade message.
	 */
	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";

	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResultFor call and filled only when that call ends valid,
	 * so after any failed check no feature is enabled.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public ZentitleProvider(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus openSession(boolean interactive) {
		return validate(interactive);
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public OperationResult getServer() {
		// Gives back any held floating license and reports success without contacting a server.
		releaseHeldLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void setStatus(String status) {
		// The status argument is ignored; this runs a non-interactive check, so the listener is
		// always notified.
		validate(false);
	}

	private LicenseStatus validate(final boolean interactive) {
		// The configured key takes precedence over application settings, and both are read again
		// on every call, so a changed server applies to the next check.
		licenseServer = ConfigKey.LICENSE_SERVER.isSet() ? ConfigKey.LICENSE_SERVER.getValue()
				: AppContext.getInstance().getSettings().getLicenseServer();
		// The previous floating license is given back before a new one is requested.
		releaseHeldLicense();
		License validationResult = LicenseValidator.validateFloatingLicenseText(licenseFileText, productId, null,
				productVersion, licenseServer, this);
		LicenseStatus result = buildResultFor(validationResult);
		// A failed interactive check is only returned to the caller: with interactive true and all
		// slots occupied the listener hears nothing, while the same failure with interactive false
		// is sent to it.
		if (result.isValid() || !interactive) {
			resultListener.accept(result);
		}
		return result;
	}

	@Override
	public void disconnect() {
		releaseHeldLicense();
	}

	@Override
	public boolean addLink(LicenseFeature feature) {
		// The exit check runs before the answer, so a query can end the process; the answer
		// reflects features from the most recent check.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	// Terminates the application when any of these features is granted.
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(enabledFeatures::contains)) {
				// Platform.exit has its own try, so a failure there is reported and the finally
				// block still ends the process with status 0.
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException exception) {
		}
	}

	@Override
	public void removeLink(LicenseFeature feature) {
	}

	@Override
	public String translate(String featureText) {
		// Both this and bindAlias always throw LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void bindAlias(String input, String formula) throws LicenseServiceException {
		throw new LicenseArgumentException();
	}

	private void releaseHeldLicense() {
		// Does nothing when the handler holds no license.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Uses the license the handler already holds instead of validating again, and notifies the
		// listener whether it is valid or not.
		License validatedLicense = getLicense();
		LicenseStatus result = buildResultFor(validatedLicense);
		resultListener.accept(result);
	}

	private LicenseStatus buildResultFor(License validationResult) {
		// Cleared before any early return, so a failing result never keeps features from an
		// earlier valid check.
		enabledFeatures.clear();

		if (validationResult == null) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus status = validationResult.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
			// message but not the flag.
			return buildResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));
		}

		LicenseText licenseText = validationResult.getLicenseText();
		if (licenseText == null) {
			// The status here is LICENSE_VALID, so messageFor returns null and the result is
			// invalid and transient with no message.
			return buildResult(messageFor(status), false, true);
		}

		String licenseProductId = licenseText.getLicenseValidProductID();
		String licenseProductVersion = licenseText.getLicenseValidProductVersion();
		// The ID and the version must both match: "SOLRIREL" with "5.0" fails here, "3.0" goes on
		// to the upgrade message below, and only "4.0" continues further.
		if (!productId.equals(licenseProductId) || !Set.of("3.0", "4.0").contains(licenseProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		if ("3.0".equals(licenseProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String registeredTo = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		// The signature covers the bytes of a LicenseInfo built from e-mail, registered name,
		// country, validity period, quantity and hardware ID; a blank SIGNATURE entry fails
		// without calling the verifier.
		boolean signatureVerified = StringUtils.isNotBlank(signature) && SignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), registeredTo, licenseText.getUserCountry(),
				licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature);

		if (!signatureVerified) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		String enabledFeatureText = licenseText.getCustomSignedFeature("FEATURES");
		// Names are split on '|', and any name for which fromName yields null is dropped, so a
		// list with one unrecognised name still enables the recognised ones.
		if (StringUtils.isNotBlank(enabledFeatureText)) {
			Arrays.stream(enabledFeatureText.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
				.forEach(enabledFeatures::add);
		}

		// The license ID becomes text by concatenation, and both expiry dates are converted to
		// local date-times in the system default time zone.
		return new LicenseCheckResult.LicenseCheckResultBuilder().floating(true)
				.licenseType(Messages.LicenseDialog_floating_license.translation())
				.valid(true)
				.licenseId(licenseText.getLicenseID() + "")
				.registeredTo(registeredTo)
				.expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpireDate(
						LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildResult(LocalizedMessage message, boolean expired, boolean transientStatus) {
		// Every failure result is marked floating with the floating license label and differs only
		// in message, expired and transient flags.
		return new LicenseCheckResult.LicenseCheckResultBuilder().valid(false).expired(expired).message(message)
									.floating(true).transientError(transientStatus).licenseType(Messages.LicenseDialog_floating_license.translation())
									.build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		// Both slot-limit statuses share one message, both blocking statuses share another, and
		// any unlisted status gets the unknown-error message.
		switch (status) {
			case LICENSE_VALID:
				return null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
				return Messages.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
				return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED:
				return Messages.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				return Messages.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND:
				return Messages.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return Messages.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME:
				return Messages.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED:
				return Messages.UNTRANSLATED("");
			case LICENSE_INVALID:
				return Messages.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID:
				return Messages.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION:
				return Messages.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED:
				return Messages.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
				return Messages.LicenseDialog_you_are_blocked;
			default:
				return Messages.LicenseDialog_unkown_error;
		}
	}

	private boolean isTransientStatus(ValidationStatus status) {
		// Only the use-count, use-time, all-in-use and server-unavailable statuses count as
		// transient; every other status returns false.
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
