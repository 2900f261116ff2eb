/*
 * Obtains a floating license from a license server and turns the outcome into a LicenseStatus
 * passed to a callback. validateAndNotify picks the server address from a config key or the saved
 * preferences, releases any license already held, asks the license library to validate against
 * that server with this object as the handler, and maps the result through buildResult.
 * buildResult empties and refills the enabledClients set that containsClient reads, so feature
 * queries reflect the last validation or run. run and onFailure override the timer handler base
 * class: run reports the current license state and onFailure triggers a fresh validation.
 */
package com.solrirel.license7;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license.signature.SignedLicenseData;
import com.solrirel.api.server.OperationResult;
import com.solrirel.ui.preferences.PreferenceManager;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseVerificationException;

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

/**
 * Serves both as the backend queried by the program and as the handler this class passes to the
 * validator.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseBackend {
	/**
	 * Handed unchanged to the validator as the public key on every validation; it is not parsed
	 * here.
	 */
	private String publicKey = """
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

	/**
	 * Sent to the validator and compared again against the product ID in the returned license
	 * text.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * A license text reporting 3.0 also matches in buildResult, but only so it can be answered
	 * with an upgrade message.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<LicenseStatus> callback;
	private String licenseServer;
	/**
	 * Features unlocked by the last result; emptied at the start of every buildResult and refilled
	 * only when the license is valid and its signature checks out.
	 */
	private Set<LicenseFeature> enabledClients = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public LicenseStatus checkLicense(boolean alwaysStoreResult) {
		return validateAndNotify(alwaysStoreResult);
	}

	@Override
	public boolean allowsFloatingUse() {
		return true;
	}

	@Override
	public OperationResult releaseAndGetStatus() {
		// Reports success whether or not a license was held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onFailure(String errorCode) {
		// re-validate to notify user
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean storeAsLast) {
		// An explicitly set config key overrides the server saved in the user preferences.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = PreferenceManager.getInstance().getSettings().getLicenseServer();
		}
		// Any license still held from an earlier call is released first, so a new check never
		// starts while the previous floating license is held.
		releaseFloatingLicense();
		// The edition argument is null; this object is passed as the handler for the floating
		// license.
		License validatedLicense = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null,
				PRODUCT_VERSION, licenseServer, this);
		var result = buildResult(validatedLicense);
		// Valid results always reach the callback; an invalid one reaches it only when storeAsLast
		// is false. For example, checkLicense(true) returning an expired status does not notify,
		// and the caller gets that status only as the return value.
		if (result.isValid() // always pass on valid
				|| !storeAsLast) { // not kept as last result hence notify
			callback.accept(result);
		}
		return result;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingLicense();
	}

	@Override
	public boolean containsClient(LicenseFeature clientType) {
		// Runs on every feature query, so a license carrying a blocked feature ends the program
		// the first time any feature is asked about.
		exitIfBlocked();
		return enabledClients.contains(clientType);
	}

	/**
	 * Terminates the application if the license enables one of the blocked features.
	 */
	private void exitIfBlocked() {
		try {
			// Any one of these four features present in enabledClients is enough to exit.
			if (List
					.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(enabledClients::contains)) {
				try {
					// JavaFX shutdown is attempted first; System.exit in finally runs with status
					// 0 whether that succeeds or throws.
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.reportError(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
		}
	}

	@Override
	public void onClientBlocked(LicenseFeature clientTypeToStringName) {
	}

	@Override
	public String decodeString(String value) {
		// Always throws LicenseArgumentException; this backend supports no string decoding.
		throw new LicenseArgumentException();
	}

	@Override
	public void onLicenseError(String code, String message) throws LicenseVerificationException {
		// Any license error reported through this callback becomes a LicenseArgumentException
		// instead of being handled here.
		throw new LicenseArgumentException();
	}

	/**
	 * Releases floating license if previously allocated
	 */
	private void releaseFloatingLicense() {
		// Returns quietly when no license is held, so it can be called before the first
		// validation.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Passes the state of the current license to the callback.
	 */
	@Override
	public void run() {
		// Also rebuilds enabledClients from the current license as a side effect of buildResult.
		callback.accept(buildResult(getLicense()));
	}

	private LicenseStatus buildResult(License license) {
		// Cleared first so every error path below leaves no features enabled.
		enabledClients.clear();
		if (license == null) {
			// A null license is reported as a setup error, neither expired nor retryable.
			return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();
		if (status == ValidationStatus.LICENSE_VALID) {
			LicenseText licenseText = license.getLicenseText();
			if (licenseText == null) {
				// messageFor(LICENSE_VALID) yields null, so this error carries no message but is
				// marked retryable.
				return errorResult(messageFor(status), false, true);
			}
			String productId = licenseText.getLicenseValidProductID();
			String productVersion = licenseText.getLicenseValidProductVersion();
			// Any other product or version falls to the setup error below; 3.0 passes only to be
			// turned away with an upgrade message.
			if (PRODUCT_ID.equals(productId) && Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
				if ("3.0".equals(productVersion)) {
					return errorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
				}
				String name = licenseText.getUserRegisteredTo();
				String sig = licenseText.getCustomSignedFeature("SIGNATURE");
				boolean signatureOk = false;
				// A blank or missing SIGNATURE feature leaves signatureOk false, which ends in the
				// setup error.
				if (StringUtils.isNotBlank(sig)) {
					// The signed data covers email, registered name, country, validity period,
					// quantity and hardware ID in that order, serialised by
					// SignedLicenseData.toBytes.
					signatureOk = LicenseSignatureVerifier.verifySignature(
					// @formatter:off
							new SignedLicenseData(
								licenseText.getUserEMail(), 
								name, 
								licenseText.getUserCountry(), 
								licenseText.getLicenseValidityPeriod(), 
								licenseText.getLicenseQuantity(),
								licenseText.getLicenseHardwareID())
								.toBytes(), 
							// @formatter:on
							sig);
				}
				if (!signatureOk) {
					return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
							false);
				}
				String featuresString = licenseText.getCustomSignedFeature("FEATURES");
				// Names are split on the pipe, and those for which fromName yields null are
				// dropped; e.g. "A|X|B" with X unrecognised enables A and B only.
				if (StringUtils.isNotBlank(featuresString)) {
					Arrays.stream(featuresString.split("\\|")) // pipe-separated feature names
							.map(LicenseFeature::fromName).filter(Objects::nonNull)
							.forEach(enabledClients::add);
				}
			} else {
				return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
			}
			// The license ID becomes the version string, and both dates are converted to local
			// time in the system default zone.
			return new LicenseInfo.LicenseInfoBuilder().withLocked(true)
					.withLicenseKey(Translation.LicenseDialog_floating_license.translation()).withActive(true)
					.withVersion(licenseText.getLicenseID() + "").withCustomerName(name)
					.withLastCheckedAt(
							LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
					.withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.build();
		}
		// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its empty
		// message but is not flagged.
		return errorResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
	}

	private LicenseStatus errorResult(LocalizedMessage message, boolean expired, boolean retryable) {
		// Error results are inactive and locked; the retryable flag is stored as renewable.
		return new LicenseInfo.LicenseInfoBuilder().withActive(false).withExpired(expired)
				.withParentLicense(message).withLocked(true)
				.withRenewable(retryable).withLicenseKey(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage messageFor(ValidationStatus l) {
		// Several statuses share one message, e.g. use count reached and all in use both give the
		// all-slots-occupied text; unlisted statuses fall to the unknown-error text.
		return switch (l) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED ->
			Translation.LicenseDialog_all_slots_occupied;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION, FLOATING_LICENSE_CLIENT_REJECTED ->
			Translation.LicenseDialog_you_are_blocked;
		case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
		case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
		case MISMATCH_PRODUCT_VERSION, MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID ->
			Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
		case FLOATING_LICENSE_NOT_FOUND ->
			Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
		case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
		case LICENSE_VALID -> null;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		default -> Translation.LicenseDialog_unkown_error;
		};
	}

	/**
	 * @return true if the status denotes that the floating license is currently not available
	 */
	private boolean isRetryable(ValidationStatus l) {
		// Only these four statuses count as retryable: server not available, use count reached,
		// use time reached, and all slots in use.
		return switch (l) {
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> true;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> true;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> true;
		default -> false;
		};
	}
}
