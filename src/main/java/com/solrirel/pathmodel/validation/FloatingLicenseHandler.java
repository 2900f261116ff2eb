/*
 * Validates a floating license against a license server through the license4j validator and turns
 * the outcome into a LicenseStatus that is both returned and sent to the callback given at
 * construction. Each check finds the server address, releases any floating license this handler
 * holds, requests a new one, and passes the result to evaluateLicense. evaluateLicense checks the
 * validation status, product ID and version, and signed fields, and maps the result to a status.
 * The enabledFeatures set is shared state: evaluateLicense clears and refills it, and hasFeature
 * reads it. The handler passes itself to the validator as the handler for the floating check.
 */
package com.solrirel.pathmodel.validation;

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
import com.solrirel.app.core.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.UnsupportedActionException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.reporting.ErrorReporter;

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements ChartGroup {

	/**
	 * Passed unchanged as the public key argument of every validateFloatingLicenseText call.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";

	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * This version is the one requested from the server, but evaluateLicense recognises license
	 * texts for both 3.0 and 4.0 and treats 3.0 as needing an upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives results from server checks, subject to the forceAcquire rule, and from run; it must
	 * not be null, since accept is called on it directly.
	 */
	private Consumer<LicenseStatus> resultCallback;
	/**
	 * Server address resolved by the most recent check; it is overwritten on every check.
	 */
	private String licenseServer;

	/**
	 * Features from the signed FEATURES field of the last license whose signature verified;
	 * evaluateLicense clears it first, so any failed evaluation leaves it empty.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> resultCallback) {
		super();
		this.resultCallback = resultCallback;
	}

	/**
	 * Delegates to the full server check; forceAcquire only decides whether a failed result also
	 * reaches the callback.
	 */
	@Override
	public LicenseStatus validateLicense(boolean forceAcquire) {
		return checkLicenseAndNotify(forceAcquire);
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	/**
	 * Reports success whether or not a license was held to release.
	 */
	@Override
	public OperationResult releaseLicense() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	/**
	 * Passing false means the retry's outcome, valid or not, is sent to the callback; errorMessage
	 * itself is not used.
	 */
	@Override
	public void onLicenseError(String errorMessage) {
		// retry the license check
		checkLicenseAndNotify(false);
	}

	/**
	 * The server is resolved first, and any held license is then released, so a new check never
	 * runs while this handler still holds the previous license.
	 */
	private LicenseStatus checkLicenseAndNotify(boolean forceAcquire) {
		// A server set through the config key takes precedence over the one stored in the license
		// manager's config.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager.getInstance().getConfig().getLicenseServer();
		}
		releaseFloatingLicense();
		License license = LicenseValidator.validateFloatingLicenseText(publicKey,
				PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
		LicenseStatus result = evaluateLicense(license);
		// With forceAcquire true, a failed result goes only to the caller; for example, a
		// server-unavailable result reaches both the caller and the callback when forceAcquire is
		// false.
		if (result.isValid() || !forceAcquire) {
			resultCallback.accept(result);
		}
		return result;
	}

	@Override
	public void releaseFloating() {
		releaseFloatingLicense();
	}

	/**
	 * Runs the blocked-feature check before every lookup, so a feature query can end the process.
	 */
	@Override
	public boolean hasFeature(LicenseFeature feature) {
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	/**
	 * If the last evaluation enabled any of the four listed features, the JavaFX platform is asked
	 * to exit. The finally block then ends the JVM with status 0 even if Platform.exit throws,
	 * after the throwable has been reported.
	 */
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
					LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
					.anyMatch(enabledFeatures::contains)) {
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
	public void onFeatureRejected(LicenseFeature feature) {
	}

	/**
	 * Every query is rejected with LicenseArgumentException, whatever its argument.
	 */
	@Override
	public String unsupportedQuery(String query) {
		throw new LicenseArgumentException();
	}

	/**
	 * Every action is rejected with LicenseArgumentException, whatever its arguments.
	 */
	@Override
	public void unsupportedAction(String action, String param) throws UnsupportedActionException {
		throw new LicenseArgumentException();
	}

	/**
	 * Uses the license kept by the base handler and does nothing when none is held yet.
	 */
	private void releaseFloatingLicense() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Evaluates the license the base handler currently holds without calling the validator again,
	 * and always sends the result to the callback.
	 */
	public void run() {
		resultCallback.accept(evaluateLicense(getLicense()));
	}

	/**
	 * Checks run in order and the first failure decides the result: no license, then a non-valid
	 * status, missing text, wrong product or version, and last the signature. Only a verified
	 * signature yields a valid status.
	 */
	private LicenseStatus evaluateLicense(License license) {
		enabledFeatures.clear();
		// A null license is reported as a server setup problem, neither locked nor retryable.
		if (license == null) {
			return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus lvs = license.getValidationStatus();
		if (lvs != ValidationStatus.LICENSE_VALID) {
			// The locked flag is set only for LICENSE_EXPIRED, and the paired flag carries
			// retryability; for example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives locked false
			// and paired true.
			return createResult(messageFor(lvs), lvs == ValidationStatus.LICENSE_EXPIRED, isRetryable(lvs));
		}
		LicenseText lt = license.getLicenseText();
		if (lt == null) {
			return createResult(messageFor(lvs), false, true);
		}
		String productId = lt.getLicenseValidProductID();
		String productVersion = lt.getLicenseValidProductVersion();
		// For example, SOLRIREL with 4.0 continues, SOLRIREL with 3.0 returns the upgrade message,
		// and version 5.0 or another ID returns the setup message.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		} else if("3.0".equals(productVersion)) {
			return createResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String licensed = lt.getUserRegisteredTo();
		// The signature is checked against the email, registered user, country, validity period,
		// quantity and hardware ID as serialized by LicenseInfo. A blank signature leaves verified
		// false and ends in the setup-problem result.
		String signature = lt.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(lt.getUserEMail(), licensed, lt.getUserCountry(),
					lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(), lt.getLicenseHardwareID());
			verified = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		if (verified) {
			String featureStr = lt.getCustomSignedFeature("FEATURES");
			if (StringUtils.isNotBlank(featureStr)) {
				// FEATURES is split on the pipe character, and names for which fromName returns
				// null are dropped, so only recognised names from a value like A|x|B are added.
				Arrays.stream(featureStr.split("\\|")).map(f -> LicenseFeature.fromName(f)).filter(Objects::nonNull)
						.forEach(enabledFeatures::add);
			}
			// The valid status carries the license ID as location and the registered user as
			// label. It also carries the expiry and maintenance-expiry dates, converted to local
			// date-times in the system zone.
			return new DeviceInfo.Builder().setOnline(true)
					.setCode(Translation.LicenseDialog_floating_license.translation()).setValid(true)
					.setLocation("" + lt.getLicenseID()).setLabel(licensed)
					.setLastSeenAt(
							LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
					.setUpdatedAt(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(),
							ZoneId.systemDefault()))
					.build();
		}
		return createResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
	}

	/**
	 * Every failure status is built here: not valid, online, with the floating-license code; msg
	 * becomes the link state and locked and paired pass through.
	 */
	private LicenseStatus createResult(LocalizedMessage msg, boolean locked, boolean paired) {
		return new DeviceInfo.Builder().setValid(false).setLocked(locked).setLinkState(msg)
				.setOnline(true).setPaired(paired).setCode(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Maps each validation status to a dialog message; statuses not listed fall through to the
	 * unknown-error message.
	 */
	private LocalizedMessage messageFor(ValidationStatus lvs) {
		return switch (lvs) {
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
		case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID,
				MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
		default -> Translation.LicenseDialog_unkown_error;
		};
	}

	/**
	 * Only the use-count, use-time, all-in-use and server-unavailable statuses count as retryable;
	 * mismatches, expiry and blocks do not.
	 */
	private boolean isRetryable(ValidationStatus lvs) {
		return switch (lvs) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
				FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
		default -> false;
		};
	}

}
