/*
 * Shows a modal, undecorated text editor under an anchor point and returns the edited text. The
 * text area grows one row per line as the text changes. Plain Enter or the OK button stores the
 * text and closes the dialog. Alt+Enter or Ctrl+Enter inserts a line break, and Escape clears the
 * result and closes. awaitText blocks until the dialog closes and then reports the stored text.
 * The result is empty if the dialog closes any other way.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import static com.solrirel.ui.dialog.ControlFactory.createLabel;

import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing2.CellTag;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;

public class RenameDialog extends Stage {

	/**
	 * Holds the result and stays null unless the text was confirmed with Enter or OK, so null
	 * means cancelled.
	 */
	private String editedText;
	private TextArea textArea;
	private IntegerBinding lineCount;
	private Point2D anchor;

	public RenameDialog(String text, Point2D anchor) {
		this.anchor = anchor;
		initStyle(StageStyle.UNDECORATED);
		initModality(Modality.APPLICATION_MODAL);
		initOwner(SolriRelApplication.getPrimaryStage());
		setResizable(false);

		// A null input becomes an empty string, and leading and trailing whitespace is removed
		// before editing.
		textArea = new TextArea(StringUtils.trimToEmpty(text));
		textArea.setTooltip(new Tooltip(Translation.PathModelEditor_rename_help_text.translation()));
		textArea.setPrefRowCount(1);
		// hide scrollbars
		textArea.lookupAll(".scroll-pane").forEach(node -> {
			if (node instanceof ScrollPane scrollPane) {
				scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
				scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
			}
		});
		// grow the text area with the number of lines; the appended character also counts a trailing empty line
		lineCount = Bindings.createIntegerBinding(() -> (int) (textArea.getText() + "a").lines().count(), textArea.textProperty());
		lineCount.addListener((v, o, n) -> {
					textArea.setPrefRowCount(n.intValue());
					// Refits the stage so the window grows or shrinks with the new row count.
					sizeToScene();
				});

		VBox panel = new VBox();
		panel.setMinWidth(300);
		panel.setMaxWidth(300);
		panel.setFillWidth(true);
		panel.setPadding(new Insets(5));
		panel.setAlignment(Pos.CENTER);
		StyleBuilder.create()
		.backgroundColor("-color-neutral-muted") //
		.build() //
		.applyTo(panel);
		panel.getChildren().add(textArea);

		Label info = createLabel(Translation.PathModelEditor_press_enter_to_proceed, CellTag.TEXT_INFO);
		info.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(info, Priority.ALWAYS);
		BorderPane buttons = new BorderPane();
		buttons.setPadding(new Insets(5, 0, 0, 0));
		buttons.setLeft(info);
		Button button = new Button(Translation.common_ok.translation());
		button.setOnAction(e -> {
			// The OK button keeps the text exactly as typed, without trimming it.
			editedText = textArea.getText();
			close();
		});
		buttons.setRight(button);
		panel.getChildren().add(buttons);

		textArea.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			switch (e.getCode()) {
			case ESCAPE:
				e.consume();
				// Clearing the field makes awaitText return an empty Optional even if text was
				// typed.
				editedText = null;
				close();
				break;
			case ENTER:
				// Alt+Enter or Ctrl+Enter inserts a line break, plain Enter confirms
				if ((e.isAltDown() || e.isControlDown())) {
					int pos = textArea.getCaretPosition();
					textArea.insertText(pos, "\n");
				} else {
					e.consume();
					editedText = textArea.getText();
					close();
				}
				// The key event is consumed in both branches, so the text area's own Enter
				// handling never runs. This means a modifier Enter adds only the one line break
				// inserted above.
				e.consume();
				break;
			}
		});
		Scene scene = new Scene(panel);
		LicenseManager2.getInstance().getPreferences().getTheme().install(scene);
		setScene(scene);
		// Subtracting half the fixed 300 panel width centres the dialog horizontally on the
		// anchor. For example, an anchor x of 400 gives a stage x of 250, and the top edge sits at
		// the anchor's y.
		setX(this.anchor.getX() - 150);
		setY(this.anchor.getY());
		textArea.requestFocus();
		// Puts the caret after the existing text so typing appends to it.
		textArea.positionCaret(textArea.getText().length());
		sizeToScene();
	}

	/**
	 * showAndWait blocks until the stage closes and must run on the JavaFX application thread. The
	 * result reflects only the last Enter, OK or Escape action.
	 */
	public Optional<String> awaitText() {
		showAndWait();
		return Optional.ofNullable(editedText);
	}

}
