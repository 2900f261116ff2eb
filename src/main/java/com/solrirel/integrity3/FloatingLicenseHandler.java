package com.solrirel.integrity3;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.base.util.LicenseManager;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyWriteException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.license.LicenseSignature;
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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseHandler {

    private String licenseText =
            "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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

    private Consumer<LicenseStatus> callback;
    private String licenseServer;
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus checkLicense(boolean onlyCheck) {
        return validateLicense(onlyCheck);
    }

    @Override
    public boolean isFloatingLicense() {
        return true;
    }

    @Override
    public OperationResult releaseLicense() {
        releaseSeat();
        return new OperationResult(true, null);
    }

    @Override
    public void onValidationFailed(String messageCode) {
        // react by revalidating
        validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean onlyCheck) {
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager.getInstance().getSettings().getLicenseServer();
        }
        // release a seat still held before validating again
        releaseSeat();

        LicenseStatus licenseStatus = buildResult(LicenseValidator.validateFloatingLicenseText(licenseText, productId, null, productVersion, licenseServer, this));
        if (licenseStatus.isValid() || !onlyCheck) {
            callback.accept(licenseStatus);
        }
        return licenseStatus;
    }

    @Override
    public void releaseSeatOnStart() {
        releaseSeat();
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
        }
    }

    @Override
    public void removeFeature(LicenseFeature feature) {
        // features are taken from the floating license only
    }

    @Override
    public String getProperty(String name) {
        throw new LicenseArgumentException();
    }

    @Override
    public void setProperty(String name, String value) throws PropertyWriteException {
        throw new LicenseArgumentException();
    }

    private void releaseSeat() {
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        callback.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License license) {
        enabledFeatures.clear();
        if (license == null) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(
                    toMessage(validationStatus),
                    validationStatus == ValidationStatus.LICENSE_EXPIRED,
                    isRetryableStatus(validationStatus)
            );
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            return buildErrorResult(toMessage(validationStatus), false, true);
        }
        String productID = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        if (!productId.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String owner = licenseText.getUserRegisteredTo();
        String signatureRawData = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean authentic = StringUtils.isNotBlank(signatureRawData) && LicenseSignature.verify(
                new LicenseInfo(
                        licenseText.getUserEMail(),
                        owner,
                        licenseText.getUserCountry(),
                        licenseText.getLicenseValidityPeriod(),
                        licenseText.getLicenseQuantity(),
                        licenseText.getLicenseHardwareID()
                ).toBytes(),
                signatureRawData);
        if (!authentic) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String featuresText = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresText)) {
            Arrays.stream(featuresText.split("\\|")).map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(enabledFeatures::add);
        }
        return new DefaultLicenseStatus.Builder().withLocked(true)
                .withTitle(Translation.LicenseDialog_floating_license.translation())
                .withValid(true)
                .withLocation(licenseText.getLicenseID() + "")
                .withSubtitle(owner)
                .withDueAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean expired, boolean hidden) {
        return new DefaultLicenseStatus.Builder().withValid(false)
                .withArchived(expired)
                .withPriority(message)
                .withLocked(true)
                .withHidden(hidden)
                .withTitle(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage toMessage(ValidationStatus validationStatus) {
        switch (validationStatus) {
            case LICENSE_VALID:
                return null;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    private boolean isRetryableStatus(ValidationStatus validationStatus) {
        switch (validationStatus) {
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
