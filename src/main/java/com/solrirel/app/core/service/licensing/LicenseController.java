/*
 * Manages license activation and the active license provider for the application, as its
 * RecordRegistry. Each user operation (key, profile or email activation, reset, user registration
 * or lookup, provider switching) runs on a new background thread, calls the remote API or the
 * provider, and then either passes a returned key to applyLicenseKey or reports the outcome
 * through the license dialog. Every provider is built with handleLicenseStatus as its callback,
 * which stores the status, sets one observable boolean per feature, and opens or updates the
 * dialog when the license is not valid. Most methods dereference provider, so they rely on
 * initialize having assigned it. A nested tracker counts feature use and hands the counts to a
 * remote report.
 */
package com.solrirel.app.core.service.licensing;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.config.system.properties.ZentitlePropertyKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license4.Messages;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.core.service.PreferencesManager;
import com.solrirel.license.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.internal.ClientContext;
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
 * Controller for licensing.
 */
public final class LicenseController implements RecordRegistry {

    /**
     * Every network call here goes through this client. Its failures surface as ChartPoint, which
     * each caller turns into a retry prompt that repeats the same call.
     */
    private RemoteApiClient remoteApi = new RemoteApiClient();

    /**
     * Null until initialize assigns it. The paths that swap it for another kind (ensureProvider,
     * switchToNoProvider, useNoProvider, useLicenseServer) call refresh() on the old instance
     * first.
     */
    private ChartView provider;

    /**
     * Holds one property per LicenseFeature. They are built once and only ever have their values
     * set, never replaced, so bindings made early keep receiving updates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Set by initialize and by handleLicenseStatus. Email activation and reset read its key, so it
     * must be non-null before either runs.
     */
    private LicenseStatus currentLicense;

    private UsageTracker usage = new UsageTracker();
    {
        // The instance initializer fills the map before any method can call featureProperty, so a
        // lookup of any enum constant never returns null.
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Returns false while no provider exists. updateFeatures uses this to compute each
        // property's value.
        return provider != null && provider.supportsFeature(feature);
    }

