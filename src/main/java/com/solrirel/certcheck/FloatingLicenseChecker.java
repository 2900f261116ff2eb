/*
 * Leases a floating license seat from a license server through LicenseValidator, turns the
 * returned License into a LicenseStatus, and reports that status through the callback given at
 * construction. validateLicense picks the server address, releases any seat already held, requests
 * a new one with this object as the timer handler, and builds the result. The library's periodic
 * timer calls run() to push a fresh status and onFailure() to redo the whole validation.
 * buildResult refills the shared enabledFeatures set that hasFeature reads, so feature answers
 * reflect only the most recently built result.
 */
package com.solrirel.certcheck;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.util.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import static com.solrirel.license4.Messages.*;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

    /**
     * Passed unchanged to validateFloatingLicenseText together with PRODUCT_ID and
     * PRODUCT_VERSION; only the library reads its content.
     */
    private String publicKey = """
            30820122300d06092a864886f70d01010105000382010f00303032301006
            072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
            00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
            82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
            4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
            0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
            91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
            05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
            84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
            fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
            b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
            53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
            b5fa7f8c7909f0203010001
            """;

    private static final String PRODUCT_ID = "SOLRIREL";

    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status built by run(), and the statuses from validateLicense unless validOnly
     * filters them out.
     */
    private Consumer<LicenseStatus> callback;

    private String licenseServer;

    /**
     * Filled only from the signed FEATURES field of a license that passed every check in
     * buildResult; cleared at the start of each buildResult, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus checkLicense(boolean validOnly) {
        return validateLicense(validOnly);
    }

    @Override
    public boolean isFloatingSupported() {
        return true;
    }

    @Override
    public OperationResult getDefaultResult() {
        // Gives up the held seat before reporting success.
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onFailure(String message) {
        // A failure reported by the timer triggers a full revalidation with validOnly false, so
        // the callback receives the result even when it is not valid.
        validateLicense(false);
    }

    /**
     * validOnly only decides whether the callback is notified: with true, an invalid status is
     * still returned but not passed to the callback.
     */
    private LicenseStatus validateLicense(boolean validOnly) {
        // A configured LICENSE_SERVER value takes precedence over the server stored in the
        // LicenseManager2 settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        }else{
           licenseServer =  LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        LicenseStatus certStatus;
        // Releases the seat from the previous validation, reached through getLicense(), before
        // asking for another.
        releaseLicense();
        final License floatingLicense = LicenseValidator
                .validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
        certStatus = buildResult(floatingLicense);
        if (certStatus.isValid() || !validOnly) {
            callback.accept(certStatus);
        }
        return certStatus;
    }

    @Override
    public void releaseSeat() {
        releaseLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Runs on every feature query, so once a listed feature is enabled, any call to hasFeature
        // ends the process.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked() {
        try {
            // True when the last built feature set contains any of these four features.
            boolean blocked = List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS
            ).stream().anyMatch(enabledFeatures::contains);
            if (!blocked) {
                return;
            }
            try {
                // Stops the JavaFX platform first; anything it throws is reported, and the finally
                // block then ends the JVM with status 0 in every case.
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
        } catch (LicenseException ex) {
            return;
        }
    }

    @Override
    public void releaseFeature(LicenseFeature feature) {
    }

    @Override
    public String lookupValue(String key) {
        throw new LicenseArgumentException();
    }

    @Override
    public void verifyFeature(String name, String value) throws LicenseCheckException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        final License license = getLicense();
        // A null license means no seat is held, so there is nothing to release.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Rebuilds the status from the license already held, without a new server request, and
        // always passes it to the callback, even when invalid.
        callback.accept(buildResult(getLicense()));
    }

    /**
     * Checks run in order: null license, library validation status, missing license text, product
     * ID and version, signature, and only then are features parsed. For example, a valid license
     * for version "3.0" passes the version check but returns the needs-upgrade message, while
     * "5.0" fails it and gets the not-set-up message.
     */
    private LicenseStatus buildResult(License license) {
        enabledFeatures.clear();
        if (license == null) {
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        final ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // The hidden flag is true only for LICENSE_EXPIRED; the pinned flag comes from
            // isTransient.
            return buildStatus(messageFor(validationStatus), (validationStatus == ValidationStatus.LICENSE_EXPIRED), isTransient(validationStatus));
        }
        final LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // Reached only when the status is LICENSE_VALID, which messageFor maps to null, so
            // this status carries no message and is pinned.
            return buildStatus(messageFor(validationStatus), false, true);
        }
        final String licenseValidProductID = licenseText.getLicenseValidProductID();
        final String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(licenseValidProductVersion)) {
            return buildStatus(LicenseDialog_license_server_needs_upgrade, false, false);
        }
        final String userRegisteredTo = licenseText.getUserRegisteredTo();
        // The signed SIGNATURE field must verify against the bytes of a LicenseInfo built from the
        // user and license fields below; a blank or failing signature yields the not-set-up
        // status.
        final String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean valid = false;
        if (isNotBlank(signature)) {
            final LicenseInfo licenseInfo = new LicenseInfo(
                    licenseText.getUserEMail(),
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()
            );
            valid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
        }
        if (!valid) {
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        final String features = licenseText.getCustomSignedFeature("FEATURES");
        if (isNotBlank(features)) {
            // FEATURES is a pipe-separated list of names; names that fromName maps to null are
            // dropped and duplicates collapse in the set.
            Arrays.stream(features.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(enabledFeatures::add);
        }
        // The success status is enabled, uses the license ID as its summary and the registered
        // user as its owner, and converts the expiry and maintenance-expiry dates to local
        // date-times in the system default zone.
        return new TaskRecord.Builder()
                .setArchived(true)
                .setKey(LicenseDialog_floating_license.translation())
                .setEnabled(true)
                .setSummary("" + licenseText.getLicenseID())
                .setOwner(userRegisteredTo)
                .setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Builds a disabled status with the given message as its category; hidden and pinned are
     * passed through unchanged.
     */
    private LicenseStatus buildStatus(LocalizedMessage category, boolean hidden, boolean pinned) {
        return new TaskRecord.Builder()
                .setEnabled(false)
                .setHidden(hidden)
                .setCategory(category)
                .setArchived(true)
                .setPinned(pinned)
                .setKey(LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageFor(ValidationStatus validationStatus) {
        // Maps each library validation status to a dialog message; several statuses share a
        // message, and any status not listed gets the unknown-error message.
        return switch (validationStatus) {
            case LICENSE_VALID -> null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED -> LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND -> LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME -> LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> UNTRANSLATED("");
            case LICENSE_INVALID -> LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID -> LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION, MISMATCH_PRODUCT_EDITION ->
                    LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED -> LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> LicenseDialog_you_are_blocked;
            default -> LicenseDialog_unkown_error;
        };
    }

    private boolean isTransient(ValidationStatus validationStatus) {
        // True for statuses about server availability or seat and use-time limits; buildResult
        // passes this as the pinned flag.
        return switch (validationStatus) {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE, FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                 FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> true;
            default -> false;
        };
    }
}
