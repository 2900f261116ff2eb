/*
 * Collects log messages in a JavaFX observable list for display. Every add or remove goes through
 * Platform.runLater, so the list changes on the FX thread even when the calling task runs on
 * another thread. reset clears the list at once on the calling thread, so adds still waiting in
 * the queue land after it.
 */
package com.solrirel.calculation.task;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.solrirel.license6.AlgorithmException;
import com.solrirel.license6.ModelError;
import com.solrirel.licensing9.LocalizedMessage;

public class MessageLog {
	
	private ObservableList<LicenseMessage> messages = FXCollections.observableArrayList();
	
	private void addMessage(LicenseMessage message) {
		Platform.runLater(() -> messages.add(message));
	}
	
	public void addWarning(LocalizedMessage message) {
		addMessage(new TypedMessage(MessageLevel.WARNING, message.translation()));
	}
	
	public void addError(AlgorithmException exception) {
		addMessage(new TypedMessage(MessageLevel.DOCUMENTED_ERROR, exception.getLabel().translation(), exception.getMessageKey()));
	}

	public void addError(ModelError error) {
		addMessage(new TypedMessage(MessageLevel.DOCUMENTED_ERROR, error.getMessage().translation(), error.getMessageKey()));
	}

	public void addGroupHeadline(LocalizedMessage message) {
		addMessage(new TypedMessage(MessageLevel.GROUP_HEADLINE, message.translation()));
	}

	/** Removes the steps of the given title. */
	public void removeItem(LocalizedMessage title) {
		// Only TaskStep entries whose name equals the translated title are removed. Other message
		// types are never removed by this method.
		Platform.runLater(() -> messages.removeIf(e -> e instanceof TaskStep && title.translation().equals(((TaskStep) e).getName())));
	}

	public void reset() {
		// Runs at once rather than through runLater, so it must be called on the FX thread.
		messages.clear();
	}
	
	public ObservableList<LicenseMessage> getMessages() {
		return messages;
	}

	public void addSuccess(String s) {
		addMessage(new TypedMessage(MessageLevel.FINAL_SUCCESS, s));
	}

	/**
	 * The cast selects the private LicenseMessage overload, so this does not call itself.
	 */
	public void addMessage(TaskStep step) {
		addMessage((LicenseMessage) step);		
	}
	
}
