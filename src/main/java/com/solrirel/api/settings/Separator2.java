/*
 * Pairs each delimiter text with the label key shown for it; AppSettings.migrateFrom finds a
 * constant by comparing old separator text with getSeparator, so the texts must stay distinct.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The delimiter between the cells of a line in a data file. The separator text is used as a
 * regular expression by the readers, so each constant holds a literal that means itself there.
 */
public enum Separator2 implements Settings {

	COMMA(",", Translation.DataFileEditor_comma),
	SEMICOLON(";", Translation.DataFileEditor_semicolon),
	/**
	 * The escape gives the tab character itself, so this constant matches only an actual tab in
	 * old settings, not the two characters backslash and t.
	 */
	TAB("\t", Translation.DataFileEditor_tabulator),
	SPACE(" ", Translation.DataFileEditor_space);

	private final String separator;
	private final LocalizedMessage translationKey;

	Separator2(String separator, LocalizedMessage translationKey) {
		this.separator = separator;
		this.translationKey = translationKey;
	}

	public String getSeparator() {
		return separator;
	}

	public LocalizedMessage getTranslationKey() {
		return translationKey;
	}
}
