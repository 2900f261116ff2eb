/*
 * Describes the contract the canvas uses for selectable views. Only addChild must be written;
 * every other callback is a no-op default or a fixed answer. ObservableBinder reads isMovable
 * once, when it binds a view, and calls setHighlighted as the pointer enters and leaves.
 * isSelectable and the element lookup come from ModelContext.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

/**
 * A view on the editor canvas that the user can select: the canvas tells it when it is selected
 * or highlighted and which canvas it lies on; nodes that belong to it (labels, markers) are
 * attached to it.
 */
public interface ElementSelectable extends ModelContext {

	/**
	 * Shows the view as selected or not; views without a selected look ignore it.
	 */
	default void setSelected(boolean selected) {
	}

	/**
	 * Attaches a node that belongs to this view (a label, a marker).
	 */
	void addChild(Object child);

	/**
	 * @return <code>true</code> if the selection tool may drag the view.
	 */
	default boolean isMovable() {
		// ObservableBinder only gives the move cursor to views that answer true here, and it
		// checks only once, at bind time.
		return true;
	}

	/**
	 * Called when the view is put on a canvas.
	 */
	default void setOwner(EditorContext owner) {
	}

	/**
	 * Shows or hides the highlight a view gets while something that belongs to it is selected.
	 */
	default void setHighlighted(boolean highlighted) {
	}

	/**
	 * Fixes the size of the view.
	 */
	default void setSize(double width, double height) {
	}

	/**
	 * @return The layer of the view on the canvas: views with a higher order lie on top.
	 */
	default int getZOrder() {
		// With every view at 0 by default, views of equal order keep whatever stacking the canvas
		// gives them.
		return 0;
	}
}
