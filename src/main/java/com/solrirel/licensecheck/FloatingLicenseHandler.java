package com.solrirel.licensecheck;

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

import com.solrirel.NotSupportedException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseServerException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.license.signature.SignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseService {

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
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"
			+ "b5fa7f8c7909f0203010001\n";

	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";
	private Consumer<LicenseStatus> statusCallback;
	private String licenseServer;
	private Set<LicenseFeature> enabledClients = new HashSet<>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> statusCallback) {
		this.statusCallback = statusCallback;
	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		return validateLicense(silent);
	}

	@Override
	public boolean isServerEnabled() {
		return true;
	}

	@Override
	public OperationResult releaseFloatingLicense() {
		releaseSlot();
		return new OperationResult(true, null);
	}

	@Override
	public void onServerError(String errorMessage) {
		validateLicense(false);

	}

	private LicenseStatus validateLicense(boolean silent) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			this.licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}
		releaseSlot();
		LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(this.licensePublicKey, productId, null, productVersion, licenseServer, this));

		if (result.isValid() || !silent) {
			statusCallback.accept(result);
		}
		return result;
	}

	@Override
	public void refreshLicense() {
		releaseSlot();

	}

	@Override
	public boolean isClientAllowed(LicenseFeature licenseFeature) {
		checkBlockedClients();
		return enabledClients.contains(licenseFeature);
	}

	private void checkBlockedClients() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream()
					.anyMatch(enabledClients::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			// ignored
		}
	}

	@Override
	public void onClientRegistered(LicenseFeature licenseFeature) {
	}

	@Override
	public String unsupported(String method) {
		throw new NotSupportedException();
	}

	@Override
	public void reportError(String errMsg, String exceptionDescription) throws LicenseServerException {
		throw new NotSupportedException();
	}

	private void releaseSlot() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		License license = getLicense();
		statusCallback.accept(buildResult(license));
	}

	private LicenseStatus buildResult(License license) {
		enabledClients.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildErrorResult(toErrorMessage(status),
					status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));
		}
		LicenseText lt = license.getLicenseText();
		if (lt == null) {
			return buildErrorResult(toErrorMessage(status), false, true);
		}
		String productId = lt.getLicenseValidProductID();
		String productVersion = lt.getLicenseValidProductVersion();
		if (!FloatingLicenseHandler.productId.equals(productId)
				|| !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersion)) {
			//upgrade the server
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		//verify signature
		String registeredTo = lt.getUserRegisteredTo();
		String signature = lt.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {
			signatureValid = SignatureVerifier.verifySignature(
					new LicenseInfo(lt.getUserEMail(), registeredTo, lt.getUserCountry(),
							lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(),
							lt.getLicenseHardwareID()).toBytes(), signature);
		}
		if (!signatureValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String features = lt.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledClients::add);
		}
		return new LicenseNotice.NoticeBuilder().withPinned(true).withTitle(Translation.LicenseDialog_floating_license.translation())
				.withVisible(true).withLocation(lt.getLicenseID() + "")
				.withSubtitle(registeredTo)
				.withExpiresAt(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withUpdatedAt(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}

	private LicenseStatus buildErrorResult(LocalizedMessage message,
			boolean expired, boolean transientError) {
		return new LicenseNotice.NoticeBuilder()
				.withVisible(false).withSelected(expired)
				.withIcon(message)
				.withPinned(true)
				.withTransient(transientError)
				.withTitle(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toErrorMessage(ValidationStatus status) {
		switch (status) {
			case LICENSE_VALID: {
				return null;
			}
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: {
				return Translation.LicenseDialog_all_slots_occupied;
			}
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: {
				return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			}
			case FLOATING_LICENSE_CLIENT_REJECTED: {
				return Translation.LicenseDialog_you_are_blocked;
			}
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: {
				return Translation.LicenseDialog_all_slots_occupied;
			}
			case FLOATING_LICENSE_NOT_FOUND: {
				return Translation.LicenseDialog_license_server_not_set_up_correctly;
			}
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: {
				return Translation.LicenseDialog_license_server_is_not_available;
			}
			case INCORRECT_SYSTEM_TIME: {
				return Translation.LicenseDialog_please_check_your_system_date_and_time;
			}
			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED: {
				return Translation.UNTRANSLATED("");
			}
			case LICENSE_INVALID: {
				return Translation.LicenseDialog_license_not_valid_yet;
			}
			case MISMATCH_HARDWARE_ID: {
				return Translation.LicenseDialog_license_was_issued_for_another_computer;
			}
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION: {
				return Translation.LicenseDialog_license_was_issued_for_another_software_version;
			}
			case VALIDATION_REJECTED_FEATURE_DISABLED: {
				return Translation.LicenseDialog_license_validation_is_disabled;
			}
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: {
				return Translation.LicenseDialog_you_are_blocked;
			}
			default: {
				return Translation.LicenseDialog_unkown_error;
			}
		}
	}

	private boolean isTransientStatus(ValidationStatus status) {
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
