/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * for a callback. checkLicense takes the server from a config key or the stored settings, releases
 * any held license and validates the embedded license text. It hands the result to resolveLicense,
 * which clears allowedFeatures and refills it from the signed FEATURES list. run re-resolves the
 * currently held license and always reports through the callback. accepts reads allowedFeatures,
 * so its answer reflects the last resolve; disconnect and getServerClient release the held
 * license.
 */
package com.solrirel;

import static com.solrirel.core.i18n.Translations.*;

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
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errorhandling.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RegistrationException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseServerClient {

	/**
	 * Passed unchanged to validateFloatingLicenseText as the license text; nothing else in this
	 * class reads it.
	 */
	private String licenseKey = "30820122300d06092a864886f70d01010105019390411a06071835232486\n440l5701my6m36615KX877730NGD672etfvVFDMD429144l29792442575e8\n32377bfz982u8cih9j31t07123738306192gc4yik332502tz52ua5fc665Y\n05543v766698206375027493o041k68ge3j52y2z8m12e5i6iv4hz183l7ml\n2vu80ee5i69s3lxpy8900t5880elfif2072424705ep285qek44hnu38x5i2\n2b3c46d1930666d30u3b7s59tp1p847y7430gyg2t89z523i20bt8i43539k\n03yj5301k07k97h7hq1716GVD0854038MFS849rfdoEXE1031g4cg0w06i3q\n33j57o6366h69o8o0940653012679v8c284i47afuae71872t340ji8a87xo\n55a5l9391i94ce5896kl13qu5sq7l8ehbu42w2v855gqha2vn5d25if9w184\ntoqti8c469k85ya89c7l2674o84821v825t6e536509i8zt6n5a612l7bu10\nw3532150cio2g461e7478tyb4j87093x7q9q6ji80d5322zs4335iqju0875\n43379ff52o1i20sf4d9012aez930lk9e32k98y29pt0250518148q463zm5k\nn0ub9b1y9138x7517819450\n";
	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";
	/**
	 * Receives resolved statuses: run always calls it, while checkLicense calls it only when the
	 * status is valid or silent is false.
	 */
	private Consumer<LicenseStatus> callback;
	private String licenseServer;
	/**
	 * Emptied at the start of every resolve and refilled only by a license that passes every
	 * check, so a failed check leaves no feature allowed.
	 */
	private Set<LicenseFeature> allowedFeatures = new HashSet<>();
	
	public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public LicenseStatus fetchStatus(boolean silent) {
		return checkLicense(silent);
	}

	@Override
	public boolean isConnected() {
		// Always reports connected; this class keeps no connection state.
		return true;
	}

	@Override
	public OperationResult getServerClient() {
		// Releases any floating license this handler holds, then reports success regardless of
		// what was held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void sendMessage(String message) {
		checkLicense(false);
	}

	private LicenseStatus checkLicense(boolean silent) {
		// When the config key is set, it overrides the server from the stored settings.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		}
		// Releases the previously held floating license before validating again.
		releaseFloatingLicense();
		LicenseStatus status = resolveLicense(LicenseValidator.validateFloatingLicenseText(licenseKey, productId, null, productVersion, licenseServer, this));
		// With silent true only valid statuses reach the callback; the status is returned to the
		// caller either way.
		if (status.isValid() || !silent) {
			callback.accept(status);
		}
		return status;
	}

	@Override
	public void disconnect() {
		releaseFloatingLicense();
	}

	@Override
	public boolean accepts(LicenseFeature feature) {
		// Runs the blocked-feature check first, which can end the process before the lookup
		// happens.
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// If the license grants any of these four features, the JavaFX platform is asked to
			// exit, and the finally block calls System.exit(0) even if that request throws.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(feature -> allowedFeatures.contains(feature))) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				}
				finally {
					System.exit(0);
				}
			}
		} catch(LicenseException e) {
			// Ignore
		}
	}

	@Override
	public void addListener(LicenseFeature licenseFeature) {
	}

	@Override
	public String transform(String urlFinal) {
		// Not supported here; every call throws LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void register(String hostname, String apiKey) throws RegistrationException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		// The null check skips the release when the handler holds no license.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Re-resolves the license the handler currently holds and reports every result, valid or
		// not, to the callback.
		callback.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		// Clearing first means every early error return below leaves no features allowed.
		allowedFeatures.clear();
		if (license == null) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus validationStatus = license.getValidationStatus();
		// Any status other than LICENSE_VALID becomes an error with the mapped message. The
		// invalid flag is set only for LICENSE_EXPIRED, and the retry flag only for the four
		// availability statuses; for example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives invalid
		// false and retry true.
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			return errorResult(statusMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// Here the status is LICENSE_VALID, so statusMessage returns a null message, and the
			// error is marked retryable.
			return errorResult(statusMessage(validationStatus), false, true);
		}
		String productID = licenseText.getLicenseValidProductID();
		String productName = licenseText.getLicenseValidProductVersion();
		// Only product SOLRIREL with version 3.0 or 4.0 passes; 3.0 then gets its own upgrade
		// message, so only 4.0 continues.
		if (!"SOLRIREL".equals(productID) || !Set.of("3.0", "4.0").contains(productName)) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productName)) {
			return errorResult(LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String name = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureOK = false;
		// The signature is checked over the e-mail, registered name, country, validity period,
		// quantity and hardware ID as serialized by LicenseInfo.toBytes. A blank signature leaves
		// signatureOK false, so the license is rejected.
		if (StringUtils.isNotBlank(signature)) {
			signatureOK = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), name, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature);
		}
		if (!signatureOK) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		String featuresList = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featuresList)) {
			// FEATURES is split on the pipe character; for "X|Y" the features for X and Y are
			// added, skipping any name for which fromName returns null.
			Arrays.stream(featuresList.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
		}
		// A success is a locked, enabled Account: token is the license ID, username the registered
		// name, expiresAt the license expiry and updatedAt the maintenance expiry, both converted
		// in the system time zone.
		return new Account.AccountBuilder().setLocked(true).setUrl(LicenseDialog_floating_license.translation()).setEnabled(true).setToken("" + licenseText.getLicenseID()).setUsername(name).setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}

	private LicenseStatus errorResult(LocalizedMessage error, boolean invalid, boolean retry) {
		// Errors reuse the Account builder: enabled is false, the message goes in the locale slot,
		// the invalid flag in verified and the retry flag in deleted.
		return new Account.AccountBuilder().setEnabled(false).setVerified(invalid).setLocale(error).setLocked(true).setDeleted(retry).setUrl(LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage statusMessage(ValidationStatus status) {
		LocalizedMessage message;
		switch (status) {
			case LICENSE_VALID:
				message = null;
				break;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
				message = LicenseDialog_all_slots_occupied;
				break;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
				message = LicenseDialog_allowed_use_time_limit_is_reached;
				break;
			case FLOATING_LICENSE_CLIENT_REJECTED:
				message = LicenseDialog_you_are_blocked;
				break;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				message = LicenseDialog_all_slots_occupied;
				break;
			case FLOATING_LICENSE_NOT_FOUND:
				message = LicenseDialog_license_server_not_set_up_correctly;
				break;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				message = LicenseDialog_license_server_is_not_available;
				break;
			case INCORRECT_SYSTEM_TIME:
				message = LicenseDialog_please_check_your_system_date_and_time;
				break;
			case LICENSE_EXPIRED:
			// Both expiry statuses share one untranslated message.
			case LICENSE_MAINTENANCE_EXPIRED:
				message = UNTRANSLATED("");
				break;
			case LICENSE_INVALID:
				message = LicenseDialog_license_not_valid_yet;
				break;
			case MISMATCH_HARDWARE_ID:
				message = LicenseDialog_license_was_issued_for_another_computer;
				break;
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION:
				message = LicenseDialog_license_was_issued_for_another_software_version;
				break;
			case VALIDATION_REJECTED_FEATURE_DISABLED:
				message = LicenseDialog_license_validation_is_disabled;
				break;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
				message = LicenseDialog_you_are_blocked;
				break;
			// Any status not listed above gets the generic unknown-error message.
			default:
				message = LicenseDialog_unkown_error;
				break;
		}
		return message;
	}

	private boolean isRetryableStatus(ValidationStatus status) {
		// Only the use-count, use-time, all-in-use and server-unavailable statuses are retryable;
		// every other status, LICENSE_EXPIRED included, returns false.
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
