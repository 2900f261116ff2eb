/*
 * Quote character choices, including none, selected by enum constant name.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum QuoteStyle implements Settings {
	
	SINGLE_QUOTE,
	DOUBLE_QUOTE,
	NONE

}
