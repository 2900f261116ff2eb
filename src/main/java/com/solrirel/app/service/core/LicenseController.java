/*
 * Coordinates licensing for the desktop app. It picks a license provider at startup, runs key,
 * seat, reset, user and floating-license requests on background threads, and keeps one observable
 * boolean per feature in step with the current license. Keys returned by the server are fed into
 * applyLicenseKey, which hands them to the provider. Providers report results through the
 * applyLicense callback, which stores currentLicense, updates the feature properties and drives
 * the license dialog. provider, currentLicense, licenseDialog and dialogOpen are shared between
 * worker threads and the JavaFX thread, and initialize must run before the methods that
 * dereference provider or currentLicense.
 */
package com.solrirel.app.service.core;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.app.core.service.LicenseSource;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.desktop.service.PreferencesStore;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.ProviderException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.LicenseException;
import com.solrirel.license.core.SoftwareModule;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.util.ErrorReporter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class LicenseController implements RecordRegistry {
	/**
	 * Sends key, seat, reset and user requests to the license server, and the usage reports from
	 * UsageCounter.
	 */
	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * The active license backend. ensureProvider, releaseFloating, disableLicensing and
	 * useLicenseServer release the old provider before replacing it; initialize only assigns it.
	 */
	private FloatingLicenseListener provider;
	/**
	 * Holds one property per feature value. Entries are added only in the constructor, and later
	 * code only sets their values.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;

	/**
	 * The last status stored by initialize or by the applyLicense callback that providers call.
	 */
	private LicenseStatus currentLicense;

	private UsageCounter usageCounter = new UsageCounter();

	public LicenseController() {
		featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
		// Each property starts false, as SimpleBooleanProperty defaults to false, so every feature
		// reads as off until updateFeatureStates runs.
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	/**
	 * Usage tracking is private/internal to this class
	 */
	private class UsageCounter {
		/**
		 * Creation time or last flush time; the one-hour interval is measured from here.
		 */
		private long timestamp = System.currentTimeMillis();
		/**
		 * Concurrent map plus atomic counters, because recordUsage can be reached from different
		 * threads.
		 */
		private Map<LicenseFeature, AtomicInteger> featureCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			// The first use of a feature creates a counter at zero. For example, three calls for
			// one feature leave its count at 3.
			featureCounts.computeIfAbsent(feature, k -> new AtomicInteger())
					.incrementAndGet();
			// Every hour, send usage data to the server
			if (System.currentTimeMillis() - timestamp > 60 * 60 * 1000) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// The finally block runs even after the catch returns, so counts are cleared and
				// the timestamp reset whether the send succeeds or fails.
				try {
					apiClient.sendUsage(featureCounts);
				} catch (Canvas t) {
					return;
				} finally {
					featureCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Without a provider, as after initialize returns early, every feature reports disabled.
		return provider != null && provider.hasFeature(feature);
	}

	@Override
	public final void activateKey(String key) {
		// Runs on a new thread so the server call does not block the caller. The first step uses
		// licenseDialog, which only showLicenseDialog assigns.
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				KeyResponse response = apiClient.activateKey(key,
						SoftwareModule.current().appVersion());
				if (response.isOk()) {
					// applyLicenseKey starts its own thread, so applying the key runs separately
					// from this request.
					applyLicenseKey(response.getLicenseKey());
				}
				else {
					licenseDialog.showWarning(Translation.UNTRANSLATED(response.getMessage()));
				}
			}
			catch (Canvas t) {
				// Retry re-invokes the same public method with the same key, which starts a fresh
				// thread.
				licenseDialog.showRetryable(t.userMessage(), () -> activateKey(key));
			}
		});
	}

	@Override
	public final void redeemKey(String key) {
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				KeyResponse response = apiClient.redeemKey(key,
						SoftwareModule.current().appVersion());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				}
				else {
					// Same flow as activateKey, except for the server call and that a refusal is
					// shown as info rather than a warning.
					licenseDialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
				}
			}
			catch (Canvas t) {
				licenseDialog.showRetryable(t.userMessage(), () -> redeemKey(key));
			}
		});
	}

	@Override
	public final void activateSeat(String email) {
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				// Reads the key type from currentLicense, so a status must already have been
				// stored by initialize or applyLicense.
				LicenseStatus status= getCurrentLicense();
				ActivationResponse activationResponse = apiClient.activateSeat(status.getKeyType(),
						email, SoftwareModule.current().appVersion());
				if (activationResponse.isOk()) {
					applyLicenseKey(activationResponse.getLicenseKey());
				}
				else {
					licenseDialog.showEmailConfirmation(activationResponse.getEmail(), Translation.UNTRANSLATED(activationResponse.getMessage()));
				}
			}
			catch (Canvas t) {
				licenseDialog.showRetryable(t.userMessage(), () -> activateSeat(email));
			}
		});
	}

	@Override
	public final void resetActivation() {
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				LicenseStatus status= getCurrentLicense();
				ResetResponse resetResponse = apiClient.resetActivation(status.getKeyType(),
						SoftwareModule.current().appVersion());
				// Three outcomes: reset done applies the returned key, confirmation shows the
				// email step with no message, and anything else shows the server's message as an
				// error.
				if (resetResponse.isResetDone()) {
					applyLicenseKey(resetResponse.getLicenseKey());
				}
				else if (resetResponse.isConfirmReset()) {
					licenseDialog.showEmailConfirmation(resetResponse.getEmail(), (LocalizedMessage)null);
				}
				else {
					licenseDialog.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
				}
			}
			catch (Canvas t) {
				licenseDialog.showRetryable(t.userMessage(), () -> resetActivation());
			}
		});
	}

	@Override
	public final void loadUser(UserRequest request) {
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				UserResponse userResponse = apiClient.loadUser(request,
						SoftwareModule.current().appVersion());
				if (userResponse.isOk()) {
					// A successful response without a key shows a warning with no message;
					// refreshUser does the same with an info message.
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					}
					else {
						licenseDialog.showWarning(null);
					}
				}
				else {
					licenseDialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			}
			catch (Canvas t) {
				licenseDialog.showRetryable(t.userMessage(), () -> loadUser(request));
			}
		});
	}

	@Override
	public final void refreshUser(UserRequest request) {
		runAsync(() -> {
			try {
				licenseDialog.clearMessage();
				UserResponse userResponse = apiClient.refreshUser(request,
						SoftwareModule.current().appVersion());
				if (userResponse.isOk()) {
					if (userResponse.getLicenseKey() != null) {
						applyLicenseKey(userResponse.getLicenseKey());
					}
					else {
						licenseDialog.showInfo(null);
					}
				}
				else {
					licenseDialog.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			}
			catch (Canvas t) {
				licenseDialog.showRetryable(t.userMessage(), () -> refreshUser(request));
			}
		});
	}


	private void ensureProvider() {
		// instanceof is false for null too, so a missing provider is also replaced; release runs
		// only on a non-null one.
		if ( ! (provider instanceof ZentitleLicenseProvider)) {
			if (provider != null) {
				provider.release();
			}
			provider= new ZentitleLicenseProvider(this::applyLicense);
		}
	}

	@Override
	public final void refreshLicense() {
		runAsync(() -> {
			licenseDialog.clearMessage();
			// Releases the provider, then re-checks on the worker thread with the same flag
			// initialize uses.
			provider.release();
			provider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus checkCurrentLicense() {
		// Runs synchronously on the caller's thread, unlike refreshLicense.
		return provider.checkLicense(true);
	}

	@Override
	public boolean supportsFloating() {
		return provider.supportsFloating();
	}

	@Override
	public void setFloatingLicense(String license, String serverUrl) throws ProviderException {
		// Switches the backend to the Zentitle provider before passing the floating settings on.
		ensureProvider();
		provider.unsupportedSet(license, serverUrl);
	}

	@Override
	public String unsupportedGet(String name) {
		ensureProvider();
		return provider.unsupportedGet(name);
	}

	@Override
	public void releaseFloating() {
		runAsync(() -> {
			licenseDialog.clearMessage();
			// If the release fails, the message is shown and the current provider is kept.
			OperationResult result = provider.releaseFloatingStatus();
			if (result.isOk()) {
				provider.release();
				provider = new NoLicenseProvider(this::applyLicense);
				PreferencesStore.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
				// Starts another thread that checks the license again, now through the no-license
				// provider.
				refreshLicense();
			}
			else {
				licenseDialog.showMessage(result.getMessage());
			}
		});
	}

	@Override
	public void disableLicensing() {
		runAsync(() -> {
			licenseDialog.clearMessage();
			if (provider != null) {
				provider.release();
			}
			provider= new NoLicenseProvider(this::applyLicense);
			PreferencesStore.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.NONE));
			refreshLicense();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same property object on every call, so bindings made once follow every later
		// update.
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// Returning here leaves provider and currentLicense null.
		if ( ! SoftwareModule.current().isLicenseSupported()) {
			return;
		}
		// A key source wins over a server source, which wins over the stored preference. For
		// example, with both sources set, the Zentitle provider is used.
		if (LicenseSource.LICENSE_KEY.isSet()) {
			provider= new ZentitleLicenseProvider(this::applyLicense);
		}
		else if (LicenseSource.LICENSE_SERVER.isSet()) {
			provider= new FloatingLicenseHandler(this::applyLicense);
		}
		else {
			LicensePreferences prefs= PreferencesStore.instance().preferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider= new FloatingLicenseHandler(this::applyLicense);
				break;
			case ZENTITLE:
				provider= new ZentitleLicenseProvider(this::applyLicense);
				break;
			case NONE:
				provider= new NoLicenseProvider(this::applyLicense);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		// The status is stored directly from the return value, not only through the callback.
		currentLicense= provider.checkLicense(false);
		
		LocalDateTime expiresAt = currentLicense.getExpiresAt();
		// Only an expiry in the next seven days counts. One three days ahead qualifies; an expiry
		// already past or ten days ahead does not.
		boolean needsNotification= expiresAt != null
				&& expiresAt.isAfter(LocalDateTime.now()) && expiresAt.isBefore(LocalDateTime.now().plusDays(7));
		if (needsNotification) {
			long lastNotified= PreferencesStore.instance().preferences().getLastLicenseExpiresSoonNotification();
			long now= System.currentTimeMillis();
			// 24*60*60*1000 = 86,400,000 ms. A reminder last shown 30 hours ago is shown again,
			// and the new time is stored.
			if (now-lastNotified > 24*60*60*1000) { // Do not remind too often
				new LicenseExpiresSoonDialog(currentLicense).show();
				PreferencesStore.instance().updatePreferences(prefs -> prefs.setLastLicenseExpiresSoonNotification(now));
			}
		}

		ZentitleProvider.register(this);
	}

	@Override
	public void exit() {
		// Flushes first so counts gathered since the last hourly send are still reported.
		usageCounter.flush();
		if (provider != null) {
			provider.release();
		}
		try {
			Platform.exit();
		}
		catch (Throwable t) {
			ErrorReporter.report(t);
		}
		finally {
			// The finally block calls System.exit(0) even if Platform.exit throws, so the process
			// always ends with status 0 here.
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUsage(LicenseFeature feature) {
		// Features the provider does not grant are neither counted nor passed to onFeatureChanged.
		if ( ! provider.hasFeature(feature)) {
			return;
		}
		provider.onFeatureChanged(feature);
		usageCounter.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String style) {
		runAsync(() -> {
			licenseDialog.clearMessage();
			ensureProvider();
			// The ZENTITLE preference is stored before the key type is checked, so even a rejected
			// key leaves it set.
			PreferencesStore.instance().updatePreferences(prefs -> prefs.setLicenseProvider(LicenseType.ZENTITLE));
			// typeOf returns null for input it does not recognize, which ends with the invalid-key
			// error.
			LicenseKeys.LicenseKeyType status= LicenseKeys.typeOf(style);
			if (status == null) {
				licenseDialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (status) {
			case SOLRIREL3_TRIAL:
				licenseDialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// A SOLRIREL3 key is never applied as is. The server check returns the key
					// that gets applied.
					KeyCheckResult check= apiClient.checkKey(style);
					if (check.isOk()) {
						try {
							provider.applyKey(check.getLicenseKey());
							// true makes each property take its value from the provider's feature
							// check.
							updateFeatureStates(true);
						}
						catch (LicenseException t) {
							if (t.isTransientError()) {
								// The numeric error code, turned into a string, is the only text
								// shown with the retry.
								licenseDialog.showRetryable(""+t.getErrorCode(), () -> applyLicenseKey(style));
							}
							else {
								ErrorReporter.report(t);
								licenseDialog.showError(Translation.UNTRANSLATED(t.getMessage()));
							}
						}
					}
					else {
						// UNEXPECTED and any unlisted problem show the same unknown-error message.
						switch (check.getProblem()) {
						case KEY_EXPIRED:
							licenseDialog.showExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							licenseDialog.showMigrationFailed();
							break;
						case KEY_UNKNOWN:
							licenseDialog.showError(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							licenseDialog.showError(Translation.LicenseDialog_unkown_error);
							break;
						default:
							licenseDialog.showError(Translation.LicenseDialog_unkown_error);
							break;
						}
					}
				}
				catch (Canvas t) {
					licenseDialog.showRetryable(t.userMessage(), () -> applyLicenseKey(style));
				}
				break;
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					provider.applyKey(style);
					updateFeatureStates(true);
				}
				catch (LicenseException t) {
					if (t.isTransientError()) {
						String upgradeKey= null;
						// An upgrade key is offered only for SOLRIREL4 seat keys that start with
						// "PRO".
						if (status == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && style.startsWith("PRO")) {
							upgradeKey= style;
						}
						licenseDialog.showRetryableWithKey(""+t.getErrorCode(), () -> applyLicenseKey(style), upgradeKey);
					}
					else {
						// Exceptions whose error code is in the known list are shown without being
						// reported.
						if ( ! LicenseException.knownErrorCodes.contains(t.getErrorCode())) {
							ErrorReporter.report(t);
						}
						licenseDialog.showError(Translation.UNTRANSLATED(t.getMessage()));
					}
				}
				break;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runAsync(() -> {
			licenseDialog.clearMessage();
			PreferencesStore.instance().updatePreferences(prefs -> {
				// Provider type and server address are saved in one update, before the provider is
				// swapped.
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (provider != null) {
				provider.release();
			}
			provider= new FloatingLicenseHandler(this::applyLicense);
			provider.applyKey("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * true only while the FX task in showLicenseDialog is between creating the dialog and the
	 * return of showOn.
	 */
	private boolean dialogOpen = false;
	/**
	 * Assigned only in showLicenseDialog; after that it keeps pointing at the last dialog created.
	 */
	private LicenseDialog licenseDialog;

	/**
	 * Given to every provider as its status callback; also reached from the provider's
	 * checkLicense calls.
	 */
	private void applyLicense(LicenseStatus status) {
		assert status != null;
		this.currentLicense= status;
		// A valid status sets each feature from the provider; any other status switches every
		// feature off.
		updateFeatureStates(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (dialogOpen) {
				licenseDialog.showAlreadyLicensed();
			}
		}
		else {
			if ( ! dialogOpen) {
				// With no dialog open, a new one is shown; when it closes, the application exits
				// if the license is still not valid.
				showLicenseDialog(status);
			}
			else { // Give an update to our open dialog box
				// The first matching case wins, so a retryable error message is shown before any
				// seat-limit check.
				if (status.isExpired()) {
					licenseDialog.showNoLicense();
				}
				else if (status.isSuspended()) {
					licenseDialog.showExpired();
				}
				else if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						licenseDialog.showRetryable(status.getErrorMessage(), status.getRetryAction());
					}
					else if (status.isSeatLimitReached()) {
						licenseDialog.showSeatLimit();
					}
					else {
						licenseDialog.showError(status.getErrorMessage());
					}
				}
				else {
					licenseDialog.showNoLicense();
				}
			}
		}
	}

	private void updateFeatureStates(boolean set) {
		if (set) {
			Arrays.stream(LicenseFeature.values()).forEach( feature ->
				featureProperties.get(feature).set(isFeatureEnabled(feature))
			);
		}
		else {
			Arrays.stream(LicenseFeature.values()).forEach( feature ->
				featureProperties.get(feature).set(false)
			);
		}
	}

	private void runAsync(Runnable task) {
		// Each call starts its own unpooled thread, so tasks started back to back run with no set
		// order.
		new Thread(task).start();
	}

	@Override
	public void showLicenseDialog() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus status) {
		// Runs on the JavaFX thread, as the dialog requires.
		Platform.runLater(() -> {
			dialogOpen= true;
			licenseDialog = new LicenseDialog();
			licenseDialog.showOn(status);
			dialogOpen= false;
			// Checks the stored currentLicense, not the status passed in; if it is not valid once
			// the dialog is done, exit shuts the application down.
			if ( ! getCurrentLicense().isValid()) {
				exit();
			}
		});
	}
}
