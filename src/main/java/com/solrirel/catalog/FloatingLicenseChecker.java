/*
 * Checks a floating license held on a license server and turns the outcome into a LicenseStatus
 * that is handed to a callback. validateLicense picks the server address, releases any held seat,
 * asks LicenseValidator to validate, and builds the status through buildResultFromLicense. run
 * rebuilds the status from the license already held, without validating again. Each build clears
 * and refills the shared enabledFeatures set, which isFeatureGranted and terminateIfBlocked read,
 * so feature answers always reflect the latest build. Failures are mapped to a localized message
 * plus expired and retryable flags.
 */
package com.solrirel.catalog;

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
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValidationException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.preferences.PreferencesManager;

/**
 * The instance passes itself to LicenseValidator as the handler argument of
 * validateFloatingLicenseText, and getLicense comes from the FloatingLicenseCheckTimerHandler
 * superclass.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements ClassAnchor {

    /**
     * Passed unchanged as the first argument of validateFloatingLicenseText; the pieces are joined
     * with newline characters.
     */
    private String publicKeyHex = "30820122300d06092a864886f70d01010105000382010f00303032301006" + '\n' +
            "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0" + '\n' +
            "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G" + '\n' +
            "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb" + '\n' +
            "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7" + '\n' +
            "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f" + '\n' +
            "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d" + '\n' +
            "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf" + '\n' +
            "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095" + '\n' +
            "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10" + '\n' +
            "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810" + '\n' +
            "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a" + '\n' +
            "b5fa7f8c7909f0203010001" + '\n';

    /**
     * Both constants go to the validator, and PRODUCT_ID is checked again against the product ID
     * inside the returned license text.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status built by run, and the statuses from validateLicense unless they are
     * silent failures.
     */
    private Consumer<LicenseStatus> licenseCallback;
    /**
     * Holds the address chosen by the most recent validateLicense call.
     */
    private String licenseServer;
    /**
     * Emptied at the start of every build, so any failed build leaves no feature granted.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> licenseCallback) {
        this.licenseCallback = licenseCallback;
    }

    @Override
    public LicenseStatus checkLicense(boolean silent) {
        return validateLicense(silent);
    }

    @Override
    public boolean isFloatingEnabled() {
        return true;
    }

    /**
     * Always reports success with a null second argument after releasing, whether or not a seat
     * was held.
     */
    @Override
    public OperationResult releaseAndGetStatus() {
        releaseFloatingSeat();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerError(String s) {
        // Validates non-silently, so the callback hears the new status even when it is a failure.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean silent) {
        // A configured LICENSE_SERVER key takes precedence over the address stored in the user
        // preferences.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = PreferencesManager.getInstance()
                    .getLicensePreferences()
                    .getLicenseServer();
        }
        // Gives back any seat from an earlier validation before a new one is requested.
        releaseFloatingSeat();
        LicenseStatus status = buildResultFromLicense(LicenseValidator.validateFloatingLicenseText(publicKeyHex, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // silent suppresses only failures: with silent true and an invalid status the callback is
        // skipped but the status is still returned, while a valid status is always delivered.
        if (status.isValid() || !silent) {
            licenseCallback.accept(status);
        }
        return status;
    }

    @Override
    public void releaseSeat() {
        releaseFloatingSeat();
    }

    @Override
    public boolean isFeatureGranted(LicenseFeature licenseFeature) {
        // Every feature query first runs the blocking check, so this call may end the process
        // instead of returning.
        terminateIfBlocked();
        return enabledFeatures.contains(licenseFeature);
    }

    // Licenses carrying any of these features shut the application down.
    private void terminateIfBlocked() {
        try {
            var enabledKicks = List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS
            );
            // One of the four listed features in the current set is enough to trigger shutdown.
            boolean matched = enabledKicks.stream().anyMatch(enabledFeatures::contains);
            if (!matched) {
                return;
            }
            try {
                // Platform.exit stops the JavaFX runtime; a failure there is reported, and the
                // finally block still calls System.exit(0) in either case.
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                System.exit(0);
            }
        } catch (LicenseException ex) {
        }
    }

    @Override
    public void onFeatureRemoved(LicenseFeature feature) {
    }

    @Override
    public String unsupportedLookup(String key) {
        // Lookups and stores are not supported here, and both always throw
        // LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    @Override
    public void unsupportedStore(String key, String value) throws LicenseValidationException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingSeat() {
        // A null license means no seat is held, so nothing is released.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Rebuilds the status from the license already held and rebuilds enabledFeatures, always
        // delivering the result to the callback.
        licenseCallback.accept(buildResultFromLicense(getLicense()));
    }

    private LicenseStatus buildResultFromLicense(License license) {
        // Cleared before any early return, so every error path below leaves no features enabled.
        enabledFeatures.clear();
        if (license == null) {
            // No license at all is reported as a setup problem that is neither expired nor
            // retryable.
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // The expired flag is set only for LICENSE_EXPIRED, not for
            // LICENSE_MAINTENANCE_EXPIRED; the retryable flag comes from isRetryableStatus.
            return buildErrorResult(toErrorMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID on this path, so toErrorMessage returns null and the
            // error carries no message but is marked retryable.
            return buildErrorResult(toErrorMessage(validationStatus), false, true);
        }
        String productID = licenseText.getLicenseValidProductID();
        String licenseVersion = licenseText.getLicenseValidProductVersion();
        // Only SOLRIREL licenses for 3.0 or 4.0 pass; 3.0 gets the upgrade message, anything else
        // the setup error.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(licenseVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        } else if ("3.0".equals(licenseVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String registeredTo = licenseText.getUserRegisteredTo();
        // A blank signature leaves valid false, so the license is rejected without any
        // verification attempt.
        String signatureBase64 = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean valid = false;
        if (StringUtils.isNotBlank(signatureBase64)) {
            // The six fields are read in this order to build the bytes that the signature is
            // checked against; any change to the fields or their order changes those bytes.
            LicenseInfo info = new LicenseInfo(
                    licenseText.getUserEMail(),
                    registeredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()
            );
            byte[] data = info.toBytes();
            valid = LicenseSignatureVerifier.verifySignature(data, signatureBase64);
        }
        if (!valid) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String customFeatures = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(customFeatures)) {
            // The list is split on a literal pipe, so "A|B|A" yields three names; entries that
            // fromName maps to null are dropped and duplicates collapse in the set.
            Arrays.stream(customFeatures.split("\\|"))
                .map(LicenseFeature::fromName)
                .filter(Objects::nonNull)
                .forEach(enabledFeatures::add);

        }

        // The success item is enabled and pinned; the license ID is turned into text by
        // concatenation, the expiry date goes to withDeletedAt and the maintenance expiry to
        // withUpdatedAt, both converted in the system default time zone.
        return new CatalogItem.Builder()
                .withPinned(true)
                .withTitle(Translation.LicenseDialog_floating_license.translation())
                .withEnabled(true)
                .withDescription(licenseText.getLicenseID() + "")
                .withSubtitle(registeredTo)
                .withDeletedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();

    }

    /**
     * Every error item is disabled and pinned; the expired argument goes to withLocked and the
     * retryable argument to withExpired.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage error, boolean expired, boolean isRetryable) {
        return new CatalogItem.Builder()
                .withEnabled(false)
                .withLocked(expired)
                .withStatus(error)
                .withPinned(true)
                .withExpired(isRetryable)
                .withTitle(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Both seat-exhaustion statuses share one message, the two expiry statuses return an
     * untranslated message, and any status not listed falls to the unknown-error message.
     */
    private LocalizedMessage toErrorMessage(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID: {
                return null;
            }
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: {
                return Translation.LicenseDialog_all_slots_occupied;
            }
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: {
                return Translation.LicenseDialog_all_slots_occupied;
            }
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: {
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            }
            case INCORRECT_SYSTEM_TIME: {
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            }
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED: {
                return Translation.UNTRANSLATED("");
            }
            case VALIDATION_REJECTED_FEATURE_DISABLED: {
                return Translation.LicenseDialog_license_validation_is_disabled;
            }
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
            case FLOATING_LICENSE_CLIENT_REJECTED: {
                return Translation.LicenseDialog_you_are_blocked;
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
            case FLOATING_LICENSE_NOT_FOUND: {
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            }
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: {
                return Translation.LicenseDialog_license_server_is_not_available;
            }
            default: {
                return Translation.LicenseDialog_unkown_error;
            }
        }
    }

    /**
     * Only the use-count, use-time, all-in-use and server-unavailable statuses count as retryable;
     * every other status returns false.
     */
    private boolean isRetryableStatus(ValidationStatus status) {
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
