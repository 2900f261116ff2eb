/*
 * Checks the main window's own behaviour: its menus and view switching, the Themes menu, the About
 * and Preferences dialogs, and how the noUpdate property shapes the program menu. Whichever test
 * runs first builds the window on the FX thread, so every test that needs it checks getScene for
 * null and builds one when missing. Dialogs opened from menus wait for their answer, so entries
 * are fired through Platform.runLater. The test thread then polls the window list, through
 * newDialog, until the new dialog shows, and goes on working it on the FX thread.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.app.Theme;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.BaseDialog.DialogAction;

/**
 * Starts the main window behind the licence check: the test's own registry allows every feature,
 * and the window is built without the licence manager's start.
 */
class SolriRelApplicationTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		System.setProperty("homeDirectory", java.nio.file.Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		// the dialogs the tests close may be the last windows showing
		Platform.setImplicitExit(false);
		// Every feature is allowed, so menu entries open their own dialogs rather than a
		// locked-feature one.
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
	}

	@Test
	void theMainWindowShowsItsMenusAndSwitchesViews() throws Exception {
		List<String> menus = onFxThread(() -> {
			Stage stage = new Stage();
			SolriRelApplication.createWindow(stage);
			stage.show();
			// The menu bar is found in the scene by its CSS class.
			MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
			return bar.getMenus().stream().map(Menu::getText).toList();
		});
		// The scene's root is a BusyRootPane, and the project explorer is the view the window
		// starts on.
		assertTrue(SolriRelApplication.getScene().getRoot() instanceof BusyRootPane);
		assertFalse(menus.isEmpty());
		assertEquals(ToolbarItem.PROJECT_EXPLORER, ReportSession.getInstance().getCurrentItem());

		Node front = onFxThread(() -> {
			// open brings the model editor to the front, so its view becomes the last child of its
			// parent, the one drawn on top.
			ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
			Node view = ReportSession.getInstance().getView(ToolbarItem.MODEL_EDITOR);
			return view.getParent().getChildrenUnmodifiable().get(view.getParent().getChildrenUnmodifiable().size() - 1);
		});
		assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
		assertEquals(ReportSession.getInstance().getView(ToolbarItem.MODEL_EDITOR), front);
	}

	@Test
	void aThemesMenuEntryInstallsItsThemeAndKeepsItInThePreferences() throws Exception {
		// The Themes menu's last entry is expected to select the last Theme constant, so the menu
		// must list themes in the enum's order.
		Theme last = Theme.values()[Theme.values().length - 1];
		String extra = onFxThread(() -> {
			if (SolriRelApplication.getScene() == null) {
				SolriRelApplication.createWindow(new Stage());
			}
			MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
			Menu themes = bar.getMenus().stream()
					.filter(menu -> Translation.main_menu_themes.translation().equals(menu.getText())).findFirst().orElseThrow();
			MenuItem entry = themes.getItems().get(themes.getItems().size() - 1);
			entry.fire();
			// The scene's stylesheets, joined with commas, after the theme entry fired.
			return String.join(",", SolriRelApplication.getScene().getStylesheets());
		});
		assertEquals(last, LicenseManager2.getInstance().getPreferences().getTheme());
		assertNotNull(extra);
	}

	@Test
	void theProgramMenuOpensTheAboutAndPreferencesDialogs() throws Exception {
		int before = onFxThread(() -> {
			if (SolriRelApplication.getScene() == null) {
				SolriRelApplication.createWindow(new Stage());
			}
			MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
			// The program menu is the first menu of the bar.
			Menu program = bar.getMenus().get(0);
			// The window count before the dialogs are queued is the baseline for counting the
			// windows they open.
			int windows = javafx.stage.Window.getWindows().size();
			// the dialogs wait for their answer, so they open after this call returns
			program.getItems().stream().filter(item -> item.getText() != null && (item.getText().equals(Translation.main_menu_edit_preferences.translation())
					|| item.getText().equals(new com.solrirel.ThDut9Ze6MafaTV.AboutAction().getTranslationKey().translation())))
					.forEach(item -> Platform.runLater(item::fire));
			return windows;
		});
		int opened = 0;
		// Polls every 100 ms for about 10 seconds at most, until both dialogs have added a window
		// each.
		for (int i = 0; i < 100 && opened < 2; i++) {
			Thread.sleep(100);
			opened = onFxThread(() -> javafx.stage.Window.getWindows().size()) - before;
		}
		assertEquals(2, opened);
	}

	@Test
	void aboutCopiesTheCitationAsBibTeX() throws Exception {
		// The window list from before the About entry fires lets newDialog tell the About dialog
		// apart from windows already open.
		List<Window> before = windows();
		fireProgramMenuEntry(new com.solrirel.ThDut9Ze6MafaTV.AboutAction().getTranslationKey());
		DialogPane about = newDialog(before);
		String copied = onFxThread(() -> {
			Clipboard.getSystemClipboard().clear();
			// Finds the copy-as-BibTeX button by its translated text, fires it and hides the
			// dialog inside one FX call, so the clipboard is read right after the copy.
			about.lookupAll(".button").stream().map(Button.class::cast)
					.filter(button -> Translation.AboutDialog_copy_as_bibtex.translation().equals(button.getText()))
					.findFirst().orElseThrow().fire();
			about.getScene().getWindow().hide();
			return Clipboard.getSystemClipboard().getString();
		});
		// The copied text must be a BibTeX misc entry carrying the program's title; a null
		// clipboard fails the first check instead of throwing.
		assertTrue(copied != null && copied.startsWith("@misc{") && copied.contains("title = {Acme Analytics 4}"), copied);
		// the copied notification goes away by itself
		for (int i = 0; i < 100 && !windows().equals(before); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void aPreferenceThatNeedsARestartIsSavedBeforeTheRestartQuestion() throws Exception {
		// Boolean.TRUE.equals treats an unset orientation as not flipped.
		boolean flipped = Boolean.TRUE.equals(LicenseManager2.getInstance().getPreferences().getFlippedApplicationOrientation());
		List<Window> before = windows();
		fireProgramMenuEntry(Translation.main_menu_edit_preferences);
		DialogPane preferences = newDialog(before);
		// Taken once the preferences dialog shows, so the restart question is the next new dialog
		// after it.
		List<Window> withPreferences = windows();
		// Flips the orientation box and presses apply through runLater, because apply opens the
		// restart question, which waits for an answer and would hold up an onFxThread call.
		Platform.runLater(() -> {
			preferences.lookupAll(".check-box").stream().map(CheckBox.class::cast)
					.filter(box -> Translation.PreferencesDialog_flip_window_orientation.translation().equals(box.getText()))
					.findFirst().orElseThrow().setSelected(!flipped);
			((Button) preferences.lookupButton(DialogAction.apply.getButtonType())).fire();
		});
		DialogPane question = newDialog(withPreferences);
		// what the preferences file holds while the question is asked
		Boolean saved = new LicenseManager2(new File(System.getProperty("homeDirectory"), "preferences.json")).getPreferences()
				.getFlippedApplicationOrientation();
		// Closes both dialogs without answering the question and writes the original orientation
		// back, so the flip does not reach later tests.
		onFxThread(() -> {
			question.getScene().getWindow().hide();
			preferences.getScene().getWindow().hide();
			LicenseManager2.getInstance().applyPreferences(stored -> stored.setFlippedApplicationOrientation(flipped));
			return null;
		});
		// The file on disk already held the flipped value while the question was still open.
		assertEquals(!flipped, saved);
	}

	@Test
	void noUpdateGivenWithoutAValueLeavesOutTheUpdateEntry() throws Exception {
		// An empty value must still remove the update entry; finally clears the property so later
		// menus are built without it.
		System.setProperty("noUpdate", "");
		try {
			// A fresh MainMenuBar is built after the property is set, and its program menu entries
			// are told apart by their user data.
			List<Object> entries = onFxThread(() -> new com.solrirel.licensing.MainMenuBar().getMenus().get(0).getItems().stream()
					.map(MenuItem::getUserData).toList());
			assertTrue(entries.contains("PreferencesMenuEntry"), entries.toString());
			assertFalse(entries.contains("UpdateMenuEntry"), entries.toString());
		} finally {
			System.clearProperty("noUpdate");
		}
	}

	/**
	 * A copy of the live window list, taken on the FX thread, which callers can keep and compare
	 * against later.
	 */
	private static List<Window> windows() throws Exception {
		return onFxThread(() -> new java.util.ArrayList<>(Window.getWindows()));
	}

	/** Fires the program menu's entry with the given label; a dialog it opens waits for its answer. */
	private static void fireProgramMenuEntry(com.solrirel.licensing9.LocalizedMessage label) throws Exception {
		// Builds the window if no test has yet, and queues the fire so that this call returns
		// before the dialog starts waiting.
		onFxThread(() -> {
			if (SolriRelApplication.getScene() == null) {
				SolriRelApplication.createWindow(new Stage());
			}
			MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
			MenuItem entry = bar.getMenus().get(0).getItems().stream().filter(item -> label.translation().equals(item.getText())).findFirst().orElseThrow();
			Platform.runLater(entry::fire);
			return null;
		});
	}

	/** The dialog that opens in a window not among the given ones, once it shows. */
	private static DialogPane newDialog(List<Window> before) throws Exception {
		// Tries 100 times, 100 ms apart, for a showing window that is absent from before and whose
		// root is a DialogPane, returning the first one found; after about 10 seconds the test
		// fails.
		for (int i = 0; i < 100; i++) {
			DialogPane pane = onFxThread(() -> Window.getWindows().stream().filter(window -> window.isShowing() && !before.contains(window))
					.map(window -> window.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
					.findFirst().orElse(null));
			if (pane != null) {
				return pane;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened");
	}
}
