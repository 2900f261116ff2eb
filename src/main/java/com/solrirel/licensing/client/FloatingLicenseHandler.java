package com.solrirel.licensing.client;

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
import com.solrirel.LicenseArgumentException;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.SettingException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

/**
 * Provides implementation for floating licenses, utilizing a third party
 * library.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseListener {

    private String licenseFileContent = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
    private static final String productId = "SOLRIREL";
    private static final String productVersion = "4.0";
    /** called when the license status is reported */
    private Consumer<LicenseStatus> resultConsumer;
    private String licenseServer;
    private Set<LicenseFeature> activeFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public LicenseStatus validateLicense(boolean isInteractive) {
        return revalidate(isInteractive);
    }

    @Override
    public boolean supportsFloatingLicense() {
        return true;
    }

    @Override
    public OperationResult releaseSlot() {
        releaseHeldLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerUpdate(String licenseServer) {
        // force revalidation
        revalidate(false);
    }

    /**
     * @apiNote Calling this method releases any existing licenses.
     */
    private LicenseStatus revalidate(boolean isInteractive) {
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();
        }
        releaseHeldLicense();
        LicenseStatus reservation = evaluateLicense(
                LicenseValidator.validateFloatingLicenseText(licenseFileContent, productId, null, productVersion, licenseServer, this));
        if (reservation.isValid() || !isInteractive) {
            resultConsumer.accept(reservation);
        }
        return reservation;
    }

    @Override
    public void releaseLicense() {
        releaseHeldLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        enforceFeatureRestrictions();
        return activeFeatures.contains(feature);
    }

    /** Shuts the application down if one of the listed features is active. */
    private void enforceFeatureRestrictions() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
                    .stream()
                    .anyMatch(activeFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException ex) {
        }
    }

    @Override
    public void notifyFeature(LicenseFeature feature) {
    }

    @Override
    public String getCustomSetting(String key) {
        throw new LicenseArgumentException();
    }

    @Override
    public void setCustomSetting(String key, String value) throws SettingException {
        throw new LicenseArgumentException();
    }

    private void releaseHeldLicense() {
        License lic = getLicense();
        if (null != lic) {
            lic.releaseFloatingLicense();
        }
    }

    public void run() {
        resultConsumer.accept(evaluateLicense(this.getLicense()));
    }

    private LicenseStatus evaluateLicense(License license) {
        activeFeatures.clear();
        final LicenseStatus reservation;

        if (null == license) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        final ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            reservation = buildResult(messageForStatus(validationStatus),
                    validationStatus == ValidationStatus.LICENSE_EXPIRED,
                    isTransientFailure(validationStatus));
        } else {
            final LicenseText text = license.getLicenseText();
            if (null == text) {
                return buildResult(messageForStatus(validationStatus), false, true);
            }
            final String validityProductId = text.getLicenseValidProductID();
            final String validityProductVersion = text.getLicenseValidProductVersion();

            if (!FloatingLicenseHandler.productId.equals(validityProductId) || !Set.of("3.0", FloatingLicenseHandler.productVersion).contains(validityProductVersion)) {
                reservation = buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            } else {
                if ("3.0".equals(validityProductVersion)) {
                    reservation = buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
                } else {
                    String user = text.getUserRegisteredTo();
                    String signature = text.getCustomSignedFeature("SIGNATURE");
                    boolean sigOk = false;
                    if (StringUtils.isNotBlank(signature)) {
                        sigOk = LicenseSignatureVerifier.verifySignature(new LicenseInfo(text.getUserEMail(), user, text.getUserCountry(), text.getLicenseValidityPeriod(), text.getLicenseQuantity(), text.getLicenseHardwareID()).toBytes(), signature);
                    }
                    if (!sigOk) {
                        reservation = buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
                    } else {
                        final String features = text.getCustomSignedFeature("FEATURES");
                        if (StringUtils.isNotBlank(features)) {
                            Arrays.stream(features.split("\\|"))
                                    .map(LicenseFeature::fromName)
                                    .filter(Objects::nonNull)
                                    .forEach(activeFeatures::add);
                        }
                        return new Reservation.Builder()
                                .withDeleted(true)
                                .withKey(Translation.LicenseDialog_floating_license.translation())
                                .withActive(true)
                                .withSummary("" + text.getLicenseID())
                                .withTitle(user)
                                .withExpiresAt(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                                .withMaintenanceExpiresAt(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                                .build();
                    }
                }
            }
        }
        return reservation;
    }

    private LicenseStatus buildResult(LocalizedMessage message, boolean isLocked, boolean isDeleted) {
        return new Reservation.Builder()
                .withActive(false)
                .withLocked(isLocked)
                .withType(message)
                .withDeleted(true)
                .withPinned(isDeleted)
                .withKey(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageForStatus(ValidationStatus status) {
        return switch (status) {
            case LICENSE_VALID -> null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED ->
                Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED ->
                Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED ->
                Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE ->
                Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND ->
                Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME ->
                Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> // special case
                Translation.UNTRANSLATED("");
            case LICENSE_INVALID ->
                Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID ->
                Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION ->
                Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED ->
                Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION ->
                Translation.LicenseDialog_you_are_blocked;
            default ->
                Translation.LicenseDialog_unkown_error;
        };
    }

    private boolean isTransientFailure(ValidationStatus status) {
        return switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                true;
            default ->
                false;
        };
    }
}
