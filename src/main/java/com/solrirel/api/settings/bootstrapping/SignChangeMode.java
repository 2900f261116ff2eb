/*
 * Lists the three sign change modes, from no changes through construct-level to individual
 * changes, and maps each to a localized label.
 */
package com.solrirel.api.settings.bootstrapping;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum SignChangeMode implements Settings {
    NO_CHANGES,
    CONSTRUCT_LEVEL_CHANGES,
    INDIVIDUAL_SIGN_CHANGES,
    ;

    /**
     * Returns the translated label rather than the constant name, so anything that prints a mode
     * shows user-facing text.
     */
    @Override
    public String toString() {
        return getLabel().translation();
    }

    public LocalizedMessage getLabel() {
        return switch (this) {
            case NO_CHANGES -> Translation.AlgorithmDialog_no_sign_changes;
            case CONSTRUCT_LEVEL_CHANGES -> Translation.AlgorithmDialog_construct_level_changes;
            case INDIVIDUAL_SIGN_CHANGES -> Translation.AlgorithmDialog_individual_changes;
        };
    }
}
