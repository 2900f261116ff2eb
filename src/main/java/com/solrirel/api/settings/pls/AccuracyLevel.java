/*
 * Enumerates accuracy levels from 10⁻¹ to 10⁻⁹, each keyed by its exponent and shown through a
 * label in which three levels carry a translated qualifier.
 */
package com.solrirel.api.settings.pls;

import java.util.Arrays;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

public enum AccuracyLevel implements Settings {

    /**
     * The labels are concatenated once, when the enum constants are created, so they keep whatever
     * translation was returned at that time.
     */
    TEN_HIGH_MINUS_1(1, "10⁻¹ (" + Translation.common_inaccurate.translation() + ")"),
    TEN_HIGH_MINUS_2(2, "10⁻²"),
    TEN_HIGH_MINUS_3(3, "10⁻³"),
    TEN_HIGH_MINUS_4(4, "10⁻⁴"),
    TEN_HIGH_MINUS_5(5, "10⁻⁵ (" + Translation.common_accurate.translation() + ")"),
    TEN_HIGH_MINUS_6(6, "10⁻⁶"),
    TEN_HIGH_MINUS_7(7, "10⁻⁷"),
    TEN_HIGH_MINUS_8(8, "10⁻⁸"),
    TEN_HIGH_MINUS_9(9, "10⁻⁹ (" + Translation.common_very_accurate.translation() + ")");

    private final int value;
    private final String name;

    AccuracyLevel(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public int getValue() {
        return this.value;
    }

    public double getAccuracy() {
        // The exponent is negated to give the tolerance, for example value 5 gives 10^-5 =
        // 0.00001.
        return Math.pow(10.0, -this.value);
    }

    /**
     * Values outside 1 to 9, such as 0 or 10, match no level and fall back to TEN_HIGH_MINUS_7
     * instead of failing.
     */
    public static AccuracyLevel getByValue(final int value) {
        return Arrays.stream(AccuracyLevel.values())
                .filter(level -> level.getValue() == value)
                .findFirst()
                .orElse(TEN_HIGH_MINUS_7);
    }

}
