/*
 * Tells the user that an update is available. It shows a title, a release notes link and a grid
 * comparing the current version with the new one, with an icon between them, followed by a note
 * that the update is free. The buttons are dismiss and install update. The install button is the
 * default and is styled with the accent class. The dialog's result is a Boolean that is true only
 * when install update is chosen.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing.icons.Icon;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class UpdateAvailableDialog extends BaseDialog {
    /**
     * The new version string passed in by the caller, shown untranslated in the grid.
     */
    private String version;

    public UpdateAvailableDialog(String version) {
        super(Translation.UpdateAvailableDialog_update_available, DialogAction.dismiss, DialogAction.installUpdate);
        this.version = version;
    }

    /**
     * Doubles as the result mapping: convertResult returns this value, so installUpdate gives true
     * and dismiss gives false.
     */
    protected Boolean isDefaultButton(DialogAction button) {
        return button == DialogAction.installUpdate;
    }

    @Override
    protected void configureButton(DialogAction button, Button control) {
        if (button == DialogAction.installUpdate) {
            // Only the install button gets the extra "accent" style class. Dismiss keeps the
            // default look.
            control.getStyleClass().add("accent");
        }
    }

    @Override
    protected void buildContent(VBox pane) {
        pane.setPadding(new Insets(25));
        pane.setSpacing(4);
        pane.setAlignment(Pos.CENTER);

        Label header = ControlFactory.createLabel(Translation.UpdateAvailableDialog_new_update_is_available, "title-1");
        pane.getChildren().add(header);
        pane.getChildren().add(ControlFactory.createLink(Translation.UpdateAvailableDialog_release_notes, "https://www.vendor.example/release_notes"));

        GridPane updateGrid = new GridPane();
        updateGrid.setPadding(new Insets(15));
        updateGrid.setHgap(15);
        updateGrid.setVgap(5);
        updateGrid.setAlignment(Pos.CENTER);

        updateGrid.add(ControlFactory.createLabel(Translation.UpdateAvailableDialog_current_version, "title-2"), 0, 0);
        updateGrid.add(ControlFactory.createLabel(Translation.UpdateAvailableDialog_new_version, "title-2"), 2, 0);

        // The icon sits in column 1 and spans two rows, so it stands between the headings in
        // column 0 and column 2 and their version labels.
        updateGrid.add(Icon.UPDATE_AVAILABLE.createNode(), 1, 0, 1, 2);

        // The current version is a fixed literal in this code. UNTRANSLATED shows both version
        // strings as raw text instead of looking them up.
        updateGrid.add(ControlFactory.createLabel(Translation.UNTRANSLATED("4.1.1.1"), "title-2", "accent"), 0, 1);
        updateGrid.add(ControlFactory.createLabel(Translation.UNTRANSLATED(version), "title-2", "accent"), 2, 1);

        // Runs after all five grid children are added, so every child is centered within its cell.
        // Labels also center their own text.
        updateGrid.getChildren().forEach(node -> {
            GridPane.setFillWidth(node, true);
            GridPane.setHalignment(node, HPos.CENTER);
            if (node instanceof Label) {
                ((Label) node).setAlignment(Pos.CENTER);
                ((Label) node).setTextAlignment(TextAlignment.CENTER);
            }
        });

        pane.getChildren().add(updateGrid);

        Label freeLabel = ControlFactory.createLabel(Translation.UpdateAvailableDialog_this_update_is_free_ff, "success");
        pane.getChildren().add(freeLabel);
    }

    @Override
    protected Object convertResult(DialogAction button) {
        // Returns the Boolean from isDefaultButton as the dialog's result.
        return isDefaultButton(button);
    }
}
