/*
 * Lists the bootstrap confidence-interval methods a setting can hold and maps each one through
 * getLabel to a localized message; toString returns that message's translation.
 */
package com.solrirel.api.settings.bootstrapping;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;

public enum ConfidenceIntervalMethod implements Settings {

    PERCENTILE_BC,
    STUDENT_T,
    PERCENTILE_BCA;

    public LocalizedMessage getLabel() {
        switch (this) {
            case PERCENTILE_BC:
                return com.solrirel.licensing9.Translation.AlgorithmDialog_percentile_bootstrap;
            case STUDENT_T:
          return com.solrirel.licensing9.Translation.AlgorithmDialog_studentized_bootstrap;
            case PERCENTILE_BCA:
                 return com.solrirel.licensing9.Translation.AlgorithmDialog_bias_corrected_and_accelerated_bca_bootstrap;
            default:
                return null;
        }
    }

    @Override
    public String toString()
    {
        // This calls translation on the label without a null check, which works because every
        // declared constant has its own case in getLabel.
        return getLabel().translation();
    }
}
