/*
 * Checks LicenseManager2, which keeps the user preferences in a file inside the temporary home
 * folder. Changes made through applyPreferences are saved and read by a new instance, and an
 * unreadable file gives the defaults. An old file of KEY=value lines is taken over when no new
 * file exists, and a change of number format is announced on the SimpleEventBus.
 */
package com.solrirel.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.preferences.LicensePreferences.ComparePreferences;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.app.Theme;
import com.solrirel.diagram.core.LicenseType;
import com.solrirel.license4.Language;

class LicenseManager2Test {

	@TempDir
	File home;

	private File preferencesFile() {
		return new File(home, LicenseManager2.PREFERENCES_FILE);
	}

	@Test
	void preferencesSurviveASaveAndAReload() {
		// applyPreferences hands the preferences to the lambda and saves the result, as the fresh
		// instance below reads every value back.
		new LicenseManager2(preferencesFile()).applyPreferences(p -> {
			p.setTheme(Theme.DARK_COLORBLIND_FRIENDLY);
			p.setLanguage(Language.GERMAN);
			p.setLicenseProvider(LicenseType.L4J);
			p.setLastLicenseExpiresSoonNotification(1234L);
			p.setZoomLevel(ComparePreferences.MATRIX_IN_COMPARE_PANEL_2, 1.5);
		});

		LicensePreferences reloaded = new LicenseManager2(preferencesFile()).getPreferences();

		assertEquals(Theme.DARK_COLORBLIND_FRIENDLY, reloaded.getTheme());
		assertEquals(Language.GERMAN, reloaded.getLanguage());
		assertEquals(LicenseType.L4J, reloaded.getLicenseProvider());
		assertEquals(1234L, reloaded.getLastLicenseExpiresSoonNotification());
		assertEquals(1.5, reloaded.getZoomLevel(ComparePreferences.MATRIX_IN_COMPARE_PANEL_2));
		// A zoom level that was never set stays at its default of 1.0.
		assertEquals(1.0, reloaded.getZoomLevel(ComparePreferences.MATRIX_IN_COMPARE_PANEL_1));
	}

	@Test
	void unreadablePreferencesGiveTheDefaults() throws IOException {
		// The JSON stops right after a key, so it cannot be parsed.
		Files.writeString(preferencesFile().toPath(), "{ \"theme\": ", StandardCharsets.UTF_8);

		LicensePreferences preferences = new LicenseManager2(preferencesFile()).getPreferences();

		assertEquals(Theme.LIGHT, preferences.getTheme());
		assertEquals(Language.ENGLISH, preferences.getLanguage());
	}

	@Test
	void oldPreferencesAreTakenOverWhenThereAreNoNewOnes() throws IOException {
		// Only the old file exists, written as ISO-8859-1 lines of KEY=value.
		Files.writeString(new File(home, LicenseManager2.LEGACY_PREFERENCES_FILE).toPath(),
				"WORKSPACE_LOCATIONS=/data/ws1\nVERSION_WARNING_ON_SAVE=false\nLANGUAGE=de-DE\n"
						+ "NUMBER_FRACTION_DIGITS=12.5\nNUMBER_LOCALE=DE\n",
				StandardCharsets.ISO_8859_1);

		// This first instance is made only for what its constructor does; the checks read from a
		// second instance on the same file.
		new LicenseManager2(preferencesFile());
		LicensePreferences reloaded = new LicenseManager2(preferencesFile()).getPreferences();

		assertEquals("/data/ws1", reloaded.getWorkspaceLocations());
		assertEquals(false, reloaded.getVersionWarningOnSave());
		assertEquals(Language.GERMAN, reloaded.getLanguage());
		assertEquals(NumberFormatLocale.DE, reloaded.getNumberLocale());
		// entries that could not be taken over keep their defaults
		assertEquals(3, reloaded.getFractionDigits());
		assertEquals(Theme.LIGHT, reloaded.getTheme());
		assertNull(reloaded.getWorkspace());
	}

	@Test
	void aChangeOfTheNumberFormatIsAnnounced() {
		LicenseManager2 manager = new LicenseManager2(preferencesFile());
		List<Object> announced = new ArrayList<>();
		// The store subscribes only to NUMBER_FORMAT_PREFERENCES_UPDATED and records each value it
		// receives.
		KeyValueStore report = new KeyValueStore() {
			@Override
			public void put(StoreKey key, Object value) {
				announced.add(value);
			}

			@Override
			public Set<StoreKey> keys() {
				return Set.of(StoreKey.NUMBER_FORMAT_PREFERENCES_UPDATED);
			}
		};
		SimpleEventBus.getInstance().report(report);

		// The theme change must not be announced. The change of fraction digits must be announced
		// exactly once, with the preferences object itself.
		manager.applyPreferences(p -> p.setTheme(Theme.DARK));
		manager.applyPreferences(p -> p.setFractionDigits(5));

		assertEquals(List.of(manager.getPreferences()), announced);
	}
}
