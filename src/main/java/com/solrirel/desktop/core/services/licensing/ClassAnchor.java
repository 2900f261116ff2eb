/*
 * Manages the application's license lifecycle. It picks a license backend at startup and runs
 * activation, reset, release and server-switch requests on background threads. It reflects the
 * result in per-feature boolean properties and a license dialog. Remote calls go through
 * InfoProvider, and successful responses are funnelled into applyLicenseKey, which classifies the
 * key, may exchange an older key for a newer one, and activates it on the current backend. Each
 * backend is built with onLicenseChanged as its callback, which stores the status, refreshes
 * feature properties and refreshes or opens the dialog. Feature removals are counted and uploaded
 * in batches by the inner UsageTracker.
 */
package com.solrirel.desktop.core.services.licensing;

import static com.solrirel.license4.Messages.LicenseDialog_invalid_license_key;
import static com.solrirel.license4.Messages.LicenseDialog_license_key_not_valid;
import static com.solrirel.license4.Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.license4.Messages.LicenseDialog_unkown_error;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.AccountException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.AuthResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.Person;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.core.services.PreferencesManager;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.startup.cli.options.StartupOption;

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
 * Acts as the RecordRegistry implementation and registers itself with LicenseServiceLocator at the
 * end of initialize; most methods dereference appEntry or dialog, so initialize and a first dialog
 * must come before them.
 */
public final class ClassAnchor implements RecordRegistry {
  /**
   * Remote client shared by all server requests here, including the usage upload in UsageTracker.
   */
  private InfoProvider client = new InfoProvider();

  /**
   * Active license backend, null until initialize, ensureZentitle or useLicenseServer assigns it;
   * every replacing path releases the previous backend (when there is one) before assigning the
   * new one.
   */
  private AppEntry appEntry;

  /**
   * One property per LicenseFeature, all created in the constructor, so lookups for any enum value
   * return a non-null property whose identity never changes.
   */
  private Map<LicenseFeature, BooleanProperty> featureProperties;

  /**
   * Last known status, written by initialize and onLicenseChanged; it stays null until one of them
   * runs.
   */
  private LicenseStatus currentLicense;

  private UsageTracker usageTracker = new UsageTracker();

  /**
   * Properties start as false-valued SimpleBooleanProperty instances until updateFeatures sets
   * them.
   */
  public ClassAnchor() {
    featureProperties = new HashMap<>();
    for (LicenseFeature f : LicenseFeature.values())
      featureProperties.put(f, new SimpleBooleanProperty());
  }

  @Override
  public boolean hasFeature(LicenseFeature feature) {
    // Returns false while no backend exists, so queries made before initialize report no features
    // instead of failing.
    return appEntry != null && appEntry.hasFeature(feature);
  }

