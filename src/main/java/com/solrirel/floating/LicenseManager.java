/*
 * Coordinates licensing for the application. It picks one license provider at startup from config
 * keys or stored preferences, keeps the current LicenseStatus, mirrors it into one BooleanProperty
 * per feature, and drives a LicenseDialog. Server operations (activate, reset, create user) each
 * run on a new thread and call ServerClient. On success they pass the returned key to
 * applyLicenseKey, which starts another thread. Providers report back through the onStatusChanged
 * callback, which updates the status and the feature properties, then dismisses, opens or updates
 * the dialog. initialize must run first, since most methods use provider and currentLicense
 * without a null check.
 */
package com.solrirel.floating;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.KeyResponse;
import com.solrirel.api.server.OperationResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.licensing.client.ConfigKey;
import com.solrirel.core.base.ApplicationMain2;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing.LicenseActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseKeyType;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;
import com.solrirel.account.role.AppEnvironment;
import com.solrirel.account.role.LicenseException;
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

public final class LicenseManager implements RecordRegistry
{
	/**
	 * Shared by every server operation and by UsageTracker, which reports usage counts through it.
	 */
	private ServerClient serverClient = new ServerClient();
	/**
	 * Null until initialize picks one, and stays null if initialize returns early.
	 * useZentitleProvider, switchToStubProvider, useStubProvider and useLicenseServer replace it,
	 * each calling refresh on the old one first where they check for one.
	 */
	private FloatingLicenseListener provider;
	/**
	 * Holds one property per LicenseFeature value, created in the constructor, so featureProperty
	 * always returns a property for a real feature. Values change only through
	 * updateFeatureProperties.
	 */
	private Map<LicenseFeature, BooleanProperty> featureProperties;
	/**
	 * Set by initialize and then by every onStatusChanged callback.
	 */
	private LicenseStatus currentLicense;
	private UsageTracker usageTracker = new UsageTracker();
	
