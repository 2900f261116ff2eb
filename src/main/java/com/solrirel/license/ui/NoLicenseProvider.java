/*
 * Checks a floating license with license4j and turns the outcome into a LicenseStatus for a
 * callback. validateLicense takes the server URL from the config key or the stored settings,
 * releases any held license, validates with this object as the timer handler, and maps the result
 * through buildResult. buildResult clears and refills allowedFeatures, which isFeatureAllowed
 * reads, so feature answers reflect the most recent check. run and onServerError report again
 * through the same mapping, while release and close give back the held floating license.
 */
package com.solrirel.license.ui;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.licensing.signature.LicenseInfo;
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

final class NoLicenseProvider extends FloatingLicenseCheckTimerHandler implements LicenseServerProvider {

   /**
    * Passed unchanged as the key argument of every floating validation call.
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
    * Sent with every validation request; buildResult separately checks the product and version in
    * the returned license text.
    */
   private static final String PRODUCT_ID = "SOLRIREL";
   private static final String PRODUCT_VERSION = "4.0";

   /**
    * Receives each status from run and from validateLicense, which skips it for silent failures.
    */
   private Consumer<LicenseStatus> resultCallback;
   private String licenseServerUrl;
   /**
    * Filled only from a valid license with a verified signature, and cleared at the start of every
    * buildResult, so a failed check leaves it empty.
    */
   private Set<LicenseFeature> allowedFeatures = new HashSet<>();

   public NoLicenseProvider(Consumer<LicenseStatus> resultCallback) {
      this.resultCallback = resultCallback;
   }

   @Override
   public LicenseStatus checkLicense(boolean silent) {
      return validateLicense(silent);
   }

   @Override
   public boolean isFloatingEnabled() {
      return true;
   }

   @Override
   public OperationResult release() {
      releaseFloatingLicense();
      // Reports success even when nothing was held, since releaseFloatingLicense does nothing
      // without a license.
      return new OperationResult(true, null);
   }

   @Override
   public void onServerError(String errorMessage) {
      // Runs a non-silent check, so the callback always receives the new status; the error text is
      // not passed on.
      validateLicense(false);
   }

