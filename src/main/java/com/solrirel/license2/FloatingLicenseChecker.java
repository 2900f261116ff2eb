/*
 * Gets a floating license from a license server, checks it, and reports the outcome as a
 * LicenseStatus to a listener. validateLicense takes the server address from
 * ConfigKey.LICENSE_SERVER when that key is set, and otherwise from the application config. It
 * then releases any license it holds and asks LicenseValidator for a new one, passing itself as
 * the timer handler. evaluateLicense turns that license into a status and rebuilds the shared
 * features set, which hasFeature reads. Timeouts release the held license, and error callbacks
 * start a fresh validation.
 */
package com.solrirel.license2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.CustomValueException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.ui.app.ApplicationMain2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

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
 * Gets onTimeout and onLicenseError callbacks from the validator, and answers the application's
 * queries through InfoProvider.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements InfoProvider {
	/**
	 * Passed unchanged to LicenseValidator, together with productId and productVersion, on every
	 * validation.
	 */
	private String publicKey = ""
			+ "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
    
	private static final String productId = "SOLRIREL";
	
	/**
	 * Only 4.0 is sent to the validator, but evaluateLicense also accepts license text for 3.0 so
	 * that it can report that the server needs an upgrade.
	 */
	private static final String productVersion = "4.0";
	private Consumer<LicenseStatus> listener;
	private String licenseServer;
	/**
	 * Only evaluateLicense changes this set. It is cleared at the start of each evaluation and
	 * filled only after the signature check passes, so any failed check leaves it empty.
	 */
	private Set<LicenseFeature> features = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}

	@Override
	public LicenseStatus checkLicense(boolean idom) {
		return validateLicense(idom);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult releaseLicense() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String errorMessage) {
		// Errors trigger a full revalidation with idom false, so the listener hears the new result
		// even when it is invalid.
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean idom) {
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		} else {
			this.licenseServer = ApplicationMain2.getInstance().getConfig().getLicenseServer();
		}
		// Any license from an earlier check is given back before a new one is requested.
		releaseFloatingLicense();
		License license = LicenseValidator.validateFloatingLicenseText(publicKey, productId, null,
				productVersion, this.licenseServer, this);
		LicenseStatus result = evaluateLicense(license);
		// With idom true, only a valid result reaches the listener and a failed one is just
		// returned. With idom false, every result reaches the listener.
		if (result.isValid() || !idom)
			listener.accept(result);
		return result;
	}

	@Override
	public void onTimeout() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Each feature query runs the blocked-feature check first, so a license with a blocked
		// feature ends the process on the first query.
		exitIfBlocked();
		return features.contains(feature);
	}

	// Shuts the application down when the license carries any of these features.
	private void exitIfBlocked() {
		try {
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
					.stream().anyMatch(features::contains))
				try {
					Platform.exit();
				} catch (Throwable e) {			
					ErrorReporter.report(e);
				} finally {
					// Being in finally, System.exit(0) runs even when Platform.exit throws, after
					// that error has been reported.
					System.exit(0);
				}
		} catch(LicenseException ex) {}
	}

	@Override
	public void onStatusChange(LicenseFeature feature) {
		
	}

	@Override
	public String getCustomValue(String key) {
		// Custom values are not supported here, and both accessors always throw
		// LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void setCustomValue(String key, String value) throws CustomValueException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() {
		License license = getLicense();
		// The license is null before any license has been obtained, and then nothing is released.
		if (license != null)
			license.releaseFloatingLicense();
	}

	/**
	 * Evaluates the license already held instead of requesting a new one, and always notifies the
	 * listener.
	 */
	public void run() {
		License license = getLicense();
		LicenseStatus result = evaluateLicense(license);
		listener.accept(result);
	}

	private LicenseStatus evaluateLicense(License license) {
		features.clear();
		if (license == null)
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID)
			return buildResult(getStatusMessage(status),status == ValidationStatus.LICENSE_EXPIRED,isUsageLimitStatus(status));
		LicenseText text = license.getLicenseText();
		if (text == null)
			return buildResult(getStatusMessage(status),false,true);
		String licenseProduct = text.getLicenseValidProductID();
		String licenseVersion = text.getLicenseValidProductVersion();
		// Only product SOLRIREL at version 3.0 or 4.0 gets past here; any other product or version
		// is reported as a misconfigured server, and 3.0 is then asked to upgrade.
		if (!"SOLRIREL".equals(licenseProduct) || !Set.of("3.0","4.0").contains(licenseVersion))
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false, false);
		if ("3.0".equals(licenseVersion))
			return buildResult(Translation.LicenseDialog_license_server_needs_upgrade,false, false);
		String email = text.getUserRegisteredTo();
		String signature = text.getCustomSignedFeature("SIGNATURE");
		boolean licenseOK = false;
		// LicenseInfo.toBytes serialises user email, registered-to name, country, validity period,
		// quantity and hardware ID, and the signature must match those bytes. A blank or
		// non-matching signature is reported as a misconfigured server.
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo info = new LicenseInfo(text.getUserEMail(), email, text.getUserCountry(),
					text.getLicenseValidityPeriod(), text.getLicenseQuantity(), text.getLicenseHardwareID());
			licenseOK = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
		}
		if (!licenseOK)
			return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		String possibleFeatures = text.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(possibleFeatures)) {
			// FEATURES is pipe-separated, and names for which fromName returns null are dropped.
			// For example, "X|Y" with only X recognised adds one feature.
			Arrays.stream(possibleFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
					.forEach(features::add);
		}
		// renewedAt takes the license expiry date and expiresAt the maintenance expiry date, both
		// converted to local time in the system zone. companyName holds the license ID as text.
		return new LicenseStatusData.Builder().withSuspended(true)
				.withMessage(Translation.LicenseDialog_floating_license.translation()).withTrial(true)
				.withCompanyName(""+text.getLicenseID()).withCustomerName(email)
				.withRenewedAt(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.withExpiresAt(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * The first flag becomes perpetual and the second becomes revoked. Every result built here
	 * also has trial false and suspended true.
	 */
	private LicenseStatus buildResult(LocalizedMessage headerStatus, boolean revoked, boolean revoked2) {
		return new LicenseStatusData.Builder().withTrial(false).withPerpetual(revoked).withParent(headerStatus).withSuspended(true).withRevoked(revoked2)
				.withMessage(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage getStatusMessage(ValidationStatus status) {
		switch (status) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				return Translation.LicenseDialog_all_slots_occupied;
			case LICENSE_INVALID:
				return Translation.LicenseDialog_license_not_valid_yet;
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
			case LICENSE_MAINTENANCE_EXPIRED:
			case LICENSE_EXPIRED:
				// Both expiry statuses share one untranslated message. For LICENSE_EXPIRED,
				// evaluateLicense also sets the perpetual flag.
				return Translation.UNTRANSLATED("");
			case LICENSE_VALID:
				// evaluateLicense only passes LICENSE_VALID from its null-text branch, which is
				// why the header can be null there.
				return null;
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
	 * Returns true for an unavailable server and for the three slot or usage limits.
	 * evaluateLicense passes the result on as the revoked flag.
	 */
	private boolean isUsageLimitStatus(ValidationStatus status) {
		switch (status) {
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
				return true;
			default:
				return false;
		}
	}

}
