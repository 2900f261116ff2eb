/*
 * Validates a floating license through the license4j library and turns the outcome into a
 * LicenseStatus, which it hands to the callback given at construction. validateLicense picks the
 * server address, releases any license held now, asks the validator for a floating license and
 * maps the returned License through buildResult. run maps the currently held license the same way.
 * buildResult empties and refills the shared enabledFeatures set, which isFeatureEnabled reads, so
 * feature answers reflect only the most recent mapping.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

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
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseUpdateException;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
import com.solrirel.license5.ErrorReporter;

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseHandler {
   /**
    * Passed unchanged as the license text to the floating validation call and not read anywhere
    * else here.
    */
   private String certificateText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
   private static final String PRODUCT_ID = "SOLRIREL";
   private static final String PRODUCT_VERSION = "4.0";
   /**
    * Receives every result from run and every result from validateLicense that passes the startup
    * filter.
    */
   private Consumer<LicenseStatus> resultCallback;
   /**
    * Server address used by the most recent validation, overwritten on each call.
    */
   private String licenseServer;
   /**
    * Features granted by the last valid license; since buildResult empties it first, any non-valid
    * result leaves it empty.
    */
   private Set<LicenseFeature> enabledFeatures = new HashSet();

   public FloatingLicenseChecker(Consumer<LicenseStatus> resultCallback) {
      this.resultCallback = resultCallback;
   }

   @Override
   public LicenseStatus checkLicense(boolean isOnStartup) {
      return this.validateLicense(isOnStartup);
   }

   @Override
   public boolean isFloating() {
      return true;
   }

   @Override
   public OperationResult getLicenseInfo() {
      // Releases the held floating license and reports success with no payload.
      this.releaseFloatingLicense();
      return new OperationResult(true, null);
   }

   @Override
   public void onServerMessage(String message) {
      // The message text is ignored; every server message starts a non-startup validation, so its
      // result reaches the callback whether valid or not.
      this.validateLicense(false);
   }

   private LicenseStatus validateLicense(boolean isOnStartup) {
      // A configured LICENSE_SERVER key takes priority over the server stored in the license
      // manager settings.
      if (ConfigKey.LICENSE_SERVER.isSet()) {
         this.licenseServer = ConfigKey.LICENSE_SERVER.getValue();
      } else {
         this.licenseServer = LicenseManager2.getInstance().getSettings().getLicenseServer();
      }

      // The held license is released before a new one is requested, so a repeated check does not
      // keep the old one.
      this.releaseFloatingLicense();
      // The product ID and version literals match those checked in buildResult, which also
      // recognizes 3.0 but only to report an upgrade message.
      LicenseStatus result = this.buildResult(LicenseValidator.validateFloatingLicenseText(this.certificateText, "SOLRIREL", null, "4.0", this.licenseServer, this));
      // On startup only a valid result is reported
      if (result.isValid() || !isOnStartup) {
         this.resultCallback.accept(result);
      }

      return result;
   }

   @Override
   public void release() {
      this.releaseFloatingLicense();
   }

   @Override
   public boolean isFeatureEnabled(LicenseFeature feature) {
      // The blocked-feature check runs on every query, so an answer is returned only when none of
      // the four listed features is enabled.
      this.exitIfBlocked();
      return this.enabledFeatures.contains(feature);
   }

   // Shuts the application down when the license grants any of these features
   private void exitIfBlocked() {
      try {
         // Example: if a license's FEATURES value yields LicenseFeature.KLUDS, buildResult adds
         // it, and the next isFeatureEnabled call ends the process.
         if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(this.enabledFeatures::contains)) {
            try {
               // Platform.exit is tried first to stop JavaFX; any error is reported, and
               // System.exit(0) in the finally block ends the JVM either way.
               Platform.exit();
            } catch (Throwable e) {
               ErrorReporter.report(e);
            } finally {
               System.exit(0);
            }
         }
      } catch (LicenseException ignored) {
      }
   }

   @Override
   public void onFeatureDisabled(LicenseFeature feature) {
   }

   @Override
   public String unsupported(String value) {
      // This handler does not support this call; it always throws LicenseArgumentException.
      throw new LicenseArgumentException();
   }

   @Override
   public void unsupportedUpdate(String first, String second) throws LicenseUpdateException {
      // Not supported either; always throws LicenseArgumentException rather than the declared
      // LicenseUpdateException.
      throw new LicenseArgumentException();
   }

   private void releaseFloatingLicense() {
      License license = this.getLicense();
      // getLicense may return null, in which case there is nothing to release.
      if (license != null) {
         license.releaseFloatingLicense();
      }
   }

   public void run() {
      // Skips the startup filter, so invalid results are delivered as well.
      this.resultCallback.accept(this.buildResult(this.getLicense()));
   }

   private LicenseStatus buildResult(License license) {
      // Emptied first so that every non-valid outcome leaves no features enabled.
      this.enabledFeatures.clear();
      if (license == null) {
         // A null license gets the server-setup message, neither expired nor temporary.
         return this.buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
      } else {
         ValidationStatus validationStatus = license.getValidationStatus();
         if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Example: FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-unavailable message
            // with expired false and temporaryFailure true, while LICENSE_EXPIRED gives expired
            // true and temporaryFailure false.
            return this.buildMessageResult(
               this.statusMessage(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, this.isTemporaryFailure(validationStatus)
            );
         } else {
            LicenseText licenseText = license.getLicenseText();
            if (licenseText == null) {
               // A valid status without license text counts as a temporary failure; statusMessage
               // returns null for LICENSE_VALID, so the message is null.
               return this.buildMessageResult(this.statusMessage(validationStatus), false, true);
            } else {
               String productId = licenseText.getLicenseValidProductID();
               String productVersion = licenseText.getLicenseValidProductVersion();
               // Only versions 3.0 and 4.0 of the expected product ID are accepted; anything else
               // falls to the server-setup message.
               if ("SOLRIREL".equals(productId) && Set.of("3.0", "4.0").contains(productVersion)) {
                  if ("3.0".equals(productVersion)) {
                     // A 3.0 license is recognized but grants no features and only asks for a
                     // server upgrade.
                     return this.buildMessageResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
                  } else {
                     String userName = licenseText.getUserRegisteredTo();
                     String signature = licenseText.getCustomSignedFeature("SIGNATURE");
                     boolean validSignature = false;
                     // A blank or missing SIGNATURE leaves validSignature false, so the license is
                     // rejected.
                     if (StringUtils.isNotBlank(signature)) {
                        // The signature is checked over the email, name, country, validity period,
                        // quantity and hardware ID as serialized by LicenseInfo.toBytes, so a
                        // license whose fields differ from the signed ones fails.
                        validSignature = LicenseSignatureVerifier.verifySignature(
                           new LicenseInfo(
                              licenseText.getUserEMail(),
                              userName,
                              licenseText.getUserCountry(),
                              licenseText.getLicenseValidityPeriod(),
                              licenseText.getLicenseQuantity(),
                              licenseText.getLicenseHardwareID()
                           )
                              .toBytes(),
                           signature
                        );
                     }

                     if (!validSignature) {
                        return this.buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
                     } else {
                        String features = licenseText.getCustomSignedFeature("FEATURES");
                        if (StringUtils.isNotBlank(features)) {
                           // FEATURES is a pipe-separated list, and names that fromName maps to
                           // null are dropped; for example "A|B|X" with X unknown adds only the
                           // features for A and B.
                           Arrays.stream(features.split("\\|"))
                              .map(LicenseFeature::fromName)
                              .filter(Objects::nonNull)
                              .forEach(this.enabledFeatures::add);
                        }

                        // Expiry and maintenance dates are converted from Date to LocalDateTime in
                        // the system time zone; both are taken to be non-null.
                        return new DefaultLicenseStatus.Builder()
                           .floating(true)
                           .licenseType(Translation.LicenseDialog_floating_license.translation())
                           .valid(true)
                           .licenseId("" + licenseText.getLicenseID())
                           .registeredTo(userName)
                           .expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                           .maintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                           .build();
                     }
                  }
               } else {
                  return this.buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
               }
            }
         }
      }
   }

   /**
    * Every non-valid result is built here, marked floating and not valid, with the message and
    * flags supplied by the caller.
    */
   private LicenseStatus buildMessageResult(LocalizedMessage message, boolean licenseExpired, boolean temporaryFailure) {
      return new DefaultLicenseStatus.Builder()
         .valid(false)
         .expired(licenseExpired)
         .message(message)
         .floating(true)
         .temporaryFailure(temporaryFailure)
         .licenseType(Translation.LicenseDialog_floating_license.translation())
         .build();
   }

   private LocalizedMessage statusMessage(ValidationStatus validationStatus) {
      // Maps each validator status to a user-facing message; statuses not listed fall to the
      // unknown-error message.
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
         // Only seat-exhaustion, use-limit and server-unavailable statuses are flagged as
         // temporary failures.
         case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> true;
         case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
         default -> false;
      };
   }
}
