/*
 * Validates a floating license against a license server and turns the result into a LicenseStatus
 * for a listener. validate picks the server address, releases any held floating license and asks
 * the license4j validator. toLicenseStatus then checks the validation status, the product id and
 * version, and a custom signature before it fills the shared features set from the signed FEATURES
 * field. The class also acts as the validator's timer handler, so run reports the currently held
 * license to the listener. features is cleared at the start of every conversion, so feature
 * queries reflect only the latest result.
 */
package com.solrirel.client.app.licensing.provider;

import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSettingsException;
import com.solrirel.license.LicenseStatus;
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

final class ApplicationMain2 extends com.license4j.FloatingLicenseCheckTimerHandler implements PlsSettingsHost {

	/**
	 * Passed unchanged as the license text on every validateFloatingLicenseText call; nothing in
	 * this class reassigns it.
	 */
	private String licenseData = """
			30820122300d06092a864886f70d01010105000382010f00303032301006
			072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
			00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
			82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
			4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
			0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
			91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
			05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
			84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
			fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
			b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
			53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
			b5fa7f8c7909f0203010001
			""";

	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Sent to the validator as the requested version, while toLicenseStatus accepts licenses for
	 * 3.0 or 4.0 and then turns 3.0 away with an upgrade message.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> statusListener;
	private String licenseServer;
	/**
	 * Filled only from the FEATURES field of a license that passes every check in toLicenseStatus.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public ApplicationMain2(Consumer<LicenseStatus> statusListener) {

		this.statusListener = statusListener;

	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {

		return validate(silent);

	}

	@Override
	public boolean isEnabled() {

		return true;

	}

	@Override
	public OperationResult authorize() {

		// Frees the held floating license, so its slot is handed back before success is reported.
		releaseLicense();

		return new OperationResult(true, null);

	}

	@Override
	public void onError(String message) {

		// Revalidates with silent set to false, so the listener always receives the new status,
		// even a failed one.
		validate(false);

	}

	private LicenseStatus validate(boolean silent) {

		// A configured LICENSE_SERVER value overrides the server stored in the license manager's
		// settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {

			licenseServer = ConfigKey.LICENSE_SERVER.getValue();

		} else {

			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();

		}

		// Any floating license already held is released before a new one is requested.
		releaseLicense();

		LicenseStatus status = toLicenseStatus(LicenseValidator.validateFloatingLicenseText(licenseData,
			PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));

		// In silent mode a failed status is returned but not pushed to the listener. For example,
		// with silent=true and the server unavailable, the caller gets the status and the listener
		// hears nothing.
		if (status.isValid() || !silent) {

			statusListener.accept(status);

		}

		return status;

	}

	@Override
	public void refresh() {

		releaseLicense();

	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {

		// Runs before the lookup, so a feature query can end the process when a restricted feature
		// was granted.
		exitIfRestricted();

		return features.contains(feature);

	}

	// Shuts the application down when the license grants any of these features.
	private void exitIfRestricted() {

		try {

			List<LicenseFeature> chosenFeatures = List.of(
					LicenseFeature.MUDKKA,
					LicenseFeature.LMADSD,
					LicenseFeature.DAKMM,
					LicenseFeature.KLUDS
					);

			boolean contains = chosenFeatures.stream().anyMatch(features::contains);

			if (contains) {

				try {

					Platform.exit();

				} catch (Throwable e) {

					ErrorReporter.report(e);

				} finally {

					// Placed in finally so the process ends even if Platform.exit throws.
					System.exit(0);

				}

			}

		} catch (LicenseException ex) {

		}

	}

	@Override
	public void onFeature(LicenseFeature feature) {

	}

	@Override
	public String readSetting(String name) {

		throw new LicenseArgumentException();

	}

	@Override
	public void writeSetting(String name, String value) throws LicenseSettingsException {

		throw new LicenseArgumentException();

	}

	private void releaseLicense() {

		// Taken from the timer handler base; when it is null there is nothing to release.
		com.license4j.License license = getLicense();

		if (license != null) {

			license.releaseFloatingLicense();

		}

	}

	@Override
	public void run() {

		// Converts whatever license is held now, which also rebuilds the features set.
		statusListener.accept(toLicenseStatus(getLicense()));

	}

	private LicenseStatus toLicenseStatus(com.license4j.License license) {

		// Clearing first leaves features empty on every rejection path, so isFeatureEnabled
		// returns false after any failed check.
		features.clear();

		if (license == null) {

			return buildStatus(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		}

		ValidationStatus validationStatus = license.getValidationStatus();

		// locked is set only for LICENSE_EXPIRED, and autoStart only for retryable statuses. For
		// example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives locked=false and autoStart=true.
		if (validationStatus != ValidationStatus.LICENSE_VALID) {

			return buildStatus(
					messageFor(validationStatus),
					validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isRetryable(validationStatus)
				);

		}

		LicenseText licenseText = license.getLicenseText();

		if (licenseText == null) {

			// The status is valid at this point, so messageFor returns null and the disabled
			// status carries no message, only autoStart=true.
			return buildStatus(messageFor(validationStatus), false, true);

		}


		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

		// Example: SOLRIREL with version 3.0 passes here and gets the upgrade message below.
		// Version 5.0 or any other product id is reported as a server setup problem.
		if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {

			return buildStatus(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		}

		if ("3.0".equals(licenseValidProductVersion)) {

			return buildStatus(Messages.LicenseDialog_license_server_needs_upgrade, false, false);

		}

		String customerName2 = licenseText.getUserRegisteredTo();

		// A blank or missing SIGNATURE field leaves this false, and the license is rejected below.
		boolean validSignature = false;

		String signature = licenseText.getCustomSignedFeature("SIGNATURE");

		if (StringUtils.isNotBlank(signature)) {

			// The signature must match the serialized email, registered name, country, validity
			// period, quantity and hardware id. A change to any of these fields invalidates it.
			validSignature = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(
							licenseText.getUserEMail(),
							customerName2,
							licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(),
							licenseText.getLicenseQuantity(),
							licenseText.getLicenseHardwareID()
							).toBytes(),
						signature);

		}

		if (!validSignature) {

			return buildStatus(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		}

		String customFeatures = licenseText.getCustomSignedFeature("FEATURES");

		if (StringUtils.isNotBlank(customFeatures)) {

			// Entries are split on '|'. Names for which fromName returns null are skipped, and
			// repeated names collapse in the set.
			Arrays.stream(customFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(features::add);

		}

		// The license id goes into the path and the registered user into the title. The expire and
		// maintenance-expire dates are converted to local date-times in the system default zone.
		return new ScanEntry.Builder()
			.setRecursive(true)
			.setName(Messages.LicenseDialog_floating_license.translation())
			.setEnabled(true)
			.setPath("" + licenseText.getLicenseID())
			.setTitle(customerName2)
			.setExpiresAt(
					LocalDateTime.ofInstant(
							licenseText.getLicenseExpireDate().toInstant(),
							ZoneId.systemDefault()
						)
				)
			.setUpdatedAt(
					LocalDateTime.ofInstant(
							licenseText.getLicenseMaintenanceExpireDate().toInstant(),
							ZoneId.systemDefault()
						)
				)
			.build();

	}

	private LicenseStatus buildStatus(LocalizedMessage message, boolean locked, boolean autoStart) {

		// Every failure status is disabled and carries its message as the mode.
		return new ScanEntry.Builder()
			.setEnabled(false)
			.setLocked(locked)
			.setMode(message)
			.setRecursive(true)
			.setAutoStart(autoStart)
			.setName(Messages.LicenseDialog_floating_license.translation())
			.build();

	}

	private LocalizedMessage messageFor(ValidationStatus status) {

		// Several statuses share one message, for example both use-count and all-in-use map to all
		// slots occupied. Statuses not listed fall through to the unknown-error message.
		return switch (status) {

			case LICENSE_VALID
				-> null;

			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED
				-> Messages.LicenseDialog_all_slots_occupied;

			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED
				-> Messages.LicenseDialog_allowed_use_time_limit_is_reached;

			case FLOATING_LICENSE_CLIENT_REJECTED
				-> Messages.LicenseDialog_you_are_blocked;

			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE
				-> Messages.LicenseDialog_all_slots_occupied;

			case FLOATING_LICENSE_NOT_FOUND
				-> Messages.LicenseDialog_license_server_not_set_up_correctly;

			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE
				-> Messages.LicenseDialog_license_server_is_not_available;

			case INCORRECT_SYSTEM_TIME
				-> Messages.LicenseDialog_please_check_your_system_date_and_time;

			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED
				-> Messages.UNTRANSLATED("");

			case LICENSE_INVALID
				-> Messages.LicenseDialog_license_not_valid_yet;

			case MISMATCH_HARDWARE_ID
				-> Messages.LicenseDialog_license_was_issued_for_another_computer;

			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION
				-> Messages.LicenseDialog_license_was_issued_for_another_software_version;

			case VALIDATION_REJECTED_FEATURE_DISABLED
				-> Messages.LicenseDialog_license_validation_is_disabled;

			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION
				-> Messages.LicenseDialog_you_are_blocked;

			default
				-> Messages.LicenseDialog_unkown_error;

		};

	}

	private boolean isRetryable(ValidationStatus status) {

		// Only these four slot, use-time and server statuses return true, and the result becomes
		// the status's autoStart flag.
		return switch (status) {

			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
			     FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
			     FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
			     FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;

			default -> false;

		};

	}

}
