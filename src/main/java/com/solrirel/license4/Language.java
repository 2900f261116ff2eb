package com.solrirel.license4;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.solrirel.licensing9.Translation;

/**
 * The languages the program's texts can be shown in. The locale picks the resource bundles the
 * texts are loaded from; a language without a bundle of its own falls back to the base texts.
 */
public enum Language {

	ARABIC("ar", Translation.main_menu_language_arabic),
	BENGALI("bn", Translation.main_menu_language_bengali),
	CHINESE_SIMPLIFIED("zh-CN", Translation.main_menu_language_chinese_simplified),
	CHINESE_TRADITIONAL("zh-TW", Translation.main_menu_language_chinese_traditional),
	CROATIAN("hr", Translation.main_menu_language_croatian),
	CZECH("cs", Translation.main_menu_language_czech),
	ENGLISH("en", Translation.main_menu_language_english),
	FRENCH("fr", Translation.main_menu_language_french),
	GERMAN("de", Translation.main_menu_language_german),
	HEBREW("he", Translation.main_menu_language_hebrew),
	HINDI("hi", Translation.main_menu_language_hindi),
	INDONESIAN("id", Translation.main_menu_language_indonesian),
	ITALIAN("it", Translation.main_menu_language_italian),
	JAPANESE("ja", Translation.main_menu_language_japanese),
	KOREAN("ko", Translation.main_menu_language_korean),
	KURDISH("ku", Translation.main_menu_language_kurdish),
	MALAY("ms", Translation.main_menu_language_malay),
	NORWEGIAN("no", Translation.main_menu_language_norwegian),
	PERSIAN("fa", Translation.main_menu_language_persian),
	POLISH("pl", Translation.main_menu_language_polish),
	PORTUGUESE("pt", Translation.main_menu_language_portuguese),
	PORTUGUESE_BRAZILIAN("pt-BR", Translation.main_menu_language_portuguese_brazilian),
	ROMANIAN("ro", Translation.main_menu_language_romanian),
	RUSSIAN("ru", Translation.main_menu_language_russian),
	SPANISH("es", Translation.main_menu_language_spanish),
	SWEDISH("sv", Translation.main_menu_language_swedish),
	THAI("th", Translation.main_menu_language_thai),
	TURKISH("tr", Translation.main_menu_language_turkish),
	URDU_INDIA("ur-IN", Translation.main_menu_language_urdu_india),
	URDU_PAKISTAN("ur-PK", Translation.main_menu_language_urdu_pakistan),
	VIETNAMESE("vi", Translation.main_menu_language_vietnamese);

	private final Locale locale;
	private final Translation description;

	Language(String languageTag, Translation description) {
		this.locale = Locale.forLanguageTag(languageTag);
		this.description = description;
	}

	public Locale getLocale() {
		return locale;
	}

	/** The name of the language in the loaded texts. */
	public String getDescription() {
		return description.translation();
	}

	/** The languages offered for choice, in the order of their constants. */
	public static List<Language> getVisibleLanguages() {
		return Arrays.asList(values());
	}

	/**
	 * Reads a stored language: a constant name (any case) or a language tag such as "de" or
	 * "pt-BR".
	 *
	 * @throws IllegalArgumentException if the text names no language
	 */
	public static Language parse(String value) {
		String text = value.trim();
		for (Language language : values()) {
			if (language.name().equalsIgnoreCase(text) || language.locale.toLanguageTag().equalsIgnoreCase(text.replace('_', '-'))) {
				return language;
			}
		}
		throw new IllegalArgumentException("Unknown language: " + value);
	}
}
