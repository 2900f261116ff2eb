/*
 * Validates a floating license against a license server through license4j and reports the outcome
 * as a LicenseStatus to a callback. validate chooses the server from configuration or from the
 * stored license, releases any held license, validates again, and converts the result with
 * buildResult. buildResult also refills enabledFeatures, which hasFeature reads. The inherited
 * timer handler's run reports status from the license currently held, and onFailure triggers a
 * full validate.
 */
package com.solrirel.licensecheck2;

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

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.core.licensing.LicenseManager;
import com.solrirel.license.LicenseEventException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.LicenseArgumentException;

import static com.solrirel.license4.Messages.*;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener{
    // Public key used by license4j to verify the floating license text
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
     * The product ID and version are sent to license4j, and buildResult separately checks the
     * license text against the product ID.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Receives every status built by run, and those from validate unless the call is silent and
     * the status is invalid.
     */
    private Consumer<LicenseStatus> resultCallback;
    /**
     * Overwritten on every validate call before the server is contacted.
     */
    private String licenseServer;
    /**
     * Shared between buildResult, which rebuilds it, and hasFeature, which reads it. It is empty
     * after any rejected license because buildResult clears it first.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback){
        this.resultCallback = resultCallback;
    }

    @Override
    public LicenseStatus validateLicense(boolean silent) {
        return validate(silent);
    }

    @Override
    public boolean supportsFloating() {
        return true;
    }

    @Override
    public OperationResult release() {
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onFailure(String message) {
        // A failure reported by the handler leads to a non-silent revalidation, so the callback
        // always hears the new result.
        validate(false);
    }

    private LicenseStatus validate(boolean silent){
        // A configured server takes precedence over the server recorded in the current license.
        if (ConfigKey.LICENSE_SERVER.isSet()){
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        }else{
            licenseServer = LicenseManager.getInstance().getLicense().getLicenseServer();
        }
        // Releases the license returned by getLicense, if any, before requesting a new one.
        releaseLicense();
        // Passing this registers the instance as the timer handler for the new floating license,
        // so later run and onFailure calls arrive here.
        License result = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID,
                null, PRODUCT_VERSION, licenseServer, this);
        final LicenseStatus status = buildResult(result);
        // Silent calls report only successes. For example, silent=true with the server unavailable
        // returns the error status to the caller without invoking the callback.
        if (status.isValid() || !silent){
            resultCallback.accept(status);
        }
        return status;
    }

    @Override
    public void releaseFloatingLicense() {
        releaseLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // exitIfBlocked runs first, so a license granting any of the four listed features ends the
        // process on the first feature query.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked(){
        try{
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(f-> enabledFeatures.contains(f))){
                try{
                    Platform.exit();
                }catch (Throwable ignored){
                    ErrorReporter.report(ignored);
                }finally{
                    // Exits the JVM whether or not Platform.exit succeeded.
                    System.exit(0);
                }
            }
        }catch (final LicenseException ignored){
        }
    }

    @Override
    public void onFeatureChange(LicenseFeature licenseFeature) {
    }

    @Override
    public String notSupported(String s) {
        // Rejects every call by throwing LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    @Override
    public void onEvent(String s, String s1) throws LicenseEventException {
        // Rejects every event by throwing LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        // A null result means no floating license is held, so there is nothing to release.
        final License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Unlike validate, run reports the held license as it is, without releasing it or
        // requesting a new one.
        final License license = getLicense();
        resultCallback.accept(buildResult(license));
    }

    private LicenseStatus buildResult(License license){
        // Clearing first means every early error return leaves no features enabled.
        enabledFeatures.clear();
        if (license == null){
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus vStatus = license.getValidationStatus();
        if (vStatus != ValidationStatus.LICENSE_VALID) {
            // The expired flag is set only for LICENSE_EXPIRED, not for maintenance expiry. The
            // archived flag marks seat or server availability failures.
            return buildErrorResult(toErrorMessage(vStatus), vStatus == ValidationStatus.LICENSE_EXPIRED, isTemporaryFailure(vStatus));
        }
        final LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status here is LICENSE_VALID, so toErrorMessage yields null and the error
            // carries no message, but it is marked temporary.
            return buildErrorResult(toErrorMessage(vStatus), false, true);
        }
        String validProductID = licenseText.getLicenseValidProductID();
        String validProductVersion = licenseText.getLicenseValidProductVersion();
        // Product must be SOLRIREL and version 3.0 or 4.0. Version 3.0 passes this check only to
        // get the upgrade message below.
        if (!PRODUCT_ID.equals(validProductID) || !Set.of("3.0","4.0").contains(validProductVersion)) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(validProductVersion)) {
            return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }
        // The registered-to value becomes the description of the success record.
        String kNo = licenseText.getUserRegisteredTo();
        final String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean verified = false;
        // A blank or missing SIGNATURE leaves verified false, which rejects the license below.
        if (StringUtils.isNotBlank(signature)){
            verified = LicenseSignatureVerifier.verifySignature(new LicenseInfo(
                    licenseText.getUserEMail(), licenseText.getUserRegisteredTo(), licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()
            ).toBytes(), signature);
        }
        if (!verified){
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        final String customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(customSignedFeature)){
            // For example, "A|B|junk" adds the features that fromName maps A and B to. fromName
            // yields null for junk, and that entry is dropped.
            Arrays.stream(customSignedFeature.split("\\|")).map(LicenseFeature::fromName)
                    .filter(Objects::nonNull).forEach(f->{
                        enabledFeatures.add(f);
                    });
        }
        // The license ID is stringified, the expiry comes from the license expire date, and
        // updatedAt comes from the maintenance expiry date, both in the system zone.
        return new Record.Builder().withDeleted(true).withName(LicenseDialog_floating_license.translation())
                .withActive(true).withLicenseId("" + licenseText.getLicenseID()).withDescription(kNo).withExpiresAt(
                        LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())
                ).withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
                        ZoneId.systemDefault())).build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage errorMessage, boolean isExpired, boolean isDeleted){
        // Every error record is inactive and built with withDeleted(true). The isDeleted argument
        // feeds withArchived.
        return new Record.Builder().withActive(false).withExpired(isExpired).withState(errorMessage).withDeleted(true)
                .withArchived(isDeleted).withName(LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage toErrorMessage(final ValidationStatus vStatus){
        // Each expiry status maps to UNTRANSLATED(""), and LICENSE_VALID maps to null. Any status
        // not listed falls through to the unknown-error message.
        switch (vStatus){
            case LICENSE_VALID: return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED: return LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND: return LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME: return LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED: case LICENSE_MAINTENANCE_EXPIRED: return UNTRANSLATED("");
            case LICENSE_INVALID: return LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID: return LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION: case MISMATCH_PRODUCT_ID: case MISMATCH_PRODUCT_VERSION:
                return LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED: return LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return LicenseDialog_you_are_blocked;
        }

        return LicenseDialog_unkown_error;
    }

    private boolean isTemporaryFailure(final ValidationStatus vStatus){
        // True only for the two use-limit statuses, the all-in-use status and the
        // server-unavailable status. Every other status counts as permanent.
        switch (vStatus){
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return true;
        }
        return false;
    }

}
