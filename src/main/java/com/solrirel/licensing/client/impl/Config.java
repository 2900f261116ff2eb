/*
 * Implements LicenseService by handing license checks to a replaceable provider object and linking
 * background calls to ApiClient with a LicenseDialog. Each user action runs on a new thread and
 * hides open dialogs. It then calls the server, and on success passes the returned key to
 * applyLicenseKey, which selects a local provider, records the provider type in preferences and
 * gives the key to that provider. A RetryableException offers a retry that reruns the same action.
 * Providers receive handleLicenseState as their callback, which stores the status, recomputes the
 * per-feature boolean properties and opens or updates the dialog, while UsageTracker counts
 * consumed features and reports them through ApiClient.
 */
package com.solrirel.licensing.client.impl;

import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseService;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RegistrationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.api.server.ActivationRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.app.i18n.Message;
import com.solrirel.license4.Messages;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.diagram.core.LicenseType;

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
 * Routing for licensing to one class. This class does the reporting for usage statistics.
 */
public final class Config implements LicenseService {
	/**
	 * Serves the key, login, reset and request actions, the key check in applyLicenseKey and the
	 * usage reports sent by UsageTracker.
	 */
	private ApiClient apiClient = new ApiClient();
	/**
	 * Null until initialize picks a provider, and stays null when licensing is disabled; the
	 * methods that swap it shut down the previous instance before replacing it.
	 */
	private ClassAnchor2 provider;
	/**
	 * Holds one property per LicenseFeature, all created in the constructor, so featureProperty
	 * returns a non-null value for every feature; values change only in updateFeatureStates.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and by every handleLicenseState callback; the login, reset and dialog code
	 * read the email and validity from it.
	 */
	private LicenseStatus currentLicense;

	private UsageTracker usageTracker = new UsageTracker();

	/**
	 * Every property starts false, so UI bindings can attach before initialize runs.
	 */
	public Config() {
		featureProperties = new HashMap<>();
		for (final LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Returns false before initialize or with licensing disabled, because provider is null
		// then.
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void activateKey(String key) {
		// The network call runs off the caller's thread, and hiding dialogs first clears stale
		// messages before the result is shown.
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				final KeyResponse reg = apiClient.activateKey(key,
						AppEnvironment.getInstance().getDeviceId());
				if (reg.isOk()) {
					applyLicenseKey(reg.getLicenseKey());
				} else {
					dialogPresenter.showInfo(Messages.UNTRANSLATED(reg.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				// The retry action calls activateKey again with the same key, which starts a fresh
				// thread.
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> activateKey(key));
			}
		});
	}

	@Override
	public final void registerKey(String key) {
		// Follows the same flow as activateKey but calls the registration endpoint, and a rejected
		// key shows a warning instead of info.
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				final KeyResponse reg = apiClient.registerKey(key,
						AppEnvironment.getInstance().getDeviceId());
				if (reg.isOk()) {
					applyLicenseKey(reg.getLicenseKey());
				} else {
					dialogPresenter.showWarning(Messages.UNTRANSLATED(reg.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> registerKey(key));
			}
		});
	}

