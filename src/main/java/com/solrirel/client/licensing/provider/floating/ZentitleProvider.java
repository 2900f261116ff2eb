/*
 * Validates a floating license against a license server through license4j, turns the outcome into
 * a LicenseStatus and passes it to the listener given at construction. validateLicense chooses the
 * server, releases any seat still held, requests a floating license with this object as the
 * handler, and hands the result to resolveLicense. run and onError lead back into the same
 * resolution. resolveLicense checks the validation status, product id, version and a custom
 * signature, then fills grantedFeatures from the signed FEATURES field. grantedFeatures is the
 * shared state: each resolution clears and refills it, and hasFeature reads it.
 */
package com.solrirel.client.licensing.provider.floating;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseStorageException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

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

final class ZentitleProvider extends FloatingLicenseCheckTimerHandler implements LicenseProvider {

	/**
	 * Passed unchanged as the public-key argument of validateFloatingLicenseText on every
	 * validation.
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
	 * Sent to the validator and also compared with the product id that the returned license text
	 * reports.
	 */
	private static final String productId = "SOLRIREL";

	/**
	 * Version requested from the server; resolveLicense accepts license texts for 3.0 or 4.0 but
	 * fails 3.0 with an upgrade message.
	 */
	private static final String productVersion = "4.0";

	/**
	 * Receives every result from run, and results from validateLicense only when they are valid or
	 * successOnly is false.
	 */
	private Consumer<LicenseStatus> resultListener;

	private String licenseServer;
	/**
	 * Emptied at the start of every resolveLicense, so after any failed check hasFeature returns
	 * false for all features.
	 */
	private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public ZentitleProvider(Consumer<LicenseStatus> resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus checkLicense(boolean successOnly) {
		return validateLicense(successOnly);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public OperationResult acquireSession() {
		// Gives back any held seat and reports success without contacting the server; only
		// validateLicense requests a seat.
		releaseFloatingSeat();
		return new OperationResult(true, null);
	}

	@Override
	public void onError(String message) {
		// Revalidates with successOnly false, so the listener also hears about failures after an
		// error.
		validateLicense(false);
	}

	private LicenseStatus validateLicense(boolean successOnly){
		// An explicitly set LICENSE_SERVER config key overrides the server from the stored
		// settings.
		licenseServer = ConfigKey.LICENSE_SERVER.isSet()
				? ConfigKey.LICENSE_SERVER.getValue()
				: LicenseManager2.getInstance().getSettings().getLicenseServer();
		// Any seat from an earlier check is returned before a new one is requested.
		releaseFloatingSeat();
		var status = resolveLicense(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));
		// With successOnly true and an invalid result, the listener is not called, but the caller
		// still gets the status.
		if (status.isValid() || !successOnly) {
			resultListener.accept(status);
		}
		return status;
	}
	
	@Override
	public void releaseLicense() {
		releaseFloatingSeat();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature){
		// Checked on every query, so a refreshed feature set can end the application in the middle
		// of a session.
		exitIfBlocked();
		return grantedFeatures.contains(feature);
	} 

	private void exitIfBlocked(){
		try{
		// If any of these four features is granted, JavaFX is shut down and the JVM exits; a
		// LicenseException raised during the check is caught and ignored.
		if(List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)){
			try{
			Platform.exit();
		}catch(Throwable th){
			// A failure during the JavaFX shutdown is only reported, because the finally block
			// still exits.
			ErrorReporter.report(th);
		}finally{
			// Always terminate the JVM, also after a failed JavaFX shutdown
			System.exit(0);
		}
		}
		}catch(LicenseException le){}
	}
	@Override
	public void onFeatureRemoved(LicenseFeature licenseFeature){}

	/**
	 * Always throws LicenseArgumentException, whatever the name.
	 */
	@Override
	public String readUnsupported(String name){throw new LicenseArgumentException();}
	/**
	 * Always throws LicenseArgumentException; no value is stored.
	 */
	@Override
	public void writeUnsupported(String name, String value) throws LicenseStorageException{throw new LicenseArgumentException();}
	private void releaseFloatingSeat() {
		// getLicense returns the license that this handler holds, which can be null before any
		// validation.
		var license = getLicense();
		if ( license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Unlike validateLicense, this always notifies the listener, whatever the outcome.
		resultListener.accept(resolveLicense(getLicense()));
	}

	private LicenseStatus resolveLicense(License license) {
		grantedFeatures.clear();
		if (license==null) {
			// A missing license is reported as a server setup problem that is neither expired nor
			// blocking.
			return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		var status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED is not
			// blocking and is not marked expired.
			return buildFailure(toMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isBlockingStatus(status));
		}
		var licenseText = license.getLicenseText();
		if (licenseText==null) {
			return buildFailure(
				toMessage(status),
				false, true);
		}

		var licenseProduct = licenseText.getLicenseValidProductID();
		var licenseVersion = licenseText.getLicenseValidProductVersion();
		// A text for product SOLRIREL and version 3.0 passes this check and fails on the next one;
		// version 5.0 or any other product fails here.
		if (!productId.equals(licenseProduct) || !Set.of("3.0", "4.0").contains(licenseVersion)) {
			return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if("3.0".equals(licenseVersion)) {
			return buildFailure(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		
		// Verify signature
		var licensee = licenseText.getUserRegisteredTo();
		// The signature covers the LicenseInfo bytes built from email, licensee, country, validity
		// period, quantity and hardware id, so a change to any of them invalidates it; a blank or
		// missing signature also fails.
		var signature = licenseText.getCustomSignedFeature("SIGNATURE");
		var signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {
			signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), licensee, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(),
					signature);
		}
		if (!signatureValid) {
			return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		var encodedFeatures = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(encodedFeatures)) {
			// FEATURES is a pipe-separated list of names; names that fromName maps to null are
			// dropped, so a list of three names with one unknown grants two features.
			Arrays.stream(encodedFeatures.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(grantedFeatures::add);
		}

		// Only this path returns a valid status. Both expiry dates are converted to local
		// date-times in the system default zone.
		return new LicenseCheckResult.LicenseCheckResultBuilder()
				.floating(true)
				.licenseType(
						Translation.LicenseDialog_floating_license.translation())
		.valid(true)
		.licenseId(licenseText.getLicenseID() + "")
				.registeredTo(licensee)
				.expirationDate(
						LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpirationDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildFailure(LocalizedMessage message, boolean expired, boolean blocking) {
		// Every failure is marked floating and carries the floating license type label, the same
		// as a success.
		return new LicenseCheckResult.LicenseCheckResultBuilder().valid(false).expired(expired).errorMessage(message).floating(true).blocking(blocking).licenseType(Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage toMessage(ValidationStatus status) {
		// Several statuses share one message; for example, both use-count-reached and all-in-use
		// report that all slots are occupied.
		switch (status) {
			case LICENSE_VALID: return null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED: return Translation.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: return Translation.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND: return Translation.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return Translation.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME: return Translation.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED,LICENSE_MAINTENANCE_EXPIRED: return Translation.UNTRANSLATED("");
			case LICENSE_INVALID: return Translation.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID: return Translation.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID,MISMATCH_PRODUCT_VERSION: 
				return Translation.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED: return Translation.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return Translation.LicenseDialog_you_are_blocked;
			default: return Translation.LicenseDialog_unkown_error;
		}
	}

	private boolean isBlockingStatus(ValidationStatus status) {
		// Blocking marks seat or time exhaustion and an unreachable server; every other status is
		// non-blocking.
		switch (status) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
					FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
					FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
					FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				return true;
			default:
				return false;
		}
	}

}
