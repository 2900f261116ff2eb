/*
 * Validates a floating license against a license server and hands each resulting LicenseStatus to
 * a callback supplied at construction. validate() chooses the server, releases any license already
 * held, and calls the license library with this object as its timer handler. buildStatus then
 * converts the library's result and refills the feature set. run() rebuilds a status from the
 * license currently held, without revalidating, and pushes it to the same callback. contains2
 * reads the feature set left by the most recent buildStatus, and it first exits the application if
 * any of four listed features is present.
 */
package com.solrirel.core.app.support.license;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.SaveException;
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

import static com.solrirel.licensing9.Translation.*;

final class ClassAnchor extends FloatingLicenseCheckTimerHandler implements ChartView {
    
    /**
     * Passed unchanged as the key argument of every floating-license validation call.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
     * Sent with every validation request, and required to match the product ID in the returned
     * license text.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    
    /**
     * Version requested from the server, while buildStatus still recognises license text for 3.0
     * so that it can report that an upgrade is needed.
     */
    private static final String PRODUCT_VERSION = "4.0";
    
    /**
     * Receives every status from run(), and from validate() unless validOnly is true and the
     * status is invalid.
     */
    private Consumer<LicenseStatus> callback;
    
    private String licenseServer;

    /**
     * Cleared at the start of each buildStatus call, so any failed check leaves it empty and
     * contains2 then returns false for every feature.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public ClassAnchor(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus enableGrid(boolean validOnly) {
        return validate(validOnly);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Releases whatever license is held and reports success in every case.
     */
    @Override
    public OperationResult getRenderer() {
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void setTitle(String title) {
        // The title is ignored; the call forces a full revalidation whose status always reaches
        // the callback.
        validate(false);
    }

    private LicenseStatus validate(boolean validOnly) {
        // A configured LICENSE_SERVER value takes precedence over the server stored in the saved
        // settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        } 
        else {
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // Any license still held from an earlier validation is released before a new one is
        // requested.
        releaseLicense();
        LicenseStatus status = buildStatus(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // For example, with validOnly true and the server unavailable, the status is invalid, so
        // the callback is skipped but the caller still receives the status.
        if (status.isValid() || validOnly == false) {
            callback.accept(status);
        }
        return status;
    }

    @Override
    public void refresh() {
        releaseLicense();
    }

    @Override
    public boolean contains2(LicenseFeature feature) {
        // The blocked-feature check runs before every lookup, not just once.
        exitIfBlocked();
        return features.contains(feature);
    }
    
    // Terminates the application when the license carries any of these features
    private void exitIfBlocked() {
        try {
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
                try {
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
        catch (LicenseException ignored) {
        }
    }

    @Override
    public void addItem(LicenseFeature feature) {
    }

    @Override
    public String translate(String value) {
        // Throws for every input.
        throw new LicenseArgumentException();
    }

    @Override
    public void saveAs(String name, String path) throws SaveException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        // getLicense comes from the handler superclass and is null when nothing is held, in which
        // case there is nothing to release.
        License lic = getLicense();
        if (lic != null) {
            lic.releaseFloatingLicense();
        }
    }

    public void run() {
        LicenseStatus status = buildStatus(this.getLicense());
        callback.accept(status);
    }
    
    private LicenseStatus buildStatus(License lic) {
        features.clear();
        if (lic == null) {
            // A missing license is reported as a server setup problem, marked neither expired nor
            // unavailable.
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = lic.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the expired flag, so maintenance expiry does not. The
            // unavailable flag covers the four slot, time and server cases.
            return buildStatus(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isFloatingUnavailable(status));
        }
        LicenseText lt = lic.getLicenseText();
        if (lt == null) {
            // The status here is LICENSE_VALID, so messageFor returns null and the result carries
            // no message but is flagged unavailable.
            return buildStatus(messageFor(status), false, true);
        }
        String productID = lt.getLicenseValidProductID();
        String productVersion = lt.getLicenseValidProductVersion();
        // For example, version "5.0" fails here, while "3.0" passes this test and is turned away
        // on the next line with the upgrade message.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion)) {
            return buildStatus(LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String registeredTo = lt.getUserRegisteredTo();
        String sign = lt.getCustomSignedFeature("SIGNATURE");
        boolean valid = false;
        // A blank SIGNATURE leaves valid false. Otherwise the signature must verify over the bytes
        // built from the user and license details.
        if (StringUtils.isNotBlank(sign)) {
            LicenseInfo info = new LicenseInfo(lt.getUserEMail(), registeredTo, lt.getUserCountry(), lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(), lt.getLicenseHardwareID());
            valid = LicenseSignatureVerifier.verifySignature(info.toBytes(), sign);
        }
        if (valid == false) {
            return buildStatus(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        sign = lt.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(sign)) {
            // FEATURES holds pipe-separated names, and any name that fromName maps to null is
            // dropped. For example, two known names and one unknown name yield two features, and
            // repeated names collapse into one entry in the set.
            Arrays.stream(sign.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(features::add);
        }
        // A valid status uses the license ID as its token and the registered user as its host.
        // Both expiry dates are converted in the system zone.
        return new ConfigSnapshot.Builder().setLocked(true).setAlias(LicenseDialog_floating_license.translation()).setEnabled(true).setToken("" + lt.getLicenseID()).setHost(registeredTo).setExpiresAt(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setUpdatedAt(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }
    
    private LicenseStatus buildStatus(LocalizedMessage message, boolean expired, boolean unavailable) {
        // Every failure status is disabled and locked; archived marks expiry, and deleted marks a
        // floating license that could not be obtained.
        return new ConfigSnapshot.Builder().setEnabled(false).setArchived(expired).setLevel(message).setLocked(true).setDeleted(unavailable).setAlias(LicenseDialog_floating_license.translation()).build();
    }
    
    private LocalizedMessage messageFor(ValidationStatus status) {
        // Several statuses share one message, and both expiry statuses map to the same
        // untranslated message. Any status not listed falls through to the unknown-error message.
        switch (status) {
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
                return UNTRANSLATED("");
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
    
    private boolean isFloatingUnavailable(ValidationStatus status) {
        // Returns true only when every slot is in use, the use count or use time is reached, or
        // the server cannot be reached.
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
