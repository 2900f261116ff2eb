/*
 * Checks two loaders of display texts. BundleTranslationLoader swaps the texts behind the
 * Translation constants for a language, and Algorithm.init labels the algorithms from their own
 * bundle. These texts are global state, so every test starts again from English.
 */
package com.solrirel.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.integrity5.Algorithm;
import com.solrirel.license4.Language;
import com.solrirel.licensing9.Translation;

class BundleTranslationLoaderTest {

	/**
	 * A language without texts falls back to the bundle of the JVM's default locale before the base
	 * texts, so the default is set as CI has it (a German machine would show the German texts).
	 */
	@BeforeAll
	static void englishDefaultLocale() {
		Locale.setDefault(Locale.ENGLISH);
	}

	@AfterEach
	void backToBaseTexts() {
		// Reloads English so that a language loaded in one test does not leak into the next.
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
	}

	@Test
	void loadsTheTextsOfTheLanguageAndShowsTheKeyOfAMissingText() {
		BundleTranslationLoader.getInstance().apply(Language.GERMAN);

		assertEquals("Als Text kopieren", Translation.AboutDialog_copy_as_text.translation());
		assertEquals("Als BibTeX kopieren", Translation.AboutDialog_copy_as_bibtex.translation());
		// A key with no German text shows the key itself.
		assertEquals("AboutDialog_about_solrirel", Translation.AboutDialog_about_solrirel.translation());
	}

	@Test
	void loadingAnotherLanguageDropsTheTextsOfTheFormerOne() {
		BundleTranslationLoader.getInstance().apply(Language.GERMAN);
		BundleTranslationLoader.getInstance().apply(Language.FRENCH);

		// French has no text for this key, so the key shows, and the German text loaded just
		// before is gone.
		assertEquals("AboutDialog_copy_as_text", Translation.AboutDialog_copy_as_text.translation());
	}

	@Test
	void labelsOfTheAlgorithmsComeFromTheirOwnBundle() {
		Algorithm.init(Language.GERMAN);

		assertEquals("PLS-Algorithmus", Algorithm.PLS.getDisplayName());
		// FIMIX keeps the same label in German.
		assertEquals("FIMIX", Algorithm.FIMIX.getDisplayName());
	}
}
