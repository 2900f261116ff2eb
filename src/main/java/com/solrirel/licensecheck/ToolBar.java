/*
 * Lays out a horizontal row with one ToolButton for each editor tool available to the given model
 * type, each tool wrapped in a SelectToolAction.
 */
package com.solrirel.licensecheck;

import java.util.List;

import com.solrirel.OperatingSystems;
import com.solrirel.editor.SelectToolAction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.EditorTool;

import javafx.geometry.Insets;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Defines the collection buttons and actions for the view.
 *
 */
class ToolBar extends HBox {

    public ToolBar(SemModelType modelType) {
        setSpacing(25);
        // Insets run top, right, bottom, left, so the extra 45 goes on the left side.
        setPadding(new Insets(15, 15, 15, 45));
        List<EditorTool> tools = EditorTool.forEditor(modelType);        
        for (int i = 0; i < tools.size(); i++) {
            final var tool = tools.get(i);
            final var wrapper = new SelectToolAction(tool);
            final var button = new ToolButton(wrapper);
            // The tooltip shows the tool name and a shortcut numbered from 1 in list order; for
            // example, the third tool on macOS reads "name: CMD+3". The shortcut itself is not
            // bound here.
            button.setTooltip(new Tooltip(String.format(
                    "%s: %s+%s",
                    tool.getTranslationKey().translation(),
                    OperatingSystems.isMacOs() ? "CMD" : "ALT",
                    i + 1)));
            button.setMinWidth(50);
            getChildren().add(button);
        }
    }
}
