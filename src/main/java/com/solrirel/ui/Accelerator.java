/*
 * Wraps a JavaFX key code combination so that a menu action can be given just a key, with of
 * choosing the modifier. Matching, naming, display text and equality all go to the wrapped
 * combination.
 */
package com.solrirel.ui;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Key combination of a menu action: a letter or digit goes with the platform's shortcut key
 * (Ctrl, or Cmd on macOS), any other key (F2, Delete, Enter, ...) stands alone.
 */
public class Accelerator extends KeyCombination {

	private final KeyCodeCombination combination;

	/**
	 * The wrapped combination's modifier states are passed to KeyCombination as well, so the
	 * inherited modifier getters report the same keys the wrapper matches.
	 */
	Accelerator(KeyCodeCombination combination) {
		super(combination.getShift(), combination.getControl(), combination.getAlt(), combination.getMeta(),
				combination.getShortcut());
		this.combination = combination;
	}

	public static Accelerator of(KeyCode code) {
		if (code.isLetterKey() || code.isDigitKey()) {
			return new Accelerator(new KeyCodeCombination(code, SHORTCUT_DOWN));
		}
		return new Accelerator(new KeyCodeCombination(code));
	}

	public KeyCode getCode() {
		return combination.getCode();
	}

	@Override
	public boolean match(KeyEvent event) {
		return combination.match(event);
	}

	@Override
	public String getName() {
		return combination.getName();
	}

	@Override
	public String getDisplayText() {
		return combination.getDisplayText();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality looks only at the wrapped combination, so a KeyAccelerator and an Accelerator
		// built on the same plain key, such as F2, are equal.
		return obj instanceof Accelerator other && other.combination.equals(combination);
	}

	@Override
	public int hashCode() {
		return combination.hashCode();
	}
}
