/*
 * Checks a floating license against a license server and turns the outcome into a LicenseStatus
 * for a callback. validate and onFailure both go through validateFloatingLicense, which picks the
 * server address, returns any held seat, asks the validator for a floating license and hands it to
 * buildResult; run rebuilds a status from the license currently held. buildResult checks the
 * validation status, product ID, version and a signed SIGNATURE field, then fills the shared
 * enabledFeatures set that hasFeature reads. Each build clears that set first, so features stay
 * available only while the latest result is valid.
 */
package com.solrirel.app.license.floating.integrity;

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
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseStorageException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.client.ConfigKey;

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
 * Serves both as the listener the application calls and as the handler object it passes to the
 * validator in each floating check.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler
implements FloatingLicenseListener {
  /**
   * Key text handed unchanged to LicenseValidator on every floating check.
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
   * Used both in the validation request and to check the product ID inside the returned license
   * text.
   */
  private static final String productId = "SOLRIREL";
  /**
   * Also the only version, besides 3.0, accepted from the license text; a 3.0 license gets a
   * different message.
   */
  private static final String productVersion = "4.0";
  private Consumer<LicenseStatus> resultCallback;
  private String licenseServer;
  /**
   * Written only by buildResult and read by hasFeature and exitIfBlocked.
   */
  private Set<LicenseFeature> enabledFeatures = new HashSet<LicenseFeature>();

  public FloatingLicenseChecker
  (Consumer<LicenseStatus> resultCallback) {
    this.resultCallback = resultCallback;
  }

  @Override
  public LicenseStatus validate(boolean quiet) {
    return validateFloatingLicense(quiet);
  }

  @Override
  public boolean isFloatingEnabled() {
    return true;
  }

  @Override
  public OperationResult releaseAndRespond() {
    releaseSeat();
    return new OperationResult(true, null);
  }

  /**
   * Re-runs the check with quiet off, so the callback receives the result even when it is invalid.
   */
  @Override
  public void onFailure(String message) {
    validateFloatingLicense(false);
  }

  private LicenseStatus validateFloatingLicense(boolean quiet) {
    // A server set in ConfigKey takes precedence over the one in LicenseManager2's settings.
    if (ConfigKey.LICENSE_SERVER.isSet()) {
      licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    } else {
      licenseServer
      = LicenseManager2.getInstance().getSettings()
      .getLicenseServer();
    }

    // Release a possibly occupied license seat.
    releaseSeat();

    // Passing this as the handler lets getLicense, releaseSeat and run work on the license
    // returned by this check.
    final LicenseStatus result
    = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey,
        productId, null, productVersion, licenseServer, this));

    // Hand the license check result to the callback.
    if (result.isValid() || !quiet) {
      resultCallback.accept(result);
    }

    return result;
  }

  @Override
  public void releaseLicense() {
    releaseSeat();
  }

  @Override
  public boolean hasFeature(LicenseFeature feature) {
    // Runs before every feature lookup, so the process can end on any hasFeature call once one of
    // the listed features is enabled.
    exitIfBlocked();

    return enabledFeatures.contains(feature);
  }

  private void exitIfBlocked() {
    try {
      // The check passes if any one of these four features is in the current set.
      if (List.of
          (LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
              LicenseFeature.DAKMM, LicenseFeature.KLUDS)
          .stream().anyMatch(enabledFeatures::contains)) {
        try {
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
        } finally {
          // Runs in finally, so the process ends with exit code 0 even if Platform.exit throws.
          System.exit(0);
        }
      }
    } catch (LicenseException ex) {
    }
  }

  @Override
  public void onFeatureReleased(LicenseFeature feature) {
    // intentionally empty
  }

  @Override
  public String fetchValue(String key) {
    // not supported
    throw new LicenseArgumentException();
  }

  @Override
  public void setValue(String key, String value)
      throws LicenseStorageException {
    // not supported
    throw new LicenseArgumentException();
  }

  /**
   * Does nothing when no license is held, so it can be called before the first check and called
   * repeatedly.
   */
  private void releaseSeat() {
    final License license = getLicense();
    if (license != null) {
      license.releaseFloatingLicense();
    }
  }

  @Override
  public void run() {
    // Builds the status from whatever license the handler currently holds and always hands it to
    // the callback, with no quiet filter.
    resultCallback.accept(buildResult(getLicense()));
  }

  private LicenseStatus buildResult(License license) {
    // Cleared before any early return, so every failed outcome leaves hasFeature answering false.
    enabledFeatures.clear();

    if (license == null) {
      return buildMessageResult
          (Translation.LicenseDialog_license_server_not_set_up_correctly,
              false, false);
    }

    final ValidationStatus validationStatus
    = license.getValidationStatus();
    if (validationStatus != ValidationStatus.LICENSE_VALID) {
      // Expired licenses are marked hidden, and the four usage-limit statuses are marked archived.
      return buildMessageResult(messageFor(validationStatus), validationStatus
          == ValidationStatus.LICENSE_EXPIRED,
          isUsageLimited(validationStatus));
    }

    final LicenseText licenseText
    = license.getLicenseText();

    // A valid license without license text still yields a disabled result, marked archived.
    if (licenseText == null) {
      return buildMessageResult(messageFor(validationStatus), false, true);
    }

    final String primaryProductID
    = licenseText.getLicenseValidProductID();

    final String version
    = licenseText.getLicenseValidProductVersion();

    // Both versions enter this branch, but only the current version gets past the 3.0 check. For
    // example, a text with version 5.0 or another product ID skips to the final not-set-up
    // message.
    if (productId.equals(primaryProductID)
        && Set.of("3.0", productVersion)
        .contains(version)) {
      // A 3.0 license requires an upgraded license server.
      if ("3.0".equals(version)) {
        return buildMessageResult
            (Translation.LicenseDialog_license_server_needs_upgrade, false,
                false);
      }

      final String username = licenseText.getUserRegisteredTo();

      // validate signature
      final String signature
      = licenseText.getCustomSignedFeature
      ("SIGNATURE");

      boolean signatureValid = false;

      // A blank or missing signature leaves signatureValid false, which leads to the not-set-up
      // result below.
      if (StringUtils.isNotBlank(signature)) {
        // The bytes that get verified come from these six fields of the license text, so a change
        // to any of them makes the signature fail.
        final LicenseInfo license3Info = new LicenseInfo
            (licenseText.getUserEMail(),
                username, licenseText.getUserCountry(),
                licenseText.getLicenseValidityPeriod(),
                licenseText.getLicenseQuantity(),
                licenseText.getLicenseHardwareID());
        signatureValid
        = LicenseSignatureVerifier.verifySignature(license3Info.toBytes(),
            signature);
      }

      if (!signatureValid) {
        return buildMessageResult
            (Translation.LicenseDialog_license_server_not_set_up_correctly,
                false, false);
      }

      // Collect the enabled features.
      final String features
      = licenseText.getCustomSignedFeature
      ("FEATURES");

      // For example, a value of the form "A|B|C" is split at each pipe, each name is looked up,
      // and names that map to null are dropped.
      if (StringUtils.isNotBlank(features)) {
        Arrays.stream(features.split("\\|"))
        .map(LicenseFeature::fromName).filter(Objects::nonNull)
        .forEach(enabledFeatures::add);
      }

      // The success status is enabled and carries the license ID as text, the registered user, and
      // the expiry and maintenance-expiry dates converted to the system time zone.
      return new TaskRecord.Builder()
      .setDeleted(true)
      .setCode(Translation.LicenseDialog_floating_license.translation())
      .setEnabled(true)
      .setPath("" + licenseText.getLicenseID())
      .setRegisteredTo(username)
      .setDueAt
      (LocalDateTime.ofInstant
          (licenseText.getLicenseExpireDate().toInstant(),
              ZoneId.systemDefault()))
      .setUpdatedAt(LocalDateTime.ofInstant
          (licenseText.getLicenseMaintenanceExpireDate().toInstant(),
              ZoneId.systemDefault()))
      .build();
    }

    return buildMessageResult
        (Translation.LicenseDialog_license_server_not_set_up_correctly,
            false, false);
  }

  /**
   * Every non-success outcome goes through here, so it is always disabled, labeled with the
   * floating-license code, and carries the given message.
   */
  private LicenseStatus buildMessageResult
  (LocalizedMessage message,
      boolean hidden, boolean archived) {
    return new TaskRecord.Builder()
    .setEnabled(false)
    .setHidden(hidden)
    .setStatus(message)
    .setDeleted(true)
    .setArchived(archived)
    .setCode(Translation.LicenseDialog_floating_license.translation())
    .build();
  }

  /**
   * Maps a validator status to the message shown to the user. Two slot-related statuses share one
   * message, as do the three product-mismatch statuses, and unlisted statuses fall back to the
   * unknown-error message.
   */
  private LocalizedMessage messageFor(ValidationStatus status) {
    switch (status) {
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
      // reported with an empty message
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
   * Only these four statuses mark a failed result as archived in buildResult.
   */
  private boolean isUsageLimited(ValidationStatus status) {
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
