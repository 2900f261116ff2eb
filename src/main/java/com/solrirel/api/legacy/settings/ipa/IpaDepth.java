package com.solrirel.api.legacy.settings.ipa;

import com.solrirel.Settings;

/**
 * Simple XML writes the constant name as the depth text, so renaming a constant breaks stored
 * settings.
 */
@Deprecated
public enum IpaDepth implements Settings {
    /**
     * Performance (estimates of total effects) of LVs explaining the
     * endogenous LV in focus (by the selected structural model
     * relationship)
     */
    ALLEXOGENOUS_LV,

    /**
     * Performance (estimates of total effects) of LVs explaining all
     * endogenous LVs by the selected structural model relationship
     */
    DIRECT_EXOGENOUS_LVS,
}
