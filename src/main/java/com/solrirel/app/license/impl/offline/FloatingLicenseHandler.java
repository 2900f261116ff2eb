/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus that is handed to a callback. validateLicense picks the server address,
 * releases any license already held, asks the validator for a new one, and passes the returned
 * License through resultFromLicense. That method checks the product ID, version and a custom
 * signature before filling grantedFeatures from the signed feature list. The handler passes itself
 * to the validator, and run and onFailure report or re-validate through the same conversion.
 * grantedFeatures is shared state: every conversion clears it, and hasFeature reads it.
 */
package com.solrirel.app.license.impl.offline;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.UnsupportedFeatureException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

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
 * Serves both as the handler object given to license4j and as the FloatingLicenseListener the
 * application queries; one instance holds one callback and one feature set.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {
    /**
     * Passed unchanged as the public key argument to validateFloatingLicenseText on every
     * validation; it is a per-instance field and not final.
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
     * Sent to the validator as the product ID and version, and compared again against the license
     * text in resultFromLicense, where version 3.0 is also recognised so that it can get its own
     * upgrade message.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status produced by run and each status that validateLicense decides to
     * report.
     */
    private Consumer<LicenseStatus> callback;
    private String licenseServer;

    /**
     * Features of the last license that passed every check; each resultFromLicense call empties it
     * first, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }


    @Override
    public LicenseStatus validate(boolean silent) {
        return validateLicense(silent);
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public OperationResult releaseLicenseStatus() {
        // The result is success whenever the release returns without throwing.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onFailure(String message) {
        // A failure triggers a full non-silent validation, so the callback hears the new status
        // whether it is valid or not.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean silent) {
        // A set LICENSE_SERVER config key wins over the server stored in the license manager
        // settings; the choice is made again on every call, so a changed setting applies at the
        // next validation.
        if(ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // Returns the license this handler currently holds, if any, before requesting a new one.
        releaseFloatingLicense();
        LicenseStatus licenseStatus = resultFromLicense(
                LicenseValidator.validateFloatingLicenseText(
                        publicKey, PRODUCT_ID, null, PRODUCT_VERSION,
                        licenseServer, this
                )
        );

        // Silent mode suppresses only failures, and a valid status is always reported. Example:
        // validate(true) with the server unreachable returns an invalid, busy status without
        // calling the callback.
        if(licenseStatus.isValid() || !silent) {
            callback.accept(licenseStatus);
        }

        return licenseStatus;
    }

    @Override
    public void disposeLicense() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // The blocking check runs before every lookup, so a license granting any of the listed
        // features ends the application at the first hasFeature call.
        exitIfBlocked();
        return grantedFeatures.contains(feature);
    }

    // Terminates the application when one of the blocking features has been granted.
    private void exitIfBlocked() {
        try {
            boolean stop = List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains);
            if(stop) {
                try {
                    // Any error from the JavaFX shutdown is reported, and the finally block still
                    // ends the JVM with status 0.
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException ignored) {}
    }

    @Override
    public void onFeatureChecked(LicenseFeature feature) {
        // no-op
    }

    @Override
    public String notSupported(String message) {
        throw new LicenseArgumentException();
    }

    @Override
    public void unsupportedPair(String feature1, String feature2) throws UnsupportedFeatureException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        // getLicense is inherited and can return null, for example before any validation, hence
        // the check.
        License license = getLicense();
        if(license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Reports the license the handler currently holds through the same checks as a fresh
        // validation, without releasing or requesting one.
        callback.accept(resultFromLicense(getLicense()));
    }

    private LicenseStatus resultFromLicense(License license) {
        // Cleared first so that every early return below leaves no features granted.
        grantedFeatures.clear();
        if(license == null) {
            return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        if(validationStatus != ValidationStatus.LICENSE_VALID) {
            // The expired flag is set only for LICENSE_EXPIRED, not for maintenance expiry, and
            // the busy flag comes from isBusyStatus.
            return errorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isBusyStatus(validationStatus));
        } else {
            LicenseText licenseText = license.getLicenseText();
            if(licenseText == null) {
                // The status here is LICENSE_VALID, for which messageFor returns null, so this
                // busy result carries no message.
                return errorResult(messageFor(validationStatus), false, true);
            }
            String productID = licenseText.getLicenseValidProductID();
            String productVersion = licenseText.getLicenseValidProductVersion();

            // Example: product SOLRIREL with version 4.0 continues; version 3.0 gets the upgrade
            // message; any other ID or version is reported as a misconfigured server.
            if(!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
                return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
            } else if("3.0".equals(productVersion)) {
                return errorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
            }

            String registeredEmail = licenseText.getUserRegisteredTo();
            // The SIGNATURE value must verify against the bytes of a LicenseInfo built from six
            // license text fields. A blank or missing signature leaves valid false, so the license
            // is rejected.
            String signatureString = licenseText.getCustomSignedFeature("SIGNATURE");
            boolean valid = false;
            if(StringUtils.isNotBlank(signatureString)) {
                valid = LicenseSignatureVerifier.verifySignature(
                    new LicenseInfo(
                            licenseText.getUserEMail(),
                            registeredEmail,
                            licenseText.getUserCountry(),
                            licenseText.getLicenseValidityPeriod(),
                            licenseText.getLicenseQuantity(),
                            licenseText.getLicenseHardwareID()
                    ).toBytes(), signatureString);
            }

            if(!valid) {
                return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
            }

            // FEATURES is a pipe-separated list of names; names that fromName maps to null are
            // dropped, and duplicates collapse in the set. Example: if fromName maps X to null,
            // the string A|X|A grants only A.
            String featureString = licenseText.getCustomSignedFeature("FEATURES");
            if(StringUtils.isNotBlank(featureString)) {
                Arrays.stream(featureString.split("\\|"))
                        .map(LicenseFeature::fromName)
                        .filter(Objects::nonNull)
                        .forEach(grantedFeatures::add);
            }

            // The organization field holds the license ID as text, and both expiry dates are
            // converted to local date-times in the system default zone.
            return new LicenseResult.LicenseInfoBuilder()
                    .setFloating(true)
                    .setLicenseKey(Messages.LicenseDialog_floating_license.translation())
                    .setValid(true)
                    .setOrganization(licenseText.getLicenseID() + "")
                    .setUserName(registeredEmail)
                    .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                    .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                    .build();
        }
    }

    private LicenseStatus errorResult(LocalizedMessage message, boolean expired, boolean busy) {
        // Every failure result is invalid and floating and carries the same floating-license key
        // text as a successful result.
        return new LicenseResult.LicenseInfoBuilder()
                .setValid(false)
                .setExpired(expired)
                .setMessage(message)
                .setFloating(true)
                .setBusy(busy)
                .setLicenseKey(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageFor(ValidationStatus validationStatus) {
        // Maps each license4j validation status to a dialog message. Several statuses share one
        // message, for example both slot-count statuses give all_slots_occupied, and any status
        // not listed falls through to the unknown-error message.
        switch (validationStatus) {
            case LICENSE_VALID -> {
                return null;
            }
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED ->
                    {
                        return Messages.LicenseDialog_all_slots_occupied;
                    }
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED ->
                    {
                        return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
                    }
            case FLOATING_LICENSE_CLIENT_REJECTED ->
                    {
                        return Messages.LicenseDialog_you_are_blocked;
                    }
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE ->
                    {
                        return Messages.LicenseDialog_all_slots_occupied;
                    }
            case FLOATING_LICENSE_NOT_FOUND ->
                    {
                        return Messages.LicenseDialog_license_server_not_set_up_correctly;
                    }
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                    {
                        return Messages.LicenseDialog_license_server_is_not_available;
                    }
            case INCORRECT_SYSTEM_TIME ->
                    {
                        return Messages.LicenseDialog_please_check_your_system_date_and_time;
                    }
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED ->
                    {
                        return Messages.UNTRANSLATED("");
                    }
            case LICENSE_INVALID ->
                    {
                        return Messages.LicenseDialog_license_not_valid_yet;
                    }
            case MISMATCH_HARDWARE_ID ->
                    {
                        return Messages.LicenseDialog_license_was_issued_for_another_computer;
                    }
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION ->
                    {
                        return Messages.LicenseDialog_license_was_issued_for_another_software_version;
                    }
            case VALIDATION_REJECTED_FEATURE_DISABLED ->
                    {
                        return Messages.LicenseDialog_license_validation_is_disabled;
                    }
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION ->
                    {
                        return Messages.LicenseDialog_you_are_blocked;
                    }
            default ->
                    {
                        return Messages.LicenseDialog_unkown_error;
                    }
        }
    }

    private boolean isBusyStatus(ValidationStatus validationStatus) {
        // Only the four statuses about use counts, use time, all slots in use and an unreachable
        // server count as busy; every other status, including hardware or version mismatches,
        // returns false.
        switch (validationStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                    {
                        return true;
                    }
            default -> {
                return false;
            }
        }
    }
}
