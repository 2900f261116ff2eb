package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.app.Theme;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing9.Translation;

/**
 * Starts the main window behind the licence check: the test's own registry allows every feature,
 * and the window is built without the licence manager's start.
 */
class SolriRelApplicationTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		System.setProperty("homeDirectory", java.nio.file.Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
	}

	@Test
	void theMainWindowShowsItsMenusAndSwitchesViews() throws Exception {
		List<String> menus = onFxThread(() -> {
			Stage stage = new Stage();
			SolriRelApplication.createWindow(stage);
			stage.show();
			MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
			return bar.getMenus().stream().map(Menu::getText).toList();
		});
		assertTrue(SolriRelApplication.getScene().getRoot() instanceof BusyRootPane);
		assertFalse(menus.isEmpty());
		assertEquals(ToolbarItem.PROJECT_EXPLORER, ReportSession.getInstance().getCurrentItem());

		Node front = onFxThread(() -> {
			ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
			Node view = ReportSession.getInstance().getView(ToolbarItem.MODEL_EDITOR);
			return view.getParent().getChildrenUnmodifiable().get(view.getParent().getChildrenUnmodifiable().size() - 1);
		});
		assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
		assertEquals(ReportSession.getInstance().getView(ToolbarItem.MODEL_EDITOR), front);
	}

	@Test
	void aThemesMenuEntryInstallsItsThemeAndKeepsItInThePreferences() throws Exception {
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
			Menu program = bar.getMenus().get(0);
			int windows = javafx.stage.Window.getWindows().size();
			// the dialogs wait for their answer, so they open after this call returns
			program.getItems().stream().filter(item -> item.getText() != null && (item.getText().equals(Translation.main_menu_edit_preferences.translation())
					|| item.getText().equals(new com.solrirel.ThDut9Ze6MafaTV.AboutAction().getTranslationKey().translation())))
					.forEach(item -> Platform.runLater(item::fire));
			return windows;
		});
		int opened = 0;
		for (int i = 0; i < 100 && opened < 2; i++) {
			Thread.sleep(100);
			opened = onFxThread(() -> javafx.stage.Window.getWindows().size()) - before;
		}
		assertEquals(2, opened);
	}
}
