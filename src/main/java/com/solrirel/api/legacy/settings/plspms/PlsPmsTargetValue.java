/*
 * Deprecated set of values for PlsPmsAlgorithmSettings.targetValue.
 */
package com.solrirel.api.legacy.settings.plspms;

import com.solrirel.Settings;

@Deprecated
public enum PlsPmsTargetValue implements Settings {
	QRI,
	QRA,
	QRAQRI
}
