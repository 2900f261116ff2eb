/*
 * Validates a floating license against a license server and turns the library's answer into a
 * LicenseStatus that it hands to a consumer. validate resolves the server address, releases any
 * license held, and asks the license library for a new one, passing this object as the timer
 * handler. buildResult maps the result to a status and refills the shared allowedFeatures set,
 * which hasFeature reads. onError and run re-enter that path later, so the consumer can receive
 * statuses from more than one place.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.prefs.AppSettings;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseServiceException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.licensing.signing.SignatureVerifier;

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

final class FloatingLicenseCheck extends FloatingLicenseCheckTimerHandler implements LicenseChecker {

    /**
     * Passed unchanged as the key argument of every validation request; the string is split across
     * lines and must stay exactly as written.
     */
    private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Sent with each validation request and compared again with the product ID inside the returned
     * license text.
     */
    private static final String productId = "SOLRIREL";
    /**
     * Only 4.0 is requested, but buildResult accepts license texts for 3.0 or 4.0 and answers 3.0
     * with an upgrade message.
     */
    private static final String productVersion = "4.0";
    /**
     * Receives the status from validate (subject to the immediateCheck rule) and from run.
     */
    private Consumer<LicenseStatus> resultConsumer;
    private String licenseServer;
    /**
     * Cleared at the start of every buildResult, so any failed check leaves no features granted
     * until a later valid result refills it.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<LicenseFeature>();

    public FloatingLicenseCheck(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    
    @Override
    public LicenseStatus toResult(boolean immediateCheck) {
        return validate(immediateCheck);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Only releases the held license and reports success with no message; no server is contacted
     * here.
     */
    @Override
    public OperationResult checkServer() {
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    /**
     * The error text is ignored; revalidating with immediateCheck false makes sure the consumer
     * hears the outcome even when it is a failure.
     */
    @Override
    public void onError(String error) {
        validate(false);
    }

    /**
     * Reads the server address on every call, so a configuration change takes effect at the next
     * check; the config key wins over the saved app settings.
     */
    private LicenseStatus validate(boolean immediateCheck) {
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = AppSettings.getInstance().getConfiguration().getLicenseServer();
        }

        // The license already held is released before a new one is requested.
        releaseFloatingLicense();

        License license = LicenseValidator.validateFloatingLicenseText(licensePublicKey, productId, null, productVersion, licenseServer, this);
        LicenseStatus status = buildResult(license);

        // With immediateCheck true a failed status is only returned to the caller and not
        // forwarded. Example: a first check that finds the server unavailable returns a non-valid
        // status and the consumer is not called.
        if (status.isValid() || !immediateCheck) {
            resultConsumer.accept(status);
        }
        return status;
    }

    @Override
    public void releaseLicense() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // Shuts the application down when the license carries any of these flags
    private void exitIfBlocked() {
        try {
            // Platform.exit is tried first to stop JavaFX, and any error it raises is reported;
            // the finally block then calls System.exit(0), so the JVM stops either way.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
                    .stream().anyMatch(allowedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException ex) {
        }
    }

    /**
     * Has no effect for floating licenses.
     */
    @Override
    public void revokeFeature(LicenseFeature feature) {
    }

    /**
     * Always throws LicenseArgumentException, since this checker does not support key lookup.
     */
    @Override
    public String lookupKey(String email) {
        throw new LicenseArgumentException();
    }

    /**
     * Always throws LicenseArgumentException, like lookupKey.
     */
    @Override
    public void revokeFeature(String key, String hwid) throws LicenseServiceException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        // getLicense, from the handler base class, can be null before any validation has run,
        // hence the guard.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Rebuilds and forwards a status from the license currently held, without rereading the server
     * address or releasing, and forwards it whether it is valid or not.
     */
    public void run() {
        resultConsumer.accept(buildResult(getLicense()));
    }

    /**
     * Each failure path returns a hidden status. A missing license reads as a misconfigured
     * server; a non-valid library status is locked only when it is LICENSE_EXPIRED and sets the
     * required flag for capacity errors; a valid license without text gets a null message and the
     * required flag.
     */
    private LicenseStatus buildResult(License license) {
        allowedFeatures.clear();

        if (license == null) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isCapacityError(validationStatus));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            return buildResult(messageFor(validationStatus), false, true);
        }
        String id = licenseText.getLicenseValidProductID();
        String version = licenseText.getLicenseValidProductVersion();
        // Any other product ID, or a version outside 3.0 and 4.0, falls to the else branch and
        // reads as a misconfigured server.
        if (productId.equals(id) && Set.of("3.0", "4.0").contains(version)) {
            if ("3.0".equals(version)) {
                return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
            }
            String user = licenseText.getUserRegisteredTo();
            String signature = licenseText.getCustomSignedFeature("SIGNATURE");
            boolean ok = false;

            // A blank signature leaves ok false. Otherwise the six user and license fields are
            // serialized through LicenseInfo and checked against the signed SIGNATURE value, so a
            // change to any of them fails verification.
            if (StringUtils.isNotBlank(signature)) {
                ok = SignatureVerifier.verifySignature(
                        new LicenseInfo(licenseText.getUserEMail(),
                                user,
                                licenseText.getUserCountry(),
                                licenseText.getLicenseValidityPeriod(),
                                licenseText.getLicenseQuantity(),
                                licenseText.getLicenseHardwareID()).toBytes(),
                        signature);
            }

            if (!ok) {
                return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            }

            String features = licenseText.getCustomSignedFeature("FEATURES");
            if (StringUtils.isNotBlank(features)) {
                // FEATURES is a pipe-separated list of names. Names that fromName maps to null are
                // dropped, so one unknown entry does not reject the rest.
                Arrays.stream(features.split("\\|"))
                        .map(LicenseFeature::fromName).filter(Objects::nonNull)
                        .forEach(allowedFeatures::add);
            }
            // The license expiry date goes into lastUpdated and the maintenance expiry into
            // endTime, both converted using the system default time zone.
            LicenseStatus result = new DefaultLicenseStatus.RecordEntryBuilder()
                    .setHidden(true).setKey(Translation.LicenseDialog_floating_license.translation())
                    .setVisible(true).setNote(licenseText.getLicenseID() + "")
                    .setTitle(user)
                    .setLastUpdated(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                    .setEndTime(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                    .build();
            return result;
        } else {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
    }

    /**
     * Builds the failure status with the message in the table slot, the row not visible, and the
     * given locked and required flags.
     */
    private LicenseStatus buildResult(LocalizedMessage message, boolean locked, boolean updateRequired) {
        return new DefaultLicenseStatus.RecordEntryBuilder()
                .setVisible(false).setLocked(locked).setTable(message)
                .setHidden(true).setRequired(updateRequired)
                .setKey(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * LICENSE_VALID maps to null, which is what buildResult passes on when a valid license has no
     * text. Statuses without a case get the unknown-error message.
     */
    private LocalizedMessage messageFor(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID:
                return null;
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    /**
     * True for the three slot and limit statuses and for an unreachable server; buildResult passes
     * this as the required flag.
     */
    private boolean isCapacityError(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
            default:
                return false;
        }
    }
}
