/*
 * Validates a floating license against a license server and turns the outcome into a LicenseStatus
 * record that is both returned and pushed to a callback. validateLicense picks the server address,
 * releases any held license, asks the library to validate, and hands the resulting License to
 * resultFor. resultFor checks the status, product id and version, and the custom SIGNATURE, then
 * fills the shared features set from the signed FEATURES entry. hasFeature reads that set, so
 * features only reflect the most recent resultFor call.
 */
package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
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

/**
 * The superclass's timer hooks (run, onTimerError) feed back into the same resultFor and onResult
 * path as explicit checks.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler
    implements FloatingLicenseListener {

  /**
   * Passed unchanged as the license text argument of every validateFloatingLicenseText call.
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

  /**
   * Sent to the validator, and also compared against the product id in the returned license text.
   */
  private static final String PRODUCT_ID = "SOLRIREL";
  /**
   * Only the requested version; resultFor still accepts a license reporting "3.0" or "4.0".
   */
  private static final String PRODUCT_VERSION = "4.0";

  /**
   * Receives each status that validateLicense reports, and every status produced in run.
   */
  private Consumer<LicenseStatus> onResult;
  /**
   * Re-resolved on each validateLicense call, so configuration changes apply at the next check.
   */
  private String licenseServer;
  /**
   * Emptied at the start of each resultFor and refilled only when the signature check passes, so
   * any failed check leaves it empty.
   */
  private Set<LicenseFeature> features;


  public FloatingLicenseChecker(Consumer<LicenseStatus> onResult) {
    this.features = new HashSet<>();
    this.onResult = onResult;

  }

  /**
   * With now false, a failing result is returned but not sent to onResult.
   */
  @Override
  public LicenseStatus checkLicense(boolean now) {
    return validateLicense(now);
  }

  @Override
  public boolean isAutoCheckEnabled() {
    return true;
  }

  /**
   * Reports success unconditionally, even when no license was held.
   */
  @Override
  public OperationResult releaseAndReturnStatus() {
    releaseFloatingLicense();
    return new OperationResult(true, null);
  }


  /**
   * Revalidates with lazy false, so the listener is told about the failure as well.
   */
  @Override
  public void onTimerError(String errorMessage) {
    validateLicense(false);
  }

  /**
   * The LICENSE_SERVER config key takes precedence over the stored settings. Releasing first makes
   * sure a held slot is returned before a new one is requested. With lazy true, only valid results
   * reach onResult; for example, a server-unavailable status is returned to the caller but not
   * broadcast.
   */
  private LicenseStatus validateLicense(boolean lazy) {

    if (ConfigKey.LICENSE_SERVER.isSet()) {
      this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    } else {
      licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
    }
    releaseFloatingLicense();
    LicenseStatus result = resultFor(LicenseValidator.validateFloatingLicenseText(this.licenseText,
        PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
    if (result.isValid() || !lazy) {
      onResult.accept(result);
    }
    return result;
  }

  @Override
  public void releaseLicense() {
    releaseFloatingLicense();
  }

  /**
   * Runs exitIfBlocked before every lookup, so any feature query can end the process.
   */
  @Override
  public boolean hasFeature(LicenseFeature feature) {
    exitIfBlocked();
    return features.contains(feature);
  }

  // Shuts the application down when the license carries any of these features.
  private void exitIfBlocked() {
    try {
      // True if the current set contains any one of the four listed features.
      boolean shouldExit = List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD,
          LicenseFeature.DAKMM, LicenseFeature.KLUDS)
          .stream().anyMatch(features::contains);
      if (shouldExit) {
        try {
          Platform.exit();
        } catch (Throwable t) {
          ErrorReporter.report(t);
        } finally {
          // Runs whether or not Platform.exit succeeded, so the JVM always terminates here.
          System.exit(0);
        }
      }
    } catch (LicenseException e) {

    }
  }

  @Override
  public void onFeatureRemoved(LicenseFeature feature) {
  }

  @Override
  public String decodeText(String str) {
    // Always throws; this checker does not support decoding text.
    throw new LicenseArgumentException();
  }

  @Override
  public void applyLicenseKey(String key, String value) throws LicenseKeyException {
    // Always throws; license keys cannot be applied through this checker.
    throw new LicenseArgumentException();
  }

  private void releaseFloatingLicense() {
    // Null when nothing has been validated yet, and in that case there is nothing to release.
    License license = getLicense();
    if (license != null) {
      license.releaseFloatingLicense();
    }
  }

  public void run() {

    // Reports the status of the license currently held by the superclass, without contacting the
    // server again.
    onResult.accept(resultFor(getLicense()));

  }

  private LicenseStatus resultFor(License license) {
    features.clear();
    // No License object means validation produced nothing usable, which is reported as a
    // non-retryable setup problem.
    if (license == null) {
      return resultWith(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
          false);
    }
    var status = license.getValidationStatus();

    if (status != ValidationStatus.LICENSE_VALID) {
      // The expired flag is set only for LICENSE_EXPIRED, not for LICENSE_MAINTENANCE_EXPIRED; the
      // retry flag comes from isRetryable.
      return resultWith(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED,
          isRetryable(status));
    }

    var lt = license.getLicenseText();
    if (lt == null) {
      // Here the status is LICENSE_VALID, so messageFor returns null and the record carries no
      // reason.
      return resultWith(messageFor(status), false, true);
    }

    var id = lt.getLicenseValidProductID();
    var version = lt.getLicenseValidProductVersion();
    // For example, id SOLRIREL with version "5.0" fails here, while "3.0" passes and is then
    // rejected just below as needing an upgrade.
    if (!PRODUCT_ID.equals(id) || !Set.of("3.0", "4.0").contains(version)) {
      return resultWith(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
          false);
    }

    if ("3.0".equals(version)) {
      return resultWith(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
    }

    String name = lt.getUserRegisteredTo();
    String signature = lt.getCustomSignedFeature("SIGNATURE");

    boolean signatureValid = false;
    // A blank or missing signature leaves signatureValid false, and the check below then rejects
    // it.
    if (StringUtils.isNotBlank(signature)) {
      signatureValid = LicenseSignatureVerifier.verifySignature(new LicenseInfo(lt.getUserEMail(),
          name, lt.getUserCountry(), lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(),
          lt.getLicenseHardwareID()).toBytes(), signature);
    }

    if (!signatureValid) {
      return resultWith(Translation.LicenseDialog_license_server_not_set_up_correctly, false,
          false);
    }

    // This local variable shadows the field, which is why the field is reached through
    // this.features. Entries are separated by '|', so "A|B" yields two names, and any name that
    // fromName maps to null is dropped.
    String features = lt.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(features)) {
      Arrays.stream(features.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull)
          .forEach(this.features::add);
    }

    // The maintenance expiry date is stored through setUpdatedAt, and the license id is converted
    // to a string for setPhone.
    return new LicenseRecord.LicenseRecordBuilder().setTrial(true)
        .setAccountId(Translation.LicenseDialog_floating_license.translation()).setActive(true)
        .setPhone(lt.getLicenseID() + "").setAccountName(name)
        .setExpiresAt(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(),
            ZoneId.systemDefault()))
        .setUpdatedAt(
            LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(),
                ZoneId.systemDefault()))
        .build();
  }

  /**
   * Builds the inactive record: expired is stored with setLocked, isretriable with setArchived,
   * and the reason with setOwner.
   */
  private LicenseStatus resultWith(LocalizedMessage reason, boolean expired, boolean isretriable) {
    return new LicenseRecord.LicenseRecordBuilder().setActive(false).setLocked(expired)
        .setOwner(reason).setTrial(true).setArchived(isretriable)
        .setAccountId(Translation.LicenseDialog_floating_license.translation()).build();
  }

  private LocalizedMessage messageFor(ValidationStatus status) {
    switch (status) {
      case LICENSE_VALID:
        return null;
      // The use-count limit and all-in-use statuses share the same all-slots-occupied message.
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
      // Any status not listed above falls back to the unknown-error message.
      default:
        return Translation.LicenseDialog_unkown_error;
    }
  }

  /**
   * Only these four statuses, all about slot, time or server availability, are flagged as worth
   * retrying.
   */
  private boolean isRetryable(ValidationStatus status) {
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
