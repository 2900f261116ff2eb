/*
 * Checks a floating license against a license server and turns the outcome into a LicenseStatus
 * for the rest of the application. validateLicense releases any seat already held, asks
 * LicenseValidator for a new floating license, and hands the result to buildResult. buildResult
 * checks in turn the validation status, the product id and version, and a custom signature, then
 * fills the shared features set. Results go to the listener given at construction, except for a
 * failed initial check. That same features set is read by hasFeature, which first ends the process
 * if a blocked feature is present.
 */
package com.solrirel.jarintegrity2;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseArgumentException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.license.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.LicenseException;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseInfo;
import com.solrirel.BxrWYo7NPw0jSeh.license.LicenseSignatureVerifier;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler
    implements InfoProvider {
  /**
   * Key material passed unchanged to LicenseValidator as the public key for the floating-license
   * request.
   */
  private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
  /**
   * Sent with the request and also compared against the product id inside the returned license
   * text.
   */
  private static final String productId = "SOLRIREL";
  private static final String productVersion = "4.0";

  /**
   * Receives every status produced by validateLicense (except failed initial checks) and by run.
   */
  private Consumer<LicenseStatus> resultListener;

  private String licenseServer;

   /**
    * Rebuilt on each buildResult call and read by hasFeature.
    */
   private Set<LicenseFeature> features = new HashSet<>();

  public FloatingLicenseChecker(Consumer<LicenseStatus> resultListener) {
    this.resultListener = resultListener;
  }

  @Override
  public LicenseStatus checkLicense(boolean initialCheck) {
    return validateLicense(initialCheck);
  }

  @Override
  public boolean isFloatingLicense() {
    return true;
  }

  @Override
   public OperationResult releaseAndReport() {
    releaseLicense();
    return new OperationResult(true, null);
  }

  @Override
  public void onValidationError(String str) {
    // A validation error from the handler triggers a fresh non-initial validation, so the listener
    // is told the new state.
    validateLicense(false);
  }

  private LicenseStatus validateLicense(boolean initialCheck) {
    // A server set through ConfigKey takes precedence over the one stored in the license manager's
    // configuration.
    if(ConfigKey.LICENSE_SERVER.isSet()) {
    	licenseServer = ConfigKey.LICENSE_SERVER.getValue();
    } else {
      licenseServer = LicenseManager2.getInstance().getConfig().getLicenseServer();	
    }
    // Gives back the seat from any previously obtained license before asking the server for a new
    // one.
    releaseLicense();
    var result = LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion,
        licenseServer, this);
    var licenseStatus = buildResult(result);
    // On the initial check a failure is only returned to the caller; the listener hears nothing
    // until a later check.
    if (!licenseStatus.isValid() && initialCheck)
      return licenseStatus;
    resultListener.accept(licenseStatus);
    return licenseStatus;
  }

  @Override
  public void onRelease() {
    releaseLicense();
  }

   @Override
   public boolean hasFeature(LicenseFeature key) {
	   // Runs the blocked-feature check on every query, so a license whose features include a
	   // blocked one stops the process here.
	   exitIfBlocked();
	   return features.contains(key);
   }

   // Licenses carrying any of these features are not allowed to run the application.
   private void exitIfBlocked() {
       try {
           if (List.of(LicenseFeature.MUDKKA, LicenseFeature.LMADSD, LicenseFeature.DAKMM, LicenseFeature.KLUDS).stream().anyMatch(features::contains)) {
        	   try {
        		   Platform.exit();
        	   } catch (Throwable e) {
        		   ErrorReporter.reportError(e);
        	   } finally {
        		   // Called in finally so the JVM terminates even when Platform.exit throws.
        		   System.exit(0);
        	   }
           }
       } catch (LicenseException e) {
    	   
       }
   }

   @Override
   public void onFeatureChanged(LicenseFeature feature) {
   } 

   @Override
   public String resolveValue(String key) {
       // Key lookups are not supported by this checker; any call throws.
       throw new LicenseArgumentException();
   }

   @Override
   public void setValue(String key, String value) throws AccountException {
       throw new LicenseArgumentException();
   }
   
   private void releaseLicense() {
    // getLicense is null until a validation has produced a license, in which case there is nothing
    // to release.
    var license = getLicense();
    if (license != null)
      license.releaseFloatingLicense();
  }

  @Override
  public void run() {
    // Rebuilds the status from the license currently held by the handler, without contacting the
    // server again, and pushes it to the listener.
    resultListener.accept(buildResult(this.getLicense()));
  }

  private LicenseStatus buildResult(License license) {
	  // Cleared first so that features from an earlier check do not survive any of the failure
	  // returns below.
	  features.clear();
    if (license == null)
      return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    var status = license.getValidationStatus();
    if (status != ValidationStatus.LICENSE_VALID)
      return buildMessageResult(statusMessage(status), status == ValidationStatus.LICENSE_EXPIRED,
          isTemporaryFailure(status));
    LicenseText licenseText = license.getLicenseText();
    if (licenseText == null)
      return buildMessageResult(statusMessage(status), false, true);
    var licenseProductId = licenseText.getLicenseValidProductID();
    var licenseProductVersion = licenseText.getLicenseValidProductVersion();
    // A license for "3.0" passes this check and then receives the upgrade message below; one for
    // "5.0", or for another product id, fails here with the setup message.
    if (!productId.equals(licenseProductId) || !Set.of("3.0", "4.0").contains(licenseProductVersion))
      return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    if ("3.0".equals(licenseProductVersion))
      return buildMessageResult(Translation.LicenseDialog_license_server_needs_upgrade, false, false);
    var user = licenseText.getUserRegisteredTo();
    var signature = licenseText.getCustomSignedFeature("SIGNATURE");
    var ok = false;
    // A blank or absent SIGNATURE leaves ok false, so the license is rejected just as with a
    // failed verification.
    if (StringUtils.isNotBlank(signature)) {
    	// The signature covers these six license text fields, serialized through
    	// LicenseInfo.toBytes; changing the field list or order changes the bytes verified.
    	var licenseInfo = new LicenseInfo(licenseText.getUserEMail(),
        user,
        licenseText.getUserCountry(),
        licenseText.getLicenseValidityPeriod(),
        licenseText.getLicenseQuantity(),
    	licenseText.getLicenseHardwareID()
    	);
    	ok = LicenseSignatureVerifier.verifySignature(licenseInfo.toBytes(), signature);
    }
    if (!ok)
      return buildMessageResult(Translation.LicenseDialog_license_server_not_set_up_correctly, false, false);
    
    var f = licenseText.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(f)) {
       // For example "A|B|C" yields three names; any that LicenseFeature.fromName maps to null are
       // dropped rather than failing the check.
       Arrays.stream(f.split("\\|")).map(LicenseFeature::fromName).filter(Objects::nonNull).forEach(features::add);
    }
    
    return new SimpleLicenseStatus.Builder()
        .withHidden(true)
        .withAlias(Translation.LicenseDialog_floating_license.translation())
        .withEnabled(true)
        .withLicenseId(licenseText.getLicenseID() + "")
        .withUser(user)
        .withExpiresAt(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
        .withUpdatedAt(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
        .build();
  }

  private LicenseStatus buildMessageResult(LocalizedMessage message, boolean locked,
      boolean readOnly) {
    // Every failure status is disabled and hidden, with the message attached as its parent.
    return new SimpleLicenseStatus.Builder().withEnabled(false).withLocked(locked).withParent(message)
        .withHidden(true).withReadOnly(readOnly)
        .withAlias(Translation.LicenseDialog_floating_license.translation()).build();
  }

  /**
   * Maps each validator status to the message shown to the user; statuses not listed fall to the
   * unknown-error message.
   */
  private LocalizedMessage statusMessage(ValidationStatus status) {
    switch (status) {
      case LICENSE_VALID:
        return null;
      case MISMATCH_PRODUCT_ID:
      case MISMATCH_PRODUCT_VERSION:
      case MISMATCH_PRODUCT_EDITION:
        return Translation.LicenseDialog_license_was_issued_for_another_software_version;
      case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
        return Translation.LicenseDialog_license_server_is_not_available;
      case FLOATING_LICENSE_NOT_FOUND:
        return Translation.LicenseDialog_license_server_not_set_up_correctly;
      case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
        return Translation.LicenseDialog_all_slots_occupied;
      case INCORRECT_SYSTEM_TIME:
        return Translation.LicenseDialog_please_check_your_system_date_and_time;
      case FLOATING_LICENSE_CLIENT_REJECTED:
        return Translation.LicenseDialog_you_are_blocked;
      case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
        return Translation.LicenseDialog_allowed_use_time_limit_is_reached;
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
        return Translation.LicenseDialog_all_slots_occupied;
      case LICENSE_MAINTENANCE_EXPIRED:
      case LICENSE_EXPIRED:
        // Both expiry statuses get an untranslated message instead of a dialog text.
        return Translation.UNTRANSLATED("");
      case LICENSE_INVALID:
        return Translation.LicenseDialog_license_not_valid_yet;
      case MISMATCH_HARDWARE_ID:
        return Translation.LicenseDialog_license_was_issued_for_another_computer;
      case VALIDATION_REJECTED_FEATURE_DISABLED:
        return Translation.LicenseDialog_license_validation_is_disabled;
      case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
        return Translation.LicenseDialog_you_are_blocked;
      default:
        return Translation.LicenseDialog_unkown_error;
    }
  }

  /**
   * Lists the statuses caused by server availability or seat limits, which buildResult reports as
   * read-only rather than as a hard failure.
   */
  private boolean isTemporaryFailure(ValidationStatus status) {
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
