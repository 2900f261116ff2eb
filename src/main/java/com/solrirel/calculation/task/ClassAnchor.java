/*
 * Pairs the settings page that raised a message with its text; both fields are set once in the
 * package-private constructor and are only read through the getters.
 */
package com.solrirel.calculation.task;

import com.solrirel.license.floating3.DataSettingsDialog;

/**
 * An error or warning raised by one settings page of the algorithm dialog: the page that raised it
 * and the text shown to the user.
 */
final class ClassAnchor {

	private final DataSettingsDialog<?> source;
	private final String message;

	ClassAnchor(DataSettingsDialog<?> source, String message) {
		this.source = source;
		this.message = message;
	}

	/** The settings page that raised the message; its tab is marked invalid for errors. */
	public DataSettingsDialog<?> getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}
}
