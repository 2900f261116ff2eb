/*
 * Coordinates licensing for the application: initialize picks a license provider (the listener)
 * from config keys or stored preferences, loads the current license, may show an expires-soon
 * notice, and then registers itself with LicenseAccess. The request, activation and reset methods
 * each run on a fresh background thread, ask the server model for a result, and either hand a
 * returned key to activateKey or report the outcome through the license dialog. Their retry
 * actions call the same method again. Providers push changes back through onLicenseChanged, which
 * stores the status, refreshes the per-feature boolean properties and opens or updates the dialog.
 * Use of enabled features is counted and reported to the model.
 */
package com.solrirel.integrity10;

import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.core.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.core.LicenseKeys;
import com.solrirel.core.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.errors.ErrorReporter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;

/**
 *
 * Manages the active license provider, the license dialog and the feature properties.
 *
 */
public final class LicenseManager implements RecordRegistry {

  /**
   * Client for the license server calls; every request, check and usage report in this class goes
   * through it.
   */
  private StructuralModel model = new StructuralModel();
  
  /**
   * Current provider, null until initialize, ensureListener, useConfigOnly or useFloatingServer
   * assigns it; isLicensed, fetchLicense, refreshLicense and useFeature dereference it without a
   * null check, so one of those must have run first.
   */
  private LicenseCheckListener listener;
 
  /**
   * Filled once in the constructor and never replaced, so properties handed out by featureProperty
   * stay the same objects and bindings to them keep receiving updates.
   */
  private Map<LicenseFeature, javafx.beans.property.BooleanProperty> featureProperties; 
  
  /**
   * Set by initialize and by every onLicenseChanged callback; null before either has run.
   */
  private LicenseStatus currentLicense;

  private UsageTracker usageTracker = new UsageTracker();
  
  /**
   * Creates a new instance.
   */
  public LicenseManager() { 
    // A property exists for every LicenseFeature constant from construction on, all starting
    // false, so featureProperty and updateFeatures never see a missing entry.
    featureProperties = new HashMap<>();
    for (LicenseFeature key:LicenseFeature.values()) {
      featureProperties.put(key, new javafx.beans.property.SimpleBooleanProperty());
    }
  }
  
  @Override
  public boolean isFeatureEnabled(LicenseFeature feature) {
    // Returns false instead of throwing while no provider has been chosen yet.
    return (listener != null)&&listener.isFeatureEnabled(feature);
  }

