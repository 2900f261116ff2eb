/*
 * Checks out a floating license seat from a license server and turns the server's answer into a
 * LicenseStatus for the UI. validateFloatingLicense picks the server URL, releases any seat
 * already held, validates against the server, and converts the result in toLicenseResult. That
 * step also refills the grantedFeatures set, which isFeatureGranted later reads. The same listener
 * receives every result, whether from explicit validation, a server change or the timer-driven run
 * method. Non-valid statuses become localized messages through messageFor, and isRetryableStatus
 * sets the hidden flag of the result.
 */
package com.solrirel.ui.dialog;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.Messages;
import com.solrirel.license4.Messages.LocalizedMessage;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.ui.dialog.DefaultLicenseStatus.Builder;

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
   * Key text passed unchanged to LicenseValidator.validateFloatingLicenseText on every validation.
   */
  private String publicKeyText =
      "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
   * PRODUCT_ID and PRODUCT_VERSION are sent with each validation request. PRODUCT_VERSION is also
   * one of the two versions accepted when the returned license text is checked.
   */
  private final static String PRODUCT_ID = "SOLRIREL";
  private final static String PRODUCT_VERSION = "4.0";
  private Consumer<LicenseStatus> listener;
  private String licenseServer;
  /**
   * Features read from the signed FEATURES entry of the last valid license. The set is cleared at
   * the start of every toLicenseResult call, so a failed or non-valid check leaves it empty.
   */
  private Set<LicenseFeature> grantedFeatures = new HashSet<LicenseFeature>();

  public FloatingLicenseChecker(Consumer<LicenseStatus> listener) {
    this.listener = listener;
  }

  @Override
  public LicenseStatus validateLicense(boolean silent) {
    return validateFloatingLicense(silent);
  }

  @Override
  public boolean isFloatingSupported() {
    return true;
  }

  @Override
  public OperationResult releaseSeat() {
    releaseFloatingLicense();
    return new OperationResult(true, null);
  }

  @Override
  public void onServerChanged(String serverUrl) {
    // The serverUrl argument is not used. validateFloatingLicense reads the server again from
    // ConfigKey or the settings, and it notifies the listener because silent is false.
    validateFloatingLicense(false);
  }

  /**
   * ConfigKey.LICENSE_SERVER, when set, takes precedence over the server stored in LicenseManager2
   * settings.
   */
  private LicenseStatus validateFloatingLicense(boolean silent) {
    if (ConfigKey.LICENSE_SERVER.isSet()) {
      licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    } else {
      licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
    }
    // Releases the seat held by the previous license before asking for a new one.
    releaseFloatingLicense();
    LicenseStatus result = toLicenseResult(LicenseValidator.validateFloatingLicenseText(publicKeyText, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
    // In silent mode a failed check is returned without notifying the listener. A valid result is
    // always passed to the listener.
    if (!result.isValid() && silent) {
      return result;
    }
    listener.accept(result);
    return result;
  }

  @Override
  public void checkIn() {
    releaseFloatingLicense();
  }

  @Override
  public boolean isFeatureGranted(LicenseFeature feature) {
    // exitIfBlocked runs before every feature lookup, so it sees the features granted by the
    // latest check.
    exitIfBlocked();
    return grantedFeatures.contains(feature);
  }

  // Terminates the application when any of these features has been granted
  private void exitIfBlocked() {
    try {
      // The checked features are MUDKKA, LMADSD, DAKMM and KLUDS. Granting any one of them leads
      // to the exit path.
      if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(grantedFeatures::contains)) {
        try {
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
          return;
        } finally {
          // The finally block runs even after the catch block returns, so System.exit(0) is
          // reached whether or not Platform.exit throws.
          System.exit(0);
        }
      }
    } catch (LicenseException e) {
    }
  }

  @Override
  public void onFeatureRevoked(LicenseFeature feature) {
  }

  @Override
  public String fetchUnsupported(String key) {
    throw new LicenseArgumentException();
  }

  @Override
  public void updateUnsupported(String key, String value) throws LicenseCheckException {
    throw new LicenseArgumentException();
  }

  /**
   * getLicense() can be null before any validation has completed, so the seat is released only
   * when a license exists.
   */
  private void releaseFloatingLicense() {
    License license = getLicense();
    if (license != null) {
      license.releaseFloatingLicense();
    }
  }

  /**
   * Timer callback: converts the currently held license again, which refreshes grantedFeatures,
   * and passes the result to the listener.
   */
  @Override
  public void run() {
    this.listener.accept(toLicenseResult(this.getLicense()));
  }

  /**
   * Checks run in order: a null license, a non-valid status, missing license text, the product id
   * and version, the SIGNATURE entry, and finally the FEATURES entry. The first check that fails
   * returns a non-required result from buildResult. Only a license that passes them all gets a
   * required result with id, licensee and dates.
   */
  private LicenseStatus toLicenseResult(License license) {
    grantedFeatures.clear();
    if (license == null) {
      return buildResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    ValidationStatus validationStatus = license.getValidationStatus();
    if (validationStatus != ValidationStatus.LICENSE_VALID) {
      // The fixed flag is set only for LICENSE_EXPIRED. The hidden flag comes from
      // isRetryableStatus.
      return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(validationStatus));
    }
    LicenseText licenseText = license.getLicenseText();
    if (licenseText == null) {
      return buildResult(messageFor(validationStatus), false, true);
    }
    String validProductId = licenseText.getLicenseValidProductID();
    String validProductVersion = licenseText.getLicenseValidProductVersion();
    // The version must be "3.0" or "4.0". A "4.0" license continues, a "3.0" license gets the
    // upgrade message below, and any other version or product id is reported as a setup error.
    if (!"SOLRIREL".equals(validProductId) || !Set.of("3.0", PRODUCT_VERSION).contains(validProductVersion)) {
      return buildResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    if ("3.0".equals(validProductVersion)) {
      return buildResult(Messages.Translation.LicenseDialog_license_server_needs_upgrade, false, false);
    }
    String licensee = licenseText.getUserRegisteredTo();
    String signature = licenseText.getCustomSignedFeature("SIGNATURE");
    // The licensee fields are packed into a LicenseInfo and checked against the signed SIGNATURE
    // value. A blank signature fails at once without calling the verifier.
    if (!StringUtils.isNotBlank(signature) || !LicenseSignatureVerifier.verifySignature(new LicenseInfo(licenseText.getUserEMail(), licensee, licenseText.getUserCountry(),
        licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()).toBytes(), signature)) {
      return buildResult(Messages.Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    String featureSignature = licenseText.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(featureSignature)) {
      // For example, "A|B|X" is split into three names. Each name is mapped with
      // LicenseFeature.fromName, and names that map to null are dropped, so only known features
      // are added.
      Arrays.stream(featureSignature.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(grantedFeatures::add);
    }
    return new Builder().withEditable(true)
        .withName(Messages.Translation.LicenseDialog_floating_license.translation())
        .withRequired(true)
        .withUnit(licenseText.getLicenseID() + "")
        .withLabel(licensee)
        .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
        .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())).build();
  }

  /**
   * Result for every failure path. The message is carried through withRange, and withRequired is
   * always false here.
   */
  private LicenseStatus buildResult(LocalizedMessage message, boolean fixed, boolean hidden) {
    return new Builder().withRequired(false).withFixed(fixed).withRange(message).withEditable(true).withHidden(hidden)
        .withName(Messages.Translation.LicenseDialog_floating_license.translation()).build();
  }

  /**
   * FLOATING_LICENSE_NOT_FOUND shares the server-setup message that toLicenseResult uses for a
   * null license. LICENSE_VALID maps to null, which cannot occur from toLicenseResult because it
   * calls this only when the status is LICENSE_VALID and the license text is missing.
   */
  private LocalizedMessage messageFor(ValidationStatus validationStatus) {
    switch (validationStatus) {
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
      case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
        return Messages.Translation.LicenseDialog_all_slots_occupied;
      case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
        return Messages.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
      case FLOATING_LICENSE_CLIENT_REJECTED:
      case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
        return Messages.Translation.LicenseDialog_you_are_blocked;
      case FLOATING_LICENSE_NOT_FOUND:
        return Messages.Translation.LicenseDialog_license_server_not_set_up_correctly;
      case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
        return Messages.Translation.LicenseDialog_license_server_is_not_available;
      case INCORRECT_SYSTEM_TIME:
        return Messages.Translation.LicenseDialog_please_check_your_system_date_and_time;
      case LICENSE_EXPIRED:
      case LICENSE_MAINTENANCE_EXPIRED:
        return Messages.Translation.UNTRANSLATED("");
      case LICENSE_INVALID:
        return Messages.Translation.LicenseDialog_license_not_valid_yet;
      case MISMATCH_HARDWARE_ID:
        return Messages.Translation.LicenseDialog_license_was_issued_for_another_computer;
      case MISMATCH_PRODUCT_EDITION:
      case MISMATCH_PRODUCT_ID:
      case MISMATCH_PRODUCT_VERSION:
        return Messages.Translation.LicenseDialog_license_was_issued_for_another_software_version;
      case VALIDATION_REJECTED_FEATURE_DISABLED:
        return Messages.Translation.LicenseDialog_license_validation_is_disabled;
      case LICENSE_VALID:
        return null;
      default:
        return Messages.Translation.LicenseDialog_unkown_error;
    }
  }

  /**
   * True only for the two seat-limit statuses, the use-time limit and an unavailable server. The
   * result becomes the hidden flag of the failure result.
   */
  private boolean isRetryableStatus(ValidationStatus validationStatus) {
    switch (validationStatus) {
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
