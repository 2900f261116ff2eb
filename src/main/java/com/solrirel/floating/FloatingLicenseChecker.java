/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is returned and also pushed to a consumer. validate picks the server address, releases any
 * license held, asks the license4j validator for a floating license with this object as the timer
 * handler, and maps the result through resultFromLicense. That mapping checks the validation
 * status, product ID and version, and a custom signature, then fills allowedFeatures from the
 * signed feature list, which isFeatureAllowed reads. run reports the currently held license to the
 * consumer again, and onFailure triggers a non-silent revalidation.
 */
package com.solrirel.floating;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.domain.LicenseOperationException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.errors.ErrorReporter;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {

    /**
     * Passed unchanged to the validator on every validate call.
     */
    private String floatingLicenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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

    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status produced by run and onFailure, and those from checkLicense subject to
     * the silent rule in validate.
     */
    private Consumer<LicenseStatus> resultConsumer;
    private String licenseServer;
    /**
     * Written only by resultFromLicense, which clears it before any check, so after a failed
     * validation it stays empty and isFeatureAllowed answers false for every feature.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public LicenseStatus checkLicense(boolean silent) {
        return validate(silent);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Reports success whether or not a license was actually held.
     */
    @Override
    public OperationResult release() {
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    /**
     * The message is not used; revalidating with silent false guarantees the consumer hears the
     * new outcome, even if it is another failure.
     */
    @Override
    public void onFailure(String message) {
        validate(false);
    }

    private LicenseStatus validate(boolean silent) {
        // A configured LICENSE_SERVER value takes precedence over the server stored in the
        // LicenseManager2 settings; both are re-read on every call.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // Releasing first means the new request starts with no license held by this handler.
        releaseFloatingLicense();
        LicenseStatus result = resultFromLicense(LicenseValidator.validateFloatingLicenseText(floatingLicenseText,
                PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // With silent true a failed result is only returned, not pushed; a valid result is pushed
        // either way.
        if (result.isValid() || !silent) {
            resultConsumer.accept(result);
        }
        return result;
    }

    @Override
    public void releaseFloatingLicenseAgain() {
        releaseFloatingLicense();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature licenseFeature) {
        // The blocking check runs on every feature query and may end the process before any answer
        // is returned.
        exitIfBlocked();
        return allowedFeatures.contains(licenseFeature);
    }

    // Shuts the application down when the license carries any of the blocking features.
    private void exitIfBlocked() {
        try {
            // Presence of any one of these four features in the signed list is enough to trigger
            // shutdown.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
                    .anyMatch(allowedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    // In finally, so the JVM exits even when the JavaFX shutdown throws and the
                    // error has been reported.
                    System.exit(0);
                }
            }
        } catch (LicenseException ignored) {

        }
    }

    @Override
    public void onFeatureDisabled(LicenseFeature licenseFeature) {

    }

    /**
     * This checker supports neither this operation nor activate; both always throw.
     */
    @Override
    public String unsupported(String type) {
        throw new LicenseArgumentException();
    }

    @Override
    public void activate(String arg, String feature) throws LicenseOperationException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        // getLicense may yield null, for example before a license has been obtained; then there is
        // nothing to release.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Re-maps the license already held without a new server request, and pushes the result
        // unconditionally, unlike validate.
        resultConsumer.accept(resultFromLicense(getLicense()));
    }

    private LicenseStatus resultFromLicense(License license) {
        allowedFeatures.clear();
        if (license == null) {
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        // Only LICENSE_EXPIRED sets the expired flag, and isFloatingUnavailable sets the locked
        // flag; for example FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE yields the
        // all-slots-occupied message, expired false, locked true.
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return errorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
                    isFloatingUnavailable(validationStatus));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // A license without readable text is reported with the locked flag set.
            return errorResult(messageFor(validationStatus), false, true);
        }
        String gotProductId = licenseText.getLicenseValidProductID();
        String gotVersion = licenseText.getLicenseValidProductVersion();
        // Product ID must be SOLRIREL and version 3.0 or 4.0: version 4.0 continues, 3.0 returns
        // the needs-upgrade error, and anything else, such as 5.0, returns not set up correctly.
        if (PRODUCT_ID.equals(gotProductId) && Set.of("3.0", PRODUCT_VERSION).contains(gotVersion)) {
            // A server still issuing 3.0 licenses is recognised but has to be upgraded.
            if ("3.0".equals(gotVersion)) {
                return errorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
            }
        } else {
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String product = licenseText.getUserRegisteredTo();
        // The signature is checked over the LicenseInfo bytes built from email, registered user,
        // country, validity period, quantity and hardware ID; a missing or blank signature leaves
        // signatureValid false and ends in an error.
        String signatureStr = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        if (StringUtils.isNotBlank(signatureStr)) {
            signatureValid = LicenseSignatureVerifier
                    .verifySignature(new LicenseInfo(licenseText.getUserEMail(), product,
                            licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
                            licenseText.getLicenseHardwareID()).toBytes(), signatureStr);
        }
        if (!signatureValid) {
            return errorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String featuresStr = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresStr)) {
            // The pipe is escaped because split takes a regex; for example a list of two names
            // yields two features, and any name for which fromName gives null is dropped.
            Arrays.stream(featuresStr.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
                    .forEach(allowedFeatures::add);
        }
        // On success the email field holds the license ID turned into a string, the product is the
        // registered user, and both expiry dates are converted to local date-times in the system
        // default zone.
        return new LicenseRecord.Builder().setOffline(true).setKey(Translation.LicenseDialog_floating_license
                .translation()).setActive(true)
                .setEmail("" + licenseText.getLicenseID())
                .setProduct(product).setLicenseExpiresAt(LocalDateTime.ofInstant(
                licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setExpiresAt(LocalDateTime
                .ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    /**
     * Every error record is inactive, offline and keyed with the floating-license label; the
     * message is attached through setParent and unavailability through setLocked.
     */
    private LicenseStatus errorResult(LocalizedMessage message, boolean expired, boolean unavailable) {
        return new LicenseRecord.Builder().setActive(false).setExpired(expired).setParent(message).setOffline(true).setLocked
                (unavailable).setKey(Translation.LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage messageFor(ValidationStatus validationStatus) {
        // Several statuses share one message, such as the three product mismatches; any status not
        // listed falls to the unknown-error message.
        switch (validationStatus) {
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
                return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_PRODUCT_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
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

    private boolean isFloatingUnavailable(ValidationStatus validationStatus) {
        // Only these four statuses mark a result as locked; every other status, LICENSE_VALID
        // included, gives false.
        switch (validationStatus) {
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
