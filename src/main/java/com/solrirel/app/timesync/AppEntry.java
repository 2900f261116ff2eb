/*
 * Manages the application's license lifecycle by holding one LicenseRecordProvider at a time and
 * swapping it between a Zentitle provider, a floating-license checker and an offline
 * LicenseRecordFactory. Requests for licenses, activations and resets run on new background
 * threads and talk to ServerApi; every key the server returns is passed to activateLicenseKey,
 * which routes it by key type either through a server key check or directly to the provider.
 * Providers report status back through onLicenseChanged, which stores it as the current license,
 * recomputes the per-feature boolean properties and drives the shared license dialog. start is
 * expected to run first because several methods use the provider without a null check, and exit
 * flushes usage counts, releases the provider and terminates the JVM.
 */
package com.solrirel.app.timesync;

import static com.solrirel.licensing9.Translation.LicenseDialog_invalid_license_key;
import static com.solrirel.licensing9.Translation.LicenseDialog_license_key_not_valid;
import static com.solrirel.licensing9.Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff;
import static com.solrirel.licensing9.Translation.LicenseDialog_unkown_error;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.app.preferences.PreferencesStore;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.InvalidKeyException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.role.LicenseEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.settings.license.options.LicenseOption;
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
 * Coordinates license management using available providers.
 *
 * Delegates to a {@link LicenseRecordProvider} to check and manage
 * licenses. Listens for status changes and controls feature access.
 * Provides methods to activate and update licenses.
 */
public final class AppEntry implements RecordRegistry {
    /**
     * Remote license server client; each ServerException it raises is caught by the callers below
     * and turned into a retry dialog that re-invokes the same request.
     */
    private ServerApi serverApi = new ServerApi();
    /**
     * Active provider, null until start or ensureProvider assigns one; code that replaces it
     * releases the old provider first, except start, which runs before any provider exists.
     */
    private LicenseRecordProvider provider;
    /**
     * Holds exactly one property per LicenseFeature, all created in the constructor; later code
     * only changes their values, so bindings made on them survive provider switches.
     */
    private Map<LicenseFeature, BooleanProperty> featureProperties = new HashMap<>();
    /**
     * Last known status; assigned synchronously by start and asynchronously by onLicenseChanged,
     * and null before either runs.
     */
    private LicenseStatus currentLicense;
    private UsageTracker usageTracker = new UsageTracker();

    /**
     * Pre-creating every property, all false, lets UI code bind to featureProperty before any
     * license has been checked.
     */
    public AppEntry() {
        for (LicenseFeature f : LicenseFeature.values()) {
            featureProperties.put(f, new SimpleBooleanProperty());
        }
    }

   
    /**
     * Returns false while no provider is selected; updateFeatures calls this for each feature to
     * fill the properties.
     */
    @Override
    public boolean hasFeature(LicenseFeature f) {
        return provider != null && provider.hasFeature(f);
    }

   

