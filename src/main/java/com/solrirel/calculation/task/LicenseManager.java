/*
 * Holds the active license provider, the latest LicenseStatus and one observable boolean property
 * per LicenseFeature, and routes every licensing action through them. The user actions (activate,
 * redeem, register, reset, request, applyKey) each run on a new background thread, show a busy
 * state in the shared LicenseDialog and call LicenseApiClient; on success they pass the returned
 * key to applyKey, which hands it to the provider. Providers report back through
 * handleLicenseState, which stores the status, refreshes the feature properties and updates or
 * opens the dialog. licenseProvider stays null until initialize runs, and dialogs is assigned only
 * in showDialog, so several methods depend on both having happened first.
 */
package com.solrirel.calculation.task;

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
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseKeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.SessionStatusResult;
import com.solrirel.api.server.UserResponse;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.app.messages.MessageText;
import com.solrirel.licensing9.Translation;
import com.solrirel.app.preferences.PreferencesManager;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license.runtime.ActivationException;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.licensing.client.SettingKeys;

/**
 * Provides access to the current license status and checks whether features
 * of the application can be used.
 */
public final class LicenseManager implements RecordRegistry {
	/**
	 * Used for the server calls and also by UsageTracker.flush through the outer instance.
	 */
	private LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Replaced by initialize and the provider-switching methods; except in initialize, the old
	 * provider's seat is released before the new one is assigned.
	 */
	private FloatingLicenseService licenseProvider;
	/**
	 * Gets one entry per LicenseFeature constant in the constructor and is never rebuilt, so
	 * lookups in featureProperty and updateFeatures always find a property.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and by handleLicenseState; returned unchanged by getLicense.
	 */
	private LicenseStatus licenseState;
	private UsageTracker usageTracker = new UsageTracker();

