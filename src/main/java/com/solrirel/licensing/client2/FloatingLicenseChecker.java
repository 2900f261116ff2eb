/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus pushed to resultListener. checkLicense picks the server address, releases
 * any held license, validates, and hands the returned License to resolveLicense. resolveLicense
 * checks the validation status, product id and version, and a custom signature, and then fills
 * enabledFeatures from the signed feature list. The checker passes itself to the library as the
 * timer handler, so run and onServerError re-enter this flow later. hasFeature reads
 * enabledFeatures, which each resolveLicense pass clears first.
 */
package com.solrirel.licensing.client2;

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
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseAccessException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseServerException{

    /**
     * Set again on every checkLicense call, where the configured override wins over the stored
     * settings.
     */
    private String licenseServer;

    /**
     * Key text passed as the first argument of validateFloatingLicenseText.
     */
    private String publicKeyPem = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
    /**
     * Version requested from the server; resolveLicense still accepts 3.0 license text so that it
     * can report that an upgrade is needed.
     */
    private static final String productVersion = "4.0";
    private Consumer<LicenseStatus> resultListener;
    /**
     * Rebuilt by every resolveLicense call, and left empty after any failed check.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus validateLicense(boolean b) {
        // When b is true, a failed result is returned to the caller but not sent to the listener.
        return checkLicense(b);
    }

    @Override
    public boolean isFloatingSupported() {
        return true;
    }

    @Override
    public OperationResult releaseAndRespond() {
        // Reports success whether or not a license was held.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerError(String s) {
        // Passing false makes the listener hear a failed result too, because checkLicense
        // withholds invalid results only when its flag is true.
        checkLicense(false);
    }

    private LicenseStatus checkLicense(boolean b) {
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance()
                    .getSettings().getLicenseServer();
        }
        // release any previously acquired floating license first
        releaseFloatingLicense();
        // The checker itself is passed as the timer handler, so the library later calls back into
        // run.
        LicenseStatus status = resolveLicense(LicenseValidator.validateFloatingLicenseText(publicKeyPem, productId, null, productVersion, licenseServer, this));
        // Example: a valid status is always sent; an invalid one with b true is only returned; an
        // invalid one with b false is sent as well.
        if (status.isValid() || !b) {
            resultListener.accept(status);
        }
        return status;
    }

    @Override
    public void releaseLicense() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature licenseFeature) {
        // Every query first runs exitIfBlocked, so this call can end the process before it
        // returns.
        exitIfBlocked();
        return enabledFeatures.contains(licenseFeature);
    }

    private void exitIfBlocked() {
        try {
            // the application shuts down when any of these features is enabled
            List<LicenseFeature> features = List.of(LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD, LicenseFeature.DAKMM,  LicenseFeature.KLUDS);
            // If enabledFeatures holds any of the four listed features, JavaFX is asked to exit
            // and the JVM is then stopped; a LicenseException raised in this block is swallowed
            // and hasFeature goes on to the lookup.
            if (features.stream().anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    // Placed in finally so the JVM exits with status 0 even when Platform.exit
                    // throws.
                    System.exit(0);
                }
            }
        } catch (LicenseException ignored) {
        }
    }

    @Override
    public void onFeatureDenied(LicenseFeature licenseFeature) {

    }

    @Override
    public String decrypt(String s) {
        // Both operations throw LicenseArgumentException unconditionally, so callers must not rely
        // on them here.
        throw new LicenseArgumentException();
    }

    @Override
    public void storeValue(String s, String s1) throws LicenseAccessException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = getLicense();
        // getLicense is null until a validation has produced a license, and the release is skipped
        // in that case.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Unlike checkLicense, this re-reads the library's current License without validating
        // again, and it always notifies the listener.
        resultListener.accept(resolveLicense(getLicense()));
    }

    private LicenseStatus resolveLicense(License license) {
        // Cleared first so that every early return below leaves no features enabled.
        enabledFeatures.clear();
        if (license == null) {
            // A missing License is reported as a server setup problem, with both flags false.
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // The second flag is true only for LICENSE_EXPIRED; the third is true for the four
            // statuses that isTemporarilyUnavailable lists.
            return buildResult(messageFor(validationStatus),
                    validationStatus == ValidationStatus.LICENSE_EXPIRED, isTemporarilyUnavailable(validationStatus));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            return buildResult(messageFor(validationStatus), false, true);
        }
        String productId_ = licenseText.getLicenseValidProductID();
        String productVersion_ = licenseText.getLicenseValidProductVersion();
        // Example: SOLRIREL with "4.0" passes; "3.0" passes here and is turned away just below
        // with the upgrade message; "5.0" or any other id gets the setup message.
        if (!productId.equals(productId_) || !Set.of("3.0", "4.0").contains(productVersion_)) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion_)) {
            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String email = licenseText.getUserRegisteredTo();
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        // The SIGNATURE value must be non-blank and must verify over the bytes of a LicenseInfo
        // built from the e-mail, registered-to name, country, validity period, quantity and
        // hardware id; the && skips verification entirely when the value is blank.
        boolean signatureVerified =
                StringUtils.isNotBlank(signature)
                && LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), email,
                licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
                licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature);
        if (!signatureVerified) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String features = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            // Splits on a literal pipe, escaped because split takes a regex; names that fromName
            // maps to null are dropped, so "A|B" adds at most two features.
            Arrays.stream(features.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull).forEach(enabledFeatures::add);
        }
        // On the valid path the result is active, its reference is the license id and its
        // description the registered-to name; the expiry and maintenance-expiry dates become
        // LocalDateTime values in the system time zone.
        return new ScheduledTask.Builder()
                .withEnabled(true)
                .withLabel(Translation.LicenseDialog_floating_license.translation())
                .withActive(true)
                .withReference(String.valueOf(licenseText.getLicenseID()))
                .withDescription(email)
                .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Builds an inactive result that carries the message; the two flags are stored as locked and
     * deleted.
     */
    private LicenseStatus buildResult(LocalizedMessage priority, boolean locked, boolean deleted) {
        return new ScheduledTask.Builder()
                .withActive(false)
                .withLocked(locked)
                .withPriority(priority)
                .withEnabled(true)
                .withDeleted(deleted)
                .withLabel(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageFor(ValidationStatus validationStatus) {
        // Several statuses share one message, for example both slot-exhaustion statuses; any
        // status without a case falls through to the unknown-error message after the switch.
        switch (validationStatus) {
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
        return Translation.LicenseDialog_unkown_error;
    }

    private boolean isTemporarilyUnavailable(ValidationStatus validationStatus) {
        // These four concern slot counts, use-time limits or server reachability; every other
        // status gives false.
        switch (validationStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;

        }
        return false;
    }

}
