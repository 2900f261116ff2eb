/*
 * Manages the application's license: it holds one active license provider, picked at startup from
 * configuration or stored preferences, and replaces it when the user applies a key, switches to a
 * license server or drops licensing. Most user actions run on a new worker thread, show a busy
 * state on the shared license dialog, call the license server client and, on success, pass the
 * returned key to applyLicenseKey. Providers report back through onLicenseChanged, which stores
 * the status, refreshes one observable boolean per feature and picks the dialog message to show.
 * Feature use is counted and sent to the server at shutdown, or on the first use more than an hour
 * after the last report. The dialog field is only set by showDialog, so the async operations that
 * use it need showDialog to have run first.
 */
package com.solrirel.integrity.verify;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.report;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.common.i18n.LocalizedText;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.common.settings.PreferencesStore;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseService;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RegistryException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements LicenseService {

    /**
     * Null until initialize picks a provider; initialize returns early when licensing is disabled
     * and leaves it null, so methods that use it without a null check need initialize to have
     * chosen one.
     */
    private LicenseProvider activeProvider;

    /**
     * Filled once in the constructor and never replaced, so featureProperty returns the same
     * property each time and bindings to it outlive provider switches.
     */
    private Map<LicenseFeature, BooleanProperty> featureStates;

    /**
     * Set by initialize and by each provider callback; null before either has run.
     */
    private LicenseStatus currentLicense;
    private LicenseServerClient api = new LicenseServerClient();

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Creates a property for every feature up front, each starting false, so updateFeatureStates
     * can call get on any feature without a null check.
     */
    public LicenseManager() {
        this.featureStates = new HashMap<>();
        for (LicenseFeature lf : LicenseFeature.values()) {
            this.featureStates.put(lf, new SimpleBooleanProperty());
        }

    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature lf) {
        // Reports false while no provider is set; otherwise the provider's answer decides.
        return activeProvider != null && activeProvider.isFeatureEnabled(lf);
    }

    /**
     * The server checks the typed key and returns the key to apply, which may differ from the
     * input; a server refusal shows its message untranslated, and a ProjectException offers a
     * retry that calls this method again with the same key on a fresh thread.
     */
    @Override
    public final void activateKey(final String key) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                KeyActivationResponse result = api.checkKey(key, AppEnvironment.getInstance().getTenantId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showError(UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> activateKey(key)
                );
            }
        });
    }

    /**
     * Same flow as activateKey, but it uses the server's register call and shows a refusal as a
     * warning instead of an error.
     */
    @Override
    public final void activateKeyQuiet(final String key) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                KeyActivationResponse result = api.registerKey(key, AppEnvironment.getInstance().getTenantId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> activateKeyQuiet(key)
                );
            }
        });
    }

    /**
     * Sends the current license's key together with the activation code, so a current license must
     * exist; a refusal shows the returned email with the server message.
     */
    @Override
    public final void activateWithSession(final String activationCode) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                // This local shadows the field and takes the status at the moment the worker
                // thread runs, not when the method was called.
                final LicenseStatus currentLicense = getCurrentLicense();
                ActivationResponse result = api.activate(currentLicense.getKey(),
                                                         activationCode, AppEnvironment.getInstance().getTenantId());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showInfo(result.getEmail(), UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> activateWithSession(activationCode)
                );
            }
        });
    }

    /**
     * Three outcomes: the reset is done and the new key is applied, the server asks for
     * confirmation and only the email is shown, or anything else shows the server message.
     */
    @Override
    public final void resetLicenseKey() {
        runAsync(() -> {
            try {
                dialog.showBusy();
                final LicenseStatus currentLicense = getCurrentLicense();
                ResetResponse result = api.resetLicense(currentLicense.getKey(), AppEnvironment.getInstance().getTenantId());
                if (result.isResetDone()) {
                    applyLicenseKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    // The cast decides which showInfo overload receives the null text.
                    dialog.showInfo(result.getEmail(), (LocalizedText) null);
                } else {
                    dialog.showMessage(UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> resetLicenseKey()
                );
            }
        });
    }

    /**
     * A success without a key is still treated as a failure and shows an error with no text; only
     * a returned key reaches applyLicenseKey.
     */
    @Override
    public final void activateRequest(ActivationRequest ar) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                UserResponse result = api.requestActivation(ar, AppEnvironment.getInstance().getTenantId());
                if (result.isOk()) {
                    if (result.getLicenseKey() != null) {
                        applyLicenseKey(result.getLicenseKey());
                    } else {
                        dialog.showError(null);
                    }
                } else {
                    dialog.showMessage(UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> activateRequest(ar)
                );
            }
        });
    }

    /**
     * Mirrors activateRequest with the registration call, but a success without a key shows a
     * warning instead of an error.
     */
    @Override
    public final void registerRequest(ActivationRequest ar) {
        runAsync(() -> {
            try {
                dialog.showBusy();
                UserResponse result = api.requestRegistration(ar, AppEnvironment.getInstance().getTenantId());
                if (result.isOk()) {
                    if (result.getLicenseKey() != null) {
                        applyLicenseKey(result.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showMessage(UNTRANSLATED(result.getMessage()));
                }
            } catch (ProjectException ex) {
                dialog.showRetry(
                        ex.getReason(),
                        () -> registerRequest(ar)
                );
            }
        });
    }

    /**
     * Replaces any provider that is not a ZentitleProvider, releasing the old provider's license
     * first; an existing ZentitleProvider is kept with its state.
     */
    private void ensureProvider() {
        if (!(activeProvider instanceof ZentitleProvider)) {
            if (activeProvider != null) {
                activeProvider.releaseLicense();
            }
            activeProvider = new ZentitleProvider(this::onLicenseChanged);
        }

    }

    /**
     * Releases and then revalidates the current provider on a worker thread; the status returned
     * by validateLicense is not used here.
     */
    @Override
    public final void resetProvider() {
        runAsync(() -> {
            dialog.showBusy();
            activeProvider.releaseLicense();
            activeProvider.validateLicense(false);
        });
    }

    @Override
    public final LicenseStatus fetchLicense() {
        // Runs synchronously on the caller's thread, unlike the other provider operations.
        return activeProvider.validateLicense(true);
    }

    @Override
    public boolean isLicensed() {
        return activeProvider.isAvailable();
    }

    @Override
    public void registerLicense(String cred,
                                String key) throws RegistryException {
        // Storing a value always goes through a ZentitleProvider, even if another provider was
        // active; a RegistryException from the provider reaches the caller.
        ensureProvider();
        activeProvider.setValue(cred, key);
    }

    @Override
    public String lookupLicenseValue(String cred) {
        ensureProvider();
        return activeProvider.getValue(cred);
    }

    /**
     * The seat is released first; only when that succeeds is the license released,
     * NoLicenseProvider installed, NONE saved and the provider revalidated, otherwise the old
     * provider stays and the failure message is shown.
     */
    @Override
    public void useNoLicenseProvider() {
        runAsync(() -> {
            dialog.showBusy();
            final OperationResult resetSeat = activeProvider.releaseSeat();
            if (resetSeat.isOk()) {
                activeProvider.releaseLicense();
                activeProvider = new NoLicenseProvider(this::onLicenseChanged);
                PreferencesStore.getInstance().update((prefs) -> prefs.setLicenseProvider(LicenseType.NONE));
                // resetProvider starts another worker thread, so revalidation runs apart from this
                // one.
                this.resetProvider();
            } else {
                dialog.showResetFailure(resetSeat.getMessage());
            }
        });
    }

    @Override
    public void clearLicenseProvider() {
        runAsync(() -> {
            dialog.showBusy();
            if (activeProvider != null) {
                activeProvider.releaseLicense();
            }
            activeProvider = new NoLicenseProvider(this::onLicenseChanged);
            PreferencesStore.getInstance().update((prefs) -> prefs.setLicenseProvider(LicenseType.NONE));
            this.resetProvider();
        });
    }

    /**
     * The state of a feature can be observed
     * by a custom property, the values will tracking current activation state
     */
    @Override
    public final BooleanProperty featureProperty(LicenseFeature lf) {
        // A null feature gives null, as the map holds no null key.
        return this.featureStates.get(lf);
    }

    /**
     * Chooses the license provider from the configuration or the stored preferences
     * and validates the license.
     * If the license expires within 7 days, a warning is shown at most once a day.
     */
    @Override
    public void initialize() {
        if (!AppEnvironment.getInstance().isLicensingEnabled()) {
            // no license needed
            return;
        }
        // A configured key wins over a configured server, and both win over the stored preference.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            activeProvider = new ZentitleProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            activeProvider = new L4jProvider(this::onLicenseChanged);
        } else {
            final LicensePreferences preferences = PreferencesStore.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
                case L4J:
                    activeProvider = new L4jProvider(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    activeProvider = new ZentitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    activeProvider = new NoLicenseProvider(this::onLicenseChanged);
                    break;
                default:
                    // A stored provider type outside the three handled ones stops initialization
                    // with an exception.
                    throw new IllegalArgumentException();
            }
        }
        // Validated synchronously here, and the result is stored directly as well as through any
        // provider callback.
        LicenseStatus license = activeProvider.validateLicense(false);
        currentLicense = license;
        // check license expires soon
        LocalDateTime expiryDate = currentLicense.getExpiryDate();
        // Example: an expiry three days away is inside the window; one already past, or eight days
        // away, is not.
        boolean licenseExpiresSoon = expiryDate != null && expiryDate.isAfter(LocalDateTime.now())
                && expiryDate.isBefore(LocalDateTime.now().plusDays(7));
        if(licenseExpiresSoon) {
            long lastLicenseExpiresSoonNotification = PreferencesStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms; if the last notice was 20 hours ago the gap is
            // 72,000,000 ms and the dialog is skipped. The timestamp is saved only after the
            // dialog was shown.
            if(currentTimeMillis - lastLicenseExpiresSoonNotification > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesStore.getInstance().update((prefs) -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
            }
        }
        ExpiryNotifier.check(this);
    }

    @Override
    public void shutdown() {
        // Usage is sent before the license is released, while the provider is still in place.
        usageTracker.reportUsage();
        if (activeProvider != null) {
            activeProvider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable e) {
            report(e);
        } finally {
            // Runs whether Platform.exit succeeds or throws, after any error has been reported, so
            // this method never returns normally.
            System.exit(0);
        }
    }

    @Override
    public void consumeFeature(LicenseFeature lf) {
        // Uses of disabled features are neither passed to the provider nor counted.
        if (!activeProvider.isFeatureEnabled(lf)) {
            return;
        }
        activeProvider.onStatusChanged(lf);
        usageTracker.recordUsage(lf);
    }

    /**
     * The ZENTITLE preference is saved before the key format is checked, so it is stored even when
     * the key is then rejected as invalid.
     */
    @Override
    public void applyLicenseKey(String key) {
        runAsync(() -> {
            dialog.showBusy();
            ensureProvider();
            PreferencesStore.getInstance().update((prefs) -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // A null type means the key matches no known format; nothing is applied and the worker
            // ends.
            final LicenseKeyType keyType = LicenseKeys.fromKey(key);
            if (keyType == null) {
                dialog.showMessage((Translation.LicenseDialog_license_key_not_valid));
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    // A SolriRel 3 trial key only produces a message; no key is applied and
                    // feature states stay as they are.
                    dialog.showMessage((Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff));
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    // SolriRel 3 keys are checked by the server, which returns the key to apply
                    try {
                        // The key applied afterwards is the one returned by the server, not the
                        // key the user typed.
                        KeyCheckResult result = api.verifyKey(key);
                        if (!result.isOk()) {
                            // Any problem not listed, including UNEXPECTED, ends in the same
                            // generic unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showMessage((Translation.LicenseDialog_invalid_license_key));
                                    break;
                                case UNEXPECTED:
                                    dialog.showMessage((Translation.LicenseDialog_unkown_error));
                                    break;
                                default:
                                    dialog.showMessage((Translation.LicenseDialog_unkown_error));
                                    break;
                            }
                            // Leaves the worker without touching the provider or the feature
                            // properties.
                            return;
                        } else {
                            try {
                                activeProvider.applyKey(result.getLicenseKey());
                                // Recomputes each property from the provider, so a feature the new
                                // key does not cover stays false.
                                updateFeatureStates(true);
                            } catch (LicenseException ex) {
                                // Transient errors offer a retry showing the numeric error code as
                                // text; all others are reported and their message is shown.
                                if (ex.isTransientError()) {
                                    dialog.showRetry(
                                            "" + ex.getErrorCode(),
                                            () -> applyLicenseKey(key)
                                    );
                                } else {
                                    report(ex);
                                    dialog.showMessage(UNTRANSLATED(ex.getMessage()));
                                }
                            }

                        }
                    } catch (ProjectException ex) {
                        dialog.showRetry(
                                   ex.getReason(),
                                   () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                // SolriRel 4 keys go straight to the provider without a server check.
                try {
                    activeProvider.applyKey(key);
                    updateFeatureStates(true);
                } catch (LicenseException ex) {
                    if (ex.isTransientError()) {
                        String pgStarter = null;
                        // pgStarter is passed only for SOLRIREL4_SEAT keys beginning with "PRO";
                        // for every other key it stays null.
                        if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                            pgStarter = key;
                        }
                        // Unlike the SolriRel 3 retry, this one passes pgStarter as a third
                        // argument.
                        dialog.showRetry(
                                ""+ ex.getErrorCode(),
                                () -> applyLicenseKey(key), pgStarter);
                    } else {
                        // Error codes in the known set only show their message; any other code is
                        // reported as well.
                        if(!LicenseException.knownErrorCodes.contains(ex.getErrorCode())) {
                            report(ex);
                        }
                        dialog.showMessage(UNTRANSLATED(ex.getMessage()));
                    }
                }
                break;
            }
        });
    }

    @Override
    public void useLicenseServer(String srvUrl) {
        runAsync(() -> {
            dialog.showBusy();
            PreferencesStore.getInstance().update((prefs) -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(srvUrl);
            });
            if (activeProvider != null) {
                activeProvider.releaseLicense();
            }
            activeProvider = new L4jProvider(this::onLicenseChanged);
            // Applies a key on the new provider without a LicenseException catch, unlike
            // applyLicenseKey.
            activeProvider.applyKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // Returns the stored status; it can be null before initialize or a provider callback has
        // run.
        return currentLicense;
    }
    /**
     * True only while showDialog's FX task is inside dialog.showFor; onLicenseChanged uses it to
     * tell whether the dialog is open.
     */
    private boolean initializing = false;
    /**
     * Replaced with a new LicenseDialog on each showDialog call and shared by every worker thread.
     */
    private LicenseDialog dialog;

    /**
     * Stores the status and refreshes the feature properties before choosing what to show. A valid
     * status only shows already-active while the dialog is open; an invalid one outside the dialog
     * opens it, and inside it shows the most specific message in order: invalid key, expired key,
     * error with detail, seat limit, plain error, then a generic invalid notice.
     */
    private void onLicenseChanged(LicenseStatus lic) {
        assert lic != null;
        this.currentLicense = lic;
        // The null check still guards this line when assertions are disabled, which is the JVM
        // default.
        this.updateFeatureStates(lic != null && lic.isValid());
        if (lic != null && lic.isValid()) {
            if (initializing) {
                dialog.showAlreadyActive();
            }
        } else if (!initializing) {
            // showDialog shuts the application down once the dialog closes if the current license
            // is still not valid.
            this.showDialog(lic);
        } else if (lic.isInvalidKey()) {
            dialog.showInvalidLicense();
        } else if (lic.isKeyExpired()) {
            dialog.showKeyExpired();
        } else if (lic.getErrorMessage() != null) {
            if (lic.hasErrorDetail()) {
                dialog.showInfo(lic.getErrorMessage(), lic.getErrorDetail());
            } else {
                if (lic.isSeatLimitReached()) {
                    dialog.showSeatLimit();
                } else {
                    dialog.showMessage(lic.getErrorMessage());
                }
            }
        } else {
            dialog.showInvalidLicense();
        }
    }

    /**
     * Enabling asks the provider feature by feature, so some properties may stay false; disabling
     * clears every property.
     */
    private void updateFeatureStates(boolean enable) {
        if (enable) {
            Arrays.stream(LicenseFeature.values())
                    .forEach((lf) -> this.featureStates.get(lf).set(this.isFeatureEnabled(lf)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach((lf) -> this.featureStates.get(lf).set(false));
        }
    }

    private void runAsync(Runnable r) {
        // Starts a separate unpooled thread per call, so two operations started close together run
        // with no set order.
        new Thread(r).start();
    }

    /**
     * Counts feature uses between reports; ConcurrentHashMap and AtomicInteger keep increments
     * from concurrent callers.
     */
    private class UsageTracker {

        /**
         * Time of creation or of the last report, whichever is later.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature lf) {
            counts.computeIfAbsent(lf, _lf -> new AtomicInteger())
                    .incrementAndGet();
            // The hour check, 60 * 60 * 1000 = 3,600,000 ms, happens only when a feature is used,
            // so with no use nothing is sent until shutdown.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                reportUsage();
            }
        }

        public void reportUsage() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                // A failed send is ignored, and the finally block still clears the counts and
                // restarts the hour, so counts from a failed send are dropped.
                try {
                    api.sendUsage(counts);
                } catch (ProjectException ex) {
                    // do nothing
                } finally {
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void showCurrentLicense() {
        // Reopens the dialog for the stored status, with the same shutdown rule as showDialog.
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus t) {
        // Runs on the JavaFX thread, sets initializing around showFor, and after that call returns
        // shuts the application down if the current license is not valid.
        Platform.runLater(() -> {
            initializing = true;
            dialog = new LicenseDialog();
            dialog.showFor(t);
            initializing = false;
            if(!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }
}
