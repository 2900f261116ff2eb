package com.solrirel.licensing9;

/**
 * A user-facing text: a {@link Translation} constant, or a detached text made from one or from a
 * literal string.
 */
public interface LocalizedMessage {

	/** The key of the text, or null for a text tied to no constant. */
	String name();

	/** The text in the loaded language. */
	String translation();
}
