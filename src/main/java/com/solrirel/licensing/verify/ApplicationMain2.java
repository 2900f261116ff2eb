/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to a listener. validateLicense picks the server address, releases any seat
 * already held and asks LicenseValidator for a floating license, with this object as the timer
 * handler. buildResult then checks the validation status, the product ID and version, and a custom
 * SIGNATURE field, and only then fills the shared enabledFeatures set from the FEATURES field.
 * isFeatureAllowed reads that set, and run rebuilds the status from the currently held license
 * whenever the check timer fires.
 */
package com.solrirel.licensing.verify;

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
import com.solrirel.common.LicenseConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.core.LicenseManager;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

final class ApplicationMain2 extends FloatingLicenseCheckTimerHandler implements LicenseCallback {
    /**
     * Key text handed unchanged to validateFloatingLicenseText on every validation.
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
    
    private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Sent as the requested version, while buildResult accepts a license that reports either 3.0
	 * or 4.0.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<LicenseStatus> listener;
	private String licenseServer;
	/**
	 * Holds the features granted by the last buildResult; it is cleared at the start of each call,
	 * so after any failed check isFeatureAllowed returns false for every feature.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();
	
	public ApplicationMain2(Consumer<LicenseStatus> listener) {
		this.listener = listener;
    }
	
	@Override
	public LicenseStatus validate(boolean force) {
		return validateLicense(force);
	}

	@Override
	public boolean allowsFloating() {
		return true;
	}

    
	@Override
	public OperationResult getLicenseStatus() {
		// Only releases the held seat and reports success; no validation takes place here.
		releaseSeat();
		return new OperationResult(true, null);
	}
	
	@Override
	public void onError(String errorMessage) {
		// Revalidates without force, so the listener receives the new result whether it is valid
		// or not.
		validateLicense(false);
	}
    
    
	private LicenseStatus validateLicense(boolean force) {
		// A value set through ConfigKey takes precedence over the LicenseManager configuration.
		if (ConfigKey.LICENSE_SERVER.isSet()) {
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		}
		else {
			licenseServer = LicenseManager.getInstance().getConfig().getLicenseServer();
		}
		// Returns the seat from an earlier check, if one is held, before requesting a new one.
		releaseSeat();
		
		LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With force set, a failed result is only returned to the caller and the listener is not
		// told; for example, force=true with the server unavailable skips the listener.
		if (result.isValid() || !force) {
			listener.accept(result);
		}

		return result;
	}
	
	@Override
	public void releaseLicense() {
		releaseSeat();
	}
	
	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// exitIfBlocked may end the process before any answer is given.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// If any of these four features is enabled, JavaFX is shut down and the JVM exits with
			// status 0; System.exit sits in finally, so it still runs when Platform.exit throws
			// and the error has been reported.
			if (List.of(LicenseFeature.MUDKKA,LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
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
		catch (LicenseException e) {
		}
	}

	@Override
	public void onFeatureRemoved(LicenseFeature feature) {
	}
	
	@Override
	public String getConfigValue(String key) {
		throw new LicenseArgumentException();
	}
	
	@Override
	public void setConfigValue(String key, String value) throws LicenseConfigException {
		throw new LicenseArgumentException();
	}
	
	private void releaseSeat() {
		// A null license means nothing is held, so there is nothing to release.
		License info = getLicense();
		if (info != null) {
			info.releaseFloatingLicense();
		}
	}


	@Override
	public void run() {
		// Called by the floating license check timer.
		listener.accept(buildResult(getLicense()));
	}
	
	private LicenseStatus buildResult(License info) {
		// Clearing first means every early error return below leaves no features enabled.
		enabledFeatures.clear();
		
		if (info == null) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		ValidationStatus status = info.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// The expired flag is set only for LICENSE_EXPIRED, and the retryable flag only for
			// the four server and capacity statuses that isTransientStatus accepts.
			return buildErrorResult(toErrorMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));
		}
		
		LicenseText details = info.getLicenseText();
		if (details == null) {
			// The status here is LICENSE_VALID, so toErrorMessage gives null and the result
			// carries no message while being marked retryable.
			return buildErrorResult(toErrorMessage(status), false, true);
		}
		
		String product = details.getLicenseValidProductID();
		String version = details.getLicenseValidProductVersion();
		// For example, SOLRIREL with version 3.0 passes this test and is reported as needing an
		// upgrade, while version 5.0 or any other product ID is reported as a server that is not
		// set up correctly.
		if (!PRODUCT_ID.equals(product) || !Set.of("3.0", "4.0").contains(version)) {
			// Floating license for the wrong product/version
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		else if ("3.0".equals(version)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String licensee = details.getUserRegisteredTo();
		String signature = details.getCustomSignedFeature("SIGNATURE");
		boolean isValid = false;
		// The SIGNATURE value is checked against bytes built from the e-mail, licensee, country,
		// validity period, quantity and hardware ID; a blank or missing signature leaves isValid
		// false.
		if (StringUtils.isNotBlank(signature)) {
			LicenseInfo signatureInfo = new LicenseInfo(
					details.getUserEMail(),
					licensee, 
					details.getUserCountry(),
					details.getLicenseValidityPeriod(), 
					details.getLicenseQuantity(),
					details.getLicenseHardwareID()
					);
			isValid = LicenseSignatureVerifier.verifySignature(signatureInfo.toBytes(), signature);
		}

		if(!isValid) {
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly,false, false);
		}
		
		
		String features = details.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(features)) {
			// FEATURES is split on the pipe character, and any name that fromName maps to null is
			// dropped; for "X|Y", X and Y are each looked up separately.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);
		}

		// Concatenating with "" turns the license ID into text, and both expiry dates are
		// converted to local date-times in the system default zone.
		return new ApplicationEntry.Builder()
				.setVisible(true)
				.setTitle(Translation.LicenseDialog_floating_license.translation())
				.setValid(true)
				.setLicenseId("" + details.getLicenseID())
				.setUser(licensee)
				.setExpireDate(LocalDateTime.ofInstant(details.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenanceExpireDate(LocalDateTime.ofInstant(details.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}
	
	/**
	 * Every error result is visible, marked invalid and titled as a floating license.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage message, boolean expired, boolean retryable) {
		return new ApplicationEntry.Builder()
				.setValid(false)
				.setExpired(expired)
				.setMessage(message)
				.setVisible(true)
				.setRetryable(retryable)
				.setTitle(Translation.LicenseDialog_floating_license.translation())
				.build();
	}

	private LocalizedMessage toErrorMessage(ValidationStatus status) {
		// Several statuses share a message, and both expiry statuses get an empty untranslated
		// one; LICENSE_VALID maps to null, and any status not listed falls back to the
		// unknown-error message.
		switch (status) {
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Translation.LicenseDialog_license_server_is_not_available;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Translation.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_NOT_FOUND:
			return Translation.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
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
		case INCORRECT_SYSTEM_TIME:
			return Translation.LicenseDialog_please_check_your_system_date_and_time;
		case MISMATCH_HARDWARE_ID:
			return Translation.LicenseDialog_license_was_issued_for_another_computer;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Translation.LicenseDialog_license_validation_is_disabled;
		case LICENSE_VALID:
			return null;
		default:
			return Translation.LicenseDialog_unkown_error;
		}
	}
	
	
	/**
	 * These statuses cover an unreachable server and reached seat, use-count or use-time limits;
	 * buildResult marks results for them as retryable.
	 */
	private boolean isTransientStatus(ValidationStatus status) {
		switch (status) {
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return true;
		default:
			return false;
		}
	}
}
