/*
 * Lists the interface languages, each with a visibility weight, a locale, a code, a fallback tag,
 * a completeness flag and a translated name key. fromLocale and fromCode scan values() in
 * declaration order and default to ENGLISH. getFallbackLocale turns the fallback tag into a
 * Locale. getVisibleLanguages filters by weight and sorts with plain String comparison, which is
 * not locale-aware. That sort is stable, so equal descriptions keep their declaration order. No
 * method here changes a constant's values after construction.
 */
package com.solrirel.license4;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Languages offered for the interface, in declaration order. The first number is a weight that
 * decides visibility in getVisibleLanguages. The last code is the fallback language tag. The flag
 * is true only for GERMAN, ENGLISH and SPANISH.
 */
public enum Language {
    /**
     * Declaration order is the order values() returns, which decides the first match in fromLocale
     * and fromCode. The visible list is re-sorted, so this order does not show there.
     */
    BULGARIAN(100, Locale.forLanguageTag("bg-BG"), "bg", "en", false, Translation.main_menu_language_bulgarian),
    DANISH(100, Locale.forLanguageTag("da-DK"), "da", "en", false, Translation.main_menu_language_danish),
    DUTCH(100, Locale.forLanguageTag("nl-NL"), "nl", "en", false, Translation.main_menu_language_dutch),
    ESTONIAN(100, Locale.forLanguageTag("et-EE"), "et", "en", false, Translation.main_menu_language_estonian),
    FINNISH(100, Locale.forLanguageTag("fi-FI"), "fi", "en", false, Translation.main_menu_language_finnish),
    GREEK(100, Locale.forLanguageTag("el-GR"), "el", "en", false, Translation.main_menu_language_greek),
    HUNGARIAN(100, Locale.forLanguageTag("hu-HU"), "hu", "en", false, Translation.main_menu_language_hungarian),
    LITHUANIAN(100, Locale.forLanguageTag("lt-LT"), "lt", "en", false, Translation.main_menu_language_lithuanian),
    SLOVAK(100, Locale.forLanguageTag("sk-SK"), "sk", "en", false, Translation.main_menu_language_slovak),
    SLOVENIAN(100, Locale.forLanguageTag("sl-SI"), "sl", "en", false, Translation.main_menu_language_slovenian),
    UKRAINIAN(100, Locale.forLanguageTag("uk-UA"), "uk", "en", false, Translation.main_menu_language_ukrainian),
    ARABIC(100, Locale.forLanguageTag("ar-SA"), "ar", "en", false, Translation.main_menu_language_arabic),
    BENGALI(1, Locale.forLanguageTag("bn-BD"), "bn", "en", false, Translation.main_menu_language_bengali),
    CZECH(100, Locale.forLanguageTag("cs-CZ"), "cs", "en", false, Translation.main_menu_language_czech),
    /**
     * The code keeps the region (de-DE) while the fallback keeps only the language. So
     * getDescription ends in "(de-DE)", and getFallbackLocale yields a language-only locale.
     */
    GERMAN(100, Locale.forLanguageTag("de-DE"), "de-DE", "de", true, Translation.main_menu_language_german),
    /**
     * Both lookups return this entry when nothing matches, so it is the default language.
     */
    ENGLISH(100, Locale.forLanguageTag("en-EN"), "en-EN", "en", true, Translation.main_menu_language_english),
    SPANISH(100, Locale.forLanguageTag("es-ES"), "es-ES", "es", true, Translation.main_menu_language_spanish),
    PERSIAN(100, Locale.forLanguageTag("fa-IR"), "fa", "en", false, Translation.main_menu_language_persian),
    /**
     * Unlike most entries, the fallback is the entry's own language rather than en. The same holds
     * for ITALIAN, JAPANESE, KOREAN, PORTUGUESE_BRAZILIAN and the two Chinese entries.
     */
    FRENCH(100, Locale.forLanguageTag("fr-FR"), "fr", "fr", false, Translation.main_menu_language_french),
    HEBREW(6, Locale.forLanguageTag("iw-IL"), "he", "en", false, Translation.main_menu_language_hebrew),
    HINDI(7, Locale.forLanguageTag("hi-IN"), "hi", "en", false, Translation.main_menu_language_hindi),
    CROATIAN(0, Locale.forLanguageTag("hr-HR"), "hr", "en", false, Translation.main_menu_language_croatian),
    INDONESIAN(100, Locale.forLanguageTag("id-ID"), "id", "en", false, Translation.main_menu_language_indonesian),
    ITALIAN(100, Locale.forLanguageTag("it-IT"), "it", "it", false, Translation.main_menu_language_italian),
    JAPANESE(100, Locale.forLanguageTag("ja-JP"), "ja", "ja", false, Translation.main_menu_language_japanese),
    KOREAN(100, Locale.forLanguageTag("ko-KR"), "ko", "ko", false, Translation.main_menu_language_korean),
    KURDISH(0, Locale.forLanguageTag("ku-TR"), "ku", "en", false, Translation.main_menu_language_kurdish),
    /**
     * 74 is above the cut-off of 50, so MALAY is listed, as are URDU_PAKISTAN at 70 and VIETNAMESE
     * at 77.
     */
    MALAY(74, Locale.forLanguageTag("ms-MY"), "ms", "en", false, Translation.main_menu_language_malay),
    NORWEGIAN(100, Locale.forLanguageTag("no-NO"), "no", "en", false, Translation.main_menu_language_norwegian),
    POLISH(100, Locale.forLanguageTag("pl-PL"), "pl", "en", false, Translation.main_menu_language_polish),
    PORTUGUESE(100, Locale.forLanguageTag("pt-PT"), "pt-BT", "pt-BR", false, Translation.main_menu_language_portuguese),
    PORTUGUESE_BRAZILIAN(100, Locale.forLanguageTag("pt-BR"), "pt-BR", "pt-BR", false, Translation.main_menu_language_portuguese_brazilian),
    ROMANIAN(100, Locale.forLanguageTag("ro-RO"), "ro", "en", false, Translation.main_menu_language_romanian),
    RUSSIAN(100, Locale.forLanguageTag("ru-RU"), "ru", "en", false, Translation.main_menu_language_russian),
    SWEDISH(100, Locale.forLanguageTag("sv-SE"), "sv-SE", "sv", false, Translation.main_menu_language_swedish),
    THAI(2, Locale.forLanguageTag("th-TH"), "th", "en", false, Translation.main_menu_language_thai),
    TURKISH(100, Locale.forLanguageTag("tr-TR"), "tu", "en", false, Translation.main_menu_language_turkish),
    URDU_INDIA(0, Locale.forLanguageTag("ur-IN"), "ur-IN", "en", false, Translation.main_menu_language_urdu_india),
    /**
     * Shares its language with URDU_INDIA, but only this one of the two is listed, since 70 passes
     * the weight filter and 0 does not.
     */
    URDU_PAKISTAN(70, Locale.forLanguageTag("ur-PK"), "ur-PK", "en", false, Translation.main_menu_language_urdu_pakistan),
    VIETNAMESE(77, Locale.forLanguageTag("vi-VN"), "vi", "en", false, Translation.main_menu_language_vietnamese),
    CHINESE_SIMPLIFIED(100, Locale.forLanguageTag("zh-CN"), "zh-CN", "zh-CN", false, Translation.main_menu_language_chinese_simplified),
    CHINESE_TRADITIONAL(100, Locale.forLanguageTag("zh-TW"), "zh-TW", "zh-TW", false, Translation.main_menu_language_chinese_traditional),
;
    private final Locale locale;
    private final String code;
    private final String fallbackCode;
    private final boolean complete;
    /**
     * getDescription calls translation() on this each time, so the text shown is whatever
     * translation() returns at that moment.
     */
    private final LocalizedMessage translationKey;
    /**
     * Only compared against 50 in getVisibleLanguages. A weight of 50 or below keeps the entry
     * defined but hides it from the list.
     */
    private int weight;

