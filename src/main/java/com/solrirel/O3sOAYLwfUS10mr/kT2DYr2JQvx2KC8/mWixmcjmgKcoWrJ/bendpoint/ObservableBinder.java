/*
 * Adds hover highlighting and, for movable views, the move cursor to a view.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Makes a view on the canvas respond to the pointer: it is highlighted while the pointer is over
 * it, and a movable view shows the move cursor.
 */
public final class ObservableBinder {

	private ObservableBinder() {
	}

	public static void bind(Node view, ElementSelectable selectable) {
		view.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> selectable.setHighlighted(true));
		view.addEventHandler(MouseEvent.MOUSE_EXITED, e -> selectable.setHighlighted(false));
		// isMovable is read once here, so a later change does not change the cursor. A non-movable
		// view keeps its own cursor, and calling bind twice adds the handlers twice.
		if (selectable.isMovable()) {
			view.setCursor(Cursor.MOVE);
		}
	}
}
