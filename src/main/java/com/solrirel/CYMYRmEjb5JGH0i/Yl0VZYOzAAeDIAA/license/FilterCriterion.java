/*
 * Holds one filter condition (a field name, a comparison operator and up to two text or numeric
 * operands), checks that the operands the operator needs are present, and renders it as a short
 * label. isOk is the completeness check; toDisplayString does none of its own, so callers should
 * check first.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.integrity3.NumberFormats;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor 
@Getter 
public class FilterCriterion {
        private String name;
        private ComparisonOperator operator;
        private String textValue;
        private String textValue2;
        /**
         * numValue takes precedence over textValue when rendering, while isOk requires numbers for
         * the range and ordering operators but text for EQUALS and NOT_EQUAL.
         */
        private Double numValue;
        private Double numValue2;

        /**
         * Returns false for a null name or operator, and for any operator without a case here,
         * which falls through to the final return.
         */
        public boolean isOk() {
            if (operator == null || name == null)
                return false;

            switch (operator)
            {
                case BETWEEN:
                case NOT_BETWEEN:
                    return numValue != null && numValue2 != null;
                case LOWER_THAN:
                case GREATER_THAN:
                    return numValue != null;
                case EQUALS:
                case NOT_EQUAL:
                    return textValue != null;
            }
            return false;
        }

        public String toDisplayString() {
            // A null operator makes this switch throw NullPointerException; an operator without a
            // case reaches default and throws IllegalArgumentException. Example: BETWEEN with 1.0
            // and 2.0 gives 1-2, and NOT_BETWEEN with the same values gives not 1-2.
            switch (operator)
            {
                case BETWEEN:
                    return String.format("%s-%s", getFirstValueText(), getSecondValueText());
                case NOT_BETWEEN:
                    return String.format("not %s-%s", getFirstValueText(), getSecondValueText());
                case LOWER_THAN:
                    return String.format("< %s", getFirstValueText());
                case GREATER_THAN:
                    return String.format("> %s", getFirstValueText());
                case EQUALS:
                    return getFirstValueText();
                case NOT_EQUAL:
                    return String.format("not %s", getFirstValueText());
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String getFirstValueText() {
            if (numValue != null) {
                // Whole numbers print without a fraction, so 5.0 yields 5; other values go through
                // NumberFormats.format.
                if (NumberFormats.isWholeNumber(numValue)) {
                    return "" + numValue.intValue();
                } else {
                    return NumberFormats.format(numValue);
                }
            }
            return textValue;
        }

        /**
         * Mirrors getFirstValueText for the second operand and falls back to textValue2 when
         * numValue2 is null.
         */
        public String getSecondValueText() {
            if (numValue2 != null) {
                if (NumberFormats.isWholeNumber(numValue2)) {
                    return "" + numValue2.intValue();
                } else {
                    return NumberFormats.format(numValue2);
                }
            }
            return textValue2;
        }
    }
