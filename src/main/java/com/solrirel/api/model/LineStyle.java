/*
 * Maps three line styles to stored integer constants, icons and translation keys; fromSwtConstant
 * reverses the integer mapping.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum LineStyle implements Settings {
	SOLID(1), DASHED(2), DOT(3);

	/**
	 * A linear search over values; any integer not stored by a constant, such as 7, falls back to
	 * SOLID rather than null.
	 */
	public static LineStyle fromSwtConstant(int swtConstant) {
		for (final LineStyle ls : values()) {
			if (ls.getSwtConstant() == swtConstant) {
				return ls;
			}
		}
		return SOLID;
	}

	private final int swtConstant;

	LineStyle(final int swtConstant) {
		this.swtConstant = swtConstant;
	}

	public int getSwtConstant() {
		return swtConstant;
	}

	public Icon getIcon() {
		switch (this) {
			case SOLID:
				return Icon.LINE_SOLID;
			case DASHED:
				return Icon.LINE_DASHED;
			case DOT:
				return Icon.LINE_DOT;
			default:
				// Throws only if a constant is added without a matching case.
				throw new IllegalArgumentException();
		}
	}

	public LocalizedMessage getTranslationKey() {
		switch (this) {
			case SOLID:
				return Translation.LineStyle_solid;
			case DASHED:
				return Translation.LineStyle_dashed;
			case DOT:
				return Translation.LineStyle_dotted;
			default:
				throw new IllegalArgumentException();
		}
	}

}