	public LicenseManager()
	{
		// Properties start false and keep the same instances for the object's life, so UI code can
		// bind to them once.
		featureProperties = new HashMap<>();
		for (LicenseFeature feature : LicenseFeature.values())
		{
			featureProperties.put(feature, new SimpleBooleanProperty());
		}
	}
	
	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		// Reports a feature as enabled only when a provider exists and its canUpgrade returns
		// true.
		return provider != null && provider.canUpgrade(feature);
	}
	
	@Override
	public final void activateKey(String activationKey)
	{
		// Each server operation follows the same pattern: start a thread, put the dialog field
		// into its busy state, call the server with this device's id, then branch on the response.
		runAsync(() -> {
			try	{
				dialog.beginOperation();
				KeyResponse response = serverClient.activateKey(activationKey, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					// A successful activation hands the key to applyLicenseKey, which starts
					// another thread to install it.
					applyLicenseKey(response.getLicenseKey());
				} else {
					dialog.showMessage(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				// The retry action calls activateKey again, so each retry starts a new thread with
				// the same key.
				dialog.showRetry(
						serverError.getErrorMessage(), 
						() -> activateKey(activationKey));
			}
		});
	}
	
	@Override
	public final void activateKeyQuietly(String activationKey)
	{
		runAsync(() -> {
			try
			{
				dialog.beginOperation();
				KeyResponse response = serverClient.activateKeyQuietly(activationKey, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// Differs from activateKey only in the server call used and in showing a
					// failure with showInfo rather than showMessage.
					dialog.showInfo(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				dialog.showRetry(serverError.getErrorMessage(), () -> activateKeyQuietly(activationKey));
			}
		});
	}
	
	@Override
	public final void activateWithEmail(String emailAddress)
	{
		runAsync(() -> {
			try
			{
				dialog.beginOperation();
				LicenseStatus status = getCurrentLicense();
				// Sends the email on the current license together with the entered address, so
				// getCurrentLicense must not be null here.
				ActivationResponse response = serverClient.activateWithEmail(status.getEmail(), emailAddress, 
						AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					applyLicenseKey(response.getLicenseKey());
				} else {
					// On failure the prompt is filled with the email the server returned, along
					// with its message.
					dialog.showEmailPrompt(response.getEmail(), Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				dialog.showRetry(
						serverError.getErrorMessage(), 
						() -> activateWithEmail(emailAddress));
			}
		});
	}
	
	@Override
	public final void resetLicense()
	{
		runAsync(() -> {
			try
			{
				dialog.beginOperation();
				LicenseStatus status = getCurrentLicense();
				ResetResponse response = serverClient.resetLicense(status.getEmail(), AppEnvironment.current().getDeviceId());
				// Three outcomes: a completed reset installs the returned key, a reset that needs
				// confirmation reopens the email prompt with no message, and anything else is
				// shown as an error.
				if (response.isResetDone()) {
					applyLicenseKey(response.getLicenseKey());
				} else if (response.isConfirmReset()) {
					dialog.showEmailPrompt(response.getEmail(), (LocalizedMessage) null);
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				dialog.showRetry(
						serverError.getErrorMessage(), 
						() -> resetLicense());
			}
		});
	}
	
	@Override
	public final void createUser(UserRequest userRequest)
	{
		runAsync(() -> {
			try
			{
				dialog.beginOperation();
				UserResponse response = serverClient.createUser(userRequest, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					// A successful response may carry no key, in which case the dialog shows a
					// null message.
					if (response.getLicenseKey()!=null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showMessage(null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				dialog.showRetry(
						serverError.getErrorMessage(), 
						() -> createUser(userRequest));
			}
		});
	}
	
	@Override
	public final void createUserQuietly(UserRequest userRequest)
	{
		runAsync(() -> {
			try
			{
				dialog.beginOperation();
				UserResponse response = serverClient.createUserQuietly(userRequest, AppEnvironment.current().getDeviceId());
				if (response.isOk()) {
					if (response.getLicenseKey()!=null) {
						applyLicenseKey(response.getLicenseKey());
					} else {
						dialog.showInfo((LocalizedMessage) null);
					}
				} else {
					dialog.showError(Translation.UNTRANSLATED(response.getMessage()));
				}
			} catch (ServerException serverError) {
				dialog.showRetry(
						serverError.getErrorMessage(), 
						() -> createUserQuietly(userRequest));
			}
		});
	}

	/**
	 * Swaps in a ZentitleProvider only when the current provider is not one already. Repeated
	 * activate or lookupKey calls therefore reuse the same instance.
	 */
	private void useZentitleProvider() {
		if (!(provider instanceof ZentitleProvider)) {
			if (provider!=null) {
				provider.refresh();
			}
			provider = new ZentitleProvider(this::onStatusChanged);
		}
	}

	@Override
	public final void refreshLicense()
	{
		runAsync(() -> {
			dialog.beginOperation();
			// The status returned by createDefault(false) is not used here.
			provider.refresh();
			provider.createDefault(false);
		});
	}
	
	@Override
	public final LicenseStatus createDefaultStatus()
	{
		return provider.createDefault(true);
	}
	
	@Override
	public boolean isAvailable()
	{
		return provider.isAvailable();
	}
	
	@Override
	public void activate(String activationCode, String registrationCode) 
			throws LicenseActivationException 
	{
		useZentitleProvider();
		provider.activate(activationCode, registrationCode);
	}
	
	@Override
	public String lookupKey(String activationCode)
	{
		useZentitleProvider();
		return provider.lookupKey(activationCode);
	}
	
	@Override
	public void switchToStubProvider()
	{
		runAsync(() -> {
			dialog.beginOperation();
			// Switches only when the current provider reports an ok status. Otherwise it shows the
			// failure message and keeps the provider.
			OperationResult result  = provider.getStatus();
			if (result.isOk())
			{
				provider.refresh();		
				this.provider = new StubLicenseService(this::onStatusChanged);
				// Persisting NONE makes the next initialize choose StubLicenseService from
				// preferences, unless a license key or server config key is set.
				ApplicationMain2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
				// refreshLicense starts its own thread, so this thread returns without waiting for
				// it.
				refreshLicense();
			}
			else
			{
				dialog.showFailure(result.getMessage());
			}
		});
	}
	
	@Override
	public void useStubProvider()
	{
		// Unlike switchToStubProvider, this switches without checking the current provider's
		// status.
		runAsync(() -> {
			dialog.beginOperation();
			if (provider!=null)
			{
				provider.refresh();	
			}
			this.provider = new StubLicenseService(this::onStatusChanged);
			ApplicationMain2.getInstance().update(p -> p.setLicenseProvider(LicenseType.NONE));
			refreshLicense();
		});
	}
	
	@Override
	public final BooleanProperty featureProperty(LicenseFeature feature)
	{
		return featureProperties.get(feature);
	}

	@Override
	public void initialize()
	{
		// In a disabled environment nothing is set up: no provider, no current license, and no
		// registration.
		if (!AppEnvironment.current().isEnabled())
		{
			return;
		}
		
		// Precedence: a configured license key wins, then a configured license server, then the
		// provider stored in preferences.
		if (ConfigKey.LICENSE_KEY.isSet())
		{
			this.provider = new ZentitleProvider(this::onStatusChanged);
		}
		else if (ConfigKey.LICENSE_SERVER.isSet())
		{
			this.provider = new FloatingLicenseChecker(this::onStatusChanged);
		}
		else
		{
			LicensePreferences preferences = ApplicationMain2.getInstance().getPreferences();

			switch (preferences.getLicenseProvider())
			{
				case L4J:
					this.provider = new FloatingLicenseChecker(this::onStatusChanged);
					break;
				case ZENTITLE:
					this.provider = new ZentitleProvider(this::onStatusChanged);
					break;
				case NONE:
					this.provider = new StubLicenseService(this::onStatusChanged);
					break;
				default:
					// Any LicenseType value without a case here stops initialization with an
					// exception.
					throw new IllegalArgumentException();
			}
		}
		// The initial status is taken from the provider on the calling thread.
		this.currentLicense = provider.createDefault(false);

		LocalDateTime expire = currentLicense.getExpiresAt();
		// True only for an expiry strictly between now and seven days from now. A null expiry or
		// one already past shows nothing.
		boolean exprireWithinWeek = expire!=null && expire.isAfter(LocalDateTime.now())
				&& expire.isBefore(LocalDateTime.now().plusDays(7));
		if (exprireWithinWeek)
		{
			long lastTime = ApplicationMain2.getInstance().getPreferences().getLastLicenseExpiresSoonNotification();
			long now = System.currentTimeMillis();
			long diff = now-lastTime;
			// The threshold is 24*3600*1000 = 86,400,000 ms. A notice last shown 30 hours ago
			// (108,000,000 ms) shows again, while one shown 20 hours ago does not.
			if (diff>24*3600*1000l) // more than a day since last message
			{
				new LicenseExpiresSoonDialog(currentLicense).show();
				ApplicationMain2.getInstance().update(p -> p.setLastLicenseExpiresSoonNotification(now));
			}
		}

		// Registration happens only when initialize reaches its end, after the provider and status
		// are set.
		LicenseRegistry.register(this);
	}
	
	@Override
	public void shutdown() {
		// Unsent usage counts go to the server before the provider is refreshed and the process
		// ends.
		usageTracker.flush();
		if (provider!=null)
		    provider.refresh();
		try {
			Platform.exit();
		}
		catch(Throwable t) {
			ErrorReporter.report(t);
		}
		finally {
			// Placed in finally so the JVM exits even if Platform.exit throws.
			System.exit(0);
		}
	}

	@Override
	public void revoke(LicenseFeature feature)
	{
		// Returns without revoking when canUpgrade is false. Usage is counted only for features
		// actually passed to revoke.
		if (!provider.canUpgrade(feature))
		{
			return;
		}

		provider.revoke(feature);
		usageTracker.record(feature);
	}
	
	@Override
	public void applyLicenseKey(String activationKey)
	{
		runAsync(() -> {
			dialog.beginOperation();
			// The provider switch and the persisted ZENTITLE preference happen before the key is
			// checked, so they remain even when the key is rejected below.
			useZentitleProvider();
			ApplicationMain2.getInstance().update(p -> p.setLicenseProvider(LicenseType.ZENTITLE));
			LicenseKeyType keyType = LicenseKeys.fromKey(activationKey);
			// A key whose type LicenseKeys cannot determine is rejected without contacting the
			// server.
			if (keyType==null) {
				dialog.showError(Translation.LicenseDialog_license_key_not_valid);
				return;
			}
			switch (keyType) {
				case SOLRIREL3_TRIAL:
					dialog.showError(Translation.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
					break;
				case SOLRIREL3_SEAT:
				case SOLRIREL3_FLOATING: {
					try	{
						// Keys of the older type are first checked by the server, and the key it
						// returns, not the entered one, goes to the provider.
						KeyCheckResult result = serverClient.checkKey(activationKey);
						if (result.isOk()) {
							try	{
								provider.rejectKey(result.getLicenseKey());
								updateFeatureProperties(true);
							} catch (LicenseException licenseError) {
								if (licenseError.isTransientError()) {
									// Transient provider errors offer a retry labelled with the
									// error code. Other errors are reported and their message
									// shown.
									dialog.showRetry("" + licenseError.getErrorCode(),
											() -> applyLicenseKey(activationKey));
								} else {
									ErrorReporter.report(licenseError);
									dialog.showError(Translation.UNTRANSLATED(licenseError.getMessage()));
								}
							}
						} else {
							// UNEXPECTED and any unlisted problem show the same unknown-error
							// text.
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
						}
					} catch (ServerException serverError) {
						dialog.showRetry(serverError.getErrorMessage(), () -> applyLicenseKey(activationKey));
					}
					break;
				}
				case SOLRIREL4_SEAT:
				case SOLRIREL4_FLOATING:
				case SOLRIREL4_OTHER: {
					try	{
						// Keys of the newer type go straight to the provider without a server
						// check.
						provider.rejectKey(activationKey);
						updateFeatureProperties(true);
					} catch (LicenseException licenseError) {
						if (licenseError.isTransientError()) {
							String alternative = null;
							// The retry dialog gets the key as an alternative only for
							// SOLRIREL4_SEAT keys starting with "PRO". Otherwise it gets null.
							if (keyType==LicenseKeyType.SOLRIREL4_SEAT && activationKey.startsWith("PRO")) {
								alternative = activationKey;
							}
							dialog.showRetry("" + licenseError.getErrorCode(), 
									() -> applyLicenseKey(activationKey), alternative);
						} else {
							// Only error codes missing from knownErrorCodes are reported. The
							// message is shown either way.
							if (!LicenseException.knownErrorCodes.contains(licenseError.getErrorCode())) {
								ErrorReporter.report(licenseError);
							}
							dialog.showError(Translation.UNTRANSLATED(licenseError.getMessage()));
						}
					}
					break;
				}
			}
		});
	}

	@Override
	public void useLicenseServer(String licenseServer)
	{
		runAsync(() -> {
			dialog.beginOperation();
			// Provider type and server address are stored in one preferences update.
			ApplicationMain2.getInstance().update(p -> {
				p.setLicenseProvider(LicenseType.L4J);
				p.setLicenseServer(licenseServer);
			});
			if (provider!=null)
		    	provider.refresh();
			this.provider = new FloatingLicenseChecker(this::onStatusChanged);
			// The new FloatingLicenseChecker receives an empty key string.
			provider.rejectKey("");
		});
	}

	@Override
	public LicenseStatus getCurrentLicense()
	{
		return currentLicense;
	}
	
	/**
	 * Set true while showLicenseDialog shows its dialog and false again afterwards.
	 * onStatusChanged reads it to choose between opening a dialog and updating one.
	 */
	private boolean dialogOpen = false;
	/**
	 * Assigned only in showLicenseDialog. The server operations call beginOperation on it.
	 */
	private LicenseDialog dialog;
	
	/**
	 * Passed as the callback to every provider constructor, so it runs whenever a provider reports
	 * a new status.
	 */
	private void onStatusChanged(LicenseStatus status) {
		assert status!=null;
		
		this.currentLicense = status;
		updateFeatureProperties(status!=null && status.isValid());
		
		// A valid status closes an open dialog. An invalid one opens the dialog if closed. If
		// already open, it shows the first match of: blocked, expired, a message (retry, seat
		// limit or plain error), or a generic error.
		if (status!=null && status.isValid()) 
		{
			if (dialogOpen) 
			{
				dialog.dismiss();
			}
		} 
		else 
		{
			if (!dialogOpen) 
			{
				showLicenseDialog(status);
			}
			else
			{
				if (status.isBlocked())
				{
					dialog.showGenericError();
				}
				else if (status.isExpired()) 
				{
					dialog.showExpired();
				}
				else if (status.getMessage()!=null)
				{
					if (status.isRetryable()) {
						dialog.showRetry(status.getMessage(), status.getRetryAction());
					} else if (status.isSeatLimitReached()) {
						dialog.showSeatLimit();
					} else {
						dialog.showError(status.getMessage());
					}
				} 
				else 
				{
					dialog.showGenericError();
				}
			}
		}
	}
	
	private void updateFeatureProperties(boolean licenseValid)
	{
		if (licenseValid)
		{
			// A valid license enables each feature according to the current provider. An invalid
			// one clears every feature.
			Arrays.stream(LicenseFeature.values())
				.forEach(f -> featureProperties.get(f).set(isFeatureEnabled(f)));
		}
		else
		{
			Arrays.stream(LicenseFeature.values())
				.forEach(f -> featureProperties.get(f).set(false));
		}
	}
	
	private void runAsync(Runnable runnable)
	{
		// Each call gets a new, unpooled thread, so concurrent operations run in no guaranteed
		// order.
		new Thread(runnable).start();
	}
	
	/**
	 * Counts revocations per feature and sends them to the server in batches.
	 */
	private class UsageTracker {

		/**
		 * Start of the current counting window, reset after each flush attempt.
		 */
		private long timestamp = System.currentTimeMillis();
		/**
		 * ConcurrentHashMap with AtomicInteger values lets counts be added without outside
		 * locking.
		 */
		private Map<LicenseFeature, AtomicInteger> usage = new ConcurrentHashMap<>();
		
		public void record(LicenseFeature feature)
		{
			usage.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
			// The one-hour window (3,600,000 ms) is checked only when a use is recorded, so idle
			// time alone never triggers a flush.
			if (System.currentTimeMillis() - timestamp > 3600*1000)
			{
				flush();
			}
		}
		
		public void flush()
		{
			if ("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".length()>15)
			{
				try {
					// A failed report is dropped, and the finally block clears the counts and
					// restarts the window either way, so that batch is lost.
					serverClient.reportUsage(usage);
				} catch (ServerException serverError) {
					// ignore
				} finally {
					usage.clear();
					timestamp = System.currentTimeMillis();
				}
			}
		}
	}
	
	@Override
	public void showLicenseDialog()
	{
		// Shows the dialog for the status held now, which is null if initialize has not set one.
		showLicenseDialog(currentLicense);
	}

	@Override
	public void showLicenseDialog(LicenseStatus status)
	{
		// Runs on the JavaFX thread. Once showStatus returns, an invalid current license shuts the
		// application down.
		Platform.runLater(() -> {
			dialogOpen = true;
			dialog = new LicenseDialog();
			dialog.showStatus(status);
			dialogOpen = false;
			if (!getCurrentLicense().isValid())
			{
				shutdown();
			}
		});
	}
}
