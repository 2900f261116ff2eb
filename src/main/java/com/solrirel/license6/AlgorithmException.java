/*
 * Carries a localized label and a message key with a calculation failure; the exception's own
 * message is the label's name, or null when there is no label.
 */
package com.solrirel.license6;

import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * A calculation failed for a reason the user is told about: the label is the message shown, the
 * message key names the documented error.
 */
public class AlgorithmException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are transient, so after Java serialization the label and the key come back as
	 * null while getMessage keeps the label's name.
	 */
	private final transient LocalizedMessage label;
	private final transient DisplayNamed messageKey;

	public AlgorithmException(LocalizedMessage label, DisplayNamed messageKey, Throwable cause) {
		super(label != null ? label.name() : null, cause);
		this.label = label;
		this.messageKey = messageKey;
	}

	public LocalizedMessage getLabel() {
		return label;
	}

	public DisplayNamed getMessageKey() {
		return messageKey;
	}
}
