/*
 * An unchecked exception that carries the kind of import problem and a text (the file path or the
 * offending line). Both can be read back, and the message joins them as "kind: text".
 */
package com.solrirel.client;

import com.solrirel.integrity5.ImportError;

/**
 * A data file could not be read: the kind of problem, and the file or the line it was found in.
 */
public class TableReadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String messageText;
	private final ImportError detectedFormat;

	/**
	 * @param messageText the file path or the offending line
	 * @param detectedFormat the kind of problem
	 * @param cause the underlying error, or null
	 */
	public TableReadException(String messageText, ImportError detectedFormat, Throwable cause) {
		// The message uses the string form of the ImportError constant, followed by the text.
		super(detectedFormat + ": " + messageText, cause);
		this.messageText = messageText;
		this.detectedFormat = detectedFormat;
	}

	public ImportError getDetectedFormat() {
		return detectedFormat;
	}

	public String getMessageText() {
		return messageText;
	}
}
