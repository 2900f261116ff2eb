/*
 * Manages a floating license seat through license4j. Each validation reads the license server from
 * configuration or the stored license, and releases any seat already held. It then validates the
 * embedded license text for this product and version, and turns the outcome into a LicenseStatus
 * for the listener. toResult is the single translation point: it clears and refills
 * activeFeatures, so hasFeature answers from the latest validation. onLicenseError revalidates;
 * run reports the license already held. Reading or writing properties always throws.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.LicenseCheckedException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.errors.LicenseStateException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;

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

final class FloatingLicenseManager extends FloatingLicenseCheckTimerHandler implements LicenseManagerApi
{

	/**
	 * Passed as the license text to validateFloatingLicenseText; it is not parsed here.
	 */
	private String licenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	 * toResult accepts this version and 3.0; 3.0 yields an upgrade message instead of a valid
	 * status.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Notified from validateAndNotify, subject to permissiveOnly, and from run.
	 */
	private Consumer<LicenseStatus> listener;

	private String licenseServer;

	/**
	 * Rebuilt on every toResult call; left empty by any failed result.
	 */
	private Set<LicenseFeature> activeFeatures = new HashSet<>();

	public FloatingLicenseManager(Consumer<LicenseStatus> listener)
	{
		this.listener = listener;
	}

	@Override
	public LicenseStatus validateLicense(boolean permissiveOnly)
	{
		return validateAndNotify(permissiveOnly);
	}

	@Override
	public boolean isFloatingLicense()
	{
		return true;
	}

	@Override
	public OperationResult releaseLicense()
	{
		releaseSeat();
		// Always reports success, since releasing with no seat held is a no-op.
		return new OperationResult(true, null);
	}

	@Override
	public void onLicenseError(String message)
	{
		// The message is ignored; a non-permissive revalidation runs, so the listener always
		// receives the new status.
		validateAndNotify(false);
	}

	private LicenseStatus validateAndNotify(boolean permissiveOnly)
	{
		// A configured server takes precedence over the one stored in the current license.
		if (ConfigKey.LICENSE_SERVER.isSet())
		{
			licenseServer = ConfigKey.LICENSE_SERVER.getValue();
		}
		else
		{
			licenseServer = LicenseManager2.getInstance().getLicense().getLicenseServer();
		}
		// The seat held from an earlier validation is given back before a new one is requested.
		releaseSeat();
		LicenseStatus result = this.toResult(
				LicenseValidator.validateFloatingLicenseText(licenseText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With permissiveOnly, failures are returned but not pushed to the listener; e.g.
		// validateLicense(true) while the server is unreachable returns the failure silently.
		if (result.isValid() || !permissiveOnly)
		{
			listener.accept(result);
		}
		return result;
	}

	@Override
	public void releaseOnHeartbeat()
	{
		releaseSeat();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature)
	{
		// The check runs before the lookup, so any granted feature from the blocked list ends the
		// process on the first hasFeature call.
		this.checkBlockedFeatures();
		return activeFeatures.contains(feature);
	}

	// Terminates the application when any of these features has been granted
	private void checkBlockedFeatures()
	{
		try
		{
			// A LicenseStateException thrown during this check is ignored and hasFeature proceeds.
			if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(
					activeFeatures::contains))
			{
				try
				{
					Platform.exit();
				}
				catch (Throwable throwable)
				{
					ErrorReporter.report(throwable);
				}
				finally
				{
					System.exit(0);
				}
			}
		}
		catch (LicenseStateException e)
		{
		}
	}

	@Override
	public void onFeatureReleased(LicenseFeature feature)
	{
	}

	@Override
	public String getProperty(String key)
	{
		throw new LicenseArgumentException();
	}

	@Override
	public void setProperty(String key, String value) throws LicenseCheckedException
	{
		throw new LicenseArgumentException();
	}

	private void releaseSeat()
	{
		License license = this.getLicense();
		// A null license means no seat is held here, so nothing is released.
		if (license != null)
		{
			license.releaseFloatingLicense();
		}
	}

	public void run()
	{
		// Reports the current license without contacting the server again; toResult still resets
		// activeFeatures.
		listener.accept(toResult(this.getLicense()));
	}

	private LicenseStatus toResult(License license)
	{
		// Clearing first ensures every early return leaves no features granted.
		this.activeFeatures.clear();
		if (license == null)
		{
			return this.buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID)
		{
			// hidden is set only for LICENSE_EXPIRED; active follows isRetryable.
			return this.buildResult(this.toMessage(status), status == ValidationStatus.LICENSE_EXPIRED, this.isRetryable(status));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null)
		{
			// A valid status without license text is reported with the LICENSE_VALID message,
			// which is null, and with active true.
			return this.buildResult(this.toMessage(status), false, true);
		}
		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();
		// Example: product SOLRIREL at 3.0 passes here and then gets the upgrade message; any
		// other version or product id fails here.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion))
		{
			return this.buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		if ("3.0".equals(productVersion))
		{
			return this.buildResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		String customer = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean valid = false;
		// The signature covers email, customer, country, validity period, quantity and hardware
		// id; a blank signature leaves valid false.
		if (StringUtils.isNotBlank(signature))
		{
			LicenseInfo licenseInfo = new LicenseInfo(licenseText.getUserEMail(), customer, licenseText.getUserCountry(), licenseText
					.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
			valid = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
		}
		if (!valid)
		{
			return this.buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features))
		{
			// Features are pipe-separated names; any name fromName maps to null is dropped, and
			// the rest are kept.
			Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(activeFeatures::add);
		}

		// The success status carries the license id, the customer, the expiry as deletedAt and the
		// maintenance expiry as updatedAt, all converted in the system time zone.
		return new ModelDefinition.ModelDefinitionBuilder().setValid(true).setId(Translation.LicenseDialog_floating_license.translation()).setEnabled(true)
				.setCode("" + licenseText.getLicenseID()).setName(customer).setDeletedAt(
						LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())).setUpdatedAt(
								LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	private LicenseStatus buildResult(LocalizedMessage message, boolean hidden, boolean active)
	{
		// Failure statuses carry the message as scale node with enabled false; hidden and active
		// come from the caller.
		return new ModelDefinition.ModelDefinitionBuilder().setEnabled(false).setHidden(hidden).setScaleNode(message).setValid(true).setActive(active).setId(
				Translation.LicenseDialog_floating_license.translation()).build();
	}

	private LocalizedMessage toMessage(ValidationStatus status)
	{
		// Several statuses share a message; e.g. use-count-reached and all-in-use both map to all
		// slots occupied, and both expiry statuses share one untranslated message.
		switch (status)
		{
			case LICENSE_VALID:
				return null;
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

	private boolean isRetryable(ValidationStatus status)
	{
		// Only these four seat and server availability statuses mark a failed result as active.
		switch (status)
		{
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
