/*
 * Validates a floating license against a license server through license4j and reports the outcome
 * as a LicenseStatus to a callback supplied by the caller. validateLicense works out the server
 * address, releases any license already held and asks license4j to validate. It passes this object
 * as the check handler, so later checks arrive through run. Both paths go through buildResult,
 * which empties the shared enabledFeatures set and refills it only when the license is valid,
 * matches the product id and version 4.0, and carries a verified signature. isApplicable reads
 * that set, but first shuts the application down if certain features are present.
 */
package com.solrirel.cbsem.algorithm;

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
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.SettingsException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.LicenseArgumentException;

final class ApplicationMain3 extends FloatingLicenseCheckTimerHandler implements SettingsHost {

    /**
     * Key text handed to license4j's floating license validation together with the product id and
     * version on every validateLicense call.
     */
    private String publicKey = ""
        + "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
        + "b5fa7f8c7909f0203010001\n" + "";

	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";
	/**
	 * Receives every status built by run, and the status from validateLicense when it is valid or
	 * the call is not quiet.
	 */
	private Consumer<LicenseStatus> licenseCallback;
    /**
     * Server address used by the most recent validateLicense call.
     */
    private String licenseServer;
    /**
     * Features granted by the last status built. Every buildResult empties it first, so any failed
     * check leaves no feature enabled until a later valid check refills it.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public ApplicationMain3(Consumer<LicenseStatus> licenseCallback) {
        this.licenseCallback = licenseCallback;
    }

    @Override
    public LicenseStatus loadModel(boolean quiet) {
        // With quiet set to true, a failing status is returned but not sent to the callback.
        return validateLicense(quiet);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public OperationResult getServer() {
        // Release the license
        releaseLicense();
        // The only work here is releasing the held floating license, and the result always reports
        // success with no payload.
        return new OperationResult(true, null);
    }

    @Override
    public void showMessage(String message) {
        // The message argument is not used. The call runs a non-quiet validation, so the callback
        // always receives the outcome.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean quiet) {
        // A value set through the config key takes precedence over the server stored in the
        // license manager's settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }

        // Release the license
        releaseLicense();

        // The slot from any earlier validation is released just above, before a new one is
        // requested. The edition argument is null, and this object is passed as the timer handler,
        // so the periodic floating checks call back into run on this instance.
        LicenseStatus status = buildResult(
                LicenseValidator.validateFloatingLicenseText(publicKey,
                productId,
                null,
                productVersion,
                licenseServer,
                this));
        // Valid statuses are always delivered, but failures only when not quiet. For example,
        // loadModel(true) with the server unavailable returns the failure without notifying the
        // callback.
        if (status.isValid() || !quiet) {
            this.licenseCallback.accept(status);
        }
        return status;
    }

    @Override
    public void refresh() {
        releaseLicense();
    }

    @Override
    public boolean isApplicable(LicenseFeature feature) {
        // The shutdown check runs before every feature lookup, so a listed feature ends the
        // application the first time any feature is queried.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }
    
    private void exitIfBlocked() {
    	// Any one of the four listed features is enough to trigger the shutdown, and the check
    	// reads the set filled by the last buildResult.
    	try {
    		// Shut the application down if the license carries any of these features
    		if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
    			.anyMatch(enabledFeatures::contains)) {
				try {
					// Platform.exit is tried first so JavaFX can close. Anything it throws is
					// reported, and the finally block still ends the JVM with status 0.
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
    	} catch (LicenseException err) {
    		
    	}
	}

	@Override
	public void applySettings(LicenseFeature feature) {
	}



	@Override
	public String translate(String key) {
		// Every translation request throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void setProperty(String key, String value) throws SettingsException {
		// Every property write throws in the same way.
		throw new LicenseArgumentException();
	}
	private void releaseLicense() {
        // A null license means nothing is held, so there is nothing to release.
        License license = this.getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Rebuilds the status from the current license and sends it to the callback whether or not
        // it is valid, which also refreshes enabledFeatures.
        licenseCallback.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(com.license4j.License license) {
    	// The set is cleared before any check, so every early error return leaves no features
    	// enabled.
    	this.enabledFeatures.clear();
        if (license == null) {
            // A null license is reported as a server setup problem.
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the blocked flag. The removed flag is set for the slot,
            // use-time and server-unavailable statuses that isTransientFailure treats as
            // temporary.
            return buildErrorResult(getStatusMessage(validationStatus), validationStatus== ValidationStatus.LICENSE_EXPIRED, isTransientFailure(validationStatus));
        }
        com.license4j.LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID at this point, so getStatusMessage yields null and the
            // error carries no message, with the removed flag set.
            return buildErrorResult(getStatusMessage(validationStatus), false, true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // Only the product id constant with version 3.0 or 4.0 gets past this check. For example,
        // version 5.0 or any other product id is reported as a setup problem.
        if (!productId.equals(licenseValidProductID)
                || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(licenseValidProductVersion)) {
            // A 3.0 license is recognised but rejected with an upgrade message.
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        // If the SIGNATURE feature is blank or absent, signatureValid stays false and the license
        // fails as a setup problem.
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        if (StringUtils.isNotBlank(customSignedFeature)) {
            // The verified bytes come from the email, registered name, country, validity period,
            // quantity and hardware id, in this order, so any change to these fields breaks
            // verification.
            LicenseInfo licenseInfo = new LicenseInfo(
                    licenseText.getUserEMail(),
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());
            signatureValid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), customSignedFeature);
        }
        if (!signatureValid) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        
        String featuresValue = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresValue)) {
			// FEATURES is a list separated by the pipe character. For "A|B|C", each name goes
			// through LicenseFeature.fromName, and any null result is dropped before the rest are
			// added.
			Arrays.stream(featuresValue.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(this.enabledFeatures::add);
        }
        // The success record is enabled, uses the license id as label and the registered user as
        // name, and converts the expiry and maintenance expiry dates to local date-times in the
        // system default zone.
        return new TaskRecord.Builder()
                .setArchived(true)
                .setId(Translation.LicenseDialog_floating_license.translation())
                .setEnabled(true)
                .setLabel(licenseText.getLicenseID() + "")
                .setName(userRegisteredTo)
                .setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }
    /**
     * Error records are disabled. Blocked maps to the locked flag, removed maps to the deleted
     * flag, and the message becomes the status.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean blocked, boolean removed) {
        return new TaskRecord.Builder()
                .setEnabled(false)
                .setLocked(blocked)
                .setStatus(message)
                .setArchived(true)
                .setDeleted(removed)
                .setId(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * LICENSE_VALID gives null, both expiry statuses give an untranslated message, and any status
     * not listed gets the unknown-error message.
     */
    private LocalizedMessage getStatusMessage(ValidationStatus validationStatus) {
        LocalizedMessage validationError = null;
        switch (validationStatus) {
            case LICENSE_VALID:
                validationError = null;
                break;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                validationError = Translation.LicenseDialog_all_slots_occupied;
                break;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                validationError = Translation.LicenseDialog_allowed_use_time_limit_is_reached;
                break;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                validationError = Translation.LicenseDialog_you_are_blocked;
                break;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                validationError = Translation.LicenseDialog_all_slots_occupied;
                break;
            case FLOATING_LICENSE_NOT_FOUND:
                validationError = Translation.LicenseDialog_license_server_not_set_up_correctly;
                break;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                validationError = Translation.LicenseDialog_license_server_is_not_available;
                break;
            case INCORRECT_SYSTEM_TIME:
                validationError = Translation.LicenseDialog_please_check_your_system_date_and_time;
                break;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                validationError = Translation.UNTRANSLATED("");
                break;
            case LICENSE_INVALID:
                validationError = Translation.LicenseDialog_license_not_valid_yet;
                break;
            case MISMATCH_HARDWARE_ID:
                validationError = Translation.LicenseDialog_license_was_issued_for_another_computer;
                break;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                validationError = Translation.LicenseDialog_license_was_issued_for_another_software_version;
                break;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                validationError = Translation.LicenseDialog_license_validation_is_disabled;
                break;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                validationError = Translation.LicenseDialog_you_are_blocked;
                break;
            default:
                validationError = Translation.LicenseDialog_unkown_error;
                break;
        }
        return validationError;
    }

    /**
     * Returns true only for the use-count, use-time, all-in-use and server-unavailable statuses,
     * and buildResult passes this on as the removed flag. Every other status, including unlisted
     * ones, gives false.
     */
    private boolean isTransientFailure(ValidationStatus validationStatus) {
        switch (validationStatus) {
            case LICENSE_VALID:
                return false;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return false;
            case FLOATING_LICENSE_NOT_FOUND:
                return false;
            case INCORRECT_SYSTEM_TIME:
                return false;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return false;
            case LICENSE_INVALID:
                return false;
            case MISMATCH_HARDWARE_ID:
                return false;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return false;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return false;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return false;
            default:
                return false;
        }
    }
}
