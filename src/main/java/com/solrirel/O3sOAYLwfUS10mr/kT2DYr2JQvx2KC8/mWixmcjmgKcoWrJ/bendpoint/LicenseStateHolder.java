/*
 * Filters the canvas's mouse events down to two hooks: a press of the primary button and a double
 * click of it. handle is final, so subclasses only override the hooks. Other buttons, releases,
 * drags, single clicks and triple clicks never reach them.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Base of the mouse handlers of the editor canvas: it is registered for all mouse events of the
 * canvas and passes on a press of the primary button and a double click of it.
 */
public abstract class LicenseStateHolder implements EventHandler<MouseEvent> {

	@Override
	public final void handle(MouseEvent event) {
		// Non-primary buttons end here for every event type, including presses and clicks.
		if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}
		// The press hook runs on every primary press, including the first press of a double click.
		// A double click therefore reaches onMousePressed twice before onMouseClicked.
		if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
			onMousePressed(event);
		}
		else if (event.getEventType() == MouseEvent.MOUSE_CLICKED && event.getClickCount() == 2) {
			// Only an exact click count of 2 gets through; the third click of a triple click has
			// count 3 and is dropped.
			onMouseClicked(event);
		}
	}

	/**
	 * The primary button was pressed.
	 */
	protected void onMousePressed(MouseEvent event) {
	}

	/**
	 * The primary button was double-clicked.
	 */
	protected void onMouseClicked(MouseEvent event) {
	}
}
