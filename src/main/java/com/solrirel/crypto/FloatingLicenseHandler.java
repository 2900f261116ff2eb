/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * for the rest of the application. checkLicense and onServerError both go through validateLicense,
 * which picks the server URL, gives back any held slot, validates the embedded license text and
 * hands the built status to resultListener; run rebuilds the status from the license already held.
 * buildResult is the only place that fills enabledFeatures, and it clears the set on every call;
 * hasFeature reads the set after exitIfBlocked has had the chance to end the process.
 */
package com.solrirel.crypto;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.core.ValueNotSetException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Floating-license side of LicenseCallback; it also passes itself to the validator as the timer
 * handler, so the same instance receives both callers' calls and the library's callbacks.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseCallback {
    /**
     * License text given unchanged to validateFloatingLicenseText together with productId and
     * productVersion.
     */
    private String licenseData = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"+
	"072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"+
	"00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"+
	"82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"+
	"4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"+
	"0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"+
	"91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"+
	"05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"+
	"84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"+
	"fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"+
	"b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"+
	"53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"+
	"b5fa7f8c7909f0203010001\n";
    private static final String productId = "SOLRIREL";
    private static final String productVersion = "4.0";
    /**
     * Receives every status produced by validateLicense, subject to the activation-ID rule there,
     * and by run.
     */
    private Consumer<LicenseStatus> resultListener;
    private String licenseServerUrl;
    /**
     * Features granted by the last valid license; emptied at the start of each buildResult, so any
     * failed check leaves it empty.
     */
    private Set<LicenseFeature> enabledFeatures = new HashSet<>();

    public FloatingLicenseHandler(Consumer<LicenseStatus> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public boolean isFloatingSupported() {
        return true;
    }

    @Override
    public OperationResult releaseAndGetStatus() {
        releaseFloatingLicense();
        return new OperationResult(true, null);
    }
    @Override
	public void onServerError(String serverUrl) {
		// Revalidates with false so that the new status always reaches resultListener, even when
		// it is invalid.
		validateLicense(false);
	}
    @Override
    public LicenseStatus checkLicense(boolean isActivationIdChanged) {
        return validateLicense(isActivationIdChanged);
    }

    private LicenseStatus validateLicense(boolean isActivationIdChanged) {
        // A configured LICENSE_SERVER value takes precedence over the server stored in the
        // application settings.
        if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseServerUrl = ConfigKey.LICENSE_SERVER.getValue();
        }
        else {
            licenseServerUrl = ApplicationMain2.getInstance().getSettings().getLicenseServer();
        }

        // Releases the floating license slot
        releaseFloatingLicense();
        License validationResult = LicenseValidator.validateFloatingLicenseText(
            licenseData, productId, null, productVersion, 
            licenseServerUrl, this);
        LicenseStatus result = buildResult(validationResult);
        // When the activation ID has changed, only a valid result is pushed to the listener; an
        // invalid one is still returned to the caller. For example, checkLicense(true) that ends
        // in LICENSE_EXPIRED returns the error status but notifies no one.
        if (result.isValid() || !isActivationIdChanged) {
            resultListener.accept(result);
        }
        return result;
    }

    @Override
    public void releaseSlot() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // May end the whole process before the lookup happens, so callers cannot rely on getting a
        // result back.
        exitIfBlocked();
        return enabledFeatures.contains(feature);
    }
	/**
	 * If the current license enables any one of the four listed features, the application is shut
	 * down.
	 */
	private void exitIfBlocked() {
    	try {
	        List<LicenseFeature> toCheck = new ArrayList<LicenseFeature>();
            toCheck.add(LicenseFeature.MUDKKA);
			toCheck.add(LicenseFeature.LMADSD);
			toCheck.add(LicenseFeature.DAKMM);
			toCheck.add(LicenseFeature.KLUDS);
	        
	        if (toCheck.stream().anyMatch(f -> enabledFeatures.contains(f))) {
	            try {
	                Platform.exit();
	            } catch (Throwable t) {
	                ErrorReporter.report(t);
	            } finally {
	                // In finally so the JVM exits with status 0 even when Platform.exit throws;
	                // that throwable is reported first.
	                System.exit(0);
	            }
	        }
    	} catch (LicenseException le) {
    		// ignore
    	}
    }
    

    @Override
    public void onFeatureRemoved(LicenseFeature feature) {
    }


    @Override
    public String fetchValue(final String key) {
		// Key/value storage is not supported here: every key is rejected with
		// LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void onValueChanged(final String key, final String value) throws ValueNotSetException {
		throw new LicenseArgumentException();
	}

    private void releaseFloatingLicense() {
        // getLicense is inherited and may give null, in which case there is nothing to release.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Reports the status of the license already held, without contacting the server again through
     * validateLicense.
     */
    public void run() {
        resultListener.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License license) {
        enabledFeatures.clear();
        if (license == null) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus validationStatus = license.getValidationStatus();
        // Any non-valid status becomes an error; locked is set only for LICENSE_EXPIRED, and
        // recurring follows isTransientStatus.
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return buildErrorResult(messageFor(validationStatus), 
                validationStatus == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(validationStatus));
        }
        LicenseText licenseData = license.getLicenseText();
        if (licenseData == null) {
            return buildErrorResult(messageFor(validationStatus), false, true);
        }        
        String productIdData = licenseData.getLicenseValidProductID();
        String productVersionData = licenseData.getLicenseValidProductVersion();

		// Both "3.0" and "4.0" pass this check so that a 3.0 license can get its own upgrade
		// message below; for example, "5.0" fails here and yields the not-set-up-correctly error
		// instead.
		if (!productId.equals(productIdData) || !Set.of("3.0", "4.0").contains(productVersionData)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(productVersionData)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String client = licenseData.getUserRegisteredTo();

        // The SIGNATURE feature must verify against the bytes of a LicenseInfo built from the
        // license's user and validity fields; a blank or failing signature rejects the license.
        String sig = licenseData.getCustomSignedFeature("SIGNATURE");
        boolean sigOK = false;
        if (StringUtils.isNotBlank(sig)) {
			LicenseInfo li = new  LicenseInfo(
					licenseData.getUserEMail(),
					client, 
					licenseData.getUserCountry(),
					licenseData.getLicenseValidityPeriod(),
					licenseData.getLicenseQuantity(),
					licenseData.getLicenseHardwareID());
			sigOK = LicenseSignatureVerifier.verifySignature(li.toBytes(), sig);
        }
        if (!sigOK) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

		// Pipe-separated names, e.g. "A|B|C"; each name goes through fromName and names that give
		// null are dropped, so unknown entries are ignored.
		String featuresText = licenseData.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresText)) {
			Arrays.stream(featuresText.split("\\|")).map(LicenseFeature::fromName).filter(java.util.Objects::nonNull)
					.forEach(enabledFeatures::add);
		}
        String asvName = Translation.LicenseDialog_floating_license.translation();
        
        // String concatenation turns the license ID into text for the owner field.
        String owner = "" + licenseData.getLicenseID();

        return new SimpleLicenseStatus.Builder()
                .setArchived(true)
                .setName(asvName) 
                .setValid(true)
                .setOwner(owner)
                .setTitle(client)
                .setExpiresAt(LocalDateTime.ofInstant(licenseData.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseData.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * changeable is stored as the locked flag and recurring as the recurring flag; every error
     * status is marked invalid and archived, and is named as a floating license.
     */
    private LicenseStatus buildErrorResult(LocalizedMessage error, boolean changeable, boolean recurring) {
        return new SimpleLicenseStatus.Builder()
                .setValid(false)
                .setLocked(changeable)
                .setKind(error) 
                .setArchived(true)
                .setRecurring(recurring)
                .setName(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage messageFor(ValidationStatus status) {
        switch (status) {
        // Only buildResult's null-text branch reaches this case, since that branch runs after the
        // status is known to be valid.
        case LICENSE_VALID:
            return null;
        // Reaching the use-count limit and having every license in use both show the same
        // all-slots-occupied message.
        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            return Translation.LicenseDialog_all_slots_occupied;
        case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
        case FLOATING_LICENSE_CLIENT_REJECTED:
            return Translation.LicenseDialog_you_are_blocked;
        case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            return Translation.LicenseDialog_all_slots_occupied;
        case FLOATING_LICENSE_NOT_FOUND:
            return Translation.LicenseDialog_license_server_not_set_up_correctly;
        case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            return Translation.LicenseDialog_license_server_is_not_available;
        case INCORRECT_SYSTEM_TIME:
            return Translation.LicenseDialog_please_check_your_system_date_and_time;
        case LICENSE_EXPIRED:
        // Both expiry kinds share one untranslated message.
        case LICENSE_MAINTENANCE_EXPIRED:
            return Translation.UNTRANSLATED("");
        case LICENSE_INVALID:
            return Translation.LicenseDialog_license_not_valid_yet;
        case MISMATCH_HARDWARE_ID:
            return Translation.LicenseDialog_license_was_issued_for_another_computer;
        case MISMATCH_PRODUCT_EDITION:
        case MISMATCH_PRODUCT_ID:
        case MISMATCH_PRODUCT_VERSION:
            return Translation.LicenseDialog_license_was_issued_for_another_software_version;
        case VALIDATION_REJECTED_FEATURE_DISABLED:
            return Translation.LicenseDialog_license_validation_is_disabled;
        case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
            return Translation.LicenseDialog_you_are_blocked;
        default:
            return Translation.LicenseDialog_unkown_error;
        }
    }

    /**
     * True for the four statuses that depend on slot use, usage time or server availability, which
     * a later check may resolve; for example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives true,
     * MISMATCH_HARDWARE_ID gives false.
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
