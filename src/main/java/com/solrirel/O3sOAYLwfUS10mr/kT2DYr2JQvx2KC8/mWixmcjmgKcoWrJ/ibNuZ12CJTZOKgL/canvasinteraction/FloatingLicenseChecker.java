/*
 * Validates a floating license against a license server through the license4j library and turns
 * each outcome into a LicenseStatus handed to a consumer. validate and revalidate pick the server
 * address, release any seat already held, then request a floating license with this object as the
 * timer handler. The library later calls run, which rebuilds the status from the License it
 * currently holds. The granted feature set is shared state: each status build from a license
 * clears and refills it, and feature queries read it after first ending the application if a
 * blocking feature is present.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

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

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.core.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.ui.licenseui.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.LicenseArgumentException;

/**
 * Acts both as the listener the application queries and as the timer handler the license library
 * calls back on its check schedule.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseListener {

    /**
     * Key text passed unchanged as the first argument of the floating validation call in
     * validateLicense.
     */
    private String publicKeyData ="30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Sent with the validation request and compared with the product ID in the returned license
     * text; a mismatch yields the server setup message.
     */
    private static final String productId = "SOLRIREL";
    /**
     * Version sent with the request; the license text may still carry 3.0 or 4.0, which
     * resultFromLicense checks on its own.
     */
    private static final String productVersion = "4.0";

    /**
     * Receives every status built by run, and validation results under the rule in
     * validateLicense.
     */
    private Consumer<LicenseStatus> resultConsumer;
    private String licenseServer;
    /**
     * Filled only from a verified FEATURES entry and cleared at the start of each
     * resultFromLicense, so it is empty after any failed status build.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public LicenseStatus validate(boolean updateLicense) {
        return validateLicense(updateLicense);
    }

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public OperationResult releaseAndGetStatus() {
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void revalidate(String licenseServer) {
        // The server address is read again from configuration inside validateLicense rather than
        // taken from the argument; with updateLicense false, the result always reaches the
        // consumer.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean updateLicense) {
        // A set configuration key takes precedence over the server stored in the license manager
        // settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.licenseServer = LicenseManager.getInstance().getSettings().getLicenseServer();
        }
        // Gives back a seat held from an earlier validation before asking the server for a new
        // one.
        releaseLicense();

        // Passing this as the last argument registers the checker as the floating check timer
        // handler whose run method the library calls later.
        LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(publicKeyData, productId, null, productVersion, licenseServer,
                this));
        // With updateLicense true, only a valid status is published and a failure is just returned
        // to the caller; with false, every status is published.
        if (status.isValid() || !updateLicense) {
            resultConsumer.accept(status);
        }
        return status;
    }

    @Override
    public void releaseSeat() {
        releaseLicense();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs on every feature query, so a blocking grant ends the process even when an unrelated
        // feature is asked about.
        exitIfBlocked();
        return grantedFeatures.contains(feature);
    }

    // Terminates the application when one of the blocking features has been granted
    private void exitIfBlocked() {
        try {
            // If any of the four listed features is granted, JavaFX is asked to exit, and an error
            // from that is reported. System.exit(0) runs in finally in both cases.
            if (List.of(LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseCheckException ignore) {
        }
    }

    @Override
    public void onFeatureRejected(LicenseFeature feature) {
        // ignore
    }

    @Override
    public String getLicenseProperty(String property) {
        throw new LicenseArgumentException();
    }

    @Override
    public void setLicenseProperty(String property, String value) throws LicensePropertyException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        // Null until the library has produced a license, in which case there is no seat to
        // release.
        License license = getLicense();

        if (null != license) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Invoked by the floating license check timer; reports the current license state.
     */
    public void run() {
        // Rebuilding the status here also refreshes grantedFeatures, so feature answers follow the
        // latest timer check.
        resultConsumer.accept(resultFromLicense(getLicense()));
    }

    private LicenseStatus resultFromLicense(License license) {
        grantedFeatures.clear();
        if (license == null) {
            // No license at all is reported as a setup problem, neither expired nor retryable.
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();

        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the expired flag; for example,
            // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message, not
            // expired, retryable.
            return buildResult(statusMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();

        if (licenseText == null ) {
            // Here the status is LICENSE_VALID, so statusMessage returns null and the result
            // carries no reason but is marked retryable.
            return buildResult(statusMessage(validationStatus), false , true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // A foreign product ID, or a version other than 3.0 or 4.0, is a setup problem; a 3.0
        // license gets the upgrade message instead.
        if (! productId.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion) ) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        else if ("3.0".equals(licenseValidProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        // Now the product version can only be 4.0 since we checked earlier

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean verified = false;
        if (StringUtils.isNotBlank(signature)) {
            // LicenseInfo is rebuilt from the user email, registered name, country, validity
            // period, quantity and hardware ID, and its bytes are checked against the signed
            // SIGNATURE entry; a blank signature leaves verified false.
            byte[] candidate = new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()).toBytes();
            verified = LicenseSignatureVerifier.verifySignature(candidate, signature);
        }

        if ( ! verified ) {
            // An unverified license is rejected before any feature is added, so grantedFeatures
            // stays empty.
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        String features = licenseText.getCustomSignedFeature("FEATURES");
        if ( StringUtils.isNotBlank(features)) {
            // The split pattern escapes the pipe because split takes a regular expression; for
            // example, "X|Y" gives "X" and "Y", and names for which fromName returns null are
            // dropped.
            Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(grantedFeatures::add);
        }

        // Expiry dates are converted from the license instants into local date-times in the system
        // default zone, and the numeric license ID becomes a string by concatenation.
        return new ScheduledEvent.Builder()
                .setLicensed(true)
                .setMessage(Translation.LicenseDialog_floating_license.translation() )
                .setFloating(true)
                .setLicenseId(licenseText.getLicenseID() + "")
                .setUserName(userRegisteredTo)
                .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Every failure status is unlicensed and not floating; the general message is always the
     * floating-license text, and the specific cause travels as the reason.
     */
    private LicenseStatus buildResult(LocalizedMessage message, boolean expired, boolean retry) {
        return new ScheduledEvent.Builder()
                .setFloating(false)
                .setExpired(expired)
                .setReason(message)
                .setLicensed(false)
                .setRetryable(retry)
                .setMessage(Translation.LicenseDialog_floating_license.translation()).build();
    }

    /**
     * LICENSE_VALID maps to null, both expiry states map to an empty untranslated text, and any
     * status not listed falls through to the unknown-error message.
     */
    private LocalizedMessage statusMessage(ValidationStatus validationStatus) {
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

    private boolean isRetryable(ValidationStatus status) {
        // Only the four states about seat availability, use limits or server reachability are
        // worth retrying; everything else is final.
        switch (status) {
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
            default:
                return false;
        }
    }

}
