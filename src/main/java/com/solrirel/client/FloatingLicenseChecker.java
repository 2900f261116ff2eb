/*
 * Validates a floating license against a license server and turns the license4j outcome into a
 * `LicenseStatus` that is pushed to a listener. `checkLicense` and `onConnectionFailure` lead to
 * `validateLicense`, which picks the server address, releases any held license and asks
 * `LicenseValidator` for a floating license, passing this object as the handler. `resultFor` then
 * checks the status, product, version and custom signature, and fills `enabledFeatures`.
 * `isFeatureEnabled` reads that set. `run` reports the currently held license again.
 */
package com.solrirel.client;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.impl.LicenseVerifier;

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

import static com.solrirel.license4.Messages.*;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseChecker {

    /**
     * Verification key handed to `validateFloatingLicenseText` on each validation.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
    /**
     * Sent to the server and also required to equal the license's product ID in `resultFor`.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Version requested from the server; `resultFor` still accepts licenses for "3.0" or "4.0" and
     * rejects "3.0" afterwards with an upgrade message.
     */
    private static final String PRODUCT_VERSION = "4.0";
    private Consumer<com.solrirel.license.LicenseStatus> resultListener;
    private String licenseServerAddress;
    /**
     * Shared by `resultFor`, which clears and refills it, and by `isFeatureEnabled`, which reads
     * it; it is filled only for a valid license whose signature checks out.
     */
    private Set<com.solrirel.license.LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<com.solrirel.license.LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public com.solrirel.license.LicenseStatus checkLicense(boolean silent) {
        return validateLicense(silent);
    }

    @Override
    public boolean supportsFloatingLicense() {
        return true;
    }

    @Override
    public com.solrirel.api.server.OperationResult releaseLicenseAndGetRow() {
        releaseHeldLicense();
        // Reports success whether or not a license was actually held.
        return new com.solrirel.api.server.OperationResult(true, null);
    }

    @Override
    public void onConnectionFailure(String reason) {
        // Revalidates non-silently, so the listener always hears the outcome of the retry.
        validateLicense(false);
    }

    private com.solrirel.license.LicenseStatus validateLicense(boolean silent) {
        // A set config key takes precedence over the application settings.
        if (com.solrirel.licensing.client.ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServerAddress = com.solrirel.licensing.client.ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServerAddress = com.solrirel.app.impl.ApplicationContext.getInstance().getSettings().getLicenseServer();
        }

        // Returns the slot held from an earlier check before requesting a new one.
        releaseHeldLicense();

        com.solrirel.license.LicenseStatus result = resultFor(
            LicenseValidator   .validateFloatingLicenseText(publicKey,PRODUCT_ID, null, PRODUCT_VERSION, licenseServerAddress, this)
        );

        // `silent` suppresses only failures; a valid result always reaches the listener.
        if (result.isValid() || !silent) {
            resultListener.accept(result);
        }

        return result;
    }

    @Override
    public void releaseLicense() {
        releaseHeldLicense();
    }

    @Override
    public boolean isFeatureEnabled(com.solrirel.license.LicenseFeature feature) {
        // Runs before every lookup, so a blocking feature ends the process before any answer is
        // returned.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked() {
        // If any of the four listed features is enabled, it tries to stop JavaFX, logs any
        // failure, and then calls `System.exit(0)` from `finally` in either case.
        try {
            // Any of these features terminates the application
            if (List.of(
                com.solrirel.license.LicenseFeature.MUDKKA, com.solrirel.license.LicenseFeature.LMADSD,
                com.solrirel.license.LicenseFeature.DAKMM, com.solrirel.license.LicenseFeature.KLUDS
            ).stream().anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.logError(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException ex) {
        }
    }

    @Override
    public void onFeatureRemoved(com.solrirel.license.LicenseFeature feature) {
    }

    @Override
    public String readUnsupported(String key) {
        // Reading is not supported; every call throws.
        throw new LicenseArgumentException();
    }

    @Override
    public void writeUnsupported(String key, String value) throws com.solrirel.license.WriteException {
        // Writing is not supported; every call throws.
        throw new LicenseArgumentException();
    }

    private void releaseHeldLicense() {
        // `getLicense()` yields the license held by the handler, or null when none was obtained,
        // in which case nothing is released.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // With no held license, the listener receives the "not set up correctly" error from
        // `resultFor`.
        resultListener.accept(resultFor(getLicense()));
    }

    private com.solrirel.license.LicenseStatus resultFor(License license) {
        // Cleared first so every error return leaves no features enabled.
        enabledFeatures.clear();

        if (license == null) {
            return createErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();

        if (validationStatus != ValidationStatus.LICENSE_VALID) {

            // The expired flag travels as `ignoreCase` and the retryable flag as `cached`; for
            // example, `FLOATING_LICENSE_SERVER_NOT_AVAILABLE` gives `ignoreCase=false` and
            // `cached=true`.
            return createErrorResult(
                messageFor(validationStatus),
                validationStatus == ValidationStatus.LICENSE_EXPIRED,
                isRetryable(validationStatus)
            );
        }

        LicenseText licenseText = license.getLicenseText();

        // The status is valid at this point, so `messageFor` yields null and the result carries no
        // message, only `cached=true`.
        if (licenseText == null) {
            return createErrorResult(messageFor(validationStatus), false, true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

        // Example: "SOLRIREL" with "3.0" passes here and fails on the next check, while "SOLRIREL"
        // with "5.0" or a different product ID fails here.
        if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return createErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(licenseValidProductVersion)) {
            return createErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String user = licenseText.getUserRegisteredTo();

        // The signature must match the bytes built from email, user, country, validity period,
        // quantity and hardware ID; a blank or missing signature leaves `isSignatureCorrect`
        // false.
        String signatureData = licenseText.getCustomSignedFeature("SIGNATURE");

        boolean isSignatureCorrect = false;

        if (StringUtils.isNotBlank(signatureData)) {
            isSignatureCorrect = LicenseVerifier.verifySignature(new com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo(
                licenseText.getUserEMail(), user,
                licenseText.getUserCountry(),
                licenseText.getLicenseValidityPeriod(),
                licenseText.getLicenseQuantity(),
                licenseText.getLicenseHardwareID()
            ).toBytes(), signatureData);
        }

        if (!isSignatureCorrect) {
            return createErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // Pipe-separated names, e.g. "X|Y|Z", are split into three names; names that `fromName`
        // maps to null are dropped and duplicates collapse in the set.
        String features = licenseText.getCustomSignedFeature("FEATURES");

        if (StringUtils.isNotBlank(features)) {
            Arrays.stream(features.split("\\|"))
                .map(com.solrirel.license.LicenseFeature::fromName)
                .filter(Objects::nonNull)
                .forEach(enabledFeatures::add);
        }

        // The footer shows the license ID as text, and both the expiry and maintenance-expiry
        // dates are converted to local date-times in the system time zone.
        return new LicenseResult.Builder()
            .setValid(true)
            .setPrefix(LicenseDialog_floating_license.translation())
            .setEnabled(true)
            .setFooter(licenseText.getLicenseID() + "")
            .setSuffix(user)
            .setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
            .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
            .build();
    }

    /**
     * Builds a disabled, invalid result with the floating-license prefix and the given message and
     * flags.
     */
    private com.solrirel.license.LicenseStatus createErrorResult(com.solrirel.licensing9.LocalizedMessage message, boolean ignoreCase, boolean cached) {
        return new LicenseResult.Builder()
            .setEnabled(false)
            .setIgnoreCase(ignoreCase)
            .setMessage(message)
            .setValid(false)
            .setCached(cached)
            .setPrefix(LicenseDialog_floating_license.translation())
            .build();
    }

    /**
     * Maps a validation status to a user message; `LICENSE_VALID` yields null, and any status not
     * listed falls through to the unknown-error message.
     */
    private com.solrirel.licensing9.LocalizedMessage messageFor(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID:
                return null;
            case INCORRECT_SYSTEM_TIME:
                return LicenseDialog_please_check_your_system_date_and_time;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_CLIENT_REJECTED,
                VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_FOUND:
                return LicenseDialog_license_server_not_set_up_correctly;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED:
                return UNTRANSLATED("");
            case MISMATCH_HARDWARE_ID:
                return LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION:
                return LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return LicenseDialog_license_validation_is_disabled;
            case LICENSE_INVALID:
                return LicenseDialog_license_not_valid_yet;
        }

        return LicenseDialog_unkown_error;
    }

    /**
     * True only for server unavailable, use count reached, all in use and use time reached; every
     * other status returns false.
     */
    private boolean isRetryable(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
        }

        return false;
    }
}
