/*
 * Lists the three ways a connection can be routed and maps each to an icon and a localized label
 * key. The default branches throw only for a constant that has no matching case.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum RoutingStyle implements Settings {
	
	STRAIGHT,
	CURVED,
	CURVED_INVERTED;

	public Icon getIcon() {
		switch (this) {
		case STRAIGHT:
			return Icon.STRAIGHT;
		case CURVED:
			return Icon.CURVED;
		case CURVED_INVERTED:
			return Icon.CURVED_INVERTED;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	public LocalizedMessage getTranslationKey() {
		switch (this) {
		case STRAIGHT:
			return Translation.RoutingStyle_straight;
		case CURVED:
			return Translation.RoutingStyle_curved;
		case CURVED_INVERTED:
			// CURVED_INVERTED reuses the CURVED label key, so both variants show the same text.
			return Translation.RoutingStyle_curved;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * True for both CURVED and CURVED_INVERTED.
	 */
	public boolean isCurved() {
		return this != STRAIGHT;
	}

}
