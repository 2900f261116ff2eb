/*
 * Coordinates the application's licensing. At startup it picks a license provider from
 * configuration or saved preferences, then runs activation, registration, reset and provider
 * switches against a server client on background threads and shows each outcome in a license
 * dialog. Every provider is built with handleLicenseInfo as its callback; that callback stores
 * each status as the current license, refreshes one observable boolean per feature, and opens,
 * updates or closes the dialog. Feature use is counted and sent to the server by the next use
 * after an hour has passed, and again at shutdown. hasLicense, fetchLicenseInfo, useFeature and
 * refreshLicenseState dereference provider, so they need initialize or a switch method to have set
 * it.
 */
package com.solrirel.license.core;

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
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.RegistrationResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.license.CredentialsException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.config.PreferencesStore;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.model.model.LicenseProviderType;
import com.solrirel.ui.dialog.LicenseExpiresSoonDialog;
import com.solrirel.license.ui.LicenseDialog;

public final class LicenseManager implements RecordRegistry {

	/**
	 * Handles every server round trip here; a failure to reach the server arrives as ApiException,
	 * which callers turn into a retry offer.
	 */
	private ReportApiClient client = new ReportApiClient();

	/**
	 * Current license backend. Each method that replaces it shuts the old instance down first,
	 * where the method checks for or dereferences one.
	 */
	private AppMain provider;

	/**
	 * Filled with one property per enum value in the constructor, so lookups never need to create
	 * entries; only updateFeatureStates changes the values.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;

	/**
	 * Latest status, set by initialize and by handleLicenseInfo; it stays null until one of them
	 * runs.
	 */
	private LicenseStatus licenseInfo;

	private UsageTracker usageTracker = new UsageTracker();

