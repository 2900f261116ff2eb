/*
 * Helpers the JavaFX test classes build on. startToolkit must run before onFxThread or
 * showMainWindow, since both depend on the FX thread; onFxThread posts a call there with
 * Platform.runLater and blocks the test thread until the call finishes. Test classes that need
 * every feature unlocked register AllowingRegistry through LicenseManagerHolder.
 */
package com.solrirel;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.RecordRegistry;

/**
 * What the JavaFX tests share: starting the toolkit once per test JVM, running code on the FX
 * thread, the program's main window, and the registry that puts a test behind the licence check.
 */
public final class FxTestSupport {

	/**
	 * Only static helpers; never instantiated.
	 */
	private FxTestSupport() {
	}

	/** A registry that allows everything and does nothing else. */
	public static class AllowingRegistry implements RecordRegistry {
		/**
		 * Every permission check and isAllowed answer true and every feature property is a new one
		 * holding true; the state queries return null and the other methods do nothing.
		 */
		public boolean isAllowed(LicenseFeature feature) { return true; }
		public void activateLicense(String user) { }
		public void activateServerKey(String user) { }
		public void loginAndActivate(String user) { }
		public void resetPassword() { }
		public void validateLicense(AccountRequest request) { }
		public void refreshLicense(AccountRequest request) { }
		public void refreshLicenseState() { }
		public LicenseStatus fetchLicenseState() { return null; }
		public boolean hasValidLicense() { return true; }
		public void storeCredentials(String user, String password) { }
		public String getLicenseInfo(String info) { return null; }
		public void revertToDefaultProvider() { }
		public void resetToNoneProvider() { }
		public BooleanProperty getFeatureProperty(LicenseFeature feature) { return new SimpleBooleanProperty(true); }
		public void initialize() { }
		public void shutdown() { }
		public void consume(LicenseFeature feature) { }
		public void applyLicenseKey(String user) { }
		public void useLicenseServer(String user) { }
		public LicenseStatus getLicenseState() { return null; }
		public void showCurrentLicense() { }
		public void openDialog(LicenseStatus state) { }
	}

	/** Starts the JavaFX toolkit, or finds it started by an earlier test, and waits for it. */
	public static void startToolkit() throws InterruptedException {
		// Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
		// and then its runnable never runs, so the catch counts the latch down itself.
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyRunning) {
			started.countDown();
		}
		// Waits at most 30 seconds for the startup runnable before failing.
		if (!started.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the JavaFX toolkit did not start");
		}
	}

	/** Runs the call on the FX thread and returns its result (or throws what it threw). */
	public static <T> T onFxThread(Callable<T> call) throws Exception {
		// Throwable is caught so that errors reach the caller as well. get rethrows a failure
		// wrapped in ExecutionException and throws TimeoutException after 60 seconds, for example
		// while the FX thread is blocked in a modal dialog, which is why tests post calls that
		// open dialogs with Platform.runLater. Calling this from the FX thread itself always times
		// out, because the posted call cannot run while that thread waits.
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	/** Builds and shows the program's main window, unless an earlier test of this JVM did; on the FX thread. */
	public static void showMainWindow() {
		// No scene means no main window yet in this JVM; the Stage is built here, so the method
		// must run on the FX thread.
		if (SolriRelApplication.getScene() == null) {
			Stage stage = new Stage();
			SolriRelApplication.createWindow(stage);
			stage.show();
		}
	}
}
