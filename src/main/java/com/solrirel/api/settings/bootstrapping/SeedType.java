/*
 * Lists the two seed types for bootstrapping, each flagging whether its seed is random and mapping
 * to a localized label that toString returns for display.
 */
package com.solrirel.api.settings.bootstrapping;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * This enum contains all available seed types
 */
public enum SeedType implements Settings {
    RANDOM(true),
    FIXED(false),
    ;

    private final boolean isRandom;

    SeedType(boolean isRandom) {
        this.isRandom = isRandom;
    }

    /**
     * True only for RANDOM; FIXED passes false to the constructor.
     */
    public boolean isRandom() {
        return isRandom;
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

    public LocalizedMessage getLabel() {
        return switch (this) {
            case RANDOM -> Translation.BootstrappingAlgorithm_random_seed;
            case FIXED -> Translation.BootstrappingAlgorithm_fixed_seed;
        };
    }
}
