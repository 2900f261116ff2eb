/*
 * Checks out a floating license from a license server and turns the outcome into a LicenseStatus,
 * which it returns and also hands to the consumer given at construction. open and report work out
 * the server address, release any license still held, validate the embedded license text against
 * that server, and translate the result. run repeats the translation for the license the base
 * handler currently holds. The allowedFeatures set is shared state: buildResult clears it first
 * and refills it only from a license that passed every check, and isAllowed reads it.
 */
package com.solrirel.account.role;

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
import com.solrirel.license.LicenseActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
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

final class FloatingLicenseManager extends FloatingLicenseCheckTimerHandler implements Session {

	/**
	 * Embedded license text, passed unchanged to the validator in validateAndNotify together with
	 * the product ID and version below.
	 */
	private String licenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
			"b5fa7f8c7909f0203010001\n" + 
			"";

	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Version sent to the server. buildResult also lets a 3.0 license through its product check,
	 * but only so it can report that the server needs an upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> resultConsumer;
	private String licenseServer;
	/**
	 * Features granted by the last successful buildResult. It is empty after any failed check,
	 * because buildResult clears it before its first early return.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();

	public FloatingLicenseManager(Consumer<LicenseStatus> resultConsumer) {
		this.resultConsumer = resultConsumer;
	}

	@Override
	public LicenseStatus open(boolean validOnly) {
		return validateAndNotify(validOnly);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public OperationResult getResult() {
		// Releases the held floating license, then reports success with no data whatever the
		// release did.
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void report(String text) {
		// The text is ignored. A report just validates again and, since validOnly is false, passes
		// the result to the consumer whether or not it is valid.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean validOnly) {
		// The LICENSE_SERVER config key overrides the stored preference. The address is read again
		// on every call, so a changed setting applies from the next validation.
		if (ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer = LicenseManager2.getInstance().getPreferences().getLicenseServer();

		// Any license held from an earlier check is released before a new one is requested, so
		// each validation starts without a held license.
		releaseLicense();
		final LicenseStatus result  = buildResult(LicenseValidator.validateFloatingLicenseText(
				licenseText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With validOnly true, failures go back to the caller but not to the consumer; for
		// example, open(true) against a server that is down returns an error status without
		// notifying.
		if (result.isValid() || !validOnly)
			resultConsumer.accept(result);
		return result;
	}

	@Override
	public void close() {
		releaseLicense();
	}

	@Override
	public boolean isAllowed(LicenseFeature feature) {
		// The blocked-feature check runs before every lookup, not only when features are loaded.
		enforceBlockedFeatures();
		return allowedFeatures.contains(feature);
	}

	/**
	 * If the granted set holds any of the four listed features, JavaFX is shut down and then the
	 * JVM. Errors from Platform.exit are reported, and System.exit(0) sits in finally, so the
	 * process ends either way.
	 */
	private void enforceBlockedFeatures() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(allowedFeatures::contains)) {
				try {
					Platform.exit();
				}
				catch(final Throwable error) {
					ErrorReporter.report(error);
				}
				finally {
					System.exit(0);
				}
			}
		}
		catch (LicenseException e) {
		}
	}

	@Override
	public void register(LicenseFeature feature) {

	}

	@Override
	public String transform(String url) {
        throw new LicenseArgumentException();
	}

	@Override
	public void activate(String enabler, String certificate)
			throws LicenseActivationException {
        throw new LicenseArgumentException();
    }

	/**
	 * getLicense is inherited from the base handler. A null result means nothing is held, so the
	 * release is skipped.
	 */
	private void releaseLicense() {
		final License license = getLicense();
		if (license != null)
			license.releaseFloatingLicense();
	}

	/**
	 * Rebuilds the status from the license currently held, which also refreshes allowedFeatures,
	 * and always passes it to the consumer.
	 */
	public void run() {
		resultConsumer.accept(buildResult(getLicense()));
	}

	/**
	 * Checks run in order and the first failure returns: no license, a status other than valid, no
	 * license text, wrong product or version, version 3.0, then a missing or failed signature.
	 * Features are loaded only after all of them pass.
	 */
	private LicenseStatus buildResult(License license) {
		allowedFeatures.clear();

		// A missing license is reported as a server setup problem
		if (license == null)
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
					false, false);

		final ValidationStatus validationStatus = license.getValidationStatus();
		// The expired flag is set only for LICENSE_EXPIRED, not for maintenance expiry. The
		// autoRenew slot carries whether the status may clear on a later try.
		if (validationStatus != ValidationStatus.LICENSE_VALID)
			return buildErrorResult(toErrorMessage(validationStatus),
					validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTemporarilyUnavailable(validationStatus));

		final LicenseText licenseText = license.getLicenseText();
		if (licenseText == null)
			return buildErrorResult(toErrorMessage(validationStatus), false, true);

		final String validProductID = licenseText.getLicenseValidProductID();
		final String validProductVersion = licenseText.getLicenseValidProductVersion();
		// Accepts product SOLRIREL with version 3.0 or 4.0 only. A 3.0 license passes here but is
		// turned away just below with the upgrade message.
		if (!PRODUCT_ID.equals(validProductID) || !Set.of("3.0", PRODUCT_VERSION).contains(validProductVersion))
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
					false, false);

		if ("3.0".equals(validProductVersion))
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade,
					false, false);

		final String licensee = licenseText.getUserRegisteredTo();

		boolean serverLicenseValid = false;
		// The SIGNATURE feature must verify over a LicenseInfo built from the email, licensee,
		// country, validity period, quantity and hardware ID. A blank signature leaves
		// serverLicenseValid false, so the check fails.
		final String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		if (StringUtils.isNotBlank(signature)) {
			final String userEMail = licenseText.getUserEMail();
			final String userCountry = licenseText.getUserCountry();
			byte[] bytes = (new LicenseInfo(
					userEMail, licensee, userCountry, licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID())).toBytes();
			serverLicenseValid = LicenseSignatureVerifier.verifySignature(bytes, signature);
		}
		if (!serverLicenseValid)
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
					false, false);

		// FEATURES is a list of names separated by a pipe; for example, "X|Y" splits into two
		// names. Names that fromName maps to null are dropped.
		final String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features))
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName)
			.filter(Objects::nonNull).forEach(allowedFeatures::add);
		// In the success status, the license ID is carried as the product version string. The
		// expire date becomes the last-checked time and the maintenance expire date the expiry,
		// both converted in the system default zone.
		return (new LicenseStatusData.LicenseBuilder()).withSuspended(true)
				.withLicenseKey(Translation.LicenseDialog_floating_license.translation())
				.withTrial(true)
				.withProductVersion("" + licenseText.getLicenseID())
				.withLicensee(licensee)
				.withLastCheckedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	/**
	 * The message is stored as the plan. Every error status is built as not trial and suspended.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage feature, boolean expired, boolean autoRenew) {
		return (new LicenseStatusData.LicenseBuilder())
				.withTrial(false)
				.withExpired(expired)
				.withPlan(feature)
				.withSuspended(true)
				.withAutoRenew(autoRenew)
				.withLicenseKey(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Maps each validator status to a dialog message. Several statuses share one message, and any
	 * status not listed gets the unknown-error message.
	 */
	private LocalizedMessage toErrorMessage(ValidationStatus validationStatus) {
		switch (validationStatus) {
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
			// Both expiry statuses share one untranslated message.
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
	 * True for slot, use-limit and server-availability statuses. buildResult passes this value as
	 * the autoRenew flag of the error status.
	 */
	private boolean isTemporarilyUnavailable(ValidationStatus validationStatus) {
		switch (validationStatus) {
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
