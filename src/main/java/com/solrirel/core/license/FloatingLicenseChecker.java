/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to a caller-supplied callback. validate picks the server address and releases any
 * floating license already held. It then asks the license library to check the embedded license
 * text and converts the answer through buildLicenseResult, which also refills allowedFeatures.
 * isFeatureAllowed reads that set, so feature answers reflect the most recent conversion. Failures
 * map to localized messages, with flags that mark expiry and slot, time or server-availability
 * conditions.
 */
package com.solrirel.core.license;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.LicenseWriteException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.account.signature.LicensesignatureVerifier;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseListener {
    /**
     * Passed unchanged to validateFloatingLicenseText on every check.
     */
    private String licenseText = "30820122300d06092a864886f70d01010105019390411a06071835232486\n440l5701my6m36615KX877730NGD672etfvVFDMD429144l29792442575e8\n32377bfz982u8cih9j31t07123738306192gc4yik332502tz52ua5fc665Y\n05543v766698206375027493o041k68ge3j52y2z8m12e5i6iv4hz183l7ml\n2vu80ee5i69s3lxpy8900t5880elfif2072424705ep285qek44hnu38x5i2\n2b3c46d1930666d30u3b7s59tp1p847y7430gyg2t89z523i20bt8i43539k\n03yj5301k07k97h7hq1716GVD0854038MFS849rfdoEXE1031g4cg0w06i3q\n33j57o6366h69o8o0940653012679v8c284i47afuae71872t340ji8a87xo\n55a5l9391i94ce5896kl13qu5sq7l8ehbu42w2v855gqha2vn5d25if9w184\ntoqti8c469k85ya89c7l2674o84821v825t6e536509i8zt6n5a612l7bu10\nw3532150cio2g461e7478tyb4j87093x7q9q6ji80d5322zs4335iqju0875\n43379ff52o1i20sf4d9012aez930lk9e32k98y29pt0250518148q463zm5k\nn0ub9b1y9138x7517819450\n";
    /**
     * Sent to the server and also compared against the product ID the server returns.
     */
    private static final String productId = "SOLRIREL";
    /**
     * The validator is asked for 4.0, but returned versions 3.0 and 4.0 both pass the first check;
     * 3.0 is then rejected as needing an upgrade.
     */
    private static final String productVersion = "4.0";
    /**
     * Receives every valid result, every non-silent result and every run() report.
     */
    private Consumer<LicenseStatus> resultCallback;

    /**
     * Resolved again on each validate call, so a changed setting takes effect on the next check.
     */
    private String licenseServer;
    /**
     * Cleared at the start of every buildLicenseResult, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public LicenseStatus checkLicense(boolean silentCheck) {
        return validate(silentCheck);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public OperationResult releaseAndReport() {
        releaseFloatingLicense();
        // Reports success even when no license was held and nothing was released.
        return new OperationResult(true, null);
    }

    @Override
    public void onFailure(String errorMessage) {
       // A reported failure triggers a full non-silent revalidation, so the callback hears the new
       // outcome.
       validate(false);
    }

    private LicenseStatus validate(boolean silentCheck) {
        // The explicit config key takes priority over the server stored in LicenseManager2's
        // config.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();
        }

        // Returns the seat from the previous check before a new one is requested.
        releaseFloatingLicense();
        LicenseStatus result = buildLicenseResult(LicenseValidator.validateFloatingLicenseText(this.licenseText, productId, null, productVersion, licenseServer, this));
        // Example: a silent check ending in FLOATING_LICENSE_SERVER_NOT_AVAILABLE skips the
        // callback but still returns the failure; a valid result is always delivered.
        if (result.isValid() || !silentCheck) {
            resultCallback.accept(result);
        }
        return result;
    }

    @Override
    public void onSessionEnd() {
        releaseFloatingLicense();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs before the lookup, so any feature query can end the process.
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // Shuts the application down when the license grants any of these features.
    private void exitIfBlocked() {
       // Stays false if the stream throws LicenseException, so that case does not lead to an exit.
       boolean alllowed = false;
        try {
            alllowed = List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS
            ).stream().anyMatch(allowedFeatures::contains);
        } catch (LicenseException e) {

        }
        if (alllowed) {
            try {
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                // Inside finally, so the JVM exits even when Platform.exit throws.
                System.exit(0);
            }
        }
    }

    @Override
    public void onFeatureChanged(LicenseFeature feature) {

    }

    @Override
    public String readProperty(String propertyName) {
        // Property storage is not supported; reads and writes both throw LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    @Override
    public void writeProperty(String propertyName, String propertyValue) throws LicenseWriteException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = getLicense();
        // With no license there is nothing to release, so the call is a no-op.
        if (license == null) {
            return;
        }
        license.releaseFloatingLicense();
    }

    public void run() {
        // Reports the handler's current license without revalidating or releasing, whatever the
        // outcome.
        resultCallback.accept(buildLicenseResult(getLicense()));
    }

    private LicenseStatus buildLicenseResult(License license) {
        // Cleared before any early return, so only a fully verified license can grant features.
        allowedFeatures.clear();
        if (license == null) {
            return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // locked is true only for LICENSE_EXPIRED, not maintenance expiry; published is true
            // for the slot, time and server-availability statuses.
            return buildMessageResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientFailure(status));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is valid here, so messageFor yields null; the result carries no message
            // but has published set.
            return buildMessageResult(messageFor(status), false, true);
        }

        String validProductId = licenseText.getLicenseValidProductID();
        String validProductVersion = licenseText.getLicenseValidProductVersion();
        // Example: a returned version of "5.0" or a different product ID gives the not-set-up
        // message; "3.0" passes here and is caught next.
        if (!productId.equals(validProductId) || !Set.of("3.0", "4.0").contains(validProductVersion)) {
            return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(validProductVersion)) {
            return buildMessageResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String signatureText = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean validSignature = false;
        // A missing or blank SIGNATURE leaves validSignature false, which rejects the license.
        if (StringUtils.isNotBlank(signatureText)) {
            // The signature is checked against the bytes of these six fields, so their set and
            // order must match what was signed.
            LicenseInfo licenseSignatureInfo = new LicenseInfo(licenseText.getUserEMail(),
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());
            validSignature = LicensesignatureVerifier.verifySignature(licenseSignatureInfo.toBytes(), signatureText);
        }
        if (!validSignature) {
            return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        String featureText = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featureText)) {
            // The pipe is escaped because split takes a regex. Example: "A|B|C" yields three
            // names, and any name that fromName maps to null is dropped.
            Arrays.stream(featureText.split("\\|")).map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(allowedFeatures::add);
        }
        // Success record: active, with the license ID as description and the registrant as label.
        // Expiry and maintenance-expiry dates are converted to local time in the system default
        // zone.
        return new TaskRecord.Builder().setArchived(true)
                .setName(Translation.LicenseDialog_floating_license.translation())
                .setActive(true)
                .setDescription(licenseText.getLicenseID() + "")
                .setLabel(userRegisteredTo)
                .setDeletedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    private  LicenseStatus buildMessageResult(LocalizedMessage message, boolean locked, boolean published) {
        // Failure record: inactive and archived, carrying the message as its type.
        return new TaskRecord.Builder().setActive(false).setLocked(locked).setType(message)
                .setArchived(true).setPublished(published)
                .setName(Translation.LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage messageFor(ValidationStatus status) {
        // Several statuses share a message: use-count-reached and all-in-use both give
        // all-slots-occupied, and client-rejected and IP-block both give you-are-blocked. Unlisted
        // statuses get the unknown-error message.
        switch (status) {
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

    private boolean isTransientFailure(ValidationStatus status) {
        // True only for the slot-limit, use-time and server-unreachable statuses; every other
        // status, including expiry and mismatches, is false.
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