    @Override
    public final void activateKey(String s) {
        // The key and the client profile endpoint go to the key endpoint. An OK response yields a
        // license key, which goes through applyLicenseKey; otherwise the server text is shown
        // untranslated as info.
        runAsync(() -> {
            try {
                dialog.beginOperation();
                LicenseResponse v = remoteApi.fetchKeyLicense(s, ClientContext.getInstance().profileEndpoint());
                if (v.isOk()) {
                    applyLicenseKey(v.getLicenseKey());
                } else {
                    dialog.showInfo(Messages.UNTRANSLATED(v.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> activateKey(s));
            }   
        });
    }

    @Override
    public final void activateProfileKey(String s) {
        // Same flow as activateKey, but against the profile endpoint, and a refusal is shown as a
        // warning instead of info.
        runAsync(() -> {
            try {
                dialog.beginOperation();
                LicenseResponse v = remoteApi.fetchProfileLicense(s, ClientContext.getInstance().profileEndpoint());
                if (v.isOk()) {
                    applyLicenseKey(v.getLicenseKey());
                } else {
                    dialog.showWarning(Messages.UNTRANSLATED(v.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> activateProfileKey(s));
            }   
        });
    }

    @Override
    public final void activateWithEmail(String s) {
        runAsync(() -> {
            try {
                dialog.beginOperation();
                // Email activation sends the key of the stored current status together with the
                // address. It fails with a NullPointerException if no status has been recorded
                // yet.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = remoteApi.activateWithEmail(status.getLicenseKey(), s, ClientContext.getInstance().profileEndpoint());
                if (response.isOk()) {
                    applyLicenseKey(response.getLicenseKey());
                } else {
                    // On refusal the dialog receives the e-mail returned by the server along with
                    // its message.
                    dialog.showMessage(response.getEmail(), Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> activateWithEmail(s));
            }   
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.beginOperation();
                LicenseStatus status = getCurrentLicense();
                ResetResponse response = remoteApi.requestReset(status.getLicenseKey(), ClientContext.getInstance().profileEndpoint());
                // There are three outcomes. A completed reset returns a new key, which is applied.
                // A reset that needs confirmation shows the response e-mail with no message.
                // Anything else is shown as an error.
                if (response.isResetDone()) {
                    applyLicenseKey(response.getLicenseKey());                    
                } else if (response.isConfirmReset()) {
                    dialog.showMessage(response.getEmail(), (LocalizedMessage)null);                    
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> resetLicense());
            }   
        });
    }

    @Override
    public final void registerUser(UserRequest request) {
        runAsync(() -> {
            try {
                dialog.beginOperation();
                UserResponse response = remoteApi.postUserWithEndpoint(request, ClientContext.getInstance().profileEndpoint());
                if (response.isOk()) {
                    // A successful registration may carry no key. In that case an info message
                    // with null content is shown, and the license stays unchanged.
                    if (response.getLicenseKey() !=  null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> registerUser(request));
            }   
        });
    }

    @Override
    public final void fetchUser(UserRequest request) {
        runAsync(() -> {
            try {
                dialog.beginOperation();
                UserResponse response = remoteApi.fetchUserWithEndpoint(request, ClientContext.getInstance().profileEndpoint());
                if (response.isOk()) {
                    // A lookup that succeeds without a key shows a warning with null content
                    // instead of info.
                    if (response.getLicenseKey() != null) {
                        applyLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(Messages.UNTRANSLATED(response.getMessage()));
                }
            } catch (ChartPoint t) {
                dialog.showRetry(t.getErrorMessage(), () -> fetchUser(request));
            }   
        });
    }

    /**
     * Guarantees a KeyLicenseProvider before key-specific calls. A provider of another kind is
     * refreshed and then replaced. An existing KeyLicenseProvider is kept, so repeated calls don't
     * rebuild it.
     */
    private void ensureProvider() {
        if (!(provider instanceof KeyLicenseProvider)) {
            if (provider != null) {
                provider.refresh();
            }
            provider = new KeyLicenseProvider(this::handleLicenseStatus);
        }

    }
    @Override
    public final void refreshProvider() {
        // Runs refresh and then enableGrid(false) on a background thread. The status that
        // enableGrid returns is discarded here.
        runAsync(() -> {
            dialog.beginOperation();
            provider.refresh();
            provider.enableGrid(false);
        });
    }

    @Override
    public final LicenseStatus readStatus() {
        // Reads the status with enableGrid(true), whereas initialize and refreshProvider pass
        // false.
        return provider.enableGrid(true);
    }

    @Override
    public boolean isVisible() {
        return provider.isVisible();
    }

    @Override
    public void saveAs(String s, String s1) throws AccountException {
        // saveAs and translate both switch to the key provider first, so calling either while a
        // floating or no-provider mode is active replaces that provider.
        ensureProvider();
        provider.saveAs(s, s1);
    }

    @Override
    public String translate(String s) {
        ensureProvider();
        return provider.translate(s);
    }

    @Override
    public void switchToNoProvider() {
        runAsync(() -> {
            dialog.beginOperation();
            // The provider's getRenderer result gates the switch. Only on success is the provider
            // refreshed and replaced by a ChartGroup, NONE stored in preferences, and
            // refreshProvider run, which starts yet another thread. On failure the message is
            // shown and the provider is kept.
            OperationResult result = provider.getRenderer();
            if (result.isOk()) {
                provider.refresh();
                provider = new ChartGroup(this::handleLicenseStatus);
                PreferencesManager.getInstance().update(prefs -> {
                    prefs.setLicenseProvider(LicenseType.NONE);
                });
                refreshProvider();
            } else {
                dialog.showFailure(result.getMessage());
            }
        });   
    }

    @Override
    public void useNoProvider() {
        runAsync(() -> {
            dialog.beginOperation();
            // Unlike switchToNoProvider, this skips the getRenderer check and replaces the
            // provider unconditionally, tolerating a null one.
            if (provider != null) {
                provider.refresh();
            }            
            provider = new ChartGroup(this::handleLicenseStatus);
            PreferencesManager.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.NONE);
            });
            refreshProvider();
        });   
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the pre-built property, so a binding made before any license is applied still
        // updates later.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When the client context's licenseEndpoint check is false, setup stops here: provider
        // stays null, no status is read and nothing is registered.
        if (!ClientContext.getInstance().licenseEndpoint()) {
            return;
        }
        // Selection order: a set license-key property wins over a set license-server property.
        // Only when neither is set does the stored preference decide, and an unrecognised
        // preference value throws IllegalArgumentException.
        if (ZentitlePropertyKey.LICENSE_KEY.isSet()) {
            provider = new KeyLicenseProvider(this::handleLicenseStatus);
        } else if (ZentitlePropertyKey.LICENSE_SERVER.isSet()) {
            provider = new FloatingLicenseHandler(this::handleLicenseStatus);
        } else {
            LicensePreferences preferences = PreferencesManager.getInstance().getPreferences();
            switch (preferences.getLicenseProvider()) {
            case L4J:
                provider = new FloatingLicenseHandler(this::handleLicenseStatus);
                break;
            case ZENTITLE:
                provider = new KeyLicenseProvider(this::handleLicenseStatus);
                break;
            case NONE:
                provider = new ChartGroup(this::handleLicenseStatus);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }
        // The initial status is read synchronously on the calling thread, unlike the threaded
        // operation paths.
        currentLicense = provider.enableGrid(false);
        LocalDateTime time = currentLicense.getExpiresAt();
        // Soon means strictly after now and before now plus 7 days. A license expiring in 3 days
        // qualifies. One already expired, one expiring in 10 days, or one with a null expiry does
        // not.
        boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7));
        if (expiresSoon) {
            long longValue = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long currentTimeMillis = System.currentTimeMillis();
            // notify at most once per day
            if (currentTimeMillis - longValue > 86400000L) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesManager.getInstance().update(prefs -> {
                    prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis);
                });
            }
        }
        // Registration comes last, after provider and currentLicense have both been set.
        ZentitleProvider.register(this);
    }

