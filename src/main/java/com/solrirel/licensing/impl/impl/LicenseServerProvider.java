/*
 * Obtains and checks a floating license from a license server through license4j, and reports each
 * outcome to a caller-supplied callback as a LicenseStatus. validateLicense picks the server
 * address, releases any license this handler still holds, and asks LicenseValidator for a new
 * floating license, passing this object as the timer handler. evaluateLicense then turns the
 * returned License into a result. It checks the validation status, the product ID and version, and
 * a custom SIGNATURE computed over the user's license data, and it fills enabledFeatures from the
 * pipe-separated FEATURES field. enabledFeatures is the state the methods share: each evaluation
 * rewrites it and hasFeature reads it.
 */
package com.solrirel.licensing.impl.impl;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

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

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.impl.LicenseManager;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
import com.solrirel.license.common.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.licensing.client.ConfigKey;

final class LicenseServerProvider extends FloatingLicenseCheckTimerHandler implements ExpiryNotifier {
   /**
    * Passed unchanged as the public key argument of validateFloatingLicenseText.
    */
   private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
   private static final String PRODUCT_ID = "SOLRIREL";
   /**
    * This is the version requested from the server, but evaluateLicense accepts licenses that
    * report either 3.0 or 4.0 before turning 3.0 away with an upgrade message.
    */
   private static final String PRODUCT_VERSION = "4.0";
   private String licenseServer;
   private Consumer<LicenseStatus> callback;
   /**
    * Features unlocked by the last successful evaluation; it is cleared at the start of every
    * evaluation, so any failed check leaves it empty.
    */
   private Set<LicenseFeature> enabledFeatures = new HashSet<>();

   public LicenseServerProvider(Consumer<LicenseStatus> callback)
   {
      this.callback = callback;
   }

   @Override
   public LicenseStatus getLicenseInfo(boolean b)
   {
      // The flag becomes onlyValid: when true, the callback hears about the result only if it is
      // valid, but the caller gets it either way.
      return validateLicense(b);
   }

   @Override
   public boolean isEnabled()
   {
      return true;
   }

   @Override
   public OperationResult createCheckResult()
   {
      // Releases the held floating license and reports success with no payload.
      releaseLicense();
      return new OperationResult(true, null);
   }

   @Override
   public void onError(String s)
   {
      // Re-runs the whole validation with onlyValid false, so the callback is notified even when
      // the new result is a failure.
      validateLicense(false);
   }

   private LicenseStatus validateLicense(boolean onlyValid)
   {
      // The config key overrides the application config, and the address is read again on each
      // validation so a change takes effect on the next check.
      if (ConfigKey.LICENSE_SERVER.isSet()) {
         licenseServer = ConfigKey.LICENSE_SERVER.getValue();
      } else {
         licenseServer = LicenseManager.getInstance().getConfig().getLicenseServer();
      }
      // Gives back the previously held floating license before requesting a new one, so this
      // client does not keep the old one checked out.
      releaseLicense();
      LicenseStatus result = evaluateLicense(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));

