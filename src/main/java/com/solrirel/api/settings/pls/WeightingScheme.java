/*
 * Enumerates weighting schemes with translated labels and lists the subset offered as supported.
 */
package com.solrirel.api.settings.pls;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum WeightingScheme implements Settings {
    @Deprecated
    CENTROID,
    FACTOR,
    PATH,
    PCA;

    /**
     * As in the other mode enums, the null return is reached only by a constant that has no case
     * here.
     */
    public LocalizedMessage getLabel() {
        switch (this) {
            case CENTROID:
                return Translation.AlgorithmDialog_centroid;
            case FACTOR:
                return Translation.AlgorithmDialog_factor;
            case PATH:
                return Translation.AlgorithmDialog_path;
            case PCA:
                return Translation.AlgorithmDialog_pca;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.getLabel().translation();
    }

    /**
     * Leaves out the deprecated CENTROID; a new array is built on each call, so a caller can
     * change it without affecting others.
     */
    public static WeightingScheme[] supportedSchemes() {
        return new WeightingScheme[]{FACTOR, PATH, PCA};
    }
}
