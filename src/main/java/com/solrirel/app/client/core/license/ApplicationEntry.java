/*
 * Validates a floating license with license4j against a license server, turns the outcome into a
 * LicenseStatus and hands it to a callback supplied at construction. checkAndNotify picks the
 * server, releases any seat already held, validates, and converts the License through
 * buildResultFromLicense. That conversion also refills the shared features set from the license's
 * signed FEATURES field. run, which this class exposes as a license4j floating-license timer
 * handler, rebuilds the status from the held license and pushes it to the same callback.
 * hasFeature reads that set and may end the process, and property access always throws.
 */
package com.solrirel.app.client.core.license;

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
import com.solrirel.client.core.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;

final class ApplicationEntry extends FloatingLicenseCheckTimerHandler
        implements AppEntry {

    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives statuses from checkAndNotify, subject to the warning rule there, and every status
     * built by run; it is called without a null check, so it must not be null.
     */
    private Consumer<LicenseStatus> resultCallback;
    // Public key used to verify floating license texts
    private String publicKey = """
30820122300d06092a864886f70d01010105000382010f00303032301006
072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
b5fa7f8c7909f0203010001
""";
    /**
     * Cleared at the start of every buildResultFromLicense call, so it only reflects the latest
     * validation and stays empty after any failed one.
     */
    private Set<LicenseFeature> features = new HashSet<>();
    private String licenseServer;

    public ApplicationEntry(Consumer<LicenseStatus> resultCallback) {
        super();
        this.resultCallback = resultCallback;
    }

    @Override
    public LicenseStatus checkLicense(boolean loadMainWindowOnWarning) {
        return checkAndNotify(loadMainWindowOnWarning);
    }

    @Override
    public boolean isOnlineCheckEnabled() {
        return true;
    }

    @Override
    public OperationResult getStatusResponse() {
        // Gives up the held floating seat before answering, and the answer is always a success
        // with a null payload.
        releaseLicenseHandle();
        return new OperationResult(true, null);
    }

    @Override
    public String getProperty(String name) {
        // Property reads are unsupported here: this always throws and never returns a value.
        throw new LicenseArgumentException();
    }

    @Override
    public void onPropertySet(String key, String value) throws PropertyException {
        throw new LicenseArgumentException();
    }

    @Override
    public void onLicenseError(String message) {
        // The message is ignored; a full re-check runs with false, so its result always reaches
        // the callback.
        checkAndNotify(false);
    }

    private LicenseStatus checkAndNotify(boolean loadMainWindowOnWarning) {

        // A configured LICENSE_SERVER value takes precedence over the server recorded on the
        // current license.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager.getInstance().getCurrentLicense().getLicenseServer();
        }

        // Returns any seat held from an earlier check before a new one is requested, then passes
        // this object as the timer handler for the new floating license.
        releaseLicenseHandle();
        License license = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
        final LicenseStatus licenseStatus = buildResultFromLicense(license);

        // Valid results always reach the callback; an invalid one is withheld when
        // loadMainWindowOnWarning is true. For example, a server-unavailable status with true is
        // only returned to the caller.
        if (licenseStatus.isValid() || !loadMainWindowOnWarning) {
            resultCallback.accept(licenseStatus);
        }

        return licenseStatus;
    }

    @Override
    public void releaseFloatingSeat() {
        releaseLicenseHandle();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Runs the blocking check first, so a call can terminate the process instead of returning.
        exitIfBlocked();
        return features.contains(feature);
    }

    // Terminates the application when the license carries any of the blocking features
    private void exitIfBlocked() {
        try {
            // If any of the four listed features was granted by the last validation, the JavaFX
            // platform is stopped. A LicenseException raised here is swallowed and the method
            // returns normally.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
                try {
                    // A failure while stopping JavaFX is reported, and the finally block still
                    // ends the JVM with status 0.
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
        }
    }

    @Override
    public void onFeatureReleased(LicenseFeature feature) {
    }

    private void releaseLicenseHandle() {
        // Null until a validation has produced a license, in which case there is nothing to
        // release.
        License license = this.getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Unlike checkAndNotify, this always delivers the status to the callback, whether valid or
     * not.
     */
    public void run() {
        resultCallback.accept(buildResultFromLicense(this.getLicense()));
    }

    /**
     * Checks run in a fixed order, and the first failure ends the method: missing license,
     * non-valid status, missing text, wrong product id or version, version 3.0, signature, then
     * features.
     */
    private LicenseStatus buildResultFromLicense(License license) {
        features.clear();

        if (license == null) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the locked flag, and the deleted flag carries
            // retryability. For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives locked false
            // and deleted true, while LICENSE_MAINTENANCE_EXPIRED gives false for both.
            return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status here is LICENSE_VALID, so messageFor yields null and the result has no
            // message kind, with deleted set to true.
            return buildResult(messageFor(validationStatus), false, true);
        }

        String validProductId = licenseText.getLicenseValidProductID();
        String validProductVersion = licenseText.getLicenseValidProductVersion();

        // Only product id SOLRIREL with version 3.0 or 4.0 passes; a license for version 5.0 is
        // reported as a badly set-up server.
        if (!PRODUCT_ID.equals(validProductId) || !Set.of("3.0", "4.0").contains(validProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // Version 3.0 passed the previous check but is refused here with an upgrade message.
        if ("3.0".equals(validProductVersion)) {
            return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = licenseText.getUserRegisteredTo();

        // A blank or missing SIGNATURE leaves valid false. Otherwise it is checked against the
        // bytes of a LicenseInfo built from six license text fields.
        String customSignature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean valid = false;
        if (StringUtils.isNotBlank(customSignature)) {
            LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo,
                    licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
            valid = LicenseSignatureVerifier.verifySignature(info.toBytes(), customSignature);
        }

        if (!valid) {
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // FEATURES is split on the pipe character, and each part goes through
        // LicenseFeature.fromName; parts that map to null are dropped.
        String featuresStr = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresStr)) {
            Arrays.stream(featuresStr.split("\\|")).map(LicenseFeature::fromName)
                    .filter(Objects::nonNull).forEach(features::add);
        }

        // Builds the success status: it is visible, its path is the license ID as text and its
        // summary is the registered user. Expiry and maintenance expiry are converted to local
        // date-times in the system default zone.
        return new SessionRecord.Builder().withArchived(true).withTitle(Translation.LicenseDialog_floating_license.translation()).withVisible(true).withPath(licenseText.getLicenseID() + "")
                .withSummary(userRegisteredTo)
                .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    /**
     * Builds a failure status: not visible, carrying the message kind plus the locked and deleted
     * flags chosen by the caller.
     */
    private LicenseStatus buildResult(LocalizedMessage kind, boolean locked, boolean deleted) {
        return new SessionRecord.Builder().withVisible(false).withLocked(locked).withKind(kind).withArchived(true).withDeleted(deleted).withTitle(Translation.LicenseDialog_floating_license.translation()).build();
    }

    /**
     * LICENSE_VALID maps to null, both expiry statuses map to an empty untranslated text, and any
     * status not listed maps to the unknown-error message.
     */
    private LocalizedMessage messageFor(ValidationStatus validationStatus) {
        return switch (validationStatus) {
            case LICENSE_VALID ->
                null;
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
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED ->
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

    /**
     * Only the four seat or server availability statuses count as retryable; every other status
     * returns false.
     */
    private boolean isRetryableStatus(ValidationStatus validationStatus) {
        return switch (validationStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
                FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
                FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                true;
            default ->
                false;
        };
    }
}
