/*
 * Manages the application's licensing state. `initialize` picks a `provider` implementation from
 * config or preferences, and that provider reports license results back through `onLicenseResult`.
 * That callback updates `currentLicense`, the per-feature boolean properties and the license
 * dialog. Server-facing actions (activation, registration, reset, request validation, key
 * application) each run on a new thread. A `CheckFailedException` from any of them shows a
 * retryable prompt that calls the same method again with the same argument. The `provider`,
 * `currentLicense`, `dialogs` and `dialogShowing` fields are shared between these threads, the
 * callback and the JavaFX thread; `dialogs` is assigned only by `showLicenseDialog`.
 */
package com.solrirel.catalog.licensing.core.service.impl;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.LicenseRequest;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseKeys;
import com.solrirel.license.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseStoreException;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
import com.solrirel.ui.dialog.ExpiryNotifier;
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

public final class ZentitleProvider implements RecordRegistry {

	/**
	 * `serverClient` handles direct server calls (key activation, email registration, reset,
	 * request validation, key checks, usage reports). `provider` is the swappable backend whose
	 * results arrive through `onLicenseResult`.
	 */
	private AppEntry serverClient = new AppEntry();
	/**
	 * Replaced by `initialize`, `ensureProvider`, `deactivateLicense`, `resetProvider` and
	 * `useLicenseServer`. Each replacement outside `initialize` first calls `releaseSeat` on the
	 * previous instance.
	 */
	private ClassAnchor provider;


