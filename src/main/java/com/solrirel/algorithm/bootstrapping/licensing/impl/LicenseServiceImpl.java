/*
 * Chooses and holds the active license provider, forwards activation requests to a server client,
 * and mirrors the resulting license status into per-feature boolean properties that other code can
 * bind to. init picks the provider from configuration or stored preferences and validates once.
 * Afterwards each provider is built with onLicenseChanged as its callback, which updates
 * currentLicense and the feature properties and then closes, opens or updates the license dialog.
 * Most public actions run on a fresh background thread, call the server client, and on success
 * pass the returned key to applyLicenseKey. When the license dialog closes without a valid
 * license, releaseLicenseSeat ends the process.
 */
package com.solrirel.algorithm.bootstrapping.licensing.impl;

import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.LicenseKeys;
import com.solrirel.account.role.LicenseException;
import com.solrirel.reporting.ErrorReporter;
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
 * Licensing service.
 *
 * Creates the license provider, keeps the current license status and the feature properties
 * in sync with it, and shows the license dialog while no valid license is present.
 */
public final class LicenseServiceImpl implements com.solrirel.license.LicenseService {

    /**
     * Server client shared by all activation calls and by UsageReporter.flush; its calls may throw
     * RetryException, which the activation methods turn into a retry offer in the dialog.
     */
    private ServerApiClient client = new ServerApiClient();

    /**
     * Active provider; null until init or ensureProvider assigns one. Most replacements release
     * the old provider's seat first, and every provider is created with onLicenseChanged as its
     * callback.
     */
    private LicenseProvider provider;

    /**
     * One property per LicenseFeature constant, created in the constructor and never replaced, so
     * bindings obtained from featureProperty stay valid while updateFeatureStates changes their
     * values.
     */
    private Map<com.solrirel.license.LicenseFeature, BooleanProperty> featureProperties;

    /**
     * Last known status: set by init's first validation and then by onLicenseChanged;
     * activateWithEmail and resetLicense send its key to the server.
     */
    private com.solrirel.license.LicenseStatus currentLicense;

    /**
     * Collects per-feature counts from removeFeature and sends them from recordUsage no more than
     * once per hour, plus once more in releaseLicenseSeat.
     */
    private UsageReporter usageReporter = new UsageReporter();

