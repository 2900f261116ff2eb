/*
 * Checks a floating license with a license server through license4j and turns each outcome into a
 * LicenseStatus for a listener. validate picks the server address, releases any license held so
 * far, asks LicenseValidator to validate against that server with this object as the check
 * handler, and passes the returned License to buildResult. buildResult clears and refills the
 * shared features set that hasFeature reads, so feature answers reflect only the latest check. run
 * rebuilds the status from the license the base class currently holds and pushes it to the
 * listener. Failed checks go through buildStatusResult, which takes its message from statusMessage
 * and its retry flag from isTemporaryFailure.
 */
package com.solrirel.integrity13;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseUpdateException;
import com.solrirel.license.exceptions.LicenseCheckException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.api.server.OperationResult;
import com.solrirel.LicenseArgumentException;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler
    implements LicenseChecker {
  /**
   * Passed unchanged as the license text argument to validateFloatingLicenseText on every
   * validation.
   */
  private String licenseKey =
      """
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
  private static final String PRODUCT_ID = "SOLRIREL";
  private static final String PRODUCT_VERSION = "4.0";
  /**
   * Receives every status produced by run, and those from validate unless the check was silent and
   * failed.
   */
  private Consumer<LicenseStatus> resultListener;
  /**
   * Reassigned on each validate call; a set LICENSE_SERVER config key takes precedence over the
   * stored settings.
   */
  private String licenseServer;
  /**
   * Written only by buildResult and read by hasFeature and exitIfBlocked; since buildResult clears
   * it first, any failed check leaves it empty.
   */
  private Set<LicenseFeature> features = new HashSet<LicenseFeature>();

  public FloatingLicenseHandler(final Consumer<LicenseStatus> resultListener) {

    this.resultListener = resultListener;
  }

  @Override
  public LicenseStatus checkLicense(boolean silent) {
    return validate(silent);
  }

  @Override
  public boolean isOnlineCheckAllowed() {
    return true;
  }

  @Override
  public OperationResult releaseLicense() {
    releaseFloatingLicense();
    // Reports success in every case, because releaseFloatingLicense does nothing when no license
    // is held.
    return new OperationResult(true, null);
  }

  @Override
  public void onLicenseError(String licOld) {
    // Runs a full non-silent validation, so the listener always receives the outcome of the
    // recheck.
    validate(false);
  }

  private LicenseStatus validate(boolean silent) {
    if (ConfigKey.LICENSE_SERVER.isSet()) {
      licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    } else {
      licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
    }
    // Any license obtained by an earlier check is released before a new one is requested from the
    // server.
    releaseFloatingLicense();
    final var newState =
        buildResult(
            LicenseValidator.validateFloatingLicenseText(
                licenseKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
    // With silent true and an unreachable server, the status is only returned to the caller; with
    // silent false every result, valid or not, also reaches the listener.
    if (newState.isValid() || !silent) {
      resultListener.accept(newState);
    }
    return newState;
  }

  @Override
  public void release() {
    releaseFloatingLicense();
  }

  @Override
  public boolean hasFeature(LicenseFeature name) {
      // Every feature lookup first runs exitIfBlocked, so asking for any feature ends the process
      // if one of the four listed features is in the set.
      exitIfBlocked();
      return features.contains(name);
  }

  // Shuts the application down when one of the blocked features is licensed.
  private void exitIfBlocked() {
    try {
      if (List.of(LicenseFeature.MUDKKA,
              LicenseFeature.LMADSD,
              LicenseFeature.DAKMM,
              LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
        try {
          // The JavaFX shutdown is attempted and any throwable from it is reported, but the
          // finally block makes System.exit(0) run either way.
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
        } finally {
          System.exit(0);
        }
      }
    } catch (LicenseCheckException e) {
    }
  }

  @Override
  public void onFeatureRemoved(LicenseFeature name) {
  }

  @Override
  public String unsupportedDecrypt(String input) {
    // Both unsupported operations throw LicenseArgumentException for every input.
    throw new LicenseArgumentException();
  }

  @Override
  public void unsupportedUpdate(String input1, String input2)
      throws LicenseUpdateException {
    throw new LicenseArgumentException();
  }

  private void releaseFloatingLicense() {
    // getLicense comes from the license4j base class and is null until a license has been
    // obtained.
    final var lic = getLicense();
    if (Objects.nonNull(lic)) {
      lic.releaseFloatingLicense();
    }
  }

  @Override
  public void run() {
    // Unlike validate, this path has no silent mode: the rebuilt status, valid or not, always goes
    // to the listener and also refreshes the feature set.
    resultListener.accept(buildResult(getLicense()));
  }

  private LicenseStatus buildResult(License serverLic) {
    features.clear();
    if (Objects.isNull(serverLic)) {
      // A null license yields the misconfigured-server message, marked neither expired nor
      // retryable.
      return buildStatusResult(
          Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    final var status = serverLic.getValidationStatus();
    // For example, FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message with
    // expired false and retryable true, while LICENSE_EXPIRED gives expired true and retryable
    // false.
    if (status != ValidationStatus.LICENSE_VALID) {
      return buildStatusResult(
          statusMessage(status), status == ValidationStatus.LICENSE_EXPIRED, isTemporaryFailure(status));
    }

    final var licenseText = serverLic.getLicenseText();
    if (Objects.isNull(licenseText)) {
      // The status is LICENSE_VALID here, so statusMessage returns null and the record carries no
      // reason but is marked retryable.
      return buildStatusResult(statusMessage(status), false, true);
    }
    final var productId = licenseText.getLicenseValidProductID();
    final var productVersion = licenseText.getLicenseValidProductVersion();
    // Only the product ID SOLRIREL with version "3.0" or "4.0" gets past here. Version "3.0" is
    // then turned away with an upgrade message.
    if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
      return buildStatusResult(
          Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    if ("3.0".equals(productVersion)) {
      return buildStatusResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
    }

    final var registeredTo = licenseText.getUserRegisteredTo();
    // The SIGNATURE custom feature is checked against the bytes of a LicenseInfo built from six
    // license fields; a blank or missing signature leaves validSignature false.
    final var sign = licenseText.getCustomSignedFeature("SIGNATURE");
    var validSignature = false;
    if (StringUtils.isNotBlank(sign)) {
      validSignature =
          LicenseSignatureVerifier.verifySignature(
              new LicenseInfo(
                      licenseText.getUserEMail(),
                      registeredTo,
                      licenseText.getUserCountry(),
                      licenseText.getLicenseValidityPeriod(),
                      licenseText.getLicenseQuantity(),
                      licenseText.getLicenseHardwareID())
                  .toBytes(),
              sign);
    }

    // A failed or absent signature is reported the same way as a misconfigured server.
    if (!validSignature) {
      return buildStatusResult(
          Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    // FEATURES holds pipe-separated names; names that fromName maps to null are dropped and
    // repeats collapse in the set, so a value with two known names and one unknown name adds two
    // features.
    final var featuresSet = licenseText.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(featuresSet)) {
      Arrays.stream(featuresSet.split("\\|"))
          .map(LicenseFeature::fromName)
          .filter(Objects::nonNull)
          .forEach(features::add);
    }

    // A success record is enabled, uses the license ID as its token and the registered-to name as
    // its code, and converts the expiry and maintenance dates to LocalDateTime in the system
    // default zone.
    return new ProductRecord.Builder()
        .setLocked(true)
        .setMessage(Translation.LicenseDialog_floating_license.translation())
        .setEnabled(true)
        .setToken("" + licenseText.getLicenseID())
        .setCode(registeredTo)
        .setExpiresAt(
            LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
                ZoneId.systemDefault()))
        .setUpdatedAt(
            LocalDateTime.ofInstant(
                licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
        .build();
  }

  private LicenseStatus buildStatusResult(
      LocalizedMessage message, boolean expired, boolean temporaryFailure) {
    // Failure records are always disabled and locked, and carry the reason as the linked message.
    return new ProductRecord.Builder()
        .setEnabled(false)
        .setExpired(expired)
        .setLinked(message)
        .setLocked(true)
        .setRetryable(temporaryFailure)
        .setMessage(Translation.LicenseDialog_floating_license.translation())
        .build();
  }

  private LocalizedMessage statusMessage(ValidationStatus validationStatus) {
    // Several statuses share a message, such as the two all-slots-occupied cases, and any status
    // not listed falls to the unknown-error message.
    return switch (validationStatus) {
      case LICENSE_VALID -> null;
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Translation.LicenseDialog_all_slots_occupied;
      case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Translation.LicenseDialog_allowed_use_time_limit_is_reached;
      case FLOATING_LICENSE_CLIENT_REJECTED -> Translation.LicenseDialog_you_are_blocked;
      case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Translation.LicenseDialog_all_slots_occupied;
      case FLOATING_LICENSE_NOT_FOUND -> Translation.LicenseDialog_license_server_not_set_up_correctly;
      case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Translation.LicenseDialog_license_server_is_not_available;
      case INCORRECT_SYSTEM_TIME -> Translation.LicenseDialog_please_check_your_system_date_and_time;
      case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Translation.UNTRANSLATED("");
      case LICENSE_INVALID -> Translation.LicenseDialog_license_not_valid_yet;
      case MISMATCH_HARDWARE_ID -> Translation.LicenseDialog_license_was_issued_for_another_computer;
      case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Translation.LicenseDialog_license_was_issued_for_another_software_version;
      case VALIDATION_REJECTED_FEATURE_DISABLED -> Translation.LicenseDialog_license_validation_is_disabled;
      case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Translation.LicenseDialog_you_are_blocked;
      default -> Translation.LicenseDialog_unkown_error;
    };
  }

  private boolean isTemporaryFailure(ValidationStatus validationStatus) {
    return switch (validationStatus) {
      // Only the four slot, use-time and server-availability states count as temporary; every
      // other status, including expiry and hardware mismatch, is not retryable.
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
          FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
          true;
      default -> false;
    };
  }

}
