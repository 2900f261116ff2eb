/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that goes to a registered callback. validate takes the server address from a configuration key
 * or from LicenseManager2 settings, releases any seat held so far, asks LicenseValidator for a
 * floating license and passes the License to evaluateLicense. evaluateLicense clears and then
 * refills the enabledFeatures set, which canOpen later reads, so feature answers always reflect
 * the last evaluation. The object is also handed to the validator as its timer handler, and run
 * re-evaluates the current license and pushes the result to the same callback.
 */
package com.solrirel.codesign;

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
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RegistrationException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.util.ErrorReporter;

/**
 * Floating license validator
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements DocumentHandler {

    /**
     * Key text passed unchanged to LicenseValidator with every floating validation request.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
    /**
     * PRODUCT_ID and PRODUCT_VERSION are sent with the request, and PRODUCT_ID is checked again
     * against the product ID inside the returned license text.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Receives results from validate, filtered by onlyValid, and from every run call.
     */
    private Consumer<LicenseStatus> resultCallback;
    /**
     * Server address resolved by the last validate call and overwritten on each call.
     */
    private String licenseServer;
    /**
     * Features parsed from the signed FEATURES field of the last accepted license. It is emptied
     * at the start of each evaluateLicense, so a failed evaluation leaves it empty.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    /**
     * Create floating license validator and register result callback
     *
     * @param resultCallback Result callback
     */
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Validates the floating license
     */
    @Override
    public LicenseStatus newDocument(boolean onlyValid) {
        // Validation
        return validate(onlyValid);
    }

    /**
     * Shows if license state can be validated
     *
     * @return always true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Releases the floating license seat and returns a successful result
     *
     * @return successful operation result
     */
    @Override
    public OperationResult getStatus() {
        // The seat is released before success is reported, and the result carries no message.
        releaseSeat();
        return new OperationResult(true, null);
    }

    /**
     * Revalidates the floating license and passes the result to the callback. The argument is ignored.
     *
     * @param filter ignored
     */
    @Override
    public void reportError(String filter) {
        // Validation
        validate(false);
    }

    /**
     * Validate floating license under client mode
     *
     * @return resulting license status
     */
    private LicenseStatus validate(boolean onlyValid) {
        // Initialize licensing server connection
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            // A set LICENSE_SERVER key takes priority over the server stored in LicenseManager2
            // settings.
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance() //
                    .getSettings() //
                    .getLicenseServer();
        }
        // Release a previously held license seat
        releaseSeat();
        // Validation
        LicenseStatus result = evaluateLicense(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, /*
                                                                                                                            * productEdition
                                                                                                                            */
                PRODUCT_VERSION, licenseServer, this));
        // With onlyValid true, a failed result is returned to the caller but not sent to the
        // callback. With false, every result is sent. For example, newDocument(true) on an expired
        // license returns the status without notifying the callback.
        if (result.isValid() || !onlyValid) {
            resultCallback.accept(result);
        }
        return result;
    }

    /**
     * Releases the floating license seat.
     */
    @Override
    public void flush() {
        // Release license seat
        releaseSeat();
    }

    @Override
    public boolean canOpen(LicenseFeature feature) {
        // The blocking-feature check runs on every query, before the lookup, so the process may
        // end instead of returning.
        exitIfBlocked();
        // Answers from the set filled by the last evaluateLicense. It returns false for every
        // feature before any evaluation or after a failed one.
        return enabledFeatures.contains(feature);
    }

    // Terminates the application if the license enables any of the blocking features
    private void exitIfBlocked() {
        try {
            // If any of these four features is in the enabled set, the JavaFX platform is told to
            // exit, and the JVM then exits with status 0.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
                    .anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.logException(t);
                } finally {
                    // The finally block makes System.exit run even when Platform.exit throws,
                    // after that exception has been logged.
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
            return;
        }
    }

    /**
     * Registering a feature has no effect; features come only from the license text.
     */
    @Override
    public void register(LicenseFeature feature) {
        // ignore
    }

    /**
     * Both resolve and the string overload of register reject every call by throwing
     * LicenseArgumentException.
     */
    @Override
    public String resolve(String filter) {
        throw new LicenseArgumentException();
    }

    @Override
    public void register(String propRegExp, String value) throws RegistrationException {
        throw new LicenseArgumentException();
    }

    /**
     * Release floating seat
     */
    private void releaseSeat() {
        // getLicense comes from the timer handler base class, and a null license is skipped, so
        // calling this with no seat held does nothing.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Re-evaluates the license currently held by the base handler. The result always goes to
        // the callback, without the onlyValid filter that validate applies.
        resultCallback.accept(evaluateLicense(getLicense()));
    }

    /**
     * The checks run in this order: missing license, library validation status, missing license
     * text, product ID and version, signature, then features. The first failing check returns an
     * inactive result from buildResult.
     */
    private LicenseStatus evaluateLicense(License license) {
        // Cleared first so that an early return cannot leave features from an earlier license
        // enabled.
        enabledFeatures.clear();
        if (license == null) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, /* enabled */
                    false, /* archived */false);
        }
        ValidationStatus vStatus = license.getValidationStatus();
        if (vStatus != ValidationStatus.LICENSE_VALID) {
            // For a status other than valid, enabled is true only for LICENSE_EXPIRED, and
            // archived comes from isBlockingStatus. For example,
            // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives enabled false and archived true.
            return buildResult(statusMessage(vStatus), vStatus == ValidationStatus.LICENSE_EXPIRED, /* archived */
                    isBlockingStatus(vStatus));
        }
        LicenseText licenseTerms = license.getLicenseText();
        if (licenseTerms == null) {
            // A valid status with no license text is reported with statusMessage(LICENSE_VALID),
            // which returns null, and archived set to true.
            return buildResult(statusMessage(vStatus), /* enabled */false, /* archived */true);
        }
        String productID = licenseTerms.getLicenseValidProductID();
        String productVersion = licenseTerms.getLicenseValidProductVersion();
        // Only product "SOLRIREL" with version "3.0" or "4.0" passes; any other ID or version is
        // reported as a misconfigured server, not as a version mismatch.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, /* enabled */false, /* archived */
                    false);
        }
        // Version 3.0 passes the check above but is reported as needing an upgrade, so only 4.0
        // continues.
        if ("3.0".equals(productVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, /* archived */false);
        }
        String username = licenseTerms.getUserRegisteredTo();
        String signature = licenseTerms.getCustomSignedFeature("SIGNATURE");
        boolean isValidSignature = false;
        // A blank or missing SIGNATURE leaves isValidSignature false, which is handled the same
        // way as a failed verification.
        if (StringUtils.isNotBlank(signature)) {
            // The verified bytes are built from these six license fields in this order. Changing
            // the fields or their order changes what verifySignature checks.
            LicenseInfo licenseInfo = new LicenseInfo(licenseTerms.getUserEMail(),
                    username, licenseTerms.getUserCountry(), licenseTerms.getLicenseValidityPeriod(),
                    licenseTerms.getLicenseQuantity(), licenseTerms.getLicenseHardwareID());
            isValidSignature = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(),
                    signature);
        }
        if (!isValidSignature) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, /* enabled */false, /* archived */
                    false);
        }
        String features = licenseTerms.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            // FEATURES is a pipe-separated list, so "A|B" yields two names. Names that fromName
            // maps to null are dropped, and duplicate names collapse in the set.
            Arrays.stream(features.split("\\|")) //
                    .map(LicenseFeature::fromName) //
                    .filter(Objects::nonNull) //
                    .forEach(enabledFeatures::add);
        }
        // Success builds an active result whose description is the license ID as text. The expiry
        // and maintenance expiry dates are converted with the system default time zone.
        return new Task2.Builder() //
                .setDeleted(true) //
                .setCode(Messages.LicenseDialog_floating_license.translation()) //
                .setActive(true) //
                .setDescription("" + licenseTerms.getLicenseID()) //
                .setName(username) //
                .setExpiresAt(LocalDateTime.ofInstant(licenseTerms.getLicenseExpireDate().toInstant(),
                        ZoneId.systemDefault())) //
                .setUpdatedAt(LocalDateTime.ofInstant(licenseTerms.getLicenseMaintenanceExpireDate().toInstant(),
                        ZoneId.systemDefault())) //
                .build();
    }

    private LicenseStatus buildResult(LocalizedMessage message, boolean enabled, boolean archived) {
        // Every failure result is inactive and carries the floating-license code plus the given
        // message; the caller supplies the enabled and archived flags.
        return new Task2.Builder() //
                .setActive(false) //
                .setEnabled(enabled) //
                .setStatus(message) //
                .setDeleted(true) //
                .setArchived(archived) //
                .setCode(Messages.LicenseDialog_floating_license.translation()) //
                .build();
    }

    private LocalizedMessage statusMessage(ValidationStatus vStatus) {
        // Maps each validation status to a dialog message, and several statuses share one message.
        // LICENSE_VALID gives null, and any status not listed gets the unknown-error message.
        switch (vStatus) {
        case LICENSE_VALID:
            return null;
        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            return Messages.LicenseDialog_all_slots_occupied;
        case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
        case FLOATING_LICENSE_CLIENT_REJECTED:
            return Messages.LicenseDialog_you_are_blocked;
        case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            return Messages.LicenseDialog_all_slots_occupied;
        case FLOATING_LICENSE_NOT_FOUND:
            return Messages.LicenseDialog_license_server_not_set_up_correctly;
        case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            return Messages.LicenseDialog_license_server_is_not_available;
        case INCORRECT_SYSTEM_TIME:
            return Messages.LicenseDialog_please_check_your_system_date_and_time;
        case LICENSE_EXPIRED:
        case LICENSE_MAINTENANCE_EXPIRED:
            return Messages.UNTRANSLATED("");
        case LICENSE_INVALID:
            return Messages.LicenseDialog_license_not_valid_yet;
        case MISMATCH_HARDWARE_ID:
            return Messages.LicenseDialog_license_was_issued_for_another_computer;
        case MISMATCH_PRODUCT_EDITION:
        case MISMATCH_PRODUCT_ID:
        case MISMATCH_PRODUCT_VERSION:
            return Messages.LicenseDialog_license_was_issued_for_another_software_version;
        case VALIDATION_REJECTED_FEATURE_DISABLED:
            return Messages.LicenseDialog_license_validation_is_disabled;
        case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
            return Messages.LicenseDialog_you_are_blocked;
        default:
            return Messages.LicenseDialog_unkown_error;
        }
    }

    private boolean isBlockingStatus(ValidationStatus vStatus) {
        // Returns true only for the four statuses about seat count, use time, all seats in use and
        // an unreachable server. These statuses set the archived flag in evaluateLicense.
        switch (vStatus) {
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
