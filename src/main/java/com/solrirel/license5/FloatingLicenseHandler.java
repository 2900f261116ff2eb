/*
 * Gets a floating license from a license server and turns the server's answer into a LicenseStatus
 * for the callback, keeping the set of features that license grants. validateLicense picks the
 * server address, releases any slot already held, requests a new license with this object as timer
 * handler, and passes the status to the callback. The timer later calls run, which rebuilds the
 * status from the license currently held. buildResult is the only code that clears and refills
 * features, so isFeatureAllowed reflects the last status built.
 */
package com.solrirel.license5;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.SettingKeys;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {
    
	/**
	 * Key text passed unchanged to the floating validation call, together with the product id and
	 * version below.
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
    private static final String productId = "SOLRIREL";
    private static final String productVersion = "4.0";

    /**
     * Receives statuses from validateLicense, subject to the quiet rule, and every status built by
     * run.
     */
    private Consumer<LicenseStatus> callback;
    private String licenseServer;
    /**
     * Features granted by the last valid, signed license; emptied at the start of each
     * buildResult.
     */
    private Set<LicenseFeature> features = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus validate(boolean quiet) {
        return validateLicense(quiet);
    }

    @Override
    public boolean isFloatingLicense() {
        return true;
    }

    @Override
    public OperationResult releaseSlot() {
        // Reported as success whether or not a license was held.
        releaseLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onMessage(String message) {
        // Any server message triggers a full non-quiet revalidation, so the callback receives the
        // result even when it is a failure.
        this.validateLicense(false);
    }

    private LicenseStatus validateLicense(boolean quiet) {
        // A value set under the config key takes precedence over the stored settings value.
        if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            // overwrite the settings
            licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
        } else
            licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        // Gives up the slot from the previous validation before requesting a new one.
        releaseLicense();
        LicenseStatus status = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion,
                licenseServer, this));
        // In quiet mode a failed status is only returned; a valid status always reaches the
        // callback.
        if (status.isValid() || !quiet) callback.accept(status);
        return status;
    }
    
    @Override
    public void releaseFloatingLicense() {
    	releaseLicense();
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Runs before every lookup, so a license granting any of the four listed features ends the
        // process at the first feature query.
        exitIfBlocked();
        return features.contains(feature);
    }

    private void exitIfBlocked() {
    	try {
	    	if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, 
	    			LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
	    		try {
	    			// The finally block runs System.exit even when the JavaFX shutdown throws; the
	    			// error is reported first.
	    			Platform.exit();
	    		} catch (Throwable th) {
	    			ErrorReporter.report(th);
	    		} finally {
					System.exit(0);
				}
	    	}
    	} catch (LicenseException e) {}
    }

    @Override
    public void onFeatureReleased(LicenseFeature feature) {
        // no-op
    }

    @Override
    public String getProperty(String key) {
        throw new LicenseArgumentException();
    }

    @Override
    public void setProperty(String key, String value) throws PropertyException {
        throw new LicenseArgumentException();
    }

    private void releaseLicense() {
        License license = getLicense();
        if (license != null) {
            // always release the current license
            license.releaseFloatingLicense();
        }
    }

    /**
     * Builds the status from the license currently held without making a new validation request,
     * and resets features the same way.
     */
    @Override
    public void run() {
        // called by the floating license check timer
        callback.accept(buildResult(getLicense()));
    }

    /**
     * Builds the status for the given license and collects the features it grants.
     */
    private LicenseStatus buildResult(License license) {
        // Clearing first means every failure return below leaves no features granted.
        features.clear();
        if (license == null) {
            // No license from the server: not-set-up message, with archived and pinned both false.
            return buildStatusResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Archived is true only for LICENSE_EXPIRED; pinned is true for the statuses
            // isTransientStatus accepts.
            return buildStatusResult(toMessage(validationStatus),
                    validationStatus == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // validationStatus is LICENSE_VALID here, so toMessage yields null; pinned is true.
            return buildStatusResult(toMessage(validationStatus), false, true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // Version "4.0" passes, "5.0" fails with not-set-up; "3.0" passes this check and is caught
        // by the next one.
        if (!productId.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return buildStatusResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(licenseValidProductVersion)) {
            return buildStatusResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signed = false;
        if (StringUtils.isNotBlank(customSignedFeature)) {
            // The signature is checked over six license text fields serialized through
            // LicenseInfo; a blank SIGNATURE leaves signed false.
            signed = LicenseSignatureVerifier.verifySignature(
                    new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(),
                            licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(),
                    customSignedFeature);
        }

        if (!signed) {
            return buildStatusResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        String customSignedFeature1 = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(customSignedFeature1)) {
            // For "A|B|C", each name goes through fromName and any that map to null are dropped,
            // so only known features are added.
            Arrays.stream(customSignedFeature1.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
                    .forEach(features::add);
        }

        // Success status: visible, license id as description, registered user as code, and the
        // expire and maintenance-expire dates converted to the system zone.
        return new StatusResult.Builder().setDeleted(true).setName(LicenseDialog_floating_license.translation())
                .setVisible(true).setDescription(licenseText.getLicenseID() + "").setCode(userRegisteredTo)
                .setCreatedAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setEndTime(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
    }

    /**
     * Every failure status comes from here: not visible, carrying the message and the archived and
     * pinned flags given.
     */
    private LicenseStatus buildStatusResult(LocalizedMessage feature, boolean archived,
            boolean pinned) {
        return new StatusResult.Builder().setVisible(false).setArchived(archived).setMessage(feature)
                .setDeleted(true).setPinned(pinned).setName(LicenseDialog_floating_license.translation()).build();
    }

    /**
     * LICENSE_VALID maps to null and both expiry statuses map to an UNTRANSLATED message; statuses
     * not listed fall through to the unknown-error message.
     */
    private LocalizedMessage toMessage(ValidationStatus validationStatus) {
        switch (validationStatus) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED:
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_FOUND:
                return LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_VALID:
                return null;
            case MISMATCH_HARDWARE_ID:
                return LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return LicenseDialog_license_validation_is_disabled;
            case LICENSE_INVALID:
                return LicenseDialog_license_not_valid_yet;
            case LICENSE_MAINTENANCE_EXPIRED:
            case LICENSE_EXPIRED:
                return UNTRANSLATED("");
            default:
                break;
        }
        return LicenseDialog_unkown_error;
    }

    /**
     * The four slot-limit and server-availability statuses set pinned in buildResult; every other
     * status gives false.
     */
    private boolean isTransientStatus(ValidationStatus status) {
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
