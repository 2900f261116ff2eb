/*
 * Lists the two ways the first split of cases into groups can be chosen, and maps each constant to
 * a localized label that toString translates for display.
 */
package com.solrirel.api.settings.pos;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum InitialSeparation implements Settings {

    RANDOM_CUT,
    FIMIX;

    public LocalizedMessage getLabel() {
        switch (this) {
            case RANDOM_CUT:
                return Translation.AlgorithmDialog_random_assignment;
            case FIMIX:
                return Translation.AlgorithmDialog_fimix_segmentation;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

}
