/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to a listener. Each validation reads the server address from a config key or,
 * failing that, from saved settings. It then releases any seat still held, asks the license
 * library to validate, and maps the returned License through buildLicenseResult. The features set
 * is shared state: buildLicenseResult clears it on every call and refills it only for a signed
 * license with a matching product, and isFeatureAvailable reads it. The run and onValidationFailed
 * callbacks also re-report status to the listener.
 */
package com.fenvovik;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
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
import com.solrirel.license.InvalidLicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.check.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license.signature.SignedLicenseData;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.ui.settings.SettingsManager;

import static com.solrirel.license4.Messages.*;

/**
 * Serves both as the library's timer handler, passed as the last argument to
 * validateFloatingLicenseText, and as the application's LicenseProvider.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

    /**
     * Key text handed unchanged to the library on every validation; nothing in this class reads or
     * splits it.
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

    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Set once in the constructor; receives statuses from validateAndNotify, subject to its
     * filter, and every status built by run.
     */
    private Consumer<LicenseStatus> listener;
    private String licenseServer;
    /**
     * Holds the features of the last accepted license; it is empty after any failed build, because
     * buildLicenseResult clears it before checking anything.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public FloatingLicenseChecker(final Consumer<LicenseStatus> listener){
        this.listener = listener;
    }

    @Override
    public LicenseStatus validateLicense(boolean notify) {
        // When notify is true only valid statuses reach the listener, and when false every status
        // does; the status is returned either way.
        return validateAndNotify(notify);
    }

    @Override
    public boolean supportsFloating(){
        return true;
    }

    @Override
    public OperationResult releaseAndGetStatus() {
        // Reports success with a null payload no matter whether a seat was actually held.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onValidationFailed(final String validationMessage) {
        // Revalidates from scratch with the filter off, so the listener also hears about the
        // failure; the library's message text is not used.
        validateAndNotify(false);
    }

    private LicenseStatus validateAndNotify(boolean notifyOnlyValid){
        // A value in the config key takes precedence over the one saved in settings.
        if(ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.licenseServer = SettingsManager.getInstance().getSettings().getLicenseServer();
        }
        // The seat from an earlier validation is released before a new one is requested.
        releaseFloatingLicense();
        final LicenseStatus status = buildLicenseResult(
                LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null,  PRODUCT_VERSION, licenseServer, this));
        // Example: with notifyOnlyValid true and a server-unavailable status, the listener is
        // skipped but the caller still gets the status.
        if(status.isValid() || !notifyOnlyValid){
            listener.accept(status);
        }
        return status;
    }

    @Override
    public void releaseSeat() {
        releaseFloatingLicense();
    }

    @Override
    public  boolean isFeatureAvailable(final LicenseFeature feature){
        // This check runs on every feature query, so a license granting one of the listed features
        // ends the process at the first query, not at validation time.
        exitIfBlocked();
        return features.contains(feature);
    }

    // Shuts the application down when the license grants any of these features.
    private void exitIfBlocked(){
        try {
            if(
                    List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
                            .anyMatch(f -> features.contains(f))
            ) try {
                // JavaFX is asked to exit first; any failure is reported, and the finally block
                // ends the process with status 0 in every case.
                Platform.exit();
            } catch (final Throwable throwable) {
                ErrorReporter.report(throwable);
            } finally {
                System.exit(0);
            }
        } catch (final LicenseCheckException ignored) {
        }
    }

    @Override
    public void onFeatureChanged(LicenseFeature feature) {

    }

    @Override
    public String getCustomField(String name) {
        // Custom fields are not supported for floating licenses; both accessors always throw.
        throw new LicenseArgumentException();
    }

    @Override
    public void setCustomField(String name, String value) throws InvalidLicenseException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        // getLicense comes from the library base class; the null check makes release a no-op when
        // no license is held.
        final var license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Rebuilds the status from the license already held, without revalidating or releasing a
        // seat; it still clears and refills features.
        listener.accept(buildLicenseResult(getLicense()));
    }

    private LicenseStatus buildLicenseResult(final License license) {
        features.clear();
        // A missing license yields the not-set-up message, with expired false and the error not
        // visible.
        if (license == null) return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        final var validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // The expired flag is true only for LICENSE_EXPIRED, not for maintenance expiry.
            // Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message,
            // expired false and visible true.
            return buildErrorResult(toErrorMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
        }
        final var licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID here, so toErrorMessage yields null as the kind, while
            // the error stays visible.
            return buildErrorResult(toErrorMessage(validationStatus), false, true);
        }
        final var validatedProductID = licenseText.getLicenseValidProductID();
        final var validatedProductVersion = licenseText.getLicenseValidProductVersion();
        // Only product versions "3.0" and "4.0" pass; a "3.0" license is answered with the
        // needs-upgrade message.
        if (PRODUCT_ID.equals(validatedProductID) && Set.of("3.0", PRODUCT_VERSION).contains(validatedProductVersion)) {
            if ("3.0".equals(validatedProductVersion)) {
                return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
            }

            final var user = licenseText.getUserRegisteredTo();
            final var signature = licenseText.getCustomSignedFeature("SIGNATURE");
            boolean isSigned = false;
            // A blank or missing SIGNATURE leaves isSigned false, which is rejected below. The
            // signed bytes cover email, user, country, validity period, quantity and hardware ID,
            // in that order.
            if(StringUtils.isNotBlank(signature)) {
                isSigned = LicenseSignatureVerifier.verifySignature(
                        new SignedLicenseData(
                                licenseText.getUserEMail(),
                                user,
                                licenseText.getUserCountry(),
                                licenseText.getLicenseValidityPeriod(),
                                licenseText.getLicenseQuantity(),
                                licenseText.getLicenseHardwareID()
                        ).toBytes(),
                        signature
                );
            }
            if(!isSigned){
                return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
            }
            String customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
            if(StringUtils.isNotBlank(customSignedFeature)){
                // FEATURES is a pipe-separated list; any name for which fromName yields null is
                // dropped.
                Arrays.stream(customSignedFeature.split("\\|"))
                        .map(LicenseFeature::fromName)
                        .filter(Objects::nonNull)
                        .forEach(features::add);
            }
            // The owner is the license ID turned into a string by concatenation.
            return new LicenseInfo.Builder()
                    .setHidden(true)
                    .setCode(LicenseDialog_floating_license.translation())
                    .setEnabled(true)
                    .setOwner("" + licenseText.getLicenseID())
                    .setName(user)
                    .setLastCheckedAt(
                            LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                    .setExpiresAt(
                            LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                    .build();
        }
        // Reached when the product ID differs or the version is neither accepted value.
        return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    /**
     * Error statuses are always disabled and hidden; the message becomes the kind and the visible
     * flag is passed through.
     */
    private LicenseStatus buildErrorResult(final LocalizedMessage errorMessage, final boolean expired, final boolean visible){
        return new LicenseInfo.Builder()
                .setEnabled(false)
                .setExpired(expired)
                .setKind(errorMessage)
                .setHidden(true)
                .setVisible(visible)
                .setCode(LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage toErrorMessage(final ValidationStatus status) {
        return switch (status) {
            // The validity check in buildLicenseResult sends LICENSE_VALID here only for a license
            // without text, and it produces null.
            case LICENSE_VALID -> null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED -> LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND -> LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME -> LicenseDialog_please_check_your_system_date_and_time;
            // Both expiry statuses map to an empty untranslated message.
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Messages.UNTRANSLATED("");
            case LICENSE_INVALID -> LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID -> LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED -> LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> LicenseDialog_you_are_blocked;
            // Any status not listed falls back to the unknown-error message.
            default -> LicenseDialog_unkown_error;
        };
    }

    private boolean isRetryableStatus(final ValidationStatus status) {
        return switch (status) {
            // Only these four statuses, seat or time limits and an unreachable server, mark the
            // error as visible in buildLicenseResult.
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                    FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
                    FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
                    FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
            default -> false;
        };
    }


}
