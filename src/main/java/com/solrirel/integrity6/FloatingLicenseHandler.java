/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to the callback given at construction. validateLicense picks the server address,
 * gives back any seat already held, asks the license4j validator for a floating license with this
 * object as its timer handler, and passes the result to buildResult. buildResult checks the
 * status, product ID and version and a custom signature, then fills grantedFeatures, the set that
 * hasFeature reads. Every buildResult call clears that set first, so it only reflects the most
 * recent result. The LicenseListener methods delegate to these steps.
 */
package com.solrirel.integrity6;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.app.settings.SettingsManager;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.LicensingException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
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

import static com.solrirel.license4.Messages.*;

/**
 * Registered with the validator as its FloatingLicenseCheckTimerHandler in validateLicense, and
 * implements LicenseListener for the rest of the application.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseListener {

    private String publicKeyData = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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

    private final static String PRODUCT_ID = "SOLRIREL";
    private final static String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status reported by validateLicense and run; set once in the constructor.
     */
    private Consumer<LicenseStatus> callback;
    /**
     * Server address chosen on the latest validateLicense call; only read when it is passed to the
     * validator.
     */
    private String licenseServer;

    /**
     * Features decoded from the signed FEATURES entry of the last valid license; cleared at the
     * start of every buildResult, so it is empty after any failed check.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus checkLicense(final boolean silentWhenInvalid) {
        // Revalidates against the server on each call rather than returning a cached status.
        return validateLicense(silentWhenInvalid);
    }

    @Override
    public boolean isFloatingEnabled() {
        return true;
    }

    @Override
    public OperationResult getSessionInfo() {
        // Gives back the floating seat and always reports success with no payload.
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onLicenseMessage(String message) {
        // The message text is ignored; any message triggers a full, non-silent revalidation, so
        // the callback always hears the outcome.
        validateLicense(false);
    }

    private LicenseStatus validateLicense(final boolean silentWhenInvalid) {
        // A configured LICENSE_SERVER key takes precedence over the server saved in user settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = SettingsManager.getInstance().getSettings().getLicenseServer();
        }

        // Any seat obtained by an earlier validation is released before a new one is requested.
        releaseLicense();

        // The null argument leaves the product edition unspecified, and this object is registered
        // as the timer handler.
        License license = LicenseValidator.validateFloatingLicenseText(
            publicKeyData,
            PRODUCT_ID,
            null,
            PRODUCT_VERSION,
            licenseServer,
            this
        );

        LicenseStatus result = buildResult(license);
        // Valid results always reach the callback; invalid ones do so only when the caller did not
        // ask for silence, though they are returned either way.
        if (result.isValid() || !silentWhenInvalid) {
            callback.accept(result);
        }
        return result;
    }

    @Override
    public void releaseSeat() {
        releaseLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Runs on every feature query, so a blocked feature ends the process before any answer is
        // returned.
        exitIfBlocked();
        return grantedFeatures.contains(feature);
    }

    // Shuts the application down when any of these features has been granted
    private void exitIfBlocked() {
        try {
            if (List.of(
                LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS
            ).stream().anyMatch(grantedFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                } finally {
                    // Sits in finally so the JVM exits with status 0 even when Platform.exit
                    // throws; in that case the throwable is reported first.
                    System.exit(0);
                }
            }
        } catch (LicenseException err) {}
    }

    @Override
    public void onFeatureChanged(LicenseFeature feature) {
    }

    @Override
    public String fetchProperty(String name) {
        // Property access is not supported here; both property accessors always throw.
        throw new LicenseArgumentException();
    }

    @Override
    public void setProperty(String name, String value) throws LicensingException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        // getLicense comes from the superclass; null means nothing is held, so there is nothing to
        // release.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Reports the currently held license without contacting the server; because it goes through
     * buildResult it also rebuilds grantedFeatures.
     */
    public void run() {
        callback.accept(buildResult(getLicense()));
    }



    private LicenseStatus buildResult(License license) {
        grantedFeatures.clear();
        if (license == null) {
            // Having no license object at all is reported as a misconfigured server, neither
            // retryable nor expired.
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        com.license4j.ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != com.license4j.ValidationStatus.LICENSE_VALID) {
            // expired is set only for LICENSE_EXPIRED, not LICENSE_MAINTENANCE_EXPIRED; retryable
            // follows isTransientStatus, so for example FLOATING_LICENSE_SERVER_NOT_AVAILABLE
            // yields a retryable error.
            return buildErrorResult(statusToMessage(validationStatus), validationStatus == com.license4j.ValidationStatus.LICENSE_EXPIRED, isTransientStatus(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // At this point the status is LICENSE_VALID, so statusToMessage returns null and the
            // error carries no message but is marked retryable.
            return buildErrorResult(statusToMessage(validationStatus), false, true);
        }

        String productID = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // Version 3.0 passes this set check only to be caught by the next test: for example 3.0
        // gives the needs-upgrade message, while 5.0 fails here as not set up correctly.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion)) {
            return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");

        boolean isValid = false;
        // A missing or blank SIGNATURE entry leaves isValid false and the license is rejected;
        // otherwise the six user and license fields are serialized by LicenseInfo and the
        // signature is checked against those bytes.
        if (StringUtils.isNotBlank(signature)) {
            LicenseInfo licenseInfo =
                new LicenseInfo(licenseText.getUserEMail(),
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());
            isValid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
        }
        if (!isValid) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String featureList = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featureList)) {
            // Entries are pipe separated; for example "A|B" is split into A and B, and names that
            // fromName maps to null are dropped rather than failing the check.
            Arrays.stream(featureList.split("\\|"))
                .map(LicenseFeature::fromName)
                .filter(Objects::nonNull)
                .forEach(grantedFeatures::add);
        }
        // The body is the license ID as text, and both the expiry and maintenance dates are
        // converted to local date-times in the system default time zone.
        return new LicenseDisplay.Builder()
            .withFloating(true)
            .withName(LicenseDialog_floating_license.translation())
            .withActive(true)
            .withBody(""+licenseText.getLicenseID())
            .withOwner(userRegisteredTo)
            .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
            .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
            .build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean expired, boolean retryable) {
        // Every failure result is inactive and floating; the message may be null, as on the
        // missing license text path.
        return new LicenseDisplay.Builder()
            .withActive(false)
            .withExpired(expired)
            .withMessage(message)
            .withFloating(true)
            .withRetryable(retryable)
            .withName(LicenseDialog_floating_license.translation())
            .build();
    }

    /**
     * Several statuses share a message, such as the two seat-exhaustion statuses and the two
     * expiry statuses; any unlisted status falls to the unknown-error message.
     */
    private LocalizedMessage statusToMessage(com.license4j.ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID:
                return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND:
                return LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return UNTRANSLATED("");
            case LICENSE_INVALID:
                return LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return LicenseDialog_you_are_blocked;
            default:
                return LicenseDialog_unkown_error;
        }
    }

    /**
     * Only seat and usage limits and an unreachable server count as transient, so buildResult
     * marks just those errors retryable.
     */
    private boolean isTransientStatus(com.license4j.ValidationStatus status) {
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
