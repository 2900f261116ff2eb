/*
 * Quote styles, each pairing the sign written around values with the message key of its label;
 * migrateFrom maps a legacy style by constant name.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum QuoteStyle implements Settings {

    SINGLE_QUOTE("'", Translation.DataFileEditor_single_quotes),
    DOUBLE_QUOTE("\"", Translation.DataFileEditor_double_quotes),
    NONE("", Translation.DataFileEditor_none);

    final private String escapeSign;
    final private LocalizedMessage translationKey;

    private QuoteStyle(String escapeSign, LocalizedMessage translationKey) {
        this.escapeSign = escapeSign;
        this.translationKey = translationKey;
    }

    public String getEscapeSign() {
        return escapeSign;
    }

    public LocalizedMessage getTranslationKey() {
        return translationKey;
    }

    /**
     * valueOf throws IllegalArgumentException if the legacy constant's name has no match here; a
     * null input returns null.
     */
    public static QuoteStyle migrateFrom(com.solrirel.api.legacy.settings.QuoteStyle legacy) {
        if (legacy != null) {
            return valueOf(legacy.name());
        }
        return null;
    }
}
