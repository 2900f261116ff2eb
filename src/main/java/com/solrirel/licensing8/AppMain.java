/*
 * Validates a floating license against a license server and turns the outcome into a
 * LicenseStatus, which it hands to the consumer given at construction. Each check picks the server
 * address, releases any floating license already held, validates through LicenseValidator with
 * this object as the timer handler, then maps the result. The features granted by the last
 * validated license sit in a shared set. checkLicense and run refill that set, and canExecute
 * reads it, so feature queries reflect whichever validation ran most recently.
 */
package com.solrirel.licensing8;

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
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.SettingsManager;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.license.CommandException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

final class AppMain extends FloatingLicenseCheckTimerHandler implements ModelSession {

    /**
     * Passed as the key to every validation call in checkLicense.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
     * Receives the statuses this class reports: from run every time, and from checkLicense subject
     * to its force rule.
     */
    private Consumer<LicenseStatus> resultConsumer;

    /**
     * Re-read at the start of every checkLicense call, so a changed setting takes effect on the
     * next check.
     */
    private String licenseServer;

    /**
     * Rebuilt by each buildResultFromLicense call: cleared first, then filled only when the
     * license passes the product, version and signature checks.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public AppMain(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public LicenseStatus createRootElement(boolean createSample) {
        // createSample becomes the force flag, so true keeps an invalid result from reaching the
        // consumer while still returning it.
        return this.checkLicense(createSample);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public OperationResult getHelper() {
        // Releases the held floating license and always reports success.
        this.releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void setName(String license) {
        // The argument is not used; this only triggers a fresh non-forced check whose result
        // always goes to the consumer.
        this.checkLicense(false);
    }

    private LicenseStatus checkLicense(boolean force) {
        // An explicitly set config key takes precedence over the server stored in the settings
        // configuration.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.licenseServer = SettingsManager.getInstance().getConfiguration().getLicenseServer();
        }

        // Any license held from an earlier check is released before a new one is requested, so
        // every check starts from scratch.
        this.releaseFloatingLicense();
        LicenseStatus status = this.buildResultFromLicense(LicenseValidator.validateFloatingLicenseText(this.publicKey,
                PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));

        // Example: force true with an invalid status skips the consumer and only returns the
        // status; force false notifies in every case.
        if (status.isValid() || !force) {
            this.resultConsumer.accept(status);
        }
        return status;
    }

    @Override
    public void refresh() {
        this.releaseFloatingLicense();
    }

    @Override
    public boolean canExecute(LicenseFeature feature) {
        // Runs before the lookup, so a license granting any blocked feature ends the process on
        // the first feature query.
        this.exitIfFeatureBlocked();
        return this.features.contains(feature);
    }

    // Terminates the application when the license carries one of these features.
    private void exitIfFeatureBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
                    .anyMatch(this.features::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable error) {
                    ErrorReporter.report(error);
                } finally {
                    // Placed in finally so the JVM stops even when Platform.exit throws.
                    System.exit(0);
                }
            }
        } catch (LicenseException exception) {
        }
    }

    @Override
    public void execute(LicenseFeature feature) {
    }

    @Override
    public String translate(String key) {
        // Always throws; this session gives no translations.
        throw new LicenseArgumentException();
    }

    @Override
    public void executeWithArgs(String command, String argument) throws CommandException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = this.getLicense();
        // With no license held there is nothing to release, so this is a no-op.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Runs as the floating-license timer handler: it reports the current license's status
        // again and, as a side effect, refills features.
        this.resultConsumer.accept(this.buildResultFromLicense(this.getLicense()));
    }

    private LicenseStatus buildResultFromLicense(License license) {
        // Cleared before any early return, so every failure path leaves canExecute answering
        // false.
        this.features.clear();
        if (license == null) {
            return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message,
            // archived false and deleted true; LICENSE_EXPIRED gives archived true and deleted
            // false.
            return this.buildErrorResult(this.messageForStatus(status), status == ValidationStatus.LICENSE_EXPIRED, this.isRetryableStatus(status));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID here, so messageForStatus yields a null message, while
            // deleted is set to true.
            return this.buildErrorResult(this.messageForStatus(status), false, true);
        }
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();

        // Only this product ID with version 4.0 or 3.0 passes; a 3.0 license is then turned away
        // with the upgrade message.
        if (PRODUCT_ID.equals(productId) && Set.of(PRODUCT_VERSION, "3.0").contains(productVersion)) {
            if ("3.0".equals(productVersion)) {
                return this.buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
            }

            String registeredTo = licenseText.getUserRegisteredTo();
            String signature = licenseText.getCustomSignedFeature("SIGNATURE");
            boolean valid = false;
            if (StringUtils.isNotBlank(signature)) {
                // The signature must match the bytes built from these six license fields; a blank
                // signature leaves valid false.
                valid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(
                        licenseText.getUserEMail(),
                        registeredTo,
                        licenseText.getUserCountry(),
                        licenseText.getLicenseValidityPeriod(),
                        licenseText.getLicenseQuantity(),
                        licenseText.getLicenseHardwareID()).toBytes(), signature);
            }

            if (valid) {
                String customFeatures = licenseText.getCustomSignedFeature("FEATURES");
                if (StringUtils.isNotBlank(customFeatures)) {
                    // Features are a pipe-separated list of names; names that map to null are
                    // dropped, and repeats collapse in the set.
                    Arrays.stream(customFeatures.split("\\|"))
                            .map(LicenseFeature::fromName)
                            .filter(Objects::nonNull)
                            .forEach(this.features::add);
                }

                // Success status: enabled and locked, with the license ID as text and the
                // registered holder as title. Expiry and maintenance-expiry dates are converted to
                // local date-times in the system zone.
                return new DefaultLicenseStatus.Builder()
                        .withLocked(true)
                        .withCode(Translation.LicenseDialog_floating_license.translation())
                        .withEnabled(true)
                        .withLicenseId("" + licenseText.getLicenseID())
                        .withTitle(registeredTo)
                        .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                        .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                        .build();
            } else {
                return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            }
        }
        // Any other product ID or version ends here with the same setup error.
        return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean isArchived, boolean isDeleted) {
        // Every error status is disabled and locked. archived and deleted are set by the caller,
        // which passes the expired and retryable flags.
        return new DefaultLicenseStatus.Builder().withEnabled(false)
                .withArchived(isArchived)
                .withStatus(message)
                .withLocked(true)
                .withDeleted(isDeleted)
                .withCode(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageForStatus(ValidationStatus status) {
        // Several statuses share a message, such as both slot statuses or the three mismatch
        // cases.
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
        }
        // Any status without a case above falls through to the generic error.
        return Translation.LicenseDialog_unkown_error;
    }

    private boolean isRetryableStatus(ValidationStatus status) {
        // Retryable means a seat, a time limit or the server was unavailable; all other statuses
        // return false.
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
        }
        return false;
    }
}
