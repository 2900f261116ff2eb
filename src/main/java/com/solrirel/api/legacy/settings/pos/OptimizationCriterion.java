/*
 * Deprecated options for PosAlgorithmSettings.optimizationCriterion, whose default is
 * SUM_OF_ALL_R_SQUARES.
 */
package com.solrirel.api.legacy.settings.pos;

import com.solrirel.Settings;

@Deprecated
public enum OptimizationCriterion implements Settings {
	SUM_OF_ALL_R_SQUARES,
	SUM_OF_R_SQUARES,
	SUM_OF_ALL_WEIGHTED_R_SQUARES,
	SUM_OF_WEIGHTED_R_SQUARES
	
}
