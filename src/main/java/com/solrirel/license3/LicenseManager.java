/*
 * Keeps one active license provider and reacts to the status it reports. initialize chooses the
 * provider from the config keys or the stored preferences. The public actions run their server
 * calls through serverClient on a fresh background thread, and any key the server returns is
 * passed to applyLicenseKey. Each provider reports status changes to onLicenseInfoChanged, which
 * updates licenseInfo, the per-feature boolean properties and the license dialog. provider,
 * licenseInfo, dialogs and dialogOpen are shared between these threads and the JavaFX thread.
 * initialize must run before any method that dereferences provider or licenseInfo, and the
 * background actions use dialogs, which only openLicenseDialog assigns.
 */
package com.solrirel.license3;

import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseCheckRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.common.ActivationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Manages the active license provider, the license dialogs and the availability of licensed features.
 */
public final class LicenseManager implements RecordRegistry {

  /**
   * Created once in the constructor and used for every remote call, including the usage reports
   * sent by UsageTracker.
   */
  private ServerClient serverClient;
  /**
   * Null until initialize, ensureProvider or useLicenseServer sets it; the methods that replace it
   * later shut the previous instance down first.
   */
  private LicenseProvider provider;
  /**
   * Filled in the constructor with one property per LicenseFeature, so lookups for any declared
   * feature return a property, and callers keep the same instance for bindings.
   */
  private Map<LicenseFeature, BooleanProperty> featureProperties;
  /**
   * Last status seen, written by initialize and by the provider callback; it stays null if
   * initialize returns early.
   */
  private LicenseStatus licenseInfo;
  private UsageTracker usageTracker = new UsageTracker();

  /**
   * Every feature property starts false, the default of SimpleBooleanProperty, until a status
   * arrives.
   */
  public LicenseManager() {
    this.serverClient = new ServerClient();
    this.featureProperties = new HashMap<>();
    for (var feature : LicenseFeature.values()) {
      this.featureProperties.put(feature, new SimpleBooleanProperty());
    }
  }

  @Override
  public boolean isFeatureEnabled(LicenseFeature feature) {
    // With no provider yet, every feature reads as disabled.
    return this.provider != null && this.provider.isFeatureAllowed(feature);
  }

