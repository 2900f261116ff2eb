/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a LicenseStatus for the listener given at construction. validateAndNotify picks the server
 * address, releases any license already held, and asks the library to validate, passing this
 * object as the handler. buildResult then checks the status, the product id and version, a custom
 * signature and the feature list. The allowedFeatures set is shared state: buildResult clears and
 * refills it, and isFeatureAllowed reads it. onValidationFailure revalidates, and run reports on
 * the license currently held.
 */
package com.solrirel.license3;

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
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValueException;
import com.solrirel.license.error.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.SettingKeys;
import com.solrirel.license5.ErrorReporter;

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

final class FloatingLicenseChecker
	extends FloatingLicenseCheckTimerHandler
	implements LicenseProvider
{



  /**
   * Key text passed unchanged to every validateFloatingLicenseText call.
   */
  private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";

  /**
   * PRODUCT_ID is both sent to the server and compared with the returned license text in
   * buildResult. The version check there also accepts 3.0, not only PRODUCT_VERSION.
   */
  private static final String PRODUCT_ID = "SOLRIREL";
  private static final String PRODUCT_VERSION = "4.0";
  private Consumer<LicenseStatus> listener;
  private String licenseServer;

  /**
   * Features granted by the last license that passed every check. Each buildResult call empties it
   * first, so any failure leaves nothing allowed.
   */
  private Set<LicenseFeature> allowedFeatures = new HashSet<>();


  public FloatingLicenseChecker(Consumer<LicenseStatus> listener)
  {
    this.listener = listener;
  }

  @Override
  public LicenseStatus validateLicense(boolean silentOnFailure)
  {
    return validateAndNotify(silentOnFailure);
  }

  @Override
  public boolean isAvailable()
  {
    return true;
  }

  @Override
  public OperationResult currentServerState()
  {

    // Gives back the held floating slot and reports success whether or not a license was held.
    releaseLicense();
    return new OperationResult(true, null);
  }

  @Override
  public void onValidationFailure(String message)
  {
    // The message is ignored; revalidating with silentOnFailure false makes sure the listener
    // always hears the new result.
    validateAndNotify(false);
  }

  /**
   * The LICENSE_SERVER setting, when set, overrides the address from the license settings.
   * Releasing first returns any held slot before a new one is requested. The listener is called
   * for valid results, or for any result when silentOnFailure is false; the status is returned
   * either way. For example, silentOnFailure true with the server down returns an invalid status
   * without a listener call.
   */
  private LicenseStatus validateAndNotify(boolean silentOnFailure)
  {
    if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet())
    {
      licenseServer = SettingKeys.ConfigKey.LICENSE_SERVER.getValue();
    }
    else
    {
      licenseServer = LicenseManager2.getInstance().getLicenseSettings().getLicenseServer();
    }
    releaseLicense();
    var validationResult =
        LicenseValidator.validateFloatingLicenseText(
            publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
    var retval = buildResult(validationResult);
    if (retval.isValid() || !silentOnFailure)
    {
      listener.accept(retval);
    }
    return retval;
  }

  @Override
  public void onStop()
  {
    releaseLicense();
  }

  @Override
  public boolean isFeatureAllowed(LicenseFeature feature)
  {
    // Runs before every lookup, so a feature set holding a listed feature ends the process instead
    // of answering.
    exitIfBlocked();
    return allowedFeatures.contains(feature);
  }

  private void exitIfBlocked()
  {
    try
    {
      // If any of these four features is allowed, the application quits. JavaFX Platform.exit is
      // tried first and any error from it is reported. System.exit(0) sits in finally, so it runs
      // after Platform.exit whether or not that call threw.
      if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM,
          LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains))
      {
        try
        {
          Platform.exit();
        }
        catch (Throwable e)
        {
          ErrorReporter.report(e);
        }
        finally
        {
          System.exit(0);
        }
      }
    }
    catch (LicenseCheckException e)
    {
    }
  }

  @Override
  public void onFeatureRemoved(LicenseFeature feature)
  {
  }


  @Override
  public String getUnsupportedValue(String key)
  {
    // This operation is not supported here; both value accessors always throw.
    throw new LicenseArgumentException();
  }


  @Override
  public void setUnsupportedValue(String name, String value) throws LicenseValueException
  {
    throw new LicenseArgumentException();
  }

  private void releaseLicense()
  {
    // getLicense comes from the library base class; when it is null, nothing is held and the call
    // does nothing.
    var license = getLicense();
    if (license != null)
    {
      license.releaseFloatingLicense();
    }
  }

  public void run()
  {
    // Rebuilds the status from the license already held, without a new validateFloatingLicenseText
    // call, and refreshes allowedFeatures on the way.
    listener.accept(buildResult(getLicense()));
  }

  /**
   * Checks run in a fixed order, and the first one that fails returns: no license, a non-valid
   * status, missing license text, a wrong product or version, then a bad signature. For example,
   * FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the "server is not available" reason with hidden
   * false and archived true.
   */
  private LicenseStatus buildResult(License license)
  {
    allowedFeatures.clear();
    if (license == null)
    {
      return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    ValidationStatus validationStatus = license.getValidationStatus();
    if (validationStatus != ValidationStatus.LICENSE_VALID)
    {
      // An expired license sets the hidden flag, and the statuses from isRetryableStatus set the
      // archived flag.
      return buildFailure(toFailureReason(validationStatus),
          validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
    }

    LicenseText licenseText = license.getLicenseText();
    if (licenseText == null)
    {
      // The status here is LICENSE_VALID, so toFailureReason returns null and this failure carries
      // a null reason with archived true.
      return buildFailure(toFailureReason(validationStatus), false, true);
    }

    String productID = licenseText.getLicenseValidProductID();
    String productVersion = licenseText.getLicenseValidProductVersion();
    // Only product SOLRIREL with version 3.0 or 4.0 passes. Version 3.0 then gets an upgrade
    // message instead of a setup error.
    if (!PRODUCT_ID.equals(productID) ||  !Set.of("3.0", "4.0").contains(productVersion))
    {
      return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    if ("3.0".equals(productVersion))
    {
      return buildFailure(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
    }

    var userRegisteredTo = licenseText.getUserRegisteredTo();
    var licenseSigned = licenseText.getCustomSignedFeature("SIGNATURE");


    // The SIGNATURE feature is checked against the bytes of a LicenseInfo built from six
    // license-text fields; a blank signature leaves signatureOK false.
    boolean signatureOK = false;
    if (StringUtils.isNotBlank(licenseSigned))
    {
      signatureOK =
          LicenseSignatureVerifier.verifySignature(
              new LicenseInfo(
                      licenseText.getUserEMail(),
                      userRegisteredTo,
                      licenseText.getUserCountry(),
                      licenseText.getLicenseValidityPeriod(),
                      licenseText.getLicenseQuantity(),
                      licenseText.getLicenseHardwareID())
                  .toBytes(),
              licenseSigned);
    }
    if (!signatureOK)
    {
      return buildFailure(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    String features = licenseText.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(features))
    {
      // FEATURES is pipe-separated. The pipe is escaped because split takes a regex, where an
      // unescaped one means alternation. Names for which fromName returns null are dropped, so
      // "A|unknown" adds only A if A is known.
      Arrays.stream(features.split("\\|"))
          .map(LicenseFeature::fromName)
          .filter(Objects::nonNull)
          .forEach(allowedFeatures::add);
    }

    // On success, the subtitle is the license ID and the path is the registered user. The expiry
    // and maintenance-expiry dates are converted to local times in the system default zone.
    return new ProjectEntry.Builder()
        .withLocked(true)
        .withName(Translation.LicenseDialog_floating_license.translation())
        .withValid(true)
        .withSubtitle("" + licenseText.getLicenseID())
        .withPath(userRegisteredTo)
        .withLastOpenedAt(
            LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
                ZoneId.systemDefault()))
        .withUpdatedAt(
            LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
                ZoneId.systemDefault()))
        .build();
  }

  private LicenseStatus buildFailure(LocalizedMessage reason, boolean hidden, boolean archived)
  {
    // Every failure is invalid and locked; the localized reason travels through withSyncMode.
    return new ProjectEntry.Builder()
        .withValid(false)
        .withHidden(hidden)
        .withSyncMode(reason)
        .withLocked(true)
        .withArchived(archived)
        .withName(Translation.LicenseDialog_floating_license.translation())
        .build();
  }



  /**
   * Several statuses share a message. The two slot-limit statuses both mean all slots occupied. A
   * rejected client and an IP block both mean blocked. All three mismatches mean another software
   * version, and both expirations give untranslated empty text.
   */
  private LocalizedMessage toFailureReason(ValidationStatus status)
  {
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

  private boolean isRetryableStatus(ValidationStatus status)
  {
    // True only for the use-count, use-time, all-in-use and server-unavailable statuses.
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
