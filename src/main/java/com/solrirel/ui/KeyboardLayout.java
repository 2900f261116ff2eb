package com.solrirel.ui;

import com.solrirel.licensing9.Translation;

/**
 * The keyboard layout the user types on.
 */
public enum KeyboardLayout {

	QWERTY(Translation.PreferencesDialog_querty),
	QWERTZ(Translation.PreferencesDialog_quertz),
	AZERTY(Translation.PreferencesDialog_azerty);

	private final Translation description;

	KeyboardLayout(Translation description) {
		this.description = description;
	}

	public String getDescription() {
		return description.translation();
	}
}
