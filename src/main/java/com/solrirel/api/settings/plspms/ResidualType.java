/*
 * Lists the three residual sums the plspms algorithm can target: inner, outer, or both together.
 * Each constant maps to a localized label, and getDescription and toString both return that
 * label's translation.
 */
package com.solrirel.api.settings.plspms;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

public enum ResidualType implements Settings {
    QRI,
    QRA,
    QRAQRI;

    public String getDescription() {
        return getLabel().translation();
    }

    public LocalizedMessage getLabel() {
        // Each constant maps to its own translation entry, for example QRAQRI to the combined
        // inner and outer residuals label.
        switch (this) {
            case QRI:
                return Translation.AlgorithmDialog_sum_of_squared_inner_residuals;
            case QRA:
                return Translation.AlgorithmDialog_sum_of_squared_outer_residuals;
            case QRAQRI:
                return Translation.AlgorithmDialog_sum_of_squared_inner_and_outer_residuals;
            default:
                return null;
        }
    }

    /**
     * The result is translated text, not the constant name, so code that needs the identifier must
     * use name().
     */
    @Override
    public String toString() {
        return getLabel().translation();
    }
}
