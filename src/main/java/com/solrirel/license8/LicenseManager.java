/*
 * Coordinates licensing for the application. It picks one licensing provider at startup from
 * configuration or saved preferences, and forwards key, activation, reset, registration and login
 * requests to a license server client. Outcomes show up in a license dialog and in one observable
 * boolean per licensed feature. The request methods run their server calls on new background
 * threads; on ServerException they offer a retry that calls the same method again with the same
 * argument. Providers report back through handleLicense, which stores the status, recomputes
 * feature states and closes or updates the dialog. Switching providers resets the old one first
 * and writes the chosen type to preferences so initialize restores it on the next start.
 */
package com.solrirel.license8;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.core.config.ApplicationMain2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing.InvalidPairException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.util.ErrorReporter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseManager implements RecordRegistry {

  /**
   * Used by the request methods and by the usage tracker for every server round trip made from
   * this class.
   */
  private LicenseServerClient serverClient = new LicenseServerClient();
  /**
   * The active provider. It stays null until initialize runs with licensing enabled; isSupported
   * guards against that case. When the user switches to ZentitleProvider, FloatingLicenseChecker
   * or NoOpExportSettingsFactory, the old provider is reset before being replaced.
   */
  private ExportSettingsFactory licenseProvider;
  /**
   * One property per feature, created once in the constructor and only set afterwards, so
   * listeners bound through featureProperty keep receiving updates across provider changes.
   */
  private Map<LicenseFeature, BooleanProperty> featureProperties;
  /**
   * Last known status, set by initialize from create(false) and replaced by handleLicense on each
   * provider callback.
   */
  private LicenseStatus currentLicense;

  private UsageTracker usageTracker = new UsageTracker();

  public LicenseManager() {
    this.featureProperties = new HashMap<>();
    // Filling the map for every enum value up front means featureProperty never returns null for a
    // LicenseFeature; each property starts out false.
    for (LicenseFeature feature : LicenseFeature.values()) {
      this.featureProperties.put(feature, new SimpleBooleanProperty());
    }
  }

  @Override
  public boolean isSupported(LicenseFeature feature) {
    // Answers false before a provider exists rather than failing.
    return this.licenseProvider != null && this.licenseProvider.isSupported(feature);
  }

  @Override
  public final void requestLicenseKey(String email) {
    // The server call runs on a new thread so the caller is not blocked waiting for the network.
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        // The current environment's token is sent along with the email.
        LicenseKeyResponse response = serverClient.fetchLicenseKey(email, AppEnvironment.current().getToken());
        if (response.isOk()) {
          // A returned key goes through applyLicenseKey, which starts its own thread, classifies
          // the key and installs it in the provider.
          applyLicenseKey(response.getLicenseKey());
        } else {
          licenseDialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
        }
      } catch (ServerException e) {
        // The retry action re-enters this method, so a retry starts a fresh thread and clears the
        // dialog messages again.
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> requestLicenseKey(email));
      }
    });
  }

  @Override
  public final void requestLicenseKeyByCode(String licenseKeyCode) {
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        LicenseKeyResponse response = serverClient.fetchKeyForCode(licenseKeyCode, AppEnvironment.current().getToken());
        if (response.isOk()) {
          applyLicenseKey(response.getLicenseKey());
        } else {
          // Unlike requestLicenseKey, a rejected code is shown as a notice rather than a message.
          licenseDialog.showNotice(Translation.UNTRANSLATED(response.getMessage()));
        }
      } catch (ServerException e) {
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> requestLicenseKeyByCode(licenseKeyCode));
      }
    });
  }

  @Override
  public final void activateWithCode(String code) {
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        LicenseStatus status = getCurrentLicense();
        // Activation sends the key of the current license with the code, so currentLicense has to
        // be set already by initialize or handleLicense.
        ActivationResponse activation = serverClient.activate(status.getKey(), code, AppEnvironment.current().getToken());
        if (activation.isOk()) {
          applyLicenseKey(activation.getLicenseKey());
        } else {
          // On failure the server's email and message are shown together in a prompt.
          licenseDialog.showPrompt(activation.getEmail(),
              Translation.UNTRANSLATED(activation.getMessage()));
        }
      } catch (ServerException e) {
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> activateWithCode(code));
      }
    });
  }

  @Override
  public final void resetLicense() {
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        LicenseStatus status = getCurrentLicense();
        ResetResponse resetResult = serverClient.resetKey(status.getKey(), AppEnvironment.current().getToken());
        // Three outcomes: a finished reset installs the returned key, a reset that needs
        // confirmation shows a prompt with the email and no message, and anything else is shown as
        // an error.
        if (resetResult.isResetDone()) {
          applyLicenseKey(resetResult.getLicenseKey());
        } else if (resetResult.isConfirmReset()) {
          licenseDialog.showPrompt(resetResult.getEmail(),
              (LocalizedMessage) null);
        } else {
          licenseDialog.showError(
              Translation.UNTRANSLATED(resetResult.getMessage()));
        }
      } catch (ServerException e) {
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> resetLicense());
      }
    });
  }

  @Override
  public final void registerUser(UserRequest registrationData) {
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        UserResponse userResponse = serverClient.register(registrationData, AppEnvironment.current().getToken());
        if (userResponse.isOk()) {
          // A successful registration may carry no key; then the dialog gets a null message
          // instead of a key being applied.
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            licenseDialog.showMessage(null);
          }
        } else {
          licenseDialog.showError(
              Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (ServerException e) {
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> registerUser(registrationData));
      }
    });
  }

  @Override
  public final void loginUser(UserRequest loginData) {
    runInBackground(() -> {
      try {
        licenseDialog.clearMessages();
        UserResponse userResponse = serverClient.login(loginData, AppEnvironment.current().getToken());
        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            // A successful login without a key shows a null notice instead.
            licenseDialog.showNotice(null);
          }
        } else {
          licenseDialog.showError(
              Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (ServerException e) {
        licenseDialog.showRetry(e.getRetryAfter(),
            () -> loginUser(loginData));
      }
    });
  }

  /**
   * Ensures that the ZentitleProvider is loaded so that it handles licensing.
   *
   */
  private void ensureProvider() {
    // An existing ZentitleProvider is kept untouched, so repeated calls do not reset its state;
    // any other provider is reset before it is discarded.
    if (!(licenseProvider instanceof ZentitleProvider)) {
      if (licenseProvider != null) {
        licenseProvider.reset();
      }
      licenseProvider = new ZentitleProvider(this::handleLicense);
    }
  }

  @Override
  public final void clearLicense() {
    runInBackground(() -> {
      licenseDialog.clearMessages();
      licenseProvider.reset();
      // This is the same create(false) call initialize uses, but its result is discarded here;
      // checkLicense uses create(true) and returns the status.
      licenseProvider.create(false);
    });
  }

  @Override
  public final LicenseStatus checkLicense() {
    // Runs synchronously on the caller's thread, unlike most operations in this class.
    return licenseProvider.create(true);
  }

  @Override
  public boolean isAvailable() {
    return licenseProvider.isAvailable();
  }

  @Override
  public void rejectPair(String name, String value)
      throws InvalidPairException {
    // Both pair rejection and path resolution switch to ZentitleProvider first, so calling either
    // while another provider is active replaces that provider.
    ensureProvider();
    licenseProvider.rejectPair(name, value);
  }

  @Override
  public String resolvePath(String name) {
    ensureProvider();
    return licenseProvider.resolvePath(name);
  }

  @Override
  public void disableProvider() {
    runInBackground(() -> {
      licenseDialog.clearMessages();
      OperationResult defaultResult = licenseProvider.getDefaultResult();
      // Only if the current provider's default result is ok is it replaced by the no-op provider
      // and the preference set to NONE; otherwise its message is shown and nothing changes.
      if (defaultResult.isOk()) {
        licenseProvider.reset();
        licenseProvider = new NoOpExportSettingsFactory(this::handleLicense);
        ApplicationMain2.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.NONE));
        // clearLicense starts another background thread, which resets the new no-op provider and
        // creates its license again.
        clearLicense();
      } else {
        licenseDialog.showOperationError(defaultResult.getMessage());
      }
    });
  }

  @Override
  public void resetProvider() {
    runInBackground(() -> {
      licenseDialog.clearMessages();
      // Unlike disableProvider, this switches away without consulting the current provider; the
      // null check covers a manager that was never initialized.
      if (licenseProvider != null) {
        licenseProvider.reset();
      }
      licenseProvider = new NoOpExportSettingsFactory(this::handleLicense);
      ApplicationMain2.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.NONE));
      clearLicense();
    });
  }

  @Override
  public final BooleanProperty featureProperty(LicenseFeature feature) {
    // Returns the same instance on every call, so binding to it once is enough.
    return this.featureProperties.get(feature);
  }

  @Override
  public void initialize() {
    // If licensing is disabled, do nothing
    if (!AppEnvironment.current().isLicensingEnabled()) {
      return;
    }

    // Precedence: a license key in configuration wins, then a configured license server, and only
    // then the provider stored in preferences.
    if (ConfigKey.LICENSE_KEY.isSet()) {
      licenseProvider = new ZentitleProvider(this::handleLicense);
    } else if (ConfigKey.LICENSE_SERVER.isSet()) {
      licenseProvider = new FloatingLicenseChecker(this::handleLicense);
    } else {
      LicensePreferences prefs = ApplicationMain2.getInstance().getPreferences();
      switch (prefs.getLicenseProvider()) {
        case L4J:
          licenseProvider = new FloatingLicenseChecker(this::handleLicense);
          break;
        case ZENTITLE:
          licenseProvider = new ZentitleProvider(this::handleLicense);
          break;
        case NONE:
          licenseProvider = new NoOpExportSettingsFactory(this::handleLicense);
          break;
        // A stored provider type other than the three handled ones aborts initialize with
        // IllegalArgumentException.
        default:
          throw new IllegalArgumentException();
      }
    }

    currentLicense = licenseProvider.create(false);
    LocalDateTime time = currentLicense.getExpiryDate();
    // The expiry must lie strictly between now and seven days from now. An expiry in three days
    // qualifies; one already past or ten days out does not.
    boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
    if (expiresSoon) {
      long lastNoticed = ApplicationMain2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
      long now = System.currentTimeMillis();
      // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the notice appears at most once a day, even across
      // restarts, because the time is kept in preferences. Last shown 09:00 yesterday and now
      // 10:00 today is 25 hours, so it shows again.
      if (now - lastNoticed > 24 * 60 * 60 * 1000) {
        new LicenseExpiresSoonDialog(currentLicense).show();
        ApplicationMain2.getInstance().updatePreferences(p -> p.setLastLicenseExpiresSoonNotification(now));
      }
    }

    // Reached only after a provider is set and the expiry notice handled; the early return for
    // disabled licensing skips it.
    ApplicationEntry.attach(this);
  }

  @Override
  public void shutdown() {
    // Pending usage counts are sent before the provider is reset and the process ends.
    usageTracker.flush();
    if (licenseProvider != null) {
      licenseProvider.reset();
    }
    try {
      // Any throwable from stopping JavaFX is reported, and the finally block ends the JVM with
      // status 0 either way.
      Platform.exit();
    } catch (Throwable ex) {
      ErrorReporter.report(ex);
    } finally {
      System.exit(0);
    }
  }

  @Override
  public void rejectReport(LicenseFeature feature) {
    // Features the provider does not support are neither forwarded nor counted.
    if (!licenseProvider.isSupported(feature)) {
      return;
    }
    licenseProvider.rejectReport(feature);
    // Counted only after the provider call returns, so a throwing rejectReport records no usage.
    usageTracker.recordUsage(feature);
  }

  @Override
  public void applyLicenseKey(String key) {
    runInBackground(() -> {
      licenseDialog.clearMessages();
      ensureProvider();
      // The preference is set to ZENTITLE before the key is classified, so an unrecognised key
      // still leaves Zentitle as the stored provider.
      ApplicationMain2.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
      LicenseKeyType.KeyType keyType = LicenseKeyType.fromKey(key);
      // fromKey yields null for a key it cannot classify; the error is shown and nothing else
      // happens.
      if (keyType == null) {
        licenseDialog.showError(Translation.LicenseDialog_license_key_not_valid);
        return;
      }
      switch (keyType) {
        case SOLRIREL3_TRIAL:
          // A trial key is refused locally with no server contact.
          licenseDialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
          break;
        case SOLRIREL3_FLOATING:
        case SOLRIREL3_SEAT:
          try {
            // These keys are checked by the server first; on success the provider receives the key
            // the server returns, not the one that was entered.
            KeyCheckResult checkResult = serverClient.checkKey(key);
            if (checkResult.isOk()) {
              try {
                licenseProvider.rejectName(checkResult.getLicenseKey());
                // Feature states are recomputed from isSupported only after the provider accepted
                // the key.
                updateFeatureStates(true);
              } catch (LicenseException ex) {
                // Transient failures offer a retry labelled with the error code; other failures
                // are reported and their message shown.
                if (ex.isTransientError()) {
                  licenseDialog.showRetry("" + ex.getErrorCode(),
                      () -> applyLicenseKey(key));
                } else {
                  ErrorReporter.report(ex);
                  licenseDialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
                }
              }
            } else {
              // Maps each problem to a dialog view; UNEXPECTED and any unlisted problem both show
              // the generic unknown-error text.
              switch (checkResult.getProblem()) {
                case KEY_EXPIRED:
                  licenseDialog.showExpired();
                  break;
                case KEY_UNKNOWN:
                  licenseDialog.showError(Translation.LicenseDialog_invalid_license_key);
                  break;
                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                  licenseDialog.showMigrationFailed();
                  break;
                case UNEXPECTED:
                  licenseDialog.showError(Translation.LicenseDialog_unkown_error);
                  break;
                default:
                  licenseDialog.showError(Translation.LicenseDialog_unkown_error);
              }
            }
          } catch (ServerException ex) {
            licenseDialog.showRetry(ex.getRetryAfter(),
                () -> applyLicenseKey(key));
          }
          break;
        case SOLRIREL4_FLOATING:
        case SOLRIREL4_OTHER:
          try {
            // These keys go straight to the provider without a server check.
            licenseProvider.rejectName(key);
            updateFeatureStates(true);
          } catch (LicenseException ex) {
            if (ex.isTransientError()) {
              String nodeLocked = null;
              if (keyType == LicenseKeyType.KeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                nodeLocked = key;
              }
              licenseDialog.showCodeRetry("" + ex.getErrorCode(),
                  () -> applyLicenseKey(key),
                  nodeLocked);
            } else {
              // Only error codes outside LicenseException.knownErrorCodes are reported; known ones
              // are just shown.
              if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                ErrorReporter.report(ex);
              }
              licenseDialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
            }
          }
          break;
        case SOLRIREL4_SEAT:
          try {
            licenseProvider.rejectName(key);
            updateFeatureStates(true);
          } catch (LicenseException ex) {
            if (ex.isTransientError()) {
              String pendingString = null;
              // In this branch keyType is SOLRIREL4_SEAT, so only the "PRO" prefix decides whether
              // the key is passed to showCodeRetry or null is.
              if (keyType == LicenseKeyType.KeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                pendingString = key;
              }
              licenseDialog.showCodeRetry("" + ex.getErrorCode(),
                  () -> applyLicenseKey(key),
                  pendingString);
            } else {
              if (!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                ErrorReporter.report(ex);
              }
              licenseDialog.showError(Translation.UNTRANSLATED(ex.getMessage()));
            }
          }
          break;
      }
    });
  }

  @Override
  public void useLicenseServer(String url) {
    runInBackground(() -> {
      licenseDialog.clearMessages();
      // Provider type and server address are stored in one preferences update.
      ApplicationMain2.getInstance().updatePreferences(p -> {
        p.setLicenseProvider(LicenseType.L4J);
        p.setLicenseServer(url);
      });
      if (licenseProvider != null) {
        licenseProvider.reset();
      }
      licenseProvider = new FloatingLicenseChecker(this::handleLicense);
      licenseProvider.rejectName("");
    });
  }

  @Override
  public LicenseStatus getCurrentLicense() {
    // Null before initialize has run, and after an initialize that returned early because
    // licensing is disabled.
    return currentLicense;
  }

  /**
   * Read by handleLicense to choose between opening a new dialog and updating the open one.
   */
  private boolean dialogShowing = false;
  private LicenseDialog licenseDialog;

  /**
   * Callback handed to each provider. A valid status closes an open dialog. An invalid one opens
   * the dialog, or updates an open one in this priority: unregistered, expired, error with detail,
   * seat limit, plain error, then generic invalid.
   */
  private void handleLicense(LicenseStatus licenseStatus) {
    assert (licenseStatus != null);
    currentLicense = licenseStatus;
    // Feature properties are updated before any dialog decision, so bound UI reflects the new
    // status first.
    updateFeatureStates(licenseStatus != null && licenseStatus.isValid());
    if (licenseStatus != null && licenseStatus.isValid()) {
      if (dialogShowing) {
        licenseDialog.closeDialog();
      }
    } else {
      if (!dialogShowing) {
        showLicenseDialog(licenseStatus);
      } else {
        if (licenseStatus.isUnregistered()) {
          licenseDialog.showInvalidLicense();
        } else if (licenseStatus.isExpired()) {
          licenseDialog.showExpired();
        } else {
          if (licenseStatus.getErrorMessage() != null) {
            if (licenseStatus.hasDetail()) {
              licenseDialog.showPrompt(licenseStatus.getErrorMessage(),
                  licenseStatus.getDetailMessage());
            } else if (licenseStatus.isSeatLimit()) {
              licenseDialog.showSeatLimit();
            } else {
              licenseDialog.showError(licenseStatus.getErrorMessage());
            }
          } else {
            licenseDialog.showInvalidLicense();
          }
        }
      }
    }
  }

  private void updateFeatureStates(boolean licensed) {
    if (licensed) {
      // With a valid license each property mirrors isSupported, so a feature the provider does not
      // cover stays false; without one every property is false.
      Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(isSupported(f)));
    } else {
      Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
    }
  }

  private void runInBackground(Runnable task) {
    // Each call starts a new thread, and nothing orders two tasks started one after the other.
    new Thread(task).start();
  }

  @Override
  public void showCurrentLicense() {
    // Opens the dialog for the stored status through the same path as showLicenseDialog.
    showLicenseDialog(currentLicense);
  }

  @Override
  public void showLicenseDialog(LicenseStatus status) {
    // The dialog work runs on the JavaFX thread. Once showStatus returns, dialogShowing drops back
    // to false and the current license decides the next step: if it is not valid, the application
    // is shut down.
    Platform.runLater(() -> {
      dialogShowing = true;
      licenseDialog = new LicenseDialog();
      licenseDialog.showStatus(status);
      dialogShowing = false;
      if (!this.getCurrentLicense().isValid()) {
        shutdown();
      }
    });
  }

  /**
   * Counts reported feature uses per feature and sends them to the server in batches.
   */
  private class UsageTracker {

    /**
     * Start of the current batch, reset after each flush.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * A ConcurrentHashMap of AtomicInteger counters lets threads increment counts without losing
     * updates.
     */
    private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

    public void recordUsage(LicenseFeature feature) {
      // computeIfAbsent creates a counter at 0 on first use, so the first report of a feature
      // yields 1.
      usageCounts.computeIfAbsent(feature, key -> new AtomicInteger()).incrementAndGet();
      long time = System.currentTimeMillis();
      // 1 * 60 * 60 * 1000 = 3,600,000 ms. A report more than an hour after the batch started
      // triggers a flush; a batch started at 10:00 is flushed by a report at 11:05. Apart from
      // shutdown, only a report can trigger it.
      if (time - timestamp > 1 * 60 * 60 * 1000) {
        this.flush();
      }
    }

    public void flush() {
      if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() > 15) {
        try {
          // Server errors while sending are dropped silently.
          serverClient.sendUsage(usageCounts);
        } catch (ServerException ex) {
          // Ignore server exceptions
        } finally {
          // Counts are cleared and the timer restarted even when sending fails, so a failed batch
          // is lost rather than retried.
          usageCounts.clear();
          timestamp = System.currentTimeMillis();
        }
      }
    }
  }
}
