/*
 * Manages the application's license state and turns it into per-feature on/off flags. A provider
 * is picked in initialize from config keys or saved preferences, and the other calls use it. Key,
 * seat, account, reset and request actions each run on a new thread, talk to apiClient, and either
 * pass a returned key to applyLicenseKey or post a message to the license dialog. Providers report
 * back through applyLicenseState, which stores the status, updates every feature property and
 * opens the dialog when the status is not valid. If the dialog closes while the license is still
 * invalid, the process exits.
 */
package com.solrirel.license.floating4;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.ServerStatus;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseRegistryException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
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
 * Delegates to one LicenseCheckCallback at a time; the runtime switches in ensureProvider,
 * switchToZentitle, resetToDefault and useLicenseServer release the old provider before replacing
 * it.
 */
public final class LicenseManager implements RecordRegistry {

  /**
   * Client for the key, seat, account, reset, request, key-check and usage-report calls made
   * below.
   */
  private Canvas apiClient;
  /**
   * Stays null until initialize selects one, and stays null when licensing is disabled;
   * getLicense, refresh, isFloatingLicense and releaseFeature dereference it without a check, so
   * they need initialize to have set it.
   */
  private LicenseCheckCallback provider;
  /**
   * Holds one property per LicenseFeature, created up front so get never returns null for an enum
   * value; updateFeatures only sets values and never replaces the objects.
   */
  private Map<LicenseFeature, BooleanProperty> featureProperties;
  /**
   * Null until initialize or applyLicenseState assigns it; activateAccount, resetLicense and
   * showLicenseDialog read it without a null check.
   */
  private LicenseStatus currentLicense;
  private UsageTracker usageTracker = new UsageTracker();

  public LicenseManager() {
    apiClient = new Canvas();
    featureProperties = new HashMap<>();
    for (LicenseFeature f : LicenseFeature.values()) {
      featureProperties.put(f, new SimpleBooleanProperty());
    }
  }

  /**
   * Returns false rather than failing when no provider is set.
   */
  @Override
  public boolean isFeatureAllowed(LicenseFeature feature) {
    return provider != null && provider.isFeatureAllowed(feature);
  }

  /**
   * On success the server's key goes through the full applyLicenseKey path; a rejection shows the
   * server's own message untranslated, and a client error offers a retry that repeats this whole
   * call.
   */
  @Override
  public final void activateKey(String licenseKey) {
    runAsync(() -> {
      try {
        dialog.clearMessages();

        KeyResponse response = apiClient.activateKey(licenseKey, AppEnvironment.current().getAccountId());
        if (response.isOk()) {
          applyLicenseKey(response.getLicenseKey());
        } else {
          dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> activateKey(licenseKey));
      }
    });
  }

  /**
   * Same flow as activateKey, except that a rejection is shown as a warning instead of info.
   */
  @Override
  public final void activateSeatKey(String seatKey) {
    runAsync(() -> {
      try {
        dialog.clearMessages();
        KeyResponse response =
            apiClient.activateSeat(seatKey, AppEnvironment.current().getAccountId());
        if (response.isOk()) {
          applyLicenseKey(response.getLicenseKey());
        } else {
          dialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> activateSeatKey(seatKey));
      }
    });
  }

