/*
 * Stacks a translucent veil over the window content and lets the busy property alone show or hide
 * it.
 */
package com.solrirel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Root node of the main window. While it is busy (a modal dialog or task is open over the window)
 * a veil lies over the content, takes the mouse and shows a wait cursor.
 */
public class BusyRootPane extends StackPane {

	private final BooleanProperty busy = new SimpleBooleanProperty(this, "busy", false);

	private final Region veil = new Region();

	public BusyRootPane(Node content) {
		getStyleClass().add("busy-root-pane");
		veil.getStyleClass().add("busy-veil");
		veil.setStyle("-fx-background-color: rgba(0, 0, 0, 0.25);");
		veil.setCursor(Cursor.WAIT);
		// Both bindings follow busy, so when idle the veil is neither drawn nor laid out, and
		// these two properties cannot be set directly.
		veil.visibleProperty().bind(busy);
		veil.managedProperty().bind(busy);
		// The veil goes last so the stack draws it on top of the content, where it catches the
		// mouse.
		getChildren().addAll(content, veil);
	}

	public void setBusy(boolean busy) {
		this.busy.set(busy);
	}

	public boolean isBusy() {
		return busy.get();
	}

	public BooleanProperty busyProperty() {
		return busy;
	}
}
