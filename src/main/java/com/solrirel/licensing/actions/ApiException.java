package com.solrirel.licensing.actions;

import javafx.application.Platform;

/**
 * Runs work of the model editor later on the JavaFX application thread, after the event being
 * handled (e.g. once a newly opened model is laid out).
 */
final class ApiException {

	private static final ApiException INSTANCE = new ApiException();

	private ApiException() {
	}

	static ApiException getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the task later on the JavaFX application thread.
	 */
	void schedule(Runnable task) {
		Platform.runLater(task);
	}
}
