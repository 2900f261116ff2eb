/*
 * Each constant bundles a translated name, the AtlantaFX base stylesheet and an optional
 * colour-blind stylesheet resolved to a URL when the enum loads. install applies the base sheet
 * application-wide and swaps the extra sheet on one scene or root; isDark drives both the dark
 * checks and the colours of HTML report tables.
 */
package com.solrirel.app;

import java.util.Map;

import com.solrirel.licensing9.Translation;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * The look of the program. Each theme is an AtlantaFX stylesheet; the colour-blind friendly ones
 * add a stylesheet that shows success and danger in blue and orange instead of green and red.
 */
public enum Theme {

	LIGHT(Translation.ThemeLight, new PrimerLight().getUserAgentStylesheet(), null),
	LIGHT_COLORBLIND_FRIENDLY(Translation.ThemeLightColorblindFriendly, new PrimerLight().getUserAgentStylesheet(),
			"/themes/colorblind-light.css"),
	DARK(Translation.ThemeDark, new PrimerDark().getUserAgentStylesheet(), null),
	DARK_COLORBLIND_FRIENDLY(Translation.ThemeDarkColorblindFriendly, new PrimerDark().getUserAgentStylesheet(),
			"/themes/colorblind-dark.css");

	/**
	 * The font that comes with the program, as key (the entry offered and stored as default font)
	 * and value (the CSS font family that is used for it).
	 */
	public static final Map.Entry<String, String> SHIPPED_FONT = Map.entry("System", "System");

	private final Translation themeName;
	private final String userAgentStylesheet;
	private final String extraStylesheet;

	Theme(Translation themeName, String userAgentStylesheet, String extraStylesheet) {
		this.themeName = themeName;
		this.userAgentStylesheet = userAgentStylesheet;
		// Resolved once per constant when the enum loads; a missing stylesheet resource makes
		// getResource return null and the whole enum fail to initialize.
		this.extraStylesheet = extraStylesheet == null ? null : Theme.class.getResource(extraStylesheet).toExternalForm();
	}

	public Translation getThemeName() {
		return themeName;
	}

	public boolean isDark() {
		return this == DARK || this == DARK_COLORBLIND_FRIENDLY;
	}

	/**
	 * Makes this theme the look of every window and puts its extra stylesheet on the scene, in
	 * place of the one of a theme installed before.
	 */
	public void install(Scene scene) {
		// setUserAgentStylesheet is global to the application, so only the extra sheet is tied to
		// this scene.
		Application.setUserAgentStylesheet(userAgentStylesheet);
		replaceExtraStylesheet(scene.getStylesheets());
	}

	/**
	 * As {@link #install(Scene)}, for a node that shows in a window of its own, such as a dialog
	 * pane.
	 */
	public void install(Parent root) {
		Application.setUserAgentStylesheet(userAgentStylesheet);
		replaceExtraStylesheet(root.getStylesheets());
	}

	private void replaceExtraStylesheet(ObservableList<String> stylesheets) {
		// Every theme's extra sheet is removed first, so switching from LIGHT_COLORBLIND_FRIENDLY
		// to DARK leaves none, and installing the same theme twice never adds its sheet twice.
		for (Theme theme : values()) {
			if (theme.extraStylesheet != null) {
				stylesheets.remove(theme.extraStylesheet);
			}
		}
		if (extraStylesheet != null) {
			stylesheets.add(extraStylesheet);
		}
	}

	/**
	 * A style element for the head of an HTML report, colouring its tables as this theme colours
	 * the program.
	 */
	public String prepareStyleForHtmlTables() {
		// Plain dark and colour-blind-friendly dark both count as dark here, so they share one set
		// of four table colours.
		String background = isDark() ? "#0d1117" : "#ffffff";
		String text = isDark() ? "#c9d1d9" : "#24292f";
		String header = isDark() ? "#161b22" : "#f6f8fa";
		String border = isDark() ? "#30363d" : "#d0d7de";
		return "<style type='text/css'>\n"
				+ "body { background-color: " + background + "; color: " + text + "; }\n"
				+ ".table, .table td, .table th { background-color: " + background + "; color: " + text + "; border-color: " + border + "; }\n"
				+ ".table thead th, .table tbody th { background-color: " + header + "; }\n"
				+ "</style>\n";
	}
}