    /**
     * Sends the address together with this device's id. An accepted response activates the
     * returned key on another background thread; a rejected one shows the server's message
     * untranslated as information, and a server failure offers a retry that repeats this call with
     * the same address.
     */
    @Override
    public final void requestLicenseFromEmail(final String e) {
        runInBackground(() -> {
            try {
                dialog.showProgress();

                LicenseResponse resp = serverApi.requestLicense(e, LicenseEnvironment.getInstance().getDeviceId());
                if (resp.isOk()) {
                    activateLicenseKey(resp.getLicenseKey());
                } else {
                    // license could not be requested
                    dialog.showInfo(UNTRANSLATED(resp.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> requestLicenseFromEmail(e));
            }
        });
    }

    /**
     * Same flow as the e-mail request, except that a rejected code is shown as a warning rather
     * than information.
     */
    @Override
    public final void requestLicenseFromCode(final String c) {
        runInBackground(() -> {
            try {
                dialog.showProgress();

                LicenseResponse resp = serverApi.requestLicenseByCode(c, LicenseEnvironment.getInstance().getDeviceId());
                if (resp.isOk()) {
                    activateLicenseKey(resp.getLicenseKey());
                } else {
                    dialog.showWarning(UNTRANSLATED(resp.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> requestLicenseFromCode(c));
            }
        });
    }

    /**
     * Uses the account id of the current license, so a license status must already be known; on
     * rejection the dialog shows the e-mail address the server returned alongside its message.
     */
    @Override
    public final void requestLicenseForAccount(final String c) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseStatus s = getCurrentLicense();
                ActivationResponse r = serverApi.requestLicenseForAccount(s.getAccountId(), c, LicenseEnvironment.getInstance().getDeviceId());
                if (r.isOk()) {
                    activateLicenseKey(r.getLicenseKey());
                } else {
                    // license could not be requested, show the mail address with the message
                    dialog.showWithDetail(r.getEmail(), UNTRANSLATED(r.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> requestLicenseForAccount(c));
            }
        });
    }

    /**
     * Three outcomes are handled: a completed reset activates the new key, a reset needing
     * confirmation shows only the returned e-mail address with no message, and anything else is
     * shown as an error.
     */
    @Override
    public final void resetLicense() {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                LicenseStatus s = getCurrentLicense();
                ResetResponse r = serverApi.resetLicense(s.getAccountId(), LicenseEnvironment.getInstance().getDeviceId());
                if (r.isResetDone()) {
                    activateLicenseKey(r.getLicenseKey());
                } else if (r.isConfirmReset()) {
                    dialog.showWithDetail(r.getEmail(), (LocalizedMessage) null);
                } else {
                    dialog.showError(UNTRANSLATED(r.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> resetLicense());
            }
        });
    }

    /**
     * A successful response may still carry no key; in that case no activation happens and an
     * information dialog with no message is shown instead.
     */
    @Override
    public final void activate(final LicenseRequest r) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse response = serverApi.activate(r, LicenseEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        activateLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showInfo(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> activate(r));
            }
        });
    }

    /**
     * Mirrors activate but uses the quiet server call and shows a warning, not information, when
     * the successful response has no key.
     */
    @Override
    public final void activateChecked(final LicenseRequest r) {
        runInBackground(() -> {
            try {
                dialog.showProgress();
                UserResponse response = serverApi.activateQuietly(r, LicenseEnvironment.getInstance().getDeviceId());
                if (response.isOk()) {
                    if (response.getLicenseKey() != null) {
                        activateLicenseKey(response.getLicenseKey());
                    } else {
                        dialog.showWarning(null);
                    }
                } else {
                    dialog.showError(UNTRANSLATED(response.getMessage()));
                }
            } catch (ServerException ee) {
                dialog.showErrorWithRetry(ee.getDetail(), () -> activateChecked(r));
            }
        });
    }

    /**
     * Keeps an existing Zentitle provider untouched; any other provider is released before being
     * replaced. Example: after useOfflineProvider the offline factory is active, so the next
     * applyLicenseKey releases it and creates a ZentitleProvider.
     */
    private void ensureProvider() {
        // make sure we are using zentitle
        if (!(provider instanceof ZentitleProvider)) {
            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new ZentitleProvider(this::onLicenseChanged);
        }
    }


    /**
     * Releases and re-checks the license off the UI thread; the status returned by checkLicense is
     * discarded here.
     */
    @Override
    public final void refreshLicense() {
        runInBackground(() -> {
            dialog.showProgress();
            provider.releaseLicense();
            provider.checkLicense(false);

        });
    }
    
    /**
     * Runs synchronously on the caller's thread and passes true, whereas start and refreshLicense
     * pass false.
     */
    @Override
    public final LicenseStatus checkLicense() {
    	return provider.checkLicense(true);
    }
   
    
    @Override
    public boolean isAutoCheckEnabled() {
    	return provider.isAutoCheckEnabled();
    }
    
    /**
     * Switches to the Zentitle provider before applying; an InvalidKeyException from the provider
     * reaches the caller unchanged.
     */
    @Override
    public void applyLicenseKey(String key, String text) throws InvalidKeyException {
    	ensureProvider();
    	provider.applyLicenseKey(key,text);
    }
    
    @Override
    public String decodeText(String text) {
    	ensureProvider();
    	return provider.decodeText(text);
    }
    
   
    /**
     * Asks the current provider to release and report first; only when that succeeds is the
     * offline factory installed and NONE stored as the preferred provider, so the next start
     * selects offline as well. On failure the current provider stays active and the message is
     * shown.
     */
    @Override
    public void switchToOffline() {
        runInBackground(() -> {
            dialog.showProgress();
            OperationResult status = provider.releaseAndReturnStatus();
            if (status.isOk()) {
                provider.releaseLicense();

                // switch to offline license provider
                provider = new LicenseRecordFactory(this::onLicenseChanged);
                PreferencesStore.getInstance().update(u -> u.setLicenseProvider(LicenseType.NONE));
                
                // refreshLicense starts yet another thread, so this task ends before the new
                // provider's check completes.
                refreshLicense();
            } else {
                dialog.showOperationError(status.getMessage());
            }
        });
    }

    /**
     * Unlike switchToOffline, this switches unconditionally and tolerates a missing provider.
     */
    @Override
    public void useOfflineProvider() {
        runInBackground(() -> {
            dialog.showProgress();
            if (provider != null) {
                provider.releaseLicense();
            }
            // switch to offline license provider
            provider = new LicenseRecordFactory(this::onLicenseChanged);
            PreferencesStore.getInstance().update(u -> u.setLicenseProvider(LicenseType.NONE));

            refreshLicense();
        });
    }

    /**
     * Returns the same property instance on every call for a given feature.
     */
    @Override
    public final BooleanProperty featureProperty(LicenseFeature f) {
        return featureProperties.get(f);
    }

    /**
     * Does nothing when the license environment is not active, leaving the provider null.
     * Otherwise the provider is chosen with this precedence: a configured license key selects
     * Zentitle, a configured license server selects the floating checker, and only if neither is
     * set does the stored preference decide.
     */
    @Override
    public void start() {
    	boolean updateAllowed = LicenseEnvironment.getInstance().isActive();
    	if (!updateAllowed) {
    		return;
    	}
    	
        boolean hasLicenseKey = LicenseOption.LICENSE_KEY.isSet();
        boolean hasL4JLicense = LicenseOption.LICENSE_SERVER.isSet();
        if (hasLicenseKey) {
            // license key means we should use zentitle
            provider = new ZentitleProvider(this::onLicenseChanged);
        } else if (hasL4JLicense) {
            // license server means we should use l4j
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
        } else {
            // neither license key nor license server has been specified,
            // so use the provider stored in the preferences
            LicensePreferences pref = PreferencesStore.getInstance().getPreferences();
            switch (pref.getLicenseProvider()) {
                case L4J:
                    provider = new FloatingLicenseChecker(this::onLicenseChanged);
                    break;
                case ZENTITLE:
                    provider = new ZentitleProvider(this::onLicenseChanged);
                    break;
                case NONE:
                    provider = new LicenseRecordFactory(this::onLicenseChanged);
                    break;
                default:
                    // Reached for a stored LicenseType value that none of the cases above covers.
                    throw new IllegalArgumentException();
            }
        }

        // The initial check runs on the calling thread and its result is stored directly, so the
        // expiry test below sees it.
        currentLicense = provider.checkLicense(false);

        // show expiration warning if necessary
        LocalDateTime expires = currentLicense.getExpiresAt();
        // The warning window is open only when expiry lies strictly between now and seven days
        // from now. Example: a license expiring in three days qualifies, while one already expired
        // or expiring in ten days does not.
        boolean showExpiration = expires != null
                && expires.isAfter(LocalDateTime.now())
                && expires.isBefore(LocalDateTime.now().plusDays(7));
        if (showExpiration) {
            // but show this at most once per day
            long lastExpirationNotification = PreferencesStore.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
            long now = System.currentTimeMillis();
            // 86400000 ms is 24 hours. Example: a last notification 20 hours ago gives 72,000,000
            // ms, which is not greater, so no dialog is shown and the stored time is left
            // unchanged.
            if (now - lastExpirationNotification > 86400000) {
                new LicenseExpiresSoonDialog(currentLicense).show();
                PreferencesStore.getInstance().update(u -> u.setLastLicenseExpiresSoonNotification(now));
            }
        }
        // Registration happens only after a provider was selected and checked; an inactive
        // environment or an unknown stored provider skips it.
        ApplicationEntry.register(this);
    }

    /**
     * Usage counts are flushed before the license is released, and System.exit in the finally
     * block runs even when Platform.exit throws, so this method does not return normally.
     */
    @Override
    public void exit() {
        usageTracker.flush();
        if (provider != null) {
            provider.releaseLicense();
        }
        try {
            Platform.exit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Removals of features the provider does not grant are ignored; otherwise the removal is
     * forwarded to the provider and counted for usage reporting.
     */
    @Override
    public void onFeatureRemoved(LicenseFeature f) {
        if (!provider.hasFeature(f)) {
            return;
        }

        provider.onFeatureRemoved(f);
        usageTracker.recordUsage(f);
    }

    /**
     * Selects Zentitle and stores it as the preferred provider before the key is even parsed, so
     * an unparsable key still leaves that preference set.
     */
    @Override
    public void activateLicenseKey(String key) {
        runInBackground(() -> {
            dialog.showProgress();

        
            ensureProvider();

            // remember provider
            PreferencesStore.getInstance().update(u -> u.setLicenseProvider(LicenseType.ZENTITLE));

            LicenseKeyType t = LicenseKeys.fromKey(key);
            if (t == null) {
                dialog.showError(LicenseDialog_license_key_not_valid);
                return;
            }

            KeyCheckResult res;
            switch (t) {
                // Trial keys of this generation are rejected outright without contacting the
                // server.
                case SOLRIREL3_TRIAL:
                    dialog.showError(LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
                    return;
                    
                // Keys of this generation are first checked by the server, and the license key it
                // returns, not the entered one, is handed to the provider before features are
                // recomputed.
                case SOLRIREL3_SEAT:
                case SOLRIREL3_FLOATING:
                    // check key entitlements
                    try {
                        res = serverApi.checkKey(key);
                        if (res.isOk()) {
                            try {
                                // now try to activate zentitle key
                                provider.rejectInput(res.getLicenseKey());
                                updateFeatures(true);
                            } catch (LicenseException e) {
                                // Transient failures show the numeric error code with a retry of
                                // the whole activation; other failures are reported and their
                                // message is shown.
                                if (e.isTransientError()) {
                                    dialog.showErrorWithRetry("" + e.getErrorCode(), () -> activateLicenseKey(key));
                                } else {
                                    // report the error and show its message
                                    ErrorReporter.report(e);
                                    dialog.showError(UNTRANSLATED(e.getMessage()));
                                }
                            }
                        } else {
                            // Maps each problem the server names to a specific dialog; an
                            // unexpected or unlisted problem falls through to the generic
                            // unknown-error message.
                            switch (res.getProblem()) {
                                case KEY_EXPIRED:
                                    dialog.showExpired();
                                    break;
                                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                                    dialog.showMultikeyMigrationError();
                                    break;
                                case KEY_UNKNOWN:
                                    dialog.showError(LicenseDialog_invalid_license_key);
                                    break;
                                case UNEXPECTED:
                                default:
                                    dialog.showError(LicenseDialog_unkown_error);
                                    break;
                            }

                        }
                    } catch (ServerException e) {
                        dialog.showErrorWithRetry(e.getDetail(), () -> activateLicenseKey(key));
                    }
                    break;

                // Keys of this generation go straight to the provider without a server key check.
                case SOLRIREL4_FLOATING:
                case SOLRIREL4_SEAT:
                case SOLRIREL4_OTHER:
                    // the key is activated directly with the provider
                    try {
                        provider.rejectInput(key);
                        updateFeatures(true);
                    } catch (LicenseException e) {
                        if (e.isTransientError()) {
                            String refreshKey = null;
                            // A refresh key is offered only for seat keys beginning with "PRO";
                            // for every other key null is passed.
                            if (t == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
                                // offer a refresh only for seat keys starting with "PRO"
                                refreshKey = key;
                            }
                            dialog.showErrorWithRetry("" + e.getErrorCode(), () -> activateLicenseKey(key), refreshKey);
                        } else {
                            // Only error codes outside the known set are reported; the message is
                            // shown in both cases.
                            if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
                                // report unknown error codes
                                ErrorReporter.report(e);
                            }
                            dialog.showError(UNTRANSLATED(e.getMessage()));
                        }
                    }
                    break;
            }
        });
    }

    /**
     * Stores the L4J provider and the server address in one preference update, then replaces the
     * provider with a floating checker and hands it an empty string.
     */
    @Override
    public void useLicenseServer(String server) {
        runInBackground(() -> {
            dialog.showProgress();

            // remember provider and server
            PreferencesStore.getInstance().update(u -> {
                u.setLicenseProvider(LicenseType.L4J);
                u.setLicenseServer(server);
            });

            if (provider != null) {
                provider.releaseLicense();
            }
            provider = new FloatingLicenseChecker(this::onLicenseChanged);
            provider.rejectInput("");
        });
    }

    @Override
    public LicenseStatus getCurrentLicense() {
        return currentLicense;
    }

   

    /**
     * True only while the task posted by showLicenseDialog is running showStatus; onLicenseChanged
     * reads it from provider callbacks to decide between opening a dialog and updating the open
     * one.
     */
    private boolean dialogOpen = false;
    /**
     * Assigned only inside showLicenseDialog on the FX thread; the background tasks above call it
     * after that assignment has happened.
     */
    private LicenseDialog dialog;
    
    /**
     * Callback given to every provider. An invalid status with no dialog open opens one; with a
     * dialog open it is updated in this priority: unknown status, expiry, an error message (shown
     * with its detail, as upgrade-required, or plain), and otherwise unknown. A valid status while
     * the dialog is open brings it to the front.
     */
    private void onLicenseChanged(LicenseStatus status) {
        assert status != null;

        currentLicense = status;
        // An invalid status clears every feature, whatever the provider would grant.
        updateFeatures(status != null && status.isValid());


        if (status == null || !status.isValid()) {
            if (!dialogOpen) {
                showLicenseDialog(status);
            } else if (status.isUnknown()) {
                dialog.showUnknownStatus();
            }  else if (status.isExpired()) {
                dialog.showExpired();
            } else if (status.getErrorMessage() != null) {
                if (status.hasErrorDetail()) {
                    dialog.showWithDetail(status.getErrorMessage(), status.getErrorDetail());
                } 
                else if (status.isUpgradeRequired()) {
                    dialog.showUpgradeRequired();
                }
                else  {
                    dialog.showError(status.getErrorMessage());
                }
            } else {
                dialog.showUnknownStatus();
            }
        } else if (dialogOpen) {
            dialog.bringToFront();
        }
    }

    /**
     * With true, each property takes the provider's answer for its feature; with false, all are
     * set to false without asking the provider.
     */
    private void updateFeatures(boolean b) {
        if (b) {
            Arrays.stream(LicenseFeature.values())
                    .forEach(f -> featureProperties.get(f).set(hasFeature(f)));
        } else {
            Arrays.stream(LicenseFeature.values())
                    .forEach(f -> featureProperties.get(f).set(false));
        }
    }


    /**
     * Starts a fresh unpooled thread for each task, so several license operations can run at the
     * same time.
     */
    private void runInBackground(Runnable task) {
        new Thread(task).start();
    }

    @Override
    public void showLicenseDialog() {
        showLicenseDialog(currentLicense);
    }

    /**
     * Runs on the FX thread; dialogOpen surrounds the showStatus call, and once it returns an
     * invalid current license ends the application through exit.
     */
    @Override
    public void showLicenseDialog(LicenseStatus errorStatus) {
        Platform.runLater(() -> {
            dialogOpen = true;
            dialog = new LicenseDialog();
            dialog.showStatus(errorStatus);
            dialogOpen = false;

            if (!getCurrentLicense().isValid()) {
                exit();
            }
        });
    }

    /**
     * Counts removed-feature events per feature and remembers when the counts were last flushed.
     */
    private class UsageTracker {
        private long timestamp = System.currentTimeMillis();
        private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<>();

        /**
         * Flushes once more than an hour has passed since the last flush. Example: last flush at
         * 10:00:00 and a use at 11:00:01 give 3,601,000 ms, above 3,600,000, so the counts are
         * sent.
         */
        public void recordUsage(LicenseFeature f) {
            counts.computeIfAbsent(f, x -> new AtomicInteger()).incrementAndGet();
            long interval = System.currentTimeMillis() - timestamp;
            long delta = 1000 * 60 * 60; // report once an hour
            if (interval > delta) {
                flush();
            }
        }

        /**
         * Sends the counts, then clears them and restarts the hour in the finally block whether or
         * not the report succeeded, so counts from a failed report are discarded.
         */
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
            if (cert.length() > 15) {
                try {
                    serverApi.reportUsage(counts);
                } catch (ServerException e) {
                    return;
                } finally {
                    counts.clear();
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }
}
