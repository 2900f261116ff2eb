/*
 * Each test starts a separate JVM that runs Start with an action name and its argument, collects
 * what it prints, and looks for expected "key: value" lines. Start brings up JavaFX, initializes a
 * LicenseManager, waits for the licence dialog's first page, runs the action, waits for the page
 * that follows, prints whether any feature is on, and closes the dialog. The child must then end
 * by itself with exit code 0; if it is still alive 20 seconds later it prints "still running" and
 * exits with 1, which fails the exit-code check in run. A separate process is needed because
 * closing the dialog without a licence ends the program, and JavaFX can be started only once per
 * JVM.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license4.Language;
import com.solrirel.licensing9.Translation;

/**
 * Starts the licence manager as the program does, in a program of its own, runs one of the licence
 * dialog's actions through it and closes the dialog: with no licence that ends the program.
 */
class LicenseManagerStartTest {

	/**
	 * One folder per test, handed to the child as homeDirectory, so tests never see each other's
	 * stored state.
	 */
	@TempDir
	Path home;

	@Test
	void withNoLicenceTheDialogOffersTheChoicesAndClosingItEndsTheProgram() throws Exception {
		// "none" runs no action: only the first page and the feature state are checked.
		List<String> lines = run(List.of(), "none");
		assertTrue(lines.contains("registered: true"), lines.toString());
		assertTrue(lines.contains("page: LicenseChoiceDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void theProgramStartsBehindTheLicenceDialogAndClosingItUnlicensedEndsIt() throws Exception {
		List<String> lines = run(List.of(), "program");
		assertTrue(lines.contains("page: LicenseChoiceDialog"), lines.toString());
		assertTrue(lines.contains("main window: true"), lines.toString());
		assertTrue(lines.contains("registered: true"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aLicenceKeyIsRefusedByTheLicenceService() throws Exception {
		// The key reaches applyLicenseKey as the second argument; the dialog must move on to the
		// warning page.
		List<String> lines = run(List.of(), "key", "PRO-AB12C-3DE45-F6G7H-89JKL");
		assertTrue(lines.contains("after: ProblemWarningDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aKeyOfTheFormerGenerationCannotBeCheckedWithoutTheServer() throws Exception {
		List<String> lines = run(List.of(), "key", "AB12C-3DE45-F6G7H-89JKL-MN0PQ");
		// the connection error page, with its retry and the reason on its status line
		assertTrue(lines.contains("after: LicenseProblemDialog"), lines.toString());
		// String concatenation turns a null label text into "status: null", so both that and an
		// empty text are excluded.
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("status: ") && !line.equals("status: null")
				&& !line.equals("status: ")), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aKeyTheServiceDoesNotKnowShowsItsMessageAtStart() throws Exception {
		// Here the key is given to the child as a system property at start instead of through an
		// action.
		List<String> lines = run(List.of("-DlicenseKey=PRO-AB12C-3DE45-F6G7H-89JKL"), "none");
		// the key-not-found message, not the licence-in-use page
		assertTrue(lines.contains("page: ProblemWarningDialog"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aLicenceServerRefusesAndTheErrorPageKeepsRetrying() throws Exception {
		List<String> lines = run(List.of(), "server", "licenses.example:8080");
		assertTrue(lines.contains("after: LicenseErrorDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aTrialRegistrationFailsAsWithoutNetwork() throws Exception {
		List<String> lines = run(List.of(), "trial", "someone@example.org");
		assertTrue(lines.contains("after: LicenseProblemDialog"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aStudentRegistrationFailsAsWithoutNetwork() throws Exception {
		List<String> lines = run(List.of(), "student", "someone@example.org");
		assertTrue(lines.contains("after: LicenseProblemDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void loggingInWithTheMailedTokenFailsAsWithoutNetwork() throws Exception {
		List<String> lines = run(List.of(), "login", "123456");
		assertTrue(lines.contains("after: LicenseProblemDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void aResetFailsAsWithoutNetworkAndItsRetryFailsAgain() throws Exception {
		// The reset action also clicks the retry button on the page it ends on and prints the page
		// the retry leads to.
		List<String> lines = run(List.of(), "reset");
		assertTrue(lines.contains("after: LicenseProblemDialog"), lines.toString());
		assertTrue(lines.contains("retried: LicenseProblemDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	@Test
	void startingWithALicenceServerGivesNoLicence() throws Exception {
		List<String> lines = run(List.of("-DlicenseServer=licenses.example:8080"), "none");
		assertTrue(lines.contains("page: LicenseErrorDialog"), lines.toString());
		assertTrue(lines.contains("features: none"), lines.toString());
		assertTrue(lines.contains("exit: 0"), lines.toString());
	}

	private List<String> run(List<String> properties, String... args) throws Exception {
		// The child uses the running JVM's java binary and the same class path, so it finds the
		// test classes, including the nested Start class.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-DhomeDirectory=" + home));
		// JVM options must come before the main class; anything after the class name reaches main
		// as args.
		command.addAll(properties);
		// getName gives the binary name of the nested class, the form the java launcher needs.
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), Start.class.getName()));
		command.addAll(List.of(args));
		// Standard error is merged into standard output, so error output shows in assertion
		// messages and only one pipe has to be drained.
		Process program = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8))) {
			// Reads until end of stream, which normally comes when the child exits; the wait below
			// only bounds how long the process may take to end after that.
			for (String line; (line = out.readLine()) != null;) {
				lines.add(line);
			}
		}
		// Fails if the child has not ended within 60 seconds, with everything it printed as the
		// message.
		assertTrue(program.waitFor(60, TimeUnit.SECONDS), lines.toString());
		// Added as a line so tests can assert on it like on any other output; the check below
		// already requires 0.
		lines.add("exit: " + program.exitValue());
		assertEquals(0, program.exitValue(), lines.toString());
		return lines;
	}

	/**
	 * The program: the manager started on the FX thread, then an action of the dialog, then the
	 * dialog closed.
	 */
	static final class Start {

		/**
		 * args[0] must name an action; "program" runs the whole application instead of the manager
		 * on its own.
		 */
		public static void main(String[] args) throws Exception {
			if ("program".equals(args[0])) {
				startProgram();
				return;
			}
			// English translations are applied first, so the dialog's title and its retry button
			// match the Translation texts that dialog() and the retry lookup compare against.
			BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
			CountDownLatch started = new CountDownLatch(1);
			// The runnable runs once the toolkit is up; the latch holds the main thread until
			// then.
			Platform.startup(started::countDown);
			started.await();
			LicenseManager manager = new LicenseManager();
			// The manager is initialized on the FX thread while the main thread polls for the page
			// it shows.
			Platform.runLater(manager::initialize);
			// Null as the page to skip means any page but the progress page counts.
			String first = waitForPage(null);
			// True only if initialize registered this very instance in LicenseManagerHolder.
			System.out.println("registered: " + (LicenseManagerHolder.get() == manager));
			System.out.println("page: " + first);
			// Each action name maps to one manager call with args[1]; "none" and unknown names
			// fall to the empty default and call nothing. The account requests always use "A", "B"
			// and false for their other fields.
			switch (args[0]) {
				case "key" -> manager.applyLicenseKey(args[1]);
				case "server" -> manager.useLicenseServer(args[1]);
				case "trial" -> manager.validateLicense(new AccountRequest(args[1], "A", "B", false));
				case "student" -> manager.refreshLicense(new AccountRequest(args[1], "A", "B", false));
				case "login" -> manager.loginAndActivate(args[1]);
				case "reset" -> manager.resetPassword();
				default -> {
				}
			}
			// With no action there is no next page to wait for.
			if (!"none".equals(args[0])) {
				// Compares by class name, so an action that ends on a page of the same class as
				// the first one would wait the full 30 seconds and give "none".
				String after = waitForPage(first);
				System.out.println("after: " + after);
				System.out.println("status: " + statusLine());
				if ("reset".equals(args[0])) {
					// the error page's retry runs the reset again, which ends on the same page
					Node page = center();
					// Finds the button whose text equals the translated retry text and fires it on
					// the FX thread; if none exists, orElseThrow throws there, no new page appears
					// and the wait below gives "none".
					Platform.runLater(() -> page.lookupAll(".button").stream().map(Button.class::cast)
							.filter(button -> Translation.common_retry.translation().equals(button.getText()))
							.findFirst().orElseThrow().fire());
					System.out.println("retried: " + waitForNewPage(page));
				}
			}
			boolean any = false;
			for (LicenseFeature feature : LicenseFeature.values()) {
				// A feature counts as on if the manager allows it or its feature property holds
				// true.
				any |= manager.isAllowed(feature) || manager.getFeatureProperty(feature).get();
			}
			System.out.println("features: " + (any ? "some" : "none"));
			// Flushed so every line is written before closing the dialog can end the process.
			System.out.flush();
			// Closing the dialog without a licence must end the program; the sleep gives it 20
			// seconds to do so.
			Platform.runLater(() -> dialog().close());
			Thread.sleep(20000);
			System.out.println("still running");
			System.exit(1);
		}

		/**
		 * The whole program as its start command runs it: the main window, then the licence check
		 * over it; the dialog is closed as the user would.
		 */
		private static void startProgram() throws Exception {
			// Application.launch blocks until the application exits, so it runs on its own thread;
			// it also starts the FX toolkit, so Platform.startup is not called on this path.
			Thread program = new Thread(() -> javafx.application.Application.launch(com.solrirel.SolriRelApplication.class));
			program.start();
			String first = waitForPage(null);
			System.out.println("page: " + first);
			CountDownLatch read = new CountDownLatch(1);
			// The main window and the holder are read on the FX thread; the latch keeps the main
			// thread waiting until both lines are printed.
			Platform.runLater(() -> {
				System.out.println("main window: " + com.solrirel.SolriRelApplication.getPrimaryStage().isShowing());
				System.out.println("registered: " + (LicenseManagerHolder.get() instanceof LicenseManager));
				read.countDown();
			});
			read.await();
			System.out.flush();
			Platform.runLater(() -> dialog().close());
			Thread.sleep(20000);
			System.out.println("still running");
			System.exit(1);
		}

		/** The page the dialog shows once it is neither the given one nor the progress page. */
		private static String waitForPage(String other) throws Exception {
			// Polls every 100 ms up to 300 times, about 30 seconds, then gives "none".
			for (int i = 0; i < 300; i++) {
				Thread.sleep(100);
				CountDownLatch read = new CountDownLatch(1);
				// A one-element array carries the value out of the FX lambda; the latch's
				// countDown and await make the write visible to the main thread.
				String[] page = new String[1];
				Platform.runLater(() -> {
					Stage dialog = dialog();
					// Before the dialog is shown dialog() gives null, and so does the page.
					Node center = dialog == null ? null : ((BorderPane) dialog.getScene().getRoot()).getCenter();
					page[0] = center == null ? null : center.getClass().getSimpleName();
					read.countDown();
				});
				read.await();
				// LoadingDialog is the progress page shown while an action runs; it is skipped so
				// the wait ends on the page that follows it.
				if (page[0] != null && !page[0].equals(other) && !page[0].equals("LoadingDialog")) {
					return page[0];
				}
			}
			return "none";
		}

		/** The line under the dialog's title. */
		private static String statusLine() throws Exception {
			CountDownLatch read = new CountDownLatch(1);
			String[] text = new String[1];
			Platform.runLater(() -> {
				// The title area must be a VBox whose second child is a Label.
				VBox top = (VBox) ((BorderPane) dialog().getScene().getRoot()).getTop();
				text[0] = ((Label) top.getChildren().get(1)).getText();
				read.countDown();
			});
			read.await();
			return text[0];
		}

		/** The dialog's page now. */
		private static Node center() throws Exception {
			CountDownLatch read = new CountDownLatch(1);
			Node[] page = new Node[1];
			Platform.runLater(() -> {
				Stage dialog = dialog();
				page[0] = dialog == null ? null : ((BorderPane) dialog.getScene().getRoot()).getCenter();
				read.countDown();
			});
			read.await();
			return page[0];
		}

		/** The page the dialog shows once it is another page than the given one and no progress page. */
		private static String waitForNewPage(Node other) throws Exception {
			for (int i = 0; i < 300; i++) {
				Thread.sleep(100);
				Node page = center();
				// Identity comparison, so a new instance of the same page class counts as a new
				// page.
				if (page != null && page != other && !page.getClass().getSimpleName().equals("LoadingDialog")) {
					return page.getClass().getSimpleName();
				}
			}
			return "none";
		}

		private static Stage dialog() {
			// The dialog is found by its translated title; null if no such stage is open.
			return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
					.filter(stage -> Translation.LicenseDialog_licensing_options.translation().equals(stage.getTitle()))
					.findFirst().orElse(null);
		}
	}
}
