/*
 * Exposes the package's label dragging tool through one static factory for the canvas to call.
 */
package com.solrirel.ui.editor.graph.bendpoint.canvasinteraction;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ElementLabel;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;

/**
 * The mouse tools of the editor canvas in this package, for the canvas to start them.
 */
public final class LabelTools {

	private LabelTools() {
	}

	/**
	 * @return The tool that drags a connection label (snapping to other elements).
	 */
	public static MouseInteractionHandler labelDragger(ElementLabel label) {
		// Every call makes a new dragger bound to the given label, so no drag state is shared
		// between drags.
		return new ElementDragger(label);
	}
}
