/*
 * Validates a floating license with the license4j library against a license server and turns the
 * outcome into a LicenseStatus for a consumer. validateLicense picks the server address, returns
 * any held slot, validates the license text and hands the result to evaluateLicense.
 * evaluateLicense clears and refills the shared activeFeatures set, so hasFeature reflects only
 * the latest evaluation. A failure yields an inactive status with a translated message and
 * locked/deleted flags. Success yields an active status with holder, license ID and expiry dates.
 */
package com.solrirel.catalog.item;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.LicenseArgumentException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseWriteException;
import com.solrirel.license.error.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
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
 * Validates a floating license against a license server
 * and notifies a consumer of the result.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements ChartGroup {

	// public key used to verify floating license text
    private String publicKeyData =  "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
    
    /**
     * Product ID sent to the server and also required to match the ID inside the returned license
     * text.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Version requested from the server; evaluateLicense accepts "3.0" or "4.0" in the license
     * text but reports "3.0" as needing a server upgrade.
     */
    private static final String PRODUCT_VERSION = "4.0";
    
    private Consumer<LicenseStatus> resultListener;
    private String licenseServer;
    /**
     * Filled only from the signed FEATURES entry of a fully valid license; emptied at the start of
     * every evaluation, so any failed check leaves no features active.
     */
    private Set<LicenseFeature> activeFeatures = new HashSet<LicenseFeature>();
    
	/**
	 * ctor
	 * @param resultListener listener to receive the returned result
	 */
	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus validate(boolean suppressUserInteraction) {
		// suppressUserInteraction only decides whether an invalid status is passed to the
		// listener; the status is returned either way.
		return validateLicense(suppressUserInteraction);
	}

	@Override
	public boolean isFloatingAllowed() {
		return true;
	}

	@Override
	public OperationResult release() {
        
        releaseFloatingLicense();
        // Reports success with no message whether or not a license was actually held.
        return new OperationResult(true, null);
	}
    
    @Override
    public void onValidationFailed(String errorMessage) {
        // Revalidates with interaction not suppressed, so the listener hears the new status even
        // when it is invalid.
        validateLicense(false);
    }
    
    private LicenseStatus validateLicense(boolean suppressUserInteraction) {
        
        // A configured server address takes precedence over the one stored in the license manager
        // settings.
        if(ConfigKey.LICENSE_SERVER.isSet())
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        
        // Returns any slot held from an earlier validation before a new one is requested.
        releaseFloatingLicense();
        // Passes this checker as the timer handler for the validated floating license.
        License result = LicenseValidator.validateFloatingLicenseText(publicKeyData,
                PRODUCT_ID,
                null,
                PRODUCT_VERSION,
                licenseServer,
                this);
        LicenseStatus status = evaluateLicense(result);

        // an invalid result is only reported when user interaction is not suppressed
        if (status.isValid() || !suppressUserInteraction) {
            // Example: with suppressUserInteraction true and the server unreachable, the status is
            // invalid, so the listener is skipped but the caller still gets the status.
            resultListener.accept(status);
        }

        return status;
    }
    
    @Override
    public void releaseSlot() {
        releaseFloatingLicense();
    }
    
    @Override
    public boolean hasFeature(LicenseFeature feature) {
    	// Runs before every feature lookup, so a lookup can end the process instead of returning.
    	exitIfBlocked();
        return activeFeatures.contains(feature);
    }
	
	// terminates the application when one of these features is granted
	private void exitIfBlocked() {
		try {
			// Only these four features trigger termination; any one of them in activeFeatures is
			// enough.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(activeFeatures::contains)) {
			    try {
			        Platform.exit();
			    } catch (Throwable t) {
			    	ErrorReporter.report(t);
			    } finally {
			    	// In finally, so the process exits with code 0 even when Platform.exit throws
			    	// and the error has been reported.
			    	System.exit(0);
			    }
			}
		} catch (LicenseCheckException e) {
		}
	}

	@Override
	public void onFeatureRejected(LicenseFeature feature) {
		
	}
	
	@Override
	public String readValue(String key) {
		// No key-value storage is supported; every read throws.
		throw new LicenseArgumentException();
	}

	@Override
	public void writeValue(String key, String value) throws LicenseWriteException {
		// Every write throws as well, before any value is stored.
		throw new LicenseArgumentException();
	}
	
	private void releaseFloatingLicense() {
		// Null until a validation has produced a license, in which case nothing is released.
		License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
	}

	public void run() {
		// Unlike validateLicense, always notifies the listener, whether or not the current license
		// is valid.
		resultListener.accept(evaluateLicense(getLicense()));
	}

	private LicenseStatus evaluateLicense(License floatingLicense) {
        activeFeatures.clear();

        // No license object at all is reported as a server setup problem, neither locked nor
        // deleted.
        if (floatingLicense == null) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = floatingLicense.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // locked is set only for LICENSE_EXPIRED and deleted comes from isRetryable; example:
            // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the "server is not available" message,
            // locked false, deleted true.
            return buildResult(toMessageKey(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
        }

        LicenseText licenseText = floatingLicense.getLicenseText();
        if (licenseText == null) {
            // Status is LICENSE_VALID here, so toMessageKey returns null and the result carries no
            // message, with deleted true.
            return buildResult(toMessageKey(validationStatus), false, true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

        // Example: a license text with version "5.0", or another product ID, is rejected as a
        // setup problem before the signature is checked.
        if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(licenseValidProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String licenseHolder = licenseText.getUserRegisteredTo();

        // check signature that validates the other values in the license
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        // A blank or missing signature leaves signatureValid false and the license is rejected;
        // the signed data covers e-mail, holder, country, validity period, quantity and hardware
        // ID.
        if (StringUtils.isNotBlank(signature)) {
            LicenseInfo info = new LicenseInfo(
                licenseText.getUserEMail(),
                licenseHolder,
                licenseText.getUserCountry(),
                licenseText.getLicenseValidityPeriod(),
                licenseText.getLicenseQuantity(),
                licenseText.getLicenseHardwareID());
            signatureValid = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
        }
        if (!signatureValid) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        final String features = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            // Feature names are separated by "|"; names for which fromName returns null are
            // dropped, so only recognised features are added.
            final String[] featureNames = features.split("\\|");
            Arrays.stream(featureNames)
                  .map(LicenseFeature::fromName)
                  .filter(Objects::nonNull)
                  .forEach(activeFeatures::add);
        }

        // Active status: category is the license ID as text, title is the holder, expiresAt is the
        // license expiry and updatedAt the maintenance expiry, both converted in the system
        // default time zone.
        return new ItemRecord.Builder()
                .setArchived(true)
                .setKey(Translation.LicenseDialog_floating_license.translation())
                .setActive(true)
                .setCategory("" + licenseText.getLicenseID())
                .setTitle(licenseHolder)
                .setExpiresAt(LocalDateTime.ofInstant(
                        licenseText.getLicenseExpireDate().toInstant(),
                        ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(
                        licenseText.getLicenseMaintenanceExpireDate().toInstant(),
                        ZoneId.systemDefault()))
                 .build();
    }

    /**
     * Builds the failure status: always inactive and archived, with the given message and the
     * caller's locked and deleted flags.
     */
    private LicenseStatus buildResult(LocalizedMessage key, boolean locked, boolean deleted) {
        return new ItemRecord.Builder()
                .setActive(false)
                .setLocked(locked)
                .setMessage(key)
                .setArchived(true)
                .setDeleted(deleted)
                .setKey(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * LICENSE_VALID maps to null, both expiry statuses map to an empty untranslated message, and
     * any status not listed maps to the unknown-error message.
     */
    private LocalizedMessage toMessageKey(ValidationStatus status) {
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
     * Only use-count, use-time, all-in-use and server-unavailable statuses count as retryable;
     * evaluateLicense passes this as the deleted flag.
     */
    private boolean isRetryable(ValidationStatus status) {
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