   private LicenseStatus validateLicense(boolean silent) {
      // A configured server key takes precedence over the server stored in the license settings.
      if (ConfigKey.LICENSE_SERVER.isSet()) {
         licenseServerUrl = ConfigKey.LICENSE_SERVER.getValue();
      } else {
         licenseServerUrl = LicenseManager2.getInstance().getSettings().getLicenseServer();
      }
      // Any license held from an earlier check is given back before a new one is requested.
      releaseFloatingLicense();
      LicenseStatus result = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey,
            PRODUCT_ID, null, PRODUCT_VERSION, licenseServerUrl, this));
      // Example: a silent check with the server unreachable returns an invalid status without
      // calling the callback, while a non-silent one reports it.
      if (result.isValid() || !silent) {
         resultCallback.accept(result);
      }
      return result;
   }

   @Override
   public void close() {
      releaseFloatingLicense();
   }

   @Override
   public boolean isFeatureAllowed(LicenseFeature name) {
      // May end the process before answering, through exitIfBlocked.
      exitIfBlocked();
      return allowedFeatures.contains(name);
   }

   private void exitIfBlocked() {
      try {
         // If the current features include any of these four, the application exits with status 0,
         // with any Platform.exit failure reported first.
         if (List.of(
               LicenseFeature.MUDKKA,
               LicenseFeature.LMADSD,
               LicenseFeature.DAKMM,
               LicenseFeature.KLUDS).stream().anyMatch(allowedFeatures::contains)) {
            try {
               Platform.exit();
            } catch (Throwable ex) {
               ErrorReporter.report(ex);
            } finally {
               System.exit(0);

            }
         }
      } catch (LicenseException ex) {
         //pass
      }
   }

   @Override
   public void onFeatureUnavailable(LicenseFeature name) {
   }

   @Override
   public String requestUnsupported(String customFeatureName) {
      // Throws for every input; custom feature requests are not supported by this provider.
      throw new LicenseArgumentException();
   }

   @Override
   public void registerUnsupported(String featureList, String paramKey) throws LicenseCheckException {
      throw new LicenseArgumentException();
   }

   private void releaseFloatingLicense() {
      License license = getLicense();
      // getLicense yields null before any validation, so release is skipped then.
      if (license != null) {
         license.releaseFloatingLicense();
      }
   }

   public void run() {
      // Reports the held license's status every time, whether it is valid or not.
      resultCallback.accept(buildResult(getLicense()));
   }

   private LicenseStatus buildResult(License license) {
      allowedFeatures.clear();
      // No license object at all is reported as a misconfigured server, with neither the offline
      // nor the trial-used flag set.
      if (license == null) {
         return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
      }
      ValidationStatus status = license.getValidationStatus();
      // The offline flag is set only for LICENSE_EXPIRED, and trialUsed comes from
      // isBlockingStatus; e.g. FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable
      // message with trialUsed true.
      if (status != ValidationStatus.LICENSE_VALID) {
         return buildErrorResult(messageFor(status),
               status == ValidationStatus.LICENSE_EXPIRED, isBlockingStatus(status));
      }
      LicenseText licenseText = license.getLicenseText();
      if (licenseText == null) {
         // The status is LICENSE_VALID here, so messageFor returns null and the result carries no
         // message, with trialUsed true.
         return buildErrorResult(messageFor(status), false, true);
      }
      String product = licenseText.getLicenseValidProductID();
      String version = licenseText.getLicenseValidProductVersion();
      // Only product SOLRIREL with version 3.0 or 4.0 passes; any other product or version falls
      // through to "not set up correctly".
      if ("SOLRIREL".equals(product) && Set.of("3.0", "4.0").contains(version)) {
         // Version 3.0 is rejected with an upgrade message, so only 4.0 goes on to signature
         // checking.
         if ("3.0".equals(version)) {
            return buildErrorResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);

         }
         //validate signature:
         String registeredTo = licenseText.getUserRegisteredTo();

         String signatureKey = "SIGNATURE";
         String signature = licenseText.getCustomSignedFeature(signatureKey);
         boolean verified = false;
         // A missing or blank signature leaves verified false and the license is refused.
         if (StringUtils.isNotBlank(signature)) {
            // The signature must match these six license-text fields in this order: e-mail,
            // registered name, country, validity period, quantity and hardware ID.
            byte[] licenseInfoBytes = new LicenseInfo(
                  licenseText.getUserEMail(),
                  registeredTo,
                  licenseText.getUserCountry(),
                  licenseText.getLicenseValidityPeriod(),
                  licenseText.getLicenseQuantity(),
                  licenseText.getLicenseHardwareID()).toBytes();
            verified = LicenseSignatureVerifier.verifySignature(licenseInfoBytes, signature);
         }
         if (!verified) {
            return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
         }

         String featureKey = "FEATURES";
         String features = licenseText.getCustomSignedFeature(featureKey);
         if (StringUtils.isNotBlank(features)) {
            // The list is split on '|', e.g. "A|B" gives two names; names for which fromName
            // yields null are dropped.
            Arrays.stream(features.split("\\|"))
                  .map(LicenseFeature::fromName)
                  .filter(Objects::nonNull)
                  .forEach(allowedFeatures::add);
         }

         // The company field holds the license ID as text, last-checked holds the license expiry
         // date and expires-at holds the maintenance expiry date.
         return new DefaultLicenseStatus.Builder()
               .withSuspended(true)
               .withKey(Translation.LicenseDialog_floating_license.translation())
               .withActive(true)
               .withCompany("" + licenseText.getLicenseID())
               .withName(registeredTo)
               .withLastChecked(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
               .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
               .build();
      }
      // Reached when the product is not the expected one or the version is outside 3.0 and 4.0.
      return buildErrorResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
   }

   /**
    * Every error result is inactive and suspended; offline and trialUsed are passed in by the
    * caller.
    */
   private LicenseStatus buildErrorResult(LocalizedMessage message, boolean offline, boolean trialUsed) {
      return new DefaultLicenseStatus.Builder()
            .withActive(false)
            .withOffline(offline)
            .withPlan(message)
            .withSuspended(true)
            .withTrialUsed(trialUsed)
            .withKey(Translation.LicenseDialog_floating_license.translation())
            .build();
   }

   /**
    * Several statuses share a message, such as both all-in-use cases or both blocking cases;
    * LICENSE_VALID yields null and any unlisted status gets the unknown-error message.
    */
   private LocalizedMessage messageFor(ValidationStatus validationStatus) {
      switch (validationStatus) {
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
         case LICENSE_VALID:
            return null;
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
    * True for the four slot, usage-limit and server-availability statuses; buildResult uses it as
    * the trialUsed flag.
    */
   private boolean isBlockingStatus(ValidationStatus validationStatus) {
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
