/*
 * Choices for handling missing data, stored in XML by constant name.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum MissingDataHandling implements Settings {

	NONE,
	MEAN_REPLACEMENT,
	CASEWISE_DELETION,
	PAIRWISE_DELETION,
	NEAREST_NEIGHBOR,
	EM
	
}
