package com.solrirel.api.report;

import com.solrirel.Settings;

/**
 * Axis types
 */
public enum AxisType implements Settings {
	/**
	 * Category axis
	 */
	CATEGORY_AXIS,

	/**
	 * Number axis
	 */
	NUMBER_AXIS;
}
