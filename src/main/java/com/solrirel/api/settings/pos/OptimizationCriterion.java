/*
 * Enumerates the criteria a segmentation run can optimize. Each constant carries a localized label
 * and a flag that says whether the criterion needs a target construct. toString renders the
 * translated label, so the constants can be shown directly as text.
 */
package com.solrirel.api.settings.pos;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum OptimizationCriterion implements Settings {

    SUM_OF_ALL_R_SQUARES(false),
    SUM_OF_R_SQUARES(true),
    SUM_OF_ALL_WEIGHTED_R_SQUARES(false),
    SUM_OF_WEIGHTED_R_SQUARES(true);

    /**
     * Set true only for SUM_OF_R_SQUARES and SUM_OF_WEIGHTED_R_SQUARES, whose labels name a single
     * target construct; the two ALL variants leave it false.
     */
    private final boolean targetConstructRequired;

    OptimizationCriterion(final boolean targetConstructRequired) {
        this.targetConstructRequired = targetConstructRequired;
    }

    public boolean isTargetConstructRequired() {
        return targetConstructRequired;
    }

    public LocalizedMessage getLabel() {
        switch (this) {
            case SUM_OF_ALL_R_SQUARES:
                return Translation.AlgorithmDialog_sum_of_all_construct_r_squares;
            case SUM_OF_R_SQUARES:
                return Translation.AlgorithmDialog_sum_of_target_construct_r_square;
            case SUM_OF_ALL_WEIGHTED_R_SQUARES:
                return Translation.AlgorithmDialog_sum_of_all_construct_weighted_r_squares;
            case SUM_OF_WEIGHTED_R_SQUARES:
                return Translation.AlgorithmDialog_sum_of_target_construct_weighted_r_square;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

}