  /**
   * Sends the key of the current license with the account code, so a current license must already
   * exist; a rejection asks for email confirmation using the address from the response.
   */
  @Override
  public final void activateAccount(String accountCode) {
    runAsync(() -> {
      try {
        dialog.clearMessages();

        LicenseStatus lic = getCurrentLicense();
        ActivationResponse activation =
            apiClient.activateAccount(
                lic.getLicenseKey(), accountCode, AppEnvironment.current().getAccountId());
        if (activation.isOk()) {
          applyLicenseKey(activation.getLicenseKey());
        } else {
          dialog.showEmailConfirm(
              activation.getEmail(), Translation.UNTRANSLATED(activation.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> activateAccount(accountCode));
      }
    });
  }

  /**
   * Has three outcomes: the reset is done and the new key is applied, the server wants an email
   * confirmation (shown with no message), or an error is shown.
   */
  @Override
  public final void resetLicense() {
    runAsync(() -> {
      try {
        dialog.clearMessages();

        LicenseStatus lic = getCurrentLicense();
        ResetResponse reset =
            apiClient.resetLicense(lic.getLicenseKey(), AppEnvironment.current().getAccountId());
        if (reset.isResetDone()) {
          applyLicenseKey(reset.getLicenseKey());
        } else if (reset.isConfirmReset()) {
          dialog.showEmailConfirm(reset.getEmail(), (LocalizedMessage) null);
        } else {
          dialog.showError(Translation.UNTRANSLATED(reset.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> resetLicense());
      }
    });
  }

  /**
   * An OK response without a key still counts as success and shows an info message with no text.
   */
  @Override
  public final void activateRequest(ActivationRequest request) {
    runAsync(() -> {
      try {
        dialog.clearMessages();
        UserResponse userResponse =
            apiClient.submitRequest(request, AppEnvironment.current().getAccountId());
        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            dialog.showInfo(null);
          }
        } else {
          dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> activateRequest(request));
      }
    });
  }

  /**
   * Same shape as activateRequest, but an OK response without a key shows a warning.
   */
  @Override
  public final void validateRequest(ActivationRequest request) {
    runAsync(() -> {
      try {
        dialog.clearMessages();
        UserResponse userResponse =
            apiClient.checkRequest(request, AppEnvironment.current().getAccountId());
        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            applyLicenseKey(userResponse.getLicenseKey());
          } else {
            dialog.showWarning(null);
          }
        } else {
          dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (AppEntry appEx) {
        dialog.showErrorWithRetry(appEx.getUserMessage(), () -> validateRequest(request));
      }
    });
  }

  /**
   * Switches to a LicenseResultBuilder only if one is not already active. For example, an active
   * LicenseServerProvider is released and replaced, while an existing LicenseResultBuilder is kept
   * as is.
   */
  private void ensureProvider() {
    if (!(provider instanceof LicenseResultBuilder)) {
      if (provider != null) {
        provider.releaseLicense();
      }
      provider = new LicenseResultBuilder(this::applyLicenseState);
    }
  }

  /**
   * Releases the current license, then asks the provider again with the same false argument that
   * initialize uses.
   */
  @Override
  public final void refresh() {
    runAsync(
        () -> {
          dialog.clearMessages();
          provider.releaseLicense();
          provider.getLicenseResult(false);
        });
  }

  /**
   * Passes true, unlike initialize and refresh.
   */
  @Override
  public final LicenseStatus getLicense() {
    return provider.getLicenseResult(true);
  }

  @Override
  public boolean isFloatingLicense() {
    return provider.isFloatingLicense();
  }

  /**
   * Forces the LicenseResultBuilder provider before delegating, so this call can change the active
   * provider.
   */
  @Override
  public void onUnsupported(String key, String serial) throws LicenseRegistryException {
    ensureProvider();
    provider.onUnsupported(key, serial);
  }

  /**
   * Like onUnsupported, this may replace the active provider first.
   */
  @Override
  public String unsupportedLookup(String serial) {
    ensureProvider();
    return provider.unsupportedLookup(serial);
  }

  /**
   * Switches only if the current provider reports an OK server status. The saved preference is
   * NONE, which initialize maps back to ZentitleProvider on the next start.
   */
  @Override
  public void switchToZentitle() {

    runAsync(
        () -> {
          dialog.clearMessages();
          ServerStatus result = provider.getServerStatus();
          if (result.isOk()) {
            provider.releaseLicense();
            provider = new ZentitleProvider(this::applyLicenseState);
            LicenseManager2.instance()
                .updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            // Starts yet another thread, so the refresh is not finished when this task ends.
            refresh();
          } else {
            dialog.showFailure(result.getMessage());
          }
        });
  }

  /**
   * Unlike switchToZentitle, this needs no status check and works even when no provider is set.
   */
  @Override
  public void resetToDefault() {
    runAsync(
        () -> {
          dialog.clearMessages();
          if (provider != null) {
            provider.releaseLicense();
          }
          provider = new ZentitleProvider(this::applyLicenseState);
          LicenseManager2.instance()
              .updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
          refresh();
        });
  }

  /**
   * Returns the same property object every time, so bindings made by callers stay valid across
   * updates.
   */
  @Override
  public final BooleanProperty featureProperty(LicenseFeature feature) {
    return featureProperties.get(feature);
  }

  /**
   * Must run before the provider-dependent methods. Its order is: pick the provider, fetch the
   * status, warn about near expiry, then update the notifier.
   */
  @Override
  public void initialize() {

    // With licensing disabled, provider and currentLicense both stay null.
    if (!AppEnvironment.current().isLicenseEnabled()) {
      return;
    }

    // select current provider
    if (ConfigKey.LICENSE_KEY.isSet()) {
      // override by static key
      provider = new LicenseResultBuilder(this::applyLicenseState);
    } else if (ConfigKey.LICENSE_SERVER.isSet()) {
      // override by license server
      provider = new LicenseServerProvider(this::applyLicenseState);
    } else {
      // The mapping matches what gets saved elsewhere: L4J by useLicenseServer, ZENTITLE by
      // applyLicenseKey, and NONE by switchToZentitle and resetToDefault.
      LicensePreferences preferences = LicenseManager2.instance().preferences();
      switch (preferences.getLicenseProvider()) {
        case L4J:
          provider = new LicenseServerProvider(this::applyLicenseState);
          break;
        case ZENTITLE:
          provider = new LicenseResultBuilder(this::applyLicenseState);
          break;
        case NONE:
          provider = new ZentitleProvider(this::applyLicenseState);
          break;
        default:
          // Any other saved enum value aborts initialization.
          throw new IllegalArgumentException();
      }
    }

    // Assigned directly from the provider result instead of through applyLicenseState.
    currentLicense = provider.getLicenseResult(false);

    // check if expiration is soon
    LocalDateTime expirationAt = currentLicense.getExpiresAt();
    // Expiry must be strictly between now and seven days from now. For example, 3 days ahead gives
    // true, while 8 days ahead or an already passed date gives false.
    boolean willExpireWithinWeek =
        expirationAt != null
            && expirationAt.isAfter(LocalDateTime.now())
            && expirationAt.isBefore(LocalDateTime.now().plusDays(7));

    // notify about license expiring not more than once in 24 hours
    if (willExpireWithinWeek) {
      long lastExpiresSoonNotify =
          LicenseManager2.instance().preferences().getLastLicenseExpiresSoonNotification();
      long now = System.currentTimeMillis();
      // 86,400,000 milliseconds, which fits in int arithmetic before being widened to long.
      long oneDay = 60 * 60 * 24 * 1000;
      // Example: a last notice 25 hours ago shows the dialog and saves the current time, while a
      // notice 23 hours ago skips it.
      if (now - lastExpiresSoonNotify > oneDay) {
        new LicenseExpiresSoonDialog(currentLicense).show();
        LicenseManager2.instance()
            .updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
      }
    }

    // init notifier
    ExpiryNotifier.updateFrom(this);
  }

  /**
   * Flushes usage counts and releases the license before exiting. Any error from Platform.exit is
   * reported, and System.exit(0) runs in finally, so the process ends in every case.
   */
  @Override
  public void shutdown() {
    usageTracker.flush();
    if (provider != null) {
      provider.releaseLicense();
    }
    try {
      javafx.application.Platform.exit();
    } catch (Throwable e) {
      ErrorReporter.report(e);
    } finally {
      // Always exit the application
      System.exit(0);
    }
  }

  /**
   * Usage is recorded only for features the provider allows; other requests return without effect.
   */
  @Override
  public void releaseFeature(LicenseFeature feature) {
    if (!provider.isFeatureAllowed(feature)) {
      return;
    }
    provider.releaseFeature(feature);
    usageTracker.recordUsage(feature);
  }

  /**
   * Saves the ZENTITLE preference and switches provider before the key is even classified, so an
   * invalid key still leaves that provider selected.
   */
  @Override
  public void applyLicenseKey(String enteredKey) {
    runAsync(
        () -> {
          dialog.clearMessages();
          ensureProvider();
          LicenseManager2.instance()
              .updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

          // A key that fromKey cannot classify (null) is rejected at once, with no server call.
          LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(enteredKey);
          if (type == null) {
            dialog.showError(Translation.LicenseDialog_license_key_not_valid);
            return;
          }

          switch (type) {
            case SOLRIREL3_TRIAL:
              dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
              break;
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
              // These older keys are checked with the server first, and the key returned by that
              // check, not the typed one, is handed to the provider.
              KeyCheckResult check;
              try {
                check = apiClient.checkKey(enteredKey);
                if (check.isOk()) {
                  try {
                    provider.onServerChanged(check.getLicenseKey());
                    updateFeatures(true);
                  } catch (LicenseException licEx) {
                    // Transient failures show the numeric error code as text with a retry of the
                    // whole call; other failures are reported and show the exception message.
                    if (licEx.isTransientError()) {
                      dialog.showErrorWithRetry(
                          licEx.getErrorCode() + "", () -> applyLicenseKey(enteredKey));
                    } else {
                      ErrorReporter.report(licEx);
                      dialog.showError(Translation.UNTRANSLATED(licEx.getMessage()));
                    }
                  }
                } else {
                  // KEY_UNKNOWN, UNEXPECTED and any unlisted problem all end in an error message;
                  // only expiry and migration get their own dialog states.
                  switch (check.getProblem()) {
                    case KEY_EXPIRED:
                      dialog.showExpired();
                      break;
                    case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                      dialog.showMigrationError();
                      break;
                    case KEY_UNKNOWN:
                      dialog.showError(Translation.LicenseDialog_invalid_license_key);
                      break;
                    case UNEXPECTED:
                      dialog.showError(Translation.LicenseDialog_unkown_error);
                      break;
                    default:
                      dialog.showError(Translation.LicenseDialog_unkown_error);
                      break;
                  }
                }
              } catch (AppEntry appEx) {
                dialog.showErrorWithRetry(appEx.getUserMessage(), () -> applyLicenseKey(enteredKey));
              }
              break;
            // These keys go straight to the provider without a separate server check.
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
              try {
                provider.onServerChanged(enteredKey);
                updateFeatures(true);
              } catch (LicenseException licEx) {
                if (licEx.isTransientError()) {
                  // Set only for a SOLRIREL4_SEAT key starting with "PRO". For example, "PRO-…" of
                  // that type is passed to the dialog, while a floating key or a seat key with
                  // another prefix gives null.
                  final String proActivationKey =
                      type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && enteredKey.startsWith("PRO")
                          ? enteredKey
                          : null;

                  dialog.showErrorWithRetry(
                      licEx.getErrorCode() + "",
                      () -> applyLicenseKey(enteredKey),
                      proActivationKey);
                } else {
                  // Only error codes outside the known set are sent to the error reporter; all of
                  // them show the message.
                  if (!LicenseException.knownErrorCodes.contains(licEx.getErrorCode())) {
                    ErrorReporter.report(licEx);
                  }
                  dialog.showError(Translation.UNTRANSLATED(licEx.getMessage()));
                }
              }
              break;
            default:
              break;
          }
        });
  }

  /**
   * Saves the provider type and the server name in a single preference update, then starts a fresh
   * LicenseServerProvider and calls onServerChanged with an empty string.
   */
  @Override
  public void useLicenseServer(String newServerName) {
    runAsync(
        () -> {
          dialog.clearMessages();
          LicenseManager2.instance()
              .updatePreferences(
                  prefs -> {
                    prefs.setLicenseProvider(LicenseType.L4J);
                    prefs.setLicenseServer(newServerName);
                  });
          if (provider != null) {
            provider.releaseLicense();
          }
          provider = new LicenseServerProvider(this::applyLicenseState);
          provider.onServerChanged("");
        });
  }

  @Override
  public LicenseStatus getCurrentLicense() {
    return currentLicense;
  }

  /**
   * Set true only while dialog.showLicense runs on the JavaFX thread; applyLicenseState uses it to
   * choose between updating the dialog and opening a new one.
   */
  private boolean dialogOpen = false;
  private LicenseDialog dialog;

  /**
   * Handed as the callback to every provider created here. Each new status replaces currentLicense
   * and sets all feature flags before the dialog is touched.
   */
  private void applyLicenseState(LicenseStatus state) {
    assert state != null;
    currentLicense = state;
    updateFeatures(state != null && state.isValid());

    if (state != null && state.isValid()) {
      // Update dialog to show valid status
      if (dialogOpen) {
        dialog.refresh();
      }
    } else {
      // With no dialog open, an invalid status opens one and skips the detailed message selection
      // below.
      if (!dialogOpen) {
        showLicenseDialog(state);
        return;
      } else {
        // Checks run in a fixed order: unknown, expired, error message (retry before maintenance
        // before plain error), and finally a generic unknown error when there is no message.
        if (state.isUnknown()) {
          dialog.showUnknownError();
        } else if (state.isExpired()) {
          dialog.showExpired();
        } else if (state.getErrorMessage() != null) {
          if (state.hasRetry()) {
            dialog.showErrorWithRetry(state.getErrorMessage(), state.getRetryAction());
          } else if (state.isMaintenance()) {
            dialog.showNotAvailable();
          } else {
            dialog.showError(state.getErrorMessage());
          }
        } else {
          dialog.showUnknownError();
        }
      }
    }

  }

  /**
   * Example: when valid, a feature the provider refuses is still set false; when invalid, every
   * feature is set false regardless of the provider.
   */
  private void updateFeatures(boolean licenseValid) {
    if (licenseValid) {
      Arrays.stream(LicenseFeature.values())
          .forEach(f -> featureProperties.get(f).set(isFeatureAllowed(f)));
    } else {
      Arrays.stream(LicenseFeature.values())
          .forEach(f -> featureProperties.get(f).set(false));
    }
  }

  /**
   * Each call starts a new plain thread, not the JavaFX thread, so the work runs alongside the
   * caller with no ordering between calls.
   */
  private void runAsync(Runnable run) {
    new Thread(run).start();
  }

  @Override
  public void showCurrentLicenseDialog() {
    showLicenseDialog(currentLicense);
  }

  /**
   * Runs on the JavaFX thread and builds a new dialog each time. Once showLicense returns, a
   * still-invalid current license triggers shutdown, which exits the process.
   */
  @Override
  public void showLicenseDialog(LicenseStatus status) {
    Platform.runLater(() -> {
      dialogOpen = true;
      dialog = new LicenseDialog();
      dialog.showLicense(status);
      dialogOpen = false;
      if (!getCurrentLicense().isValid()) {
        shutdown();
      }
    });
  }

  /**
   * Counts feature usage between reports. A report is sent when recordUsage finds more than an
   * hour has passed since the last flush, and again on shutdown.
   */
  private class UsageTracker {

    private long timestamp = System.currentTimeMillis();
    private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

    public void recordUsage(LicenseFeature feature) {
      // computeIfAbsent on the concurrent map creates the counter on first use, so counts from
      // different threads are not lost.
      usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
      long now = System.currentTimeMillis();
      long hour = 60 * 60 * 1000;
      // Example: the first use after 61 minutes triggers a flush, while uses within the hour only
      // increment counters.
      if (now - timestamp > hour) {
        flush();
      }
    }

    public void flush() {
      if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
          .length() > 15) {
        // Errors from the report are ignored. Because finally clears the counts and restarts the
        // window in every case, counts from a failed report are dropped.
        try {
          apiClient.reportUsage(usageCounts);
        } catch (AppEntry appEx) {
          // ignore
        } finally {
          usageCounts.clear();
          timestamp = System.currentTimeMillis();
        }
      }
    }
  }
}