	public LicenseManager() {
		this.featureProperties = new HashMap<LicenseFeature, BooleanProperty>();
		for (LicenseFeature f : LicenseFeature.values()) {
			this.featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		// Returns false while no provider exists, for example before initialize or when licensing
		// is disabled.
		return licenseProvider != null && licenseProvider.isFeatureAllowed(feature);
	}

	@Override
	public final void activateKey(String key) {
		// On a connection failure the dialog gets a retry callback that calls activateKey again
		// with the same key, which starts a fresh thread.
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				LicenseKeyResponse response = this.apiClient.activateKey(key,
						AppEnvironment.getInstance().getDeviceId());
				// The key returned by the server, not the one typed, goes to applyKey, which
				// starts yet another thread.
				if (response.isOk()) {
					this.applyKey(response.getLicenseKey());
				} else {
					this.dialogs.showActivationPage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.activateKey(key);
				});
			}
		});
	}

	@Override
	public final void redeemKey(String key) {
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				LicenseKeyResponse response = this.apiClient.redeemKey(key,
						AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					this.applyKey(response.getLicenseKey());
				} else {
					this.dialogs.showRedeemPage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.redeemKey(key);
				});
			}
		});
	}

	@Override
	public final void registerEmail(String email) {
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				// The key sent is the one in the last status stored by initialize or
				// handleLicenseState.
				LicenseStatus status = this.getLicense();
				ActivationResponse response = this.apiClient.registerEmail(status.getLicenseKey(),
						email, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					this.applyKey(response.getLicenseKey());
				} else {
					this.dialogs.showEmailConfirmation(response.getEmail(),
							Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.registerEmail(email);
				});
			}
		});
	}

	@Override
	public final void resetKey() {
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				LicenseStatus status = this.getLicense();
				ResetResponse resetResponse = this.apiClient.resetKey(status.getLicenseKey(),
						AppEnvironment.getInstance().getDeviceId());
				// Three outcomes: reset done applies the returned key, a required confirmation
				// shows the email page with no message, anything else shows the server message as
				// an error.
				if (resetResponse.isResetDone()) {
					this.applyKey(resetResponse.getLicenseKey());
				} else if (resetResponse.isConfirmReset()) {
					this.dialogs.showEmailConfirmation(resetResponse.getEmail(), (MessageText) null);
				} else {
					this.dialogs.showError(Translation.UNTRANSLATED(resetResponse.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.resetKey();
				});
			}
		});
	}

	@Override
	public final void activateRequest(LicenseRequest request) {
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				UserResponse userResponse = this.apiClient.submitActivation(request,
						AppEnvironment.getInstance().getDeviceId());
				if (userResponse.isOk()) {
					// An OK response without a key sends the user to the activation page with no
					// message instead of applying anything.
					if (userResponse.getLicenseKey() != null) {
						this.applyKey(userResponse.getLicenseKey());
					} else {
						this.dialogs.showActivationPage(null);
					}
				} else {
					this.dialogs.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.activateRequest(request);
				});
			}
		});
	}

	@Override
	public final void requestLicense(LicenseRequest request) {
		this.startThread(() -> {
			try {
				this.dialogs.showBusy();
				UserResponse userResponse = this.apiClient.requestLicense(request,
						AppEnvironment.getInstance().getDeviceId());
				if (userResponse.isOk()) {
					if (userResponse.getLicenseKey() != null) {
						this.applyKey(userResponse.getLicenseKey());
					} else {
						// Same pattern as activateRequest, but an OK response without a key leads
						// to the redeem page.
						this.dialogs.showRedeemPage(null);
					}
				} else {
					this.dialogs.showError(Translation.UNTRANSLATED(userResponse.getMessage()));
				}
			} catch (LicenseException e) {
				this.dialogs.showConnectionError(e.getErrorCode(), () -> {
					this.requestLicense(request);
				});
			}
		});
	}

	/**
	 * Repeated calls do nothing once a ZentitleLicenseProvider is active; otherwise any current
	 * seat is released before the replacement is created.
	 */
	private void ensureProvider() {
		if (!(this.licenseProvider instanceof ZentitleLicenseProvider)) {
			if (this.licenseProvider != null) {
				this.licenseProvider.releaseSeat();;
			}
			this.licenseProvider = new ZentitleLicenseProvider(this::handleLicenseState);
		}
	}

	@Override
	public final void releaseAndCheck() {
		// The status returned by checkLicense is discarded here; licenseState changes only if the
		// provider calls the handleLicenseState callback it was built with.
		this.startThread(() -> {
			this.dialogs.showBusy();
			this.licenseProvider.releaseSeat();
			this.licenseProvider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus checkLicenseNow() {
		// Runs on the caller's thread, passes true instead of false, and returns the status
		// without storing it in licenseState.
		LicenseStatus s = this.licenseProvider.checkLicense(true);
		return s;
	}

	@Override
	public boolean supportsFloating() {
		return this.licenseProvider.supportsFloating();
	}

	@Override
	public void onConfigError(final String messageKey, final String errorCode)
			throws LicenseConfigException {
		// Both onConfigError and readSetting switch to the key-based provider first, so calling
		// them can replace a floating or none provider.
		this.ensureProvider();
		this.licenseProvider.onConfigError(messageKey, errorCode);
	}

	@Override
	public String readSetting(String key) {
		this.ensureProvider();
		return this.licenseProvider.readSetting(key);
	}

	@Override
	public void switchToNone() {
		this.startThread(() -> {
			this.dialogs.showBusy();
			// The provider is switched only when the session status is OK; otherwise the reason is
			// shown and the current provider stays.
			SessionStatusResult result = this.licenseProvider.getSessionStatus();
			if (result.isOk()) {
				this.licenseProvider.releaseSeat();
				this.licenseProvider = new NoneLicenseProvider(this::handleLicenseState);
				PreferencesManager.getInstance().update(prefs -> {
					prefs.setLicenseProvider(LicenseType.NONE);
				});
				// releaseAndCheck starts another thread that releases the new none provider's seat
				// and rechecks the license.
				this.releaseAndCheck();
			} else {
				this.dialogs.showDeactivationFailed(result.getReason());
			}
		});
	}

	@Override
	public void useNoneProvider() {
		// Same switch as switchToNone but without asking for the session status first.
		this.startThread(() -> {
			this.dialogs.showBusy();
			if (this.licenseProvider != null) {
				this.licenseProvider.releaseSeat();
			}
			this.licenseProvider = new NoneLicenseProvider(this::handleLicenseState);
			PreferencesManager.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.NONE);
			});
			this.releaseAndCheck();
		});
	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		// Returns the same property instance on every call, so UI bindings stay valid while
		// updateFeatures changes its value.
		return this.featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled the provider stays null, every feature reads as not allowed, and
		// the monitor is never started.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Precedence: a configured license key wins, then a configured server, and only then the
		// stored preference.
		if (SettingKeys.ConfigKey.LICENSE_KEY.isSet()) {
			this.licenseProvider = new ZentitleLicenseProvider(this::handleLicenseState);
		} else if (SettingKeys.ConfigKey.LICENSE_SERVER.isSet()) {
			this.licenseProvider = new FloatingLicenseChecker(this::handleLicenseState);
		} else {
			LicensePreferences prefs = PreferencesManager.getInstance().getPreferences();
			switch (prefs.getLicenseProvider()) {
				case L4J:
					this.licenseProvider = new FloatingLicenseChecker(this::handleLicenseState);
					break;
				case ZENTITLE:
					this.licenseProvider = new ZentitleLicenseProvider(this::handleLicenseState);
					break;
				case NONE:
					this.licenseProvider = new NoneLicenseProvider(this::handleLicenseState);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
		// Unlike releaseAndCheck, this first check runs on the caller's thread and its result is
		// stored directly.
		this.licenseState = this.licenseProvider.checkLicense(false);
		LocalDateTime time = licenseState.getExpiresAt();
		// True only when expiry is strictly in the future and less than seven days away; for
		// example, expiring in 3 days gives true, while 10 days ahead or one day past gives false.
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now())
				&& time.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotified = PreferencesManager.getInstance().getPreferences()
					.getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// notify at most once a day
			if (now - lastNotified > 24 * 60 * 60 * 1000) {
				new LicenseExpiresSoonDialog(this.licenseState).show();
				PreferencesManager.getInstance().update(s -> {
					s.setLastLicenseExpiresSoonNotification(now);
				});
			}
		}
		// The monitor is started only after the first check has stored a status.
		LicenseMonitor.start(this);
	}

	@Override
	public void shutdown() {
		// Usage is flushed and the seat released before the JavaFX platform exits; System.exit(0)
		// sits in finally so the process ends even if Platform.exit throws, after the error is
		// reported.
		this.usageTracker.flush();
		if (this.licenseProvider != null) {
			this.licenseProvider.releaseSeat();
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
	public void onFeatureRevoked(LicenseFeature feature) {
		// Returns early when the provider already disallows the feature; otherwise the revocation
		// is forwarded and counted once in the usage tracker.
		if (!this.licenseProvider.isFeatureAllowed(feature)) {
			return;
		}
		this.licenseProvider.onFeatureRevoked(feature);
		this.usageTracker.recordUsage(feature);
	}

	/**
	 * Activates the given key.
	 *
	 * @param key the key string provided by user
	 */
	@Override
	public void applyKey(String key) {
		// The provider switch and the ZENTITLE preference happen before the key type is checked,
		// so even an invalid key leaves the key-based provider active.
		this.startThread(() -> {
			this.dialogs.showBusy();
			this.ensureProvider();
			PreferencesManager.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.ZENTITLE);
			});
			LicenseKeys.LicenseKeyType keyType = LicenseKeys.detectType(key);
			if (keyType == null) {
				this.dialogs.showError(
						Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
				// Trial keys of this type are rejected with a message and no server call.
				case SOLRIREL3_TRIAL:
					this.dialogs.showError(
							Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING:
					try {
						// Legacy keys are checked with the server; an OK result carries a
						// different key, which is what the provider receives.
						KeyCheckResult t = this.apiClient.checkLegacyKey(key);
						if (t.isOk()) {
							try {
								this.licenseProvider.onServerError(t.getLicenseKey());
								this.updateFeatures(true);
							} catch (ActivationException error) {
								// Transient errors offer a retry that reruns applyKey with the
								// original key; other errors are reported and shown.
								if (error.isTransientError()) {
									this.dialogs.showConnectionError("" + error.getErrorCode(), () -> {
										this.applyKey(key);
									});
								} else {
									ErrorReporter.report(error);
									this.dialogs
											.showError(Translation.UNTRANSLATED(error.getMessage()));
								}
							}
						} else {
							// UNEXPECTED and any unlisted problem show the same unknown-error
							// message.
							switch (t.getProblem()) {
								case KEY_EXPIRED:
									this.dialogs.showExpired();
									break;
								case MULTIKEY_MIGRATION_NOT_POSSIBLE:
									this.dialogs.showMigrationNotPossible();
									break;
								case KEY_UNKNOWN:
									this.dialogs.showError(
											Translation.LicenseDialog_invalid_license_key);
									break;
								case UNEXPECTED:
									this.dialogs
											.showError(Translation.LicenseDialog_unkown_error);
									break;
								default:
									this.dialogs
											.showError(Translation.LicenseDialog_unkown_error);
									break;
							}
						}
					} catch (LicenseException e) {
						this.dialogs.showConnectionError(e.getErrorCode(), () -> {
							this.applyKey(key);
						});
					}
					break;
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER:
					try {
						// These key types go straight to the provider without the legacy server
						// check.
						this.licenseProvider.onServerError(key);
						this.updateFeatures(true);
					} catch (ActivationException e) {
						if (e.isTransientError()) {
							String proKey = null;
							// Only a SOLRIREL4_SEAT key starting with "PRO" is handed to the
							// connection error dialog. Every other key passes null.
							if (keyType == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
								proKey = key;
							}
							this.dialogs.showConnectionError("" + e.getErrorCode(), () -> {
								this.applyKey(key);
							}, proKey);
						} else {
							// Only error codes outside knownErrorCodes are sent to the error
							// reporter; the message is shown either way.
							if (!ActivationException.knownErrorCodes.contains(e.getErrorCode())) {
								ErrorReporter.report(e);
							}
							this.dialogs.showError(Translation.UNTRANSLATED(e.getMessage()));
						}
					}
					break;
			}
		});
	}

	@Override
	public void useFloatingServer(String server) {
		this.startThread(() -> {
			this.dialogs.showBusy();
			// The preferences are written before the provider swap, so the server choice is stored
			// even if the later steps fail.
			PreferencesManager.getInstance().update(prefs -> {
				prefs.setLicenseProvider(LicenseType.L4J);
				prefs.setLicenseServer(server);
			});
			if (this.licenseProvider != null) {
				this.licenseProvider.releaseSeat();
			}
			this.licenseProvider = new FloatingLicenseChecker(this::handleLicenseState);
			this.licenseProvider.onServerError("");
		});
	}

	@Override
	public LicenseStatus getLicense() {
		return this.licenseState;
	}

	/**
	 * Tells handleLicenseState whether to update the open dialog or open a new one; showDialog
	 * sets it around showAndWait.
	 */
	private boolean dialogOpen = false;
	/**
	 * Replaced with a new dialog on each showDialog call.
	 */
	private LicenseDialog dialogs;

	private void handleLicenseState(final LicenseStatus status) {
		assert status != null;
		this.licenseState = status;
		// Feature properties are updated before any dialog handling, so bindings reflect the new
		// status even while a dialog is open.
		this.updateFeatures(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (this.dialogOpen) {
				this.dialogs.close();
			}
		} else {
			// With no dialog open, a new one receives the whole status; with one open, the first
			// matching case wins: unlicensed, expired, an error (with details, seat limit, or
			// plain), otherwise the activation page.
			if (!this.dialogOpen) {
				this.showDialog(status);
			} else if (status.isUnlicensed()) {
				this.dialogs.showActivation();
			} else if (status.isExpired()) {
				this.dialogs.showExpired();
			} else if (status.getError() != null) {
				if (status.hasDetails()) {
					this.dialogs.showError(status.getError(),
							status.getDetails());
				} else if (status.isSeatLimitReached()) {
					this.dialogs.showSeatLimitReached();
				} else {
					this.dialogs.showError(status.getError());
				}
			} else {
				this.dialogs.showActivation();
			}
		}
	}

	private void updateFeatures(boolean enabled) {
		if (enabled) {
			// When enabled, each property takes the provider's per-feature answer; when disabled,
			// all are set to false regardless of the provider.
			Arrays.stream(LicenseFeature.values()).forEach(feature -> this.featureProperties.get(feature)
					.set(isFeatureAllowed(feature)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(feature -> this.featureProperties.get(feature).set(false));
		}
	}

	// runs the work on a new background thread
	private void startThread(Runnable runnable) {
		// Each call creates a new thread with default settings; nothing is pooled or joined.
		new Thread(runnable).start();
	}

	@Override
	public void showLicenseDialog() {
		this.showDialog(licenseState);
	}

	@Override
	public void showDialog(final LicenseStatus status) {
		// Runs on the JavaFX thread; showAndWait blocks until the dialog closes, and if the stored
		// license is still not valid the application exits through shutdown.
		Platform.runLater(() -> {
			this.dialogOpen = true;
			this.dialogs = new LicenseDialog(); // Recreate every time
			this.dialogs.showAndWait(status);
			this.dialogOpen = false;
			if (!this.getLicense().isValid()) {
				this.shutdown();
			}
		});
	}

	/**
	 * Counts feature revocations per feature since the last flush, whose time is kept in
	 * timestamp.
	 */
	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> counts = new ConcurrentHashMap<LicenseFeature, AtomicInteger>();

		public void recordUsage(LicenseFeature feature) {
			// computeIfAbsent on the concurrent map together with the atomic increment keeps
			// counts correct when several threads record at once.
			this.counts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// report at most once an hour
			if (System.currentTimeMillis() - this.timestamp > 3600000l) {
				this.flush();
			}
		}

		// sends the collected usage counts and resets them
		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() > 15) {
				// The finally block runs even after the return in catch, so counts are cleared and
				// the timer restarted whether or not the report succeeded; counts from a failed
				// report are dropped.
				try {
					LicenseManager.this.apiClient.reportUsage(this.counts);
				} catch (LicenseException error) {
					return;
				} finally {
					this.counts.clear();
					this.timestamp = System.currentTimeMillis();
				}
			}
		}
	}
}