      // Example: onlyValid true with an invalid result skips the callback but still returns the
      // result; onlyValid false always notifies.
      if (result.isValid() || !onlyValid) {
         callback.accept(result);
      }
      return result;
   }

   @Override
   public void release()
   {
      releaseLicense();
   }

   @Override
   public boolean hasFeature(LicenseFeature feature)
   {
      exitIfBlocked();
      // Every feature query goes through exitIfBlocked first, so this call can end the process.
      return enabledFeatures.contains(feature);
   }

   // Shuts the application down when the license carries any of these features.
   private void exitIfBlocked()
   {
      try {
         // If any one of the four listed features was granted, the application shuts down instead
         // of answering the query.
         if (List
            .of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS)
            .stream()
            .anyMatch(enabledFeatures::contains)) {
               try {
                  Platform.exit();
               } catch (Throwable e) {
                  ErrorReporter.report(e);
               } finally {
                  // Sits in finally, so the process exits with status 0 even when the JavaFX
                  // shutdown throws.
                  System.exit(0);
               }
         }
      } catch (LicenseException ex) {
      }
   }

   @Override
   public void onFeatureChanged(LicenseFeature licenseFeature)
   {
   }

   @Override
   public String readProperty(String s)
   {
      throw new LicenseArgumentException();
   }

   @Override
   public void onPropertyChanged(String s, String s1) throws PropertyException
   {
      throw new LicenseArgumentException();
   }

   private void releaseLicense()
   {
      // getLicense comes from FloatingLicenseCheckTimerHandler and is null before any license has
      // been obtained.
      final License currentLicense = getLicense();
      if (currentLicense != null) {
         currentLicense.releaseFloatingLicense();
      }
   }

   public void run()
   {
      // Re-evaluates the license currently held and pushes the status to the callback whatever its
      // outcome; a null license yields the not-set-up error.
      callback.accept(evaluateLicense(getLicense()));
   }

   private LicenseStatus evaluateLicense(License license)
   {
      // Clearing first means every early failure return below leaves no features enabled.
      enabledFeatures.clear();
      if (license == null) {
         return createResult(
            Translation.LicenseDialog_license_server_not_set_up_correctly,
            false, false);
      }
      ValidationStatus validationStatus = license.getValidationStatus();
      if (validationStatus != ValidationStatus.LICENSE_VALID) {
         // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED gives expired
         // false and is not retryable.
         return createResult(
            toErrorMessage(validationStatus),
            validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
      }
      LicenseText licenseText = license.getLicenseText();
      if (licenseText == null) {
         // At this point the status is LICENSE_VALID, so toErrorMessage returns null: the result
         // is invalid and retryable with a null error.
         return createResult(
            toErrorMessage(validationStatus),
            false, true);
      }

      String productId = licenseText.getLicenseValidProductID();
      String productVersion = licenseText.getLicenseValidProductVersion();

      // Example: "4.0" passes both checks, "3.0" passes here but fails the next check with the
      // upgrade message, and "5.0" or a different product ID gives the not-set-up error.
      if (!PRODUCT_ID.equals(productId)
         || !Set.of("3.0", "4.0").contains(productVersion)) {
         return createResult(
            Translation.LicenseDialog_license_server_not_set_up_correctly,
            false, false);
      }
      if ("3.0".equals(productVersion)) {
         return createResult(
            Translation.LicenseDialog_license_server_needs_upgrade,
            false, false);
      }

      String user = licenseText.getUserRegisteredTo();
      boolean signatureValid = false;
      // The license must carry a non-blank signature over a LicenseInfo built from six license
      // text fields; a blank or non-matching signature rejects a license the server itself
      // reported as valid.
      String signatureBytes = licenseText.getCustomSignedFeature("SIGNATURE");

      if (StringUtils.isNotBlank(signatureBytes)) {
         LicenseInfo licenseInfo = new LicenseInfo(
            licenseText.getUserEMail(),
            user,
            licenseText.getUserCountry(),
            licenseText.getLicenseValidityPeriod(),
            licenseText.getLicenseQuantity(),
            licenseText.getLicenseHardwareID());
         byte[] enteredSignature = licenseInfo.toBytes();
         signatureValid = LicenseSignatureVerifier.verifySignature(enteredSignature, signatureBytes);
      }

      if (!signatureValid) {
         return createResult(
            Translation.LicenseDialog_license_server_not_set_up_correctly,
            false, false);
      }
      String features = licenseText.getCustomSignedFeature("FEATURES");
      // The pipe is escaped because split takes a regex. Example: "A|B|X" yields three names, and
      // any name fromName maps to null is dropped.
      if (StringUtils.isNotBlank(features)) {
         Arrays.stream(features.split("\\|"))
                  .map(LicenseFeature::fromName)
                  .filter(Objects::nonNull)
                  .forEach(enabledFeatures::add);
      }

      // Only this path returns a valid result. The license ID is turned into a string, and both
      // expiry dates are converted to LocalDateTime in the system default time zone.
      return new LicenseResult.LicenseResultBuilder()
         .setFloating(true)
         .setMessage(Translation.LicenseDialog_floating_license.translation())
         .setValid(true)
         .setLicenseId("" + licenseText.getLicenseID())
         .setUser(user)
         .setExpiryDate(LocalDateTime
            .ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
         .setMaintenanceExpiryDate(LocalDateTime
            .ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
         .build();

   }

   /**
    * Every failure result shares the floating flag and the floating-license message text;
    * errorCode carries the specific reason.
    */
   private LicenseStatus createResult(LocalizedMessage errorCode, boolean expired, boolean retryable)
   {
      return new LicenseResult.LicenseResultBuilder()
            .setValid(false)
            .setExpired(expired)
            .setError(errorCode)
            .setFloating(true)
            .setRetryable(retryable)
            .setMessage(Translation.LicenseDialog_floating_license.translation())
            .build();
   }

   private LocalizedMessage toErrorMessage(ValidationStatus validationStatus)
   {
      // Several statuses share a message: both slot statuses map to all_slots_occupied, both block
      // statuses to you_are_blocked, and any status not listed falls to the unknown-error message.
      switch (validationStatus) {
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

   private boolean isRetryable(ValidationStatus validationStatus)
   {
      // Only the four statuses about seats, use time, or server availability are retryable; every
      // other status, including unlisted ones, returns false.
      switch (validationStatus) {
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
      case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
      case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
      case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
         return true;
      case INCORRECT_SYSTEM_TIME:
      case LICENSE_EXPIRED:
      case LICENSE_INVALID:
      case LICENSE_MAINTENANCE_EXPIRED:
      case LICENSE_VALID:
      case MISMATCH_HARDWARE_ID:
      case MISMATCH_PRODUCT_EDITION:
      case MISMATCH_PRODUCT_ID:
      case MISMATCH_PRODUCT_VERSION:
      case VALIDATION_REJECTED_FEATURE_DISABLED:
      case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
      case FLOATING_LICENSE_CLIENT_REJECTED:
      case FLOATING_LICENSE_NOT_FOUND:
      default:
         return false;
      }
   }
}
