/*
 * Enumerates the off, relative-value and absolute-value navigation modes, each mapped to a
 * translated label that serves as both its description and its toString.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum ResultNavigationMode implements Settings {
	NONE, RELATIVE, ABSOLUTE;

	public String getDescription() {
		return getLabel().translation();
	}

	public LocalizedMessage getLabel() {
		switch (this) {
		case NONE:
			return Translation.ResultNavigationView_off;
		case RELATIVE:
			return Translation.ResultNavigationView_use_relative_values;
		case ABSOLUTE:
			return Translation.ResultNavigationView_use_absolute_values;
		}
		// Not reached for the three constants, all of which the switch covers.
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
