/*
 * Manages the application's licence state by delegating to one swappable licence provider and
 * mirroring its answers into one JavaFX boolean property per feature. User actions such as
 * activating a key or code, requesting a licence by email, resetting, or switching to a server or
 * to no provider each run on a new background thread. Each shows progress in the licence dialog,
 * calls the remote client, and on success passes the returned key to applyLicenseKey. Providers
 * report changes back through onLicenseChanged, which stores the status, refreshes the feature
 * properties and decides whether the dialog closes, opens or shows a specific error. initialize
 * must run before the methods that use the provider or the current status without a null check,
 * and releaseLicense flushes usage counts and ends the process.
 */
package com.solrirel.gui.core.license;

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
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.licensing.StoreException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;

public final class LicenseResultBuilder implements RecordRegistry {

    /**
     * Remote client for activation, reset, key checks and usage reports; it is created with the
     * instance, so it exists before initialize picks a provider.
     */
    private ChartGroup apiClient = new ChartGroup();
    /**
     * Active provider. It is null until initialize or ensureProvider sets it, and each switch of
     * licensing mode releases the old provider before assigning the new one.
     */
    private LicenseChecker licenseProvider;
    /**
     * Filled for every LicenseFeature value in the constructor, so callers can bind to a property
     * before any licence is known. Only updateFeatureStates changes the values.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties;
    /**
     * Last status seen, set by initialize and by every provider callback through onLicenseChanged.
     */
    private LicenseStatus currentLicense;

