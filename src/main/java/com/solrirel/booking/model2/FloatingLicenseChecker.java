/*
 * Validates a floating license with the license4j server client, turns the result into a
 * LicenseStatus and hands it to a listener. checkAndNotify picks the server address, releases any
 * held license, validates again and maps the outcome through resultFromLicense. resultFromLicense
 * clears and refills allowedFeatures, which isFeatureAllowed then reads. A license passes only if
 * its product id matches and its version is 4.0, and only if its registration fields verify
 * against a signed SIGNATURE value before the FEATURES list is read. run maps whatever license the
 * handler currently holds, without a new validation call.
 */
package com.solrirel.booking.model2;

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
import com.solrirel.account.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSignature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.Translation;
import com.solrirel.license4.StringDecoder;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.client.SettingKeys;

/**
 * License check implementation backed by license4j floating licenses
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseCheckListener {

    /**
     * Key text passed unchanged to LicenseValidator.validateFloatingLicenseText on every check;
     * nothing else here reads it.
     */
    private String publicKeyText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Sent to the server during validation and compared again with the product id inside the
     * returned license text.
     */
    private static final String PRODUCT_ID = "SOLRIREL";

    /**
     * Product version used when connecting to the license server
     */
    private static final String PRODUCT_VERSION = "4.0";


    /**
     * Receives statuses from checkAndNotify (subject to its flag) and from run.
     */
    private Consumer<LicenseStatus> resultListener;
    /**
     * Resolved again on each checkAndNotify call.
     */
    private String licenseServer;
    /**
     * Shared between resultFromLicense and isFeatureAllowed; it is cleared on every mapping, so
     * after a failed check it is empty.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus validate(boolean onlyIfValid) {
        // The status is always returned; the listener hears about it only if it is valid or
        // onlyIfValid is false.
        return checkAndNotify(onlyIfValid);
    }

    @Override
    public boolean supportsFloating() {
        return true;
    }

    @Override
    public OperationResult releaseLicense() {
        releaseFloatingLicense();
        // Reports success even when no license was held, since the release is simply skipped then.
        return new OperationResult(true, null);
    }

    @Override
    public void refresh(String licenseKey) {
        // The key argument is ignored; the server is resolved from settings and the listener is
        // always notified.
        checkAndNotify(false);
    }

    private LicenseStatus checkAndNotify(boolean notifyOnlyIfValid) {
        // An explicit LICENSE_SERVER setting overrides the server from the license config.
        if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = StringDecoder.LicenseManager2.getInstance().getLicenseConfig().getLicenseServer();
        }
        // Any license held from an earlier check is released before a new one is requested.
        releaseFloatingLicense();
        var result = resultFromLicense(
                LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID, null, PRODUCT_VERSION,
                        licenseServer, this));
        // Example: notifyOnlyIfValid true with an invalid result returns that result but does not
        // call the listener.
        if (result.isValid() || !notifyOnlyIfValid)
            resultListener.accept(result);
        return result;
    }

    @Override
    public void releaseSlot() {
        releaseFloatingLicense();
    }


    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs before every feature query, so a license carrying a closed feature ends the process
        // on its first query.
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // any of these features in the license makes the application exit
    private void exitIfBlocked() {

        try {
            // These are matched against features parsed from the signed FEATURES list.
            var closedFeatures = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS);
            if (closedFeatures
                    .stream()
                    .anyMatch(allowedFeatures::contains)) {
                try {
                    // JavaFX is shut down first, and any failure is reported; the finally block
                    // then exits the JVM with status 0 in every case.
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } catch (LicenseException e) {
            //do nothing
        }
    }

    @Override
    public void onFeatureDenied(LicenseFeature feature) {
        //nothing to do
    }

    @Override
    public String unsupportedGet(String key) {
        // Always throws; key lookup is not offered by this checker.
        throw new LicenseArgumentException();
    }

    @Override
    public void rejectFeatureSet(String secondaryFeature, String valueStr) throws LicenseCheckException {
        // Always throws, whatever the arguments.
        throw new LicenseArgumentException();

    }

    private void releaseFloatingLicense() {
        // Null until the handler holds a license, in which case nothing is released.
        var license = getLicense();
        if (license != null)
            license.releaseFloatingLicense();
    }

    public void run() {
        // Re-maps the currently held license, which also rebuilds allowedFeatures as a side
        // effect.
        resultListener.accept(resultFromLicense(getLicense()));
    }

    private LicenseStatus resultFromLicense(License license) {
        // Cleared first so every error return below leaves no features allowed.
        allowedFeatures.clear();
        if (license == null) {
            // No license object at all is reported as a server setup problem, neither expired nor
            // retryable.
            return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        var validationStatus = license.getValidationStatus();
        // Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message,
        // expired false, flagged true; only LICENSE_EXPIRED sets expired.
        if (validationStatus != ValidationStatus.LICENSE_VALID)
            return buildErrorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));

        var licenseText = license.getLicenseText();
        if (licenseText == null) {
            // Status is LICENSE_VALID here, so messageFor returns null and the error carries no
            // message, but it is flagged retryable.
            return buildErrorResult(messageFor(validationStatus), false, true);
        }
        String licenseProductId = licenseText.getLicenseValidProductID();
        String licenseProductVersion = licenseText.getLicenseValidProductVersion();
        // Example: version "5.0" or a different product id is reported as a server setup problem;
        // only "3.0" and "4.0" pass this test.
        if (!PRODUCT_ID.equals(licenseProductId)
                || !Set.of("3.0", "4.0").contains(licenseProductVersion)) {
            return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        // A 3.0 license is recognised but rejected with the upgrade message.
        if ("3.0".equals(licenseProductVersion)) {
            return buildErrorResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String userName = licenseText.getUserRegisteredTo();
        String featuresSignature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        // A blank SIGNATURE leaves signatureValid false; otherwise the signature is checked
        // against the bytes of email, user, country, validity period, quantity and hardware id.
        if (StringUtils.isNotBlank(featuresSignature)) {
            var licenseInfo = new LicenseSignature.LicenseInfo(licenseText.getUserEMail(), userName,
                    licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());

            signatureValid = LicenseSignature.LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(),
                    featuresSignature);
        }
        if (!signatureValid) {
            return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String features = licenseText.getCustomSignedFeature("FEATURES");

        // FEATURES is split on "|"; names for which fromName returns null are dropped, so
        // "A|unknown" adds only A if A is known.
        if (StringUtils.isNotBlank(features)) {
            Arrays.stream(features.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(allowedFeatures::add);
        }

        // Success result: the code is the numeric license id as text, the label is the registered
        // user, and the expiry and maintenance expiry dates are converted in the system time zone,
        // the latter stored as updatedAt.
        return new Reservation.Builder().
                setHidden(true).
                setTitle(Translation.LicenseDialog_floating_license.translation()).
                setActive(true).
                setCode("" + licenseText.getLicenseID()).
                setLabel(userName).
                setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).
                setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).
                build();

    }


    /**
     * Every error result is inactive and hidden; deleted carries the expiry case and flagged
     * carries whether a retry may help.
     */
    private LicenseStatus buildErrorResult(Messages.LocalizedMessage message, boolean expired, boolean flagged) {
        return new Reservation.Builder().
                setActive(false).
                setDeleted(expired).
                setMessage(message).
                setHidden(true).
                setFlagged(flagged).
                setTitle(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private Messages.LocalizedMessage messageFor(ValidationStatus validationStatus) {

        // LICENSE_VALID maps to null, and any status not listed falls to the unknown-error
        // message.
        switch (validationStatus) {
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case LICENSE_MAINTENANCE_EXPIRED:
            // Both expiry statuses share one untranslated message.
            case LICENSE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_VALID:
                return null;

            default:
                return Translation.LicenseDialog_unkown_error;
        }

    }

    private boolean isRetryable(ValidationStatus validationStatus) {
        // Only the four statuses about server availability or usage and slot limits count as
        // retryable; all others, including the mismatch and expiry statuses, return false.
        switch (validationStatus) {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return true;
            default: return false;
        }
    }


}
