/*
 * Deprecated options for PosAlgorithmSettings.initialSeparation, which defaults to RANDOM_CUT.
 */
package com.solrirel.api.legacy.settings.pos;

import com.solrirel.Settings;

@Deprecated
public enum InitialSeparation implements Settings {
	RANDOM_CUT,
	FIMIX;
}