    public LicenseResultBuilder() {
        featureProperties = new HashMap<>();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureProperties.put(feature, new SimpleBooleanProperty());
        }
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Returns false while no provider exists, for example before initialize or when licensing
        // is disabled, instead of failing.
        return licenseProvider != null && licenseProvider.hasFeature(feature);
    }

    @Override
    public final void activateKey(String key) {
        // The network call runs off the caller's thread. A successful key goes to applyLicenseKey,
        // which starts its own thread. A ValidationException offers a retry that calls activateKey
        // again with the same key and so starts a fresh thread.
        runInBackground(() -> {
            try {
                dialog.showProgress();
                KeyResponse response = apiClient.activateKey(key, AppEnvironment.get().getProductId());
                if (response.isOk()) {
                    this.applyLicenseKey(response.getLicenseKey());
                } else {
                    // A rejection shows the server's message text as it is, without translation.
                    dialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
                }

            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> activateKey(key));
            }
        });
    }

    @Override
    public final void activateCode(String key) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                // Same flow as activateKey but uses the activation-code endpoint and shows a
                // rejection as a notice rather than a message.
                KeyResponse response = apiClient.activateCode(key, AppEnvironment.get().getProductId());
                if (response.isOk()) {
                    this.applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showNotice(Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> activateCode(key));
            }
        });
    }

    @Override
    public final void requestLicenseByEmail(String email) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                // The request carries the key of the current status, so it relies on initialize
                // having set currentLicense.
                LicenseStatus status = getCurrentLicense();
                ActivationResponse response = apiClient.requestLicense(status.getKey(), email, AppEnvironment.get().getProductId());
                if (response.isOk()) {
                    this.applyLicenseKey(response.getLicenseKey());
                } else {
                    dialog.showEmailMessage(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> requestLicenseByEmail(email));
            }
        });
    }

    @Override
    public final void resetLicense() {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseStatus status = getCurrentLicense();
                ResetResponse resetResponse = apiClient.resetLicense(status.getKey(), AppEnvironment.get().getProductId());
                // There are three outcomes: a finished reset applies the new key, a reset awaiting
                // confirmation shows the email prompt with no message text, and anything else
                // shows the server's error.
                if (resetResponse.isResetDone()) {
                    this.applyLicenseKey(resetResponse.getLicenseKey());
                } else {
                    if (resetResponse.isConfirmReset()) {
                        dialog.showEmailMessage(resetResponse.getEmail(), (LocalizedMessage) null);
                    } else {
                        dialog.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
                    }
                }
            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> resetLicense());
            }
        });
    }

    @Override
    public final void submitRequest(ActivationRequest request) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse userResponse = apiClient.sendRequest(request, AppEnvironment.get().getProductId());
                if (userResponse.isOk()) {
                    // An OK response may carry no key. In that case the request was accepted but
                    // nothing is applied, and the dialog is shown with no message text.
                    if (userResponse.getLicenseKey() != null) {
                        this.applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showMessage(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> submitRequest(request));
            }
        });
    }

    @Override
    public final void submitRequestAsync(ActivationRequest request) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                // Uses the async endpoint. Otherwise it matches submitRequest, except that an
                // accepted request without a key shows a notice.
                UserResponse userResponse = apiClient.sendRequestAsync(request, AppEnvironment.get().getProductId());
                if (userResponse.isOk()) {
                    if (userResponse.getLicenseKey() != null) {
                        this.applyLicenseKey(userResponse.getLicenseKey());
                    } else {
                        dialog.showNotice(null);
                    }
                } else {
                    dialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
                }
            } catch (ValidationException ex) {
                dialog.showErrorWithRetry(ex.getRetryMessage(), () -> submitRequestAsync(request));
            }
        });
    }

    /**
     * Makes the provider an L4jProvider, releasing any other provider first. An existing
     * L4jProvider is kept, so repeated calls do not recreate it. For example, after useServer
     * installed a FloatingLicenseCheck, the next storeCredentials releases it and installs a new
     * L4jProvider.
     */
    private void ensureProvider() {
        if (!(licenseProvider instanceof L4jProvider)) {
            if (licenseProvider != null) {
                licenseProvider.releaseLicense();
            }
            licenseProvider = new L4jProvider(this::onLicenseChanged);
        }
    }

    @Override
    public final void clearLicense() {
        runInBackground(() -> {
            dialog.showProgress();
            // Releases the licence and then asks the provider for its state with toResult(false);
            // the returned status is not used here.
            licenseProvider.releaseLicense();
            licenseProvider.toResult(false);
        });

    }

    @Override
    public final LicenseStatus resolveStatus() {
        // Queries the provider with true; initialize and clearLicense pass false.
        return licenseProvider.toResult(true);
    }

    @Override
    public boolean isAvailable() {
        return licenseProvider.isAvailable();
    }

    @Override
    public void storeCredentials(String key, String server) throws StoreException {
        // Unlike the dialog actions, storeCredentials and lookupKey switch providers synchronously
        // on the caller's thread.
        ensureProvider();
        licenseProvider.storeCredentials(key, server);
    }

    @Override
    public String lookupKey(String key) {
        ensureProvider();
        return licenseProvider.lookupKey(key);
    }

    @Override
    public void verifyServer() {
        runInBackground(() -> {
            dialog.showProgress();
            OperationResult result = licenseProvider.checkServer();
            // Only an OK server check switches to the ApiException provider, records NONE in the
            // preferences and clears the licence. Otherwise the server error is shown and the
            // provider stays as it was.
            if (result.isOk()) {
                licenseProvider.releaseLicense();
                licenseProvider = new ApiException(this::onLicenseChanged);
                LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
                // clearLicense starts yet another background thread, so clearing finishes after
                // this thread has ended.
                this.clearLicense();
            } else {
                dialog.showServerError(result.getMessage());
            }
        });
    }

    @Override
    public void useNoProvider() {
        runInBackground(() -> {
            dialog.showProgress();
            // The null check lets this run even when no provider was ever set.
            if (licenseProvider != null) {
                licenseProvider.releaseLicense();
            }
            licenseProvider = new ApiException(this::onLicenseChanged);
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
            this.clearLicense();
        });
    }

    @Override
    public final BooleanProperty featureProperty(LicenseFeature feature) {
        // Returns the same property instance on every call, so bindings keep working across
        // licence changes.
        return featureProperties.get(feature);
    }

    @Override
    public void initialize() {
        // With licensing disabled the provider stays null and nothing is registered, so hasFeature
        // answers false for every feature.
        if (!AppEnvironment.get().isLicensingEnabled()) {
            return;
        }
        // Explicit configuration wins: a configured licence key gives L4jProvider, otherwise a
        // configured server gives FloatingLicenseCheck, otherwise the stored preference decides.
        // An unrecognised preference value throws.
        if (ConfigKey.LICENSE_KEY.isSet()) {
            licenseProvider = new L4jProvider(this::onLicenseChanged);
        } else if (ConfigKey.LICENSE_SERVER.isSet()) {
            licenseProvider = new FloatingLicenseCheck(this::onLicenseChanged);
        } else {
            LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
            switch (prefs.getLicenseProvider()) {
                case L4J:
                    licenseProvider = new FloatingLicenseCheck(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    licenseProvider = new L4jProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    licenseProvider = new ApiException(this::onLicenseChanged);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        // The first status is computed synchronously, so currentLicense is set before initialize
        // returns.
        currentLicense = licenseProvider.toResult(false);
        // license expires soon check
        LocalDateTime time = currentLicense.getExpiresAt();
        // Counts as expiring soon only if the expiry is strictly in the future and less than seven
        // days away. For example, an expiry three days ahead gives true, while a past or null
        // expiry gives false.
        boolean expiresSoon = (time != null) && (time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7)));
        if (expiresSoon) {
            long lastNotified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 86400000 ms is 24 hours, so the reminder appears at most once a day. The time is
            // saved in the preferences, so restarts respect it too. For example, a reminder 20
            // hours ago is skipped.
            if (now - lastNotified > 86400000L) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                // save
                LicenseManager2.getInstance().update(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
            }
        }

        // Registration happens only after the provider and the first status are in place.
        NetworkException.register(this);
    }

    @Override
    public void releaseLicense() {
        // Pending usage counts are sent first; the provider is released next, and then the process
        // ends.
        usageTracker.flush();
        if (licenseProvider != null) {
            licenseProvider.releaseLicense();
        }
        // An error from Platform.exit is only reported; the finally block always ends the JVM with
        // status 0.
        try {
            Platform.exit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            System.exit(0);
        }
    }

    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Counts how often each feature is revoked and sends the counts in batches.
     */
    private class UsageTracker {

        /**
         * Start of the current batch window, reset after every flush.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * A concurrent map with atomic counters lets different threads count at the same time
         * without locks.
         */
        private Map<LicenseFeature, AtomicInteger> featureCounts = new ConcurrentHashMap<>();

        public void recordUsage(LicenseFeature feature) {
            // computeIfAbsent creates a zero counter on first use, which is then incremented.
            featureCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
            // 3600000 ms is one hour. A flush is triggered by the next use after the window ends,
            // not by a timer. For example, uses at 0:10 and 1:05 make the second one flush both
            // counts.
            if (System.currentTimeMillis() - timestamp > 3600000L) {
                flush();
            }
        }

        public void flush() {
            if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length() > 15) {
                try {
                    // A ValidationException is ignored, and the finally block clears the counts
                    // and restarts the window either way, so a failed batch is dropped rather than
                    // sent again.
                    apiClient.sendUsage(featureCounts);
                } catch (ValidationException ex) {
                    // ignore
                } finally {
                    featureCounts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void revokeFeature(LicenseFeature feature) {
        // Only features the provider currently grants are revoked and counted.
        if (!licenseProvider.hasFeature(feature)) {
            return;
        }
        licenseProvider.revokeFeature(feature);
        // Each use is counted only after the provider has revoked the feature.
        usageTracker.recordUsage(feature);
    }

    @Override
    public void applyLicenseKey(String key) {
        runInBackground(() -> {
            dialog.showProgress();
            // Every key, even one rejected below, first switches to L4jProvider and stores
            // ZENTITLE as the provider type.
            ensureProvider();
            LicenseManager2.getInstance().update(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));

            // Classifies the key by its form. Null means it is not recognised, so the key is never
            // sent to the server.
            LicenseKeys.LicenseKeyType status = LicenseKeys.fromKey(key);
            if (status == null) {
                dialog.showError(Translation.LicenseDialog_license_key_not_valid);
                return;
            }
            switch (status) {
                // Trial keys of this type are refused outright.
                case SOLRIREL3_TRIAL:
                    dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    break;
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    try {
                        // Keys of these types are checked by the server first, and the provider
                        // then gets the key returned by that check rather than the one entered.
                        KeyCheckResult result = apiClient.checkKey(key);
                        if (result.isOk()) {
                            try {
                                licenseProvider.applyKey(result.getLicenseKey());
                                updateFeatureStates(true);
                            } catch (LicenseException le) {
                                // A transient provider error offers a retry labelled with its
                                // error code; any other error is reported and its message shown.
                                if (le.isTransientError()) {
                                    dialog.showErrorWithRetry(le.getErrorCode() + "", () -> applyLicenseKey(key));
                                } else {
                                    ErrorReporter.report(le);
                                    dialog.showError(Translation.UNTRANSLATED(le.getMessage()));
                                }
                            }
                        } else {
                            // Maps each check problem to its dialog. UNEXPECTED and any other
                            // value both show the unknown-error text.
                            switch (result.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showKeyExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(Translation.LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                    dialog.showError(Translation.LicenseDialog_unkown_error);
                                    break;
                                default:
                                    dialog.showError(Translation.LicenseDialog_unkown_error);
                            }
                        }
                    } catch (ValidationException ex) {
                        dialog.showErrorWithRetry(ex.getRetryMessage(), () -> applyLicenseKey(key));
                    }
                    break;
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_OTHER:
                case SOLRIREL4_SEAT:
                    try {
                        // Keys of these types go straight to the provider, without a server check.
                        licenseProvider.applyKey(key);
                        updateFeatureStates(true);
                    } catch (LicenseException le) {
                        if (le.isTransientError()) {
                            String proKey = null;
                            // Only SOLRIREL4_SEAT keys starting with "PRO" are passed to the retry
                            // dialog. All other keys pass null.
                            if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                proKey = key;
                            }
                            dialog.showErrorWithRetry(le.getErrorCode() + "", () -> applyLicenseKey(key), proKey);
                        } else {
                            // Only error codes outside the known set are reported, but the message
                            // of every non-transient error is shown.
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
    public void useServer(String server) {
        runInBackground(() -> {
            dialog.showProgress();
            // The provider type and server address are stored in one preference update before the
            // provider is replaced.
            LicenseManager2.getInstance().update(prefs -> {
                prefs.setLicenseProvider(LicenseType.L4J);
                prefs.setLicenseServer(server);
            });

            if (licenseProvider != null) {
                licenseProvider.releaseLicense();
            }
            licenseProvider = new FloatingLicenseCheck(this::onLicenseChanged);
            licenseProvider.applyKey("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        // Returns null if initialize has not run or returned early.
        return currentLicense;
    }

    /**
     * dialog inst var
     */
    private boolean dialogOpen = false;
    /**
     * A new instance is made on each showDialog call. Background actions use it to show progress
     * and results.
     */
    private LicenseDialog dialog;

    /**
     * called by the license provider when the license changes
     */
    private void onLicenseChanged(LicenseStatus status) {
        assert (status != null);
        // Runs on whichever thread the provider calls from. Features are switched on only for a
        // valid status.
        this.currentLicense = status;
        updateFeatureStates(status != null && status.isValid());
        // A valid status closes an open dialog. An invalid one opens the dialog if none is open;
        // otherwise the most specific view wins in this order: invalid key, expired, retryable
        // message, seat limit, other message, and finally plain not-valid.
        if (status != null && status.isValid()) {
            if (dialogOpen) {
                dialog.closeDialog();
            }
        } else {
            if (!dialogOpen) {
                showDialog(status);
            } else {
                if (status.isInvalidKey()) {
                    dialog.showNotValid();
                } else if (status.isExpired()) {
                    dialog.showKeyExpired();
                } else if (status.getMessage() != null) {
                    if (status.isRetryable()) {
                        dialog.showErrorWithRetry(status.getMessage(), status.getRetryAction());
                    } else {
                        if (status.isSeatLimitReached()) {
                            dialog.showSeatLimit();
                        } else {
                            // unexpected error
                            dialog.showError(status.getMessage());
                        }
                    }
                } else {
                    dialog.showNotValid();
                }
            }
        }

    }

    private void updateFeatureStates(boolean enabled) {
        // When enabled, each property takes the provider's answer for its feature. When disabled,
        // all properties become false whatever the provider says.
        if (enabled) {
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(hasFeature(feature)));
        } else {
            // disabled
            Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
        }
    }

    private void runInBackground(Runnable runnable) {
        // Each call starts a new thread with no pool, so actions started close together are not
        // run one after another.
        new Thread(runnable).start();
    }

    @Override
    public void showLicenseDialog() {
        // Shows the dialog for the status last stored, not one newly fetched from the provider.
        showDialog(currentLicense);
    }

    @Override
    public void showDialog(LicenseStatus status) {
        // The dialog work is posted to the JavaFX application thread, so this returns at once.
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showStatus(status);
            dialogOpen = false;
            // If the licence is still not valid once the dialog is done, releaseLicense ends the
            // application. For example, closing the dialog without a valid key ends with
            // System.exit(0).
            if (!getCurrentLicense().isValid()) {
                this.releaseLicense();
            }
        });
    }
}
