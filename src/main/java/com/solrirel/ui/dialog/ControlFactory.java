package com.solrirel.ui.dialog;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class ControlFactory {

    private ControlFactory() {
    }

    public static Label createBoldLabel(LocalizedMessage text) {
        Label l = new Label(text.translation());
        l.getStyleClass().add("text-bold");
        return l;
    }

    public static Node createLinkOrLabel(LocalizedMessage text, Runnable action) {
        // A null action yields a bold label instead of a link with nothing to do.
        if (action == null) {
            return createBoldLabel(text);
        }
        Hyperlink l = new Hyperlink(text.translation());
        if (action != null) {
            l.setOnAction((t) -> action.run());
        }
        return l;
    }

}
