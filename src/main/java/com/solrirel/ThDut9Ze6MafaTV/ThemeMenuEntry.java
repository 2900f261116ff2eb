/*
 * Switches the UI theme from a menu entry. execute first stores the theme in the preferences
 * through LicenseManager2, then installs it on the application scene so the change shows at once.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.SolriRelApplication;
import com.solrirel.app.Theme;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Themes menu: uses the theme from now on (kept in the preferences) and puts it on the window.
 */
public class ThemeMenuEntry extends MenuAction {

	private final Theme theme;

	public ThemeMenuEntry(Theme theme) {
		this.theme = theme;
	}

	@Override
	public void execute() {
		// The preference is written before the scene is restyled.
		LicenseManager2.getInstance().applyPreferences(p -> p.setTheme(theme));
		theme.install(SolriRelApplication.getScene());
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return theme.getThemeName();
	}
}
