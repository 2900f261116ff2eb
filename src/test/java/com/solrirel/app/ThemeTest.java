package com.solrirel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

class ThemeTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// another test started it
		}
	}

	@Test
	void anInstalledThemeReplacesTheLookOfTheThemeBefore() {
		Scene scene = new Scene(new Pane());

		Theme.DARK_COLORBLIND_FRIENDLY.install(scene);
		Theme.LIGHT_COLORBLIND_FRIENDLY.install(scene);

		assertEquals(new PrimerLight().getUserAgentStylesheet(), Application.getUserAgentStylesheet());
		assertEquals(List.of(Theme.class.getResource("/themes/colorblind-light.css").toExternalForm()),
				scene.getStylesheets());

		Theme.DARK.install(scene);

		assertEquals(new PrimerDark().getUserAgentStylesheet(), Application.getUserAgentStylesheet());
		assertEquals(List.of(), scene.getStylesheets());
	}
}
