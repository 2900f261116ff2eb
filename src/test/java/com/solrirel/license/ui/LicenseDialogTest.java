/*
 * Drives the JavaFX licence dialog and checks its page flow: the choice page, the key, student and
 * trial pages, going back, and a connection problem page. Each test opens the dialog with
 * runLater, then polls for the stage titled with the licensing options text and reads its centre
 * node as the current page. Node lookups and clicks run through onFx, which does the work on the
 * FX thread and waits for the result. After each test every open stage is closed and the licence
 * manager registration is reset, so the next test starts fresh.
 */
package com.solrirel.license.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license4.Language;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing7.ProjectRecord;
import com.solrirel.licensing9.Translation;

class LicenseDialogTest {

	/** The registry calls the pages made: method name and arguments. */
	private final List<String> calls = new ArrayList<>();

	@BeforeAll
	static void startFx() throws InterruptedException {
		FxTestSupport.startToolkit();
		// Implicit exit is off, so closing the last stage after a test does not shut the toolkit
		// down for the next one.
		Platform.setImplicitExit(false);
		// English texts are loaded so that labels and buttons can be found by their translated
		// text.
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
	}

	@AfterEach
	void closeDialog() throws Exception {
		onFx(() -> {
			new ArrayList<>(Window.getWindows()).stream().filter(Stage.class::isInstance)
					.forEach(window -> ((Stage) window).close());
			return null;
		});
		// Resets the registration to null, so a registry set by one test does not reach the next.
		LicenseManagerHolder.register(null);
	}

	@Test
	void withoutALicenceTheChoicesLeadToTheKeyPageWhichHandsTheKeyToTheManager() throws Exception {
		LicenseManagerHolder.register((RecordRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RecordRegistry.class }, (proxy, method, args) -> {
					// Records the method name and, when there are arguments, the first one;
					// returning null suits only methods that return void or an object.
					calls.add(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				}));
		// showAndWait blocks, so it is started with runLater and the test thread goes on to poll
		// for the page.
		Platform.runLater(() -> new LicenseDialog().showAndWait(new ProjectRecord.ProjectRecordBuilder().build()));

		Node page = page();
		assertInstanceOf(LicenseChoiceDialog.class, page);
		onFx(() -> {
			Label professional = (Label) page.lookupAll(".label").stream()
					.filter(label -> Translation.LicenseDialog_professional_option.translation().equals(((Label) label).getText()))
					.findFirst().orElseThrow();
			// The option label acts through its mouse click handler, which is called directly with
			// a null event.
			professional.getOnMouseClicked().handle(null);
			return null;
		});

		Node keyPage = page();
		assertInstanceOf(ProfessionalLicenseDialog.class, keyPage);
		Button submit = onFx(() -> (Button) keyPage.lookupAll(".button").stream()
				.filter(button -> Translation.common_submit.translation().equals(((Button) button).getText()))
				.findFirst().orElseThrow());
		TextField key = onFx(() -> (TextField) keyPage.lookup(".text-field"));
		onFx(() -> {
			key.setText("not a key");
			return null;
		});
		// Text not in a key form keeps submit disabled.
		assertTrue(submit.isDisabled());
		onFx(() -> {
			key.setText("PRO-AB12C-3DE45-F6G7H-89JKL");
			submit.fire();
			return null;
		});
		assertFalse(submit.isDisabled());
		// Exactly one registry call is expected, with the key text handed over unchanged.
		assertEquals(List.of("applyLicenseKey PRO-AB12C-3DE45-F6G7H-89JKL"), calls);
	}

	@Test
	void backShowsTheEarlierPageOnceAndEachChoiceOpensItsPageAgain() throws Exception {
		Platform.runLater(() -> new LicenseDialog().showAndWait(new ProjectRecord.ProjectRecordBuilder().build()));
		Node choice = page();
		// The student option appears twice to check that the same choice opens its page again
		// after going back.
		List<Translation> options = List.of(Translation.LicenseDialog_student_option, Translation.LicenseDialog_student_option,
				Translation.LicenseDialog_professional_option, Translation.LicenseDialog_free_trial_option);
		List<Class<?>> pages = List.of(StudentLicenseDialog.class, StudentLicenseDialog.class, ProfessionalLicenseDialog.class,
				TrialDialog.class);
		for (int i = 0; i < options.size(); i++) {
			Translation option = options.get(i);
			onFx(() -> {
				((Label) choice.lookupAll(".label").stream().filter(label -> option.translation().equals(((Label) label).getText()))
						.findFirst().orElseThrow()).getOnMouseClicked().handle(null);
				return null;
			});
			Node opened = page();
			assertInstanceOf(pages.get(i), opened);
			// The page's own check holds: an empty e-mail or key leaves submit disabled.
			assertTrue(button(opened, Translation.common_submit).isDisabled());
			onFx(() -> {
				button(opened, Translation.common_back).fire();
				return null;
			});
			// Back must return the very same choice node, not a rebuilt one.
			assertEquals(choice, page());
			// One body and one button bar, as first shown.
			assertEquals(2, onFx(() -> ((Pane) choice).getChildren().size()));
		}
	}

	@Test
	void backToAConnectionProblemShowsItsStatusLineAgain() throws Exception {
		LicenseDialog dialog = onFx(LicenseDialog::new);
		Platform.runLater(() -> dialog.showAndWait(new ProjectRecord.ProjectRecordBuilder().build()));
		page();
		// The problem page, then an error, then back must leave the problem page shown with its
		// status line.
		dialog.showConnectionError("E-42", null);
		dialog.showError(Translation.LicenseDialog_could_not_connect_msg);
		dialog.back();
		Node problem = page();
		assertInstanceOf(LicenseProblemDialog.class, problem);
		// The status line is the second child of the top pane of the stage's root and must show
		// the code passed to showConnectionError.
		assertEquals("E-42", onFx(() -> ((Label) ((Pane) ((BorderPane) problem.getScene().getRoot()).getTop()).getChildren().get(1)).getText()));
	}

	private static Button button(Node page, Translation text) {
		return (Button) page.lookupAll(".button").stream().filter(button -> text.translation().equals(((Button) button).getText()))
				.findFirst().orElseThrow();
	}

	/** The page the licence dialog shows, once it shows one. */
	private static Node page() throws Exception {
		// Polls up to 100 times, 50 ms apart, about five seconds in all; a null centre means no
		// dialog stage is shown yet.
		for (int i = 0; i < 100; i++) {
			Node center = onFx(() -> Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
					.filter(stage -> Translation.LicenseDialog_licensing_options.translation().equals(stage.getTitle()))
					.map(stage -> ((BorderPane) stage.getScene().getRoot()).getCenter()).findFirst().orElse(null));
			if (center != null) {
				return center;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the licence dialog did not open");
	}

	private static <T> T onFx(Supplier<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.get());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Waits at most ten seconds; an exception on the FX thread comes back here wrapped in an
		// ExecutionException, and a timeout throws TimeoutException.
		return result.get(10, TimeUnit.SECONDS);
	}
}
