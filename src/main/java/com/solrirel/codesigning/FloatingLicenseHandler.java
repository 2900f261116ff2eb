/*
 * Validates a floating license against a license server through the license4j library, turns the
 * outcome into a LicenseStatus for the listener, and records which features the license grants.
 * createVariable and setName both go through validateLicense, which picks the server address,
 * releases any license already held, validates and reports the result. getStyle and refresh only
 * release the held license, while run reports a fresh status built from the license the base type
 * currently holds. buildResult refills the shared activeFeatures set that addChild queries, so
 * feature answers follow the latest validation or recheck.
 */
package com.solrirel.codesigning;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ExceptionReporter;
import com.solrirel.licensing.client.ConfigKey;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler
        implements ElementHost {
    /**
     * Gets every status from run, and every status from validateLicense except invalid ones from a
     * silent check.
     */
    private Consumer<LicenseStatus> listener;

    /**
     * Handed unchanged to LicenseValidator.validateFloatingLicenseText as its first argument on
     * every validation.
     */
    private String licenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Sent with each validation and compared again with the product ID inside the returned license
     * text in buildResult.
     */
    private static final String PRODUCT_ID = "SOLRIREL";

    /**
     * Looked up again on every validateLicense call, so a changed setting takes effect at the next
     * validation.
     */
    private String licenseServer;
    /**
     * Holds features parsed from the signed FEATURES entry; cleared at the start of every
     * buildResult, so a failed validation leaves it empty.
     */
    private Set<LicenseFeature> activeFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus createVariable(boolean silent) {
        // Silent mode only hides invalid results from the listener; valid results are still
        // reported.
        return validateLicense(silent);
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public OperationResult getStyle() {
        // Gives back the floating slot held by this client, if any, and always reports success.
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void setName(String featureName) {
        // The feature name is ignored; any call revalidates and reports the result, even when it
        // is invalid.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean silent) {
        // A configured LICENSE_SERVER value takes precedence over the server stored by
        // LicenseManager2.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getLicenses().getLicenseServer();
        }
        // Frees the slot from an earlier validation before a new one is requested, so one client
        // does not hold two.
        releaseLicense();
        // This instance is passed as the floating-check handler, and its inherited getLicense is
        // what releaseLicense and run read later.
        LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(licenseText, PRODUCT_ID, null, "4.0", licenseServer, this));
        // For example, silent=true with an invalid license returns the result without notifying;
        // silent=false notifies in every case.
        if (!result.isValid() && silent) {
            // a silent check does not report an invalid license
        } else {
            listener.accept(result);
        }
        return result;
    }

    @Override
    public void refresh() {
        releaseLicense();
    }

    @Override
    public boolean addChild(LicenseFeature f) {
        // Each feature query first runs exitIfBlocked, so the process may end before an answer is
        // returned.
        exitIfBlocked();
        return activeFeatures.contains(f);
    }

    // Terminates the application as soon as one of these features is licensed
    private void exitIfBlocked() {
        // A LicenseException raised during the check is swallowed and the method returns normally.
        try {
            if (Arrays.asList(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
                    .stream().anyMatch(x -> activeFeatures.contains(x))) {
                try {
                    // A failure in Platform.exit is reported, and the finally block still ends the
                    // JVM through System.exit(0).
                    Platform.exit();
                } catch (Throwable ex) {
                    ExceptionReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
        }
    }

    @Override
    public void setParent(LicenseFeature f) {
    }

    @Override
    public String getLocalizedText(String key) {
        throw new com.solrirel.LicenseArgumentException();
    }

    private void releaseLicense() {
        // Null until a validation has produced a license, in which case there is nothing to
        // release.
        final License license = super.getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Rebuilds features and status from the current license and reports it whether or not it
        // is valid.
        listener.accept(buildResult(super.getLicense()));
    }

    private LicenseStatus buildResult(final License license) {
        // Cleared first, so every early error return below leaves no feature active.
        activeFeatures.clear();
        // A missing license is reported as a server setup problem, flagged neither expired nor
        // transient.
        if (license == null) {
            return buildErrorResult(
                    Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        // For example, LICENSE_EXPIRED sets the expired flag with transient false, while
        // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message with
        // transient true.
        if (status != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(toMessage(status),
                    status == ValidationStatus.LICENSE_EXPIRED, isTransientFailure(status));
        }
        final LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID at this point, so toMessage yields null and the result
            // is only flagged transient.
            return buildErrorResult(toMessage(status), false, true);
        }
        final String licenseProductId = licenseText.getLicenseValidProductID();
        final String licenseProductVersion = licenseText.getLicenseValidProductVersion();
        // Only this product ID with version "3.0" or "4.0" passes; "3.0" is then turned away with
        // the upgrade message.
        if (!PRODUCT_ID.equals(licenseProductId) || !Set.of("3.0", "4.0").contains(licenseProductVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }
        if ("3.0".equals(licenseProductVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade,
                    false, false);
        }
        final String name = licenseText.getUserRegisteredTo();
        final String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureVerified = false;
        // A blank or missing signature leaves signatureVerified false and the license is rejected;
        // otherwise the signature is checked over these six license fields, so a change to any of
        // them fails verification.
        if (StringUtils.isNotBlank(signature)) {
            LicenseInfo signedData = new LicenseInfo(
                    licenseText.getUserEMail(),
                    name,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());
            signatureVerified = LicenseSignatureVerifier.verifySignature(signedData.toBytes(), signature);
        }
        if (!signatureVerified) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }
        final String features = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            // The split takes a regex, hence the escaped pipe; "A|B" yields two names, and names
            // for which fromName returns null are dropped.
            Arrays.stream(features.split("\\|")).map(f -> LicenseFeature.fromName(f))
                    .filter(f -> f != null).forEach(x -> activeFeatures.add(x));
        }
        // A valid result is visible, carries the license ID as text in its unit and the registered
        // user as its title, and converts the expiry and maintenance-expiry dates to local
        // date-times in the system zone.
        return new VariableDefinition.Builder().withRequired(true).withName(Translation.LicenseDialog_floating_license.translation()).withVisible(true)
                .withUnit(licenseText.getLicenseID() + "").withTitle(name).withExpiresAt(
                        LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withUpdatedAt(
                        LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage errorType, boolean expired, boolean invalid) {
        // Error results are hidden; the expired flag maps to read-only, the transient flag to
        // archived, and the message to the data type.
        return new VariableDefinition.Builder().withVisible(false).withReadOnly(expired).withDataType(errorType)
                .withRequired(true).withArchived(invalid).withName(Translation.LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage toMessage(ValidationStatus validationStatus) {
        // Several statuses share a message, LICENSE_VALID maps to null, and any status not listed
        // gets the unknown-error message.
        switch (validationStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Translation.LicenseDialog_you_are_blocked;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case MISMATCH_PRODUCT_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_PRODUCT_VERSION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case LICENSE_VALID:
                return null;
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    private boolean isTransientFailure(ValidationStatus status) {
        // Only the four use-count, all-in-use, use-time and server-unavailable statuses count as
        // transient; every other status returns false.
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setAttribute(String key, String value) throws ActivationException {
        // Rejects every call, whatever key or value is passed.
        throw new LicenseArgumentException();
    }
}
