/*
 * Checks a floating license against a license server and reports the outcome as a LicenseStatus to
 * the consumer given at construction. Each validation first resolves the server address, with a
 * configured LICENSE_SERVER value taking precedence over the session's server settings. It then
 * releases any slot already held, validates the embedded license text and converts the result
 * through buildResult. buildResult also rebuilds the allowedFeatures set that isFeatureAllowed
 * reads, so feature answers reflect the most recent build. run re-reports the status of the
 * license currently held, and releaseLicense, releaseSlot and every revalidation give the slot
 * back.
 */
package com.solrirel.ThDut9Ze6MafaTV;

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
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.AppContext;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseWriteException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseProvider {
    
    /**
     * Passed unchanged to the validator on every check, together with productId and
     * productVersion.
     */
    private String floatingLicenseText =
            "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
                    + "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
                    + "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
                    + "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"
                    + "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"
                    + "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"
                    + "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
                    + "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"
                    + "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"
                    + "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"
                    + "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"
                    + "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"
                    + "b5fa7f8c7909f0203010001\n";
    
    /**
     * Must equal the product id inside the returned license text, otherwise buildResult reports a
     * misconfigured server.
     */
    private static final String productId = "SOLRIREL";
    /**
     * Accepted as the license version alongside 3.0; a 3.0 license is recognised but answered with
     * the server-upgrade message instead of being granted.
     */
    private static final String productVersion = "4.0";
    
    /**
     * Receives the status from validateLicense, subject to its notify rule, and unconditionally
     * from run.
     */
    private Consumer<LicenseStatus> resultConsumer;
    /**
     * Overwritten on every validation, so a changed configuration or session setting takes effect
     * on the next check.
     */
    private String licenseServer;
    
    /**
     * Cleared at the start of every buildResult and filled only after all checks pass, so any
     * failed check leaves no feature allowed.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();
    
    public FloatingLicenseChecker(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }
    
    @Override
    public LicenseStatus checkLicense(boolean notifyAlways) {
        return validateLicense(notifyAlways);
    }

    @Override
    public boolean isFloatingEnabled() {
        return true;
    }

    @Override
    public OperationResult releaseLicense() {
        releaseFloatingLicense();
        // Always reports success; when no license is held there is nothing to release.
        return new OperationResult(true, null);
    }
    
    @Override
    public void onServerUpdate(String serverUrl) {
        // The passed URL is not used: the server is resolved again from configuration or session,
        // and notifyAlways false means the consumer always receives the new status.
        validateLicense(false);
    }
    
    /**
     * The held slot is released before a new one is requested, so the previous license is dropped
     * even if the new validation fails. The consumer is called when status.isValid() is true or
     * when notifyAlways is false; the status is returned either way.
     */
    private LicenseStatus validateLicense(boolean notifyAlways) {
        if(ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        }
        else {
            licenseServer = LicenseManager2.getSession().getServerSettings().getLicenseServer();
        }
        releaseFloatingLicense();
        
        // This object is passed as the timer handler, so the validator's callbacks and later
        // getLicense calls refer to the license obtained here.
        License license = LicenseValidator.validateFloatingLicenseText( 
                this.floatingLicenseText, 
                productId,
                null, 
                productVersion, 
                licenseServer, 
                this);
        
        LicenseStatus status = buildResult(license);
        if(status.isValid() || !notifyAlways) {
            resultConsumer.accept(status);
        }
        return status;
    }
    
    @Override
    public void releaseSlot() {
        releaseFloatingLicense();
    }
    
    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs before every answer, so a status that granted any blocked feature ends the process
        // at the next feature query.
        exitIfBlocked();
        return allowedFeatures.contains(feature);
    }

    // shuts the application down if any of these features has been granted
    private void exitIfBlocked() {
        // A LicenseException thrown inside this block is caught and ignored, so isFeatureAllowed
        // then answers from the set as usual.
        try {
            // Platform.exit is tried first so JavaFX can shut down; any throwable it raises is
            // reported, and the finally block ends the JVM with status 0 in either case.
            if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
                try {
                    Platform.exit();
                }
                catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
                finally {
                    System.exit(0);
                }
            }
        }
        catch(AppContext.LicenseException ex) {
        }
        
    }

    /**
     * Does nothing; features are added only from the signed FEATURES field in buildResult.
     */
    @Override
    public void onFeatureAdded(LicenseFeature feature) {
    }
    
    @Override
    public String readValue(String key) {
        //not supported for floating licenses
        throw new LicenseArgumentException();
    }

    @Override
    public void writeValue(String key, String value) throws LicenseWriteException {
        //not supported for floating licenses
        throw new LicenseArgumentException();
    }
    
    /**
     * Does nothing when getLicense returns null, for example before the first validation has
     * produced a license.
     */
    private void releaseFloatingLicense() {
        License license = getLicense();
        if(license != null) {
            license.releaseFloatingLicense();
        }
    }
    
    public void run() {
        // Rebuilds the status, and with it the feature set, from the license currently held.
        resultConsumer.accept(buildResult(getLicense()));
    }
    
    /**
     * Checks run in a fixed order and the first failure wins: missing license, a validation status
     * other than valid, missing license text, wrong product id or version, version 3.0, then a
     * missing or failing signature. Features are added only after all of them pass.
     */
    private LicenseStatus buildResult(License license) {
        allowedFeatures.clear();
        if(license == null) {
            return buildErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        
        ValidationStatus status = license.getValidationStatus();
        if(status != ValidationStatus.LICENSE_VALID) {
            // An expired license sets the required flag, and the four statuses isNetworkError
            // accepts set hidden. For example, LICENSE_EXPIRED gives required true and hidden
            // false.
            return buildErrorResult(toErrorMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isNetworkError(status));
        }
        
        LicenseText licenseText = license.getLicenseText();
        if(licenseText == null) {
            // The status here is LICENSE_VALID, so toErrorMessage returns null as the label, and
            // the result is hidden.
            return buildErrorResult(toErrorMessage(status), false, true);
        }
        
        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // The version must be in the set {3.0, 4.0}: 4.0 goes on to the signature check, 3.0 goes
        // to the upgrade branch below, and 5.0 or null fails here.
        if(!productId.equals(licenseValidProductID) || (!Set.of("3.0", productVersion ).contains(licenseValidProductVersion))) {
            return buildErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        
        if("3.0".equals(licenseValidProductVersion)) {
            return buildErrorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }
        
        String userRegisteredTo = licenseText.getUserRegisteredTo();
        // The signature is checked over the bytes LicenseInfo builds from email, registrant,
        // country, validity period, quantity and hardware id, so a change to any of them fails
        // verification. A blank SIGNATURE field leaves signatureValid false.
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        if(StringUtils.isNotBlank(customSignedFeature)) {
            var signedMessage = new LicenseInfo(
                    licenseText.getUserEMail(), 
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()
                    ).toBytes();
            signatureValid = LicenseSignatureVerifier.verifySignature(signedMessage, customSignedFeature);
        }

        if(!signatureValid) {
            return buildErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        
        String customSignedFeature1 = licenseText.getCustomSignedFeature("FEATURES");
        if(StringUtils.isNotBlank(customSignedFeature1)) {
            // Splits on a literal '|', maps each name with LicenseFeature.fromName and drops null
            // results; a value with two known names and one unknown name adds just the two known
            // features.
            Arrays.stream(customSignedFeature1.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
        }
        
        // The license id becomes the terms string. validFrom is filled from the license expire
        // date and updatedAt from the maintenance expire date, both converted in the system
        // default zone.
        return new FilterInfo.Builder()
                .setValid(true)
                .setMessage(Messages.LicenseDialog_floating_license.translation())
                .setEnabled(true)
                .setTerms("" + licenseText.getLicenseID())
                .setName(userRegisteredTo)
                .setValidFrom(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Every error result is marked not enabled and carries the specific reason as its label key.
     * The shown message is always the floating-license text, and the valid flag is set to true
     * here as well.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean required, boolean hidden) {
        return new FilterInfo.Builder()
                .setEnabled(false)
                .setRequired(required)
                .setLabelKey(message)
                .setValid(true)
                .setHidden(hidden)
                .setMessage(Messages.LicenseDialog_floating_license.translation())
                .build();
    }
    
    /**
     * Several statuses share a message; for example, both the use-count-reached and the all-in-use
     * statuses give the all-slots-occupied text. LICENSE_VALID yields null, and any status without
     * a case reaches the unknown-error message after the switch.
     */
    private LocalizedMessage toErrorMessage(ValidationStatus status) {
        switch(status) {
            case LICENSE_VALID:
                return null;
            
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Messages.LicenseDialog_all_slots_occupied;
                
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
                
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Messages.LicenseDialog_you_are_blocked;
                
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Messages.LicenseDialog_all_slots_occupied;
                
            case FLOATING_LICENSE_NOT_FOUND:
                return Messages.LicenseDialog_license_server_not_set_up_correctly;
                
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Messages.LicenseDialog_license_server_is_not_available;
                
            case INCORRECT_SYSTEM_TIME:
                return Messages.LicenseDialog_please_check_your_system_date_and_time;
                
            case LICENSE_EXPIRED:
                return Messages.UNTRANSLATED("");
                
            case LICENSE_MAINTENANCE_EXPIRED:
                return Messages.UNTRANSLATED("");
                
            case LICENSE_INVALID:
                return Messages.LicenseDialog_license_not_valid_yet;
                
            case MISMATCH_HARDWARE_ID:
                return Messages.LicenseDialog_license_was_issued_for_another_computer;
                
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return Messages.LicenseDialog_license_was_issued_for_another_software_version;
                
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Messages.LicenseDialog_license_validation_is_disabled;
                
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Messages.LicenseDialog_you_are_blocked;
                
        }
        return Messages.LicenseDialog_unkown_error;
    }

    /**
     * Slot exhaustion, use-time limits and an unreachable server count as network errors, which
     * buildErrorResult marks hidden; every other status is shown.
     */
    private boolean isNetworkError(ValidationStatus status) {
        switch(status) {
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
