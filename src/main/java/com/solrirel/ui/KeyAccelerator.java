package com.solrirel.ui;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Key combination of an editor action that answers its key as written, with no shortcut key added
 * (the align entries: W, A, S, D), beside {@link Accelerator}, which adds it to a letter.
 */
public final class KeyAccelerator extends KeyCombination {

	private final KeyCodeCombination combination;

	private KeyAccelerator(KeyCodeCombination combination) {
		this.combination = combination;
	}

	public static KeyAccelerator of(KeyCode code) {
		return new KeyAccelerator(new KeyCodeCombination(code));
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
		return obj instanceof KeyAccelerator other && other.combination.equals(combination);
	}

	@Override
	public int hashCode() {
		return combination.hashCode();
	}
}
