/*
 * Builds and runs a JavaFX Dialog once per instance. getDialog creates the pane lazily and asks
 * the subclass for content, size, per-button disable bindings, pre-close handlers and tweaks. It
 * then maps the pressed ButtonType back to a DialogAction for convertResult. Button types are
 * cached on the enum constants, so every dialog shares the same ButtonType objects, which lets the
 * result converter recognise them by identity.
 */
package com.solrirel.ui.dialog;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * A modal dialog with a title, content that the subclass builds and a row of buttons, one per
 * {@link DialogAction}. {@link #show()} opens it over the main window and answers what
 * {@link #convertResult} makes of the button pressed (empty when the dialog is closed otherwise).
 * The content is built when the dialog is shown, so subclasses may set their fields after calling
 * the constructor.
 */
public abstract class BaseDialog<R> {

	/**
	 * The buttons a dialog can have.
	 */
	public enum DialogAction {
		close(Translation.common_close, ButtonData.CANCEL_CLOSE),
		cancel(Translation.common_cancel, ButtonData.CANCEL_CLOSE),
		dismiss(Translation.common_remind_me_later, ButtonData.CANCEL_CLOSE),
		apply(Translation.common_apply, ButtonData.OK_DONE),
		save(Translation.common_save, ButtonData.OK_DONE),
		create(Translation.common_create, ButtonData.OK_DONE),
		exportData(Translation.common_export, ButtonData.OK_DONE),
		importData(Translation.common_import, ButtonData.OK_DONE),
		installUpdate(Translation.common_install_update, ButtonData.OK_DONE),
		showPricing(Translation.common_show_pricing, ButtonData.OTHER),
		upgrade(Translation.LockedFeatureDialog_open_website, ButtonData.OK_DONE),
		archiveProject(Translation.DeleteProjectDialog_archive, ButtonData.OTHER),
		deleteProject(Translation.DeleteProjectDialog_delete, ButtonData.OK_DONE);

		private final LocalizedMessage label;
		private final ButtonData data;
		/**
		 * Made once per constant and shared by all dialogs, so its text stays in the language that
		 * was active at first use.
		 */
		private ButtonType buttonType;

		DialogAction(LocalizedMessage label, ButtonData data) {
			this.label = label;
			this.data = data;
		}

		/**
		 * The button type of this action, made on first use (after the texts are loaded).
		 */
		public ButtonType getButtonType() {
			if (buttonType == null) {
				buttonType = new ButtonType(label.translation(), data);
			}
			return buttonType;
		}

		/**
		 * Matches by object identity against the cached types, so only types handed out by
		 * getButtonType are found. Any other type, or a constant whose type was never made, gives
		 * null.
		 */
		static DialogAction of(ButtonType type) {
			for (DialogAction action : values()) {
				if (action.buttonType == type) {
					return action;
				}
			}
			return null;
		}
	}

	private final LocalizedMessage title;
	private final DialogAction[] actions;
	/**
	 * Built at most once; later calls to show reuse it with its existing content.
	 */
	private Dialog<R> dialog;

	protected BaseDialog(LocalizedMessage title, DialogAction... actions) {
		this.title = title;
		this.actions = actions;
	}

	/**
	 * Fills the dialog's content.
	 */
	protected abstract void buildContent(VBox content);

	/**
	 * The dialog's result when the given button was pressed.
	 */
	protected abstract R convertResult(DialogAction action);

	/**
	 * While the answer holds the button is disabled; null keeps it enabled.
	 */
	protected ObservableValue<Boolean> disableCondition(DialogAction action) {
		return null;
	}

	/**
	 * Lets the subclass change a button once it is made.
	 */
	protected void configureButton(DialogAction action, Button button) {
	}

	/**
	 * Runs when the button is pressed, before the dialog closes; null for none.
	 */
	protected EventHandler<ActionEvent> actionHandler(DialogAction action) {
		return null;
	}

	/**
	 * The size of the content; null lets it take the size it needs.
	 */
	protected Dimension2D preferredSize() {
		return null;
	}

	/**
	 * Opens the dialog and waits until it closes.
	 */
	public Optional<R> show() {
		// The first call builds the dialog, so subclass fields must be set before show is called.
		return Dialogs.showDialog(getDialog());
	}

	/**
	 * Closes the dialog if it is open.
	 */
	public void close() {
		// Nothing happens if the dialog was never built.
		if (dialog != null) {
			dialog.close();
		}
	}

	/**
	 * The dialog, built on first use.
	 */
	protected Dialog<R> getDialog() {
		if (dialog != null) {
			return dialog;
		}
		dialog = new Dialog<>();
		dialog.setTitle(title.translation());
		VBox content = new VBox(10);
		content.setPadding(new Insets(10));
		// The content is filled before preferredSize is read, so the size may depend on what
		// buildContent set up.
		buildContent(content);
		Dimension2D size = preferredSize();
		if (size != null) {
			content.setPrefSize(size.getWidth(), size.getHeight());
		}
		dialog.getDialogPane().setContent(content);
		for (DialogAction action : actions) {
			// The button type must be on the pane before lookupButton, which only finds buttons
			// for types the pane holds.
			dialog.getDialogPane().getButtonTypes().add(action.getButtonType());
			Button button = (Button) dialog.getDialogPane().lookupButton(action.getButtonType());
			ObservableValue<Boolean> disabled = disableCondition(action);
			if (disabled != null) {
				// A bound disable property can no longer be set directly, so a subclass that
				// supplies a condition must control the button through that condition.
				button.disableProperty().bind(disabled);
			}
			EventHandler<ActionEvent> handler = actionHandler(action);
			if (handler != null) {
				// Added as an event filter so that it runs before the dialog pane's own handler,
				// which closes the dialog; a handler that consumes the event keeps the dialog
				// open.
				button.addEventFilter(ActionEvent.ACTION, handler);
			}
			// Runs last, after the binding and the filter are in place, so the subclass sees the
			// finished button.
			configureButton(action, button);
		}
		dialog.setResultConverter(type -> {
			DialogAction action = DialogAction.of(type);
			// A button type that maps to no action gives a null result.
			return action == null ? null : convertResult(action);
		});
		return dialog;
	}

	private javafx.beans.property.ObjectProperty<LocalizedMessage> message;

	/**
	 * A message shown above the content while the dialog is open (such as what keeps the input from
	 * being taken); null shows none.
	 */
	protected javafx.beans.property.ObjectProperty<LocalizedMessage> messageProperty() {
		// Created on first request; the listener copies each new message into the header text, or
		// clears the header on null.
		if (message == null) {
			message = new javafx.beans.property.SimpleObjectProperty<>();
			// Only changes made while the dialog exists reach the header, since getDialog itself
			// does not read the current message.
			message.addListener((o, old, now) -> {
				if (dialog != null) {
					dialog.setHeaderText(now == null ? null : now.translation());
				}
			});
		}
		return message;
	}

	/**
	 * Fits the open dialog's window to its content again, after the content changed.
	 */
	protected void updateSize() {
		// The window exists only once the dialog has been shown, so before that this does nothing.
		if (dialog != null && dialog.getDialogPane().getScene() != null
				&& dialog.getDialogPane().getScene().getWindow() != null) {
			dialog.getDialogPane().getScene().getWindow().sizeToScene();
		}
	}
}