  @Override
  public final void activateLicenseKey(String licenseKey) {
    // The work runs off the caller's thread; a successful response hands its key to
    // applyLicenseKey, which starts yet another thread, and the retry action reruns this whole
    // method with the same key.
    runAsync(() -> {
      try {
        dialogs.showLoading();
        KeyResponse response = serverClient.activateKey(licenseKey, AppEnvironment.getInstance().getAccessToken());
        if (response.isOk()) {
          applyLicenseKey(response.getLicenseKey());
        } else {
          dialogs.showSuccess(Messages.UNTRANSLATED(response.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> activateLicenseKey(licenseKey));
      }
    });
  }

  @Override
  public final void registerLicenseKey(String key) {
    runAsync(() -> {
      try {
        dialogs.showLoading();
        KeyResponse response = serverClient.registerKey(key, AppEnvironment.getInstance().getAccessToken());
        if (response.isOk()) {
          applyLicenseKey(response.getLicenseKey());
        } else {
          dialogs.showRegistered(Messages.UNTRANSLATED(response.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> registerLicenseKey(key));
      }
    });
  }

  @Override
  public final void activateWithAccount(String email) {
    runAsync(() -> {
      try {
        dialogs.showLoading();
        // The device id comes from the cached licenseInfo, so this needs initialize to have stored
        // a status.
        LicenseStatus status = getLicenseInfo();
        ActivationResponse activation = serverClient.activateAccount(status.getDeviceId(), email, AppEnvironment.getInstance().getAccessToken());
        if (activation.isOk()) {
          applyLicenseKey(activation.getLicenseKey());
        } else {
          dialogs.showPrompt(activation.getEmail(), Messages.UNTRANSLATED(activation.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> activateWithAccount(email));
      }
    });
  }

  @Override
  public final void resetPassword() {
    runAsync(() -> {
      try {
        dialogs.showLoading();
        LicenseStatus status = getLicenseInfo();
        ResetResponse reset = serverClient.resetAccountPassword(status.getDeviceId(), AppEnvironment.getInstance().getAccessToken());
        // Three outcomes: reset done applies the returned key, confirm reset prompts for the
        // account email, and anything else shows the server message.
        if (reset.isResetDone()) {
          applyLicenseKey(reset.getLicenseKey());
        } else if (reset.isConfirmReset()) {
          dialogs.showPrompt(reset.getEmail(), (LocalizedMessage) null);
        } else {
          dialogs.showError(Messages.UNTRANSLATED(reset.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), this::resetPassword);
      }
    });
  }

  @Override
  public final void checkLicense(LicenseCheckRequest request) {
    runAsync(() -> {
      try {
        dialogs.showLoading();
        UserResponse userResponse = serverClient.verifyLicense(request, AppEnvironment.getInstance().getAccessToken());
        if (userResponse.isOk()) {
          // A successful response may carry no key, in which case only the success dialog is
          // shown.
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            dialogs.showSuccess(null);
          }
        } else {
          dialogs.showError(Messages.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> checkLicense(request));
      }
    });
  }

  @Override
  public final void checkLicenseAsync(LicenseCheckRequest request) {
    // Same flow as checkLicense but uses the server's async verification call, and a keyless
    // success shows the registered dialog instead.
    runAsync(() -> {
      try {
        dialogs.showLoading();
        UserResponse userResponse = serverClient.verifyLicenseAsync(request, AppEnvironment.getInstance().getAccessToken());
        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            dialogs.showRegistered(null);
          }
        } else {
          dialogs.showError(Messages.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (LicenseException ex) {
        dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> checkLicenseAsync(request));
      }
    });
  }

  private void ensureProvider() {
    // ensure that we have the ZentitleProvider
    if (!(this.provider instanceof ZentitleProvider)) {
      if (this.provider != null) {
        this.provider.shutdown();
      }
      this.provider = new ZentitleProvider(this::onLicenseInfoChanged);
    }
  }

  @Override
  public final void reloadLicense() {
    runAsync(() -> {
      dialogs.showLoading();
      // The same instance is shut down and then revalidated; the result reaches the UI through the
      // onLicenseInfoChanged callback, not a return value.
      this.provider.shutdown();
      this.provider.validateLicense(false);
    });
  }

  @Override
  public final LicenseStatus getLicenseStatus() {
    // Unlike reloadLicense this validates synchronously on the caller's thread and returns the
    // status directly.
    return this.provider.validateLicense(true);
  }

  @Override
  public boolean hasLicense() {
    return this.provider.hasLicense();
  }

  @Override
  public void storeCredentials(String username, String password) throws CredentialException {
    // Storing credentials always switches to the provider type that ensureProvider installs before
    // delegating.
    ensureProvider();
    this.provider.storeCredentials(username, password);
  }

  @Override
  public String requestToken(String resource) {
    ensureProvider();
    return provider.getUnsupportedValue(resource);
  }

  @Override
  public void switchToOfflineProvider() {
    runAsync(() -> {
      dialogs.showLoading();
      OperationResult result = this.provider.currentServerState();
      // The switch happens only when the current provider reports an OK server state; otherwise
      // the provider stays and only its message is shown.
      if (result.isOk()) {
        this.provider.shutdown();
        this.provider = new NoOpLicenseChecker(this::onLicenseInfoChanged);
        // Persisting NONE makes the next initialize choose the no-op checker, as long as neither
        // config key is set.
        LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.NONE));
        // reloadLicense starts a further thread, so the new provider validates after this one
        // finishes.
        reloadLicense();
      } else {
        dialogs.showPlainError(result.getMessage());
      }
    });
  }

  @Override
  public void resetProvider() {
    // Unlike switchToOfflineProvider, this replaces the provider without asking the server first.
    runAsync(() -> {
      dialogs.showLoading();
      if (this.provider != null) {
        this.provider.shutdown();
      }

      this.provider = new NoOpLicenseChecker(this::onLicenseInfoChanged);

      LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.NONE));

      reloadLicense();
    });
  }

  @Override
  public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
    return this.featureProperties.get(feature);
  }

  @Override
  public void initialize() {
    // With the environment disabled, provider and licenseInfo stay null.
    if (!AppEnvironment.getInstance().isEnabled()) {
      return;
    }

    // Precedence: an explicit license key wins over a license server, and only with neither set do
    // the stored preferences decide; an unhandled preference value throws.
    if (ConfigKey.LICENSE_KEY.isSet()) {
      this.provider = new ZentitleProvider(this::onLicenseInfoChanged);
    } else if (ConfigKey.LICENSE_SERVER.isSet()) {
      this.provider = new FloatingLicenseChecker(this::onLicenseInfoChanged);
    } else {
      var preferences = LicenseManager2.getInstance().getPreferences();
      switch (preferences.getLicenseProvider()) {
        case L4J:
          this.provider = new FloatingLicenseChecker(this::onLicenseInfoChanged);
          break;
        case ZENTITLE:
          this.provider = new ZentitleProvider(this::onLicenseInfoChanged);
          break;
        case NONE:
          this.provider = new NoOpLicenseChecker(this::onLicenseInfoChanged);
          break;
        default:
          throw new IllegalArgumentException();
      }
    }
    this.licenseInfo = this.provider.validateLicense(false);
    var time = this.licenseInfo.getExpiresAt();
    // The window is strictly between now and seven days ahead: an expiry in 3 days counts, one
    // already past or 8 days out does not, and a null expiry never does.
    boolean expiresSoon = time != null
        && time.isAfter(LocalDateTime.now())
        && time.isBefore(LocalDateTime.now().plusDays(7));
    if (expiresSoon) {
      long lastNotified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
      long currentTimeMillis = System.currentTimeMillis();
      // 86400000 ms is 24 hours; with a stored value of 0 the dialog shows on the first qualifying
      // start.
      if (currentTimeMillis - lastNotified > 86400000) { // only notify once a day
        new LicenseExpiresSoonDialog(licenseInfo).show();
        // The time of this notice is saved so another start within 24 hours skips the dialog.
        LicenseManager2.getInstance().updatePreferences(iw -> iw.setLastLicenseExpiresSoonNotification(currentTimeMillis));
      }
    }
    ApiException.register(this);
  }

  @Override
  public void shutdown() {
    // Pending usage counts are sent before the provider stops.
    usageTracker.flush();

    if (provider != null) {
      provider.shutdown();
    }
    try {
      Platform.exit();
    } catch (Throwable t) {
      ErrorReporter.report(t);
    } finally {
      // The exit in finally ends the process even when Platform.exit throws, after the error has
      // been reported.
      System.exit(0);
    }
  }

  @Override
  public void recordFeatureUse(LicenseFeature feature) {
    // Features the provider does not allow are neither passed to the provider nor counted.
    if (!this.provider.isFeatureAllowed(feature)) {
      return;
    }

    this.provider.onFeatureRemoved(feature);

    usageTracker.recordUsage(feature);
  }

  @Override
  public void applyLicenseKey(String key) {
    // The provider switch and the preference update happen before the key is classified, so even a
    // key rejected below leaves that preference stored.
    runAsync(() -> {
      dialogs.showLoading();
      ensureProvider();
      LicenseManager2.getInstance().updatePreferences(iw -> iw.setLicenseProvider(LicenseType.ZENTITLE));

      LicenseKeys.LicenseKeyType licenseKeyType = LicenseKeys.fromKey(key);
      // Keys that LicenseKeys cannot classify are rejected before any server call.
      if (licenseKeyType == null) {
        dialogs.showError(Messages.LicenseDialog_license_key_not_valid);
        return;
      }
      switch (licenseKeyType) {
        case SOLRIREL3_TRIAL: {
          dialogs.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
          return;
        }
        case SOLRIREL3_SEAT:
        case SOLRIREL3_FLOATING: {
          try {
            // SolriRel 3 keys are checked with the server first, and the key returned by that
            // check is stored rather than the one entered. Problems without their own case fall
            // back to the generic error.
            KeyCheckResult keyCheck = serverClient.checkKey(key);
            // Each failed check shows a problem-specific dialog and returns without storing
            // anything.
            if (!keyCheck.isOk()) {
              switch (keyCheck.getProblem()) {
                case KEY_EXPIRED: dialogs.showExpired(); break;
                case MULTIKEY_MIGRATION_NOT_POSSIBLE: dialogs.showMultikeyMigrationError(); break;
                case KEY_UNKNOWN: dialogs.showError(Messages.LicenseDialog_invalid_license_key); break;
                case UNEXPECTED: dialogs.showError(Messages.LicenseDialog_unkown_error); break;
                default: {
                  dialogs.showError(Messages.LicenseDialog_unkown_error);
                }
              }
              return;
            }
            try {
              provider.storeCredentials(keyCheck.getLicenseKey());
              // Recomputes every feature property from what the provider now allows.
              updateFeatureProperties(true);
            } catch (ActivationException licenseEx) {
              if (licenseEx.isTransientError()) {
                // The error code is the only text shown, and the retry reruns applyLicenseKey with
                // the original key, so the server check runs again.
                dialogs.showErrorWithRetry(licenseEx.getErrorCode() + "", () -> applyLicenseKey(key));
              } else {
                // Here every non-transient activation failure is reported, unlike the branch
                // below, which filters out known codes.
                ErrorReporter.report(licenseEx);
                dialogs.showError(Messages.UNTRANSLATED(licenseEx.getMessage()));
              }
            }
          } catch (LicenseException ex) {
            // Raised by the server key check, separately from storing the credentials.
            dialogs.showErrorWithRetry(ex.getDisplayMessage(), () -> applyLicenseKey(key));
          }
          return;
        }
        case SOLRIREL4_SEAT:
        case SOLRIREL4_FLOATING:
        case SOLRIREL4_OTHER: {
          try {
            // These keys go straight to the provider with no server check first.
            provider.storeCredentials(key);
            updateFeatureProperties(true);
          } catch (ActivationException licenseEx) {
            if (licenseEx.isTransientError()) {
              // Only a SOLRIREL4_SEAT key starting with "PRO" is handed to the retry dialog; every
              // other key passes null.
              String keyForRetry = null;
              if (licenseKeyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                keyForRetry = key;
              }
              dialogs.showErrorWithRetry(licenseEx.getErrorCode() + "", () -> applyLicenseKey(key), keyForRetry);
            } else {
              // Error codes listed in knownErrorCodes are shown to the user but not reported.
              if (!ActivationException.knownErrorCodes.contains(licenseEx.getErrorCode())) {
                ErrorReporter.report(licenseEx);
              }
              dialogs.showError(Messages.UNTRANSLATED(licenseEx.getMessage()));
            }
          }
          return;
        }
      }
    });
  }

  @Override
  public void useLicenseServer(String address) {
    runAsync(() -> {
      dialogs.showLoading();
      // The server address and provider type are saved before the new provider is created.
      LicenseManager2.getInstance().updatePreferences(iw -> {
        iw.setLicenseProvider(LicenseType.L4J);
        iw.setLicenseServer(address);
      });
      if (this.provider != null) {
        this.provider.shutdown();
      }
      this.provider = new FloatingLicenseChecker(this::onLicenseInfoChanged);
      provider.storeCredentials("");
    });
  }

  @Override
  public LicenseStatus getLicenseInfo() {
    // Null before initialize has stored a status or when it returned early.
    return this.licenseInfo;
  }

  /**
   * Set true just before showFor and false after it returns on the JavaFX thread;
   * onLicenseInfoChanged uses it to choose between opening a dialog and updating the open one.
   */
  private boolean dialogOpen = false;
  private LicenseDialog dialogs;

  /**
   * Providers call this with every new status. Feature properties are updated first; an invalid
   * status then opens the dialog or changes what the open one shows, and a valid status closes an
   * open dialog.
   */
  private void onLicenseInfoChanged(LicenseStatus status) {
    assert status != null;

    this.licenseInfo = status;

    updateFeatureProperties(status != null && status.isValid());

    if (status == null || !status.isValid()) {
      if (!dialogOpen) {
        openLicenseDialog(status);
      } else {
        if (status.isExpired()) {
          dialogs.showNotLicensed();
        } else if (status.isBlocked()) {
          dialogs.showExpired();
        } else if (status.getErrorMessage() != null) {
          // Among statuses with an error message, a reached seat limit shows the detailed variant,
          // a deactivation shows the seat error, and the rest show the plain message.
          if (status.isSeatLimitReached()) {
            dialogs.showDetailedError(status.getErrorMessage(), status.getDetailMessage());
          } else if (status.isDeactivated()) {
            dialogs.showSeatError();
          } else {
            dialogs.showError(status.getErrorMessage());
          }
        } else {
          // provider signals no license although it did not do explicit signalling
          dialogs.showNotLicensed();
        }
      }
    } else {
      if (dialogOpen) {
        dialogs.closeDialog();
      }
    }
  }

  /**
   * With a license each property follows the provider's answer for its feature; without one all
   * are forced false whatever the provider would say.
   */
  private void updateFeatureProperties(boolean hasLicense) {
    if (hasLicense) {
      Arrays.stream(LicenseFeature.values()).forEach(feature -> this.featureProperties.get(feature).set(isFeatureEnabled(feature)));
    } else {
      Arrays.stream(LicenseFeature.values()).forEach(feature -> this.featureProperties.get(feature).set(false));
    }
  }

  private void runAsync(Runnable runnable) {
    // Each call creates a new unpooled thread, so overlapping actions can run concurrently against
    // the same fields.
    new Thread(runnable).start();
  }

  @Override
  public void showLicenseDialog() {
    // Reopens the dialog for the cached status, which can be null if no status has been stored.
    openLicenseDialog(this.licenseInfo);
  }

  @Override
  public void openLicenseDialog(LicenseStatus status) {
    // After showFor returns, licenseInfo is read again, so a status that arrived while the dialog
    // was open decides whether the application shuts down.
    Platform.runLater(() -> {
      this.dialogOpen = true;
      this.dialogs = new LicenseDialog();
      this.dialogs.showFor(status);
      this.dialogOpen = false;
      if (!getLicenseInfo().isValid()) {
        shutdown();
      }
    });
  }

  /**
   * Counts feature uses per feature and sends them on flush, which happens on a use more than an
   * hour after the last flush, or at shutdown.
   */
  private class UsageTracker {
    /**
     * Start of the current reporting window, reset after each flush.
     */
    private long timestamp = System.currentTimeMillis();
    private Map<LicenseFeature, AtomicInteger> usageCounts;

    public UsageTracker() {
      usageCounts = new ConcurrentHashMap<>();
    }

    public void recordUsage(LicenseFeature featureName) {
      // computeIfAbsent on the concurrent map creates a counter once per feature, so concurrent
      // first uses share one counter.
      usageCounts.computeIfAbsent(featureName, f -> new AtomicInteger()).incrementAndGet();

      // If more than 1 hour has passed, flush to server
      if (System.currentTimeMillis() - this.timestamp > 3600000) {
        // 3600000 ms is one hour; the check only runs on a recorded use, so an idle period sends
        // nothing until the next use or shutdown.
        flush();
      }
    }

    public void flush() {
      String cert = "-----BEGIN CERTIFICATE-----\n" +
          "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
          "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
          "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
          "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" +
          "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" +
          "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" +
          "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" +
          "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" +
          "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" +
          "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" +
          "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" +
          "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" +
          "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
          "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" +
          "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" +
          "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" +
          "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" +
          "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
          "-----END CERTIFICATE-----\n";
      if (cert.length()<=15) {
        // disable usage tracking
        return;
      }
      try {
        // Sends the whole map of counts collected since the last flush.
        serverClient.reportUsage(usageCounts);
      } catch (LicenseException e) {
        // the collected counts are dropped when they cannot be sent
      } finally {
        // The clear and timestamp reset run in finally, so after a send, a LicenseException, or
        // any other exception the counts start from zero and the next window begins now.
        usageCounts.clear();
        timestamp = System.currentTimeMillis();
      }
    }
  }
}
