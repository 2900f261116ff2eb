/*
 * Validates a floating license against a license server through the license4j library, turns the
 * returned License into a LicenseStatus and passes it to a listener. Before each validation,
 * validate picks the server address and returns any seat already held. buildResult checks the
 * product id, the version and a custom signature, and fills the shared features set that
 * hasFeature reads. buildResult clears that set first, so a failed check leaves no features
 * granted. run and reportError rebuild or recheck the status and always notify the listener, while
 * checkLicense(true) keeps failures from reaching it.
 */
package com.solrirel.api.matrix;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.app.main.ApplicationMain2;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.client.SettingKeys;
import com.solrirel.license4.Messages;
import com.solrirel.LicenseArgumentException;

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

final class Canvas extends FloatingLicenseCheckTimerHandler implements InfoProvider {
    /**
     * Key text handed as the first argument to LicenseValidator.validateFloatingLicenseText in
     * validate; it is not final, but no shown code reassigns it.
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
     * Used twice: in the validation request and in buildResult, where the license text must name
     * this same product.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Only the version sent in the request; buildResult separately accepts "3.0" and "4.0" from
     * the license text and then treats "3.0" as needing an upgrade.
     */
    private static final String PRODUCT_VERSION = "4.0";


    /**
     * Receives every status from run and reportError, and from checkLicense except quiet failures.
     */
    private Consumer<LicenseStatus> listener;
    /**
     * Recomputed on every validate call, so a changed setting takes effect at the next check.
     */
    private String licenseServer;
    /**
     * Filled only from the signed FEATURES list in buildResult; addFeature does not touch it.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public Canvas(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus checkLicense(boolean quiet) {
        return validate(quiet);
    }

    @Override
    public boolean isAvailable() {
       return true;
    }

    @Override
    public OperationResult getStatus() {
        // Calling getStatus gives up the held floating seat as a side effect and then reports
        // success with no payload.
        releaseSeat();
        return new com.solrirel.api.server.OperationResult(true, null);
    }

    @Override
    public void reportError(String message) {
        // The message is ignored; a non-quiet recheck runs, so the listener is always notified of
        // the new status.
        validate(false);
    }

    private LicenseStatus validate(boolean quiet) {

        // An explicitly set configuration key takes precedence over the application's stored
        // settings.
        if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
        } else {
        	licenseServer = ApplicationMain2.getInstance().getSettings().getLicenseServer();
        }
        // Returns the seat held from the previous validation before a new one is requested.
        releaseSeat();
        LicenseStatus status;
        // No edition is given (null), and this handler is passed so the library can work with it
        // for this license.
        License license = LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
        status = buildResult(license);
        // Quiet only hides failures: with quiet true a valid status is still delivered, while an
        // invalid one is only returned.
        if (!status.isValid() && quiet) {
            // no listener interaction
        } else {
            listener.accept(status);
        }
        return status;
    }


    @Override
    public void release() {
        releaseSeat();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Even a plain feature query can end the process if a listed feature was granted.
        exitIfBlocked();
        return features.contains(feature);
    }

    // Shuts the application down when any of these features is granted
    private void exitIfBlocked() {
        try {
            List<LicenseFeature> blocked = List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS
            );
            // Shutdown happens when the set holds any one of the four listed features, for example
            // only KLUDS; the finally makes System.exit(0) run even if Platform.exit throws.
            if (blocked.stream().anyMatch(features::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e2) {
                    ErrorReporter.reportException(e2);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
        }
    }


    /**
     * Features come only from the license text, so external additions are ignored.
     */
    @Override
    public void addFeature(LicenseFeature feature) {
        // nothing to do here
    }

    @Override
    public String lookupValue(String _key) {

        // No key lookup is supported by this provider; every call throws.
        throw new LicenseArgumentException();
    }

    @Override
    public void setProperty(String name, String value) throws LicenseCheckException {
        // Properties cannot be set here; every call throws regardless of name or value.
        throw new LicenseArgumentException();
    }