	/**
	 * Holds one property per `LicenseFeature`, all created in the constructor, so
	 * `featureProperty` returns a non-null property for every enum value. The objects never
	 * change; only their values are set by `updateFeatureProperties`, so existing bindings keep
	 * working.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();

	public ZentitleProvider() {
		featureProperties = new HashMap<>();
		for (LicenseFeature f : LicenseFeature.values()) {
			this.featureProperties.put(f, new SimpleBooleanProperty());
		}
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Before `initialize`, or when licensing is disabled, `provider` is null and every feature
		// reports disabled.
		if (provider == null) {
			return false;
		}
		return provider.isFeatureGranted(feature);
	}

	@Override
	public final void activateLicenseKey(String key) {
		// On success the server-issued key goes to `applyLicenseKey`, which starts another thread.
		// A server refusal shows the server's message as info.
		runInBackground(() -> {
			try {
				dialogs.prepare();
				KeyResponse r = serverClient.activateKey(key, AppEnvironment.getInstance().getDeviceId());
				if (r.isOk()) {
					applyLicenseKey(r.getLicenseKey());
				} else {
					dialogs.showInfo(Translation.UNTRANSLATED(r.getMessage()));
				}

			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> activateLicenseKey(key));
			}
		});
	}

	@Override
	public final void activateLicenseKeyAlt(String key) {
		// Same flow as `activateLicenseKey`, but it uses the alternate server call and shows
		// refusals as a warning.
		runInBackground(() -> {
			try {
				dialogs.prepare();
				KeyResponse r = serverClient.activateKeyAlt(key, AppEnvironment.getInstance().getDeviceId());
				if (r.isOk()) {
					applyLicenseKey(r.getLicenseKey());
				} else {
					dialogs.showWarning(Translation.UNTRANSLATED(r.getMessage()));
				}

			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> activateLicenseKeyAlt(key));
			}
		});
	}

	@Override
	public final void registerLicenseWithEmail(String email) {
		runInBackground(() -> {
			try {
				dialogs.prepare();
				// The product id comes from `currentLicense`, so this expects `initialize` or
				// `onLicenseResult` to have set it.
				LicenseStatus status = this.getCurrentLicense();
				ActivationResponse r = serverClient.registerWithEmail(status.getProductId(), email, AppEnvironment.getInstance().getDeviceId());
				if (r.isOk()) {
					applyLicenseKey(r.getLicenseKey());
				} else {
					dialogs.showError(r.getEmail(), Translation.UNTRANSLATED(r.getMessage()));
				}

			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> registerLicenseWithEmail(email));
			}
		});
	}

	@Override
	public final void resetLicense() {
		runInBackground(() -> {
			try {
				dialogs.prepare();
				LicenseStatus status = this.getCurrentLicense();
				ResetResponse r = serverClient.requestReset(status.getProductId(), AppEnvironment.getInstance().getDeviceId());
				// There are three outcomes: a finished reset applies the returned key, a reset
				// needing confirmation shows the returned email with no message, and anything else
				// shows the server text.
				if (r.isResetDone()) {
					applyLicenseKey(r.getLicenseKey());
				} else if (r.isConfirmReset()) {
					dialogs.showError(r.getEmail(), (LocalizedMessage) null);
				} else {
					dialogs.showMessage(Translation.UNTRANSLATED(r.getMessage()));
				}
			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> resetLicense());
			}
		});
	}

	@Override
	public final void validateLicenseRequest(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialogs.prepare();
				UserResponse response = serverClient.validateRequest(request, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					// An OK response may carry no key; then an info dialog with a null message is
					// shown instead of applying anything.
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showInfo(null);
					}
				} else {
					dialogs.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> validateLicenseRequest(request));
			}
		});
	}

	@Override
	public final void validateLicenseRequestAlt(LicenseRequest request) {
		runInBackground(() -> {
			try {
				dialogs.prepare();
				// Mirrors `validateLicenseRequest` with the alternate server call; a keyless OK
				// response shows a warning instead of info.
				UserResponse response = serverClient.validateRequestAlt(request, AppEnvironment.getInstance().getDeviceId());
				if (response.isOk()) {
					if (response.getLicenseKey() != null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialogs.showWarning(null);
					}
				} else {
					dialogs.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (CheckFailedException e) {
				dialogs.showRetryable(e.getPrompt(), () -> validateLicenseRequestAlt(request));
			}
		});
	}

	private void ensureProvider() {
		// Only switches when the current provider is not already an `ApiException`, so repeated
		// calls keep the same instance. Any other non-null provider gives up its seat before being
		// replaced.
		if (!(provider instanceof ApiException)) {
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new ApiException(this::onLicenseResult);
		}
	}

	@Override
	public final void restartProvider() {
		runInBackground(() -> {
			dialogs.prepare();
			// Releases the seat and checks again with `false`. The status returned here is
			// discarded, and `provider` must already be set.
			provider.releaseSeat();
			provider.checkLicense(false);
		});
	}

	@Override
	public final LicenseStatus refreshLicenseInfo() {
		// Passes `true`, unlike the other checks, and returns the status without storing it in
		// `currentLicense`.
		return provider.checkLicense(true);
	}

	@Override
	public boolean isLicensed() {
		// The answer comes from the provider's `isFloatingEnabled`; this throws if `provider` is
		// still null.
		return provider.isFloatingEnabled();
	}

	@Override
	public void setCredentials(String key, String f) throws LicenseStoreException {
		// Forces an `ApiException` provider before storing, so calling this switches away from any
		// other provider type.
		ensureProvider();
		provider.unsupportedStore(key, f);
	}

	@Override
	public String getLicenseProperty(String key) {
		ensureProvider();
		return provider.unsupportedLookup(key);
	}

	@Override
	public void deactivateLicense() {
		runInBackground(() -> {
			dialogs.prepare();
			// Only an OK release switches to an `IndexKey` provider, records `NONE` in preferences
			// and restarts. `restartProvider` starts one more thread; a failed release just shows
			// the message and leaves the provider in place.
			OperationResult status = provider.releaseAndGetStatus();
			if (status.isOk()) {
				provider.releaseSeat();
				provider = new IndexKey(this::onLicenseResult);
				LicenseManager2.getInstance().edit((f) -> f.setLicenseProvider(LicenseType.NONE));
				restartProvider();
			} else {
				dialogs.showDialogError(status.getMessage());
			}

		});
	}

	@Override
	public void resetProvider() {
		// Same switch to `IndexKey` and `NONE` as `deactivateLicense`, but without asking the
		// provider for a release status first.
		runInBackground(() -> {
			dialogs.prepare();
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new IndexKey(this::onLicenseResult);
			LicenseManager2.getInstance().edit((f) -> f.setLicenseProvider(LicenseType.NONE));
			restartProvider();
		});

	}

	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature) {
		return featureProperties.get(feature);
	}

	@Override
	public void initialize() {
		// With licensing disabled, `provider` and `currentLicense` stay null and this object is
		// not registered.
		if (!AppEnvironment.getInstance().isLicensingEnabled()) {
			return;
		}
		// Precedence is a configured license key, then a configured license server, then the
		// stored preference. A preference value outside the three handled cases throws
		// `IllegalArgumentException`.
		if (ConfigKey.LICENSE_KEY.isSet()) {
			provider = new ApiException(this::onLicenseResult);
		} else if (ConfigKey.LICENSE_SERVER.isSet()) {
			provider = new ChartGroup(this::onLicenseResult);
		} else {
			LicensePreferences licensePrefs = LicenseManager2.getInstance().getPreferences();
			switch (licensePrefs.getLicenseProvider()) {
			case L4J:
				provider = new ChartGroup(this::onLicenseResult);
				break;
			case ZENTITLE:
				provider = new ApiException(this::onLicenseResult);
				break;
			case NONE:
				provider = new IndexKey(this::onLicenseResult);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		// The first check runs synchronously on the caller's thread and is stored directly, not
		// through `onLicenseResult`.
		currentLicense = provider.checkLicense(false);

		LocalDateTime expiryDate = currentLicense.getExpiresAt();
		// True only for an expiry strictly in the future and less than 7 days away. For example, 3
		// days ahead gives true, while 10 days ahead or yesterday gives false; a null expiry gives
		// false.
		boolean expiresSoon = expiryDate != null && expiryDate.isAfter(LocalDateTime.now()) && expiryDate.isBefore(LocalDateTime.now().plusDays(7));
		if (expiresSoon) {
			long lastNotified = LicenseManager2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			// Limits the notice to once per 24 hours (86,400,000 ms, which fits in an int). If the
			// last notice was 20 hours ago it is skipped; after 25 hours it is shown and the new
			// time is saved.
			if ((now - lastNotified) > (1000 * 60 * 60 * 24)) {
				new ExpiryNotifier(currentLicense).show();
				LicenseManager2.getInstance().edit((f) -> f.setLastLicenseExpiresSoonNotification(now));

			}

		}
		ApplicationMain2.register(this);

	}

	@Override
	public void exitApplication() {
		// Pending usage is flushed before the seat is released. The `finally` ensures
		// `System.exit(0)` runs even if `Platform.exit` throws.
		usageTracker.flushUsage();
		if (provider != null) {
			provider.releaseSeat();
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
	public void useFeature(LicenseFeature feature) {
		// Features the provider does not grant are neither passed to the provider nor counted.
		if (!provider.isFeatureGranted(feature)) {
			return;
		}
		provider.onFeatureRemoved(feature);
		usageTracker.recordUsage(feature);
	}

	@Override
	public void applyLicenseKey(String key) {
		runInBackground(() -> {
			dialogs.prepare();
			// The `ZENTITLE` preference is written before the key is parsed, so it is stored even
			// when the key later turns out invalid.
			ensureProvider();
			LicenseManager2.getInstance().edit((f) -> f.setLicenseProvider(LicenseType.ZENTITLE));
			// `parse` returning null means the key format is not recognized; the user gets a
			// message and nothing else happens.
			LicenseKeyType keyType = LicenseKeys.parse(key);
			if (keyType == null) {
				dialogs.showMessage(Translation.LicenseDialog_license_key_not_valid);
				return;
			}

			switch (keyType) {
			// SolriRel 3 trial keys are refused with a message only.
			case SOLRIREL3_TRIAL:
				dialogs.showMessage(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
				break;
			case SOLRIREL3_SEAT:
			case SOLRIREL3_FLOATING: {
				try {
					// SolriRel 3 keys are checked with the server first, and the key the server
					// returns is used as credentials, not the one typed in.
					KeyCheckResult keyStatus = serverClient.checkKey(key);
					if (keyStatus.isOk()) {
						try {
							provider.setCredentialsForKey(keyStatus.getLicenseKey());
							this.updateFeatureProperties(true);
						} catch (LicenseException e) {
							// Transient failures offer a retry labelled with the error code. Other
							// failures are reported and their message is shown.
							if (e.isTransientError()) {
								dialogs.showRetryable("" + e.getErrorCode(), () -> applyLicenseKey(key));
							} else {
								ErrorReporter.report(e);
								dialogs.showMessage(Translation.UNTRANSLATED(e.getMessage()));
							}
						}
					} else {
						switch (keyStatus.getProblem()) {
						case KEY_EXPIRED:
							dialogs.showKeyExpired();
							break;
						case MULTIKEY_MIGRATION_NOT_POSSIBLE:
							dialogs.showMigrationError();
							break;
						case KEY_UNKNOWN:
							dialogs.showMessage(Translation.LicenseDialog_invalid_license_key);
							break;
						case UNEXPECTED:
							dialogs.showMessage(Translation.LicenseDialog_unkown_error);
							break;
						default:
							dialogs.showMessage(Translation.LicenseDialog_unkown_error);
							break;
						}
					}
				} catch (CheckFailedException e) {
					dialogs.showRetryable(e.getPrompt(), () -> applyLicenseKey(key));
				}
				break;
			}
			case SOLRIREL4_SEAT:
			case SOLRIREL4_FLOATING:
			case SOLRIREL4_OTHER: {
				try {
					provider.setCredentialsForKey(key);
					this.updateFeatureProperties(true);
				} catch (LicenseException e) {
					if (e.isTransientError()) {
						String hint = null;
						// Only SOLRIREL4_SEAT keys starting with "PRO" pass the key itself as a
						// hint.
						if (keyType == LicenseKeyType.SOLRIREL4_SEAT && key.startsWith("PRO")) {
							hint = key;
						}
						dialogs.showRetryableWithHint("" + e.getErrorCode(), () -> applyLicenseKey(key), hint);
					} else {
						// Errors with codes outside `knownErrorCodes` go to the error reporter;
						// known codes are only shown to the user.
						if (!LicenseException.knownErrorCodes.contains(e.getErrorCode())) {
							ErrorReporter.report(e);
						}
						dialogs.showMessage(Translation.UNTRANSLATED(e.getMessage()));
					}
				}
				break;
			}
			}
		});

	}

	@Override
	public void useLicenseServer(String url) {
		runInBackground(() -> {
			dialogs.prepare();
			LicenseManager2.getInstance().edit((f) -> {
				f.setLicenseProvider(LicenseType.L4J);
				f.setLicenseServer(url);
			});
			if (provider != null) {
				provider.releaseSeat();
			}
			provider = new ChartGroup(this::onLicenseResult);
			// The server-based provider is given an empty string as its credentials.
			provider.setCredentialsForKey("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense() {
		return currentLicense;
	}

	private boolean dialogShowing = false;
	private LicenseDialog dialogs;

	/**
	 * Callback passed to every provider. A valid status turns features on as the provider grants
	 * them and closes an open dialog. An invalid one opens the dialog if none is showing.
	 * Otherwise it picks a message in this order: unlicensed, key expired, error with detail, seat
	 * limit, plain error, and no license as the fallback.
	 */
	private void onLicenseResult(LicenseStatus status) {
		assert status != null;
		currentLicense = status;
		this.updateFeatureProperties(status != null && status.isValid());
		if (status != null && status.isValid()) {
			if (dialogShowing) {
				dialogs.close();
			}
		} else { //No license 
			if (!dialogShowing) {
				showLicenseDialog(status);
			} else {
				if (status.isUnlicensed()) {
					dialogs.showNoLicense();
				} else if (status.isKeyExpired()) {
					dialogs.showKeyExpired();
				} else if (status.getErrorMessage() != null) {
					if (status.hasErrorDetail()) {
						dialogs.showError(status.getErrorMessage(), status.getErrorDetail());
					} else if (status.isSeatLimit()) {
						dialogs.showSeatLimit();
					} else {
						dialogs.showMessage(status.getErrorMessage());
					}
				} else {
					dialogs.showNoLicense();
				}
			}
		}
	}