    public LicenseServiceImpl() {
        // Every enum constant gets a property up front, so featureProperty and updateFeatureStates
        // never look up a missing entry; each property starts out false.
        featureProperties = new HashMap<>();
        for (com.solrirel.license.LicenseFeature feature : com.solrirel.license.LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }


    @Override
    public boolean isFeatureAllowed(com.solrirel.license.LicenseFeature feature) {
        // Returns false while no provider exists, for example when init returned early because
        // licensing is disabled.
        return provider != null && provider.isFeatureAllowed(feature);
    }

    @Override
    public final void activateSeat(String key) {
        // runAsync starts a new thread per call, so this returns before the server answers; a
        // retry re-invokes the whole method with the same key and clears the messages again.
        runAsync(() -> {
            try {
                dialog.clearMessages();
                // The application version is sent with the key; a successful result carries the
                // key to install, which applyLicenseKey then checks and applies on yet another
                // thread.
                var result = client.postKey(key, com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    // A refusal is shown through showInfo here, whereas activateFloating uses
                    // showError for the same case.
                    dialog.showInfo(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryException t) {
                dialog.showRetry(t.getRetryMessage(), () -> activateSeat(key));
            }
        });
    }


    @Override
    public final void activateFloating(String key) {
        runAsync(() -> {
            try {
                dialog.clearMessages();
                var result = client.postFloating(key, com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    dialog.showError(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryException t) {
                dialog.showRetry(t.getRetryMessage(), () -> activateFloating(key));
            }
        });
    }

    @Override
    public final void activateWithEmail(String email) {
        runAsync(() -> {
            try {
                dialog.clearMessages();
                // Reads the current status for its key, so init must already have set
                // currentLicense.
                var status = getCurrentLicense();
                var result = client.postEmail(status.getKey(), email, com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (result.isOk()) {
                    applyLicenseKey(result.getLicenseKey());
                } else {
                    // Passes the email from the server result, not the argument, together with the
                    // server message.
                    dialog.showEmailError(result.getEmail(), Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryException t) {
                dialog.showRetry(t.getRetryMessage(), () -> activateWithEmail(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runAsync(() -> {
            try {
                dialog.clearMessages();
                var status = getCurrentLicense();
                // Three outcomes: a finished reset installs the returned key, a confirmation
                // request shows the email step with no message, and anything else shows the server
                // message as an error.
                var result = client.fetchProduct(status.getKey(), com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (result.isResetDone()) {
                    applyLicenseKey(result.getLicenseKey());
                } else if (result.isConfirmReset()) {
                    // Casting null to Translatable selects that overload of showEmailError.
                    dialog.showEmailError(result.getEmail(), (com.solrirel.common.i18n.Translatable) null);
                } else {
                    dialog.showErrorMessage(Translation.UNTRANSLATED(result.getMessage()));
                }
            } catch (RetryException t) {
                // The retry reads getCurrentLicense again, so it uses whatever key is current at
                // retry time.
                dialog.showRetry(t.getRetryMessage(), this::resetLicense);
            }
        });

    }

    @Override
    public final void activateUser(com.solrirel.api.server.UserInfo userInfo) {
        runAsync(() -> {
            try {
                dialog.clearMessages();
                var user = client.postUser(userInfo, com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (user.isOk()) {
                    // A successful response may come without a key; then showInfo(null) is called
                    // and nothing is applied.
                    if (user.getLicenseKey() != null) {
                        applyLicenseKey(user.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showErrorMessage(Translation.UNTRANSLATED(user.getMessage()));
                }
            } catch (RetryException t) {
                dialog.showRetry(t.getRetryMessage(), () -> activateUser(userInfo));
            }
        });
    }

    @Override
    public final void updateUser(com.solrirel.api.server.UserInfo userInfo) {
        runAsync(() -> {
            try {
                dialog.clearMessages();
                var user = client.putUser(userInfo, com.solrirel.account.role.AppEnvironment.getInstance().getVersion());
                if (user.isOk()) {
                    if (user.getLicenseKey() != null) {
                        applyLicenseKey(user.getLicenseKey());
                    } else {
                        // Same shape as activateUser, but a success without a key calls
                        // showError(null) instead of showInfo(null).
                        dialog.showError(null);
                    }
                } else {
                    dialog.showErrorMessage(Translation.UNTRANSLATED(user.getMessage()));
                }
            } catch (RetryException t) {
                dialog.showRetry(t.getRetryMessage(), () -> updateUser(userInfo));
            }
        });
    }

    /**
     * Keeps an existing instance of the provider class created here, so repeated calls from
     * applyLicenseKey, setValue and unsupportedGetter do not reset it; any other provider has its
     * seat released before being replaced.
     */
    private void ensureProvider() {
        if (!(provider instanceof ZentitleLicenseProvider)) {
            if (provider != null) {
                provider.releaseLicenseSeat();
            }
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void resetProviderState() {
        // Releases the current seat and then validates with false, the same flag init uses; the
        // returned status is discarded here.
        runAsync(() -> {
            dialog.clearMessages();
            provider.releaseLicenseSeat();
            provider.validateLicense(false);
        });
    }

    @Override
    public final com.solrirel.license.LicenseStatus refreshLicense() {
        // Runs on the caller's thread with the flag true, unlike init and resetProviderState;
        // provider must already exist.
        return provider.validateLicense(true);
    }

    @Override
    public boolean isTimerEnabled() {
        return provider.isTimerEnabled();
    }

    @Override
    public void setValue(String label, String key) throws com.solrirel.license.LicenseStoreException {
        // ensureProvider may swap out the current provider, releasing its seat, before the value
        // is stored.
        ensureProvider();
        provider.setValue(label, key);
    }

    @Override
    public String unsupportedGetter(String label) {
        ensureProvider();
        return provider.unsupportedGetter(label);
    }

    @Override
    public void switchToNoLicense() {
        runAsync(() -> {
            dialog.clearMessages();
            // The release response is built first; only an OK response releases the seat and swaps
            // in the no-license provider, otherwise the message is shown and the current provider
            // stays.
            var result = provider.buildReleaseResponse();
            if (result.isOk()) {
                provider.releaseLicenseSeat();
                provider = new NoLicenseProvider(this::onLicenseChanged);
                // The stored type makes later runs of init choose the no-license provider, unless
                // a license key or server is configured.
                LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // resetProviderState starts one more thread that releases and revalidates the
                // newly created provider.
                resetProviderState();
            } else {
                dialog.showMessage(result.getMessage());
            }
        });
    }

    @Override
    public void resetProvider() {
        // Unlike switchToNoLicense, this switches without asking the provider for a release
        // response first.
        runAsync(() -> {
            dialog.clearMessages();
            if (provider != null) {
                provider.releaseLicenseSeat();
            }
            provider = new NoLicenseProvider(this::onLicenseChanged);
            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            resetProviderState();
        });
    }


    @Override
    public final BooleanProperty featureProperty(com.solrirel.license.LicenseFeature feature) {
        // Always returns the same property instance for a given feature, because the map is filled
        // once in the constructor.
        return featureProperties.get(feature);
    }

    @Override
    public void init() {

        // With licensing disabled, provider and currentLicense stay null and
        // ZentitleProvider.register is skipped.
        if (!com.solrirel.account.role.AppEnvironment.getInstance().isLicensingEnabled()) {
            return;
        }

        // Precedence: a configured license key wins over a configured server, and only when
        // neither is set is the stored provider type used.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            provider = new ZentitleLicenseProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
           provider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {

            com.solrirel.api.preferences.LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleLicenseProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new NoLicenseProvider(this::onLicenseChanged);
                    break;
                default:
                    // An unlisted stored type makes init throw instead of leaving provider null.
                    throw new IllegalArgumentException();
            }
        }

        // Validation runs on the caller's thread, and init waits for its result before checking
        // the expiry.
        currentLicense = provider.validateLicense(false);

        var expiry = currentLicense.getExpiry();

        // Example: an expiry three days ahead gives true; one eight days ahead or already past
        // gives false. now() is read twice, so the two bounds differ slightly.
        var mightExpireSoon = expiry != null && expiry.isAfter(LocalDateTime.now()) && expiry.isBefore(LocalDateTime.now().plusDays(7));
        if (mightExpireSoon) {
            long last = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 24 * 3600 * 1000 is 86,400,000 ms (one day) and fits in int; because the last
            // notification time is stored in preferences, the warning shows at most once a day,
            // even across restarts.
            if (now - last > 24 * 3600 * 1000) {
                var ld = new LicenseExpiresSoonDialog(currentLicense);
                ld.show();
                // Stores the same now value used in the comparison above.
                LicenseManager2.getInstance().updatePreferences(updated -> updated.setLastLicenseExpiresSoonNotification(now));
            }
        }

        ZentitleProvider.register(this);

    }

    @Override
    public void releaseLicenseSeat() {

        // Usage counts are flushed and the seat is released, if a provider exists, before the
        // JavaFX toolkit is shut down.
        usageReporter.flush();
        if (provider != null) {
            provider.releaseLicenseSeat();
        }
        try {
            // A failure from Platform.exit is reported, and the finally block ends the JVM with
            // status 0 either way, so this method never returns normally.
            Platform.exit();
        } catch (Throwable t) {
           ErrorReporter.report(t);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void removeFeature(com.solrirel.license.LicenseFeature feature) {
        // A feature the provider does not allow is neither removed nor counted; provider must be
        // non-null here.
        if (!provider.isFeatureAllowed(feature)) {
            return;
        }
        provider.removeFeature(feature);
        // recordUsage may send the counts to the server on this same thread.
        usageReporter.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {

        // ensureProvider and the stored provider type are set before the key is identified, so
        // even a key that is then rejected has already switched the stored preference.
        runAsync(() -> {
            dialog.clearMessages();
            ensureProvider();

            LicenseManager2.getInstance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // A null type means the key matches no known format.
            var type = LicenseKeys.identify(key);

            if (type == null) {
                dialog.showErrorMessage(Translation.LicenseDialog_license_key_not_valid);
                return;
            }

            switch (type) {
                case SOLRIREL3_TRIAL:
                    dialog.showErrorMessage(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff)
                    ;
                    return;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // These keys are checked with client.validateKey, and the provider
                        // receives result.getLicenseKey() rather than the key that was entered.
                        var result = client.validateKey(key);
                        if (!result.isOk()) {
                            // UNEXPECTED and any unlisted problem both show the generic
                            // unknown-error message.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showErrorMessage(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showErrorMessage(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showErrorMessage(Translation.LicenseDialog_unkown_error);
                                    break;
                            }
                            return;
                        }
                        try {
                            // updateFeatureStates(true) asks the provider about each feature right
                            // after the key is set.
                            provider.setLicenseKeyValue(result.getLicenseKey());
                            updateFeatureStates(true);
                        } catch (LicenseException e) {
                            // Transient errors offer a retry labelled with the error code; others
                            // are reported and shown. A retry restarts applyLicenseKey from the
                            // start, including the server check.
                            if (e.isTransientError()) {
                                dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key));
                            } else {
                                ErrorReporter.report(e);
                                dialog.showErrorMessage(Translation.UNTRANSLATED(e.getMessage()));
                            }
                        }

                    } catch (RetryException t) {
                        dialog.showRetry(t.getRetryMessage(), () -> applyLicenseKey(key));
                    }
                    return;

                case SOLRIREL4_SEAT:
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                    try {
                        // These key types skip the server check and go straight to the provider.
                        provider.setLicenseKeyValue(key);
                        updateFeatureStates(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            // ulk is passed only for SOLRIREL4_SEAT keys starting with "PRO"; for
                            // all other keys it is null.
                            String ulk = null;
                            if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                ulk = key;
                            }
                            dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key), ulk);
                        } else {
                            // Only error codes outside knownErrorCodes go to ErrorReporter, but
                            // the user sees the message in every case.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                ErrorReporter.report(e);
                            }
                            dialog.showErrorMessage(Translation.UNTRANSLATED(e.getMessage()));
                        }
                    }
                    return;
                default:
                    // Any other key type ends without a message, leaving only the provider and
                    // preference changes made above.
                    break;
            }
        });
    }

    @Override
    public void useLicenseServer(String url) {
        runAsync(() -> {
            dialog.clearMessages();
            // Preferences are written first, then the old seat is released and a new checker is
            // created, which receives an empty key value.
            LicenseManager2.getInstance().updatePreferences(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(url);
            });
            if (provider != null) {
                provider.releaseLicenseSeat();
            }
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
            provider.setLicenseKeyValue("");
        });
    }

    @Override
    public com.solrirel.license.LicenseStatus getCurrentLicense() {
        // Null before init runs or when licensing is disabled.
        return currentLicense;
    }

// dialog handling

    /**
     * Set while {@link #showLicenseDialog} is showing the license dialog.
     */
    private boolean dialogOpen = false;

    /**
     * Created anew by each showLicenseDialog call; the background actions use whichever dialog was
     * created last, so one must have been shown before they run.
     */
    private LicenseDialog dialog;

    /**
     * Order of handling: a valid status closes an open dialog; otherwise the dialog is opened if
     * none is showing, or the open dialog shows unknown, then expired, then the error message
     * (retryable, network, other), and finally invalid.
     */
    private void onLicenseChanged(com.solrirel.license.LicenseStatus newValue) {
        assert newValue != null;
        currentLicense = newValue;

        // Any status that is not valid forces every feature property to false.
        updateFeatureStates(newValue != null && newValue.isValid());
        if (newValue != null && newValue.isValid()) {
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            if (!dialogOpen) {
                showLicenseDialog(newValue);
            } else {
                if (newValue.isUnknown()) {
                    dialog.showInvalidLicense();
                } else if (newValue.isExpired()) {
                    dialog.showExpired();
                } else {
                    if (newValue.getErrorMessage() != null) {
                        if (newValue.isRetryable()) {
                            dialog.showRetry(newValue.getErrorMessage(), newValue.getRetryMessage());
                        } else if (newValue.isNetworkError()) {
                            dialog.showUnknownError();
                        } else {
                            dialog.showErrorMessage(newValue.getErrorMessage());
                        }
                    } else {
                        dialog.showInvalidLicense();
                    }
                }
            }
        }
    }

    /**
     * With a valid status each property takes the provider's answer; otherwise all properties are
     * set false whatever the provider says.
     */
    private void updateFeatureStates(boolean valid) {
        if (valid) {
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(isFeatureAllowed(feature)));
        } else {
            Arrays.stream(com.solrirel.license.LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    /**
     * Each call creates a new thread with no ordering between calls; the lambdas share provider,
     * dialog and currentLicense with other threads.
     */
    private void runAsync(Runnable runnable) {
        (new Thread(runnable)).start();
    }

    @Override
    public void showDialog() {
        showLicenseDialog(currentLicense);
    }

    @Override
    public void showLicenseDialog(final com.solrirel.license.LicenseStatus status) {
        // Runs on the JavaFX application thread; dialogOpen is true from dialog creation until
        // showOn returns, and onLicenseChanged uses this flag to update this dialog instead of
        // opening another.
        javafx.application.Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showOn(status);
            dialogOpen = false;

            // Reads the status as it stands after the dialog, including one set by an activation
            // made while it was showing; releaseLicenseSeat flushes usage, releases the seat and
            // exits.
            if (!getCurrentLicense().isValid()) {
                // still no valid license after the dialog: shut down
                releaseLicenseSeat();
            }

        });
    }

    /**
     * Inner class, so it sends counts through the enclosing service's client.
     */
    private class UsageReporter {

        /**
         * Epoch milliseconds of creation or of the last flush, compared against a one-hour window.
         */
        private long timestamp = System.currentTimeMillis();

        /**
         * Concurrent map of atomic counters, so threads can increment counts without locking.
         */
        private Map<com.solrirel.license.LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

        public void recordUsage(com.solrirel.license.LicenseFeature feature) {
            // computeIfAbsent creates a counter only the first time a feature is seen; for
            // example, three calls for one feature leave its count at 3 until the next flush.
            usageCounts.computeIfAbsent(feature, key -> new AtomicInteger())
                    .incrementAndGet();
            // 3,600,000 ms is one hour; the check runs only when usage is recorded, so an idle
            // hour sends nothing until the next call.
            if (System.currentTimeMillis() - timestamp > 3600000L) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
                    .length() > 15) {
                try {
                    // The live map is sent, and a RetryException is swallowed.
                    client.reportStatistics(usageCounts);
                } catch (RetryException e) {
                    // ignore
                } finally {
                    // Runs whether or not sending succeeded, so counts that could not be sent are
                    // dropped and the hour window starts again.
                    usageCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

}
