/*
 * Validates a floating license against a license server and hands each result, as a LicenseStatus,
 * to the callback given at construction. A validation takes the server address from
 * ConfigKey.LICENSE_SERVER when set, otherwise from LicenseManager2's settings. It then releases
 * any seat this object holds and asks LicenseValidator to check licenseData, passing this object
 * as the timer handler. run() later rebuilds the status from getLicense() and sends it to the same
 * callback. buildResult checks product, version and signature before filling enabledFeatures,
 * which isLicensed reads, so that set always reflects the latest result only.
 */
package com.solrirel.licensing.actions;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.reporting.ErrorReporter;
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
 * Extends the validator's timer handler type so that it can be passed as the handler argument of
 * validateFloatingLicenseText in validateLicense.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements IndicatorPanelHost
{
    /**
     * Sent to the validator, and also compared by buildResult with the product id found in the
     * returned license text.
     */
    private static final String PRODUCT_ID            = "SOLRIREL";
    /**
     * Only sent to the validator; buildResult accepts "3.0" or "4.0" from the license text rather
     * than comparing with this constant.
     */
    private static final String PRODUCT_VERSION       = "4.0";

    /**
     * Receives the status from run() and from validateLicense; it is never null-checked, so the
     * constructor argument must not be null.
     */
    private Consumer<LicenseStatus> resultCallback;
    /**
     * Passed unchanged as the license text on every validateLicense call; no shown code modifies
     * it.
     */
    private String licenseData = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Feature names taken from the signed FEATURES field of the last valid license; buildResult
     * clears it first, so any failed check leaves it empty.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();
    /**
     * Overwritten on every validateLicense call before it is passed to the validator.
     */
    private String licenseServer;

    public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback)
    {
        this.resultCallback = resultCallback;
    }

    /**
     * The flag becomes checkRuntime, so with true an invalid status is returned without reaching
     * the callback.
     */
    @Override
    public LicenseStatus fetchCorrelationMatrix(boolean notifyRefresh)
    {
        return validateLicense(notifyRefresh);
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    /**
     * Gives back the held seat, if any, and reports success in every case, with null as the second
     * result argument.
     */
    @Override
    public OperationResult getServer()
    {
        releaseSeat();
        return new OperationResult(true, null);
    }

    /**
     * The message is ignored; a validation runs with checkRuntime false, so its status always
     * reaches the callback.
     */
    @Override
    public void showMessage(String message)
    {
        validateLicense(false);
    }

    /**
     * With checkRuntime true, only a valid status is sent to the callback; with false, every
     * status is. For example, when the server is unavailable and checkRuntime is true, the caller
     * gets the invalid status and the callback is not called.
     */
    private LicenseStatus validateLicense(boolean checkRuntime)
    {
        // A configured key takes precedence over the server stored in the license manager
        // settings.
        if (ConfigKey.LICENSE_SERVER.isSet())
        {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        }
        else
        {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // A seat held from an earlier validation is given back before a new one is requested.
        releaseSeat();

        // The product edition is passed as null; this object is the handler the validator is given
        // for the floating license.
        LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(licenseData, PRODUCT_ID,
                                                        null /* product edition */,
                                                        PRODUCT_VERSION,
                                                        licenseServer,
                                                        this));
        if (status.isValid() || !checkRuntime)
        {
            resultCallback.accept(status);
        }
        return status;
    }

    @Override
    public void refresh()
    {  
        // Only gives back the seat; no new validation runs and the callback is not called.
        releaseSeat();
    }

    @Override
    public boolean isLicensed(LicenseFeature feature)
    {
        // May end the process before answering, when a listed feature is enabled; otherwise the
        // answer is membership in the last parsed feature set.
        exitIfBlockedFeature();
        return enabledFeatures.contains(feature);
    }

    /**
     * Ends the application when enabledFeatures holds any of the four listed features: it tries
     * Platform.exit, reports any throwable from that, and calls System.exit(0) in finally either
     * way.
     */
    private void exitIfBlockedFeature()
    {
        try
        {
            if (List.of(LicenseFeature.MUDKKA, 
                        LicenseFeature.LMADSD, 
                        LicenseFeature.DAKMM, 
                        LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains))
            {
                try
                {
                    Platform.exit();
                }
                catch (Throwable ex)
                {
                    ErrorReporter.reportError(ex);
                }
                finally
                {
                    System.exit(0);
                }
            }
        }
        catch (LicenseException ex)
        {

        }
    }

    @Override
    public void requireLicense(LicenseFeature feature)
    {
    }

    @Override
    public String lookupText(String feature)
    {
        // Every call throws LicenseArgumentException.
        throw new LicenseArgumentException();
    }

    @Override
    public void requireLicenseFor(String productName,
                                  String version) throws LicenseCheckException
    {
        // Every call throws LicenseArgumentException, whatever product name and version are given.
        throw new LicenseArgumentException();
    }

    private void releaseSeat()
    {
        // Does nothing when getLicense() returns null.
        License license = getLicense();
        if (license != null)
        {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run()
    {
        // Unlike validateLicense with checkRuntime true, this always passes the status on, invalid
        // ones included, and it also refreshes enabledFeatures.
        resultCallback.accept(buildResult(getLicense()));
    }

    /**
     * Checks in order: license present, LICENSE_VALID status, license text present, product id and
     * version, SIGNATURE, then parses FEATURES. Any failure returns a disabled, invalid status,
     * and only passing every step yields a valid one.
     */
    private LicenseStatus buildResult(License license)
    {
        enabledFeatures.clear();
        if (license == null)
        {
            // A missing license is reported as a server set-up problem and is not flagged as
            // temporary.
            return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus status = license.getValidationStatus();
        if (status == ValidationStatus.LICENSE_VALID)
        {
            LicenseText licenseText = license.getLicenseText();
            if (licenseText == null)
            {
                // messageForStatus returns null for LICENSE_VALID, so this status has no message
                // and is flagged as a temporary failure.
                return buildMessageResult(messageForStatus(status), false, true);
            }

            // verify product name & version
            String productName = licenseText.getLicenseValidProductID();
            String productVersion = licenseText.getLicenseValidProductVersion();
            // For example, version "5.0" or another product id gives the set-up message, while
            // "3.0" passes here and is rejected just below with the upgrade message.
            if (!PRODUCT_ID.equals(productName) || !Set.of("3.0","4.0").contains(productVersion))
            {
                return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            }
            if ("3.0".equals(productVersion))
            {
                return buildMessageResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
            }

        	// verify signature (also check against other end user data)
            String userName    = licenseText.getUserRegisteredTo();
            String signature = licenseText.getCustomSignedFeature("SIGNATURE");
            boolean isSigned = false;
            // A missing or blank SIGNATURE leaves isSigned false, so the license is rejected
            // below.
            if (StringUtils.isNotBlank(signature))
            {
                // The signed bytes are built from e-mail, user name, country, validity period,
                // quantity and hardware id, so the signature covers all of these user fields.
                isSigned = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(),
                                                                                    userName,
                                                                                    licenseText.getUserCountry(),
                                                                                    licenseText.getLicenseValidityPeriod(),
                                                                                    licenseText.getLicenseQuantity(),
                                                                                    licenseText.getLicenseHardwareID())
                                                                       .toBytes(),                            
                                                                signature);
            }
            if (!isSigned)
            {
                return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
            }

            // Read only after the signature check passes.
            String featuresSignature = licenseText.getCustomSignedFeature("FEATURES");
            if (StringUtils.isNotBlank(featuresSignature))
            {
                // Pipe-separated names; any name for which fromName returns null is dropped, so
                // "A|B|x" yields at most two features.
                Arrays.stream(featuresSignature.split("\\|"))
                    .map(LicenseFeature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(enabledFeatures::add);
            }

            // The label is the license id as text and the description is the user name; the expire
            // and maintenance-expire dates are converted in the system default time zone.
            return new LicenseStatusInfo.Builder()
                    .withValid(true)
                    .withName(Translation.LicenseDialog_floating_license.translation())
                    .withEnabled(true)
                    .withLabel(""+licenseText.getLicenseID())
                    .withDescription(userName)
                    .withDeletedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
                            ZoneId.systemDefault()))
                    .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
                            ZoneId.systemDefault()))
                    .build();
        }
        else
        {
            // The readOnly flag is true only for LICENSE_EXPIRED; the archived flag comes from
            // isTemporaryFailure.
            return buildMessageResult(messageForStatus(status), status == ValidationStatus.LICENSE_EXPIRED, isTemporaryFailure(status));
        }
    }

    /**
     * Every result built here is disabled and invalid; the message goes to scope,
     * maintenanceExpired to readOnly and temporaryFailure to archived.
     */
    private LicenseStatus buildMessageResult(LocalizedMessage resultText,
            boolean maintenanceExpired, boolean temporaryFailure)
    {
    	return new LicenseStatusInfo.Builder()
                .withEnabled(false)
                .withReadOnly(maintenanceExpired)
                .withScope(resultText)
                .withValid(false)
                .withArchived(temporaryFailure)
                .withName(Translation.LicenseDialog_floating_license.translation()).build();
    }

    /**
     * LICENSE_VALID maps to null, and any status not listed falls to the unknown-error message.
     */
    private LocalizedMessage messageForStatus(ValidationStatus status)
    {
        switch (status)
        {
            case LICENSE_VALID:
                return null;
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Translation.UNTRANSLATED("");
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                // Shares its message with FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE below.
                return Translation.LicenseDialog_all_slots_occupied;
            case MISMATCH_HARDWARE_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            case FLOATING_LICENSE_NOT_FOUND:
                return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            default:
                return Translation.LicenseDialog_unkown_error;
        }
    }

    /**
     * Returns true for exactly four statuses: use-time limit reached, use-count limit reached, all
     * seats in use and server not available; every other status returns false.
     */
    private boolean isTemporaryFailure(ValidationStatus status) 
    {
        switch (status)
        {
        case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            // temporary failure (server slots in use)
        case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
        case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            return true;
        default:
            return false;
        }
    }


}
