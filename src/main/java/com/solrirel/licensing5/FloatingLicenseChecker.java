/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus for a listener. validate picks the server address, returns any license this
 * handler already holds, validates again with this object as timer handler, and passes the result
 * to buildResult. run rebuilds the status from the license the handler currently holds.
 * buildResult also refills the shared enabledFeatures set that isFeatureAllowed reads, so feature
 * answers follow the latest result. Product id, version, a custom signature and the feature list
 * must all pass before a valid status is built.
 */
package com.solrirel.licensing5;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license.AppContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseWriteException;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseCheckListener {
	/**
	 * Passed as the public key to validateFloatingLicenseText; the embedded line breaks are part
	 * of the string.
	 */
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	private static final String productId = "SOLRIREL";
	private static final String productVersion = "4.0";

	/**
	 * Receives each status run rebuilds and the statuses validate chooses to report.
	 */
	private Consumer<LicenseStatus> resultListener;
	private String licenseServer;
	/**
	 * Filled only after a license passes every check in buildResult and cleared at the start of
	 * each build, so any failed result leaves it empty and isFeatureAllowed then returns false.
	 */
	private Set<LicenseFeature> enabledFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean isStartUp) {
		return validate(isStartUp);
	}
	
	@Override
	public boolean isFloating() {
		return true;
	}

	@Override
	public OperationResult releaseAndGetStatus() {
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseServerUpdate(String licenseServer) {
		// The new address argument is ignored; validate rereads the server from config or
		// settings.
		validate(false);
	}

	private LicenseStatus validate(boolean isStartUp) {
		// An explicit LICENSE_SERVER config value takes precedence over the server stored in the
		// application settings.
		if(ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		else
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();
		
		// Any license still held from an earlier validation is returned before a new one is
		// requested.
		releaseFloatingLicense();
		
        LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(licensePublicKey, productId, null, productVersion, licenseServer, this));
        // At startup a failed result only goes back to the caller; after startup every result
        // reaches the listener. Example: isStartUp true with the server unreachable returns the
        // error without calling resultListener.
        if(result.isValid() || !isStartUp)
        	resultListener.accept(result);
        
        return result;
	}

	@Override
	public void release() {
		releaseFloatingLicense();
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature type) {
		// The blocking check runs on every feature query, so the process ends as soon as a
		// blocking feature is in the current set.
		exitIfBlocked();
		return enabledFeatures.contains(type);
	}
	
	// Terminates the application when the license carries one of the blocking features.
	private void exitIfBlocked() {
		try {
			if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch(Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch(LicenseException exception) {}
	}

	@Override
	public void onFeatureDenied(LicenseFeature type) {}

	@Override
	public String readLicenseField(String name) {
		// Floating licenses support no field reads; every call throws LicenseArgumentException.
		throw new LicenseArgumentException();
	}

	@Override
	public void writeLicenseField(String name, String data) throws LicenseWriteException {
		// Writes are refused the same way, with LicenseArgumentException rather than
		// LicenseWriteException.
		throw new LicenseArgumentException();
	}
	
	private void releaseFloatingLicense() {
		// getLicense may return null, in which case there is nothing to release.
		License floatingLicense = this.getLicense();
		if(floatingLicense != null)
			floatingLicense.releaseFloatingLicense();
	}

	public void run() {
		// Reports to the listener unconditionally, unlike validate, and also clears and refills
		// enabledFeatures.
		resultListener.accept(buildResult(getLicense()));
	}
	
	private LicenseStatus buildResult(License license) {
		// Cleared first so a failing result keeps no features from an earlier success.
		enabledFeatures.clear();
		if(license == null)
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		
		ValidationStatus status = license.getValidationStatus();

		if(status != ValidationStatus.LICENSE_VALID)
			return buildErrorResult(statusToMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTransientStatus(status));

		LicenseText licenseText = license.getLicenseText();
		if(licenseText == null)
			return buildErrorResult(statusToMessage(status), false, true);

		String pid = licenseText.getLicenseValidProductID();
		String pv = licenseText.getLicenseValidProductVersion();
		// The license must carry this product id and version 4.0 or 3.0; 3.0 passes here only to
		// get the upgrade message below. Example: pv "2.0" gives not-set-up-correctly, pv "3.0"
		// gives needs-upgrade.
		if(!productId.equals(pid) || !Set.of(productVersion, "3.0").contains(pv))
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		
		if("3.0".equals(pv)) {
			return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
		String owner = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean valid = false;
		// A blank or missing SIGNATURE leaves valid false; otherwise the signature is checked over
		// the bytes of the e-mail, owner, country, validity period, quantity and hardware id.
		if(StringUtils.isNotBlank(signature)) {
			valid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(
				licenseText.getUserEMail(), 
				owner, 
				licenseText.getUserCountry(), 
				licenseText.getLicenseValidityPeriod(), 
				licenseText.getLicenseQuantity(), 
				licenseText.getLicenseHardwareID())
				.toBytes(), signature
			);
		}
		if(!valid)
			return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		
		String featuresFlag = licenseText.getCustomSignedFeature("FEATURES");
		if(StringUtils.isNotBlank(featuresFlag)) {
			// FEATURES is a pipe-separated list of names; names fromName maps to null are dropped.
			// Example: "A|B|x" adds the features for A and B and skips x if it has no match.
			Arrays.stream(featuresFlag.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);
		}
		
		// Success status: enabled, with the license id as text, the owner, and the license and
		// maintenance expiry dates converted to the system time zone.
		return new ReportEntry.EntryBuilder()
			.setDeleted(true)
			.setId(Translation.LicenseDialog_floating_license.translation())
			.setEnabled(true)
			.setCode(licenseText.getLicenseID() + "")
			.setRegisteredTo(owner)
			.setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
			.setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
			.build();
	}
	
	/**
	 * Error status: disabled, carrying the message, the expired flag and the system-error flag.
	 */
	private LicenseStatus buildErrorResult(LocalizedMessage error, boolean expired, boolean systemError) {
		return new ReportEntry.EntryBuilder()
			.setEnabled(false)
			.setArchived(expired)
			.setScope(error)
			.setDeleted(true)
			.setPublished(systemError)
			.setId(Translation.LicenseDialog_floating_license.translation())
			.build();
	}
	
	/**
	 * Maps each failing validation status to the message shown for it; any status not listed falls
	 * through to the unknown-error message.
	 */
	private LocalizedMessage statusToMessage(ValidationStatus status) {
		switch(status) {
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
		case LICENSE_VALID:
			return null;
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
		} return Translation.LicenseDialog_unkown_error;
	}
	
	/**
	 * Marks the slot, use-time and server-availability statuses; buildResult passes the answer as
	 * the system-error flag.
	 */
	private boolean isTransientStatus(ValidationStatus status) {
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
