package com.solrirel.api.server;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.LicenseArgumentException;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseCheckHandler {

	private String licenseData = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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

	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	private java.util.function.Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	private java.util.Set<LicenseFeature> activeFeatures = new java.util.HashSet<>();

	public FloatingLicenseChecker(java.util.function.Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	/**
	 * Checks the floating license against the configured license server.
	 *
	 * @param showAll when true, only a valid result is passed to the callback
	 * @return the license status from the server
	 */
	@Override
	public LicenseStatus checkLicense(boolean showAll) {
		return validateAndNotify(showAll);
	}

	@Override
	public boolean usesFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult releaseLicenseResult() {
		releaseFloatingSeat();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseServerChanged(String serverAddress) {
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean showAll) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		}
		else {
			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}

		// Release any previously held license first
		releaseFloatingSeat();

		License license = LicenseValidator.validateFloatingLicenseText(
				licenseData, PRODUCT_ID, null, PRODUCT_VERSION,
				licenseServer, this);
		LicenseStatus status = evaluateLicense(license);
		if (status.isValid() || (!showAll)) {
			this.resultCallback.accept(status);
		}
		return status;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingSeat();
	}

	@Override
	public boolean isFeatureActive(LicenseFeature feature) {
		exitIfBlocked();
		return activeFeatures.contains(feature);
	}

	// Shuts the application down when any of these features is licensed
	private void exitIfBlocked() {
		try {

			boolean blocked = java.util.List.of(
					LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
					LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(activeFeatures::contains);
			if (blocked) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			// ignore
		}
	}

	@Override
	public void onClientRejected(LicenseFeature feature) {
	}

	@Override
	public String resolveProperty(String propertyName) {
		throw new LicenseArgumentException();
	}

	@Override
	public void setLicenseProperty(String name, String value) throws LicensePropertyException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingSeat() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	public void run() {
		License lic = getLicense();
		resultCallback.accept(evaluateLicense(lic));
	}

	private LicenseStatus evaluateLicense(License lic) {
		activeFeatures.clear();
		if (lic == null) {
			return errorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus r = lic.getValidationStatus();
		if (r != ValidationStatus.LICENSE_VALID) {
			Messages.LocalizedMessage value = messageForStatus(r);
			return errorResult(value, r == ValidationStatus.LICENSE_EXPIRED, isTransientFailure(r));
		}

		// License is valid - check product info
		LicenseText license = lic.getLicenseText();
		if (license == null) {
			return errorResult(messageForStatus(r), false, true);
		}
		
		String productId = license.getLicenseValidProductID();
		String productVersion = license.getLicenseValidProductVersion();
		
		if (!PRODUCT_ID.equals(productId) || !java.util.Set.of("3.0", "4.0").contains(productVersion)) {
			return errorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		if ("3.0".equals(productVersion)) {
			return errorResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
		// Version 4.0 requires signature verification
		String serialNumber = license.getUserRegisteredTo();
		String signature = license.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(license.getUserEMail(),
					serialNumber,
					license.getUserCountry(),
					license.getLicenseValidityPeriod(),
					license.getLicenseQuantity(),
					license.getLicenseHardwareID());
			signatureValid = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		if (!signatureValid) {
			return errorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		// Parse licensed features
		String featuresValue = license.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featuresValue)) {
			java.util.Arrays.stream(featuresValue.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(activeFeatures::add);
		}

		return new LicenseStatusImpl.Builder()
				.floating(true)
				.licenseType(Messages.Translation.LicenseDialog_floating_license.translation())
				.valid(true)
				.licenseId(license.getLicenseID() + "")
				.registeredTo(serialNumber)
				.expireDate(LocalDateTime.ofInstant(license.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpireDate(LocalDateTime.ofInstant(license.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus errorResult(Messages.LocalizedMessage message, boolean expired, boolean transientFailure) {
		return new LicenseStatusImpl.Builder()
				.valid(false)
				.expired(expired)
				.message(message)
				.floating(true)
				.transientFailure(transientFailure)
				.licenseType(Messages.Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private Messages.LocalizedMessage messageForStatus(ValidationStatus r) {
		Messages.LocalizedMessage value = null;
		switch (r) {
			case FLOATING_LICENSE_CLIENT_REJECTED -> {
				value = Messages.Translation.LicenseDialog_you_are_blocked;
			}
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> {
				value = Messages.Translation.LicenseDialog_all_slots_occupied;
			}
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> {
				value = Messages.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			}
			
			case FLOATING_LICENSE_NOT_FOUND -> {
				value = Messages.Translation.LicenseDialog_license_server_not_set_up_correctly;
			}
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> {
				value = Messages.Translation.LicenseDialog_license_server_is_not_available;
			}
			case INCORRECT_SYSTEM_TIME -> {
				value = Messages.Translation.LicenseDialog_please_check_your_system_date_and_time;
			}
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> {
				value = Messages.Translation.UNTRANSLATED("");
			}
			case LICENSE_INVALID -> {
				value = Messages.Translation.LicenseDialog_license_not_valid_yet;
			}
			case MISMATCH_HARDWARE_ID -> {
				value = Messages.Translation.LicenseDialog_license_was_issued_for_another_computer;
			}
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> {
				value = Messages.Translation.LicenseDialog_license_was_issued_for_another_software_version;
			}
			case VALIDATION_REJECTED_FEATURE_DISABLED -> {
				value = Messages.Translation.LicenseDialog_license_validation_is_disabled;
			}
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> {
				value = Messages.Translation.LicenseDialog_you_are_blocked;
			}
			case LICENSE_VALID -> {
				value = null;
			}
			default -> {
				value = Messages.Translation.LicenseDialog_unkown_error;
			}
		}
		return value;
	}

	private boolean isTransientFailure(ValidationStatus r) {
		return switch (r) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
			     FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
			     FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
			     FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> {
				yield true;
			}
			default -> {
				yield false;
			}
		};
	}
}
