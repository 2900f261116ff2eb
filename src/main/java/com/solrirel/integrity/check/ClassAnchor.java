/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * that is pushed to the listener given at construction. checkLicense picks the server URL from a
 * configured setting or from the manager's settings, releases any held seat, validates through the
 * license library with this object as the handler, and maps the result through buildLicenseResult.
 * buildLicenseResult is the only place grantedFeatures is filled, and it clears it first, so
 * hasFeature answers from the most recent result. run rebuilds the status from the license the
 * handler base currently holds, while getResult and reset only release the seat.
 */
package com.solrirel.integrity.check;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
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

final class ClassAnchor extends FloatingLicenseCheckTimerHandler implements Config
{
    /**
     * Key material passed as the first argument to validateFloatingLicenseText; no other code in
     * the class reads it.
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
	/**
	 * Both constants are sent to the validator; buildLicenseResult later checks the returned
	 * product ID against PRODUCT_ID but accepts version 3.0 or 4.0 independently of
	 * PRODUCT_VERSION.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
    private final static String PRODUCT_VERSION = "4.0";

	/**
	 * Receives results from checkLicense, subject to its async rule, and every result from run.
	 */
	private Consumer<LicenseStatus> resultListener;

    /**
     * Overwritten on each checkLicense call and read only when the validator is called.
     */
    private String licenseServerUrl;
    /**
     * Features parsed from the signed FEATURES entry; it stays empty whenever the latest built
     * result was a failure.
     */
    private Set<LicenseFeature> grantedFeatures = new HashSet<>();

	public ClassAnchor( Consumer<LicenseStatus> resultListener )
	{
        this.resultListener = resultListener;
	}

