/*
 * Lists the two bootstrapping complexity levels and maps each to a localized label; toString
 * returns that translated label, so anything that prints a constant shows user-facing text rather
 * than the constant name.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum BootstrappingMethod implements Settings {
    BASIC_BOOTSTRAPPING,
    COMPLETE_BOOTSTRAPPING,
    ;

    @Override
    public String toString() {
        return getLabel().translation();
    }

    public LocalizedMessage getLabel() {
        return switch (this) {
            case BASIC_BOOTSTRAPPING ->
                    Translation.BootstrappingAlgorithm_most_important_faster;
            case COMPLETE_BOOTSTRAPPING ->
                    Translation.BootstrappingAlgorithm_complete_slower;
        };
    }
}
