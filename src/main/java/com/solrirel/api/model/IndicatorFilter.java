/*
 * Enumerates which indicators a list shows, each paired with its localized label key; findByName
 * turns a stored name back into a constant.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum IndicatorFilter implements Settings {

    SHOW_ALL(Translation.indicators_all),
    SHOW_USED(Translation.indicators_used),
    SHOW_UNUSED(Translation.indicators_unused);

    /**
     * Exact, case-sensitive match on the constant name; null, unknown or differently cased text
     * such as "show_used" falls back to SHOW_ALL.
     */
    public static IndicatorFilter findByName(String forName) {
        for (IndicatorFilter val : IndicatorFilter.values()) {
            if (val.name().equals(forName)) {
                return val;
            }
        }
        return SHOW_ALL;
    }
    @Getter
    private final LocalizedMessage translationKey;
    
}
