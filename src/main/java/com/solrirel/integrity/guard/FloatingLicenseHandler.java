/*
 * Validates a floating license held on a license server through the license4j library and turns
 * the outcome into a LicenseStatus for a callback supplied by the caller. checkLicenseServer picks
 * the server address, releases any license already held, asks the validator for a new floating
 * license with this object as its timer handler, and hands the license to resolveLicense.
 * resolveLicense rebuilds the shared grantedFeatures set, which isFeatureAllowed reads later. run
 * and onFailure re-resolve or re-check, and both report through the same callback.
 */
package com.solrirel.integrity.guard;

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
import com.solrirel.api.server.ZentitleProvider;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.impl.SettingsManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseLoadException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;

/**
 * Serves both as the check handler passed as the validator's last argument and as the listener the
 * application asks about license features.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {
	/**
	 * Passed unchanged as the validation key to validateFloatingLicenseText on every server check.
	 */
	private String validationKey = "30820122300d06092a864886f70d01010105000382010f00303032301006"
			+ "\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0"
			+ "\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G"
			+ "\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb"
			+ "\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7"
			+ "\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f"
			+ "\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d"
			+ "\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf"
			+ "\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095"
			+ "\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10"
			+ "\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810"
			+ "\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a"
			+ "\nb5fa7f8c7909f0203010001" + "\n";

	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives every status from run, and each status from checkLicenseServer unless onlyIfInvalid
	 * holds back a failed one.
	 */
	private Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	/**
	 * Cleared at the start of each resolveLicense call, so after a failed check isFeatureAllowed
	 * returns false for every feature until a later check succeeds.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public FloatingLicenseHandler(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus validate(boolean onlyIfInvalid) {
		return checkLicenseServer(onlyIfInvalid);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	/**
	 * Releases the held floating license before returning the new provider, so the server gets its
	 * seat back first.
	 */
	@Override
	public ZentitleProvider createServerLicense() {
		releaseFloatingLicense();
		return new ZentitleProvider(true, null);
	}

	@Override
	public void onFailure(String err) {
		checkLicenseServer(false);
	}

	private LicenseStatus checkLicenseServer(boolean onlyIfInvalid) {
		// The config key takes precedence over the saved settings, and the chosen address is kept
		// in licenseServer.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = (SettingsManager.getInstance().getSettings()).getLicenseServer();
		}

		// Gives back any license already held before a new one is requested from the server.
		releaseFloatingLicense();
		LicenseStatus result = resolveLicense(LicenseValidator.validateFloatingLicenseText(validationKey,
				PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// Example: with onlyIfInvalid true and a server reporting all slots occupied, the result
		// is not valid, so only the caller sees it; with onlyIfInvalid false every result also
		// reaches the callback.
		if (result.isValid() || !onlyIfInvalid) {
			resultCallback.accept(result);
		}
		return result;
	}

	@Override
	public void releaseLicense() {
		releaseFloatingLicense();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Runs on every feature query, so a license holding any blocking feature ends the process
		// at the first query, not when the license is resolved.
		exitIfBlocked();

		return grantedFeatures.contains(feature);
	}

	// Terminates the application when the license grants any of the blocking features.
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(grantedFeatures::contains)) {
				// Any throwable from the JavaFX shutdown is reported, and System.exit in the
				// finally block still runs.
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
			// ignore
		}
	}

	@Override
	public void onClientRejected(LicenseFeature feature) {
		// nothing here
	}

	@Override
	public String loadUnsupported(String name) {
		// This handler accepts no named values: both lookup and store throw for every key.
		throw new LicenseArgumentException();
	}

	@Override
	public void setUnsupported(String key, String value) throws LicenseLoadException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Re-resolves the license already held, without sending a new validation request, and passes
	 * the result to the callback.
	 */
	public void run() {
		resultCallback.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		grantedFeatures.clear();

		// A missing license is reported as a wrongly set up server and is not marked retryable.
		if (license == null) {
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus res = license.getValidationStatus();

		// Expired is set only for LICENSE_EXPIRED, not for maintenance expiry, and retryable is
		// set only for the four availability statuses in isTemporarilyUnavailable.
		if (res != ValidationStatus.LICENSE_VALID) {
			return buildResult(statusMessage(res), res == ValidationStatus.LICENSE_EXPIRED,
					isTemporarilyUnavailable(res));
		} else {
			LicenseText lt = license.getLicenseText();
			if (lt == null) {
				// A valid status that comes without license text is still reported as a failure,
				// but marked retryable.
				return buildResult(statusMessage(res), false, true);
			} else {
				String productid = lt.getLicenseValidProductID();
				String productversion = lt.getLicenseValidProductVersion();

				// Only SOLRIREL at version 3.0 or 4.0 is accepted; 3.0 gets an upgrade message,
				// and any other product or version is reported as a wrongly set up server.
				if (PRODUCT_ID.equals(productid) && Set.of("3.0","4.0").contains(productversion)) {
					if ("3.0".equals(productversion)) {
						return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
					} else {
						String registeredTo = lt.getUserRegisteredTo();
						String signature = lt.getCustomSignedFeature("SIGNATURE");
						// The SIGNATURE value must verify against the email, registered name,
						// country, validity period, quantity and hardware ID from the license
						// text; a blank signature leaves valid false, so the license is rejected
						// as a wrongly set up server.
						boolean valid = false;
						if (StringUtils.isNotBlank(signature)) {
							valid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(lt.getUserEMail(),
									registeredTo, lt.getUserCountry(), lt.getLicenseValidityPeriod(),
									lt.getLicenseQuantity(), lt.getLicenseHardwareID()).toBytes(), signature);
						}
						if (valid) {
							String featureString = lt.getCustomSignedFeature("FEATURES");
							if (StringUtils.isNotBlank(featureString)) {
								// FEATURES holds names separated by '|'; for example "a||b" splits
								// into "a", "" and "b", and any part for which fromName returns
								// null is dropped.
								Arrays.stream(featureString.split("\\|")).map(LicenseFeature::fromName)
										.filter(Objects::nonNull).forEach(grantedFeatures::add);
							}
							// The numeric license ID becomes a string, and both expiry dates are
							// turned into local date-times in the system default zone.
							return new LicenseCheckResult.Builder().setFloatingLicense(true)
									.setMessage(Translation.LicenseDialog_floating_license.translation()).setSuccess(true)
									.setLicenseId(lt.getLicenseID() + "").setRegisteredTo(registeredTo)
									.setExpireDate(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(),
											ZoneId.systemDefault()))
									.setMaintenanceExpireDate(LocalDateTime
											.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
									.build();
						} else {
							return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
						}
					}
				} else {
					return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
				}
			}
		}
	}

	/**
	 * Every failure carries the same floating license message and flag; the reason travels in the
	 * error, expired and retryable fields.
	 */
	private LicenseStatus buildResult(LocalizedMessage message, boolean expired, boolean temporarilyUnavailable) {
		return new LicenseCheckResult.Builder().setSuccess(false).setExpired(expired).setError(message)
				.setFloatingLicense(true).setRetryable(temporarilyUnavailable)
				.setMessage(Translation.LicenseDialog_floating_license.translation()).build();
	}

	/**
	 * Several statuses share a message: use count reached and all in use both mean all slots are
	 * occupied, client rejection and IP block both mean blocked, and the edition, ID and version
	 * mismatches share one text. Unlisted statuses fall back to the unknown error.
	 */
	private LocalizedMessage statusMessage(ValidationStatus status) {
		switch (status) {
		case LICENSE_VALID:
			return null;

		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;

		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;

		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Translation.LicenseDialog_you_are_blocked;

		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;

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
	 * Only the seat and server availability statuses count as temporary; buildResult turns them
	 * into a retryable result.
	 */
	private boolean isTemporarilyUnavailable(ValidationStatus status) {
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
