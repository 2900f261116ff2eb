/*
 * Validates a floating license against a license server through the license4j LicenseValidator,
 * turns the returned License into a LicenseStatus and hands it to a listener. checkLicense takes
 * the server address from ConfigKey.LICENSE_SERVER when that is set, and otherwise from the saved
 * settings. It then releases any held license and validates with this object as the timer handler,
 * and run later rebuilds the status from getLicense(). buildResult is the only writer of
 * allowedFeatures, which hasFeature reads, so feature answers always reflect the most recent
 * checkLicense or run call.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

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
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValueException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.license.LicenseSignature;
import com.solrirel.licensing.connection.SettingsService;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * One instance serves both as the LicenseManager2 implementation and as the handler given to the
 * validator, so run() executes on this same object and shares its listener and feature set.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseManager2 {
    private String licenseText =
          "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
     * Receives every status built by run(), and those from checkLicense that pass its popupErrors
     * filter; it is called on whichever thread makes the check.
     */
    private Consumer<LicenseStatus> listener;

    private String licenseServer;
    /**
     * Holds the features parsed from the signed FEATURES field of the last valid license;
     * buildResult empties it first, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override public LicenseStatus validateLicense(boolean popupErrors) {return checkLicense(popupErrors);}
    @Override public boolean isAvailable() {return true;}
    /**
     * Reports success without looking at what releasing the license did.
     */
    @Override public OperationResult deactivate() {
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }
    /**
     * The serial is ignored: activation only revalidates with popupErrors false, so the listener
     * always receives the result.
     */
    @Override public void activate(String customSerial) {
        checkLicense(false);
    }

    private LicenseStatus checkLicense(boolean popupErrors) {
        if(ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = SettingsService.getInstance().getSettings().getLicenseServer();
        }
        // Releasing first means each check starts with no floating license held by this client.
        releaseFloatingLicense();
        var result = buildResult(LicenseValidator.validateFloatingLicenseText(licenseText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // When popupErrors is true, a failed result is only returned to the caller and not pushed
        // to the listener; valid results, and every result when popupErrors is false, reach the
        // listener.
        if(result.isValid() || !popupErrors) {
            listener.accept(result);
        }
        return result;

    }

    @Override public void release() {
        releaseFloatingLicense();
    }

    @Override public boolean hasFeature(LicenseFeature feature) {
        // This call can end the whole process before it returns if the current license grants a
        // blocked feature.
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // Any of these features in the license terminates the application
    private void exitIfBlocked() {
        try {
            // A single match among the four listed features is enough. Platform.exit is tried
            // first and any Throwable from it is reported, but the finally block calls
            // System.exit(0) in every case.
            if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch(Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch(LicenseException le) {
        }
    }

    /**
     * Does nothing; features can only come from the license itself.
     */
    @Override public void requestFeature(LicenseFeature feature) {}

    /**
     * Reading and writing custom values are not supported for floating licenses; both methods
     * throw LicenseArgumentException.
     */
    @Override public String readValue(String id) {throw new LicenseArgumentException();}
    @Override public void writeValue(String name, String value) throws LicenseValueException {
        throw new LicenseArgumentException();
    }

    /**
     * Invoked on this handler instance; it rebuilds the status from getLicense(), refreshing
     * allowedFeatures too, and always notifies the listener with no popupErrors filter.
     */
    @Override public void run() {
        listener.accept(buildResult(getLicense()));
    }

    /**
     * Checks run in a fixed order: null license, validation status, missing license text, product
     * ID and version, signature, and then features. The first failing check returns an error
     * status, with allowedFeatures still empty.
     */
    private LicenseStatus buildResult(License license) {
        allowedFeatures.clear();
        if(license == null) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if(status != ValidationStatus.LICENSE_VALID) {
           // Only LICENSE_EXPIRED marks the result as locked; the four statuses accepted by
           // isRetryable mark it as urgent.
           return buildErrorResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
        }
        LicenseText lt = license.getLicenseText();
        if(lt == null) {
            return buildErrorResult(messageFor(status), false, true);
        }
        String productId = lt.getLicenseValidProductID();
        String productVersion = lt.getLicenseValidProductVersion();
        // Only product SOLRIREL at version 3.0 or 4.0 gets past this point. Since 3.0 is rejected
        // just below, only 4.0 can produce a valid status.
        if(!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if("3.0".equals(productVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        // The signature covers the bytes of a LicenseInfo built from the license text's e-mail,
        // registered user, country, validity period, quantity and hardware ID, so a change to any
        // of these fields fails verification.
        String productedUuser = lt.getUserRegisteredTo();
        String signature = lt.getCustomSignedFeature("SIGNATURE");
        boolean sigOK = false;
        if(StringUtils.isNotBlank(signature)) {
            sigOK = LicenseSignature.verifySignature(new LicenseInfo(lt.getUserEMail(), productedUuser,  lt.getUserCountry(), lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(), lt.getLicenseHardwareID()).toBytes(), signature);
        }
        // A blank or missing SIGNATURE field leaves sigOK false and is treated like a bad
        // signature.
        if(!sigOK) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        // FEATURES is a pipe-separated list of names. For example, "A|B|C" splits into three
        // names; any name that LicenseFeature.fromName maps to null is dropped, and the rest are
        // added to allowedFeatures.
        String slicedFeatures = lt.getCustomSignedFeature("FEATURES");
        if(StringUtils.isNotBlank(slicedFeatures)) {
            Arrays.stream(slicedFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
        }

        // The title is the registered user and the description is the license ID as text. Both
        // dates are converted from the license's Date values to local date-times in the system
        // default zone.
        BasicLicenseStatus.Builder builder = new BasicLicenseStatus.Builder();
        return builder
            .setDeleted(true)
            .setCode(Translation.LicenseDialog_floating_license.translation())
            .setEnabled(true)
            .setDescription("" + lt.getLicenseID())
            .setTitle(productedUuser)
            .setExpiresAt(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
            .setUpdatedAt(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
            .build();
    }

    /**
     * Every error status is disabled and carries the floating-license code, so the UI can tell
     * which license type produced the message.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean licenseLocked, boolean retryable) {
        BasicLicenseStatus.Builder builder = new BasicLicenseStatus.Builder();
        return builder
                .setEnabled(false)
                .setLocked(licenseLocked)
                .setKind(message)
                .setDeleted(true)
                .setUrgent(retryable)
                .setCode(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Maps each license4j status to a message for the user. The three product mismatches (edition,
     * ID and version) share a single message, and any status not listed here falls through to the
     * unknown-error message.
     */
    private LocalizedMessage messageFor(ValidationStatus status) {
        switch(status) {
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
            case LICENSE_VALID:
                return null;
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
     * Only statuses about used-up slots, use time or server availability count as retryable; all
     * others, including expiry and hardware mismatch, do not.
     */
    private boolean isRetryable(ValidationStatus status) {
        switch(status) {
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
