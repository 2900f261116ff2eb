/*
 * Number formatting choices: separator convention and whether a leading zero is kept.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum NumberFormatStyle implements Settings {

	EN,				/* 1,000.00 */
	EN_NO_ZERO, 	/* 0.00 -> .00 */
	DE,				/* 1.000,00 */
	DE_NO_ZERO,		/* 0,00 -> ,00 */
	
}
