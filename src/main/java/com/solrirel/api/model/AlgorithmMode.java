/*
 * Enumerates algorithm modes, each carrying a short display value and mapping to a localized
 * description through getTranslationKey, which getDescription then renders as text.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum AlgorithmMode implements Settings {
	/**
	 * AUTOMATIC is the only mode whose display value is null.
	 */
	AUTOMATIC(null),
	MODE_A("A"),
	MODE_B("B"),
	SUMSCORES("S"),
	PREDEFINED("P");

	/**
	 * Matches the constant's exact, case-sensitive name, so "MODE_A" finds MODE_A while "A" or
	 * null yields null.
	 */
	public static AlgorithmMode find(String name) {
		for (final AlgorithmMode mode : values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return null;
	}

	private final String displayValue;

	AlgorithmMode(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getDescription() {
		final LocalizedMessage tr = getTranslationKey();
		return tr != null ? tr.translation() : "";
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public LocalizedMessage getTranslationKey() {
		switch (this) {
			case AUTOMATIC:
				return Translation.AlgorithmDialog_automatic;
			case MODE_A:
				return Translation.AlgorithmDialog_mode_a;
			case MODE_B:
				return Translation.AlgorithmDialog_mode_b;
			case SUMSCORES:
				return Translation.AlgorithmDialog_equal_weights;
			case PREDEFINED:
				return Translation.AlgorithmDialog_pre_defined;
			default:
				return null;
		}
	}

}
