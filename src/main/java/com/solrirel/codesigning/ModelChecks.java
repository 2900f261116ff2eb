/*
 * Provides a static null check that throws IllegalArgumentException with a fixed message.
 */
package com.solrirel.codesigning;

/**
 * Argument checks of the diagram model.
 */
final class ModelChecks {

	private ModelChecks() {
	}

	/**
	 * @throws IllegalArgumentException if the value is null
	 */
	static void checkNotNull(Object value) {
		if (value == null) {
			throw new IllegalArgumentException("null element");
		}
	}
}