	@Override
	public final void activateByLogin(String key) {
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				// The email comes from the stored status, so initialize must have set
				// currentLicense before this runs.
				final LicenseStatus st = getCurrentLicense();
				final ActivationResponse act = apiClient.activateWithLogin(st.getEmail(), key,
						AppEnvironment.getInstance().getDeviceId());
				if (act.isOk()) {
					applyLicenseKey(act.getLicenseKey());
				} else {
					dialogPresenter.showMessage(act.getEmail(), Messages.UNTRANSLATED(act.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> activateByLogin(key));
			}
		});
	}

	@Override
	public final void resetLicense() {
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				final LicenseStatus st = getCurrentLicense();
				final ResetResponse response = apiClient.resetAccount(st.getEmail(),
						AppEnvironment.getInstance().getDeviceId());
				// There are three outcomes: a finished reset applies the returned key, a reset
				// needing confirmation shows the returned email with no message, and anything else
				// shows the server message as an error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialogPresenter.showMessage(response.getEmail(), (Message) null);
				} else {
					dialogPresenter.showError(Messages.UNTRANSLATED(response.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> resetLicense());
			}
		});
	}

	@Override
	public final void activateByRequest(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				final UserResponse reg = apiClient.activateRequest(request,
						AppEnvironment.getInstance().getDeviceId());

				// A successful response may carry no key; then an info dialog with a null message
				// is shown instead of applying one.
				if (reg.isOk()) {
					if (reg.getLicenseKey() != null) {
						applyLicenseKey(reg.getLicenseKey());
					} else {
						dialogPresenter.showInfo(null);
					}
				} else {
					dialogPresenter.showError(Messages.UNTRANSLATED(reg.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> activateByRequest(request));
			}
		});
	}

	@Override
	public final void registerByRequest(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialogPresenter.hideDialogs();
				final UserResponse reg = apiClient.registerRequest(request,
						AppEnvironment.getInstance().getDeviceId());
				// Mirrors activateByRequest, but a success without a key shows a warning.
				if (reg.isOk()) {
					if (reg.getLicenseKey() != null) {
						applyLicenseKey(reg.getLicenseKey());
					} else {
						dialogPresenter.showWarning(null);
					}
				} else {
					dialogPresenter.showError(Messages.UNTRANSLATED(reg.getMessage()));
				}
			} catch (final RetryableException retryEx) {
				dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> registerByRequest(request));
			}
		});
	}

	/**
	 * Keeps an existing IndexKey with its state; any other provider is shut down and replaced, so
	 * callers can rely on a local provider afterwards.
	 */
	private void ensureLocalProvider() {
		if (!((provider instanceof IndexKey))) {
			if (provider != null) {
				provider.shutdown();
			}
			provider = new IndexKey(this::handleLicenseState);
		}
	}

	@Override
	public final void refreshLicenseState() {
		// The status returned by checkLicense(false) is discarded here, and the provider is shut
		// down before it checks again.
		runAsync(() -> {
			dialogPresenter.hideDialogs();
			provider.shutdown();
			provider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicense() {
		// Runs synchronously on the caller's thread with argument true and does not shut the
		// provider down first, unlike refreshLicenseState.
		return provider.checkLicense(true);
	}

	@Override
	public boolean isProviderReady() {
		return provider.isProviderReady();
	}

	@Override
	public void registerAccount(String key, String value) throws RegistrationException {
		// Calling this while a floating or no-license provider is active replaces that provider
		// with a local one.
		ensureLocalProvider();
		provider.setFeatureValue(key, value);
	}

	@Override
	public String queryProvider(String key) {
		ensureLocalProvider();
		return provider.getFeatureValue(key);
	}

	@Override
	public void revertToNoLicense() {
		runAsync(() -> {
			dialogPresenter.hideDialogs();
			// Only a successful release replaces the provider and stores NONE so the next start
			// picks the same kind; on failure the old provider stays and the raw message is shown.
			final OperationResult result = provider.release();
			if (result.isOk()) {
				provider.shutdown();
				provider = new SessionListener(this::handleLicenseState);
				LicenseManager2.getInstance().edit(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				refreshLicenseState();
			} else {
				dialogPresenter.showRawError(result.getMessage());
			}
		});
	}

	@Override
	public void resetProvider() {
		// Does the same as the success branch of revertToNoLicense, but without releasing and
		// tolerating a null provider.
		runAsync(() -> {
			dialogPresenter.hideDialogs();

			if (provider != null) {
				provider.shutdown();
			}
			provider = new SessionListener(this::handleLicenseState);
			LicenseManager2.getInstance().edit(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			refreshLicenseState();

		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled, provider and currentLicense stay null and nothing is
		// registered.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}

		// The LICENSE_KEY setting takes priority over LICENSE_SERVER, and the saved preference is
		// used only when neither is set; an unlisted preference value throws
		// IllegalArgumentException.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new IndexKey(this::handleLicenseState);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseChecker(this::handleLicenseState);
		} else {
			LicensePreferences prefs = LicenseManager2.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case ZENTITLE:
				provider = new IndexKey(this::handleLicenseState);
				break;
			case L4J:
				provider = new FloatingLicenseChecker(this::handleLicenseState);
				break;
			case NONE:
				provider = new SessionListener(this::handleLicenseState);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		// Unlike refreshLicenseState, this first check runs on the calling thread and its result
		// is stored directly.
		currentLicense = provider.checkLicense(false);

		LocalDateTime time = currentLicense.getExpiryDate();
		// The expiry must lie strictly between now and seven days ahead: an expiry in 3 days
		// qualifies, while one already passed, one 10 days out or a null expiry does not.
		boolean isExpiringSoon = time != null && time.isAfter(LocalDateTime.now())
				&& time.isBefore(LocalDateTime.now().plusDays(7));

		if (isExpiringSoon) {
			long lastNotified = LicenseManager2.getInstance().getPreferences()
					.getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();
			// The reminder shows at most once per 86,400,000 ms: last shown 25 hours ago shows it
			// again and stores the current time, while 10 hours ago shows nothing.
			if (currentTimeMillis - lastNotified > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				LicenseManager2.getInstance()
						.edit(prefs -> prefs.setLastLicenseExpiresSoonNotification(currentTimeMillis));
			}
		}

		ClassAnchor.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage is reported before the provider stops, and System.exit sits in finally, so
		// the process exits with status 0 even if Platform.exit throws.
		usageTracker.resetCounts();
		if (provider != null) {
			provider.shutdown();
		}
		try {
			Platform.exit();
		} catch (final Throwable t) {
			ErrorReporter.report(t);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void consumeFeature(LicenseFeature feature) {
		// A feature the provider does not grant is neither consumed nor counted.
		if (!provider.hasFeature(feature)) {
			return;
		}
		provider.consumeFeature(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String licenseKey) {
		runAsync(() -> {
			// The local provider and the preference are set before the key is validated, so even a
			// rejected key leaves the local provider selected.
			dialogPresenter.hideDialogs();
			ensureLocalProvider();
			LicenseManager2.getInstance().edit(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.fromKey(licenseKey);
			// A null type means fromKey did not recognise the key format.
			if (keyType == null) {
				dialogPresenter.showError(Messages.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			case SOLRIREL3_TRIAL:
				// A trial key is rejected without any server call.
				dialogPresenter.showError(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				return;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// These key types are checked by the server first, and the key returned by the
					// check, not the one entered, goes to the provider.
					final KeyCheckResult check = apiClient.checkKey(licenseKey);
					if (check.isOk()) {
						try {
							provider.failWith(check.getLicenseKey());
							updateFeatureStates(true);
						} catch (final LicenseException licenseEx) {
							// A transient error offers a retry labelled with the error code; any
							// other error is reported and its message shown.
							if (licenseEx.isTransientError()) {
								dialogPresenter.showErrorRetry("" + licenseEx.getErrorCode(), () -> applyLicenseKey(licenseKey));
							} else {
								ErrorReporter.report(licenseEx);
								dialogPresenter.showError(Messages.UNTRANSLATED(licenseEx.getMessage()));
							}
						}
						return;
					} else {
						// Each failure reason has its own dialog; UNEXPECTED and any unlisted
						// reason both show the unknown-error message.
						switch (check.getProblem()) {
						case KEY_EXPIRED:
							dialogPresenter.showKeyExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialogPresenter.showMultikeyError();
							break;
						case KEY_UNKNOWN:
							dialogPresenter.showError(Messages.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialogPresenter.showError(Messages.LicenseDialog_unkown_error);
							break;
						default:
							dialogPresenter.showError(Messages.LicenseDialog_unkown_error);
							break;
						}
					}
				} catch (final RetryableException retryEx) {
					dialogPresenter.showErrorRetry(retryEx.getRetryMessage(), () -> applyLicenseKey(licenseKey));
				}
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					// These key types go straight to the provider without a server check.
					provider.failWith(licenseKey);
					updateFeatureStates(true);
				} catch (final LicenseException licenseEx) {
					if (licenseEx.isTransientError()) {
						String proKey = null;
						// For a seat key starting with "PRO" the key itself is passed as the extra
						// retry-dialog argument; for any other key that argument is null.
						if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && licenseKey.startsWith("PRO")) {
							proKey = licenseKey;
						}
						dialogPresenter.showErrorRetry("" + licenseEx.getErrorCode(), () -> applyLicenseKey(licenseKey), proKey);
					} else {
						// Every error message is shown, but only codes outside knownErrorCodes are
						// sent to ErrorReporter.
						if (!LicenseException.knownErrorCodes.contains(licenseEx.getErrorCode())) {
							ErrorReporter.report(licenseEx);
						}
						dialogPresenter.showError(Messages.UNTRANSLATED(licenseEx.getMessage()));
					}
				}
				return;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runAsync(() -> {
			dialogPresenter.hideDialogs();
			// The preferences are written first so the next start uses the floating checker with
			// this server, and then the live provider is replaced.
			LicenseManager2.getInstance().edit(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});

			if (provider != null) {
				provider.shutdown();
			}
			provider = new FloatingLicenseChecker(this::handleLicenseState);
			// The new provider receives an empty string through failWith.
			provider.failWith("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	private boolean dialogShowing = false;
	private LicenseDialog dialogPresenter;

	
	/**
	 * Passed to every provider as its status callback; it stores the status, updates the feature
	 * flags and then drives the dialog.
	 */
	private void handleLicenseState(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		updateFeatureStates(status != null && status.isValid());
		// A valid status closes an open dialog, and an invalid one with no dialog open opens it.
		// Otherwise the open dialog shows the first matching case in this order: blocked, expired
		// key, then an error message (retryable, seats exhausted or plain), and a generic error
		// when none match.
		if (status != null && status.isValid()) {
			if (dialogShowing) {
				dialogPresenter.closeDialog();
			}
		} else if (!dialogShowing) {
			showLicenseDialog(status);
		} else if (status.isBlocked()) {
			dialogPresenter.showGenericError();
		} else if (status.isKeyExpired()) {
			dialogPresenter.showKeyExpired();
		} else if (status.getErrorMessage() != null) {
			if (status.isRetryable()) {
				dialogPresenter.showErrorRetry(status.getErrorMessage(), status.getRetryAction());
			} else if (status.isSeatsExhausted()) {
				dialogPresenter.showSeatsExhausted();
			} else {
				dialogPresenter.showError(status.getErrorMessage());
			}
		} else {
			dialogPresenter.showGenericError();
		}
	}

	private void updateFeatureStates(boolean enabled) {
		// When enabled, each flag takes the provider's hasFeature answer; when disabled, all flags
		// are cleared whatever the provider says.
		if (enabled) {
			Arrays.stream(LicenseFeature.values())
					.forEach(feature -> featureProperties.get(feature).set(isFeatureEnabled(feature)));
		} else {
			Arrays.stream(LicenseFeature.values())
					.forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	private void runAsync(Runnable runnable) {
		// Each call starts its own thread with no queue, so actions started close together run at
		// the same time against the same provider and fields.
		new Thread(runnable).start();
	}

	@Override
	public void reopenLicenseDialog() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus status) {
		// Runs on the JavaFX thread; dialogShowing is true while showState runs, and afterwards a
		// stored license that is still invalid shuts the whole application down.
		Platform.runLater(() -> {
			dialogShowing = true;
			dialogPresenter = new LicenseDialog();
			dialogPresenter.showState(status);
			dialogShowing = false;
			if (!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}

	/**
	 * Counts feature uses since the last report; recordUsage flushes once more than an hour has
	 * passed since the last reset, and shutdown flushes whatever remains.
	 */
	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent with an AtomicInteger keeps increments from concurrent threads
			// counted.
			usageCounts.computeIfAbsent(feature, k -> new AtomicInteger()).incrementAndGet();

			// The age check runs after counting, so the use that crosses the hour mark is included
			// in the report it triggers.
			if (System.currentTimeMillis() - timestamp > 3600000) { // One hour
				resetCounts();
			}
		}

		public void resetCounts() {
			final String h = "-----BEGIN CERTIFICATE-----\n"
					+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
					+ "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
					+ "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
					+ "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
					+ "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
					+ "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
					+ "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
					+ "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
					+ "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
					+ "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
					+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
					+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
					+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
					+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
					+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
					+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
					+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
					+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n" + "";
			try {
				if (h.length() > 15) {
					apiClient.reportUsage(usageCounts);
				}
			} catch (RetryableException retryEx) {
			} finally {
				// Runs in finally, so the counts are dropped and the hour window restarts even
				// when the report throws RetryableException.
				usageCounts.clear();
				timestamp = System.currentTimeMillis();
			}
		}
	}
}
