/*
 * Path weighting choices read by AlgorithmSettings' pathWeighting attribute.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum PathWeightingScheme implements Settings {
	
	NONE,
	RELATIVE,
	ABSOLUTE
}
