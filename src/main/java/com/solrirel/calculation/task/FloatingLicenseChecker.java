/*
 * Validates a floating license against a license server through the license4j library and turns
 * the outcome into a LicenseStatus that is pushed to a callback. validateAndNotify works out the
 * server address, releases any seat held from an earlier check, asks the validator for a new
 * floating license with this object as the timer handler, and hands the License to
 * resultFromLicense. resultFromLicense checks the validation status, the product ID and version,
 * and a custom signature over the registration data, then fills grantedFeatures, which
 * isFeatureAllowed reads later. run re-evaluates the currently held license and reports it again.
 */
package com.solrirel.calculation.task;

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
import com.solrirel.app.license.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseOperationException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.logging.ErrorReporter;

/**
 * Serves both as the timer handler passed to the validator and as the FloatingLicenseService
 * implementation; getLicense is inherited from the base handler and returns the license it
 * currently holds.
 */
final class FloatingLicenseChecker
        extends FloatingLicenseCheckTimerHandler
        implements FloatingLicenseService {
    /**
     * Passed unchanged to validateFloatingLicenseText as its public key argument.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Receives statuses from validateAndNotify, subject to the switchOnSuccess rule, and from
     * every run call.
     */
    private Consumer<LicenseStatus> resultCallback;
    private String licenseServer;
    /**
     * Features parsed from the last valid license; cleared at the start of every resultFromLicense
     * call, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<LicenseFeature>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> callback) {
        this.resultCallback = callback;
    }

    @Override
    public LicenseStatus checkLicense(boolean switchOnSuccess) {
        return this.validateAndNotify(switchOnSuccess);
    }

    @Override
    public boolean supportsFloating() {
        return true;
    }

    @Override
    public OperationResult getSessionStatus() {
        // Releases any held seat and reports success unconditionally, with a null payload.
        this.releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerError(String message) {
        // A server error triggers a full revalidation whose result always reaches the callback,
        // because switchOnSuccess is false.
        this.validateAndNotify(false);
    }

    private LicenseStatus validateAndNotify(boolean switchOnSuccess) {
        // A configured LICENSE_SERVER setting takes precedence over the server address stored in
        // the current license from LicenseManager.
        this.licenseServer = ConfigKey.LICENSE_SERVER.isSet() ? ConfigKey.LICENSE_SERVER.getValue() : LicenseManager.getInstance().getLicense().getLicenseServer();
        // Releases the previously held seat before requesting a new one, so repeated checks do not
        // keep the earlier seat occupied.
        this.releaseFloatingLicense();
        // Passing this as the handler ties later timer callbacks to this object, so run evaluates
        // the license the base class now holds.
        LicenseStatus result = this.resultFromLicense(LicenseValidator.validateFloatingLicenseText(this.publicKey, "SOLRIREL", null, "4.0", this.licenseServer, this));
        // With switchOnSuccess true, a failure is only returned and not pushed to the callback;
        // for example, checkLicense(true) against a full server returns the invalid status
        // silently, while checkLicense(false) also reports it.
        if (result.isValid() || !switchOnSuccess) {
            this.resultCallback.accept(result);
        }
        return result;
    }

    @Override
    public void releaseSeat() {
        this.releaseFloatingLicense();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs the blocked-feature check before every lookup, so a license granting one of those
        // features ends the process here instead of returning.
        this.exitIfBlocked();
        return this.grantedFeatures.contains(feature);
    }

    // Shuts the application down when any of these features has been granted.
    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(f -> this.grantedFeatures.contains(f))) {
                try {
                    // If stopping JavaFX throws, the error is reported, and the finally block
                    // still terminates the JVM with status 0.
                    Platform.exit();
                }
                catch (Throwable e) {
                    ErrorReporter.report(e);
                }
                finally {
                    System.exit(0);
                }
            }
        }
        catch (LicenseException licenseException) {
            // A LicenseException is swallowed, letting the feature lookup go ahead.
            return;
        }
    }

    /**
     * Revocation notices are ignored; grantedFeatures changes only on the next resultFromLicense
     * call.
     */
    @Override
    public void onFeatureRevoked(LicenseFeature feature) {
    }

    @Override
    public String readSetting(String key) {
        // Setting reads are not supported here and always throw.
        throw new LicenseArgumentException();
    }

    @Override
    public void onConfigError(String key, String value) throws LicenseOperationException {
        // Configuration errors are not handled here and always throw.
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = this.getLicense();
        // A null license means no seat is held, so the release is skipped.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {
        // Re-evaluates the license already held by the base class without calling the validator
        // again, and always reports the result.
        this.resultCallback.accept(this.resultFromLicense(this.getLicense()));
    }

    private LicenseStatus resultFromLicense(License license) {
        // Cleared first so that every early error return below leaves no features granted.
        this.grantedFeatures.clear();
        if (license == null) {
            // A missing license is reported as a server setup problem, neither expired nor
            // retryable.
            return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus licenseStatus = license.getValidationStatus();
        if (licenseStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED gets the
            // same message without it. The retryable flag becomes the blocking flag in
            // buildErrorResult.
            return this.buildErrorResult(this.messageForStatus(licenseStatus), licenseStatus == ValidationStatus.LICENSE_EXPIRED, this.isRetryable(licenseStatus));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is LICENSE_VALID here, so messageForStatus yields null; this result
            // carries no message but is marked retryable.
            return this.buildErrorResult(this.messageForStatus(licenseStatus), false, true);
        }
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // Only the expected product ID with version 3.0 or 4.0 passes; for example, a 5.0 license
        // is rejected here as a setup error.
        if (!"SOLRIREL".equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        // A 3.0 license is recognized but rejected with an upgrade message.
        if ("3.0".equals(productVersion)) {
            return this.buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        // Stays false when the SIGNATURE feature is blank, so an unsigned license is rejected.
        boolean signatureOk = false;
        String account = licenseText.getUserRegisteredTo();
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        if (StringUtils.isNotBlank(signature)) {
            // The signature is checked against bytes that LicenseInfo builds from the e-mail,
            // registered user, country, validity period, quantity and hardware ID.
            signatureOk = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), account, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature);
        }
        if (!signatureOk) {
            return this.buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String featuresSerialized = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresSerialized)) {
            // FEATURES holds pipe-separated names; any name that fromName maps to null is dropped
            // rather than stored.
            Arrays.stream(featuresSerialized.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(this.grantedFeatures::add);
        }
        // The valid result carries the license ID as text and the registered user, with the expiry
        // and maintenance expiry dates converted through an Instant to local time in the system
        // default zone.
        return new LicenseResult.LicenseResultBuilder().setDismissible(true).setTitle(Translation.LicenseDialog_floating_license.translation()).setValid(true).setLicenseId("" + licenseText.getLicenseID()).setUser(account).setExpiryDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setMaintenanceExpiryDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean expired, boolean retry) {
        // Every error result is dismissible, and the retry argument is what sets blocking.
        return new LicenseResult.LicenseResultBuilder().setValid(false).setExpired(expired).setMessage(message).setDismissible(true).setBlocking(retry).setTitle(Translation.LicenseDialog_floating_license.translation()).build();
    }

    private LocalizedMessage messageForStatus(ValidationStatus status) {
        // Statuses not listed below fall through to the unknown-error message after the switch.
        switch (status) {
            case LICENSE_VALID: {
                return null;
            }
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: {
                return Translation.LicenseDialog_all_slots_occupied;
            }
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: {
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            }
            case FLOATING_LICENSE_CLIENT_REJECTED: {
                return Translation.LicenseDialog_you_are_blocked;
            }
            case FLOATING_LICENSE_NOT_FOUND: {
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            }
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: {
                return Translation.LicenseDialog_license_server_is_not_available;
            }
            case INCORRECT_SYSTEM_TIME: {
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            }
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED: {
                // Both expiry statuses share one untranslated message instead of a dialog entry.
                return Translation.UNTRANSLATED("");
            }
            case LICENSE_INVALID: {
                return Translation.LicenseDialog_license_not_valid_yet;
            }
            case MISMATCH_HARDWARE_ID: {
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            }
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION: {
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            }
            case VALIDATION_REJECTED_FEATURE_DISABLED: {
                return Translation.LicenseDialog_license_validation_is_disabled;
            }
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: {
                return Translation.LicenseDialog_you_are_blocked;
            }
        }
        return Translation.LicenseDialog_unkown_error;
    }

    private boolean isRetryable(ValidationStatus licenseStatus) {
        // Only the seat-count, use-time, all-in-use and server-unavailable statuses count as
        // retryable; every other status, including hardware and product mismatches, is final.
        switch (licenseStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: {
                return true;
            }
        }
        return false;
    }
}
