/*
 * Checks a floating license against a license server through license4j and turns the outcome into
 * a LicenseStatus, reporting it through the callback given to the constructor. validateAndNotify
 * picks the server, releases any license already held, validates, and then passes the result
 * through buildResult. buildResult fills the shared allowedFeatures set from the signed FEATURES
 * field only when the product, the version and the signature all check out. It clears that set at
 * the start of every build, so any failed check removes all features. As a timer handler, run
 * rebuilds the status from the currently held license, and isAllowed answers feature queries from
 * the same set.
 */
package com.solrirel.integrity5;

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
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.SecretWriteException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.reporting.ErrorReporter;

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

final class FloatingLicenseManager extends FloatingLicenseCheckTimerHandler implements Translatable {
    /**
     * Passed as the public key to LicenseValidator.validateFloatingLicenseText on every
     * validation.
     */
    private String publicKey =
        "30820122300d06092a864886f70d01010105000382010f00303032301006\n" + 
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
     * The license text must name this product ID; otherwise the server is reported as not set up
     * correctly.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Besides this version, "3.0" passes the product check but is then reported as needing a
     * server upgrade.
     */
    private static final String PRODUCT_VERSION = "4.0";
    
    /**
     * Receives every result from run and onFailure, and from validateAndNotify under the rule at
     * its callback step.
     */
    private Consumer<LicenseStatus> resultCallback;
    private String licenseServer;
    /**
     * Holds features only after a valid, signed license; it is emptied at the start of each
     * buildResult.
     */
    private Set<LicenseFeature> allowedFeatures = new HashSet<>();
    
	public FloatingLicenseManager(Consumer<LicenseStatus> resultCallback) {
    	this.resultCallback = resultCallback;
	}
	
	@Override
	public LicenseStatus checkLicense(boolean notifyUser) {
		return validateAndNotify(notifyUser);
	}
	
    @Override
    public boolean isEnabled() { return true; }

    /**
     * Releases any held license and reports success with a null payload.
     */
    @Override
    public OperationResult getResourceSource() {
    	releaseFloatingLicense();
    	return new OperationResult(true, null);
    }

    /**
     * Revalidates with notifyUser false, so the new result always reaches the callback.
     */
    @Override
    public void onFailure(String msg) {
    	validateAndNotify(false);
    }
    
    private LicenseStatus validateAndNotify(boolean notifyUser) {
        // A configured LICENSE_SERVER key takes precedence over the server stored in the license
        // manager settings.
        if(ConfigKey.LICENSE_SERVER.isSet())
        	licenseServer = ConfigKey.LICENSE_SERVER.getValue();
        else 
        	licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
        // Any license held from an earlier check is released first, so each validation starts
        // without a held slot.
        releaseFloatingLicense();
    	LicenseStatus result =
    		buildResult(LicenseValidator.validateFloatingLicenseText(
                publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// Valid results always reach the callback, but invalid ones do so only when notifyUser is
		// false; for example, checkLicense(true) with the server unavailable only returns the
		// status, leaving the caller to handle it.
		if(result.isValid() || !notifyUser)
			resultCallback.accept(result);
		return result;
	}

	@Override
	public void release() {
		releaseFloatingLicense();
	}
	
	@Override
	public boolean isAllowed(LicenseFeature feature) {
		exitIfBlocked();
		return allowedFeatures.contains(feature);
	}
	
	// Any of these features in the license terminates the application.
	private void exitIfBlocked() {
		// Platform.exit is tried first to close JavaFX, any Throwable it raises is reported, and
		// System.exit(0) in finally runs either way.
		try {
			if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
				.anyMatch(allowedFeatures::contains)) 
				try { 
					Platform.exit(); 
				} catch(Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0); 
				}
		} catch(LicenseException e) {}
	}

	@Override
	public void onRejected(LicenseFeature feature) {}

	@Override
	public String translate(String text) {
		throw new LicenseArgumentException();
	}
	
	@Override
	public void writeSecret(String key, String value) throws SecretWriteException {
		throw new LicenseArgumentException();
	}
	
	private void releaseFloatingLicense() {
    	// getLicense yields null until a license is held, so releasing is skipped in that case.
    	License l = getLicense();
    	if(null != l) l.releaseFloatingLicense();
	}
    
    /**
     * Timer callback that rebuilds the status from the currently held license and passes every
     * result, valid or not, to the callback.
     */
    public void run() {
    	resultCallback.accept(buildResult(getLicense()));
    }
    
