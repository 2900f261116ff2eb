/*
 * Base JavaFX layout for license dialogs: a vertical box with a subclass-built body that grows to
 * fill the height, above a fixed row of buttons. The message and state passed to the constructor
 * are returned unchanged by the Dialog2 getters. Subclasses build the body in createBody and fill
 * the bar in createButtons through the add helpers. The helpers work only once initialize has
 * created the bar.
 */
package com.solrirel.license.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.licensing9.LocalizedMessage;

abstract class AbstractLicenseDialog extends VBox implements Dialog2 {

    private LocalizedMessage message;
    private DialogState status;
    private HBox buttonBar;
    protected LicenseDialog project;

    public AbstractLicenseDialog(LicenseDialog project, LocalizedMessage message, DialogState status) {
        this.project = project;
        this.message = message;
        this.status = status;
    }

    @Override
    public void initialize() {
        Pane body = createBody();
        VBox.setVgrow(body, Priority.ALWAYS);
        getChildren().add(body);

        // The bar is created before createButtons runs because every add helper appends to it;
        // calling a helper before initialize would hit a null bar.
        buttonBar = new HBox(10);
        // Equal minimum and maximum heights pin the bar at 50 pixels, so only the body takes up
        // extra height.
        buttonBar.setMinHeight(50);
        buttonBar.setMaxHeight(50);
        createButtons();
        getChildren().add(buttonBar);
    }

    @Override
    public final LocalizedMessage getMessage() {
        return message;
    }

    @Override
    public final DialogState getStatus() {
        return status;
    }

    protected abstract Pane createBody();

    protected abstract void createButtons();

    /**
     * The add helpers differ only in the style class attached, which is danger, accent or none;
     * each appends its button to the end of the bar and returns it.
     */
    protected Button addDangerButton(LocalizedMessage label, EventHandler<ActionEvent> eventHandler) {
        Button ok = new Button(label.translation());
        ok.getStyleClass().add("danger");
        ok.setOnAction(eventHandler);
        buttonBar.getChildren().add(ok);
        return ok;
    }

    protected Button addAccentButton(LocalizedMessage label, EventHandler<ActionEvent> eventHandler) {
        Button ok = new Button(label.translation());
        ok.getStyleClass().add("accent");
        ok.setOnAction(eventHandler);
        buttonBar.getChildren().add(ok);
        return ok;
    }

    protected Button addPrimaryButton(LocalizedMessage label, EventHandler<ActionEvent> eventHandler) {
        Button ok = new Button(label.translation());
        ok.getStyleClass().add("accent");
        ok.setOnAction(eventHandler);
        buttonBar.getChildren().add(ok);
        return ok;
    }

    protected Button addButton(LocalizedMessage label, EventHandler<ActionEvent> eventHandler) {
        Button button = new Button(label.translation());
        button.setOnAction(eventHandler);
        buttonBar.getChildren().add(button);
        return button;
    }

}
