/*
 * Obtains and checks a floating license from a license server and reports the outcome as a
 * LicenseStatus to the listener given at construction. validateAndNotify picks the server address,
 * returns any seat held so far, asks the license4j validator for a fresh floating license and
 * turns the reply into a status through buildLicenseResult. That method also refills
 * grantedFeatures, which isFeatureGranted reads, so feature answers reflect the latest validation
 * only. The library calls back into this object, through run and onLicenseError, because the
 * validator is given this object as its timer handler.
 */
package com.solrirel.floatinglicense;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.license4.Messages.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.floatinglicense.ScheduleItem.ScheduleItemBuilder;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSettingException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {


	/**
	 * Receives each status pushed by validateAndNotify and run.
	 */
	private Consumer<LicenseStatus> listener;

	/**
	 * Refreshed on every validation, so a changed setting takes effect on the next check.
	 */
	private String licenseServer;
	/**
	 * Emptied and refilled by buildLicenseResult; holds only features from the latest valid,
	 * signature-checked license.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	//@formatter:off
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
	//@formatter:on

	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	

	public FloatingLicenseChecker(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}


	@Override
	public LicenseStatus checkLicense(boolean recheck) {
		// recheck becomes ignoreError, so a recheck that fails returns the error to the caller
		// without pushing it to the listener.
		return validateAndNotify(recheck);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}



	@Override
	public OperationResult releaseLicense() {
		// Always reports success; releasing when no license is held does nothing.
		releaseFloatingSeat();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String cause) {
		//retry on error
		validateAndNotify(false);
	}

	/**
	 * An explicit LICENSE_SERVER setting takes precedence over the server stored in the
	 * LicenseManager2 config.
	 */
	private LicenseStatus validateAndNotify(boolean ignoreError) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();
		}
		// Gives back the seat from the previous validation, if any, before requesting a new one.
		releaseFloatingSeat();
		// Passing this object as handler lets the library later call run and onLicenseError on it.
		License lic = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
		LicenseStatus licenseStatus = buildLicenseResult(lic);

		// A valid status is always pushed; an invalid one is pushed only when errors are not being
		// ignored.
		if (licenseStatus.isValid() || !ignoreError) {
			listener.accept(licenseStatus);
		}
		return licenseStatus;
	}
	
	
	
	@Override
	public void releaseSeat() {	
		releaseFloatingSeat();	
	}

	@Override
	public boolean isFeatureGranted(LicenseFeature feature) {
		// Runs before the lookup, so asking about any feature can end the process.
		exitIfBlocked();
		return grantedFeatures.contains(feature);
	}

	// terminates the application if any of these features has been granted
	private void exitIfBlocked() {
		try {
			// If any one of these four features was granted by the license, the application shuts
			// down.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
	        	} finally {
	        		// In finally, so the process exits even when Platform.exit throws and the
	        		// error has been reported.
	        		System.exit(0);
	        	}
			}
		} catch (LicenseException e) {}
	}

	@Override
	public void onFeatureChanged(LicenseFeature feature) {
	}

	@Override
	public String getCustomProperty(String key) {
		// Custom properties are not supported here; both accessors always throw.
		throw new LicenseArgumentException();
	}

	@Override
	public void setCustomProperty(String key, String value) throws LicenseSettingException {
		throw new LicenseArgumentException();
	}
	
	private void releaseFloatingSeat() {
		// getLicense is inherited; it is null until a validation has produced a license.
		License lic = getLicense();
		if (lic != null) {
			lic.releaseFloatingLicense();	
		}		
	}

	@Override
	public void run() {
		// Timer callback: rebuilds the status from the current license and always notifies, unlike
		// validateAndNotify.
		listener.accept(buildLicenseResult(this.getLicense()));
	}

	private LicenseStatus buildLicenseResult(License license) {
		// Cleared first, so an error result never leaves features from an earlier license in
		// place.
		grantedFeatures.clear();
		if (license == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		ValidationStatus ls = license.getValidationStatus();
		if (ls != ValidationStatus.LICENSE_VALID) {
			// The second flag is true only for LICENSE_EXPIRED; the third comes from isRetryable.
			return buildErrorResult(getErrorMessage(ls), ls == ValidationStatus.LICENSE_EXPIRED, isRetryable(ls));
		} else {
			LicenseText licText = license.getLicenseText();
			if (licText == null) {
				return buildErrorResult(getErrorMessage(ls), false, true);
			}

			String prodId = licText.getLicenseValidProductID();
			String prodVersion = licText.getLicenseValidProductVersion();

			// Only product "SOLRIREL" with version "3.0" or "4.0" gets past this check; any other
			// product or version yields the setup error.
			if (!PRODUCT_ID.equals(prodId) || !Set.of("3.0", "4.0").contains(prodVersion)) {
				return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
			} else {
				// A "3.0" license is recognised but rejected with the upgrade message; only "4.0"
				// continues.
				if ("3.0".equals(prodVersion)) {
					return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
				} else {
					// offline check for SIGNATURE
					String user = licText.getUserRegisteredTo();
					String signature = licText.getCustomSignedFeature("SIGNATURE");
					boolean verified = false;
					// A blank or missing SIGNATURE leaves verified false, which rejects the
					// license below.
					if (StringUtils.isNotBlank(signature)) {
						verified = LicenseSignatureVerifier.verifySignature(
						    new LicenseInfo(
								    licText.getUserEMail(),
								    user,
								    licText.getUserCountry(),
								    licText.getLicenseValidityPeriod(),
								    licText.getLicenseQuantity(),
								    licText.getLicenseHardwareID()
						    ).toBytes()
						, signature);
					}

					// Features are read only after the signature check passes, so grantedFeatures
					// stays empty for an unverified license.
					if (!verified) {
						return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
					}

					//retrieve features
					String featureString = licText.getCustomSignedFeature("FEATURES");
					if (StringUtils.isNotBlank(featureString)) {
						// Split on "|": a value of "MUDKKA|KLUDS" adds both features, and names
						// for which fromName returns null are dropped.
						Arrays.stream(featureString.split("\\|"))
							.map(LicenseFeature::fromName)
							.filter(Objects::nonNull)
							.forEach(grantedFeatures::add);
					}

					// Builds the valid status: the license ID becomes the location, the registered
					// user becomes the title, and the expiry and maintenance-expiry dates are
					// converted to the system time zone.
					return new ScheduleItemBuilder()
							.setLocked(true)
							.setReference(Translation.LicenseDialog_floating_license.translation())
							.setActive(true)
							.setLocation(licText.getLicenseID() + "")
							.setTitle(user)
							.setStartedAt(LocalDateTime.ofInstant(licText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
							.setUpdatedAt(LocalDateTime.ofInstant(licText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				            .build();
				}
			}
		}
	}

	/**
	 * Every error status is inactive and locked, with the message as level and the
	 * floating-license label as reference.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage level, boolean isArchived, boolean isDeleted) {
		return new ScheduleItemBuilder()
			.setActive(false)
            .setArchived(isArchived)
            .setLevel(level)
            .setLocked(true)
            .setDeleted(isDeleted)
            .setReference(Messages.Translation.LicenseDialog_floating_license.translation())
			.build();
	}
	
	/**
	 * Maps each validator status to a user message; statuses not listed fall back to the
	 * unknown-error message.
	 */
	private LocalizedMessage getErrorMessage(ValidationStatus validationStatus) {
		switch (validationStatus) {
			case LICENSE_VALID:
				return null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
				return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED:
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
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
			default:
				return Translation.LicenseDialog_unkown_error;
		}
	}

	/**
	 * Only use-time, use-count, server-unavailable and all-seats-in-use count as retryable; every
	 * other status does not.
	 */
	private boolean isRetryable(ValidationStatus validationStatus) {
		switch (validationStatus) {
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				return true;
			default:
				return false;
		}
	}
}
