/*
 * Checks a floating license against a license server and turns the result into a LicenseStatus for
 * callers and for a listener. validate picks the server URL, gives back any held slot, then asks
 * LicenseValidator to check the license, passing this object as the floating-license check
 * handler. statusFrom turns the returned License into a status and refills the shared features set
 * as it does so. hasFeature reads that set, so it reflects only what the most recent statusFrom
 * call accepted. run pushes a freshly computed status for the current license to the listener.
 */
package com.solrirel.integrity.license;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseFormatException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.ui.app.ApplicationMain2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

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
     * Key text passed as the first argument to validateFloatingLicenseText; it is a non-final
     * instance field, so each validate call reads its current value.
     */
    private String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Sent to the server during validation and also compared with the version in the license text.
     */
    private static final String PRODUCT_VERSION = "4.0";
    private Consumer<LicenseStatus> statusListener;
    private String serverUrl;
    /**
     * Rebuilt by every statusFrom call and read by hasFeature and exitIfBlocked.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public Canvas(final Consumer<LicenseStatus> statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public LicenseStatus getStatus(boolean offline) {
        return validate(offline);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public OperationResult releaseLicense() {
        releaseSlot();
        // Success is reported regardless of whether a slot was actually held.
        return new OperationResult(true, null);
    }

    @Override
    public void refresh(String licenseId) {
        // Passes false so the listener is notified whatever the outcome.
        validate(false);
    }

    private LicenseStatus validate(boolean offline) {
        // An explicitly set LICENSE_SERVER key takes precedence over the server stored in the
        // application config.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            this.serverUrl = ConfigKey.LICENSE_SERVER.getValue();
        } else {
            this.serverUrl = ApplicationMain2.getInstance().getConfig().getLicenseServer();
        }

        // Returns the slot from the previous check before a new validation is requested.
        releaseSlot();
        License license = LicenseValidator.validateFloatingLicenseText(PUBLIC_KEY, PRODUCT_ID, null,
                PRODUCT_VERSION, this.serverUrl, this);

        LicenseStatus status = statusFrom(license);
        // Valid results always reach the listener, but invalid ones reach it only when online. For
        // example, with offline true and the server unreachable, the caller gets the invalid
        // status but the listener is not called.
        if (status.isValid() || !offline) {
            this.statusListener.accept(status);
        }
        return status;
    }

    @Override
    public void release() {
        releaseSlot();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Every feature query first checks for blocking features and may end the process before
        // returning.
        exitIfBlocked();
        return this.features.contains(feature);
    }

    // Shuts the application down if the license carries any of these features.
    private void exitIfBlocked() {
        try {
            // Any one of these four features in the current set is enough to trigger shutdown.
            if (List.of(
                    LicenseFeature.MUDKKA,
                    LicenseFeature.LMADSD,
                    LicenseFeature.DAKMM,
                    LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
                try {
                    // Platform.exit is attempted first, and anything it throws is reported.
                    // System.exit(0) sits in finally, so the process ends either way.
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException ex) {
            // Ignore
        }
    }

    @Override
    public void onFeatureReleased(LicenseFeature feature) {
    }

    @Override
    public void setProperty(String name, String value) throws LicenseFormatException {
        // Property writes are not supported and always throw.
        throw new LicenseArgumentException();
    }

    @Override
    public String getProperty(String name) {
        // Property reads are not supported and always throw.
        throw new LicenseArgumentException();
    }

    private void releaseSlot() {
        License license = getLicense();
        // Null-checked because no license may be held yet.
        if (license != null)
            license.releaseFloatingLicense();
    }

    public void run() {
        // Recomputing the status here also rebuilds the features set from the current license.
        statusListener.accept(statusFrom(getLicense()));
    }

    private LicenseStatus statusFrom(License license) {
        // Clearing first means any rejected result leaves no features granted from an earlier
        // successful check.
        features.clear();
        if (license == null) {
            // A missing license is reported as a misconfigured server and is not retryable.
            return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        } else {
            ValidationStatus licenseValidationStatus = license.getValidationStatus();
            if (licenseValidationStatus != ValidationStatus.LICENSE_VALID) {
                // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED does
                // not. For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the "server is not
                // available" message with expired false and retry true.
                return buildStatus(messageFor(licenseValidationStatus), licenseValidationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(licenseValidationStatus));
            } else {
                LicenseText licenseText = license.getLicenseText();
                if (licenseText == null) {
                    // The status here is LICENSE_VALID, so messageFor returns null and the invalid
                    // status carries no message, although it is marked retryable.
                    return buildStatus(messageFor(licenseValidationStatus), false, true);
                } else {
                    String productId = licenseText.getLicenseValidProductID();
                    String productVersion = licenseText.getLicenseValidProductVersion();
                    // The product id must match, and the version must be either "3.0" or
                    // PRODUCT_VERSION. Any other version goes to the misconfiguration result
                    // below.
                    if (PRODUCT_ID.equals(productId) && Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
                        if ("3.0".equals(productVersion)) {
                            // A "3.0" license is recognised but rejected with an upgrade message.
                            return buildStatus(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
                        } else {
                            String user = licenseText.getUserRegisteredTo();
                            String signature = licenseText.getCustomSignedFeature("SIGNATURE");
                            boolean verifyString = false;
                            // A blank or missing SIGNATURE leaves verifyString false, so the
                            // license is rejected.
                            if (StringUtils.isNotBlank(signature)) {
                                // These six license fields, serialized by LicenseInfo.toBytes, are
                                // what the signature is verified against.
                                LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), user, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
                                verifyString = LicenseSignatureVerifier.verifySignature(info.toBytes(), signature);
                            }
                            if (!verifyString) {
                                return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
                            } else {
                                String slise = licenseText.getCustomSignedFeature("FEATURES");
                                if (StringUtils.isNotBlank(slise)) {
                                    // FEATURES holds names separated by "|". Names for which
                                    // fromName yields null are dropped by the filter, so a
                                    // three-name value with one such name adds only two features.
                                    Arrays.stream(slise.split("\\|")).
                                            map(LicenseFeature::fromName).
                                            filter(Objects::nonNull).
                                            forEach(this.features::add);
                                }

                                // The license id is turned into a string by concatenation. Both
                                // expiry dates are converted to LocalDateTime in the system
                                // default time zone.
                                return new Chart.Builder()
                                        .setCancelable(true)
                                        .setTitle(Translation.LicenseDialog_floating_license.translation())
                                        .setValid(true)
                                        .setLicenseId(licenseText.getLicenseID() + "")
                                        .setUser(user)
                                        .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                                        .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                                        .build();
                            }
                        }
                    } else {
                        return buildStatus(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
                    }
                }
            }
        }
    }

    /**
     * Every invalid status built here is cancelable and carries the floating-license title. It has
     * no license id, user or dates.
     */
    private LicenseStatus buildStatus(LocalizedMessage message, boolean expired, boolean retry) {
        return new Chart.Builder()
                .setValid(false)
                .setExpired(expired)
                .setMessage(message)
                .setCancelable(true)
                .setRetryable(retry)
                .setTitle(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Statuses that share a user-facing cause share one message. Both expiry cases use an
     * untranslated message, LICENSE_VALID yields null, and unlisted statuses fall back to the
     * unknown-error message.
     */
    private LocalizedMessage messageFor(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_EDITION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case LICENSE_VALID:
                return null;
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only the four statuses about slot or time limits, all slots in use, or an unreachable server
     * are retryable. Every other status, including expiry and mismatches, returns false.
     */
    private boolean isRetryable(ValidationStatus status) {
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
