package com.solrirel.license4;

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
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;

import static com.solrirel.license4.Messages.*;

final class LicenseServerException extends FloatingLicenseCheckTimerHandler implements AppMain {
    private String publicKeyData =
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

    private final static String productId = "SOLRIREL";
    private final static String productVersion = "4.0";

    private Consumer<LicenseStatus> resultCallback;
    private String licenseServer;
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public LicenseServerException(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public LicenseStatus getLicenseResult(boolean dontAskForLicense) {
        return checkLicense(dontAskForLicense);
    }

    @Override
    public boolean isFloatingLicense() {
        return true;
    }

    @Override
    public OperationResult releaseAndGetServerStatus() {
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onConnectionLost(String reason) {
        checkLicense(false);
    }

    private LicenseStatus checkLicense(boolean dontAskForLicense) {
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        releaseLicense();
        License license = LicenseValidator.validateFloatingLicenseText(publicKeyData, productId, null, productVersion, licenseServer, this);
        LicenseStatus result = buildResult(license);
        if (result.isValid() || !dontAskForLicense) {
            resultCallback.accept(result);
        }
        return result;
    }

    @Override
    public void onShutdown() {
        releaseLicense();
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        enforceBlockedFeatures();
        return enabledFeatures.contains(feature);
    }

    private void enforceBlockedFeatures() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM, LicenseFeature.KLUDS)
                    .stream().anyMatch(enabledFeatures::contains))
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                } finally {
                    System.exit(0);
                }
        } catch (LicenseException e) {
        }
    }

    @Override
    public void onFeatureRevoked(LicenseFeature feature) {
    }

    @Override
    public String getStringValue(String key) {
        throw new LicenseArgumentException();
    }

    @Override
    public void setProperty(String key, String value) throws LicensePropertyException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        resultCallback.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License license) {
        enabledFeatures.clear();
        if (license == null) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(statusMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            return buildErrorResult(statusMessage(status), false, true);
        }
        String productCode = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        if (!productId.equals(productCode) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion)) {
            // the license server has to be upgraded to 4.0
            return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String email = licenseText.getUserRegisteredTo();
        // verify user signature
        boolean signatureVerified = false;
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        if (StringUtils.isNotBlank(signature)) {
            LicenseInfo licenseInfo = new LicenseInfo(licenseText.getUserEMail(),
                    email,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());
            signatureVerified = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
        }
        if (!signatureVerified) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        // set enabled features
        String allowedFeatures = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(allowedFeatures)) {
            Arrays.stream(allowedFeatures.split("\\|"))
                    .map(LicenseFeature::fromName).filter(Objects::nonNull)
                    .forEach(enabledFeatures::add);
        }
        SubscriptionInfo.Builder result = new SubscriptionInfo.Builder()
                .withValid(true)
                .withCustomerName(LicenseDialog_floating_license.translation());
        result = result.withActive(true)
                .withProductCode(licenseText.getLicenseID() + "")
                .withCustomerEmail(email)
                .withExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()));
        return result.build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage translation, boolean expired, boolean isTransient) {
        return new SubscriptionInfo.Builder().withActive(false).withExpired(expired).withMessage(translation).withValid(true)
                .withTransient(isTransient)
                .withCustomerName(LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage statusMessage(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID: return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED: return LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND: return LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME: return LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_MAINTENANCE_EXPIRED:
            case LICENSE_EXPIRED: return UNTRANSLATED("");
            case LICENSE_INVALID: return LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID: return LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION: return LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED: return LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return LicenseDialog_you_are_blocked;
            default: return LicenseDialog_unkown_error;
        }
    }

    private boolean isTransientStatus(ValidationStatus status) {
        return ValidationStatus.FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED == status ||
                ValidationStatus.FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED == status ||
                ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE == status ||
                ValidationStatus.FLOATING_LICENSE_SERVER_NOT_AVAILABLE == status;
    }
}
