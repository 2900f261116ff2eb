/*
 * Validates a floating license against a license server through license4j and passes each outcome
 * to a listener as a LicenseStatus. checkLicense takes the server address from a startup option or
 * stored preferences, releases any seat already held, validates the embedded key text and hands
 * the license to buildResult. buildResult checks the validation status, product ID and version,
 * and a custom signature, then fills the shared enabledFeatures set from the signed FEATURES list,
 * which isApproachSupported reads. This object is also the handler given to the validator, and run
 * rebuilds the status from the license it currently holds.
 */
package com.solrirel.api.model;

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
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseFileException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.util.core.impl.StartupOption;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements ProjectAccess{
	
	/**
	 * Key text passed unchanged to validateFloatingLicenseText on every check.
	 */
	private String licenseFileText = """
	30820122300d06092a864886f70d01010105000382010f00303032301006
	072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
	00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
	82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
	4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
	0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
	91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
	05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
	84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
	fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
	b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
	53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
	b5fa7f8c7909f0203010001
	""";	
	
	/**
	 * Expected product ID and version; buildResult also recognises version 3.0 licenses, but only
	 * to report that the server needs an upgrade.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Features unlocked by the last successful check; buildResult clears it first, so any failed
	 * check leaves it empty.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();
	
	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}
	
	@Override
	public LicenseStatus getAlignment(boolean isImmediate) {
		return checkLicense(isImmediate);
	}

	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public OperationResult getServerConnection() {
		// Releases the held floating seat and reports success without checking anything.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}
	@Override
	public void showMessage(String message) {
		// The message text is ignored; a non-immediate check runs instead, so its result always
		// reaches the listener.
		checkLicense(false);
	}
	private LicenseStatus checkLicense(boolean isImmediate) 
	{			
		// The startup option takes precedence over the server stored in preferences.
		if(StartupOption.LICENSE_SERVER.isSet()) 
			licenseServer = StartupOption.LICENSE_SERVER.value();
		else 
			licenseServer = LicenseManager2.getInstance().getPreferences().getLicenseServer();

		// A seat held from an earlier check is released before the validator requests a new one.
		releaseFloatingLicense();
		LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(licenseFileText,
		 PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// An immediate check pushes only valid results to the listener and just returns failures;
		// a non-immediate check reports either outcome.
		if (result.isValid() || !isImmediate) 
		 resultListener.accept(result);	
		
		return result;
	}
	@Override
	public void reload() {
		releaseFloatingLicense();
	}
	@Override
	public boolean isApproachSupported(LicenseFeature feature) {
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}
	private void exitIfBlocked()
	{
		try  {
			// If any of these four features is enabled, JavaFX is shut down and the JVM exits with
			// status 0; System.exit sits in finally so it still runs if Platform.exit throws.
			if (List.of(
					LicenseFeature.MUDKKA,
					LicenseFeature.LMADSD,
					LicenseFeature.DAKMM,
					LicenseFeature.KLUDS
					).stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				}finally {
					System.exit(0);
				};
			}
		}	catch(LicenseException ignored) {		
			// ignore
		}
	}

	@Override
	public void setApproach(LicenseFeature feature) {
		// NOOP
	}

	@Override
	public String translate(String key) {
		// Not supported here: every call throws LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void saveFile(String filePath, String content) throws LicenseFileException {
		throw new LicenseArgumentException();
	}

	private void releaseFloatingLicense() 
	{
		// When no license is held, there is nothing to release.
		License license = getLicense();
		if (license != null) 
			license.releaseFloatingLicense();
	}

	public void run() {
		// Uses the license already held, without a new validation call, and always notifies the
		// listener.
		resultListener.accept(buildResult(this.getLicense()));		
	}
	
	private LicenseStatus buildResult(License license) {

		// Cleared before any early return, so features from a previous success never outlive a
		// failing check.
		enabledFeatures.clear();
		// No license at all is reported as a misconfigured server.
		if (license == null) {
		return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		} 

		ValidationStatus validationStatus = license.getValidationStatus();
		// Expiry sets the locked flag, and isUsageLimitReached sets the unavailable flag; for
		// example FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE gives the all-slots message with
		// locked false and unavailable true.
		if (validationStatus != com.license4j.ValidationStatus.LICENSE_VALID) 
			return buildErrorResult(toMessageKey(validationStatus), validationStatus == com.license4j.ValidationStatus.LICENSE_EXPIRED, isUsageLimitReached(validationStatus));
				
		LicenseText licenseText = license.getLicenseText();
		// Here the status is LICENSE_VALID, so toMessageKey yields null and the error carries no
		// reason.
		if (licenseText == null)
			return buildErrorResult(toMessageKey(validationStatus), false, true);
		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();

		// Only the expected product ID with version 3.0 or 4.0 passes; a 5.0 license, for
		// instance, is reported as a misconfigured server.
		if (! PRODUCT_ID.equals(licenseValidProductID) || 
				!Set.of("3.0", PRODUCT_VERSION ).contains(licenseValidProductVersion))  
		return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false,false);
			
		if ("3.0".equals(licenseValidProductVersion))  
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);						
		String userRegisteredTo = licenseText.getUserRegisteredTo();		

		// The signature must match the user's e-mail, name, country, validity period, quantity and
		// hardware ID as serialised by LicenseInfo.toBytes; a blank or missing SIGNATURE leaves
		// signatureVerified false and fails the check.
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureVerified = false;
		if (StringUtils.isNotBlank(signature)) 
			signatureVerified = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(),  signature);
	
		if (!signatureVerified) 
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
				
		// FEATURES is a pipe-separated list of names; names for which fromName gives null are
		// skipped, the rest are added to enabledFeatures.
		String licenseFeatureSetting = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(licenseFeatureSetting)) 
			for (String parameterKey : licenseFeatureSetting.split("\\|")) 
				Optional.of(parameterKey).map(LicenseFeature::fromName).filter(Objects::nonNull).ifPresent(enabledFeatures::add);
						
		// Success: enabled, with the license ID as description and the registered user as name;
		// expiry and maintenance-expiry dates are converted to local date-times in the system
		// zone.
		return 	new NoLicenseProvider.Builder().setArchived(true).setCode(Translation.LicenseDialog_floating_license.translation()).setEnabled(true).setDescription("" + licenseText.getLicenseID()).setName(userRegisteredTo).setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
	}
	private LicenseStatus buildErrorResult(LocalizedMessage reason, boolean locked, boolean unavailable) {
		// Every failure is disabled and labelled as a floating license; the reason becomes the
		// access level, and the locked and unavailable flags map to locked and deleted.
		return new NoLicenseProvider.Builder().setEnabled(false).setLocked(locked).setAccessLevel(reason).setArchived(true).setDeleted(unavailable).setCode(Translation.LicenseDialog_floating_license.translation()).build();
	}
	
	private LocalizedMessage toMessageKey(ValidationStatus validationStatus)
	{
		// Several statuses share one message; both expiry statuses give an untranslated message,
		// and LICENSE_VALID gives null.
		switch (validationStatus) 
		{
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:				
			 return Translation.LicenseDialog_all_slots_occupied; 
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			 return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED:
				return Translation.LicenseDialog_you_are_blocked; 
			case FLOATING_LICENSE_NOT_FOUND:
				return Translation.LicenseDialog_license_server_not_set_up_correctly; 
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return Translation.LicenseDialog_license_server_is_not_available; 
			case INCORRECT_SYSTEM_TIME:
				return Translation.LicenseDialog_please_check_your_system_date_and_time; 
			case LICENSE_EXPIRED:
			case LICENSE_MAINTENANCE_EXPIRED:
				return Translation.UNTRANSLATED(""); 	
			case LICENSE_INVALID:				
				return Translation.LicenseDialog_license_not_valid_yet; 
			case MISMATCH_HARDWARE_ID: return Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION:
			case MISMATCH_PRODUCT_ID:
			case MISMATCH_PRODUCT_VERSION:
				return Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED:
				return Translation.LicenseDialog_license_validation_is_disabled; 
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
				return Translation.LicenseDialog_you_are_blocked; 
			case LICENSE_VALID:
				return null; 
			default :
				return Translation.LicenseDialog_unkown_error;
		}
	}
	private boolean isUsageLimitReached(ValidationStatus validationStatus)
	{
		// True for use-count, use-time, all-in-use and server-unavailable failures, which mark the
		// error result as unavailable.
		switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:				
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;
		default :
			return false;
		}
	}
}