	@Override
	public LicenseStatus createMatrix( boolean fetchAsync )
	{
        // The check always runs on the calling thread; fetchAsync only decides whether a failed
        // result reaches the listener.
        return checkLicense( fetchAsync );
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
    public ServerResponse getResult()
    {
        releaseLicenseSeat();
        return new ServerResponse( true, null );
    }

    @Override
	public void setName( String name )
	{
	    // The name argument is not used; this runs a check whose result goes to the listener, and
	    // the return value is discarded.
	    checkLicense( false );
	}

    private LicenseStatus checkLicense( boolean fetchAsync )
    {
        // A value set under the LICENSE_SERVER key takes precedence over the server stored in the
        // manager's settings.
        if( com.solrirel.licensing.client.SettingKeys.ConfigKey.LICENSE_SERVER.isSet() )
        {
            licenseServerUrl = com.solrirel.licensing.client.SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
        }
        else
        {
            licenseServerUrl = com.solrirel.crypto.LicenseManager2.getInstance().getSettings().getLicenseServer();
        }
        // Any seat from an earlier validation is released before a new one is requested, so a
        // repeated check does not keep the previous seat checked out.
        releaseLicenseSeat();
        LicenseStatus licenseResult = buildLicenseResult(
                LicenseValidator.validateFloatingLicenseText(
                        publicKey,
                        PRODUCT_ID,
                        null,
                        PRODUCT_VERSION,
                        licenseServerUrl,
                        this ) );
        // With fetchAsync true, a failed result is only returned and never pushed; valid results
        // and every synchronous result are pushed. Example: fetchAsync true with the server
        // unreachable yields a retryable status that the listener never sees.
        if( licenseResult.isValid() || !fetchAsync )
        {
            resultListener.accept( licenseResult );
        }
        return licenseResult;
    }

    @Override
    public void reset()
    {
        releaseLicenseSeat();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature)
    {
        // The blocking check runs before every lookup, so a license carrying a blocking feature
        // ends the process at the first feature query.
        exitIfBlocked();
        return grantedFeatures.contains( feature );
    }

    // Exits the application when the license grants one of the blocking features.
    private void exitIfBlocked()
    {
        try
        {
            // If any of the four listed features was granted, the JavaFX platform is asked to exit
            // and the finally block then terminates the JVM with status 0, whether or not
            // Platform.exit threw.
            if( List.of( LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS ).stream().anyMatch( grantedFeatures::contains ) )
            {
                try
                {
                    Platform.exit();
                }
                catch(Throwable thw)
                {
                    ErrorReporter.report( thw );
                }
                finally
                {
                    System.exit( 0 );
                }
            }
        }
        catch( LicenseException lex )
        {
            // ignore that...
        }
    }

    @Override
    public void onFeatureDenied(LicenseFeature feature)
    {
    }

    @Override
    public String translate(String resourceKey)
    {
        throw new LicenseArgumentException();
    }

    @Override
    public void showNotification(String key, String format)
            throws LicenseCheckException
    {
        throw new LicenseArgumentException();
    }
    
    private void releaseLicenseSeat() {

		// Uses the license the handler base holds; when none exists yet, nothing is released.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}

    }

    public void run()
    {
        // Builds from the current license without revalidating, which also refreshes
        // grantedFeatures; the listener gets the result whether it is valid or not.
        resultListener.accept( buildLicenseResult( getLicense() ) );
    }

    private LicenseStatus buildLicenseResult(License license)
    {
        // Clearing first means every failure path below leaves no features granted.
        grantedFeatures.clear();
        if (license == null)
        {
            // No license object is reported as a misconfigured server, neither locked nor
            // retryable.
            return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        if( validationStatus != ValidationStatus.LICENSE_VALID )
        {
            // Only LICENSE_EXPIRED marks the result locked; retryability comes from
            // isRecoverableStatus. Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the
            // server-unavailable message, locked false, retryable true.
            return buildResult( statusMessage( validationStatus ), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRecoverableStatus( validationStatus ) );
        }
        LicenseText licenseText = license.getLicenseText();
        if( licenseText == null )
        {
            // Reached only with a valid status, for which statusMessage returns null, so this
            // retryable result carries a null message.
            return buildResult( statusMessage( validationStatus ), false, true );
        }
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // The text must name this product and version 3.0 or 4.0; anything else is reported as a
        // misconfigured server.
        if( !PRODUCT_ID.equals( productId ) || !Set.of( "3.0", "4.0" ).contains( productVersion ) )
        {
			return buildResult( Translation.LicenseDialog_license_server_not_set_up_correctly, false, false );

        }
        // A 3.0 license passes the check above but gets the upgrade message, so only 4.0
        // continues.
        if( "3.0".equals( productVersion ) )
        {
            return buildResult( Translation.LicenseDialog_license_server_needs_upgrade, false, false );
        }

        String userName = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
        // The SIGNATURE entry must verify against the bytes of a LicenseInfo built from email,
        // user, country, validity period, quantity and hardware ID; a blank entry leaves
        // signatureValid false and fails the same way as a bad signature.
        if( StringUtils.isNotBlank(customSignedFeature) )
        {
            signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), userName, licenseText.getUserCountry(),licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), customSignedFeature);
		}
    	if (!signatureValid) {
    		return buildResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    	}
        customSignedFeature = licenseText.getCustomSignedFeature("FEATURES");
        if( StringUtils.isNotBlank( customSignedFeature ) )
        {
            // FEATURES is a pipe-separated list of names; any name that fromName maps to null is
            // dropped, so unknown names are ignored rather than failing the check.
            Arrays.stream( customSignedFeature.split( "\\|" ) ).map( LicenseFeature::fromName ).filter( Objects::nonNull ).forEach( grantedFeatures::add );
        }
        // A successful result is enabled, uses the license ID as description and the registered
        // user as subtitle, and converts the expiry and maintenance-expiry dates to local
        // date-times in the system default zone.
        return new InfoProvider.ResultBuilder().setArchived(true)
                .setTitle(Translation.LicenseDialog_floating_license.translation())
                .setEnabled(true)
                .setDescription(licenseText.getLicenseID()+"")
                .setSubtitle(userName)
                .setExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    private LicenseStatus buildResult(LocalizedMessage message, boolean isExpired, boolean isRecoverable)
    {
        // Every failure result is disabled and archived with the floating-license title; isExpired
        // sets the locked flag and isRecoverable the retryable flag.
        return new InfoProvider.ResultBuilder()
				.setEnabled(false)
				.setLocked(isExpired)
				.setStatus(message)
				.setArchived(true)
				.setRetryable( isRecoverable )
                .setTitle(Translation.LicenseDialog_floating_license.translation())
                .build();
    }

    private LocalizedMessage statusMessage(ValidationStatus status)
    {
        // Several statuses share a message, such as all three product mismatches; statuses not
        // listed reach the unknown-error message after the switch.
        switch (status)
        {
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_ID:
                return Translation.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_HARDWARE_ID:
            	return Translation.LicenseDialog_license_was_issued_for_another_computer;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
            	return Translation.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Translation.LicenseDialog_license_not_valid_yet;
            case LICENSE_VALID:
                return null;
            case INCORRECT_SYSTEM_TIME:
                return Translation.LicenseDialog_please_check_your_system_date_and_time;
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Translation.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
                return Translation.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_NOT_FOUND:
            	return Translation.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Translation.LicenseDialog_license_server_is_not_available;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Translation.LicenseDialog_you_are_blocked;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Translation.LicenseDialog_license_validation_is_disabled;
            default:
                break;
        }
        return Translation.LicenseDialog_unkown_error;
    }

    private boolean isRecoverableStatus( ValidationStatus status )
    {
        // Only server unavailability and the three seat-limit statuses count as worth retrying;
        // every other status, including hardware and product mismatches, is final.
        switch( status )
        {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
        }
        return false;
    }
}