    /**
     * Requires an exact Locale match, including country. For example, a plain "de" locale does not
     * equal "de-DE", so it gets ENGLISH. Unknown or null locales also get ENGLISH.
     */
    public static Language fromLocale(Locale locale) {
        // values() returns a new array on every call, so each lookup copies the constant list
        // before scanning it.
        for (Language language : values()) {
            if (language.getLocale().equals(locale)) {
                return language;
            }
        }
        return ENGLISH;
    }

    /**
     * Case-sensitive exact match on the code column, not the locale tag. A null or unknown code
     * yields ENGLISH, since String.equals(null) is false. If two entries ever share a code, the
     * one declared first wins.
     */
    public static Language fromCode(String code) {
        for (Language language : values()) {
            // getCode() is never null for these constants, so a null argument only reaches equals
            // and fails to match.
            if (language.getCode().equals(code)) {
                return language;
            }
        }
        return ENGLISH;
    }

    /**
     * Runs once per constant when the enum is initialised. The arguments come in the order weight,
     * locale, code, fallback code, completeness flag, name key.
     */
    Language(int weight, Locale locale, String code, String fallbackCode, boolean complete, LocalizedMessage translationKey) {
        this.weight = weight;
        this.locale = locale;
        this.code = code;
        this.fallbackCode = fallbackCode;
        this.complete = complete;
        this.translationKey = translationKey;
    }

    /**
     * Produces "<translated name> (<code>)", with the code in parentheses, e.g. "... (de-DE)". The
     * name is fetched on every call.
     */
    public String getDescription() {
        return String.format(
            "%s (%s)",
            translationKey.translation(),
            code
        );
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Builds a new Locale from the tag on each call. For example, JAPANESE falls back to "ja",
     * while most entries fall back to "en".
     */
    public Locale getFallbackLocale(){
        return Locale.forLanguageTag(fallbackCode);
    }

    public String getCode() {
        return code;
    }

    public LocalizedMessage getTranslationKey() {
        return translationKey;
    }

    public boolean isComplete() {
        return complete;
    }

    // Languages with a weight above 50, sorted by their description
    public static Language[] getVisibleLanguages() {
        // Strictly greater than 50, so with the current weights seven entries are hidden: BENGALI,
        // HEBREW, HINDI, CROATIAN, KURDISH, THAI and URDU_INDIA. The order follows getDescription
        // text at call time, and each call returns a fresh array.
        return Arrays.stream(values())
            .filter(language -> language.weight > 50)
            .sorted(Comparator.comparing(Language::getDescription))
            .toArray(Language[]::new);
    }
}
