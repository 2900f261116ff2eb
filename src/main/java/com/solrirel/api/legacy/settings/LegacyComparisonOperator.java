package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

/**
 * The comparison of a group term in the old settings XML. Stored by constant name, so the names
 * match those of the current ComparisonOperator.
 */
@Deprecated
public enum LegacyComparisonOperator implements Settings {
	EQUALS, GREATER_THAN, LOWER_THAN, BETWEEN, NOT_BETWEEN, NOT_EQUAL
}
