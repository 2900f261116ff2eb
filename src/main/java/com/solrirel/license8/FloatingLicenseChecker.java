/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is both returned and passed to a callback. checkLicense picks the server address, releases
 * any held license, validates the embedded license text and hands the result to buildResult, which
 * checks the product ID, the version, a custom signature and the feature list. The granted
 * features are kept in a set that buildResult rebuilds on every check, and hasFeature reads that
 * set. The library's timer handler calls back into onError, onRelease and run, so the same status
 * path also runs outside explicit checks.
 */
package com.solrirel.license8;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.InvalidSettingException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.license8.ExportSettings.ExportSettingsBuilder;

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

import static com.solrirel.license4.Messages.LicenseDialog_all_slots_occupied;
import static com.solrirel.license4.Messages.LicenseDialog_allowed_use_time_limit_is_reached;
import static com.solrirel.license4.Messages.LicenseDialog_floating_license;
import static com.solrirel.license4.Messages.LicenseDialog_license_not_valid_yet;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_is_not_available;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_needs_upgrade;
import static com.solrirel.license4.Messages.LicenseDialog_license_server_not_set_up_correctly;
import static com.solrirel.license4.Messages.LicenseDialog_license_validation_is_disabled;
import static com.solrirel.license4.Messages.LicenseDialog_license_was_issued_for_another_computer;
import static com.solrirel.license4.Messages.LicenseDialog_license_was_issued_for_another_software_version;
import static com.solrirel.license4.Messages.LicenseDialog_please_check_your_system_date_and_time;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.LicenseDialog_you_are_blocked;
import static com.solrirel.license4.Messages.UNTRANSLATED;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements InfoProvider {
	
	/**
	 * Passed unchanged as the license text to validateFloatingLicenseText on every check.
	 */
	private String licenseStr = "30820122300d06092a864886f70d01010105000382010f00" +
			"303032301006\n" +
			"072a8648ce3d02002EC311215SHA512withECDSA106052b" +
			"81040006031e0\n" +
			"00435bcc110a7aff1a63d77529650798818cf2cee7993" +
			"91db85ac6bf302G\n" +
			"82010a028201010094336221f436c02be9a42c4e3b33b5" +
			"a8fa2ef210e5fb\n" +
			"4ab51fb8e74a5eeea5351c3146bfaac2794407314db09" +
			"9add61ffe30b5c7\n" +
			"0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e" +
			"309a96ce5c51411f\n" +
			"91bf2501e95b10e5fc6803RSA4204813SHA512withRS" +
			"A3393d7af7d60c7d\n" +
			"05e18e8196e44c8b9051920750939a8b114b51cbffb88" +
			"217f415da2f20cf\n" +
			"84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfb" +
			"a1ac5b39eb9e095\n" +
			"fecee4c391f04eb27c6e5181b32748b614a7f373176e7" +
			"af2c3f660f0ee10\n" +
			"b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e687" +
			"8fe4976cdec1810\n" +
			"53006cc34d6d23af0c9540dea684ce7f32a16c22eb544" +
			"3153261e777bb7a\n" +
			"b5fa7f8c7909f0203010001\n";
	
	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";	

	private Consumer<LicenseStatus> resultCallback;
	private String licenseServer;
	/**
	 * Emptied at the start of each buildResult, so it holds only the features of the latest
	 * successful check.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();
	
	public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus fetchLicenseStatus(boolean force) {
		return checkLicense(force);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public OperationResult release() {
		releaseLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onError(String error) {
		checkLicense(false);
	}

	private LicenseStatus checkLicense(boolean force) {
		LicenseStatus result;
		// A value set under the LICENSE_SERVER config key takes precedence over the server stored
		// in the license manager settings.
		if (ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
		// Frees any license held from an earlier check before requesting a new one.
		releaseLicense();
		License license = LicenseValidator.validateFloatingLicenseText(
				licenseStr, 
				PRODUCT_ID, 
				null, 
				PRODUCT_VERSION, 
				licenseServer, 
				this);
		result = buildResult(license);
		// A forced check reports only a valid result to the callback; for example, force=true with
		// an unavailable server returns the error status to the caller alone.
		if (result.isValid() || !force) {
			resultCallback.accept(result);
		}
		return result;
	}

	@Override
	public void onRelease() {
		releaseLicense();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
	    // May end the process before the lookup runs, as exitIfBlocked shows.
	    exitIfBlocked();
		return grantedFeatures.contains(feature);
	}

	private void exitIfBlocked() {
	    try {
            // If any of these four features was granted by the last check, the JavaFX platform is
            // asked to exit, and the JVM is then terminated with status 0 in the finally block,
            // even if Platform.exit throws.
            if (List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }	        
	    } catch (LicenseException e1) {
	    }
    }

	@Override
	public void onFeatureRemoved(LicenseFeature feature) {
	}

	@Override
	public String readValue(String path) {
		// Always throws, whatever path is given.
		throw new LicenseArgumentException();
	}
	
	@Override
	public void writeValue(String path, String value) throws InvalidSettingException {
		// Always throws, so no value can be written through this provider.
		throw new LicenseArgumentException();
	}

	private void releaseLicense() {
		// getLicense returns the license held by the inherited timer handler, which is null before
		// any successful validation.
		License license = getLicense();
		if (license != null)
		    license.releaseFloatingLicense();
	}

	public void run() {
		// Reports the status of the license already held without validating it again.
		License license = getLicense();
		resultCallback.accept(buildResult(license));
	}
	
	private LicenseStatus buildResult(License license) {
		// Cleared first so that every error return below leaves no features granted.
		grantedFeatures.clear();
		if (license == null) {
			return buildErrorResult(
				LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();
		// The expired flag is set only for LICENSE_EXPIRED, not for LICENSE_MAINTENANCE_EXPIRED,
		// and the retry flag comes from isRetryableStatus.
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildErrorResult(toErrorMessage(status), 
				status == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(status));
		}
		
		final LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			return buildErrorResult(toErrorMessage(status), false, true);
		}
		String productId = licenseText.getLicenseValidProductID();
		String productVMajor = licenseText.getLicenseValidProductVersion();
		// Only product ID SOLRIREL with version 3.0 or 4.0 passes; for example, 5.0 is reported as
		// a server setup error, and 3.0 continues to the next check.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVMajor)) {
			return buildErrorResult(
					LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		// A 3.0 license is recognised but rejected with a message that the server needs an
		// upgrade.
		if ("3.0".equals(productVMajor)) {
			return buildErrorResult(
					LicenseDialog_license_server_needs_upgrade, false, false);
		}
        final String registeredTo = licenseText.getUserRegisteredTo();
        boolean verified = false;
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        // A blank or missing SIGNATURE feature leaves verified false, so the license is rejected
        // as a setup error.
        if (StringUtils.isNotBlank(signature)) {                        
            // The signature covers the email, registered owner, country, validity period, quantity
            // and hardware ID, so a change to any of these fails verification.
            verified = LicenseSignatureVerifier.verifySignature(
                    new LicenseInfo(
                       licenseText.getUserEMail(),
                       registeredTo,
                       licenseText.getUserCountry(),
                       licenseText.getLicenseValidityPeriod(),
                       licenseText.getLicenseQuantity(),
                       licenseText.getLicenseHardwareID()
                    ).toBytes(), 
                    signature
            );                        
        }
        if (!verified) {
            return buildErrorResult(
            	LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
		String featureStr = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featureStr)) {
			// The FEATURES value is split on the pipe character; for example, "A|B" yields A and
			// B, and names that LicenseFeature.fromName maps to null are dropped.
			Arrays.stream(featureStr.split("\\|"))
				.map(LicenseFeature::fromName)
				.filter(Objects::nonNull)
				.forEach(grantedFeatures::add);
		}
		return new ExportSettingsBuilder()
				.setAutoFit(true)
				.setName(LicenseDialog_floating_license.translation())
				.setShowHeader(true)
				.setFooter(licenseText.getLicenseID() + "")
				.setRegisteredTo(registeredTo)
				.setCreatedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setEndTime(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Builds a status with no header, whose title flag follows licenseExpired and whose compact
	 * flag is set from the caller's retry flag.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage msg, boolean licenseExpired, boolean compact) {
		return new ExportSettingsBuilder()
				.setShowHeader(false)
				.setShowTitle(licenseExpired)
				.setParent(msg)
				.setAutoFit(true)
				.setCompact(compact)
				.setName(LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toErrorMessage(ValidationStatus status) {
		// Maps each validation status to a dialog message; for example, both the use-count and
		// all-in-use statuses show the all-slots-occupied text.
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_FOUND:
			return LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return LicenseDialog_please_check_your_system_date_and_time;

		// Both expiry statuses map to an untranslated message instead of a dialog text.
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return UNTRANSLATED("");
		case LICENSE_INVALID:
			return LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return LicenseDialog_license_validation_is_disabled;
		case LICENSE_VALID:
			return null;
		// Any status not listed above falls back to the unknown-error message.
		default:
			return LicenseDialog_unkown_error;
		}
	}

	private boolean isRetryableStatus(ValidationStatus status) {
		// Returns true only for the use-limit, all-in-use and server-unavailable statuses.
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
