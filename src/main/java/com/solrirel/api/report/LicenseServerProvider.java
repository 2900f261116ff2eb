/*
 * Validates a floating license against a license server and reports the outcome as a LicenseStatus
 * to a consumer given at construction. validateAndNotify takes the server address from a setting
 * or from the manager's config, releases any held floating license, validates again and hands the
 * License to createResult; run and onFailure also lead to createResult. createResult rebuilds the
 * shared features set on every call, so isAllowed reflects only the latest validation. Results are
 * built with ReportItem.Builder and are enabled only for a signed, verified version 4.0 license of
 * this product.
 */
package com.solrirel.api.report;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValidationException;
import com.solrirel.license.exception.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.settings.config.SettingKeys;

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

/*
 * License provider that validates a floating license against a license server.
 */

final class LicenseServerProvider extends FloatingLicenseCheckTimerHandler implements LicenseListener {

	/**
	 * Key text passed unchanged to LicenseValidator.validateFloatingLicenseText along with
	 * PRODUCT_ID and PRODUCT_VERSION.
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

	private static final String PRODUCT_ID = "STATSUITE";

	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives every status that run produces, and the statuses from validateAndNotify that pass
	 * its defaultCheck rule.
	 */
	private Consumer<LicenseStatus> resultListener;

	private String licenseServer;

	/**
	 * Filled from the signed FEATURES field of the last valid license and cleared at the start of
	 * each createResult, so it is empty after any failed check.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public LicenseServerProvider(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean defaultCheck) {
		return validateAndNotify(defaultCheck);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult releaseLicense() {
		releaseFloatingLicense();
		// Reports success whether or not a license was held, because releaseFloatingLicense does
		// nothing when getLicense returns null.
		return new OperationResult(true, null);
	}

	@Override
	public void onFailure(String error) {
		// A reported failure triggers a new non-default validation, so the listener hears the
		// outcome even when it is invalid.
		this.validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean defaultCheck) {
		// The configured setting wins; the manager's config value is used only when the setting is
		// unset.
		if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();

		// Frees the license this handler currently holds, if any, before requesting a new one.
		this.releaseFloatingLicense();
		LicenseStatus result = createResult(LicenseValidator.validateFloatingLicenseText(publicKey,
				PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));

		// A default check stays silent on failure. For example, a default check that finds all
		// slots occupied returns the invalid status to the caller without notifying the listener,
		// while a non-default check notifies it.
		if (result.isValid() || !defaultCheck)
			this.resultListener.accept(result);

		return result;
	}

	@Override
	public void release() {
		this.releaseFloatingLicense();
	}

	@Override
	public boolean isAllowed(LicenseFeature feature) {
		// The blocked-feature check runs before the lookup, so a license carrying one of those
		// features ends the process instead of returning an answer.
		exitIfBlocked();
		return this.features.contains(feature);
	}

	// Terminates the application when any of these features is present in the license.
	private void exitIfBlocked() {
		try {
			// Any one of the four features is enough: Platform.exit shuts down JavaFX, and
			// System.exit in the finally block ends the JVM even if that call threw and was
			// reported.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
					.anyMatch(this.features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseCheckException e) {
		}
	}

	@Override
	public void onRejected(LicenseFeature feature) {

	}

	@Override
	public String describe(String feature) {
		throw new LicenseArgumentException();
	}

	@Override
	public void onRejected(String feature, String message) throws LicenseValidationException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		License license = this.getLicense();
		if (license != null)
			license.releaseFloatingLicense();
	}

	public void run() {
		// Rebuilds the status from the license currently held and always passes it to the
		// listener, unlike validateAndNotify.
		this.resultListener.accept(this.createResult(this.getLicense()));
	}

	private LicenseStatus createResult(License license) {
		// Cleared before any early return, so a failed or unverified license leaves no features
		// granted.
		features.clear();
		if (license == null)
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

		ValidationStatus status = license.getValidationStatus();
		// The locked flag marks expiry, and the deleted flag marks the statuses that isTransient
		// accepts, such as all slots in use or server unavailable.
		if (status != ValidationStatus.LICENSE_VALID)
			return buildResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED,
					isTransient(status));

		LicenseText licenseText = license.getLicenseText();
		// status is LICENSE_VALID here, so messageFor returns null and this result carries no
		// message; it is still flagged as transient.
		if (licenseText == null)
			return buildResult(messageFor(status), false, true);

		String productId = licenseText.getLicenseValidProductID();
		String version = licenseText.getLicenseValidProductVersion();

		// Only versions 3.0 and 4.0 of this product pass. Version "3.0" then fails on the next
		// check as needing an upgrade, so only "4.0" can reach an enabled result.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(version))
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

		if ("3.0".equals(version))
			return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);

		String userRegisteredTo = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean verifySignature = false;
		// The signature covers email, registered user, country, validity period, quantity and
		// hardware id. A blank or missing SIGNATURE leaves verifySignature false, and the license
		// is rejected below.
		if (StringUtils.isNotBlank(signature))
			verifySignature = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo,
							licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(),
							licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID())
					.toBytes(),
					signature);
		if (!verifySignature)
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

		String customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
		// A value such as "name1|name2" is split on the pipe into two names; any name for which
		// fromName returns null is dropped.
		if (StringUtils.isNotBlank(customSignedFeature))
			Arrays.stream(customSignedFeature.split("\\|"))
			.map(LicenseFeature::fromName)
			.filter(Objects::nonNull)
			.forEach(features::add);

		// The license id becomes a string through concatenation, and both expiry dates are
		// converted to local date-times in the system default zone.
		return new ReportItem.Builder().withArchived(true).withCode(Translation.LicenseDialog_floating_license.translation())
				.withEnabled(true).withDescription(licenseText.getLicenseID() + "")
				.withName(userRegisteredTo)
				.withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withUpdatedAt(
						LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Every failure result is disabled and archived, and locked and deleted take the expiry and
	 * transient flags that createResult passes in.
	 */
	private LicenseStatus buildResult(LocalizedMessage message, boolean locked, boolean delete) {
		return new ReportItem.Builder()
				.withEnabled(false).withLocked(locked)
				.withStatus(message).withArchived(true)
				.withDeleted(delete)
				.withCode(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
			case LICENSE_VALID:
				// Reached only from createResult when the status is valid but the license text is
				// missing, which gives a null message.
				return null;

			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED:
				return Translation.UNTRANSLATED("");
			case LICENSE_INVALID:
				return Translation.LicenseDialog_license_not_valid_yet;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
				return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return Translation.LicenseDialog_license_server_is_not_available;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
				return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_NOT_FOUND:
				return Translation.LicenseDialog_license_server_not_set_up_correctly;
			case INCORRECT_SYSTEM_TIME:
				return Translation.LicenseDialog_please_check_your_system_date_and_time;
			case MISMATCH_HARDWARE_ID:
				return Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION:
				return Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			case FLOATING_LICENSE_CLIENT_REJECTED:
				return Translation.LicenseDialog_you_are_blocked;
			case VALIDATION_REJECTED_FEATURE_DISABLED:
				return Translation.LicenseDialog_license_validation_is_disabled;
			default:
				return Translation.LicenseDialog_unkown_error;

		}
	}

	/**
	 * True only for the four statuses listed below; every other status, expiry included, counts as
	 * not transient.
	 */
	private boolean isTransient(ValidationStatus status) {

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
