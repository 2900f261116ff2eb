/*
 * Enumerates one-tailed and two-tailed tests, each paired with a fixed number and a localized
 * label. toString returns the translated label, so text built from a constant is shown in the
 * user's language.
 */
package com.solrirel.api.settings.ctapls;

import static com.solrirel.licensing9.Translation.AlgorithmDialog_one_tailed;
import static com.solrirel.licensing9.Translation.AlgorithmDialog_two_tailed;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;

public enum TailType implements Settings {
    /**
     * For One-Tailed tests
     */
    ONE_TAILED(2),

    /**
     * For Two-Tailed Tests
     */
    TWO_TAILED(1);

    private final int number;

    TailType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public LocalizedMessage getLabel() {
        switch (this) {
            case ONE_TAILED:
                return AlgorithmDialog_one_tailed;
            case TWO_TAILED:
                return AlgorithmDialog_two_tailed;
        }
        // Reached only by a constant that has no case above; both current constants return
        // earlier.
        return null;
    }

    @Override
    public String toString() {
        return this.getLabel().translation();
    }

}
