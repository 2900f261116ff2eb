/*
 * Draws the selection rubber band as a dashed rectangle whose position, size and visibility the
 * selection tool sets.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.scene.layout.Region;

/**
 * The rubber band the selection tool draws while dragging over the canvas; the tool places and
 * sizes it. It lies outside the layout and lets mouse events through.
 */
public class SelectionRectangle extends Region {

	public SelectionRectangle() {
		getStyleClass().add("selection-rectangle");
		setStyle("-fx-border-color: -fx-accent; -fx-border-style: dashed; -fx-background-color: transparent;");
		// Unmanaged, so the parent's layout never moves or resizes it; it is mouse-transparent so
		// the drag's events reach the canvas; and it is hidden until the tool shows it.
		setManaged(false);
		setMouseTransparent(true);
		setVisible(false);
	}
}
