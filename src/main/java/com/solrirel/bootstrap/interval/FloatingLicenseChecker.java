/*
 * Checks a floating license against a license server through license4j, turns the outcome into a
 * LicenseStatus and passes it to the callback given at construction. checkAndNotify picks the
 * server address, releases any license it already holds and validates again. parseLicense then
 * builds the status. run, which overrides a method of the FloatingLicenseCheckTimerHandler base,
 * re-parses the license the base class currently holds. Every parse first empties grantedFeatures
 * and refills it only on full success, so containsItem sees only the features of the latest
 * successful check.
 */
package com.solrirel.bootstrap.interval;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements MutableTable {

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

    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * The callback receives every status that checkAndNotify decides to report and every status
     * produced by run.
     */
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    } // end constructor

    /**
     * Delegates to checkAndNotify with flag as the notify argument, so true suppresses the
     * callback for a failed check.
     */
    @Override
    public LicenseStatus toggleFlag(boolean flag) {
        return checkAndNotify(flag);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    /**
     * Gives back any held floating license and always reports success.
     */
    @Override
    public OperationResult getServer() {
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    /**
     * The name argument is ignored; this passes false, so the callback fires whatever the outcome.
     */
    @Override
    public void setName(String name) {
        checkAndNotify(false);
    }

    /**
     * With notify false the callback always receives the status. With notify true it receives only
     * a valid one, and a failure just goes back to the caller.
     */
    private LicenseStatus checkAndNotify(boolean notify) {
        // A value set under the config key takes precedence over the license manager's stored
        // settings.
        if (ConfigKey.LICENSE_SERVER.isSet())
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        else
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        // The previously held floating license is released before asking for a new one.
        releaseFloatingLicense();
        LicenseStatus status = parseLicense(LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        if (status.isValid() || !notify)
            resultCallback.accept(status);

        return status;
    }

    @Override
    public void clear() {
        releaseFloatingLicense();
    }

    /**
     * The exit check runs before the lookup, so asking for any feature can end the process.
     */
    @Override
    public boolean containsItem(LicenseFeature feature) {
        exitIfBlocked();
        return grantedFeatures.contains(feature);
    }

    /**
     * If any of the four listed features is currently granted, the JavaFX platform is asked to
     * exit. Any throwable from that is reported, and the finally block ends the JVM with status 0
     * whether or not Platform.exit succeeded.
     */
    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains))
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                } // end try
        } catch (LicenseException e) {
            // ignored
        }
    }

    @Override
    public void addItem(LicenseFeature feature) {
    }

    @Override
    public String resolveName(String name) {
        throw new LicenseArgumentException();
    }

    @Override
    public void putEntry(String key, String value) throws LicenseConfigException {
        throw new LicenseArgumentException();
    }

    /**
     * Does nothing when the base class holds no license yet.
     */
    private void releaseFloatingLicense() {
        License license = getLicense();
        if (license != null)
            license.releaseFloatingLicense();
    }

    /**
     * The timer path skips server resolution and release, and the callback always receives the
     * result of parsing the license already held.
     */
    public void run() {
        resultCallback.accept(parseLicense(getLicense()));
    }

    /**
     * Checks run in a fixed order, and the first failure returns a non-floating status built by
     * buildResult. A license that passes every check produces a floating record carrying license
     * details.
     */
    private LicenseStatus parseLicense(License license) {
        // Cleared first so that no failure path can leave features from an earlier license in
        // place.
        grantedFeatures.clear();
        if (license == null)
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        ValidationStatus validationStatus = license.getValidationStatus();
        // An expired license sets the locked flag. The four statuses accepted by
        // isTransientFailure set the deleted flag.
        if (validationStatus != ValidationStatus.LICENSE_VALID)
            return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isTransientFailure(validationStatus));

        LicenseText licenseText = license.getLicenseText();
        // Valid status without license text is reported with the deleted flag set.
        if (licenseText == null)
            return buildResult(messageFor(validationStatus), false, true);

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // Only the product ID SOLRIREL with version "3.0" or "4.0" passes here. For example,
        // version "2.0" fails with not-set-up, while "3.0" passes but is stopped by the next
        // check.
        if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", PRODUCT_VERSION).contains(licenseValidProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        } // end if

        // Licenses for the older version are reported as needing an upgrade on the server side.
        if ("3.0".equals(licenseValidProductVersion))
            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        // The signature is checked over the user, validity, quantity and hardware fields; a blank
        // SIGNATURE feature leaves signatureValid false, so the license is rejected.
        if (StringUtils.isNotBlank(customSignedFeature))
            signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(
                            licenseText.getUserEMail(),
                            userRegisteredTo,
                            licenseText.getUserCountry(),
                            licenseText.getLicenseValidityPeriod(),
                            licenseText.getLicenseQuantity(),
                            licenseText.getLicenseHardwareID()).toBytes(),
                    customSignedFeature);
        if (!signatureValid)
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);

        String featureList = licenseText.getCustomSignedFeature("FEATURES");
        // FEATURES is a pipe-separated list. For example, "A|B" yields two names, each mapped
        // through fromName, and names that map to null are skipped.
        if (StringUtils.isNotBlank(featureList))
            Arrays.stream(featureList.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(grantedFeatures::add);

        // Expiry and maintenance expiry dates are converted to local date-times in the system
        // default zone.
        return new Record.Builder()
                .setArchived(true)
                .setPrimaryId(Translation.LicenseDialog_floating_license.translation())
                .setFloating(true)
                .setLabel("" + licenseText.getLicenseID())
                .setSecondaryId(userRegisteredTo)
                .setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Failure statuses always carry floating false, archived true and the floating-license title;
     * the message and the two flags vary per case.
     */
    private LicenseStatus buildResult(LocalizedMessage status, boolean locked, boolean deleted) {
        return new Record.Builder()
                .setFloating(false)
                .setLocked(locked)
                .setStatus(status)
                .setArchived(true)
                .setDeleted(deleted)
                .setPrimaryId(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Maps each license4j validation status to a dialog message. Several statuses share one
     * message, such as both slot-limit cases, and unlisted statuses fall to the unknown-error
     * message.
     */
    private LocalizedMessage messageFor(ValidationStatus status) {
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
     * Exactly the four statuses below count as transient, namely slot or use-time limits and an
     * unreachable server. parseLicense passes this as the deleted flag.
     */
    private boolean isTransientFailure(ValidationStatus status) {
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

    private Consumer<LicenseStatus> resultCallback;
    private String licenseServer;
    /**
     * Written only by parseLicense and read by containsItem and exitIfBlocked.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

} // end class
