/*
 * Implements LicenseMessage for a fixed log line whose severity and optional help key are set at
 * construction. The text is held in a property that messageProperty exposes and getDetail reads,
 * so a change made through that property shows in both places.
 */
package com.solrirel.calculation.task;

import javafx.beans.property.SimpleStringProperty;

import com.solrirel.integrity5.DisplayNamed;

/**
 * A fixed line of the progress log (warning, documented error, group headline, final success).
 * It has no title; a documented error carries the key of its help text.
 */
final class TypedMessage implements LicenseMessage {

	private final MessageLevel severity;
	private final SimpleStringProperty message;
	private final DisplayNamed messageKey;

	TypedMessage(MessageLevel severity, String message) {
		// The two-argument form leaves the help key null, and getDisplayNamed then returns that
		// null.
		this(severity, message, null);
	}

	TypedMessage(MessageLevel severity, String message, DisplayNamed messageKey) {
		this.severity = severity;
		this.message = new SimpleStringProperty(message);
		this.messageKey = messageKey;
	}

	@Override
	public DisplayNamed getDisplayNamed() {
		return messageKey;
	}

	/** Null: the log shows the message alone, without a title at the right. */
	@Override
	public SimpleStringProperty titleProperty() {
		return null;
	}

	@Override
	public SimpleStringProperty messageProperty() {
		return message;
	}

	@Override
	public MessageLevel getSeverity() {
		return severity;
	}

	@Override
	public boolean isExpired() {
		// Constant: such a line never expires and never blocks, whatever its severity.
		return false;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public String getDetail() {
		return message.get();
	}
}