    /**
     * Checks are applied in order, and the first failing check decides the result: no license, a
     * non-valid status, missing license text, a product or version mismatch, an outdated version,
     * and finally the signature.
     */
    private LicenseStatus buildResult(License license) {
    	allowedFeatures.clear();
    	if(null == license) 
	    	return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    	ValidationStatus vs = license.getValidationStatus();
    	// Of the statuses, only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED
    	// is reported as not expired.
    	if(vs != ValidationStatus.LICENSE_VALID) 
	    	return buildResult(
	    		messageFor(vs), vs == ValidationStatus.LICENSE_EXPIRED, isRetryable(vs));
        LicenseText lt = license.getLicenseText();
    	// Here vs is LICENSE_VALID, so messageFor yields null and the result carries no reason
    	// while being marked retryable.
    	if(null == lt)
	    	return buildResult(messageFor(vs), false, true);
        String productID = lt.getLicenseValidProductID();
        String productVersion = lt.getLicenseValidProductVersion();
        // Version "4.0" passes on to the signature check, "3.0" goes to the upgrade message below,
        // and "5.0" or a different product ID is reported as not set up correctly.
        if(!PRODUCT_ID.equals(productID) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) 
        	return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        if("3.0".equals(productVersion)) 
        	return buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
        String registeredTo = lt.getUserRegisteredTo();
        String signature = lt.getCustomSignedFeature("SIGNATURE");
        boolean isValid = false;
		// The signature covers the user email, registered-to name, country, validity period,
		// quantity and hardware ID; a blank signature leaves isValid false.
		if(StringUtils.isNotBlank(signature)) { 
			LicenseInfo verifInfo = new LicenseInfo(
				lt.getUserEMail(),
				registeredTo, 
				lt.getUserCountry(),
				lt.getLicenseValidityPeriod(),
				lt.getLicenseQuantity(),
				lt.getLicenseHardwareID());
			isValid = LicenseSignatureVerifier.verifySignature(verifInfo.toBytes(), signature);
		}
        if(isValid) {
	        String features = lt.getCustomSignedFeature("FEATURES");
	        // Names are separated by '|'; any name for which fromName yields null is skipped, so
	        // "A|B" adds A and B only if both resolve.
	        if(StringUtils.isNotBlank(features)) 
	        	Arrays.stream(features.split("\\|"))
	        		.map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(allowedFeatures::add);
	        // Expiry and maintenance dates are converted to LocalDateTime in the system default
	        // time zone.
	        return new LicenseCheckResult.LicenseCheckResultBuilder()
	        	.floating(true)
	        	.message(Translation.LicenseDialog_floating_license.translation())
            	.valid(true)
                .licenseId(""+lt.getLicenseID())
            	.registeredTo(registeredTo)
                .expireDate(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .maintenanceExpireDate(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
            	.build();
        } else {
        	return buildResult(
        		Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
    }
	
	/**
	 * Builds an invalid floating result with the given reason; only the expired and retryable
	 * flags vary.
	 */
	private LicenseStatus buildResult(LocalizedMessage message, boolean expired, boolean retryable) {
		return new LicenseCheckResult.LicenseCheckResultBuilder()
			.valid(false)
			.expired(expired)
			.reason(message)
			.floating(true)
			.retryable(retryable)
        	.message(Translation.LicenseDialog_floating_license.translation())
			.build();
	}

	/**
	 * Several statuses share a message, such as the two that mean all slots are taken; any status
	 * not listed falls back to the unknown-error message.
	 */
	private LocalizedMessage messageFor(ValidationStatus status) {
		return switch(status) {
			case LICENSE_VALID ->
				null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> 
				Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED ->
				Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED ->
				Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE ->
				Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND ->
				Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
				Translation.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME ->
				Translation.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED ->
				Translation.UNTRANSLATED("");
			case LICENSE_INVALID ->
				Translation.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID ->
				Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION,MISMATCH_PRODUCT_ID,MISMATCH_PRODUCT_VERSION ->
				Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED ->
				Translation.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION ->
				Translation.LicenseDialog_you_are_blocked;
			default ->
				Translation.LicenseDialog_unkown_error;
		};
	}
	
	/**
	 * Only the use-count, use-time, all-in-use and server-unavailable statuses count as retryable.
	 */
	private boolean isRetryable(ValidationStatus vs) {
		return switch(vs) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,  FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
			     FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
				true;
			default ->
				false;
		};
	}
}
