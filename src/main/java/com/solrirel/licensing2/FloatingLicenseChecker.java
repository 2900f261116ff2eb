/*
 * Validates a floating license against a license server through the license4j library and turns
 * the outcome into a LicenseStatus for the rest of the application. checkLicense picks the server
 * address, releases any license already held, validates, and hands the status built by buildResult
 * to the listener; run builds and hands on a status from the license the handler currently holds.
 * buildResult decides validity from the validation status, the product and version, and a
 * signature over the holder data, and only then fills grantedFeatures, which isAllowed reads. The
 * held license is released on shutdown and when createResponse is called.
 */
package com.solrirel.licensing2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseOperationException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.client.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;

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
 * Extends the license4j timer handler so that this object can itself be passed as the handler to
 * validateFloatingLicenseText; run is its callback.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseGuard {

    /**
     * Key text passed unchanged to the validator with every floating check; nothing else in this
     * class reads it.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Product id and version sent with each validation; buildResult also requires the returned
     * license to name this same product id.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every status built in checkLicense, except silent failures, and every status built
     * in run, on whichever thread calls those methods.
     */
    private Consumer<LicenseStatus> resultListener;
    private String licenseServer;

    /**
     * Shared between buildResult, which clears it on every call and refills it only from a valid
     * signed license, and isAllowed and exitIfBlocked, which read it.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus createSession(boolean silent) {
        // A silent session check returns an invalid status without notifying the listener.
        return checkLicense(silent);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public OperationResult createResponse() {
        // Gives back the held floating license, then reports success; the result is successful on
        // every call.
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void reject(String code) {
        // The code is ignored; a rejection triggers a fresh non-silent check, so the listener
        // hears the new status whether valid or not.
        checkLicense(false);
    }

    private LicenseStatus checkLicense(boolean silent) {
        // A LICENSE_SERVER config value takes precedence over the server stored in the license
        // manager's settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // Any license held from an earlier check is released before validating again.
        releaseLicense();
        var result = buildResult(LicenseValidator.validateFloatingLicenseText(
                publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // Only invalid results are held back when silent; a valid result is passed to the listener
        // in both modes.
        if (!result.isValid() && silent) {
            return result;
        }
        resultListener.accept(result);
        return result;
    }

    @Override
    public void onShutdown() {
        releaseLicense();
    }

    @Override
    public boolean isAllowed(LicenseFeature feature) {
        // Every feature check first runs exitIfBlocked, so asking about any feature can end the
        // process.
        exitIfBlocked();
        return grantedFeatures.contains(feature);
    }

    private void exitIfBlocked() {
        try {
            // Grants of any one of these four features are enough; the application is exited even
            // though the features were validly signed.
            if (List.of(
                            LicenseFeature.MUDKKA,
                            LicenseFeature.LMADSD,
                            LicenseFeature.DAKMM,
                            LicenseFeature.KLUDS)
                    .stream()
                    .anyMatch(grantedFeatures::contains)) {
                // any of these features being granted shuts the application down
                try {
                    // System.exit in the finally block still runs when Platform.exit throws, after
                    // the error has been reported.
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    // this makes sure that it will exit
                    System.exit(0);
                }
            }
        } catch (LicenseCheckException ignore) {
        }
    }

    @Override
    public void enforce(LicenseFeature feature) {
    }

    @Override
    public void activate(String feature, String productcode) throws LicenseOperationException {
        // Every call throws; this guard offers no activation by key.
        throw new LicenseArgumentException();
    }

    @Override
    public String decode(String text) {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        // Does nothing when no license is held, so it is harmless before the first validation.
        var license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Builds the status from the license currently held by the handler and passes it to the
        // listener unconditionally, unlike checkLicense in silent mode.
        resultListener.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License license) {
        // Cleared first so that no error result leaves features granted by an earlier valid check.
        grantedFeatures.clear();
        if (license == null) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }
        var lStatus = license.getValidationStatus();
        // The exit button is offered only for LICENSE_EXPIRED; for example
        // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available message, no exit
        // button and a transient result.
        if (lStatus != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(messageFor(lStatus), lStatus == ValidationStatus.LICENSE_EXPIRED,
                    isTransientFailure(lStatus));
        }

        LicenseText info = license.getLicenseText();
        if (info == null) {
            // Here lStatus is LICENSE_VALID, so messageFor returns null and this result carries no
            // message but is marked transient.
            return buildErrorResult(messageFor(lStatus), false, true);
        }
        var product = info.getLicenseValidProductID();
        var version = info.getLicenseValidProductVersion();
        // Version "4.0" goes on to the signature check, "3.0" yields the needs-upgrade message,
        // and any other product or version falls through to not-set-up-correctly.
        if (PRODUCT_ID.equals(product) && Set.of("3.0", "4.0").contains(version)) {

            if ("3.0".equals(version)) {
                return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade,
                        false, false);
            }
            // signature must be valid
            var name = info.getUserRegisteredTo();
            var signature = info.getCustomSignedFeature("SIGNATURE");
            // A blank signature fails without calling the verifier; otherwise it is checked
            // against bytes built from the user's email, name, country, validity period, quantity
            // and hardware id.
            boolean isValid = StringUtils.isNotBlank(signature) &&
                    LicenseSignatureVerifier.verifySignature(
                            new LicenseInfo(info.getUserEMail(), name,
                                    info.getUserCountry(), info.getLicenseValidityPeriod(),
                                    info.getLicenseQuantity(), info.getLicenseHardwareID()).toBytes(),
                            signature);
            if (isValid) {
                var features = info.getCustomSignedFeature("FEATURES");
                if (StringUtils.isNotBlank(features)) {
                    // The pipe-separated list is split into names; with "A|B", a name that
                    // fromName does not know maps to null and is dropped, and the other is
                    // granted.
                    Arrays.stream(features.split("\\|"))
                            .map(LicenseFeature::fromName)
                            .filter(Objects::nonNull)// unknown license features are just ignored
                            .forEach(grantedFeatures::add);
                }
                // The only valid result: license id converted to text, expiry and maintenance
                // expiry converted to local date-times in the system time zone.
                return new SessionData.SessionDataBuilder()
                        .setShown(true)
                        .setTitle(Translation.LicenseDialog_floating_license.translation())
                        .setValid(true)
                        .setLicenseId(info.getLicenseID() + "")
                        .setUser(name)
                        .setExpireDate(LocalDateTime.ofInstant(
                                info.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                        .setMaintenanceExpireDate(LocalDateTime.ofInstant(
                                info.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                        .build();
            } else {
                return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
                        false, false);
            }
        }
        // product or version does not match
        return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,
                false, false);
    }

    /**
     * Each error result is invalid, shown, and titled as a floating license; showExitButton
     * controls the exit flag.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean showExitButton, boolean isTransient) {
        return new SessionData.SessionDataBuilder()
                .setValid(false)
                .setExit(showExitButton)
                .setMessage(message)
                .setShown(true)
                .setTitle(Translation.LicenseDialog_floating_license.translation())
                .setTransient(isTransient)
                .build();
    }

    /**
     * Several statuses share one message; LICENSE_VALID maps to null and any status not listed
     * falls to the unknown-error message.
     */
    private LocalizedMessage messageFor(ValidationStatus status) {
        return switch (status) {
            case LICENSE_VALID -> null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED -> Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
            case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
            default -> Translation.LicenseDialog_unkown_error;
        };
    }

    /**
     * Seat limits, time limits and an unreachable server count as transient; every other status,
     * listed or falling to the default, does not.
     */
    private boolean isTransientFailure(ValidationStatus status) {
        return switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                    FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
                    FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
                    FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
            case LICENSE_VALID,
                    FLOATING_LICENSE_CLIENT_REJECTED,
                    FLOATING_LICENSE_NOT_FOUND,
                    INCORRECT_SYSTEM_TIME,
                    LICENSE_EXPIRED,
                    LICENSE_INVALID,
                    LICENSE_MAINTENANCE_EXPIRED,
                    MISMATCH_HARDWARE_ID,
                    MISMATCH_PRODUCT_EDITION,
                    MISMATCH_PRODUCT_ID,
                    MISMATCH_PRODUCT_VERSION,
                    VALIDATION_REJECTED_FEATURE_DISABLED,
                    VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> false;
            default -> false;
        };
    }

}
