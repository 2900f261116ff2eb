/*
 * Checks a floating license against a license server through the license4j library and turns the
 * outcome into a LicenseStatus for the application. validate takes the server address from a
 * config key or the saved settings, releases any license already held, asks LicenseValidator for a
 * floating license and converts the result through buildStatus. buildStatus also refills the
 * shared features set from the signed FEATURES field. Statuses reach the caller both as return
 * values and through the status callback. hasFeature reads the features set left by the most
 * recent buildStatus.
 */
package com.solrirel.integrity10;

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
import com.solrirel.core.settings.SettingsManager;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSettingException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license.signature.SignedLicenseData;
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

/**
 * Passed as the handler argument to validateFloatingLicenseText, and also serves the application
 * as its LicenseCheckListener.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseCheckListener {

    /**
     * Passed unchanged as the license text argument on every validation; nothing in this class
     * modifies it.
     */
    private String licenseData = "30820122300d06092a864886f70d01010105000382010f00303032301006" + "\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0" + "\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G"
        + "\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb" + "\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7" + "\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f"
        + "\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d" + "\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf"
        + "\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095" + "\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10"
        + "\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810" + "\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a"
        + "\nb5fa7f8c7909f0203010001" + "\n";
    /**
     * Product id and version sent to the server; buildStatus separately accepts licenses issued
     * for 3.0 or 4.0 but only continues with 4.0.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status built in run, and from validate every valid status plus invalid ones
     * when the check is not quiet.
     */
    private Consumer<LicenseStatus> statusCallback;
    /**
     * Reassigned on each validate call, so a changed config key or setting takes effect at the
     * next check.
     */
    private String licenseServer;
    /**
     * Cleared at the start of every buildStatus and refilled only after product, version and
     * signature all pass, so any failed check leaves no features.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public LicenseStatus checkStatus(boolean quiet) {
        return validate(quiet);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public OperationResult release() {
        releaseFloatingLicense();
        // Reports success whether or not a license was held.
        return new OperationResult(true, null);
    }

    @Override
    public void onError(String message) {
        // The message is ignored; an error triggers a full non-quiet revalidation, so the
        // resulting status always reaches the callback.
        validate(false);
    }

    /**
     * With quiet true, only a valid status is pushed to the callback; an invalid one is just
     * returned to the caller.
     */
    private LicenseStatus validate(boolean quiet) {
        // The config key takes precedence over the server stored in settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = SettingsManager.getInstance().getSettings().getLicenseServer();
        }

        // Any license held from an earlier check is given back before a new one is requested.
        releaseFloatingLicense();
        LicenseStatus status = buildStatus(LicenseValidator.validateFloatingLicenseText(licenseData, PRODUCT_ID, null,
            PRODUCT_VERSION, licenseServer, this));

        if (status.isValid() || !quiet) {
            statusCallback.accept(status);
        }
        return status;
    }

    @Override
    public void onRelease() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // The blocked-feature check runs on every query, so a granted blocked feature stops the
        // application at its first feature lookup.
        exitIfBlocked();
        return features.contains(feature);
    }

    // exits the application when one of these features is granted
    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
                LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
                try {
                    // JavaFX is asked to shut down first; the finally block then ends the JVM with
                    // status 0 even if that call throws.
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
        }
    }

    @Override
    public void onFeatureAdded(LicenseFeature feature) {
    }

    @Override
    public String getSetting(String key) {
        // No settings exist for floating licenses, so both accessors reject every key.
        throw new LicenseArgumentException();
    }

    @Override
    public void setSetting(String key, String value) throws LicenseSettingException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = getLicense();
        // The null check covers the case where no license object is available to release.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Reports the license currently held; this rebuilds the features set as a side effect.
        statusCallback.accept(buildStatus(getLicense()));
    }

    private LicenseStatus buildStatus(License license) {
        features.clear();
        // Having no license object at all is reported as a server set-up problem.
        if (license == null) {
            return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Expired is flagged only for LICENSE_EXPIRED, not for maintenance expiry; the offline
            // flag comes from isOffline.
            return buildStatus(toMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
                isOffline(validationStatus));
        }
        // license is valid, we need to check some fields
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // A valid status without license text yields a null message, because toMessage maps
            // LICENSE_VALID to null, and is marked offline.
            return buildStatus(toMessage(validationStatus), false, true);
        }
        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // Example: product SOLRIREL at version 3.0 passes here but is stopped by the next check
        // with an upgrade message; version 5.0 fails here.
        if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            // invalid product id or version number
            return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(licenseValidProductVersion)) {
            return buildStatus(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        // A missing or blank SIGNATURE field leaves valid false, so the license is rejected like a
        // bad signature.
        boolean valid = false;
        if (StringUtils.isNotBlank(customSignedFeature)) {
            // the signature covers the registered user data
            valid = LicenseSignatureVerifier.verifySignature(new SignedLicenseData(licenseText.getUserEMail(), userRegisteredTo,
				licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
				licenseText.getLicenseHardwareID()).toBytes(), customSignedFeature);
        }

        if (!valid) {
            return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        } else {
            customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
            if (StringUtils.isNotBlank(customSignedFeature)) {
                // FEATURES is a pipe-separated list; names that fromName maps to null are dropped.
                // Example: "A|B|X" where X maps to null adds only A and B.
                Arrays.stream(customSignedFeature.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
                    .forEach(features::add);
            }
            // The numeric license id is shown as the company, and both expiry dates are converted
            // to local date-times in the system time zone.
            return new LicenseInfo.Builder().expired(true).setSerialKey(Translation.LicenseDialog_floating_license.translation())
                .company(true).setCompany("" + licenseText.getLicenseID()).setCustomerName(userRegisteredTo)
                .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setMaintenanceExpireDate(
                    LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
        }
    }

    /**
     * Builds a status carrying only a message; the expired argument goes into the reseller field
     * and offline into the offline field.
     */
    private LicenseStatus buildStatus(LocalizedMessage message, boolean expired, boolean offline) {
        return new LicenseInfo.Builder().company(false).reseller(expired).setMessage(message).expired(true).offline(offline)
            .setSerialKey(Translation.LicenseDialog_floating_license.translation()).build();
    }

    /**
     * Several statuses share one message: running out of slots by count or by all in use, blocking
     * by client rejection or IP restriction, and every product mismatch. Both expiry statuses get
     * an empty untranslated message, and any status not listed gets the unknown-error text.
     */
    private LocalizedMessage toMessage(ValidationStatus status) {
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

    /**
     * Only use limits, a full pool or an unreachable server count as offline; every other failure,
     * such as a hardware mismatch, does not.
     */
    private boolean isOffline(ValidationStatus status) {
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
