/*
 * Shows a short notice. It builds a box holding a styled title and a wrapping message, shows it in
 * an undecorated, window-modal stage owned by the primary stage, and styles it with the user's
 * theme. A pause timer closes the stage after the given number of milliseconds. showSuccess and
 * showDanger differ only in the title style they pick. An optional callback is wired to mouse
 * clicks on the box, and the timer does not depend on it.
 */
package com.solrirel.licensing2;

import com.solrirel.SolriRelApplication;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Small undecorated notice that blocks the main window and closes itself after a fixed time.
 */
public class Notifications extends VBox {

    /**
     * result picks the "success" or "danger" style for the title. The callback runs on every click
     * and does not close the dialog, so it can run more than once.
     */
    private Notifications(boolean result, LocalizedMessage title, LocalizedMessage message, Runnable callback) {
        setSpacing(10);
        setPadding(new Insets(20));
        setAlignment(Pos.CENTER);
        // The title gets the title-2 class plus success or danger, the same class names CellTag
        // gives SUCCESS and DANGER.
        getChildren().add(ControlFactory.createLabel(
                title, "title-2", result ? "success" : "danger"));
        Label l = ControlFactory.createLabel(message);
        // Long messages wrap instead of widening the window.
        l.setWrapText(true);
        getChildren().add(l);
        // With a null callback no click handler is set, and clicks do nothing.
        if (callback != null) {
            // The whole box is the click target, so a click anywhere in it runs the callback.
            setOnMouseClicked(t -> {
                callback.run();
            });
        }
    }

    /**
     * duration is in milliseconds. The dialog closes when it ends, whether or not it was clicked,
     * and timeout runs only on a click, not at close. Like all Stage creation, this must run on
     * the JavaFX application thread.
     */
    private static void showDialog(boolean result, int duration, LocalizedMessage title,
                                   LocalizedMessage message, Runnable timeout) {
        var content = new Notifications(result, title, message, timeout);
        Scene scene = new Scene(content);
        // The theme is installed before the stage is shown, so the first frame is already styled.
        LicenseManager2.getInstance().getPreferences()
                .getTheme().install(scene);
        // Each call makes its own stage, so a second notice does not reuse or close the first.
        Stage dialog = new Stage();
        dialog.setScene(scene);
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.initOwner(SolriRelApplication.getPrimaryStage());
        // Window-modal with the primary stage as owner, so only that window is blocked while this
        // is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.show();
        // The timer starts only after show, so the duration counts from when the notice appears.
        PauseTransition closeDialog = new PauseTransition(Duration.millis(duration));
        closeDialog.setOnFinished(e -> dialog.close());
        closeDialog.play();
    }

    /**
     * Shows the title in the success style.
     */
    public static void showSuccess(int duration, LocalizedMessage title, LocalizedMessage message,
                                   Runnable timeout) {
        showDialog(true, duration, title, message, timeout);
    }

    /**
     * Shows the title in the danger style.
     */
    public static void showDanger(int duration, LocalizedMessage title, LocalizedMessage message,
                                  Runnable timeout) {
        showDialog(false, duration, title, message, timeout);
    }

}
