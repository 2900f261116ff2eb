/*
 * Builds a transparent button for a MenuAction, binding its label, disabled state and visibility
 * to the action's observable values when the action supplies them, and falling back to a fixed
 * translated label otherwise; pressing the button calls the action's execute method.
 */
package com.solrirel.licensecheck;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.integrity4.ButtonStyler;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.text.TextAlignment;

/**
 * A transparent button that shows an action's label with its graphic on top
 * and runs the action when pressed.
 *
 */

final class ActionButton extends Button {

    public ActionButton(final MenuAction action) {
        setMnemonicParsing(false);
        ButtonStyler.apply(this, action);
        final var textBinding = action.getTextExpression();
        // A bound text property cannot also be set directly, so the static translation is used
        // only when the action has no text expression.
        if (textBinding != null) {
            textProperty().bind(textBinding);
        } else {
            setText(action.getTranslation().translation());
        }
        getStyleClass().addAll(
                "transparent-background",
                "hand-cursor");
        // The ring icon takes precedence over the plain icon, and at least one of them must be
        // non-null because createNode is called on the result.
        final var graphic = action.getRingIcon() != null ? action.getRingIcon() : action.getIcon();
        setGraphic(graphic.createNode());
        final var disableBinding = action.disabledProperty();
        if (disableBinding != null) {
            disableProperty().bind(disableBinding);
        }
        final var visibleBinding = action.licenseCondition();
        if (visibleBinding != null) {
            visibleProperty().bind(visibleBinding);
            // Binding managed together with visible lets a hidden button give up its layout space
            // instead of leaving a gap in the row.
            managedProperty().bind(visibleBinding);
        }
        setAlignment(Pos.BASELINE_CENTER);
        setTextAlignment(TextAlignment.CENTER);
        setContentDisplay(ContentDisplay.TOP);
        setOnAction(event -> action.execute());
    }
}
