/*
 * Validates a floating license against a license server through the license4j LicenseValidator and
 * turns the outcome into a LicenseStatus for a result listener. Each validation chooses the server
 * address, releases the slot of any license already held, and passes this object as the handler,
 * so a later run call can rebuild the status from the inherited current license.
 * buildLicenseResult is the shared path: it clears grantedFeatures, then checks the validation
 * status, the product ID and version, and the custom signature. Only then does it fill
 * grantedFeatures from the signed FEATURES list, which hasFeature reads.
 */
package com.solrirel.integrity8;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.ReportException;
import com.solrirel.licensing.client.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

import static com.solrirel.license4.Messages.*;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseListener
{

    /**
     * Key text handed to validateFloatingLicenseText on every validation.
     */
    private String publicKey = """
    30820122300d06092a864886f70d01010105000382010f00303032301006\n\
    072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n\
    00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n\
    82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n\
    4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n\
    0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n\
    91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n\
    05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n\
    84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n\
    fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n\
    b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n\
    53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n\
    b5fa7f8c7909f0203010001\n""";
    /**
     * Expected product ID and version; a license for version 3.0 passes the product check but is
     * reported as needing a server upgrade.
     */
    private static final String productId = "SOLRIREL";
    private static final String productVersion = "4.0";

    private Consumer<LicenseStatus> resultListener;
    /**
     * Recomputed on every validateAndNotify call, so a changed config key takes effect at the next
     * check.
     */
    private String licenseServer;
    /**
     * Cleared at the start of every buildLicenseResult call and filled only when a license passes
     * every check, so it reflects the most recently built status.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<LicenseFeature>();

    /**
     * @param resultListener receives every computed license status
     */
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener)
    {
        this.resultListener = resultListener;
    }

    /**
     * release and check license
     *
     * @return the computed license status
     */
    @Override
    public LicenseStatus checkLicense(boolean setLicense)
    {
        return validateAndNotify(setLicense);
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public OperationResult getUsageStatus()
    {
        // Hands back this client's slot and then reports success with no message.
        releaseSlot();
        return new OperationResult(true, null);
    }

    @Override
    public void onServerError(String message)
    {
        // A server error triggers a fresh validation whose result reaches the listener even when
        // it is invalid, because setLicense is false.
        validateAndNotify(false);
    }

    /**
     * (re-)validates and notifies the client if the result is valid or setLicense is false
     */
    private LicenseStatus validateAndNotify(boolean setLicense)
    {
        // The config key takes precedence over the server from the license manager's config.
        if (ConfigKey.LICENSE_SERVER.isSet())
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        else
            licenseServer = LicenseManager2.getInstance().getLicenseConfig().getLicenseServer();

        // Releases the slot of any license held so far before a new one is requested.
        releaseSlot();
        License license = LicenseValidator.validateFloatingLicenseText(publicKey, FloatingLicenseChecker.productId, null, FloatingLicenseChecker.productVersion, licenseServer, this);

        LicenseStatus result = buildLicenseResult(license);
        // With setLicense true, an invalid result is only returned and not broadcast; for example,
        // an all-slots-occupied status reaches the listener only when setLicense is false.
        if (result.isValid() || !setLicense)
            resultListener.accept(result);

        return result;
    }

    @Override
    public void releaseLicense()
    {
        releaseSlot();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature)
    {
        // This runs on every feature query, so a license granting a blocked feature ends the
        // application at the first lookup.
        exitIfBlocked();

        return grantedFeatures.contains(feature);
    }

    /**
     * Terminates the application if one of the blocked features is granted
     */
    private void exitIfBlocked()
    {
        try
        {
            // If any of these four features was granted, JavaFX is asked to exit. The finally
            // block then stops the JVM with status 0 even when Platform.exit throws, after the
            // error has been reported.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains))
                try
                {
                    Platform.exit();
                }
                catch (Throwable e)
                {
                    ErrorReporter.report(e);
                }
                finally
                {
                    System.exit(0);
                }

        }
        catch (LicenseCheckException e)
        {
        }
    }

    @Override
    public void onLicenseChanged(LicenseFeature feature)
    {

    }

    @Override
    public String lookupValue(String key)
    {
        // Not supported by this checker; the method always throws.
        throw new LicenseArgumentException();
    }

    @Override
    public void reportError(String errorId, String errorData) throws ReportException
    {
        throw new LicenseArgumentException();
    }

    /**
     * Release the floating license slot of the client
     */
    private void releaseSlot()
    {
        // getLicense is inherited from the timer handler; it is null-checked because no license
        // may be held yet.
        License lic = getLicense();
        if (lic != null)
            lic.releaseFloatingLicense();
    }

    /**
     * Notifies the listener with the status of the current license
     */
    public void run()
    {
        // Neither releases a slot nor re-validates: it rebuilds the status from the license
        // already held and always notifies the listener, even when the status is invalid.
        License lic = getLicense();
        LicenseStatus result = buildLicenseResult(lic);
        resultListener.accept(result);
    }

    /**
     * Construct the license status for the given license
     *
     * @param lic License
     * @return result
     */
    private LicenseStatus buildLicenseResult(License lic)
    {
        // Clearing first means every failing return below leaves no features from an earlier valid
        // license.
        grantedFeatures.clear();

        // No license at all is reported as a server set-up problem, neither expired nor transient.
        if (lic == null)
            return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

        ValidationStatus status = lic.getValidationStatus();
        // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
        // message but not the flag.
        if (status != ValidationStatus.LICENSE_VALID)
            return buildResult(getStatusMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientError(status));

        LicenseText text = lic.getLicenseText();
        // A valid status without license text is still treated as transient.
        if (text == null)
            return buildResult(getStatusMessage(status), false, true);

        String licenseValidProductID = text.getLicenseValidProductID();
        String licenseValidProductVersion = text.getLicenseValidProductVersion();

        // Version 4.0 passes both checks and version 3.0 is caught by the next check, while 2.0 or
        // any other product ID yields the set-up message.
        if (!FloatingLicenseChecker.productId.equals(licenseValidProductID) || !Set.of("3.0", FloatingLicenseChecker.productVersion).contains(licenseValidProductVersion))
            return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

        if ("3.0".equals(licenseValidProductVersion))
            return buildResult(LicenseDialog_license_server_needs_upgrade, false, false);

        boolean hasValidSignature = false;

        String userRegisteredTo = text.getUserRegisteredTo();
        // The license details are serialized through LicenseInfo and checked against the custom
        // signed SIGNATURE feature; a blank signature counts as invalid.
        String signature = text.getCustomSignedFeature("SIGNATURE");
        if (StringUtils.isNotBlank(signature))
        {
            LicenseInfo licInfo = new LicenseInfo(text.getUserEMail(), userRegisteredTo, text.getUserCountry(), text.getLicenseValidityPeriod(), text.getLicenseQuantity(), text.getLicenseHardwareID());
            byte[] byteArray = licInfo.toBytes();

            hasValidSignature = LicenseSignatureVerifier.verifySignature(byteArray, signature);
        }

        if (!hasValidSignature)
            return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

        String features = text.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features))
        {
            // FEATURES is a pipe-separated list: for example, "A|B" yields two names, each mapped
            // through fromName, and names that map to null are dropped.
            Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(grantedFeatures::add);
        }

        // The success status is active, uses the license ID as its status text and the registered
        // user as its title, and converts the expiry and maintenance-expiry dates with the system
        // default zone.
        return new Booking.Builder().withArchived(true).withReference(LicenseDialog_floating_license.translation()).withActive(true).withStatus("" + text.getLicenseID())
                .withTitle(userRegisteredTo).withDeadline(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .withEndTime(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    private LicenseStatus buildResult(LocalizedMessage lcd, boolean expired, boolean urgent)
    {
        // Every failure status is inactive, and the caller supplies the message and the expired
        // and urgent flags.
        return new Booking.Builder().withActive(false).withExpired(expired).withCategory(lcd).withArchived(true).withUrgent(urgent).withReference(LicenseDialog_floating_license.translation()).build();
    }

    /**
     * Get an appropriate error message for a given validation status
     */
    private LocalizedMessage getStatusMessage(ValidationStatus status)
    {
        // LICENSE_VALID maps to null, but buildLicenseResult only asks here for a valid status
        // when the license text is missing.
        switch (status)
        {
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
                return Messages.UNTRANSLATED("");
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
     * Whether the license is only transiently invalid
     *
     * @param status
     * @return true if error is transient
     */
    private boolean isTransientError(ValidationStatus status)
    {
        // These four statuses concern slot availability, use limits or server reachability;
        // buildLicenseResult passes the result as the urgent flag.
        switch (status)
        {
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
