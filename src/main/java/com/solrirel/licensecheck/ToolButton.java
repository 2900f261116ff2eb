/*
 * JavaFX toggle button for a MenuAction. It shows the action's icon if there is one, follows the
 * action's disabled state by binding, and mirrors its selected binding through a listener. After
 * each press it resyncs with that binding, so a click alone never toggles it.
 */
package com.solrirel.licensecheck;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.control.ToggleButton;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

/**
 * A toolbar button of one editor tool: shows the tool's icon, runs the action when pressed and
 * stays pressed while the tool is the current one.
 */
final class ToolButton extends ToggleButton {

    public ToolButton(final MenuAction action) {
        getStyleClass().addAll("tool-button", "hand-cursor");
        if (action.getIcon() != null) {
            setGraphic(action.getIcon().createNode());
        }
        final BooleanExpression disabled = action.disabledProperty();
        if (disabled != null) {
            // Once bound, the button's disable state can no longer be set directly; it changes
            // only with the action.
            disableProperty().bind(disabled);
        }
        final BooleanExpression selected = action.getSelectedBinding();
        if (selected != null) {
            setSelected(selected.get());
            selected.addListener((value, oldValue, newValue) -> setSelected(newValue));
        }
        setOnAction(event -> {
            action.execute();
            // the pressed state follows the current tool, not the click
            if (selected != null) {
                setSelected(selected.get());
            }
        });
    }
}
