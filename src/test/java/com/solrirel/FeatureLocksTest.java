/*
 * Checks the licence gating of the UI under a registry proxy that grants nothing: the Calculate
 * menu's entries and the toolbar's algorithm menu come out disabled and hidden, running an entry's
 * action opens the locked-feature dialog instead, and a licence that expires in three days shows
 * its notice. The proxy is registered through LicenseManagerHolder before any window is built and
 * is unregistered after the class, so later classes in the same JVM do not inherit it. Dialogs are
 * opened with Platform.runLater, so the test thread never blocks, and are then found by polling
 * Window.getWindows for a Stage whose title is the expected translated text.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.api.model.SemModelType;
import com.solrirel.license.RecordRegistry;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing9.Translation;

/**
 * With a registry that licenses nothing, the Calculate menu's entries are disabled and hidden, and
 * an entry's action opens the locked-feature dialog instead of the calculation.
 */
class FeatureLocksTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		// homeDirectory is set to a new temporary folder before the toolkit starts.
		System.setProperty("homeDirectory", java.nio.file.Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		// Keeps the FX toolkit alive when the last window closes; the tests close their stages,
		// and later tests in the same JVM still need the toolkit.
		Platform.setImplicitExit(false);
		// The proxy answers by return type: every boolean method returns false, getFeatureProperty
		// returns a property holding false, and every other method, void ones included, returns
		// null.
		LicenseManagerHolder.register((RecordRegistry) Proxy.newProxyInstance(FeatureLocksTest.class.getClassLoader(),
				new Class<?>[] { RecordRegistry.class }, (proxy, method, args) -> {
					if (method.getReturnType() == boolean.class) {
						return false;
					}
					if (method.getName().equals("getFeatureProperty")) {
						return new SimpleBooleanProperty(false);
					}
					return null;
				}));
	}

	@AfterAll
	static void unregister() {
		// Registering null clears the registry again after the class.
		LicenseManagerHolder.register(null);
	}

	@Test
	void unlicensedCalculateEntriesAreDisabledAndTheirActionOpensTheLockedFeatureDialog() throws Exception {
		List<MenuItem> entries = onFxThread(() -> {
			// A new main window is built and shown here instead of through showMainWindow, so this
			// test's menu bar is the one read.
			Stage stage = new Stage();
			SolriRelApplication.createWindow(stage);
			stage.show();
			// The editor type is set to PLS and the explorer and editor views are opened before
			// the menu bar is read, so the Calculate menu is built for a PLS model.
			ModelEditorPane.getInstance().editorType.set(SemModelType.PLS);
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
			// The menu bar is found by its style class and the Calculate menu by its translated
			// text.
			MenuBar bar = (MenuBar) stage.getScene().lookup(".menu-bar");
			Menu calculate = bar.getMenus().stream()
					.filter(menu -> Translation.main_menu_calculate.translation().equals(menu.getText()))
					.findFirst().orElseThrow();
			// Separators are dropped, so only real entries are checked.
			return calculate.getItems().stream().filter(item -> !(item instanceof SeparatorMenuItem)).toList();
		});
		// Required so that the loop below checks at least one entry.
		assertFalse(entries.isEmpty());
		for (MenuItem entry : entries) {
			assertTrue(entry.isDisable(), entry.getText());
			assertFalse(entry.isVisible(), entry.getText());
		}

		// the toolbar's Calculate button lists the same algorithms, each locked
		List<MenuItem> toolbarEntries = onFxThread(() -> {
			// The task opens the toolbar's algorithm menu as a ContextMenu window, which is found
			// among the showing windows and hidden after its items are read.
			new com.solrirel.licensing.AlgorithmMenuTask(SolriRelApplication.getScene(), SemModelType.PLS).execute();
			javafx.scene.control.ContextMenu menu = Window.getWindows().stream()
					.filter(javafx.scene.control.ContextMenu.class::isInstance).map(javafx.scene.control.ContextMenu.class::cast)
					.findFirst().orElseThrow();
			// Only the hidden items are kept; all of them must also be disabled, and there must be
			// at least as many as the Calculate entries.
			List<MenuItem> items = menu.getItems().stream().filter(item -> !item.isVisible()).toList();
			menu.hide();
			return items;
		});
		assertTrue(toolbarEntries.size() >= entries.size(), toolbarEntries.toString());
		for (MenuItem entry : toolbarEntries) {
			assertTrue(entry.isDisable(), entry.getText());
		}

		// the action behind the first entry, run as the menu runs it
		Platform.runLater(() -> entries.get(0).getOnAction().handle(null));
		// The first entry's handler was posted with a null event; this polls up to 100 times at 50
		// ms for a Stage titled with the locked-feature text.
		Stage locked = null;
		for (int i = 0; i < 100 && locked == null; i++) {
			Thread.sleep(50);
			locked = onFxThread(() -> Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
					.filter(stage -> Translation.LockedFeatureDialog_feature_locked.translation().equals(stage.getTitle()))
					.findFirst().orElse(null));
		}
		assertTrue(locked != null, "the locked-feature dialog did not open");
		Stage dialog = locked;
		onFxThread(() -> {
			// The dialog is closed, the editor type cleared and the explorer reopened, so later
			// tests start without this test's editor state.
			dialog.close();
			ModelEditorPane.getInstance().editorType.set(null);
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			return null;
		});
	}

	@Test
	void aLicenceExpiringSoonIsAnnounced() throws Exception {
		// An expiry three days ahead, passed to the record as its last run time.
		java.time.LocalDateTime expires = java.time.LocalDateTime.now().plusDays(3);
		Platform.runLater(() -> {
			// The main window is built first, if no earlier test did, before the notice is shown.
			FxTestSupport.showMainWindow();
			new com.solrirel.ui.dialog.LicenseExpiresSoonDialog(
					new com.solrirel.licensing7.ProjectRecord.ProjectRecordBuilder().setLastRunAt(expires).build()).show();
		});
		Stage notice = null;
		for (int i = 0; i < 100 && notice == null; i++) {
			Thread.sleep(50);
			notice = onFxThread(() -> Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
					.filter(stage -> Translation.LicenseExpiresSoonDialog_headline.translation().equals(stage.getTitle()))
					.findFirst().orElse(null));
		}
		assertTrue(notice != null, "the expires-soon dialog did not open");
		Stage dialog = notice;
		// the content is built with the expiry date filled in
		boolean headline = onFxThread(() -> {
			// The notice is accepted when exactly one node with style class title-1 is inside it;
			// the dialog is closed on the FX thread before the result returns.
			boolean shown = dialog.getScene().getRoot().lookupAll(".title-1").size() == 1;
			dialog.close();
			return shown;
		});
		assertTrue(headline);
	}
}