  /**
   * Activates the license identified by the provided activation key.
   */
  @Override
  public final void activateLicense(String key) {
    // Runs on a fresh thread; a successful response hands the returned key to applyLicenseKey,
    // which starts yet another thread, and an ApiException offers a retry that re-invokes this
    // method with the same key.
    runAsync(
        () -> {
          try {
            dialog.resetState();
            AuthResponse response =
                client.postToAuthUri(key, AppEnvironment.getInstance().getFeature());

            if (response.isOk()) applyLicenseKey(response.getLicenseKey());
            else dialog.showError(UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            dialog.showWithAction(e.getErrorMessage(), () -> activateLicense(key));
          }
        });
  }

  /**
   * Activates the license identified by the provided activation key.
   */
  @Override
  public final void connectLicense(String key) {
    // Same flow as activateLicense but against the connect endpoint, and a rejected response is
    // shown as info rather than as an error.
    runAsync(
        () -> {
          try {
            dialog.resetState();
            AuthResponse response =
                client.postToConnectUri(key, AppEnvironment.getInstance().getFeature());

            if (response.isOk()) applyLicenseKey(response.getLicenseKey());
            else dialog.showInfo(UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            dialog.showWithAction(e.getErrorMessage(), () -> connectLicense(key));
          }
        });
  }

  @Override
  public final void requestActivation(String email) {
    runAsync(
        () -> {
          try {
            dialog.resetState();
            // Needs currentLicense to be set, otherwise getLicenseKey fails with a
            // NullPointerException on this background thread.
            LicenseStatus status = getCurrentLicense();
            ActivationResponse response =
                client.fetchAlgorithm(
                    status.getLicenseKey(), email, AppEnvironment.getInstance().getFeature());

            // A rejected request shows the response email together with the server message instead
            // of offering a retry.
            if (response.isOk()) applyLicenseKey(response.getLicenseKey());
            else
              dialog.showWithAction(response.getEmail(), UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            dialog.showWithAction(e.getErrorMessage(), () -> requestActivation(email));
          }
        });
  }

  @Override
  public final void resetLicense() {
    runAsync(
        () -> {
          try {
            dialog.resetState();
            LicenseStatus status = getCurrentLicense();
            // Sends the current key to request a reset; the three outcomes are handled in order
            // below.
            ResetResponse response =
                client.fetchSettings(
                    status.getLicenseKey(), AppEnvironment.getInstance().getFeature());

            // A finished reset applies the returned key, a reset awaiting confirmation shows only
            // the email with a null message, and anything else becomes a warning.
            if (response.isResetDone()) applyLicenseKey(response.getLicenseKey());
            else if (response.isConfirmReset())
              dialog.showWithAction(response.getEmail(), (LocalizedMessage) null);
            else dialog.showWarning(UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            // The retry action is a method reference, so it starts a new async reset reading
            // whatever currentLicense holds at that time.
            dialog.showWithAction(e.getErrorMessage(), this::resetLicense);
          }
        });
  }

  /**
   * Requests a new license key for the provided person and activates it.
   */
  @Override
  public final void activatePerson(Person p) {
    runAsync(
        () -> {
          try {
            dialog.resetState();
            UserResponse response = client.postPerson(p, AppEnvironment.getInstance().getFeature());

            if (response.isOk()) {
              // An accepted response without a key is shown as an error with a null message rather
              // than being passed to applyLicenseKey.
              if (response.getLicenseKey() != null) applyLicenseKey(response.getLicenseKey());
              else dialog.showError(null);
            } else dialog.showWarning(UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            dialog.showWithAction(e.getErrorMessage(), () -> activatePerson(p));
          }
        });
  }

  /**
   * Requests a new license key for the provided person and activates it.
   */
  @Override
  public final void connectPerson(Person p) {
    runAsync(
        () -> {
          try {
            dialog.resetState();
            // Mirrors activatePerson through the connect endpoint; an accepted response without a
            // key shows info instead of an error.
            UserResponse response = client.postPersonToConnect(p, AppEnvironment.getInstance().getFeature());

            if (response.isOk()) {
              if (response.getLicenseKey() != null) applyLicenseKey(response.getLicenseKey());
              else dialog.showInfo(null);
            } else dialog.showWarning(UNTRANSLATED(response.getMessage()));
          } catch (ApiException e) {
            dialog.showWithAction(e.getErrorMessage(), () -> connectPerson(p));
          }
        });
  }

  /**
   * Does nothing when the backend is already a ZentitleLicenseProvider; otherwise it releases any
   * existing backend and swaps in a new one without touching the stored preference.
   */
  private void ensureZentitle() {
    if (!(appEntry instanceof ZentitleLicenseProvider)) {
      if (appEntry != null) appEntry.release();

      appEntry = new ZentitleLicenseProvider(this::onLicenseChanged);
    }
  }

  /**
   * Asynchronously rechecks the current license status.
   */
  @Override
  public final void recheckLicense() {
    runAsync(
        () -> {
          // Releases the backend before checking again with false, and the result reaches
          // onLicenseChanged through the backend's callback.
          dialog.resetState();
          appEntry.release();
          appEntry.checkLicense(false);
        });
  }

  /**
   * Synchronously rechecks and returns the current license status.
   */
  @Override
  public final LicenseStatus getLicense() {
    // Runs the check on the caller's thread with true and requires initialize to have assigned
    // appEntry.
    return appEntry.checkLicense(true);
  }

  @Override
  public boolean supportsFloating() {
    return appEntry.supportsFloating();
  }

  @Override
  public void writeSetting(String fileName, String key) throws AccountException {
    // Forces the Zentitle backend first, so writing a setting while a floating or no-license
    // backend is active replaces that backend.
    ensureZentitle();
    appEntry.writeSetting(fileName, key);
  }

  @Override
  public String readSetting(String fileName) {
    ensureZentitle();
    return appEntry.readSetting(fileName);
  }

  /**
   * Releases the license currently associated with this provider. This operation is performed
   * asynchronously and switches to a {@link NoneLicenseProvider} upon successful release of the
   * license.
   */
  @Override
  public void releaseLicense() {
    runAsync(
        () -> {
          dialog.resetState();

          // The backend is only replaced when the release is reported as successful; otherwise the
          // failure message is shown and the backend stays as it is.
          final OperationResult result = appEntry.releaseAndReport();

          if (result.isOk()) {
            appEntry.release();

            appEntry = new NoneLicenseProvider(this::onLicenseChanged);

            // Persisting NONE makes the next initialize without startup options choose
            // NoneLicenseProvider.
            PreferencesManager.getInstance()
                .update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));

            // Starts another thread, which re-checks using the new backend.
            recheckLicense();
          } else {
            dialog.showFailure(result.getMessage());
          }
        });
  }

  /**
   * Closes and releases all resources held by the current license provider and assigns a new {@link
   * NoneLicenseProvider}.
   */
  @Override
  public void resetProvider() {
    runAsync(
        () -> {
          dialog.resetState();

          // Null check allows a reset before initialize has chosen a backend.
          if (appEntry != null) appEntry.release();

          appEntry = new NoneLicenseProvider(this::onLicenseChanged);

          PreferencesManager.getInstance()
              .update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));

          recheckLicense();
        });
  }

  /**
   * Retrieves the property for a specific license feature.
   */
  @Override
  public final BooleanProperty featureProperty(LicenseFeature f) {
    // Returns the same instance on every call, so UI bindings survive license changes; an enum
    // value missing from the map would yield null.
    return featureProperties.get(f);
  }

  /**
   * Performs the following tasks: - Checks if the application is enabled in the environment
   * settings - Determines the appropriate license provider based on startup options and preferences
   * - Checks the current license status and notifies the user if the license is about to expire -
   * Registers this instance
   */
  @Override
  public void initialize() {
    // A disabled environment returns immediately, leaving appEntry null, currentLicense unset and
    // the instance unregistered.
    if (!AppEnvironment.getInstance().isEnabled()) return;

    // Startup options override the stored preference, and a license key option wins over a server
    // option.
    if (StartupOption.LICENSE_KEY.isSet())
      appEntry = new ZentitleLicenseProvider(this::onLicenseChanged);
    else if (StartupOption.LICENSE_SERVER.isSet())
      appEntry = new FloatingLicenseChecker(this::onLicenseChanged);
    else {
      LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();

      switch (prefs.getLicenseProvider()) {
        case L4J:
          appEntry = new FloatingLicenseChecker(this::onLicenseChanged);
          break;

        case ZENTITLE:
          appEntry = new ZentitleLicenseProvider(this::onLicenseChanged);
          break;

        case NONE:
          appEntry = new NoneLicenseProvider(this::onLicenseChanged);
          break;

        default:
          // Reached for any LicenseType value not listed above.
          throw new IllegalArgumentException();
      }
    }

    // prerequisite for showing the dialog
    currentLicense = appEntry.checkLicense(false);

    // check if expires soon
    LocalDateTime expiresAt = currentLicense.getExpiresAt();
    // True only when the expiry is strictly in the future and less than seven days away; for
    // example, expiry in three days gives true, while expiry yesterday or in ten days gives false.
    boolean expiresSoon =
        expiresAt != null
            && expiresAt.isAfter(LocalDateTime.now())
            && expiresAt.isBefore(LocalDateTime.now().plusDays(7));

    if (expiresSoon) {
      // Reads the stored millisecond timestamp of the last reminder, so the dialog is limited
      // across restarts.
      long lastNotification =
          PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
      long now = System.currentTimeMillis();
      // 1000 * 60 * 60 * 24 is 86,400,000 ms; a reminder shown 23 hours ago is skipped, one shown
      // 25 hours ago triggers another dialog and a new stored timestamp.
      if (now - lastNotification > 1000 * 60 * 60 * 24) { // once a day
        new LicenseExpiresSoonDialog(currentLicense).show();
        PreferencesManager.getInstance()
            .update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
      }
    }

    // Registration happens only after a backend exists and a first status has been read.
    LicenseServiceLocator.register(this);
  }

  /**
   * Handles application shutdown, performing necessary cleanup tasks.
   */
  @Override
  public void shutdown() {
    // potentially send usage logs
    usageTracker.flush();

    // release current license
    if (appEntry != null) appEntry.release();

    // release javafx
    try {
      // Platform.exit failures are reported, but the finally block still calls System.exit(0), so
      // shutdown always ends the process instead of returning.
      Platform.exit();
    } catch (Throwable t) {
      ErrorReporter.report(t);
    } finally {
      System.exit(0);
    }
  }

  @Override
  public void removeFeature(LicenseFeature feature) {
    // Does nothing for features the backend does not hold, so usage is only counted after an
    // actual removal; needs a non-null appEntry.
    if (!appEntry.hasFeature(feature)) return;

    appEntry.removeFeature(feature);
    usageTracker.recordUsage(feature);
  }

  @Override
  public void applyLicenseKey(String key) {
    // Switches to the Zentitle backend and stores ZENTITLE before the key is classified, so even a
    // rejected key leaves Zentitle selected.
    runAsync(
        () -> {
          dialog.resetState();
          ensureZentitle();
          PreferencesManager.getInstance()
              .update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
          // Classification only looks at the key; a null type means no known format matched.
          LicenseKeyType keyType = LicenseKeys.ofKey(key);

          if (keyType == null) {
            dialog.showWarning(LicenseDialog_license_key_not_valid);
            return;
          }

          switch (keyType) {
            case SOLRIREL3_TRIAL:
              dialog.showWarning(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
              return;
            // Older seat and floating keys are first sent to the server, which answers with a
            // newer key that is then activated.
            case SOLRIREL3_SEAT:
            case SOLRIREL3_FLOATING:
              try {
                // ask the server for a version 4 key
                KeyCheckResult response = client.fetchPerson(key);

                if (!response.isOk()) {
                  // Each server problem maps to its own dialog view; UNEXPECTED and unlisted
                  // problems share the generic unknown-error warning.
                  switch (response.getProblem()) {
                    case KEY_EXPIRED:
                      dialog.showExpired();
                      break;
                    case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                      dialog.showMigrationError();
                      break;
                    case KEY_UNKNOWN:
                      dialog.showWarning(LicenseDialog_invalid_license_key);
                      break;
                    case UNEXPECTED: // fall trough
                    default:
                      dialog.showWarning(LicenseDialog_unkown_error);
                      break;
                  }
                  return;
                }

                // activate the version 4 key
                try {
                  appEntry.activate(response.getLicenseKey());
                  updateFeatures(true);
                } catch (LicenseException e) {
                  // Transient failures show the error code with a retry of the original older key,
                  // so the exchange step is repeated; other failures are reported and shown as
                  // warnings.
                  if (e.isTransientError())
                      dialog.showWithAction("" + e.getErrorCode(), () -> applyLicenseKey(key));
                  else {
                    ErrorReporter.report(e);
                    dialog.showWarning(UNTRANSLATED(e.getMessage()));
                  }
                }

              } catch (ApiException e) {
                dialog.showWithAction(e.getErrorMessage(), () -> applyLicenseKey(key));
              }
              break;
            case SOLRIREL4_SEAT:
            case SOLRIREL4_FLOATING:
            case SOLRIREL4_OTHER:
              try {
                // Newer keys are activated directly, and updateFeatures(true) then reads every
                // feature from the backend.
                appEntry.activate(key);
                updateFeatures(true);
              } catch (LicenseException e) {
                if (e.isTransientError()) {
                    String proKey = null;

                    // Only seat keys starting with "PRO" pass themselves as the third argument;
                    // for example, a floating key or a seat key not starting with "PRO" passes
                    // null.
                    if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO"))
                      proKey = key;

                    dialog.showWithAction("" + e.getErrorCode(), () -> applyLicenseKey(key), proKey);
                  } else {
                    // Error codes listed in knownErrorCodes are shown without being reported.
                    if (!LicenseException.knownErrorCodes.contains(e.getErrorCode()))
                      ErrorReporter.report(e);

                    dialog.showWarning(UNTRANSLATED(e.getMessage()));
                  }
                  return;
              }
              break;
            // Any other key type ends the task without showing anything.
            default:
              break;
          }
        });
  }

  @Override
  public void useLicenseServer(String server) {
    runAsync(
        () -> {
          dialog.resetState();
          // The provider type and server address are stored before the backend is replaced, and
          // the new floating backend is activated with an empty key.
          PreferencesManager.getInstance()
              .update(
                  prefs -> {
                    prefs.setLicenseProvider(LicenseType.L4J);
                    prefs.setLicenseServer(server);
                  });

          if (appEntry != null) appEntry.release();

          appEntry = new FloatingLicenseChecker(this::onLicenseChanged);
          appEntry.activate("");
        });
  }

  /**
   * Retrieves the current license status.
   *
   * @return the current license status
   */
  @Override
  public LicenseStatus getCurrentLicense() {
    // Returns the cached status without checking again; null before initialize or the first
    // callback.
    return currentLicense;
  }

  /**
   * True only while showLicenseDialog is inside its FX callback, and onLicenseChanged uses it to
   * choose between updating the existing dialog and opening a new one.
   */
  private boolean dialogOpen = false;
  private LicenseDialog dialog;

  /**
   * Callback given to every backend; it updates the cached status and feature properties before
   * deciding which dialog view applies.
   */
  private void onLicenseChanged(LicenseStatus status) {
    assert status != null;

    currentLicense = status;

    updateFeatures(status != null && status.isValid());

    if (status != null && status.isValid()) {
      // only update feature - no dialog shown
      if (dialogOpen) dialog.refresh();
    } else {
      if (!dialogOpen) showLicenseDialog(status);
      else {
        // Checks run in order: expired, then revoked, then the message; a message with detail gets
        // an action, a pending status gets the pending view, a plain message becomes a warning,
        // and no message falls back to the no-license view.
        if (status.isExpired()) dialog.showNoLicense();
        else if (status.isRevoked()) dialog.showExpired();
        else {
          if (status.getMessage() != null) {
            if (status.hasDetail())
              dialog.showWithAction(status.getMessage(), status.getDetail());
            else if (status.isPending()) dialog.showPending();
            else dialog.showWarning(status.getMessage());
          } else dialog.showNoLicense();
        }
      }
    }
  }

  /**
   * A valid status copies each feature from the backend through hasFeature; an invalid one sets
   * every property to false regardless of the backend.
   */
  private void updateFeatures(boolean valid) {
    if (valid) {
      Arrays.stream(LicenseFeature.values())
          .forEach(f -> featureProperties.get(f).set(hasFeature(f)));
    } else
      Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
  }

  /**
   * Each call starts a new unpooled thread, so tasks have no ordering among themselves; for
   * example, a retry and its original can overlap.
   */
  private void runAsync(Runnable r) {
    new Thread(r).start();
  }

  @Override
  public void showCurrentLicense() {
    showLicenseDialog(currentLicense);
  }

  @Override
  public void showLicenseDialog(LicenseStatus status) {
    // Builds the dialog on the JavaFX thread; once setStatus returns, an invalid current license
    // calls shutdown, which exits the process.
    Platform.runLater(
        () -> {
          dialogOpen = true;
          dialog = new LicenseDialog();
          dialog.setStatus(status);
          dialogOpen = false;

          // if a valid license is selected, app can continue. No valid license has been
          // selected, so exit the application.
          if (!getCurrentLicense().isValid()) shutdown();
        });
  }

  /**
   * Records usage statistics for license features.
   */
  private class UsageTracker {

    /** Timestamp of the last flush. */
    private long timestamp = System.currentTimeMillis();

    /** Map to store usage counts for each license feature. */
    private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

    /**
     * Records the usage of a specific Feature.
     *
     * @param feature The feature that was used.
     */
    public void recordUsage(LicenseFeature feature) {
      // computeIfAbsent plus an atomic increment lets concurrent callers count the same feature
      // without lost updates.
      counts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();

      // 1000L * 60 * 60 is 3,600,000 ms, so a usage recorded more than an hour after the last
      // flush triggers an upload on the caller's thread.
      if (System.currentTimeMillis() - timestamp > 1000L * 60 * 60) // an hour
      flush();
    }

    /** Flushes the recorded usage statistics to the server. */
    public void flush() {
      // constant condition: the certificate literal is always longer than 15 characters
      if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
          .length() > 15) {
        try {
          // An ApiException is ignored and the finally block still clears the counts and restarts
          // the hour, so counts from a failed upload are dropped rather than retried.
          client.sendCounts(counts);
        } catch (ApiException ignored) {
        } finally {
          counts.clear();
          timestamp = System.currentTimeMillis();
        }
      }
    }
  }
}
