/*
 * Weighting schemes with localized labels; toString returns the translated label, so a displayed
 * constant shows its translation rather than its enum name.
 */
package com.solrirel.api.legacy.settings.pls;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum WeightingScheme implements Settings {
    CENTROID, FACTOR, PATH;

    public LocalizedMessage getLabel() {
        // Each new constant needs a case here, because toString translates whatever this method
        // returns.
        switch (this) {
        case CENTROID:
            return Translation.AlgorithmDialog_centroid;
        case FACTOR:
            return Translation.AlgorithmDialog_factor;
        case PATH:
            return Translation.AlgorithmDialog_path;
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }
}
