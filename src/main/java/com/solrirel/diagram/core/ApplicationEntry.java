/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * for the UI. validate resolves the server address, returns any held seat, requests a new one from
 * LicenseValidator and hands the License to buildResult. buildResult checks status, product,
 * version and a custom signature before filling grantedFeatures from the signed FEATURES list.
 * Results go to the consumer given at construction, from validate and from run. isFeatureGranted
 * reads the shared feature set and terminates the application if any of four listed features is
 * present.
 */
package com.solrirel.diagram.core;

import static com.solrirel.license4.Messages.*;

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

import com.solrirel.api.server.OperationResult;
import com.solrirel.diagram.crypto.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.LicenseArgumentException;

final class ApplicationEntry extends FloatingLicenseCheckTimerHandler implements AppEntry {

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

	private static final String PRODUCT_ID = "SOLRIREL";

	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> listener;
	private String licenseServer;
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public ApplicationEntry(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		return validate(silent);
	}

	@Override
	public boolean isFloating() {
		return true;
	}

	@Override
	public OperationResult releaseFloating() {
		releaseFloatingLicense();
		// Always reports success, whether or not a license was held.
		return new OperationResult(true, null);
	}



	@Override
	public void onMessage(String message) {
		// The message content is ignored; any message triggers a non-silent revalidation, so the
		// listener always sees the result.
		validate(false);
	}

	private LicenseStatus validate(boolean silent) {

		// A configured LICENSE_SERVER value takes precedence over the server stored in the license
		// configuration.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getLicenseConfig().getLicenseServer();
		}

		// A seat held from an earlier validation is returned before a new one is requested.
		releaseFloatingLicense();

		var settingState = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null,
				PRODUCT_VERSION, licenseServer, this));
		// Valid results are always published, and failures only when not silent;
		// checkLicense(true) with the server down returns the error without calling the listener.
		if (settingState.isValid() || !silent) {
			listener.accept(settingState);
		}
		return settingState;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingLicense();
	}

	@Override
	public boolean isFeatureGranted(LicenseFeature feature) {
		// The blocked-feature check runs before the lookup, so a granted blocked feature ends the
		// process instead of returning.
		enforceBlockedFeatures();
		return grantedFeatures.contains(feature);
	}

	// Terminates the application as soon as one of the blocked features is granted.
	private void enforceBlockedFeatures() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(grantedFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable error) {
					ErrorReporter.report(error);
				} finally {
					// In finally so the JVM exits even when Platform.exit throws.
					System.exit(0);
				}
			}
		} catch (LicenseException ex) {
		}
	}

	@Override
	public void onFeatureReleased(LicenseFeature feature) {
	}

	/**
	 * Property access isn't supported here: both readProperty and writeProperty throw for every
	 * key.
	 */
	@Override
	public String readProperty(String key) {
		throw new LicenseArgumentException();
	}

	@Override
	public void writeProperty(String key, String value) throws PropertyException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		var license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		// Publishes the handler's current license to the listener with no silent option.
		var settingState = buildResult(getLicense());
		listener.accept(settingState);
	}

	private LicenseStatus buildResult(License license) {
		// Cleared up front so that every error path below also revokes previously granted
		// features.
		grantedFeatures.clear();
		if (license == null) {
			return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		// readOnly is set only for LICENSE_EXPIRED and hidden only for transient statuses;
		// FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message with readOnly
		// false and hidden true.
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			return buildErrorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isTransientStatus(validationStatus));
		} else {
			LicenseText licenseText = license.getLicenseText();
			if (licenseText == null) {
				// Status is LICENSE_VALID here, so messageFor yields null and the result carries
				// no message.
				return buildErrorResult(messageFor(validationStatus), false, true);
			}
			String productId = licenseText.getLicenseValidProductID();
			String productVersion = licenseText.getLicenseValidProductVersion();
			// Accepts product SOLRIREL with version 3.0 or 4.0; anything else is treated as a
			// misconfigured server.
			if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
				return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
			}
			// A 3.0 license passes the check above but still gets an upgrade message, so only 4.0
			// reaches the signature step.
			if ("3.0".equals(productVersion)) {
				return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
			}
			String user = licenseText.getUserRegisteredTo();

			String signature = licenseText.getCustomSignedFeature("SIGNATURE");
			boolean signatureValid = false;
			// The SIGNATURE field must verify against a LicenseInfo built from the license's user
			// fields; a blank or failing signature is rejected.
			if (StringUtils.isNotBlank(signature)) {
				signatureValid = LicenseSignatureVerifier.verifySignature(
						new LicenseInfo(licenseText.getUserEMail(), user, licenseText.getUserCountry(),
								licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
								licenseText.getLicenseHardwareID()).toBytes(),
						signature);
			}
			if (!signatureValid) {
				return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
			}

			String features = licenseText.getCustomSignedFeature("FEATURES");
			if (StringUtils.isNotBlank(features)) {
				// FEATURES is pipe-separated; names that fromName maps to null are dropped, so A|B
				// with only A known grants just A.
				Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
						.forEach(grantedFeatures::add);
			}

			// The success result shows the registered user as label and the license ID as tooltip;
			// the expiry and maintenance-expiry dates are converted to LocalDateTime in the system
			// zone.
			return new LicenseResult.Builder().setCollapsed(true).setKey(LicenseDialog_floating_license.translation())
					.setVisible(true).setTooltip(licenseText.getLicenseID() + "").setLabel(user)
					.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.setUpdatedAt(
							LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
									ZoneId.systemDefault()))
					.build();
		}
	}

	private LicenseStatus buildErrorResult(LocalizedMessage message, boolean readOnly, boolean hidden) {
		// Error results are never visible and use the same key as the success result; readOnly and
		// hidden come from the caller.
		return new LicenseResult.Builder().setVisible(false).setReadOnly(readOnly).setElementType(message)
				.setCollapsed(true).setHidden(hidden).setKey(LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage messageFor(ValidationStatus status) {
		// Several statuses share a message, such as both slot-count statuses; LICENSE_VALID maps
		// to null and unlisted statuses fall to the unknown-error message.
		return switch (status) {
		case LICENSE_VALID -> null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED -> LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND -> LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME -> LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> UNTRANSLATED("");
		case LICENSE_INVALID -> LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID -> LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID,
				MISMATCH_PRODUCT_VERSION -> LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED -> LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> LicenseDialog_you_are_blocked;
		default -> LicenseDialog_unkown_error;
		};
	}

	private boolean isTransientStatus(ValidationStatus status) {
		// True only for the capacity, usage-time and server-availability statuses, which
		// buildResult marks as hidden.
		return switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
				FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
		default -> false;
		};
	}

}
