/*
 * Lists the supported keyboard layouts, each with a translated label and a table of key pairs
 * swapped against QWERTY. translate maps a key through that table and leaves every other key as it
 * is.
 */
package com.solrirel.ui;

import java.util.Map;

import com.solrirel.licensing9.Translation;

import javafx.scene.input.KeyCode;

/**
 * The keyboard layout the user types on. Shortcuts are given for the letters of a QWERTY keyboard;
 * on another layout the keys that sit elsewhere are swapped, so that a shortcut is pressed with the
 * letter it names.
 */
public enum KeyboardLayout {

	QWERTY(Translation.PreferencesDialog_querty, Map.of()),
	QWERTZ(Translation.PreferencesDialog_quertz, Map.of(KeyCode.Y, KeyCode.Z, KeyCode.Z, KeyCode.Y)),
	/**
	 * Each pair is listed in both directions so that the swap is symmetric: on AZERTY, A and Q, Z
	 * and W, and M and the semicolon key trade places.
	 */
	AZERTY(Translation.PreferencesDialog_azerty, Map.of(KeyCode.A, KeyCode.Q, KeyCode.Q, KeyCode.A, KeyCode.Z,
			KeyCode.W, KeyCode.W, KeyCode.Z, KeyCode.M, KeyCode.SEMICOLON, KeyCode.SEMICOLON, KeyCode.M));

	private final Translation description;
	private final Map<KeyCode, KeyCode> swappedKeys;

	KeyboardLayout(Translation description, Map<KeyCode, KeyCode> swappedKeys) {
		this.description = description;
		this.swappedKeys = swappedKeys;
	}

	public String getDescription() {
		return description.translation();
	}

	/**
	 * The key that is reported when the user presses the given key of this layout.
	 */
	public KeyCode translate(KeyCode key) {
		// A key that is not in the table maps to itself, so QWERTY, whose table is empty, never
		// changes a key, while AZERTY turns A into Q.
		return swappedKeys.getOrDefault(key, key);
	}
}
