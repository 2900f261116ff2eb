/*
 * Enumerates standardization modes, each with a flag read through the Lombok getter isStandardized
 * and a translated label that toString returns.
 */
package com.solrirel.api.settings.pls;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum StandardizationMode implements Settings {
    STANDARDIZED(true),
    UNSTANDARDIZED(false),
    /**
     * Mean-centering still counts as not standardized, so the flag alone does not tell it apart
     * from UNSTANDARDIZED.
     */
    MEANCENTERED(false);

    private boolean standardized;

    /**
     * The default branch is not reached by the three constants; a new constant without a case
     * would return null and break toString.
     */
    public LocalizedMessage getLabel() {
        switch (this) {
            case STANDARDIZED:
                return Translation.AlgorithmDialog_standardized;
            case UNSTANDARDIZED:
                return Translation.AlgorithmDialog_unstandardized;
            case MEANCENTERED:
                return Translation.AlgorithmDialog_mean_centered;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return this.getLabel().translation();
    }
}
