/*
 * Comparison operators for factor terms, each flagged as interval or single-value and shown
 * through a translated label; migrateFrom maps legacy operators by constant name.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.LegacyComparisonOperator;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum ComparisonOperator implements Settings {
    EQUALS(false), GREATER_THAN(false), LOWER_THAN(false), BETWEEN(true), NOT_BETWEEN(true),
    NOT_EQUAL(false);

    /**
     * True only for BETWEEN and NOT_BETWEEN, the two operators that take a range rather than a
     * single value.
     */
    private final boolean interval;

    private ComparisonOperator(boolean interval) {
        this.interval = interval;
    }

    public String getDescription() {
        return getLabel().translation();
    }

    public boolean isInterval() {
        return interval;
    }

    /**
     * Every constant has a case, so none of them reaches the null default; getDescription and
     * toString both translate this label.
     */
    public LocalizedMessage getLabel() {
        switch (this) {
            case EQUALS:
                return Translation.DataFileEditor_equals;
            case GREATER_THAN:
                return Translation.DataFileEditor_is_greater_than;
            case LOWER_THAN:
                return Translation.DataFileEditor_is_lower_than;
            case BETWEEN:
                return Translation.DataFileEditor_is_between;
            case NOT_BETWEEN:
                return Translation.DataFileEditor_is_not_between;
            case NOT_EQUAL:
                return Translation.DataFileEditor_is_not_equal_to;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }

    /**
     * Matches by name through valueOf, so a legacy constant with no same-named operator throws
     * IllegalArgumentException, while a null input yields null.
     */
    public static ComparisonOperator migrateFrom(LegacyComparisonOperator operator) {
        if (operator != null) {
            return valueOf(operator.name());
        }
        return null;
    }

}
