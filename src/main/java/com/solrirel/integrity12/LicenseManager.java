/*
 * Manages the application's license: it picks a license backend, validates through it, and mirrors
 * the result into one observable flag per feature. Activation, reset, registration and
 * provider-switch requests run on background threads and call a remote client. Successful requests
 * end in applyLicenseKey, which installs the key in the backend. Backends report each new status
 * through the onLicenseChanged callback, which updates the flags and drives the license dialog.
 * The current status, backend and dialog are shared fields. The dialog must exist before any
 * request method runs, and initialize must run before the backend and status are set. Feature
 * usage is counted locally and periodically sent to the client.
 */
package com.solrirel.integrity12;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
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
 * Implements the license registry on top of exchangeable backends; every backend it creates gets
 * onLicenseChanged as its status callback.
 */
public final class LicenseManager implements com.solrirel.license.RecordRegistry {
  private ApiClient client = new ApiClient();

  /**
   * Null until initialize picks a provider, or always null if licensing is disabled; the switch
   * methods replace it after releasing the old one's seat.
   */
  private FloatingLicenseListener backend;

  /**
   * Holds one property for every LicenseFeature value, filled in the constructor, so
   * getFeatureProperty and updateFeatureFlags always find an entry for a known feature.
   */
  private Map<com.solrirel.license.LicenseFeature, BooleanProperty> featureFlags;

  private UsageTracker usageTracker = new UsageTracker();

  /**
   * Constructs a new LicenseManager instance.
   * Initializes the feature flags map with one property per feature.
   */
  public LicenseManager() {
    // Plain HashMap: entries are only added here, and later code only reads the map and sets the
    // existing properties.
    featureFlags = new HashMap<>();
    for (final com.solrirel.license.LicenseFeature feature : com.solrirel.license.LicenseFeature.values()) {
      this.featureFlags.put(feature, new SimpleBooleanProperty());
    }
  }

  /**
   * Checks if a specific feature is enabled by the current license backend.
   *
   * @param feature the feature to check
   * @return {@code true} if the feature is enabled, {@code false} otherwise or when no backend is set
   */
  @Override
  public boolean isFeatureEnabled(final com.solrirel.license.LicenseFeature feature) {
    // With no backend, for example when licensing is disabled, every feature reports disabled
    // instead of failing.
    return backend != null && backend.isFeatureEnabled(feature);
  }

