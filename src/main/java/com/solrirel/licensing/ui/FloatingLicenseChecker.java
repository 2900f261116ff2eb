/*
 * Checks a floating license against a license server and reports the outcome as a LicenseStatus
 * through the callback supplied at construction. validateFloatingLicense picks the server address,
 * releases any held license, validates with this object as the timer handler, and turns the
 * License into a status in buildResult. buildResult also rebuilds the shared enabledFeatures set,
 * which hasFeature reads afterwards, so features reflect only the most recent check. run, invoked
 * for the asynchronous checks, converts the currently held license through the same buildResult
 * path.
 */
package com.solrirel.licensing.ui;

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
import com.solrirel.license.LicenseFeatureException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.ui.core.StringEncrypter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {

    /**
     * Key material passed unchanged to LicenseValidator on every validation; this class never
     * parses it.
     */
    private String publicKeyText = """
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
     * Receives every status from run, valid statuses from validateFloatingLicense, and failures
     * only when that check is not silent.
     */
    private Consumer<LicenseStatus> resultCallback;
    /**
     * Overwritten on each validateFloatingLicense call, so a changed configuration takes effect on
     * the next check.
     */
    private String licenseServer;
    /**
     * Emptied at the start of every buildResult and refilled only after the license passes all
     * checks, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public LicenseStatus checkLicense(boolean silent) {
        return validateFloatingLicense(silent);
    }

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public OperationResult createSession() {
        // Returns the held license to the server and then reports success with no payload.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerFailure(String script) {
        // Revalidates with silent false, so a failure here always reaches the callback.
        validateFloatingLicense(false);
    }

    private LicenseStatus validateFloatingLicense(boolean silent) {
        // An explicitly set LICENSE_SERVER config value takes precedence over the server stored in
        // the encrypted license config.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = StringEncrypter.getInstance().getLicenseConfig().getLicenseServer();
        }

        // The previous floating license is released before a new validation, so this client holds
        // at most one license from it.
        releaseFloatingLicense();

        License result = LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
        LicenseStatus status = buildResult(result);
        // Silent checks still deliver a valid status; only failures are suppressed.
        if (status.isValid() || !silent) {
            resultCallback.accept(status);
        }
        return status;
    }

    @Override
    public void release() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Runs before the lookup, so a license with one of the listed features ends the process
        // instead of answering.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked() {
        try {
            // shut the application down if the license grants any of these features
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
                .stream()
                .anyMatch(enabledFeatures::contains)) {
                // Platform.exit is tried first; if it throws, the error is reported and the
                // finally block still terminates the JVM.
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
            // ignored
        }
    }

    @Override
    public void onFeatureChanged(LicenseFeature feature) {
        // nothing to do
    }

    @Override
    public String getUnsupportedValue(String featureID) {
        // Both feature callbacks reject every call by throwing LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    @Override
    public void onFeatureError(String featureID, String message) throws LicenseFeatureException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense(); // disconnect from server
        }
    }

    /**
     * Does not validate again; it converts whatever license getLicense currently holds, and a null
     * license yields the not-set-up error.
     */
    public void run() { // async check license
        License license = getLicense();
        resultCallback.accept(buildResult(license));
    }

    private LicenseStatus buildResult(License license) {
        enabledFeatures.clear();

        if (license == null) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // Any non-valid status becomes an error; only LICENSE_EXPIRED sets the expired flag, and
        // the transient flag comes from isTransientStatus.
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(toErrorMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {// cannot read license
            // The status here is always LICENSE_VALID, so toErrorMessage returns null as the
            // message, and the result is flagged transient.
            return buildErrorResult(toErrorMessage(validationStatus), false, true);
        }

        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // The product must match and the version must be 4.0 or 3.0: a 5.0 license gets the
        // not-set-up message, and 3.0 passes this test only to be rejected below.
        if (!PRODUCT_ID.equals(productId) || !Set.of(PRODUCT_VERSION, "3.0").contains(productVersion)) {
            // not our license
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(productVersion)) { // old license
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userName = licenseText.getUserRegisteredTo();
        // Starts false so a blank or missing SIGNATURE field fails exactly like a signature that
        // does not verify.
        boolean verifySignature = false;
        String sig = licenseText.getCustomSignedFeature("SIGNATURE");
        if (StringUtils.isNotBlank(sig)) {
            // The signed payload is rebuilt from six license fields; a change to any of them after
            // signing makes verification fail.
            LicenseInfo signedContent = new LicenseInfo(licenseText.getUserEMail(), userName, licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());

            verifySignature = LicenseSignatureVerifier.verifySignature(signedContent.toBytes(), sig);
        }

        if (!verifySignature) {// some one edited the license or the private key of license-server not set up correctly
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        String featureList = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featureList)) {
            // A value like "A|B|X" is split on the pipe; entries that fromName maps to null are
            // dropped and the rest are enabled.
            Arrays.stream(featureList.split("\\|"))
                .map(LicenseFeature::fromName)
                .filter(Objects::nonNull)
                .forEach(enabledFeatures::add);
        }

        // Expiry and maintenance dates are converted to local date-times in the system default
        // time zone.
        return new AppEntry.LicenseCheckResultBuilder().setSuccess(true)
            .setTitle(Translation.LicenseDialog_floating_license.translation())
            .setDialogVisible(true)
            .setLicenseId("" + licenseText.getLicenseID())
            .setUserName(userName)
            .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
            .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
            .build();
    }

    /**
     * Error results keep the dialog hidden, share the floating license title, and carry the
     * expired and transient flags that callers use to tell permanent failures from retryable ones.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage basicErrorMessage, boolean expired, boolean transientError) {
        return new AppEntry.LicenseCheckResultBuilder().setDialogVisible(false)
            .setExpired(expired)
            .setMessage(basicErrorMessage)
            .setSuccess(false)
            .setTransient(transientError)
            .setTitle(Translation.LicenseDialog_floating_license.translation())
            .build();
    }

    private LocalizedMessage toErrorMessage(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID:
                return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED:
                // Expired licenses and expired maintenance map to an empty untranslated message.
                return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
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
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            // Statuses without their own case fall back to the unknown-error message.
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only the four slot, time-limit and server-availability statuses count as transient, for
     * example all slots in use; every other status, such as an expired license, is permanent.
     */
    private boolean isTransientStatus(ValidationStatus status) {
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
