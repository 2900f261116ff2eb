/*
 * Factory methods that the canvas calls to start a mouse tool. Each call returns a new tool
 * instance, so no drag state is shared between gestures.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.InfoProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ZentitleProvider;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * The mouse tools of the editor canvas in this package, for the canvas to start them.
 */
public final class CanvasTools {

	private CanvasTools() {
	}

	/**
	 * @return The rubber band that selects the nodes it touches.
	 */
	public static MouseInteractionHandler selectionRectangle() {
		// A new tool per rubber-band drag.
		return new SelectionRectTool();
	}

	/**
	 * @return The tool that sets the margin and side of a node's indicators by dragging.
	 */
	public static MouseInteractionHandler nodeResize(ModelNode node) {
		return new NodeResizeTool(node);
	}

	/**
	 * @return The tool that adds a bendpoint to a connection by dragging from it.
	 */
	public static MouseInteractionHandler bendpoint(ZentitleProvider line) {
		return new BendpointTool(line, null);
	}

	/**
	 * @return The tool that moves a bendpoint by dragging its handle.
	 */
	public static MouseInteractionHandler bendpoint(InfoProvider handle) {
		// The connection is found through the handle's host, so the tool works on the connection
		// the handle belongs to.
		return new BendpointTool(handle.getHost().getModelContext(), handle);
	}
}
