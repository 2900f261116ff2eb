/*
 * Enumerates the scheme modes, one of them deprecated, and shows each one by its translated label.
 */
package com.solrirel.api.settings.pls;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum SchemeMode implements Settings {
    DEFAULT,
    @Deprecated
    LOHMOELLER,
    INDIVIDUAL;

    @Override
    public String toString() {
        return this.getLabel().translation();
    }

    /**
     * Each constant has a case, so the trailing null is not reached; a constant added without a
     * case would make toString throw a NullPointerException.
     */
    public LocalizedMessage getLabel() {
        switch (this) {
            case DEFAULT:
                return Translation.AlgorithmDialog_default;
            case LOHMOELLER:
                return Translation.AlgorithmDialog_lohmoeller_scheme;
            case INDIVIDUAL:
                return Translation.AlgorithmDialog_individual;
        }
        return null;

    }
}
