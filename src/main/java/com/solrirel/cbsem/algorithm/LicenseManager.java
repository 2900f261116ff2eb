/*
 * Decides which license provider backs the application, runs activation, recovery and server
 * requests on new background threads, and mirrors the license state into one boolean property per
 * feature. The provider is chosen at startup from startup options or stored preferences, and later
 * actions swap it, usually calling refresh on the outgoing provider first. Each provider is built
 * with onLicenseChanged as its callback, which stores the status, updates the feature properties
 * and drives the license dialog. The dialogPending flag tells that callback whether to update the
 * open dialog or open a new one. Uses of licensed features are counted and sent to the server
 * about hourly and again at shutdown.
 */
package com.solrirel.cbsem.algorithm;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.core.preferences.PreferencesManager;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.launcher.config.options.StartupOption;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseService;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.license.runtime.LicenseActivationException;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements LicenseService {

	/**
	 * Server client shared by activation, recovery, user checks, old-key migration and usage
	 * reporting.
	 */
	private LicenseServerClient client = new LicenseServerClient();
	/**
	 * Stays null until initialize picks a provider or ensureProvider creates one; isLicensed
	 * returns false while it is null.
	 */
	private SettingsHost provider;
	/**
	 * Filled once in the constructor and only updated in place afterwards, so bindings made on
	 * these properties stay attached.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	private LicenseStatus currentLicense;
	private UsageReporter usageReporter = new UsageReporter();

	/**
	 * Creating a property for every enum value up front means featureProperty never returns null,
	 * and every feature starts as false.
	 */
	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values()) {
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}

	/**
	 * Gibt true zurück, wenn das übergebene Feature lizenziert ist
	 */
	@Override
	public boolean isLicensed(LicenseFeature feature) {
		return provider != null && provider.isLicensed( feature);
	}

	@Override
	public final void activateWithKey(String key) {
		// The server call runs off the calling thread. A key returned on success goes through
		// applyLicenseKey, which starts its own thread. A refusal shows the server message
		// untranslated, and a ValidationException offers a retry that reruns this whole method
		// with the same key.
		runInBackground(() -> {
			try {
				
				dialog.prepare();
				
				KeyResponse response = client.activateKey(key, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showWarning(UNTRANSLATED(response.getMessage()));
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> activateWithKey(key));
			}
			
		});
	}

	@Override
	public final void activateWithToken(String token) {
		runInBackground(() -> {
			try {
				
				dialog.prepare();

				// Same flow as activateWithKey, except that a refusal is shown as a notice instead
				// of a warning.
				KeyResponse response = client.activateToken(token, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showNotice(UNTRANSLATED(response.getMessage()));
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> activateWithToken( token));
			}
			
		});
	}

	@Override
	public final void requestLicenseByEmail(String email) {
		runInBackground(() -> {
			try {
				
				dialog.prepare();

				// Sends the key of the current status, so this depends on currentLicense having
				// been set by initialize or by a provider callback.
				LicenseStatus status = getLicense();
				ActivationResponse response = client.requestLicense(status.getLicenseKey(), email, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showEmailNotice(response.getEmail(), UNTRANSLATED(response.getMessage()));
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> requestLicenseByEmail( email));
			}
			
		});
	}

	@Override
	public final void recoverLicense() {
		runInBackground(() -> {
			try {
				
				dialog.prepare();

				LicenseStatus status = getLicense();
				ResetResponse response = client.resetLicense(status.getLicenseKey(), AppEnvironment.current().getDeviceId());
				// There are three outcomes. A finished reset applies the returned key, a reset
				// that needs confirmation shows the email notice with no message, and anything
				// else shows the server message as an error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					if (response.isConfirmReset()) {
						dialog.showEmailNotice(response.getEmail(), (LocalizedMessage) null);
					} else {
						dialog.showError(UNTRANSLATED(response.getMessage()));
					}
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> recoverLicense());
			}
			
		});
	}

	@Override
	public final void checkUser(UserRequest request) {
		runInBackground(() -> {
			try {
				
				dialog.prepare();
				
				UserResponse response = client.checkUser(request, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					// An accepted response without a key shows a warning with no message;
					// checkUserQuietly shows a notice in that case instead.
					if (response.getLicenseKey() != null) {
						applyLicenseKey( response.getLicenseKey());
					} else {
						dialog.showWarning(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(response.getMessage()));
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> checkUser( request));
			}
			
		});
	}

	@Override
	public final void checkUserQuietly(UserRequest request) {
		runInBackground(() -> {
			try {
				
				dialog.prepare();

				UserResponse response = client.checkUserQuietly(request, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showNotice(null);
					}
				} else {
					dialog.showError(UNTRANSLATED(response.getMessage()));
				}
			} catch (ValidationException ve) {
				dialog.showRetry(ve.getReason(), () -> checkUserQuietly( request));
			}
			
		});
	}

	private void ensureProvider() {
		// An existing provider of this type is kept. Any other provider is refreshed before it is
		// dropped, the same hand-over step used wherever the provider is replaced.
		if (provider instanceof ZentitleProvider) {
			// OK
		} else {
			if (provider != null) {
				provider.refresh();
			}
			provider = new ZentitleProvider(this::onLicenseChanged);
		}
	}

	@Override
	public final void resetProvider() {
		runInBackground(() -> {
			
			dialog.prepare();
			
			// The status returned by loadModel is discarded here, so currentLicense changes only
			// if the provider calls onLicenseChanged.
			provider.refresh();
			provider.loadModel(false);
		});
	}

	@Override
	public final LicenseStatus loadLicense() {
		// Returns the provider's status directly without storing it in currentLicense.
		return provider.loadModel(true);
	}

	@Override
	public boolean isProviderReady() {
		return provider.isConnected();
	}

	@Override
	public void storeCredentials(String host, String customer) throws CredentialException {
		// ensureProvider runs first, so storing credentials replaces any floating or no-license
		// provider.
		ensureProvider();
		provider.setProperty(host, customer);
	}

	@Override
	public String readProperty(String key) {
		ensureProvider();
		return provider.translate(key);
	}

	@Override
	public void disableLicenseServer() {
		runInBackground(() -> {
			
			dialog.prepare();
			
			// The provider is switched to the no-license adapter only when this result is ok. The
			// NONE preference is then stored and resetProvider starts a further background task on
			// the new adapter.
			OperationResult result = provider.getServer();
			if (result.isOk()) {
				provider.refresh();
				provider = new DocumentConsumerAdapter(this::onLicenseChanged);
				// Persisting NONE makes the next initialize build the same adapter.
				PreferencesManager.getInstance().edit(p -> p.setLicenseProvider(LicenseType.NONE));
				resetProvider();
			} else {
				dialog.showServerError(result.getMessage());
			}
		});
	}

	@Override
	public void useNoLicenseProvider() {
		runInBackground(() -> {
			
			dialog.prepare();
			
			if (provider != null) {
				provider.refresh();
			}
			provider = new DocumentConsumerAdapter(this::onLicenseChanged);
			PreferencesManager.getInstance().edit(p -> p.setLicenseProvider(LicenseType.NONE));
			resetProvider();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// Returning here leaves the provider null and skips registering this manager in
		// LicenseRegistry.
		if (!AppEnvironment.current().isLicensingEnabled()) {
			return;
		}

		// Precedence: a LICENSE_KEY startup option wins over LICENSE_SERVER, and both win over the
		// stored preference.
		if (StartupOption.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::onLicenseChanged);
		} else if (StartupOption.LICENSE_SERVER.isSet()) {
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
		} else {
			LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
			case L4J:
				provider = new FloatingLicenseHandler(this::onLicenseChanged);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::onLicenseChanged);
				break;
			case NONE:
				provider = new DocumentConsumerAdapter(this::onLicenseChanged);
				break;
			// Any provider type other than the three handled above stops startup with an
			// exception.
			default:
				throw new IllegalArgumentException();
			}
		}
		// At startup the status is loaded on the calling thread, not in the background.
		currentLicense = provider.loadModel(false);

		// Warnung, wenn Lizenz in weniger als 7 Tage abläuft
		LocalDateTime time = currentLicense.getExpiresAt();
		// An expiry three days ahead falls inside the window. A license that has already expired,
		// or one expiring seven or more days ahead, gets no warning.
		if (time != null && time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(7))) {
			long lastWarning = PreferencesManager.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// Limits the warning to about once a day: a last warning 25 hours ago shows the
			// dialog, and one 10 hours ago skips it. The new time is stored after the dialog is
			// shown.
			if (now - lastWarning > TimeUnit.DAYS.toMillis(1)) {
				new LicenseExpiresSoonDialog(currentLicense).show();
				PreferencesManager.getInstance().edit(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}

		LicenseRegistry.setInstance(this);
	}

	@Override
	public void shutdown() {
		// Flushing before exit sends counts gathered since the last hourly report.
		usageReporter.flush();
		if (provider != null) {
			provider.refresh();
		}
		
		// The finally block ends the process even if Platform.exit throws, after the error has
		// been reported.
		try {
			Platform.exit();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void recordFeatureUse(LicenseFeature feature) {
		// A feature that is not licensed is neither passed to the provider nor counted.
		if (!provider.isLicensed(feature)) {
			// Don't record, if feature not licensed
			return;
		}

		provider.recordFeatureUse(feature);

		usageReporter.recordUsage(feature);
	}

	private class UsageReporter {

		/**
		 * Start of the current reporting window, reset after each flush.
		 */
		private long timestamp;
		/**
		 * A concurrent map with atomic counters lets increments from different threads add up
		 * without lost updates.
		 */
		private Map<LicenseFeature, AtomicInteger> usageCounts;

		public UsageReporter() {
			this.timestamp = System.currentTimeMillis();
			this.usageCounts = new ConcurrentHashMap<>();
		}

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent creates a zero counter on first use. A flush happens only when a
			// call arrives more than an hour after the window began, for example 61 minutes after
			// it; there is no timer.
			usageCounts.computeIfAbsent(feature, feature1 -> new AtomicInteger()).incrementAndGet();
			if ((System.currentTimeMillis() - timestamp) > TimeUnit.HOURS.toMillis(1)) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				try {
					client.reportUsage(usageCounts);
				} catch (ValidationException ve) {
					// No action
				} finally {
					// Runs even when reportUsage throws, so counts from a failed report are
					// dropped rather than resent, and a new window begins.
					usageCounts.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}

	}
		
	/**
	 * Set only while showLicenseDialog builds the dialog and shows the status on the FX thread.
	 * onLicenseChanged reads it to choose between updating that dialog and opening another one.
	 */
	private boolean dialogPending = false;
	/**
	 * Assigned by showLicenseDialog and used by the background tasks to report progress and
	 * results.
	 */
	private LicenseDialog dialog;
	
	@Override
	public void applyLicenseKey(String key) {
		runInBackground(() -> {
			
			dialog.prepare();
			
			ensureProvider();
			// The ZENTITLE preference is stored before the key is checked, so it stays even when
			// the key is rejected.
			PreferencesManager.getInstance().edit(p -> p.setLicenseProvider(LicenseType.ZENTITLE));

			LicenseKeys.KeyType keyType = LicenseKeys.fromKey(key);
			if (keyType == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
			// A trial key of the old product line is refused outright.
			case SOLRIREL3_TRIAL:
				dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				return;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING:
				try {
					// SolriRel 3 keys are exchanged at the server first
					KeyCheckResult result = client.migrateKey(key);
					if (!result.isOk()) {
						// Each migration problem maps to a dialog state; KEY_UNKNOWN gets its own
						// message, and UNEXPECTED and any unlisted problem share the unknown-error
						// message.
						switch (result.getProblem()) {
						case KEY_EXPIRED:
							dialog.showExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationNotPossible();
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
						// Leaves the outer switch after the problem has been shown, so no
						// activation is attempted.
						break;
					}
					try {
						provider.activate(result.getLicenseKey());
						// Sets each feature property from provider.isLicensed.
						updateFeatureProperties(true);
						break;
					} catch (LicenseActivationException e) {
						if (e.isRetryable()) {
							// The retry shows the error code as text and reruns applyLicenseKey
							// with the original key, so the migration is repeated.
							dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key));
						} else {
							ErrorReporter.report(e);
							dialog.showError(UNTRANSLATED(e.getMessage()));
						}
					}
					// Reached only after a failed activation, because success breaks out of the
					// switch above.
					return;
				} catch (ValidationException ve) {
					// A ValidationException from migrateKey offers a retry of the whole method.
					dialog.showRetry(ve.getReason(), () -> applyLicenseKey(key));
					break;
				}
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER:
				try {
					provider.activate(key);
					updateFeatureProperties(true);
					break;
				} catch (LicenseActivationException e) {
					if (e.isRetryable()) {
						String proKey = null;
						// A key is passed to the dialog only for SOLRIREL4_SEAT keys starting with
						// "PRO"; a floating key, or a seat key with any other prefix, passes null.
						if (keyType == LicenseKeys.KeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							proKey = key;
						}
						dialog.showRetry("" + e.getErrorCode(), () -> applyLicenseKey(key), proKey);
					} else {
						// Only error codes outside the known set are sent to the error reporter;
						// known ones are just shown.
						if (!LicenseActivationException.KNOWN_ERROR_CODES.contains(e.getErrorCode())) {
							ErrorReporter.report(e);
						}
						dialog.showError(UNTRANSLATED(e.getMessage()));
					}
					return;
				}
			// Key types not listed above do nothing.
			default:
				break;
			}
		});
	}

	@Override
	public void useLicenseServer(String server) {
		runInBackground(() -> {
			
			dialog.prepare();
			
			// Both the provider type and the server address are written in one edit.
			PreferencesManager.getInstance().edit(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(server);
			});
			if (provider != null) {
				provider.refresh();
			}
			provider = new FloatingLicenseHandler(this::onLicenseChanged);
			// The floating handler is activated with an empty key.
			provider.activate("");
		});
	}

	@Override
	public LicenseStatus getLicense() {
		return currentLicense;
	}
	

	@Override
	public void showCurrentLicense() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus status) {
		// Runs on the FX thread because it builds and shows the dialog.
		Platform.runLater(() -> {
			dialogPending = true;
			dialog = new LicenseDialog();
			dialog.showStatus(status);
			dialogPending = false;

			// Checks the current license, not the status passed in; if it is invalid, shutdown
			// ends the whole process.
			if (!getLicense().isValid()) {
				shutdown();
			}
		});
	}
	
	private void onLicenseChanged(LicenseStatus status) {
		assert status != null;
		// The status is stored first, so getLicense already returns it while the properties and
		// dialog are updated.
		currentLicense = status;

		// For a valid status each property takes the provider's answer; otherwise every property
		// is set to false.
		updateFeatureProperties(status != null && status.isValid());

		if (status != null && status.isValid()) {
			if (dialogPending) {
				// Bestätigung anzeigen, wenn Lizenz gerade aktiviert wurde
				dialog.showActivated();
			}
		} else {
			// For an invalid status with no dialog in progress, a new dialog is opened, and that
			// dialog shuts the application down if the license is still invalid.
			if (!dialogPending) {
				// Lizenzstatus anzeigen, wenn Aktion nicht aus dem
				// Lizenzdialog selbst ausgelöst wurde
				showLicenseDialog(status);
			} else {
				// Checked in this order: unlicensed, expired, then an error message that leads to
				// a retry, a seat-limit notice or a plain error, and finally unlicensed again.
				if (status.isUnlicensed()) {
					dialog.showUnlicensed();
				} else if (status.isExpired()) {
					dialog.showExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.needsRetry()) {
						dialog.showRetry(status.getErrorMessage(), status.getRetryAction());
					} else if (status.isSeatLimit()) {
						dialog.showSeatLimit();
					} else {
						dialog.showError(status.getErrorMessage());
					}
				} else {
					dialog.showUnlicensed();
				}
			}
		}
	}

	private void updateFeatureProperties(boolean enabled) {
		if (enabled) {
			// Each property is set on whatever thread calls this method, which may be a background
			// thread.
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(isLicensed(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feature -> featureProperties.get(feature).set(false));
		}
	}

	private void runInBackground(Runnable task) {
		// Every call starts a fresh thread, so tasks started by separate calls run in no fixed
		// order relative to each other.
		new Thread(task).start();
	}

}
