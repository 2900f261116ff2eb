/*
 * Canvas tool for one drag on a connection. The press picks which bendpoint index the drag works
 * on, and the drag moves the handle view, when there is one, with the pointer. The release puts
 * the handle back and commits one command to the canvas's command stack with the end point. A
 * fresh instance is made for each drag, so start and index hold the state of that drag only.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.InfoProvider;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ZentitleProvider;
import com.solrirel.U7pDh4gn4SwUebk.licensing.NetworkException;
import com.solrirel.U7pDh4gn4SwUebk.licensing.SlotUnlockAction;
import com.solrirel.api.model.Point;

/**
 * A drag that starts on a connection bends it: where the button is released, a bendpoint is added
 * to the part of the connection the drag started on; a drag that starts on a bendpoint's handle
 * moves that bendpoint there. One undoable step.
 */
class BendpointTool implements MouseInteractionHandler {

	private final ZentitleProvider line;

	private Point2D start;

	/** The index the new bendpoint takes: that of the segment the press hit. */
	private int index;

	/** The handle of the bendpoint the drag moves, null where the drag adds one. */
	private final InfoProvider handle;

	BendpointTool(ZentitleProvider line, InfoProvider handle) {
		this.line = line;
		this.handle = handle;
	}

	@Override
	public void onPress(EditorContext context, MouseEvent event, Point2D point) {
		// Taken from the event's own coordinates, not from the point argument. Release adds the
		// scene drag offset to it.
		start = new Point2D(event.getX(), event.getY());
		if (handle != null) {
			// Dragging a handle reuses that bendpoint's index, so no segment search is needed.
			index = handle.getBendpoint().getIndex();
			return;
		}
		List<Point2D> path = line.getRenderer().pathProperty().get();
		double nearest = Double.MAX_VALUE;
		// Segment i runs from path point i to i+1. The strict comparison keeps the first of
		// equally near segments. With fewer than two path points the loop does not run and index
		// keeps its previous value.
		for (int i = 0; i + 1 < path.size(); i++) {
			double distance = distance(start, path.get(i), path.get(i + 1));
			if (distance < nearest) {
				nearest = distance;
				index = i;
			}
		}
	}

	@Override
	public void onDrag(EditorContext context, MouseEvent event, Point2D point) {
		// The handle view is shifted while dragging only as feedback; the model is not changed
		// until release.
		if (handle != null) {
			((Node) handle).setTranslateX(point.getX());
			((Node) handle).setTranslateY(point.getY());
		}
	}

	@Override
	public void onRelease(EditorContext context, MouseEvent event) {
		// The shift is undone before committing, so the handle goes back to its place and the
		// redraw after the model change decides where it ends up.
		if (handle != null) {
			((Node) handle).setTranslateX(0);
			((Node) handle).setTranslateY(0);
		}
		// measured in the scene, as node drags are: a handle dragged past the edge shifts the canvas
		Point2D moved = context.dragOffset(event);
		// A pointer moved 2 pixels or less counts as a click, so nothing is committed. A release
		// with no press before it also commits nothing.
		if (start != null && moved.magnitude() > 2) {
			// kept as the offset from the source's centre
			Point2D offset = start.add(moved).subtract(line.getRenderer().getSource().centerProperty().getValue());
			Point point = new Point(offset.getX(), offset.getY());
			// A handle drag executes NetworkException and a drag from the line executes
			// SlotUnlockAction. Both get the connection, the offset and the index found on press.
			context.commands().execute(handle != null ? new NetworkException(line.getConnection(), point, index)
					: new SlotUnlockAction(line.getConnection(), point, index));
		}
	}

	/**
	 * @return The distance of <code>p</code> from the segment from <code>a</code> to <code>b</code>.
	 */
	private static double distance(Point2D p, Point2D a, Point2D b) {
		Point2D ab = b.subtract(a);
		double length = ab.dotProduct(ab);
		// t is the projection of p onto the segment, clamped to the ends. Example: a=(0,0),
		// b=(10,0), p=(15,3) gives t 1.5, clamped to 1, so the distance is to (10,0), about 5.83.
		// A segment of zero length measures to a.
		double t = length == 0 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dotProduct(ab) / length));
		return p.distance(a.add(ab.multiply(t)));
	}
}
