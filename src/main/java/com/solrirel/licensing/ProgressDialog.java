/*
 * Shows a running JavaFX Service's title, message and progress in a non-resizable dialog of
 * preferred size 400x200. All three are bound to the service's properties, so they update as it
 * runs. An optional button asks the service to cancel.
 */
package com.solrirel.licensing;

import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class ProgressDialog extends Dialog<Object> {

	/**
	 * Progress indicator dialog for a running service
	 * 
	 * @param service      service whose title, message and progress are shown
	 * @param cancellable  determines if a cancel button is activated
	 */
	public ProgressDialog(Service<?> service, boolean cancellable) {
		setTitle("");
		setResizable(false);

		DialogPane dialogPane = new DialogPane();
		dialogPane.setPadding(new Insets(10));
		dialogPane.setPrefSize(400, 200);

		if (cancellable) {
			var cancelExitButton = new ButtonType(Translation.common_cancel.translation(), ButtonBar.ButtonData.OTHER);
			dialogPane.getButtonTypes().addAll(cancelExitButton);
			Button button = (Button) dialogPane.lookupButton(cancelExitButton);
			// The filter runs in the capture phase, ahead of the button's own handlers, so
			// service.cancel() is called on every press.
			button.addEventFilter(ActionEvent.ACTION, e -> service.cancel());
		}

		VBox vBox = new VBox();
		// Binding the box's width to the pane's width lets the content follow the dialog pane's
		// width.
		vBox.prefWidthProperty().bind(dialogPane.widthProperty());
		dialogPane.setContent(vBox);
		vBox.setSpacing(15);
		vBox.setAlignment(Pos.TOP_LEFT);

		Label title = ControlFactory.createLabel(service.titleProperty());
		title.getStyleClass().addAll("title-1", "accent");
		Label message = ControlFactory.createLabel(service.messageProperty());
		ProgressBar progressBar = new ProgressBar();
		progressBar.setMinWidth(350);
		// Service progress is -1 until the task reports work, and a ProgressBar shows -1 as
		// indeterminate.
		progressBar.progressProperty().bind(service.progressProperty());

		vBox.getChildren().addAll(title, message, progressBar);
		setDialogPane(dialogPane);
	}
}
