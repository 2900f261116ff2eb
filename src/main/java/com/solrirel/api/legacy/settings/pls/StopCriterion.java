/*
 * Stop criterion levels numbered 1 to 9; getByValue maps a stored int to its constant, which
 * migrate uses for legacy settings.
 */
package com.solrirel.api.legacy.settings.pls;

import java.util.Arrays;

import com.solrirel.Settings;

public enum StopCriterion implements Settings {
    TEN_HIGH_MINUS_1(1),
    TEN_HIGH_MINUS_2(2),
    TEN_HIGH_MINUS_3(3),
    TEN_HIGH_MINUS_4(4),
    TEN_HIGH_MINUS_5(5),
    TEN_HIGH_MINUS_6(6),
    TEN_HIGH_MINUS_7(7),
    TEN_HIGH_MINUS_8(8),
    TEN_HIGH_MINUS_9(9);

    StopCriterion(int value) {
        this.value = value;
    }

    private final int value;

    public int getValue() {
        return value;
    }

    /**
     * Scans the nine constants in order; a value outside 1 to 9 yields TEN_HIGH_MINUS_7 instead of
     * null or an exception.
     */
    public static StopCriterion getByValue(int value) {
        return Arrays
                .stream(StopCriterion.values())
                .filter(it -> it.getValue() == value)
                .findFirst()
                .orElse(TEN_HIGH_MINUS_7);
    }
}
