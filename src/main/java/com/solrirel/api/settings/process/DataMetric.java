/*
 * Lists the three ways data can be scaled, each with a translated label that toString also
 * returns, so the constant prints as its localized label.
 */
package com.solrirel.api.settings.process;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

public enum DataMetric implements Settings {
    UNSTANDARDIZED, MEANCENTERED, STANDARDIZED;

    public String getLabel() {
        switch (this) {
            case UNSTANDARDIZED:
                return Translation.ConfigurationDialog_unstandardized.translation();
            case MEANCENTERED:
                return Translation.ConfigurationDialog_mean_centered.translation();
            case STANDARDIZED:
                return Translation.ConfigurationDialog_standardized.translation();
        }
        // The switch covers every constant, but a switch statement does not prove that to the
        // compiler, so this fallback return is needed to compile.
        return "";
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
