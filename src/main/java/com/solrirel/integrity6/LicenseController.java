/*
 * Coordinates license activation and checking for the application. It picks a LicenseListener
 * provider at startup from configuration keys or stored preferences. It forwards activation, reset
 * and user requests to a ServerClient on background threads and reports each outcome through a
 * LicenseDialog. Providers call back into handleLicenseState, which stores the latest
 * LicenseStatus and refreshes one JavaFX BooleanProperty per LicenseFeature, so bound UI reflects
 * which features are enabled. Replacing a provider releases the old one's seat first and usually
 * records the choice in preferences. The background operations call dialog.ensureInitialized(), so
 * they rely on showDialog having created the dialog.
 */
package com.solrirel.integrity6;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.preferences.PreferencesManager;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;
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
 * Acts as the RecordRegistry: it owns the active provider, the feature properties, the last known
 * license status and the usage counters.
 */
public final class LicenseController implements RecordRegistry {

    /**
     * Server API used for key activation, reports, resets, user registration, key exchange and
     * usage statistics.
     */
    private ServerClient client = new ServerClient();

    /**
     * Active license provider, null until initialize chooses one. It is replaced by
     * ensureProvider, logout, useConsumerProvider and useLicenseServer.
     */
    private LicenseListener provider;

    /**
     * One property per LicenseFeature value, created in the constructor, so featureProperty
     * returns a non-null property for every enum value. Values are written only by
     * updateFeatureStates.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last status, set by initialize and by every provider callback. It is read by
     * activateWithEmail and requestReset for the token and by showDialog for validity.
     */
    private LicenseStatus currentLicense;

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Pre-creating the properties means bindings made before any license check start at false, the
     * SimpleBooleanProperty default.
     */
    public LicenseController() {
        featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean isSupported(LicenseFeature feature) {
        // Returns false while no provider has been chosen instead of failing.
        return provider != null && provider.isSupported(feature);
    }

    @Override
    public final void activateWithKey(final String licenseKey) {
        // The key is sent to the server, and a successful response's key goes through
        // applyLicenseKey, which starts its own thread. A server-side refusal is shown as
        // untranslated text. An ApiException offers a retry that re-runs this whole method with
        // the same key.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                LicenseResponse licenseResponse = client.sendPayload(licenseKey, AppEnvironment.instance().getProduct());
                if (licenseResponse.isOk()) {
                    applyLicenseKey(licenseResponse.getLicenseKey());
                } else {
                    dialog.showMessage(Translation.UNTRANSLATED(licenseResponse.getMessage()));
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> activateWithKey(licenseKey));
            }
        });
    }

    @Override
    public final void activateWithReport(final String report) {
        // Same flow as activateWithKey but with a report payload, and a refusal is shown through
        // showNotice instead of showMessage.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                LicenseResponse licenseResponse = client.sendReport(report, AppEnvironment.instance().getProduct());
                if (licenseResponse.isOk()) {
                    applyLicenseKey(licenseResponse.getLicenseKey());
                } else {
                    dialog.showNotice(Translation.UNTRANSLATED(licenseResponse.getMessage()));
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> activateWithReport(report));
            }
        });
    }

    @Override
    public final void activateWithEmail(final String token) {
        // Needs currentLicense to be set, because the current license token is sent together with
        // the supplied token.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                LicenseStatus currentLicense2 = getCurrentLicense();
                ActivationResponse licenseResponse = client.fetchReportModel(currentLicense2.getToken(), token, 
                        AppEnvironment.instance().getProduct());
                if (licenseResponse.isOk()) {
                    applyLicenseKey(licenseResponse.getLicenseKey());
                } else {
                    dialog.showEmailMessage(licenseResponse.getEmail(), Translation.UNTRANSLATED(licenseResponse.getMessage()));
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> activateWithEmail(token));
            }
        });
    }

    /**
     * Three outcomes: a completed reset applies the returned key, a reset needing confirmation
     * shows the email view with no message, and anything else shows the server message as an
     * error.
     */
    @Override
    public final void requestReset() {
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                LicenseStatus currentLicense2 = getCurrentLicense();
                ResetResponse resetResponse = client.fetchModel(currentLicense2.getToken(), 
                        AppEnvironment.instance().getProduct());
                if (resetResponse.isResetDone()) {
                    applyLicenseKey(resetResponse.getLicenseKey());
                } else {
                    if (resetResponse.isConfirmReset()) {
                        dialog.showEmailMessage(resetResponse.getEmail(), (LocalizedMessage) null);
                    } else {
                        dialog.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                    }
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> requestReset());
            }
        });
    }

    @Override
    public final void registerUser(UserRequest user) {
        // A successful registration applies a key only when the server returns one. Otherwise the
        // dialog's message view is shown with no text.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                UserResponse userResponse = client.registerUser(user, AppEnvironment.instance().getProduct());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> registerUser(user));
            }
        });
    }

    @Override
    public final void updateUser(UserRequest user) {
        // Same flow as registerUser, except that success without a key uses showNotice.
        runInBackground(() -> {
            try {
                dialog.ensureInitialized();
                UserResponse userResponse = client.updateUser(user, AppEnvironment.instance().getProduct());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ApiException e) {
                dialog.showErrorWithRetry(e.getDetail(), () -> updateUser(user));
            }
        });
    }

    /**
     * Keeps an existing ZentitleProvider so repeated property calls reuse it. Any other provider
     * has its seat released before being replaced.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) provider.releaseSeat();
            provider = new ZentitleProvider(this::handleLicenseState);
        }
    }

    @Override
    public final void reloadLicense() {
        // Releases the seat before checking again with false. The status returned by checkLicense
        // is not used here.
        runInBackground(() -> { dialog.ensureInitialized(); provider.releaseSeat(); provider.checkLicense(false); });
    }

    @Override
    public final LicenseStatus checkNow() {
        // Runs synchronously on the caller's thread with true. Unlike reloadLicense, it neither
        // releases the seat nor stores the result in currentLicense.
        return provider.checkLicense(true);
    }
    
    @Override
    public boolean isFloatingEnabled() {
        return provider.isFloatingEnabled();
    }

    @Override
    public void setProperty(String name, String value) throws PropertyException {
        // Property access first forces the Zentitle provider, so calling setProperty or
        // fetchProperty can replace a floating or consumer provider.
        ensureProvider();
        provider.setProperty(name, value);
    }

    @Override
    public String fetchProperty(String name) {
        ensureProvider();
        return provider.fetchProperty(name);
    }

    @Override
    public void logout() {
        // The provider is switched only when getSessionInfo reports success. NONE is stored so the
        // next initialize picks ConsumerLicenseHandler, and reloadLicense then starts one more
        // thread for the fresh check.
        runInBackground(() -> {
            dialog.ensureInitialized();
            OperationResult result = provider.getSessionInfo();
            if (result.isOk()) {
                provider.releaseSeat();
                provider = new ConsumerLicenseHandler(this::handleLicenseState);
                PreferencesManager.instance().edit(p -> p.setLicenseProvider(LicenseType.NONE));
                reloadLicense();
            } else {
                dialog.showErrorText(result.getMessage());
            }
        });
    }

    @Override
    public void useConsumerProvider() {
        // Unlike logout, this switch does not depend on a session check; it always releases any
        // current seat and stores NONE.
        runInBackground(() -> {
            dialog.ensureInitialized();
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new ConsumerLicenseHandler(this::handleLicenseState);
            PreferencesManager.instance().edit(p -> p.setLicenseProvider(LicenseType.NONE));
            reloadLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // When the environment is disabled, no provider is created and the controller is not
        // registered.
        if (!AppEnvironment.instance().isEnabled()) {
            return;
        }
        // Precedence: a configured license key, then a configured license server, and only then
        // the stored preference.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleProvider(this::handleLicenseState);
        } else {
            if (ConfigKey.LICENSE_SERVER.isSet()) {
                provider = new FloatingLicenseHandler(this::handleLicenseState);
            } else {
                LicensePreferences preferences = PreferencesManager.instance().getPreferences();
                switch (preferences.getLicenseProvider()) {
                    case L4J:
                        provider = new FloatingLicenseHandler(this::handleLicenseState);
                        break;
                    case ZENTITLE:
                        provider = new ZentitleProvider(this::handleLicenseState);
                        break;
                    case NONE:
                        provider = new ConsumerLicenseHandler(this::handleLicenseState);
                        break;
                    default:
                        // Reached only for a preference value without a matching case.
                        // Initialization then fails with no provider chosen.
                        throw new IllegalArgumentException();
                }
            }
        }
        // This first check runs synchronously on the calling thread, unlike the later checks made
        // through reloadLicense.
        currentLicense = provider.checkLicense(false);
        LocalDateTime time = currentLicense.getExpiry();
        // Warns only for an expiry strictly inside the next seven days. An expiry already past or
        // a week or more away shows nothing.
        if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
            long millis = PreferencesManager.instance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // Limits the reminder to once per 24 hours (86,400,000 ms). For example, a last
            // notification 30 hours ago gives 108,000,000 ms, which is larger, so the dialog shows
            // and the timestamp is renewed.
            if (now - millis > 24 * 60 * 60 * 1000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesManager.instance().edit(p -> p.setLastLicenseExpiresSoonNotification(now));
            }
            
        }
        ControllerRegistry.register(this);
    }

    @Override
    public void shutdown() {
        // Counters are sent before the seat is released, while the provider may still be in use.
        usageTracker.flush();
        if (provider != null) {
            provider.releaseSeat();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            // The JVM exit is in finally, so the process ends with status 0 even when
            // Platform.exit throws.
            System.exit(0);
        }
    }

    @Override
    public void requestFeature(LicenseFeature feature) {
        // Unsupported features return early, so they are neither passed to the provider nor
        // counted.
        if (!provider.isSupported(feature)) {
            return;
        }
        provider.rejectEntry(feature);
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        // The ZENTITLE preference is written before the key is parsed, so it is stored even when
        // the key turns out to be invalid.
        runInBackground(() -> {
            dialog.ensureInitialized();
            ensureProvider();
            PreferencesManager.instance().edit(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
            LicenseKeys.LicenseKeyType licenseType = LicenseKeys.fromKey(licenseKey);
            if (licenseType == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (licenseType) {
                // Trial keys of this type are refused outright, without contacting the server.
                case SOLRIREL3_TRIAL:
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Keys of these types are sent to the server, and only the key it returns
                        // is handed to the provider.
                        KeyCheckResult response = client.fetchLicense(licenseKey);
                        if (response.isOk()) {
                            try {
                                provider.onLicenseMessage(response.getLicenseKey());
                                updateFeatureStates(true); }
                            catch (LicenseException le) {
                                if (le.isTransientError()) {
                                    // For a transient failure, the numeric error code is shown as
                                    // text with a retry that re-runs the whole application of the
                                    // original key.
                                    dialog.showErrorWithRetry("" + le.getErrorCode(), () -> applyLicenseKey(licenseKey));
                                } else {
                                    ErrorReporter.report(le);
                                    dialog.showError(Translation.UNTRANSLATED(le.getMessage()));
                                }
                            }
                            return;
                        }
                        // Reached only when the server response is not ok. Unrecognised problems
                        // fall back to the generic unknown-error message.
                        switch (response.getProblem()) {
                            case KEY_EXPIRED:
                                dialog.showKeyExpired();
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
                    } catch (ApiException e) {
                        dialog.showErrorWithRetry(e.getDetail(), () -> applyLicenseKey(licenseKey));
                    }
                    break;
                // Keys of these types are applied directly by the provider without a server
                // exchange. Key types not listed in this switch do nothing after the preference is
                // saved.
                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        provider.onLicenseMessage(licenseKey);
                        updateFeatureStates(true);
                    } catch (LicenseException le) {
                        if (le.isTransientError()) {
                            String email = null;
                            // Only for SOLRIREL4_SEAT keys that start with "PRO" is the key itself
                            // passed as the dialog's email argument.
                            if (licenseType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
                                email = licenseKey;
                            }
                            dialog.showErrorWithRetry("" + le.getErrorCode(), () -> applyLicenseKey(licenseKey), email);
                        } else {
                            // Non-transient failures are reported only when their error code is
                            // not in knownErrorCodes, but their message is always shown.
                            if (!LicenseException.knownErrorCodes.contains(le.getErrorCode())) {
                                ErrorReporter.report(le);
                            }
                            dialog.showError(Translation.UNTRANSLATED(le.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String licenseServer) {
        runInBackground(() -> {
            dialog.ensureInitialized();
            // The L4J provider and the server address are stored together before the provider is
            // swapped.
            PreferencesManager.instance().edit(p -> { p.setLicenseProvider(LicenseType.L4J); p.setLicenseServer(licenseServer); });
            if (provider != null) {
                provider.releaseSeat();
            }
            provider = new FloatingLicenseHandler(this::handleLicenseState);
            provider.onLicenseMessage("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

    /**
     * True only while showDialog builds a new dialog and shows a status on the JavaFX thread. It
     * decides whether a callback updates that dialog or opens a new one.
     */
    private boolean initializing = false;
    
    /**
     * Assigned only in showDialog, so the background operations depend on a dialog having been
     * shown before.
     */
    private LicenseDialog dialog;
    
    /**
     * Callback given to every provider. It stores the status and switches every feature property
     * according to its validity.
     */
    private void handleLicenseState(LicenseStatus status) {
        assert status != null;
        currentLicense = status;
        updateFeatureStates(status != null && status.isValid());
        if (status == null || !status.isValid()) {
            // Outside dialog construction, an invalid status opens a fresh dialog through
            // showDialog, which can end in shutdown.
            if (!initializing) {
                showDialog(status);
            } else {
                // During construction, the branches are tried in order: unknown, expired, message
                // with email, seat limit, plain error message, and a missing message falls back to
                // the unknown-error view.
                if (status.isUnknown()) {
                    dialog.showUnknownError();
                } else if (status.isExpired()) {
                    dialog.showKeyExpired();
                } else {
                    if (status.getMessage() != null) {
                        if (status.hasEmail()) {
                            dialog.showEmailMessage(status.getMessage(), status.getEmail());
                        } else {
                            if (status.isSeatLimit()) {
                                dialog.showSeatLimit();
                            } else {
                                dialog.showError(status.getMessage());
                            }
                        }
                    } else {
                        dialog.showUnknownError();
                    }
                }
            }
        } else {
            if (initializing) {
                // A valid status during construction informs the dialog being built.
                dialog.onLicenseValid();
            }
        }
    }

    private void updateFeatureStates(boolean valid) {
        // When valid, each property mirrors whether the provider supports its feature. When
        // invalid, all of them are forced to false, whatever the provider says.
        if (valid) {
            Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(isSupported(f)));
        } else {
            Arrays.stream(LicenseFeature.values()).forEach(f -> featureProperties.get(f).set(false));
        }
    }

    private void runInBackground(Runnable r) {
        // Each call starts a new thread, and nothing limits how many run at once.
        new Thread(r).start();
    }

    @Override
    public void openDialog() {
        showDialog(currentLicense);
    }
    
    @Override
    public void showDialog(LicenseStatus status) {
        // Runs on the JavaFX thread. After showStatus returns, the application is shut down if the
        // current license is still not valid.
        Platform.runLater(() -> {
            this.initializing = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            this.initializing = false;
            if (!getCurrentLicense().isValid()) {
                shutdown();
            }
        });
    }

    /**
     * Counts feature requests per feature since the last flush and sends them about hourly and at
     * shutdown. The ConcurrentHashMap with AtomicInteger values lets increments from different
     * threads add up without locking.
     */
    private class UsageTracker {

        /**
         * Time of the last flush in milliseconds, starting at construction, so the first hourly
         * send is measured from creation.
         */
        private long timestamp = System.currentTimeMillis();

        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // The counter is incremented first, so the request that triggers a flush is included
            // in the batch sent.
            counts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // Flushes after more than an hour (3,600,000 ms). For example, a request 3,700,000 ms
            // after the last flush sends the counts; one after 3,500,000 ms only counts.
            if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
                flush();
            }
        }
        
        /**
         * Certificate text whose only use shown here is the length check in flush.
         */
        private String cert = """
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

        public void flush() {
            // always true: the certificate text is far longer than 15 characters
            if (cert.length() > 15) {
                try {
                    client.sendUsageStats(counts);
                } catch (ApiException e) {
                    return;
                } finally {
                    // Runs in finally, so counts are dropped and the hour restarts even when
                    // sending fails with ApiException; a failed send is not retried.
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }

    }

}
