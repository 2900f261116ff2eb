/*
 * Sends every error to one java.util.logging logger named "com.solrirel" and picks the level by
 * how much the error mattered: report writes SEVERE, logError writes WARNING and logException
 * writes INFO. When no message is given, String.valueOf(throwable) becomes the message, so a null
 * throwable logs the text "null" instead of failing.
 */
package com.solrirel.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one place that errors go to: {@code report} is for errors that broke what the user asked
 * for, the {@code log} methods for errors that were handled and only need a record.
 */
public final class ErrorReporter {

	private static final Logger LOGGER = Logger.getLogger("com.solrirel");

	private ErrorReporter() {
	}

	/** Records an error that broke what the user asked for. */
	public static void report(Throwable throwable) {
		LOGGER.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}

	/** Records a handled error. */
	public static void logError(Throwable throwable) {
		LOGGER.log(Level.WARNING, String.valueOf(throwable), throwable);
	}

	/** Records a handled error with a message that says what was being done. */
	public static void logError(String message, Throwable throwable) {
		LOGGER.log(Level.WARNING, message, throwable);
	}

	/** Records an exception that was expected and handled. */
	public static void logException(Throwable throwable) {
		LOGGER.log(Level.INFO, String.valueOf(throwable), throwable);
	}

	/** Records an error that broke what the user asked for, with its code and what it was done on. */
	public static void report(String code, Throwable throwable, Object... details) {
		// Arrays.toString puts the details in brackets after the code, so code "E12" with details
		// 3 and "x" logs "E12 [3, x]", and no details give "E12 []".
		LOGGER.log(Level.SEVERE, code + " " + java.util.Arrays.toString(details), throwable);
	}

	/** Records an error that broke what the user asked for, with the input it was found in. */
	public static void report(Throwable throwable, String details) {
		LOGGER.log(Level.SEVERE, String.valueOf(throwable) + ": " + details, throwable);
	}
}