	private void updateFeatureProperties(boolean licensed) {
		if (licensed) {
			// Each property takes the provider's per-feature answer; for an unlicensed state every
			// property is forced to false.
			Arrays.stream(LicenseFeature.values()).forEach(all -> featureProperties.get(all).set(isFeatureEnabled(all)));
		} else {
			Arrays.stream(LicenseFeature.values()).forEach(all -> featureProperties.get(all).set(false));
		}
	}

	private void runInBackground(Runnable r) {
		// Each call gets its own unpooled thread, so concurrent actions have no ordering between
		// them.
		new Thread(r).start();
	}

	@Override
	public void showCurrentLicenseDialog() {
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus info) {
		//Runs on the JavaFX application thread
		Platform.runLater(() -> {
			// A new `LicenseDialog` replaces any earlier one each time. Once `showStatus` returns,
			// an invalid current license ends the application through `exitApplication`.
			dialogShowing = true;
			dialogs = new LicenseDialog();
			dialogs.showStatus(info);
			dialogShowing = false;
			if (!getCurrentLicense().isValid()) {
				exitApplication();
			}
		});
	}

	/**
	 * Counts feature uses and sends them to the server when a use is recorded more than an hour
	 * after the last flush, and again on exit.
	 */
	private class UsageTracker {
		private long timestamp = System.currentTimeMillis();
		private Map<LicenseFeature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

		public void recordUsage(LicenseFeature f) {
			// `computeIfAbsent` with an `AtomicInteger` lets uses recorded from several threads
			// increment the same counter without lost updates.
			usageCounts.computeIfAbsent(f, key -> new AtomicInteger()).incrementAndGet();

			// The limit is 3,600,000 ms, one hour; it is only checked when a use is recorded, so a
			// quiet hour sends nothing until the next use.
			if (System.currentTimeMillis() - timestamp > 3600000L) { //should be flushed every hour or so
				flushUsage();
			}
		}

		public void flushUsage() {
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"
					.length() <= 15) {
				return;
			}
			try {
				// A failed report is ignored.
				serverClient.reportUsage(usageCounts);
			} catch (CheckFailedException e) {
				//Do nothing
			} finally {
				// Counts are cleared and the timer reset after every attempt, so a batch that
				// failed to send is dropped rather than resent.
				usageCounts.clear(); //don't try to report the same usage every time => will likely repeatedly fail
				timestamp = System.currentTimeMillis();
			}
		}

	}

}
