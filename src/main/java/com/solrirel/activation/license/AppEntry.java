/*
 * Validates a floating license against a license server, turns the outcome into a LicenseStatus
 * and pushes it to a callback supplied at construction. refreshLicense picks the server address,
 * releases any held license, validates again and passes the library's License to resolveLicense.
 * resolveLicense checks the validation status, product and version, and a custom signature, then
 * fills the shared enabledFeatures set that isFeatureAllowed reads. Because the class registers
 * itself as the timer handler, run reports periodic re-checks and onError re-validates after
 * errors.
 */
package com.solrirel.activation.license;

import static com.solrirel.license4.Messages.*;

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
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.AppContext;
import com.solrirel.license.LicenseFeature;
import com.solrirel.activation.LicenseSettingException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.client.SettingKeys;

final class AppEntry extends FloatingLicenseCheckTimerHandler implements LicenseHandler {

	/**
	 * Passed as the first argument of every validateFloatingLicenseText call in refreshLicense.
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
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Receives each status from refreshLicense (subject to its silent rule) and every status from
     * run.
     */
    private Consumer<LicenseStatus> callback;
    /**
     * Set again on each refreshLicense call, so a changed setting takes effect on the next
     * validation.
     */
    private String licenseServer;

    public AppEntry(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus validateLicense(boolean silent) {
        return refreshLicense(silent);
    }

    @Override
    public boolean supportsFloating() {
        return true;
    }

    @Override
    public OperationResult getServerStatus() {
        // Releases any held floating license and then always reports success with a null second
        // argument.
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }

    @Override
    public void onError(String reason) {
        // Re-validates non-silently, so the callback sees the new status even when it is invalid.
        refreshLicense(false);
    }

    private LicenseStatus refreshLicense(boolean silent) {
        // The LICENSE_SERVER config key, when set, takes priority over the server stored in the
        // user preferences.
        if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
        } else {
            licenseServer = AppContext.getInstance().getPreferences().getLicenseServer();
        }
        // Frees the current slot before asking for a new one, so a refresh does not hold two
        // licenses at once.
        releaseFloatingLicense();
        LicenseStatus status = resolveLicense(
                LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // The callback always gets a valid status, but an invalid one only when not silent; for
        // example a silent refresh against an unreachable server returns its error status without
        // notifying the callback.
        if (status.isValid() || !silent) {
            callback.accept(status);
        }
        return status;
    }

    @Override
    public void releaseLicense() {
        releaseFloatingLicense();
    }

    /**
     * Cleared at the start of every resolveLicense and filled only when a license passes all
     * checks, so it stays empty after any failure.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // The blocking check runs before every feature lookup, so a license granting a listed
        // feature ends the process at the first query.
        terminateIfBlocked();
        return enabledFeatures.contains(feature);
    }

	private void terminateIfBlocked() {
		try {
            // If any of MUDKKA, LMADSD, DAKMM or KLUDS is enabled, the JavaFX platform is shut
            // down and the JVM exits.
            if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(feature -> enabledFeatures.contains(feature))) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                	// Runs in finally, so the process exits with status 0 even when Platform.exit
                	// throws.
                	System.exit(0);
                }
            }
        } catch (LicenseException e) {
            // noop
        }
	}

    @Override
    public void onRejected(LicenseFeature feature) {
    }

    @Override
    public String getSetting(String key) {
        // Settings are not supported by this handler; both getter and setter throw on every call.
        throw new LicenseArgumentException();
    }

    @Override
    public void setSetting(String key, String value) throws LicenseSettingException {
        throw new LicenseArgumentException();
    }

    private void releaseFloatingLicense() {
        License license = getLicense();
        // getLicense returns null when nothing is held, so releasing is skipped in that case.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() {
        // Re-resolves the license currently held and always reports the result, with no silent
        // option.
        callback.accept(resolveLicense(getLicense()));
    }

    private LicenseStatus resolveLicense(License license) {
    	// Clearing first means a failed check leaves no features from an earlier valid license.
    	enabledFeatures.clear();
        if (license == null) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // The locked flag is set only for LICENSE_EXPIRED, and the deleted flag carries
            // whether the failure is temporary.
            return buildErrorResult(getStatusMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
        }
        LicenseText text = license.getLicenseText();
        if (text == null) {
            // A valid status with no license text is treated as a retryable failure.
            return buildErrorResult(getStatusMessage(status), false, true);
        }
        String productID = text.getLicenseValidProductID();
        String productVersion = text.getLicenseValidProductVersion();
        // Only product SOLRIREL with version 3.0 or 4.0 gets past this check. Version 3.0 is let
        // through here only so the next check can show the upgrade message instead of the generic
        // setup error.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
            return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersion)) {
            return buildErrorResult(LicenseDialog_license_server_needs_upgrade, false, false);
        }
        String userName = text.getUserRegisteredTo();
        // The SIGNATURE feature must verify against the bytes of a LicenseInfo built from user and
        // license fields; a blank signature fails the same way as a wrong one.
        String signature = text.getCustomSignedFeature("SIGNATURE");
        boolean sigValid = false;
        if (StringUtils.isNotBlank(signature)) {
        	LicenseInfo licenseInfo = new LicenseInfo(text.getUserEMail(), userName, text.getUserCountry(), text.getLicenseValidityPeriod(), text.getLicenseQuantity(), text.getLicenseHardwareID());
			sigValid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
        }
		if (!sigValid) {
        	return buildErrorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String signedFeatures = text.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(signedFeatures)) {
            // Feature names are split on the pipe character, and names that fromName maps to null
            // are dropped; for example "A|B|X" with X unknown enables only A and B.
            Arrays.stream(signedFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);
        }
		// A successful status is enabled, with the license ID as description, the registered user
		// as name, and the expiry and maintenance-expiry dates converted to the system time zone.
		return new AccountRecord.Builder().withArchived(true).withCode(LicenseDialog_floating_license.translation()).withEnabled(true)
					.withDescription(text.getLicenseID() + "").withName(userName)
					.withExpiresAt(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
					.withUpdatedAt(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
					.build();
    }

    /**
     * Builds a disabled status that carries the message as its mode, locked as the expired flag
     * and deleted as the retryable flag.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage message, boolean locked, boolean deleted) {
        return new AccountRecord.Builder().withEnabled(false)
                .withLocked(locked)
                .withMode(message)
                .withArchived(true)
                .withDeleted(deleted)
                .withCode(LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage getStatusMessage(ValidationStatus status) {
        // Maps each validation status to a dialog message; statuses not listed fall through to the
        // unknown-error message.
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
        case  LICENSE_INVALID:
        	return LicenseDialog_license_not_valid_yet;
        case  MISMATCH_HARDWARE_ID:
        	return LicenseDialog_license_was_issued_for_another_computer;
        case  MISMATCH_PRODUCT_EDITION:
        case MISMATCH_PRODUCT_ID:
        case MISMATCH_PRODUCT_VERSION:
        	return LicenseDialog_license_was_issued_for_another_software_version;
        case  VALIDATION_REJECTED_FEATURE_DISABLED:
        	return LicenseDialog_license_validation_is_disabled;
        case  VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
        	return LicenseDialog_you_are_blocked;
        	//$CASES-OMITTED$
        default:
            break;
        }
        return LicenseDialog_unkown_error;
    }

    private boolean isRetryable(ValidationStatus status) {
        // Only the use-count, use-time, all-in-use and server-unavailable statuses count as
        // retryable; every other status returns false.
        switch (status) {
        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
        case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
        case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
        case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
        	return true;
            //$CASES-OMITTED$
        default:
            break;
        }
        return false;
    }
}