  @Override
  public final void requestLicenseKey(String email) {
    // The work runs off the calling thread; on ApiException the retry action calls this public
    // method again, which starts another thread rather than reusing this one.
    runInBackground(()->{
      try {
        dialog.prepare();
        LicenseResponse response=model.requestLicenseKey(email, AppEnvironment.getInstance().getDeviceId());
        // A returned key goes through activateKey, which always switches to the Zentitle provider
        // and stores that choice.
        if (response.isOk()) activateKey(response.getLicenseKey());
        else dialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(),()->requestLicenseKey(email));
      }
    });
  }

  @Override
  public final void requestLicenseKeyByOrder(String orderId) {
    runInBackground(()->{
      try {
        dialog.prepare();
        LicenseResponse response=model.requestLicenseKeyByOrder(orderId, AppEnvironment.getInstance().getDeviceId());
        if (response.isOk()) activateKey(response.getLicenseKey());
        else dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(),()->requestLicenseKeyByOrder(orderId));
      }
    });
  }

  @Override
  public final void activateLicense(String key) {
    runInBackground(()->{
      try {
        dialog.prepare();
        LicenseStatus status=getCurrentLicense();
        // Sends the key of the current license together with the new one, so currentLicense must
        // already be set, otherwise getLicenseKey is called on null.
        ActivationResponse activation=model.activateLicense(status.getLicenseKey(),key, AppEnvironment.getInstance().getDeviceId());
        if (activation.isOk()) activateKey(activation.getLicenseKey());
        else dialog.showEmailMessage(activation.getEmail(),Translation.UNTRANSLATED(activation.getMessage()));
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(),()->activateLicense(key));
      }
    });
  }

  @Override
  public final void resetLicense() {
    runInBackground(()->{
      try {
        dialog.prepare();
        LicenseStatus status=getCurrentLicense();
        ResetResponse reset=model.resetLicense(status.getLicenseKey(), AppEnvironment.getInstance().getDeviceId());
        // Three outcomes: reset done activates the returned key, a required confirmation shows the
        // email dialog without a message, anything else is shown as an error.
        if (reset.isResetDone()) activateKey(reset.getLicenseKey());
        else if (reset.isConfirmReset()) {
          dialog.showEmailMessage(reset.getEmail(), (LocalizedMessage)null);
        }else {
          dialog.showError(Translation.UNTRANSLATED(reset.getMessage()));
        }
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(),()->resetLicense());
      }
    });
  }

  
  
  @Override
  public final void requestLicense(UserRequest request) {
    runInBackground(()->{
      try {
        dialog.prepare();
        UserResponse userResponse=model.requestLicense(request, AppEnvironment.getInstance().getDeviceId());
        if (userResponse.isOk()) {
          // A successful response may carry no key; then the message dialog is shown with null
          // instead of activating anything.
          if (userResponse.getLicenseKey()!=null) activateKey(userResponse.getLicenseKey());
          else dialog.showMessage(null);
        }
        else dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(), ()->requestLicense(request));
      }
    });
  }
  
  @Override
  public final void requestLicenseSilently(UserRequest request) {
    runInBackground(()->{
      try {
        dialog.prepare();
        // Same flow as requestLicense, but through the silent model call, and a successful
        // response without a key shows the info dialog.
        UserResponse userResponse=model.requestLicenseSilently(request, AppEnvironment.getInstance().getDeviceId());
        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey()!=null) activateKey(userResponse.getLicenseKey());
          else dialog.showInfo(null);
        }
        else dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
      }catch(ApiException e) {
        dialog.showRetry(e.getRetryMessage(), ()->requestLicenseSilently(request));
      }
    });
  }
  
  /**
   * Assure that the correct type of listener is setup. 
   */
  private void ensureListener() {
    // Keeps an existing Zentitle provider; any other provider is stopped before being replaced so
    // that it no longer reports changes alongside the new one.
    if (!(listener instanceof ZentitleProvider)) {
      if (listener!=null) listener.stop();
      listener=new ZentitleProvider(this::onLicenseChanged);
    }
  }
  
  @Override
  public final void refreshLicense() {
   runInBackground(()->{
     dialog.prepare();
     // The provider is stopped before fetching again; the result of getLicense is not used here.
     listener.stop();
     listener.getLicense(false);
   });
  }

  @Override
  public final LicenseStatus fetchLicense() {
    // Runs on the caller's thread and passes true, whereas refreshLicense and initialize pass
    // false.
    return listener.getLicense(true);
  }

  @Override
  public boolean isLicensed() {
    return listener.isLicensed();
  }
  
  @Override
  public void activate(String licenseServer, String privateKey) throws ActivationException {
    // Activation always forces a Zentitle provider, replacing a floating or config provider first.
    ensureListener();
    listener.activate(licenseServer,privateKey);
  }

  @Override
  public String resolveKey(String config) {
    ensureListener();
    return listener.resolveKey(config);
  }
  
  @Override
  public void switchToConfig() {
    runInBackground(()->{
      dialog.prepare();
      // The current provider must verify successfully before it is left; on failure nothing is
      // switched and only the message is shown.
      OperationResult result=listener.verify();
      if (result.isOk()) {
        listener.stop();
        listener=new Config(this::onLicenseChanged);
        // Storing NONE makes a later initialize choose Config, unless a LICENSE_KEY or
        // LICENSE_SERVER config key takes precedence.
        LicenseManager2.getInstance().update(prefs->prefs.setLicenseProvider(LicenseType.NONE));
        refreshLicense();
      }else {
        dialog.showFailure(result.getMessage());
      }
    });
  }
  
  @Override
  public void useConfigOnly() {
    runInBackground(()->{
      dialog.prepare();
      // Same switch as switchToConfig, but without verifying the old provider first.
      if (listener!=null) listener.stop();
      listener=new Config(this::onLicenseChanged);
      LicenseManager2.getInstance().update(prefs->prefs.setLicenseProvider(LicenseType.NONE));
      refreshLicense();
    });
  }
  
  @Override
  public final BooleanProperty featureProperty(LicenseFeature feature) {
    return featureProperties.get(feature);
  }

  /**
   * Sets up the license provider, loads the current license and
   * notifies the user once a day when the license expires within a week.
   */
  @Override
  public void initialize() {
    // With the environment disabled nothing is set up: listener and currentLicense stay null and
    // the manager is not registered.
    if (!AppEnvironment.getInstance().isEnabled())  return; 
    
    // Precedence: a configured LICENSE_KEY wins over LICENSE_SERVER, and only when neither is set
    // does the stored provider preference decide.
    if(ConfigKey.LICENSE_KEY.isSet()) {
      listener=new ZentitleProvider(this::onLicenseChanged);
    }else if (ConfigKey.LICENSE_SERVER.isSet()) {
      listener=new FloatingLicenseHandler(this::onLicenseChanged);
    }else {
      LicensePreferences prefs=LicenseManager2.getInstance().getPreferences();
      switch (prefs.getLicenseProvider()) {
        case L4J: listener=new FloatingLicenseHandler(this::onLicenseChanged); break;
        case ZENTITLE: listener=new ZentitleProvider(this::onLicenseChanged); break;
        case NONE: listener=new Config(this::onLicenseChanged); break;
        
        // A provider type other than L4J, ZENTITLE or NONE aborts initialization.
        default: throw new IllegalArgumentException();
      }
    }
    
    currentLicense=listener.getLicense(false);
     
    LocalDateTime time=currentLicense.getExpiryDate();
    // The notice applies only to a license expiring strictly within the next seven days; one
    // expiring in three days qualifies, one that expired yesterday or expires in ten days does
    // not.
    if (time!=null&&time.isAfter(LocalDateTime.now())&&time.isBefore(LocalDateTime.now().plusDays(7))) {
      // show expires soon dialog
      long lastNotification=LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
      long systemTime=System.currentTimeMillis();
      // 24*3600*1000 is 86,400,000 ms, a full day. If the last notice was stored at 09:00 and the
      // app starts again at 08:00 the next day, 23 hours have passed and no dialog is shown.
      if (systemTime-lastNotification>(24*3600*1000)) {
        new LicenseExpiresSoonDialog(currentLicense).show();
        LicenseManager2.getInstance().update(prefs->prefs.setLastLicenseExpiresSoonNotification(systemTime));
      }
    }
    // Registration happens last, so it only occurs once a provider is set and the license has been
    // loaded.
    LicenseAccess.register(this);
  }
  
  @Override
  public void shutdown() {
    // Pending counts are reported before the provider is stopped.
    usageTracker.flush();
    if (listener!=null) listener.stop();
    try {
      // A failure of Platform.exit is only reported; the finally block ends the JVM with status 0
      // either way, so this method never returns normally.
      javafx.application.Platform.exit();
    }catch (Throwable ignored) {
      ErrorReporter.report(ignored);
    }finally {
      System.exit(0);
    }
  }

  @Override
  public void useFeature(LicenseFeature feature) {
    // Features the provider reports as disabled are neither forwarded to it nor counted.
    if (!listener.isFeatureEnabled(feature)) return;
    listener.useFeature(feature);
    usageTracker.recordUsage(feature);
  }

  @Override
  public void activateKey(final String licenseKey) {
    runInBackground(()->{
      dialog.prepare();
      // NOTE: activateKey will always lead to a Zentitle license!
      ensureListener();
      // The Zentitle preference is stored before the key is parsed, so an invalid or rejected key
      // still leaves Zentitle as the stored provider.
      LicenseManager2.getInstance().update(prefs->prefs.setLicenseProvider(LicenseType.ZENTITLE));
      
      // Null means the key matches no known format.
      LicenseKeyType keyType=LicenseKeys.parse(licenseKey);
      if (keyType==null) {
        dialog.showError(Translation.LicenseDialog_license_key_not_valid);
        return;
      }
      switch (keyType) {
        // Trial keys of this type are rejected outright, without contacting the server.
        case SOLRIREL3_TRIAL:
          dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
          return;
          
        case SOLRIREL3_SEAT:
        case SOLRIREL3_FLOATING:
          KeyCheckResult response;
          try {
            // Older keys are checked by the server first, and on success the key from the
            // response, not the entered one, is applied.
            response=model.checkKey(licenseKey);
            if (!response.isOk()) {
              // Expiry and failed migration have their own dialogs; unknown keys get the
              // invalid-key message, and every other problem gets the unknown-error message.
              switch (response.getProblem()) {
                case KEY_EXPIRED: dialog.showExpired();break;
                case MULTIKEY_MIGRATION_NOT_POSSIBLE: dialog.showMigrationError(); break;
                case KEY_UNKNOWN: dialog.showError(Translation.LicenseDialog_invalid_license_key); break;
                case UNEXPECTED: dialog.showError(Translation.LicenseDialog_unkown_error); break;
                default: dialog.showError(Translation.LicenseDialog_unkown_error); break;
              }
              return;
            }
          } catch (ApiException e1) {
            dialog.showRetry(e1.getRetryMessage(),()->activateKey(licenseKey));
            return;
          }
          try {
            listener.applyKey(response.getLicenseKey());
            // Recomputes every feature property from the provider now that a key has been applied.
            updateFeatures(true);
          }catch(LicenseException wzt) {
            if (wzt.isTransientError()) {
              // Transient errors offer a retry labelled with the error code; all other errors are
              // reported and their message shown.
              dialog.showRetry(""+wzt.getErrorCode(), ()->activateKey(licenseKey));
            }else {
              ErrorReporter.report(wzt);
              dialog.showError(Translation.UNTRANSLATED(wzt.getMessage()));
            }
          }
          break;
          
        case SOLRIREL4_SEAT:
        case SOLRIREL4_FLOATING:
        case SOLRIREL4_OTHER:
          try {
            listener.applyKey(licenseKey);
            updateFeatures(true);
          }catch(LicenseException wzt) {
            if (wzt.isTransientError()) {
              String proKey=null;
              // PRO seat keys are passed on to the retry dialog
              if ((keyType==LicenseKeyType.SOLRIREL4_SEAT)&&(licenseKey.startsWith("PRO"))) proKey=licenseKey;
              dialog.showRetry(""+wzt.getErrorCode(), ()->activateKey(licenseKey),proKey);
            }else {
              // Known error codes are still shown to the user but are not sent to ErrorReporter.
              if (!LicenseException.knownErrorCodes.contains(wzt.getErrorCode())) {
                ErrorReporter.report(wzt);
              }
              dialog.showError(Translation.UNTRANSLATED(wzt.getMessage()));
            }
          }
          break;
          
        // Any other key type falls through without a message.
        default:
      }
    });
  }
  
  @Override
  public void useFloatingServer(final String licenseServer) {
    runInBackground(()->{
      dialog.prepare();
      // Stores the floating provider and its server together, so a later initialize chooses
      // FloatingLicenseHandler unless a config key takes precedence.
      LicenseManager2.getInstance().update(prefs->{
        prefs.setLicenseProvider(LicenseType.L4J);
        prefs.setLicenseServer(licenseServer);
      });
      if (listener!=null) listener.stop();
      listener=new FloatingLicenseHandler(this::onLicenseChanged);
      listener.applyKey("");
    });
  }

  @Override
  public LicenseStatus getCurrentLicense() {
    return currentLicense;
  }
  
  /**
   * Set only inside the FX task of openDialog and true just while showStatus runs;
   * onLicenseChanged reads it to choose between updating an open dialog and opening a new one.
   */
  private boolean dialogOpen=false;
  
  private LicenseDialog dialog;
  
  /**
   * Callback given to every provider this class creates; it runs on whatever thread the provider
   * reports from.
   */
  private void onLicenseChanged(LicenseStatus status) {
    assert status!=null;
    // update the license status
    currentLicense=status;
    // update the feature properties listeners
    updateFeatures(status!=null&&status.isValid());
    // update the license dialog if necessary
    if ((status!=null)&&(status.isValid())) {
      // refresh license dialog if open
      if (dialogOpen) dialog.refreshActive();
    }else {
      // For an invalid status, a closed dialog is opened with it; an open dialog is told why,
      // checked in this order: revoked, expired, error message, then unknown.
      if (!dialogOpen) {
        // if dialog is not open, open it
        openDialog(status);
      }else {
        // if dialog is open
        if (status.isRevoked()) dialog.showUnknownError();
        else if (status.isExpired()) dialog.showExpired();
        else if (status.getErrorMessage()!=null) {
          // An error message with a retry action offers retry first; otherwise a network error
          // gets its own dialog before falling back to the plain error text.
          if (status.hasRetry()) dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
          else if (status.isNetworkError()) dialog.showNetworkError();
          else dialog.showError(status.getErrorMessage());
        }else
          dialog.showUnknownError();
      }
    }
  }
  
  private void updateFeatures(boolean activeLicense) {
    // With an active license each property mirrors the provider's answer; otherwise all properties
    // are forced to false, whatever the provider reports.
    if (activeLicense) Arrays.stream(LicenseFeature.values()).forEach(f->{featureProperties.get(f).set(isFeatureEnabled(f));});
    else Arrays.stream(LicenseFeature.values()).forEach(f->{featureProperties.get(f).set(false);});
  }
  
  
  /**
   * Runs the given task on a new thread.
   */
  private void runInBackground(Runnable runnable) {
    // Every call gets its own unpooled thread, so concurrent requests are not ordered relative to
    // each other.
    new Thread(runnable).start();
  }

  @Override
  public void showDialog() {
    // Shows the stored status, which is null before initialize has run.
    openDialog(currentLicense);
  }
  
  @Override
  public void openDialog(LicenseStatus status) {
    // dialogOpen is true only while showStatus runs; once it returns, an invalid current license
    // ends the application through shutdown.
    javafx.application.Platform.runLater(() -> {
      dialogOpen = true;
      dialog = new LicenseDialog();
      dialog.showStatus(status);
      dialogOpen = false;
      // exit when the dialog was closed without a valid license
      if (!getCurrentLicense().isValid())
        shutdown();
    });
  }

  /**
   * Counts feature uses per period and hands them to the model.
   */
  private class UsageTracker{
    /**
     * Start of the current counting period, reset after every flush.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * Concurrent map and atomic counters, since useFeature can be called from several threads.
     */
    private Map<LicenseFeature, java.util.concurrent.atomic.AtomicInteger> counts = new ConcurrentHashMap<>();

    public void recordUsage(LicenseFeature feature) {
      // computeIfAbsent creates each counter once, on the first use of that feature.
      counts.computeIfAbsent(feature,f->new AtomicInteger()).incrementAndGet();
      // 3,600,000 ms is one hour; the check runs only on a recorded use, so a period started at
      // 10:00 with the next use at 11:05 is flushed then, including that use.
      if (System.currentTimeMillis() - timestamp > 3600_000l) {
        flush();
      }
    }

    public void flush() {
      // reports the collected counts and starts a new period, even if reporting fails
      if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
          .length()>15) {
        try {
          model.reportUsage(counts);
        } catch (ApiException e) {
          return;
        }finally {
          // The return in the catch block still runs this, so counts from a failed report are
          // dropped rather than kept for the next attempt.
          counts.clear();
          timestamp = System.currentTimeMillis();
        }
      }
    }
  }
}
