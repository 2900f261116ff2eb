/*
 * Builds an Accelerator on the bare key for every key code, so KeyAccelerator.of(W) matches W
 * alone where Accelerator.of(W) would need the shortcut key.
 */
package com.solrirel.ui;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

/**
 * Key combination of an editor action that answers its key as written, with no shortcut key added
 * (the align entries: W, A, S, D), beside {@link Accelerator}, which adds it to a letter.
 */
public final class KeyAccelerator extends Accelerator {

	private KeyAccelerator(KeyCode code) {
		super(new KeyCodeCombination(code));
	}

	public static KeyAccelerator of(KeyCode code) {
		return new KeyAccelerator(code);
	}
}