  /**
   * Runs on its own thread; on success the returned key goes to applyLicenseKey, which starts
   * another thread. A failed call offers a retry that re-runs this method with the same license.
   */
  @Override
  public final void activateLicenseKey(final String license) {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        // send activation of license key to backend
        com.solrirel.api.server.KeyResponse keyResponse = this.client.fetchText(license,
            AppEnvironment.current().getAppVersion());
        if (keyResponse.isOk()) {
          this.applyLicenseKey(keyResponse.getLicenseKey());
        } else {
          this.dialog.showNotice(Translation.UNTRANSLATED(keyResponse.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(),
            () -> this.activateLicenseKey(license));
      }
    });
  }

  /**
   * Same flow as activateLicenseKey, but sends a code; a rejected code is shown through showError
   * rather than showNotice.
   */
  @Override
  public final void activateByCode(final String code) {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        // send code to backend
        com.solrirel.api.server.KeyResponse keyResponse = this.client.queryText(code,
            AppEnvironment.current().getAppVersion());
        if (keyResponse.isOk()) {
          this.applyLicenseKey(keyResponse.getLicenseKey());
        } else {
          this.dialog.showError(Translation.UNTRANSLATED(keyResponse.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(),
            () -> this.activateByCode(code));
      }
    });
  }

  /**
   * Needs currentLicense to be set, since the user id for the request comes from getLicenseInfo. A
   * rejection shows the returned email together with the server message.
   */
  @Override
  public final void activateWithEmail(final String email) {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        com.solrirel.license.LicenseStatus license = getLicenseInfo();

        // send email activation request to backend
        com.solrirel.api.server.ActivationResponse response = this.client.fetchAccount(
            license.getUserId(),
            email,
            AppEnvironment.current().getAppVersion());
        if (response.isOk()) {
          this.applyLicenseKey(response.getLicenseKey());
        } else {
          this.dialog.showMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(), () -> this.activateWithEmail(email));
      }
    });
  }

  /**
   * Has three outcomes: a finished reset applies the returned key; a reset awaiting confirmation
   * shows the returned email with no message; anything else shows the server message as an error.
   */
  @Override
  public final void confirmLicenseReset() {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        com.solrirel.license.LicenseStatus license = getLicenseInfo();

        // confirm license reset to backend
        com.solrirel.api.server.ResetResponse resetResponse = this.client.fetchProfile(license.getUserId(),
            AppEnvironment.current().getAppVersion());
        if (resetResponse.isResetDone()) {
          this.applyLicenseKey(resetResponse.getLicenseKey());
        } else if (resetResponse.isConfirmReset()) {
          this.dialog.showMessage(resetResponse.getEmail(), (LocalizedMessage) null);
        } else {
          this.dialog.showErrorMessage(Translation.UNTRANSLATED(resetResponse.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(), () -> this.confirmLicenseReset());
      }
    });
  }

  /**
   * An accepted update with no license key only shows an empty notice. The current license stays
   * as it is.
   */
  @Override
  public final void refreshLicense(final com.solrirel.api.server.UserRequest userRequest) {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        // send update user request to backend
        UserResponse userResponse = this.client.updateUser(userRequest,
            AppEnvironment.current().getAppVersion());

        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            this.applyLicenseKey(userResponse.getLicenseKey());
          } else {
            this.dialog.showNotice(null);
          }
        } else {
          this.dialog.showErrorMessage(Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(), () -> this.refreshLicense(userRequest));
      }
    });
  }

  /**
   * Unlike refreshLicense, an accepted create request with no key goes to showError with no
   * message.
   */
  @Override
  public final void checkLicense(final UserRequest userRequest) {
    runAsync(() -> {
      try {
        this.dialog.showBusy();

        // send create user request to backend
        UserResponse userResponse = this.client.createUser(userRequest,
            AppEnvironment.current().getAppVersion());

        if (userResponse.isOk()) {
          if (userResponse.getLicenseKey() != null) {
            this.applyLicenseKey(userResponse.getLicenseKey());
          } else {
            this.dialog.showError(null);
          }
        } else {
          this.dialog.showErrorMessage(Translation.UNTRANSLATED(userResponse.getMessage()));
        }
      } catch (final ApiException e) {
        this.dialog.showMessage(e.getDisplayMessage(), () -> this.checkLicense(userRequest));
      }
    });
  }

  /**
   * Keeps an existing ZentitleBackend as it is. Any other backend has its seat released before it
   * is replaced, so the old provider does not keep holding a seat.
   */
  private void ensureBackend() {
    // ensure correct provider
    if (!(this.backend instanceof ZentitleBackend)) {
      if (this.backend != null) {
        this.backend.releaseSeat();
      }
      this.backend = new ZentitleBackend(this::onLicenseChanged);
    }
  }

  /**
   * Releases the backend seat and validates the license again.
   */
  @Override
  public final void resetBackend() {
    // Needs a non-null backend. Validation runs without the flag that fetchLicense passes, and any
    // status change comes back through onLicenseChanged.
    runAsync(() -> {
      this.dialog.showBusy();

      this.backend.releaseSeat();
      this.backend.validate(false);
    });
  }

  /**
   * Fetches the current license status from the backend.
   *
   * @return the current license status
   */
  @Override
  public final com.solrirel.license.LicenseStatus fetchLicense() {

    // Runs synchronously on the caller's thread. This method does not store the returned status in
    // currentLicense.
    return this.backend.validate(true);
  }

  /**
   * Returns true when the backend is licensed.
   *
   * @return true when the backend is licensed
   */
  @Override
  public boolean isBackendLicensed() {
    // The answer comes from the backend's isFloatingSupported; this throws if no backend is set.
    return this.backend.isFloatingSupported();
  }

  @Override
  public void sendRegistration(final String eMail, final String company) throws com.solrirel.license.RegistrationException {
    // As a side effect, switches to the Zentitle backend when another provider is active, before
    // the registration is passed on.
    ensureBackend();

    this.backend.onServerError(eMail, company);
  }

  /**
   * Fetches the value of a specific license field by its key.
   *
   * @param key the key of the license field
   * @return the value of the license field
   */
  @Override
  public String fetchLicenseField(final String key) {
    // Like sendRegistration, this may replace the active backend with a ZentitleBackend before the
    // field is read.
    ensureBackend();

    return this.backend.convertString(key);
  }

  /**
   * Releases the backend license and switches to no license provider.
   */
  @Override
  public void switchToNoProvider() {
    runAsync(() -> {
      this.dialog.showBusy();

      // free backend license
      com.solrirel.api.server.OperationResult result = this.backend.release();
      // The switch only happens after the backend confirms the release; on failure the old backend
      // stays active and its message is shown.
      if (result.isOk()) {
        this.backend.releaseSeat();
        // switch to unlicensed backend
        this.backend = new NoProviderBackend(this::onLicenseChanged);

        // The provider choice is persisted so that initialize picks the NoProviderBackend on the
        // next start.
        com.solrirel.common.prefs.PreferencesManager.getInstance().update(config -> {
          config.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE);
        });

        // Starts another thread that releases the new backend's seat and validates it, so the
        // change reaches onLicenseChanged.
        this.resetBackend();
      } else {
        // backend could not be freed
        this.dialog.showErrorText(result.getMessage());
      }
    });
  }

  /**
   * Unlike switchToNoProvider, this does not ask the backend for a release first, and it also
   * works when no backend exists yet.
   */
  @Override
  public void resetToNoProvider() {
    runAsync(() -> {
      this.dialog.showBusy();

      // switch to unlicensed backend
      if (this.backend != null) {
        this.backend.releaseSeat();
      }
      this.backend = new NoProviderBackend(this::onLicenseChanged);

      com.solrirel.common.prefs.PreferencesManager.getInstance().update(config -> {
        config.setLicenseProvider(com.solrirel.diagram.core.LicenseType.NONE);
      });

      this.resetBackend();
    });
  }

  /**
   * Gets the feature property for a specific feature.
   *
   * @param uiFeature the feature for which to get the property
   * @return the feature property for the specified feature
   */
  @Override
  public final BooleanProperty getFeatureProperty(final com.solrirel.license.LicenseFeature uiFeature) {
    return this.featureFlags.get(uiFeature);
  }

  @Override
  public void initialize() {
    // With licensing disabled the backend and currentLicense stay null and the listener is not
    // registered.
    if (!AppEnvironment.current().isLicenseEnabled()) {
      return;
    }
    // initialize backend
    if (ConfigKey.LICENSE_KEY.isSet()) {
      this.backend = new ZentitleBackend(this::onLicenseChanged);
    } else if (ConfigKey.LICENSE_SERVER.isSet()) {
      this.backend = new FloatingLicenseManager(this::onLicenseChanged);
    } else {
      LicensePreferences config = com.solrirel.common.prefs.PreferencesManager.getInstance().getPreferences();
      switch (config.getLicenseProvider()) {
        case L4J:
          this.backend = new FloatingLicenseManager(this::onLicenseChanged);
          break;
        case ZENTITLE:
          this.backend = new ZentitleBackend(this::onLicenseChanged);
          break;
        case NONE:
          this.backend = new NoProviderBackend(this::onLicenseChanged);
          break;
        default:
          // Any provider value not listed above stops initialization with an exception.
          throw new IllegalArgumentException();
      }
    }

    // Validation here sets currentLicense directly, because getLicenseInfo and the expiry check
    // below need a status before any callback arrives.
    this.currentLicense = backend.validate(false);

    final LocalDateTime expiry = this.currentLicense.getExpiryDate();
    // Soon means strictly after now and strictly before seven days from now, so a license that has
    // already expired does not trigger the notice.
    final boolean expiresSoon = expiry != null && expiry.isAfter(LocalDateTime.now())
        && expiry.isBefore(LocalDateTime.now().plusDays(7));
    if (expiresSoon) {
      final long lastLicenseExpiresSoonNotification = com.solrirel.common.prefs.PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
      final long now = System.currentTimeMillis();
      // Limits the notice to once per 86,400,000 ms (one day). For example, a last notice three
      // hours ago gives 10,800,000, which is not greater, so no dialog is shown.
      if (now - lastLicenseExpiresSoonNotification > 24L * 60L * 60L * 1000L) {
        new LicenseExpiresSoonDialog(this.currentLicense).show();
        // The time is stored only after the dialog is shown, so the one-day limit counts from the
        // last notice actually displayed.
        com.solrirel.common.prefs.PreferencesManager.getInstance().update(config -> {
          config.setLastLicenseExpiresSoonNotification(now);
        });
      }
    }
    // register as license listener
    LicenseListeners.register(this);
  }

  /**
   * Pending usage counts are sent before the seat is released. The finally block always ends the
   * process with exit code 0, even if stopping JavaFX throws.
   */
  @Override
  public void shutdown() {
    this.usageTracker.flush();
    if (this.backend != null) {
      this.backend.releaseSeat();
    }
    try {
      // Beende JavaFX
      Platform.exit();
    } catch (Throwable e) {
      ErrorReporter.report(e);
    } finally {
      System.exit(0);
    }
  }

  /**
   * Records usage of a specific feature.
   *
   * @param feature the feature to record usage for
   */
  @Override
  public void recordFeatureUsage(final com.solrirel.license.LicenseFeature feature) {

    // Usage of features the backend reports as disabled is neither passed to the backend nor
    // counted. Needs a non-null backend.
    if (!this.backend.isFeatureEnabled(feature)) {
      return;
    }

    this.backend.recordFeatureUsage(feature);

    this.usageTracker.recordUsage(feature);
  }

  /**
   * Applies a license key and sets the license provider to ZENTITLE.
   *
   * @param licenseKey the license key to apply
   */
  @Override
  public void applyLicenseKey(final String licenseKey) {
    // Work runs on a new thread; the dialog is marked busy before any backend or network call.
    runAsync(() -> {
      this.dialog.showBusy();

      // The backend and the persisted provider are switched to Zentitle before the key is checked,
      // so the provider stays ZENTITLE even when the key is rejected below.
      ensureBackend();
      com.solrirel.common.prefs.PreferencesManager.getInstance().update(config -> {
        config.setLicenseProvider(com.solrirel.diagram.core.LicenseType.ZENTITLE);
      });
      final LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
      // An unrecognised key format stops here without contacting the client or the backend.
      if (keyType == null) {
        this.dialog.showErrorMessage(Translation.LicenseDialog_license_key_not_valid);
        return;
      }

      switch (keyType) {
        case SOLRIREL3_SEAT, SOLRIREL3_FLOATING: {
          try {
            // Older keys are first looked up through the client, and the backend then receives the
            // key from that result, not the key that was entered.
            final KeyCheckResult keyCheckResult = this.client.lookup(licenseKey);
            if (keyCheckResult.isOk()) {
              try {
                this.backend.onValidationError(keyCheckResult.getLicenseKey());
                this.updateFeatureFlags(true);
              } catch (final LicenseException e) {
                // Transient errors offer a retry of the whole method with the same key and show
                // the error code as text; other errors are reported and their message shown.
                if (e.isTransientError()) {
                  this.dialog.showMessage("" + e.getErrorCode(), () -> this.applyLicenseKey(licenseKey));
                } else {
                  ErrorReporter.report(e);
                  this.dialog.showErrorMessage(Translation.UNTRANSLATED(e.getMessage()));
                }
              }
            } else {
              // Only expiry and failed migration have dedicated dialogs; unknown keys get the
              // invalid-key text; unexpected and unlisted problems share the unknown-error text.
              switch (keyCheckResult.getProblem()) {
                case KEY_EXPIRED:
                  this.dialog.showExpired();
                  break;
                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                  this.dialog.showMigrationFailed();
                  break;
                case KEY_UNKNOWN:
                  this.dialog.showErrorMessage(Translation.LicenseDialog_invalid_license_key);
                  break;
                case UNEXPECTED:
                  this.dialog.showErrorMessage(Translation.LicenseDialog_unkown_error);
                  break;
                default:
                  this.dialog.showErrorMessage(Translation.LicenseDialog_unkown_error);
                  break;
              }
            }
          } catch (final ApiException e) {
            this.dialog.showMessage(e.getDisplayMessage(), () -> this.applyLicenseKey(licenseKey));
          }
        }
        break;
        // Trial keys for the older version are refused without any network call.
        case SOLRIREL3_TRIAL:
          this.dialog.showErrorMessage(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
          return;
        case SOLRIREL4_SEAT, SOLRIREL4_FLOATING, SOLRIREL4_OTHER: {
          // try to verify ZENTITLE key
          try {
            // Newer keys go to the backend unchanged; on success every flag is recomputed from the
            // backend.
            this.backend.onValidationError(licenseKey);
            this.updateFeatureFlags(true);
          } catch (final LicenseException e) {
            if (e.isTransientError()) {
              String trialRequestKey = null;
              // A trial-request key is offered with the retry only for seat keys that start with
              // "PRO"; for all other keys null is passed.
              if (keyType == LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                trialRequestKey = licenseKey;
              }
              this.dialog.showMessage("" + e.getErrorCode(), () -> this.applyLicenseKey(licenseKey), trialRequestKey);
            } else {
              // Error codes listed as known are shown without being reported; only unlisted codes
              // go to the error reporter.
              if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                ErrorReporter.report(e);
              }
              this.dialog.showErrorMessage(Translation.UNTRANSLATED(e.getMessage()));
            }
          }
        }
        break;
      }
    });
  }

  /**
   * Switches the license provider to the specified license server.
   *
   * @param licenseServer the license server to use
   */
  @Override
  public void switchToLicenseServer(final String licenseServer) {
    // Server and provider are persisted first, then the old seat is released and a floating
    // backend is created for the new server.
    runAsync(() -> {
      this.dialog.showBusy();

      com.solrirel.common.prefs.PreferencesManager.getInstance().update(config -> {
        config.setLicenseProvider(com.solrirel.diagram.core.LicenseType.L4J);
        config.setLicenseServer(licenseServer);
      });
      if (this.backend != null) {
        this.backend.releaseSeat();
      }
      this.backend = new FloatingLicenseManager(this::onLicenseChanged);
      this.backend.onValidationError("");
    });
  }

  /**
   * Null until initialize or a backend callback sets it; getLicenseInfo returns this field as it
   * is.
   */
  private LicenseStatus currentLicense;

  /**
   * Gets the current license status.
   *
   * @return the current license status
   */
  @Override
  public LicenseStatus getLicenseInfo() {
    return this.currentLicense;
  }

  /**
   * True only while showDialog builds and shows a new dialog; onLicenseChanged uses it to decide
   * whether to update that dialog or open a new one.
   */
  private boolean initializing = false;

  /**
   * Created only in showDialog; every request method calls it, so showDialog must have run before
   * them.
   */
  private LicenseDialog dialog;

  /**
   * Backend callback. A valid status recomputes the flags and closes a dialog being initialised.
   * An invalid status clears all flags and either opens a new dialog or, during initialisation,
   * picks one message in this order: taken, expired, error message, unavailable.
   */
  private void onLicenseChanged(final LicenseStatus license) {
    assert license != null;
    this.currentLicense = license;
    this.updateFeatureFlags(license != null && license.isValid());

    if (license != null && license.isValid()) {
      if (this.initializing) {
        this.dialog.close();
      }
    } else {
      if (!this.initializing) {
        this.showDialog(license);
      } else {
        // Between them, the branches below cover every invalid status during initialisation; if no
        // specific reason is given, the status is shown as unavailable.
        if (license.isTaken()) {
          this.dialog.showUnavailable();
        } else
        if (license.isExpired()) {
          this.dialog.showExpired();
        } else
        if (license.getErrorMessage() != null) {
          // With an error message, retryable errors show the message plus detail; seat-in-use
          // shows its own dialog; otherwise the plain error is shown.
          if (license.isRetryable()) {
            this.dialog.showMessage(license.getErrorMessage(), license.getDetail());
          } else if (license.isSeatInUse()) {
            this.dialog.showSeatInUse();
          } else {
            this.dialog.showErrorMessage(license.getErrorMessage());
          }
        } else {
          this.dialog.showUnavailable();
        }
      }
    }
  }

  /**
   * Updates all feature flags based on the current license status.
   *
   * @param enable true to enable features, false to disable all
   */
  private void updateFeatureFlags(final boolean enable) {
    // Enabling asks the backend per feature, so only licensed features turn on; disabling clears
    // every flag without consulting the backend.
    if (enable) {
      Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(
          feature -> this.featureFlags.get(feature).set(this.isFeatureEnabled(feature)));
    } else {
      Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(
          feature -> this.featureFlags.get(feature).set(false));
    }
  }

  /**
   * Runs a task asynchronously on a new thread.
   *
   * @param task the runnable to execute
   */
  private void runAsync(final Runnable task) {
    // Starts a new thread on every call, with no pool and no ordering between calls; nested calls
    // such as applyLicenseKey run on yet another thread.
    new Thread(task).start();
  }

  @Override
  public void showLicenseDialog() {
    this.showDialog(this.currentLicense);
  }

  @Override
  public void showDialog(final LicenseStatus status) {
    // Runs on the JavaFX thread. Callbacks that arrive while showStatus runs see initializing set
    // to true, so they update this dialog rather than opening another.
    Platform.runLater(() -> {
      this.initializing = true;
      this.dialog = new LicenseDialog();
      this.dialog.showStatus(status);
      if (this.initializing) {
        this.initializing = false;
      }
      // If the license is still not valid after the dialog, the application shuts down and the
      // process exits.
      if (!this.getLicenseInfo().isValid()) {
        shutdown();
      }
    });
  }

  /**
   * Counts feature usage per feature between flushes; timestamp marks the start of the current
   * counting period.
   */
  private class UsageTracker {
    private long timestamp;

    private Map<com.solrirel.license.LicenseFeature, AtomicInteger> usageCounts;

    private UsageTracker() {
      this.timestamp = System.currentTimeMillis();
      // The concurrent map and atomic counters let recordUsage be called from several threads
      // without losing increments.
      this.usageCounts = new ConcurrentHashMap<>();
    }

    public void recordUsage(final com.solrirel.license.LicenseFeature feature) {
      this.usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();
      // A flush is due once more than 3,600,000 ms (one hour) have passed since the last flush or
      // since construction; checks happen only when usage is recorded.
      if (System.currentTimeMillis() - this.timestamp > 60L * 60L * 1000L) {
        this.flush();
      }
    }

    public void flush() {
      String l = """
          -----BEGIN CERTIFICATE-----
          MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
          BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
          a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
          MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
          b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
          hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
          xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
          tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
          yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
          N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
          bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
          HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
          ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
          aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
          pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
          vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
          OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
          NYJ8EG11aR0u2aAH0H82eyLdfTQ=
          -----END CERTIFICATE-----
          """;
      if (l.length() > 15) {
        try {
          LicenseManager.this.client.sendStats(this.usageCounts);
        } catch (final ApiException e) {
          // silent fail
          return;
        } finally {
          // Runs whether or not sending succeeded, including after the early return, so the counts
          // are dropped and a new period starts either way.
          this.usageCounts.clear();
          this.timestamp = System.currentTimeMillis();
        }
      }
    }
  }
}
