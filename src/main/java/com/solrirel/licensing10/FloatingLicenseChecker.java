package com.solrirel.licensing10;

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
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.LicenseManager;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSettingException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.support.ErrorReporter;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {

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

	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";

	private Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public FloatingLicenseChecker(final Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus checkLicense(boolean reportSuccessOnly) {
		return validate(reportSuccessOnly);
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	@Override
	public OperationResult releaseAndReport() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void recheck(String ipAddress) {
		validate(false);
	}

	private LicenseStatus validate(boolean reportSuccessOnly) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getSettings().getLicenseServer();
		}
		releaseFloatingLicense();
		LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));
		// Failures are only passed on when not restricted to successes
		if (result.isValid() || !reportSuccessOnly) {
			resultCallback.accept(result);
		}
		return result;
	}

	@Override
	public void release() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		exitIfBlockedFeature();
		return grantedFeatures.contains(feature);
	}

	private void exitIfBlockedFeature() {
		try {
			final boolean hasBlockedFeature = List.of(
					LicenseFeature.MUDKKA,
					LicenseFeature.LMADSD,
					LicenseFeature.DAKMM,
					LicenseFeature.KLUDS).stream()
					.anyMatch(grantedFeatures::contains);

			if (hasBlockedFeature) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException ignored) {}
	}

	@Override
	public void removeFeature(LicenseFeature feature) {
		// no-op
	}

	@Override
	public String readSetting(String key) {
		throw new LicenseArgumentException();
	}

	@Override
	public void writeSetting(String key, String value) throws LicenseSettingException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		License floatingLicense = getLicense();
		if (floatingLicense != null) {
			floatingLicense.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		resultCallback.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(final License license) {
		grantedFeatures.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		final ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildErrorResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(status));
		}
		final LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			return buildErrorResult(messageFor(status), false, true);
		}
		final String productName = licenseText.getLicenseValidProductID();
		final String productVersion = licenseText.getLicenseValidProductVersion();
		if (!"SOLRIREL".equals(productName) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		// The SIGNATURE feature is checked against the licensee details of the license text
		final String licensee = licenseText.getUserRegisteredTo();
		final String signature = licenseText.getCustomSignedFeature("SIGNATURE");

		boolean signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {
			final LicenseInfo licenseInfo = new LicenseInfo(
					licenseText.getUserEMail(),
					licensee,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID());

			signatureValid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
		}

		if (!signatureValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		final String featureList = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featureList)) {
			Arrays.stream(featureList.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(grantedFeatures::add);
		}

		return new TaskRecord.TaskRecordBuilder()
				.setEnabled(true)
				.setName(Translation.LicenseDialog_floating_license.translation())
				.setLocked(true)
				.setDescription(licenseText.getLicenseID() + "")
				.setCode(licensee)
				.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildErrorResult(final LocalizedMessage kind, final boolean flagged, final boolean enabled) {
		return new TaskRecord.TaskRecordBuilder()
				.setLocked(false)
				.setArchived(flagged)
				.setKind(kind)
				.setEnabled(true)
				.setFlagged(enabled)
				.setName(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage messageFor(final ValidationStatus status) {
		return switch (status) {
			case LICENSE_VALID -> null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED -> Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
			case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
			default -> Translation.LicenseDialog_unkown_error;
		};
	}

	private boolean isRetryableStatus(final ValidationStatus status) {
		return switch (status) {
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE,
					FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
					FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
					FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> true;
			default -> false;
		};
	}

}
