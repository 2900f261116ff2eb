/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is handed to a callback. loadLicense picks the server address, releases any license still
 * held and validates the embedded license text. toStatus then checks the validation status,
 * product id and version, and a custom signature, and fills the shared features set from the
 * signed FEATURES value. The validator is also given this object as its timer handler, and run()
 * sends the status of the currently held license to the same callback. isModelEnabled reads the
 * features set, so its answers reflect the most recent toStatus call.
 */
package com.solrirel.licensing7;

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
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.ProviderException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;

final class L4jProvider extends FloatingLicenseCheckTimerHandler implements ProjectHost {

	/**
	 * Passed verbatim as the license text on every validation in loadLicense.
	 */
	private String licenseData = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" + "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
			+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" + "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"
			+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" + "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
			+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" + "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"
			+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" + "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" + "b5fa7f8c7909f0203010001\n";// save license data in source

	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0"; 
	private Consumer<LicenseStatus> onLicense;
	private String licenseServer;
	/**
	 * Cleared at the start of every toStatus call and refilled only after a verified signature, so
	 * any failed check leaves it empty.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	/**
	 * The callback receives the statuses built by loadLicense and run, so it may be called again
	 * after construction.
	 */
	public L4jProvider(Consumer<LicenseStatus> onLicense) {
		this.onLicense = onLicense;
	}

	@Override
	public LicenseStatus loadModelConfig(boolean isServer) {
		return loadLicense(isServer);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public OperationResult getServerApi() {
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void showMessage(String arg0) {
		loadLicense(false);
	}

	/**
	 * The config key takes precedence over stored preferences for the server address. With
	 * onlyUpdater true, the callback fires only for a valid status; for example, an unreachable
	 * server yields an invalid status that is returned but not reported. With onlyUpdater false,
	 * every status is reported.
	 */
	private LicenseStatus loadLicense(boolean onlyUpdater) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getPreferences().getLicenseServer();
		}
		// Gives back a license held from an earlier validation before a new one is requested.
		releaseLicense();
		// Passing this as the timer handler is what lets the library call run() later.
		LicenseStatus status = toStatus(LicenseValidator.validateFloatingLicenseText(licenseData, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		if (status.isValid() || !onlyUpdater) {
			onLicense.accept(status);
		}
		return status;
	}

	@Override
	public void reset() {
		releaseLicense();
	}

	@Override
	public boolean isModelEnabled(LicenseFeature feature) {
		// Runs before the lookup, so a license carrying any of the blocked features terminates the
		// application instead of answering.
		exitIfBlocked();
		return features.contains(feature);
	}

	/**
	 * If any of the four listed features is present, it tries a JavaFX exit, reports anything
	 * thrown, and calls System.exit(0) in finally so the process ends even when the JavaFX exit
	 * fails.
	 */
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
		}
	}

	@Override
	public void setModelType(LicenseFeature type) {
	}

	@Override
	public String translate(String messageKey) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setOption(String optionKey, String value) throws ProviderException {
		throw new LicenseArgumentException();
	}

	/**
	 * getLicense returns null when no license is held; in that case there is nothing to release.
	 */
	private void releaseLicense() {
		License l = getLicense();
		if (l != null) {
			l.releaseFloatingLicense();
		}
	}

	public void run() {
		onLicense.accept(toStatus(getLicense()));
	}

	/**
	 * The checks run in a fixed order, and the first failure returns a disabled status. The order
	 * is: no license, a non-valid status, no license text, a wrong product or version, version
	 * 3.0, and an unverified signature. For example, a valid license for this product with version
	 * 3.0 yields the needs-upgrade status and leaves features empty.
	 */
	private LicenseStatus toStatus(License l4jLicense) {
		features.clear();
		if (l4jLicense == null) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = l4jLicense.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// Locked is set only for LICENSE_EXPIRED, and the archived flag carries isRetryable.
			// For example, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE gives the all-slots-occupied
			// message with locked false and archived true.
			return buildStatus(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
		}
		LicenseText licenseText = l4jLicense.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text is treated as retryable.
			return buildStatus(messageFor(status), false, true);
		}
		String productId = licenseText.getLicenseValidProductID();
		String version = licenseText.getLicenseValidProductVersion();
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(version)) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(version)) {			
			return buildStatus(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String company = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		// A blank signature leaves verified false. The signed bytes are built from the email,
		// company, country, validity period, quantity and hardware id, so a change to any of them
		// fails verification.
		if (StringUtils.isNotBlank(signature)) {
			verified = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(licenseText.getUserEMail(), company, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(),
					signature);
		}		
		if (!verified) {
			return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// The value is split on '|', and names for which fromName returns null are dropped.
			// For example, "A|B|X" adds A and B when X is unknown.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(this.features::add);
		}
		// A valid license becomes an enabled record. Its path is the license id, its title is the
		// registered company, and its two dates are the expiry and maintenance-expiry dates
		// converted to the system time zone.
		return new ProjectRecord.ProjectRecordBuilder().setReadOnly(true).setName(Translation.LicenseDialog_floating_license.translation())
				.setEnabled(true).setPath("" + licenseText.getLicenseID())
				.setTitle(company)
				.setLastRunAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}

	/**
	 * Every status built here is disabled and read-only, and the message is stored through
	 * setConversionType.
	 */
	private LicenseStatus buildStatus(LocalizedMessage message, boolean isLocked, boolean isArchived) {
		return new ProjectRecord.ProjectRecordBuilder().setEnabled(false).setLocked(isLocked).setConversionType(message).setReadOnly(true)
				.setArchived(isArchived).setName(Translation.LicenseDialog_floating_license.translation()).build();
	}
	
	/**
	 * Several statuses share one message, and any status not listed falls through to the
	 * unknown-error message.
	 */
	private LocalizedMessage messageFor(ValidationStatus status) {
		switch (status) {
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Translation.LicenseDialog_you_are_blocked;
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
	 * True only for the four statuses tied to the server's capacity, time limit or reachability.
	 */
	private boolean isRetryable(ValidationStatus status) {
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