    private void releaseSeat() {
        // getLicense comes from the base handler and is null before any validation, in which case
        // nothing is released.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }


    @Override
    public void run() {
        // Rebuilds the status from the license the base handler currently holds, without calling
        // validate, and always notifies the listener.
        License license = getLicense();
        LicenseStatus status = buildResult(license);
        listener.accept(status);
    }


    private LicenseStatus buildResult(License license) {
        // Cleared before any early return, so every failure path leaves hasFeature false for every
        // feature.
        features.clear();
        if (license == null) {
            // A null license, such as when no server answered, is reported as a server setup
            // problem.
            return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // expired is set only for LICENSE_EXPIRED, not for LICENSE_MAINTENANCE_EXPIRED;
            // seatError follows isSeatError.
            return buildErrorResult(messageFor(status), (status == ValidationStatus.LICENSE_EXPIRED), isSeatError(status));
        } else {
            LicenseText licenseText = license.getLicenseText();
            if (licenseText == null) {
                // A valid status without license text still counts as a failure and is flagged as
                // a seat error.
                return buildErrorResult(messageFor(status), false, true);
            }
            String productID = licenseText.getLicenseValidProductID();
            String productVersion = licenseText.getLicenseValidProductVersion();
            // Only product SOLRIREL at version 3.0 or 4.0 passes. Any other id or version is
            // reported as a server setup problem.
            if (!PRODUCT_ID.equals(productID) || !Set.of("3.0","4.0").contains(productVersion)) {
                return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            } else {
                // Version 3.0 passes the earlier check but is turned away with the upgrade
                // message.
                if ("3.0".equals(productVersion)) {
                    // this is from the old version
                    return buildErrorResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
                } else {
                    // how about the signature?
                    String name = licenseText.getUserRegisteredTo();
                    // This LicenseInfo is the signature package's class, distinct from the
                    // LicenseInfo.Builder used for results.
                    String signature = licenseText.getCustomSignedFeature("SIGNATURE");
                    boolean valid = false;
                    // A blank or missing SIGNATURE leaves valid false, which yields the server
                    // setup error.
                    if(StringUtils.isNotBlank(signature)) {
                        com.solrirel.license.signature.LicenseInfo info = new com.solrirel.license.signature.LicenseInfo(licenseText.getUserEMail(),
                                name,
                                licenseText.getUserCountry(),
                                licenseText.getLicenseValidityPeriod(),
                                licenseText.getLicenseQuantity(),
                                licenseText.getLicenseHardwareID());
                        // The six license-text fields, as serialized by info.toBytes(), must match
                        // the signed value; any changed field makes the check fail.
                        valid = com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
                    }
                    if(!valid) {
                        return buildErrorResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
                    }
                    // all right, everything is there
                    String features = licenseText.getCustomSignedFeature("FEATURES");
                    // FEATURES is split on "|"; names for which fromName returns null are dropped,
                    // so "A|B|X" with X unknown grants only A and B.
                    if (StringUtils.isNotBlank(features)) {
                        Arrays.stream(features.split("\\|"))
                                .map(LicenseFeature::fromName)
                                .filter(Objects::nonNull)
                                .forEach(this.features::add);
                    }
                    // Only this branch returns a valid status; both dates are converted to local
                    // date-times in the system default zone.
                    return new LicenseInfo.Builder()
                            .setVisible(true)
                            .setMessage(Messages.Translation.LicenseDialog_floating_license.translation())
                            .setValid(true)
                            .setLicenseId(""+licenseText.getLicenseID())
                            .setUserName(name)
                            .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                            .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                            .build();
                }
            }
        }
    }

    /**
     * Every failure is visible and invalid, carrying the general floating-license text plus the
     * specific localized message.
     */
    private LicenseStatus buildErrorResult(Messages.LocalizedMessage localizedMessage, boolean expired, boolean seatError) {
        return new LicenseInfo.Builder()
                .setValid(false)
                .setExpired(expired)
                .setLocalizedMessage(localizedMessage)
                .setVisible(true)
                .setSeatError(seatError)
                .setMessage(Messages.Translation.LicenseDialog_floating_license.translation())
                .build();
    }




    /**
     * Several statuses share a message, both expiry statuses get an empty untranslated message,
     * and any status not listed falls through to the unknown-error message.
     */
    private Messages.LocalizedMessage messageFor(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID:
                // should be checked before call
                return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Messages.Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Messages.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Messages.Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Messages.Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND:
                return Messages.Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Messages.Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return Messages.Translation.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Messages.Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Messages.Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Messages.Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return Messages.Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Messages.Translation.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Messages.Translation.LicenseDialog_you_are_blocked;
        }
        return Messages.Translation.LicenseDialog_unkown_error;
    }

    /**
     * Counts as a seat error when no slot or use time is left, or when the server cannot be
     * reached; every other status returns false.
     */
    private boolean isSeatError(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
        }
        return false;
    }
 
}
