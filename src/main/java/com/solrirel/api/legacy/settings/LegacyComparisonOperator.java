/*
 * Six constants with no data of their own; name() and valueOf() map them to and from text.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

/**
 * The operator of a group term as stored in the old XML settings files.
 */
@Deprecated
public enum LegacyComparisonOperator implements Settings {
	EQUALS, GREATER_THAN, LOWER_THAN, BETWEEN, NOT_BETWEEN, NOT_EQUAL
}