	public LicenseManager() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values()) {
			featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Reports false instead of failing when no provider exists yet, e.g. with licensing
		// disabled.
		return provider != null && provider.isFeatureEnabled(feature);
	}

	@Override
	public final void activateLicenseKey(String licenseKey) {
		// Every activation method follows this pattern: on a new thread, clear the dialog, call
		// the server with the client id, pass a returned key to applyLicenseKey, otherwise show
		// the server's message. An ApiException offers a retry that calls the same method with the
		// same argument, which starts another thread.
		runAsync(() -> {
			try {
				dialog.resetState();
				ActivationResponse v = client.signIn(licenseKey,
						AppEnvironment.getInstance().getClientId());
				if (v.isOk()) {
					applyLicenseKey(v.getLicenseKey());
				} else {
					dialog.showMessage(Translation.UNTRANSLATED(v.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					activateLicenseKey(licenseKey);
				});
			}
		});
	}

	@Override
	public final void activateCode(String code) {
		runAsync(() -> {
			try {
				dialog.resetState();
				ActivationResponse v = client.checkLicense(code,
						AppEnvironment.getInstance().getClientId());
				if (v.isOk()) {
					applyLicenseKey(v.getLicenseKey());
				} else {
					// Same as activateLicenseKey except that a rejection is shown through the
					// silent message variant.
					dialog.showMessageSilently(Translation.UNTRANSLATED(v.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					activateCode(code);
				});
			}
		});
	}

	@Override
	public final void registerLicense(String emailAddress) {
		runAsync(() -> {
			try {
				dialog.resetState();
				// Registration needs the model id of the stored status, so getCurrentLicense must
				// already hold a status here.
				LicenseStatus status = getCurrentLicense();
				RegistrationResponse v = client.fetchModelReport(status.getModelId(), emailAddress,
						AppEnvironment.getInstance().getClientId());
				if (v.isOk()) {
					applyLicenseKey(v.getLicenseKey());
				} else {
					dialog.showPrompt(v.getEmail(), Translation.UNTRANSLATED(v.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					registerLicense(emailAddress);
				});
			}
		});
	}

	@Override
	public final void resetLicense() {
		runAsync(() -> {
			try {
				dialog.resetState();
				LicenseStatus status = getCurrentLicense();
				ResetResponse v = client.fetchModelResult(status.getModelId(),
						AppEnvironment.getInstance().getClientId());
				// Three outcomes: a completed reset applies the returned key, a reset needing
				// confirmation asks for the email with no message, and anything else shows the
				// server's message as an error.
				if (v.isResetDone()) {
					applyLicenseKey(v.getLicenseKey());
				} else if (v.isConfirmReset()) {
					dialog.showPrompt(v.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(v.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					resetLicense();
				});
			}
		});
	}

	@Override
	public final void activateFromRequest(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialog.resetState();
				UserResponse resp = client.fetchUser(request,
						AppEnvironment.getInstance().getClientId());
				if (resp.isOk()) {
					// An accepted request can come back without a key; the dialog then gets a null
					// message rather than a key being applied.
					if (resp.getLicenseKey() != null) {
						applyLicenseKey(resp.getLicenseKey());
					} else {
						dialog.showMessage(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(resp.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					activateFromRequest(request);
				});
			}
		});
	}

	@Override
	public final void activateFromRequestSilently(ActivationRequest request) {
		runAsync(() -> {
			try {
				dialog.resetState();
				UserResponse resp = client.updateUser(request,
						AppEnvironment.getInstance().getClientId());
				if (resp.isOk()) {
					if (resp.getLicenseKey() != null) {
						applyLicenseKey(resp.getLicenseKey());
					} else {
						dialog.showMessageSilently(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(resp.getMessage()));
				}
			} catch (ApiException apiExp) {
				dialog.showRetryable(apiExp.getErrorMessage(), () -> {
					activateFromRequestSilently(request);
				});
			}
		});
	}

	private void ensureProvider() {
		// An existing provider of the wanted type is kept with its state; any other provider is
		// shut down before the new one replaces it.
		if (!(provider instanceof ZentitleProvider)) {
			if (provider != null) {
				provider.shutdown();
			}
			provider = new ZentitleProvider(this::handleLicenseInfo);
		}
	}

	@Override
	public final void refreshLicenseState() {
		runAsync(() -> {
			dialog.resetState();
			// The provider is shut down and then queried again with false, the same argument
			// initialize uses; fetchLicenseInfo passes true instead.
			provider.shutdown();
			provider.getStatus(false);
		});
	}

	@Override
	public final LicenseStatus fetchLicenseInfo() {
		return provider.getStatus(true);
	}

	@Override
	public boolean hasLicense() {
		return provider.hasLicense();
	}

	@Override
	public void saveCredentials(String username, String password) throws CredentialsException {
		ensureProvider();
		provider.saveCredentials(username, password);
	}

	@Override
	public String lookupValue(String key) {
		ensureProvider();
		return provider.lookupValue(key);
	}

	@Override
	public void switchToNoLicense() {
		runAsync(() -> {
			dialog.resetState();
			// The provider is swapped and NONE is saved only after a successful deactivation; on
			// failure the current provider stays in place.
			OperationResult dx = provider.deactivate();
			if (dx.isOk()) {
				provider.shutdown();
				provider = new ExpiryNotifier(this::handleLicenseInfo);
				PreferencesStore.getInstance().update(iw -> {
					iw.setLicenseProvider(LicenseProviderType.NONE);
				});
				refreshLicenseState();
			} else {
				dialog.showFailure(dx.getMessage());
			}
		});
	}

	@Override
	public void disableLicensing() {
		runAsync(() -> {
			dialog.resetState();
			// Unlike switchToNoLicense, no deactivation is attempted and a missing provider is
			// allowed.
			if (provider != null) {
				provider.shutdown();
			}
			provider = new ExpiryNotifier(this::handleLicenseInfo);
			PreferencesStore.getInstance().update(iw -> {
				iw.setLicenseProvider(LicenseProviderType.NONE);
			});
			refreshLicenseState();
		});
	}

	@Override
	public final BooleanProperty getFeatureProperty(LicenseFeature feature) {
		// Never null for an enum value, because the constructor created every entry.
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled, provider and licenseInfo stay null and the manager is not
		// registered with LicenseEvents.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Precedence: a configured license key, then a configured license server, then the saved
		// preference; a preference value outside the three handled cases throws.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ZentitleProvider(this::handleLicenseInfo);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new LicenseServerException(this::handleLicenseInfo);
		} else {
			final LicensePreferences iw = PreferencesStore.getInstance().getPreferences();
			switch (iw.getLicenseProvider()) {
			case L4J:
				provider = new LicenseServerException(this::handleLicenseInfo);
				break;
			case ZENTITLE:
				provider = new ZentitleProvider(this::handleLicenseInfo);
				break;
			case NONE:
				provider = new ExpiryNotifier(this::handleLicenseInfo);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		licenseInfo = provider.getStatus(false);
		LocalDateTime time = licenseInfo.getExpiresAt();
		// True only for an expiry strictly between now and seven days ahead: expiring in 3 days
		// gives true, one that expired yesterday or expires in 10 days gives false.
		boolean expiresSoon = time != null && time.isAfter(LocalDateTime.now())
				&& time.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotified = PreferencesStore.getInstance().getPreferences()
					.getLastLicenseExpiresSoonNotification();
			long currentTimeMillis = System.currentTimeMillis();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, so the notice shows at most once a day. A
			// notice 20 hours ago is 72,000,000 ms back and shows nothing. The new time is saved
			// only after showing.
			if (currentTimeMillis - lastNotified > 24 * 60 * 60 * 1000L) {
				new LicenseExpiresSoonDialog(licenseInfo).show();
				PreferencesStore.getInstance().update(iw -> {
					iw.setLastLicenseExpiresSoonNotification(currentTimeMillis);
				});
			}
		}
		LicenseEvents.register(this);
	}

	@Override
	public void shutdown() {
		// Pending usage is sent before the provider stops. The finally block makes System.exit(0)
		// run even when Platform.exit throws, after that error is reported.
		usageTracker.flush();
		if (provider != null) {
			provider.shutdown();
		}
		try {
			Platform.exit();
		} catch (Throwable re) {
			ErrorReporter.report(re);
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void useFeature(LicenseFeature feature) {
		// Uses of features the provider does not enable are neither passed on nor counted.
		if (provider.isFeatureEnabled(feature)) {
			provider.useFeature(feature);
			usageTracker.recordUsage(feature);
		}
	}

	@Override
	public void applyLicenseKey(String key) {
		runAsync(() -> {
			dialog.resetState();
			ensureProvider();
			// The preference is saved before the key is checked, so an unrecognised or rejected
			// key still leaves this provider type selected.
			PreferencesStore.getInstance().update(x -> {
				x.setLicenseProvider(LicenseProviderType.ZENTITLE);
			});
			LicenseKeys.LicenseKeyType type = LicenseKeys.fromKey(key);
			// A key that LicenseKeys cannot classify stops here with an error and reaches neither
			// the server nor the provider.
			if (type == null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (type) {
			// Trial keys of this kind are refused with a message and never sent anywhere.
			case SOLRIREL3_TRIAL:
				dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_FLOATING:
				// fall-through
			case SOLRIREL3_SEAT:
				try {
					// SolriRel3 keys are not set directly: the server first exchanges them for a
					// key the provider accepts.
					KeyCheckResult t = client.fetchProfile(key);
					if (t.isOk()) {
						try {
							provider.setLicenseKey(t.getLicenseKey());
							// Passing true makes each feature property take its value from the
							// provider's answer for that feature.
							updateFeatureStates(true);
						} catch (LicenseException err) {
							if (err.isTransientError()) {
								// The numeric error code, turned into a string, is the only text
								// the retry view gets.
								dialog.showRetryable("" + err.getErrorCode(), () -> {
									applyLicenseKey(key);
								});
							} else {
								ErrorReporter.report(err);
								dialog.showError(Translation.UNTRANSLATED(err.getMessage()));
							}
						}
					} else {
						// Maps the server's reason to a dialog view; UNEXPECTED and any value not
						// listed both end up as the unknown-error message.
						switch (t.getProblem()) {
						case KEY_EXPIRED:
							dialog.showExpired();
							break;
						case KEY_UNKNOWN:
							dialog.showError(Translation.LicenseDialog_invalid_license_key);
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialog.showMigrationError();
							break;
						case UNEXPECTED:
							// fall-through
						default:
							dialog.showError(Translation.LicenseDialog_unkown_error);
							break;
						}
					}
				} catch (ApiException err) {
					dialog.showRetryable(err.getErrorMessage(), () -> {
						applyLicenseKey(key);
					});
				}
				break;
			case SOLRIREL4_FLOATING:
				// fall-through
			case SOLRIREL4_OTHER:
				// fall-through
			case SOLRIREL4_SEAT:
				try {
					// Keys of these types go straight to the provider without a server exchange.
					provider.setLicenseKey(key);
					updateFeatureStates(true);
				} catch (LicenseException err) {
					if (err.isTransientError()) {
						String s2 = null;
						// Only SOLRIREL4_SEAT keys starting with "PRO" hand the key to the retry
						// dialog. All other cases pass null.
						if (type == LicenseKeys.LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							s2 = key;
						}
						dialog.showRetryable("" + err.getErrorCode(), () -> {
							applyLicenseKey(key);
						}, s2);
					} else {

						// Errors with a code in the known set are shown to the user but not sent
						// to the error reporter.
						if (!LicenseException.knownErrorCodes.contains(err.getErrorCode())) {
							ErrorReporter.report(err);
						}
						dialog.showError(Translation.UNTRANSLATED(err.getMessage()));
					}
				}
				break;
			default:
				break;
			}
		});
	}

	@Override
	public void switchToL4jServer(String serverUrl) {
		runAsync(() -> {
			dialog.resetState();
			PreferencesStore.getInstance().update(iw -> {
				iw.setLicenseProvider(LicenseProviderType.L4J);
				iw.setLicenseServer(serverUrl);
			});
			if (provider != null) {
				provider.shutdown();
			}
			provider = new LicenseServerException(this::handleLicenseInfo);
			// The new provider gets an empty key immediately; only the saved server URL
			// distinguishes this setup.
			provider.setLicenseKey("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return licenseInfo;
	}

	private boolean dialogOpen = false;
	private LicenseDialog dialog;

	/**
	 * On a valid status, features are enabled and an open dialog is closed. On an invalid one with
	 * no dialog open, a dialog is opened. With a dialog open, the view is chosen in order: not
	 * licensed, expired, an error message (retryable, then warning, then plain error), else no
	 * license.
	 */
	private void handleLicenseInfo(LicenseStatus status) {
		assert status != null;
		this.licenseInfo = status;
		updateFeatureStates(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (dialogOpen) {
				dialog.closeDialog();
			}
		} else if (!dialogOpen) {
			showDialog(status);
		} else {
			if (status.isNotLicensed()) {
				dialog.showNoLicense();
			} else if (status.isExpired()) {
				dialog.showExpired();
			} else {
				if (status.getErrorMessage() != null) {
					if (status.isRetryable()) {
						dialog.showRetryable(status.getErrorMessage(), status.getRetryAction());
					} else if (status.isWarning()) {
						dialog.showWarning();
					} else {
						dialog.showError(status.getErrorMessage());
					}
				} else {
					dialog.showNoLicense();
				}
			}
		}
	}

	/**
	 * true asks the provider for each feature's state; false clears every property without
	 * consulting the provider.
	 */
	private void updateFeatureStates(boolean enabled) {
		if (enabled) {
			Arrays.stream(LicenseFeature.values())
					.forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
		} else {
			Arrays.stream(LicenseFeature.values())
					.forEach(f -> featureProperties.get(f).set(false));
		}
	}

	private void runAsync(Runnable runnable) {
		// Each call starts its own unpooled thread, so overlapping operations run in no fixed
		// order.
		new Thread(runnable).start();
	}

	@Override
	public void openLicenseDialog() {
		showDialog(licenseInfo);
	}

	// Opens the license dialog on the FX thread; exits if still unlicensed once it returns.
	@Override
	public void showDialog(LicenseStatus status) {
		// dialogOpen is true only while dialog.open runs on the FX thread; during that time
		// handleLicenseInfo sends status changes to this dialog instead of opening another, and
		// shutdown ends the process.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.open(status);
			dialogOpen = false;
			if (!getCurrentLicense().isValid()) {
				shutdown();
			}
		});
	}

	/**
	 * Counts feature uses in a concurrent map of atomic counters; timestamp marks the last flush
	 * or creation.
	 */
	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature feature) {
			usageCounts.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// 1000 * 60 * 60 = 3,600,000 ms. The flush comes from the first use after an hour has
			// passed, not from a timer.
			if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
				flush();
			}
		}

		public void flush() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() <= 15) {
				return;
			}
			// The finally block clears the counts and restarts the hour whether or not the report
			// succeeds, so counts from a failed report are dropped.
			try {
				client.reportUsage(usageCounts);
			} catch (ApiException err) {
				return;
			} finally {
				usageCounts.clear();
				timestamp = System.currentTimeMillis();
			}
		}
	}

}
