package com.solrirel.licensing;

import javafx.scene.input.KeyCode;

/**
 * A keyboard layout: gives the key code a shortcut is bound to for the key printed on the key.
 */
@FunctionalInterface
public interface Canvas {

	/** The layout whose keys produce what they show. */
	Canvas STANDARD = key -> key;

	KeyCode translate(KeyCode key);

}
