package com.solrirel.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.solrirel.integrity5.Algorithm;
import com.solrirel.license4.Language;
import com.solrirel.licensing9.Translation;

class BundleTranslationLoaderTest {

	@AfterEach
	void backToBaseTexts() {
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
	}

	@Test
	void loadsTheTextsOfTheLanguageAndShowsTheKeyOfAMissingText() {
		BundleTranslationLoader.getInstance().apply(Language.GERMAN);

		assertEquals("Als Text kopieren", Translation.AboutDialog_copy_as_text.translation());
		assertEquals("Als BibTeX kopieren", Translation.AboutDialog_copy_as_bibtex.translation());
		assertEquals("AboutDialog_about_solrirel", Translation.AboutDialog_about_solrirel.translation());
	}

	@Test
	void loadingAnotherLanguageDropsTheTextsOfTheFormerOne() {
		BundleTranslationLoader.getInstance().apply(Language.GERMAN);
		BundleTranslationLoader.getInstance().apply(Language.FRENCH);

		assertEquals("AboutDialog_copy_as_text", Translation.AboutDialog_copy_as_text.translation());
	}

	@Test
	void labelsOfTheAlgorithmsComeFromTheirOwnBundle() {
		Algorithm.init(Language.GERMAN);

		assertEquals("PLS-Algorithmus", Algorithm.PLS.getDisplayName());
		assertEquals("FIMIX", Algorithm.FIMIX.getDisplayName());
	}
}
