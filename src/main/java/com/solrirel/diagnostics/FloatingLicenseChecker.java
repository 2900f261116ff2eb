/*
 * Checks a floating license held on a license server and turns the result into a LicenseStatus for
 * the application. validateLicense resolves the server address, gives back any seat already held,
 * then asks LicenseValidator for a fresh floating license, passing this object as the timer
 * handler. buildResult checks the returned license in stages: validation status, product id and
 * version, a custom signature, then a pipe-separated feature list. It refills allowedFeatures,
 * which isFeatureAllowed reads. Statuses reach the listener given at construction from
 * validateLicense, onLicenseError and run.
 */
package com.solrirel.diagnostics;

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
import com.solrirel.app.core.ConfigManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseStorageException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

    /**
     * Key material passed unchanged as the first argument of the floating validation call.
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
     * Sent with each validation request, and buildResult requires the license's product id to
     * equal it exactly.
     */
    private static final String productId = "SOLRIREL";
    /**
     * Only the requested version; buildResult still recognises a license for 3.0 so it can report
     * that an upgrade is needed.
     */
    private static final String productVersion = "4.0";

    /**
     * Receives every status built by run and onLicenseError, and those from validateLicense when
     * valid or not user-triggered.
     */
    private Consumer<LicenseStatus> resultListener;

    /**
     * Overwritten on every validation with the address resolved at that moment.
     */
    private String licenseServer;

    /**
     * Cleared at the start of each buildResult, so after any failed check isFeatureAllowed answers
     * false until a later valid license fills it again.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus checkLicense(boolean userTriggered) {
        return validateLicense(userTriggered);
    }

    @Override
    public boolean canTriggerFeatureUpdate() {
        return true;
    }

    @Override
    public com.solrirel.api.server.OperationResult release() {
        // Reports success with no payload whether or not a seat was actually held.
        releaseSeatIfHeld();
        return new com.solrirel.api.server.OperationResult(true, null);
    }

    @Override
    public void onLicenseError(String value) {
        // Revalidates as not user-triggered, so the new status reaches the listener even when it
        // is a failure; the error text is not consulted.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean userTriggered) {

        // A value set through the configuration key takes precedence over the address stored in
        // the application config.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            final var config = ConfigManager.getInstance().getConfig();
            licenseServer = config.getLicenseServer();
        }

        // Gives back the seat from an earlier check before a new one is requested.
        releaseSeatIfHeld();


        var result = LicenseValidator.validateFloatingLicenseText(
                publicKey,
                productId,
                null,
                productVersion,
                licenseServer,
                this
        );
        var status = buildResult(result);
        // A failed check started by the user is only returned to the caller; for example a manual
        // check rejected because all slots are occupied leaves the listener's last status
        // untouched, while an automatic failure is broadcast.
        if (status.isValid() || !userTriggered) {
            resultListener.accept(status);
        }
        return status;
    }

    @Override
    public void releaseSeat() {
        releaseSeatIfHeld();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Every feature query first runs the shutdown check against the current feature set.
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // A license granting any of these features shuts the application down.
    private void exitIfBlocked() {
        try
        {
            // If any of these four features was granted, a JavaFX exit is attempted, any error
            // from it is reported, and the finally block ends the process with status 0 in every
            // case.
            if (
                List.of(
                        LicenseFeature.MUDKKA,
                        LicenseFeature.LMADSD,
                        LicenseFeature.DAKMM,
                        LicenseFeature.KLUDS
                )
                .stream().anyMatch(allowedFeatures::contains)
            )
            {
                try {
                    Platform.exit();
                } catch(Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch(LicenseException e) {}
    }

    @Override
    public void featureUpdateTriggered(LicenseFeature feature) {

    }

    @Override
    public String getLicenseFileContent(String license) {
        // Floating licenses come from the server, so both file-content operations throw.
        throw new LicenseArgumentException();
    }

    @Override
    public void setLicenseFileContent(String licenseId, String content) throws LicenseStorageException {
        throw new LicenseArgumentException();
    }

    private void releaseSeatIfHeld() {
        var license = getLicense();
        // Null when no license has been obtained yet, in which case there is nothing to release.
        if(null != license) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Rebuilds the status from the license currently held and always reports it, failures
        // included.
        resultListener.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License license) {
        allowedFeatures.clear();
        // No license at all is reported as a server set-up problem, with neither flag set.
        if (null == license) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        final var status = license.getValidationStatus();
        // The second flag is set only for LICENSE_EXPIRED, the third for transient statuses; for
        // example FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message with
        // false and true.
        if (status != ValidationStatus.LICENSE_VALID)
            return buildErrorResult(toMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));

        LicenseText lt = license.getLicenseText();
        // Here the status is LICENSE_VALID, for which toMessage returns null, so this error
        // carries no message but sets the third flag.
        if (lt == null) {
            return buildErrorResult(toMessage(status), false, true);
        }

        String p = lt.getLicenseValidProductID();
        String v = lt.getLicenseValidProductVersion();

        // Any other product id, or a version outside 3.0 and 4.0, is rejected as a server set-up
        // problem.
        if (!productId.equals(p) || !Set.of("3.0","4.0").contains(v)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // A 3.0 license passes the check above only to get the upgrade message, so only 4.0
        // continues.
        if ("3.0".equals(v)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        var owner = lt.getUserRegisteredTo();
        var signature = lt.getCustomSignedFeature("SIGNATURE");
        var signatureVerified = false;
        // A blank or missing signature skips verification and leaves the flag false, so the
        // license is rejected below.
        if(StringUtils.isNotBlank(signature)) {
            var licenseInfo = new LicenseInfo(
                    lt.getUserEMail(),
                    owner,
                    lt.getUserCountry(),
                    lt.getLicenseValidityPeriod(),
                    lt.getLicenseQuantity(),
                    lt.getLicenseHardwareID()
            );
            signatureVerified = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
        }
        if(!signatureVerified) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // Features are read only after the signature check; for example a value "A|B|C" where
        // fromName maps C to null grants only A and B.
        var features = lt.getCustomSignedFeature("FEATURES");
        if(StringUtils.isNotBlank(features)) {
            Arrays
                    .stream(features.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(allowedFeatures::add)
            ;
        }

        // A valid license yields an enabled status carrying the license id, the registered owner,
        // and the expiry and maintenance-expiry dates converted to local date-times in the system
        // time zone.
        return new RecordItem.Builder()
                .setArchived(true)
                .setLabel(Translation.LicenseDialog_floating_license.translation())
                .setEnabled(true)
                .setSource("" + lt.getLicenseID())
                .setCode(owner)
                .setExpiresAt(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Failure statuses are always disabled and archived; the locked and deleted flags and the
     * message come from the caller.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage status, boolean locked, boolean deleted) {
        return new RecordItem.Builder()
                .setEnabled(false)
                .setLocked(locked)
                .setStatus(status)
                .setArchived(true)
                .setDeleted(deleted)
                .setLabel(Translation.LicenseDialog_floating_license.translation())
                .build()
        ;
    }
    private LocalizedMessage toMessage(ValidationStatus status) {
        // Both expiry statuses map to an empty untranslated message and LICENSE_VALID to null;
        // statuses not listed fall to the unknown-error message.
        return switch (status) {
            case LICENSE_VALID -> null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED -> Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
            case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
            default -> Translation.LicenseDialog_unkown_error;
        };
    }
    private boolean isTransientStatus(ValidationStatus status) {
        // Seat limits, use-time limits and an unreachable server count as transient; this sets the
        // third flag of buildErrorResult.
        return switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                    FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
                    FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
                    FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
            default -> false;
        };
    }
}