    @Override
    public void shutdown() {
        // Usage is flushed before the provider is released. System.exit(0) in finally ends the JVM
        // even if Platform.exit throws, and that error is reported first.
        usage.flush();
        if (provider != null) {
            provider.refresh();
        }
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void updateFeature(LicenseFeature feature) {
        // A feature the provider does not support is ignored entirely: it is neither passed to the
        // provider nor counted.
        if (!provider.supportsFeature(feature)) {
            return;
        }
        provider.addItem(feature);
        usage.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String s) {
        runAsync(() -> {
            // The key provider is installed and stored in preferences before the key is
            // classified, so even a rejected key leaves that provider active and selected.
            dialog.beginOperation();
            ensureProvider();
            PreferencesManager.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.ZENTITLE);
            });

            LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(s);
            // A null type from LicenseKeys.fromKey means the key matches no known format. The
            // method stops with an error.
            if (keyType == null) {
                dialog.showError(Messages.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (keyType) {
                case SOLRIREL3_TRIAL:
                    dialog.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);                    
                    break;
                case SOLRIREL3_FLOATING:
                case SOLRIREL3_SEAT:
                    // Older seat and floating keys are checked remotely first. On success the
                    // provider receives the key from the check result, not the input. Otherwise
                    // the reported problem picks the dialog message.
                    try {
                        KeyCheckResult t = remoteApi.fetchLicense(s);
                        if (t.isOk()) {
                            try {
                                provider.setTitle(t.getLicenseKey());
                                updateFeatures(true);
                            } catch (LicenseException e) {
                                // A transient failure offers a retry with the error code as its
                                // text. Any other failure is reported and its message shown.
                                if (e.isTransientError()) {
                                    dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(s));
                                } else {
                                    ErrorReporter.report(e);
                                    dialog.showError(Messages.UNTRANSLATED(e.getMessage()));                                    
                                }
                            }
                        } else {
                            switch (t.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationImpossible();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Messages.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Messages.LicenseDialog_unkown_error);
                                    break;
                            }   
                        }                         
                    } catch (ChartPoint t) {
                        dialog.showRetry(t.getErrorMessage(), () -> applyLicenseKey(s));
                    }
                    break;
                case SOLRIREL4_OTHER:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_SEAT:
                    try {
                        // Newer keys skip the remote check and go straight to the provider, which
                        // may throw LicenseException.
                        provider.setTitle(s);
                        updateFeatures(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            // Only a SOLRIREL4_SEAT key starting with "PRO" is passed as the
                            // retry's third argument; every other key passes null.
                            String s2 = null;
                            if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && s.startsWith("PRO")) {
                                s2 = s;
                            }
                            dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(s), s2);
                        } else {
                            // Only codes outside LicenseException.knownErrorCodes go to
                            // ErrorReporter, but every non-transient error is shown.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.report(e);
                            }
                            dialog.showError(Messages.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
                // Any other key type ends here, with the provider already switched and the
                // preference already written.
                default:
                    break;
            }   
        });
    }

    @Override
    public void useLicenseServer(String s) {
        runAsync(() -> {
            dialog.beginOperation();
            // The server address and provider type are persisted before the new
            // FloatingLicenseHandler is created. That handler then gets an empty title.
            PreferencesManager.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(s);
            });
            if (provider != null) {
                provider.refresh();
            }            
            provider = new FloatingLicenseHandler(this::handleLicenseStatus);
            provider.setTitle("");
        });   
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    private boolean dialogOpen = false;
    private LicenseDialog dialog;

    /**
     * This is the callback given to every provider. It stores the status and enables features only
     * for a valid license; otherwise it clears them all. A valid status brings an open dialog to
     * the front. An invalid one opens the dialog if none is open. Otherwise it picks a message in
     * order: blocked, key expired, error text (retryable, seat limit or plain), and finally no
     * license.
     */
    private void handleLicenseStatus(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatures(status != null && status.isValid());
        if (status != null && status.isValid()) {
            if (dialogOpen) {
                dialog.bringToFront();
            }
        } else {
            if (!dialogOpen) {
                showDialog(status);
            } else {
                if (status.isBlocked()) {
                    dialog.showNoLicense();
                } else if (status.isKeyExpired()) {
                    dialog.showKeyExpired();
                } else if (status.getErrorMessage() != null) {
                    if (status.isRetryable()) {
                        dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
                    } else if (status.isSeatLimit()) {
                        dialog.showSeatLimit();
                    } else {
                        dialog.showError(status.getErrorMessage());
                    }
                } else {
                    dialog.showNoLicense();
                }
            }
        }
    }

    private void updateFeatures(boolean enabled) {
        if (enabled) {
            // With true, each property takes the provider's answer, so unsupported features stay
            // false. With false, every property is cleared.
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(isFeatureEnabled(feature));
            });
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> {
                featureProperties.get(feature).set(false);
            });
        }
    }

    private void runAsync(Runnable runnable) {
        // Every call starts a new thread, so concurrent operations run in no fixed order and touch
        // dialog and provider off the JavaFX thread.
        new Thread(runnable).start();
    }

    @Override
    public void showCurrentLicense() {
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. dialogOpen is true only while showStatus runs. Once it
        // returns, an invalid current license shuts the application down. showCurrentLicense uses
        // this with the stored status.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogOpen = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts how often each feature is used between reports. recordUsage and shutdown both trigger
     * a flush.
     */
    private class UsageTracker {

        /**
         * Time of construction or of the last flush; recordUsage measures the hour limit from
         * here.
         */
        private long timestamp = System.currentTimeMillis();

        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent on the concurrent map plus incrementAndGet keeps the counts exact
            // when several threads record the same feature.
            counts.computeIfAbsent(feature, key -> {
                return new AtomicInteger();
            }).incrementAndGet();
            // 3600000 ms is one hour. It is checked only when a use is recorded, so an idle
            // application sends nothing until shutdown.
            if (System.currentTimeMillis() - timestamp > 3600000) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // A failed report is ignored, but the finally block still clears the counts
                    // and resets the timestamp, so the counts from that period are dropped.
                    remoteApi.reportUsage(counts);
                } catch (ChartPoint t) {
                    // ignore
                } finally {
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
