/*
 * Obtains a floating license from a license server and turns the outcome into a LicenseStatus,
 * built with ReportRecord's builder, that it passes to the onResult consumer. validateLicense
 * takes the server from ConfigKey.LICENSE_SERVER or else from the LicenseManager2 settings. It
 * gives back any license it already holds, then asks LicenseValidator for a new one, passing this
 * object as the handler. buildResult refills the shared features set on every call, so isSupported
 * answers from the most recent validation.
 */
package com.solrirel.integrity;

import static com.solrirel.license4.Messages.*;
import static com.solrirel.logging.ErrorReporter.report;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.common.LicenseAccessException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;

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

/**
 * This class extends {@link FloatingLicenseCheckTimerHandler} to provide the mechanism to release a
 * floating-license.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements ApplicationMain3
{
	/**
	 * Passed unchanged as the first argument of validateFloatingLicenseText; the embedded line
	 * breaks are part of the text sent.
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
	 * Sent to the server on validation and checked again against the product ID and version in the
	 * returned license text.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";
	

	private Consumer<LicenseStatus> onResult;
	private String licenseServer;

	/**
	 * Cleared at the start of every buildResult and filled only after the signature check passes,
	 * so any failed or partial validation leaves it empty and isSupported returns false.
	 */
	private Set<LicenseFeature> features = new HashSet<>();


	public FloatingLicenseHandler(Consumer<LicenseStatus> onResult) {
		this.onResult = onResult;
	}


	@Override
	public LicenseStatus createOption(boolean validOnly) {
		return validateLicense(validOnly);
	}


	@Override
	public boolean isReadOnly() {
		return true;
	}


	@Override
	public OperationResult getTarget() {
		// Reports success whether or not a license was actually held.
		releaseFloatingLicense();
		return new OperationResult(true, null);
	}


	@Override
	public void setTitle(String title) {
		// The title is ignored; validOnly is false, so the result reaches onResult even when
		// invalid.
		validateLicense(false);
	}


	private LicenseStatus validateLicense(boolean validOnly)
	{
		if (ConfigKey.LICENSE_SERVER.isSet())
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		else
		{
			var settings = LicenseManager2.getInstance().getSettings();
			licenseServer = settings.getLicenseServer();
		}
		
		// Gives back the license held from an earlier call before a new one is requested.
		releaseFloatingLicense();
		var licenseValidationResult = buildResult(LicenseValidator.validateFloatingLicenseText(
				publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));

		// With validOnly set, an invalid result is still returned to the caller but not passed to
		// onResult.
		if (licenseValidationResult.isValid() || !validOnly) {
			onResult.accept(licenseValidationResult);
		}
		return licenseValidationResult;
	}


	@Override
	public void clear() {
		releaseFloatingLicense();
	}

	
	@Override
	public boolean isSupported(LicenseFeature flag) {
		// Runs before every feature lookup, so a granted listed feature ends the process at the
		// first query.
		exitIfBlocked();
		return features.contains(flag);
	}


	private void exitIfBlocked() {
		try {
			// the application quits when one of these features is granted
			var blockedFeature = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
					LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream()
					.anyMatch(features::contains);
			// System.exit(0) sits in finally so the process ends even if Platform.exit throws;
			// that throwable is reported first. A LicenseAccessException from this block is caught
			// and ignored.
			if (blockedFeature) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseAccessException ex) {
		}
	}


	/**
	 * Does nothing; features come only from the signed FEATURES entry of a verified license.
	 */
	@Override
	public void addItem(LicenseFeature flag) {
	}


	@Override
	public String translate(String userPrincipal) {
		throw new LicenseArgumentException();
	}


	@Override
	public void addEntry(String extension, String description)
			throws LicenseException {
		throw new LicenseArgumentException();
	}


	private void releaseFloatingLicense()
	{
		License license = this.getLicense();

		// getLicense is null before any license has been obtained, and then there is nothing to
		// release.
		if (license != null)
			license.releaseFloatingLicense();
	}


	public void run() {
		// Rebuilds the status from the license currently held, which also resets and refills
		// features.
		onResult.accept(buildResult(this.getLicense()));
	}


	private LicenseStatus buildResult(License floatingLicense)
	{
		features.clear();

		if (floatingLicense == null) {
			return createResult(
					LicenseDialog_license_server_not_set_up_correctly,
					false, false);
		}
		var status = floatingLicense.getValidationStatus();
		// Only an expired license yields a locked record; retryable statuses yield a bordered one.
		// For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available
		// message with locked false and bordered true.
		if (status != ValidationStatus.LICENSE_VALID) {
			return createResult(statusMessage(status),
					status == ValidationStatus.LICENSE_EXPIRED,
					isRetryableStatus(status));
		}
		var licenseText = floatingLicense.getLicenseText();
		// The status is LICENSE_VALID here, so statusMessage returns null; the record is bordered
		// and has no message.
		if (licenseText == null) {
			return createResult(statusMessage(status), false, true);
		}
		var productId = licenseText.getLicenseValidProductID();
		var productVersion = licenseText.getLicenseValidProductVersion();
		// The product must be SOLRIREL at version 3.0 or 4.0; any other or null ID or version
		// gives an unlocked, unbordered setup error.
		if (!PRODUCT_ID.equals(productId)
				|| !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
			return createResult(
					LicenseDialog_license_server_not_set_up_correctly,
					false, false);
		}
		// A 3.0 license passes the product check only so that it gets the upgrade message; it
		// grants no features.
		if ("3.0".equals(productVersion)) {
			return createResult(LicenseDialog_license_server_needs_upgrade,
					false, false);
		}
		var registeredUser = licenseText.getUserRegisteredTo();
		// The signature must match the bytes of a LicenseInfo built from the email, registered
		// user, country, validity period, quantity and hardware ID. A blank signature leaves the
		// flag false and gives the setup error.
		var signature = licenseText.getCustomSignedFeature("SIGNATURE");
		var verifiy = false;
		if (StringUtils.isNotBlank(signature)) {
			verifiy = LicenseSignatureVerifier.verifySignature(
					new LicenseInfo(licenseText.getUserEMail(),
							registeredUser, licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(),
							licenseText.getLicenseQuantity(),
							licenseText.getLicenseHardwareID()).toBytes(),
					signature);
		}
		if (!verifiy) {
			return createResult(
					LicenseDialog_license_server_not_set_up_correctly,
					false, false);
		}

		var astFeatures =
				licenseText.getCustomSignedFeature("FEATURES");
		// Names are separated by "|", and any name that fromName maps to null is dropped. For
		// "A|B|Z" where only A and B are known, the set ends up with two entries.
		if(StringUtils.isNotBlank(astFeatures)) {
			Arrays.stream(astFeatures.split("\\|"))
					.map(LicenseFeature::fromName)
					.filter(Objects::nonNull)
					.forEach(features::add);
		}

		// Success record: enabled, with the license ID as the footer and the registered user as
		// the subtitle. The expiry and maintenance expiry dates are converted to LocalDateTime in
		// the system default zone.
		return new ReportRecord.ReportRecordBuilder().setEditable(true)
				.setTitle(LicenseDialog_floating_license.translation())
				.setEnabled(true).setFooter("" + licenseText.getLicenseID())
				.setSubtitle(registeredUser)
				.setPrintedAt(LocalDateTime.ofInstant(
						licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.setMaintenanceExpiry(LocalDateTime.ofInstant(
						licenseText.getLicenseMaintenanceExpireDate()
								.toInstant(),
						ZoneId.systemDefault()))
				.build();
	}


	private LicenseStatus createResult(
			LocalizedMessage statusMessage, boolean locked, boolean bordered) {
		// Every failure record is disabled and editable, and carries the message as its export
		// action.
		return new ReportRecord.ReportRecordBuilder().setEnabled(false).setLocked(locked)
				.setExportAction(statusMessage).setEditable(true)
				.setBordered(bordered)
				.setTitle(LicenseDialog_floating_license.translation())
				.build();
	}


	/**
	 * Maps a validation status to the message shown. Several statuses share a message, and both
	 * expiry statuses give an untranslated empty message.
	 */
	private LocalizedMessage statusMessage(ValidationStatus status) {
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


	/**
	 * True only for the slot limit, the use-time limit, all slots in use and an unreachable
	 * server.
	 */
	private boolean isRetryableStatus(ValidationStatus status) {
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
