/*
 * Two colour schemes for the path model editor, each with the label key and icon its toolbar entry
 * uses; findByName maps stored text back to a constant.
 */
package com.solrirel.api.model;

import com.solrirel.licensing.icons.Icon;
import lombok.AllArgsConstructor;
import lombok.Getter;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

@Getter
@AllArgsConstructor
public enum PathColorScheme implements Settings {
	DEFAULT(Translation.PathModelEditorToolbar_apply_default_colors, Icon.DEFAULT_COLORS ),
	BLACK_AND_WHITE(Translation.PathModelEditorToolbar_apply_black_and_white_colors, Icon.BLACK_AND_WHITE_COLORS );	
	
	private final LocalizedMessage translationKey;
	private final Icon icon;

	/**
	 * Matches constant names ignoring case. Null or unknown names fall back to DEFAULT instead of
	 * failing.
	 */
	public static PathColorScheme findByName(String name) {
		// Scans in declaration order; equalsIgnoreCase is false for null, which is how a null name
		// reaches the DEFAULT return below.
		for (PathColorScheme provider : values()) {
			if (provider.name().equalsIgnoreCase(name))
				return provider;
		}

		return PathColorScheme.DEFAULT;
	}
}
