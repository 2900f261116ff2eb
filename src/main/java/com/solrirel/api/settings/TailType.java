/*
 * Test tail choices, each carrying a number and a translated label that also serves as its string
 * form.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum TailType implements Settings {

    /**
     * ONE_TAILED holds 2 and TWO_TAILED holds 1, read back through getNumber.
     */
    ONE_TAILED(2d), TWO_TAILED(1d);

    private final double number;

    TailType(final double number) {
        this.number = number;
    }

    public double getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

    /**
     * Both constants have a case, so neither reaches the null default.
     */
    public LocalizedMessage getLabel() {
        switch (this) {
            case ONE_TAILED:
                return Translation.AlgorithmDialog_one_tailed;
            case TWO_TAILED:
                return Translation.AlgorithmDialog_two_tailed;
            default:
                return null;
        }
    }
}
