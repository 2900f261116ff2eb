/*
 * Computes snapping for one drag and owns the two dashed guide lines that show it. The guides
 * reach the canvas only through EditorContext.addDragState and leave it through removeDragState
 * with the same instance. snap scans every visible element view except the dragged one and picks
 * the nearest centre on each axis separately, within SNAP_DISTANCE. It then moves, shows or hides
 * each guide to match. The result is the snapped centre, or null when neither axis snapped.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * The snap guides of one drag on the canvas: while an element is dragged, its centre snaps to the
 * centre line of another element that lies within {@link #SNAP_DISTANCE}, and a guide line shows
 * the line snapped to.
 */
public class DragState {

	/** How near (in pixels) a centre must come to another element's centre line to snap. */
	public static final double SNAP_DISTANCE = 5;

	private final Line horizontalGuide = createGuide();

	private final Line verticalGuide = createGuide();

	/**
	 * Unmanaged so the Pane's layout ignores the guides, mouse-transparent so they never take the
	 * press or the drag, and hidden until snap finds a match.
	 */
	private static Line createGuide() {
		Line line = new Line();
		line.getStyleClass().add("snap-guide");
		line.setStyle("-fx-stroke: -fx-accent; -fx-stroke-dash-array: 4 4;");
		line.setManaged(false);
		line.setMouseTransparent(true);
		line.setVisible(false);
		return line;
	}

	/**
	 * @return The guide lines to show on the canvas during the drag.
	 */
	public List<Node> getGuides() {
		return List.of(horizontalGuide, verticalGuide);
	}

	/**
	 * Snaps the dragged element's centre to the other elements of the canvas.
	 *
	 * @param context the canvas
	 * @param center the dragged element's centre when the drag started
	 * @param offset how far the pointer moved since the drag started
	 * @param dragged the dragged view, which is not snapped to itself
	 * @return The snapped centre, or null if no other element is near enough.
	 */
	public Point2D snap(EditorContext context, Point2D center, Point2D offset, Node dragged) {
		Point2D wanted = center.add(offset);
		Double snappedX = null;
		Double snappedY = null;
		// The best distance starts at the threshold and shrinks with each match. A later element
		// wins only if it is at least as near, and ties go to the later element because of the <=
		// test.
		double bestX = SNAP_DISTANCE;
		double bestY = SNAP_DISTANCE;
		for (ModelContext element : context.getElementList()) {
			Node node = element.getNode();
			// Hidden views take no part in snapping.
			if (node == dragged || !node.isVisible()) {
				continue;
			}
			Bounds bounds = node.getBoundsInParent();
			// Axes are matched separately, so x can snap to one element and y to another. Example:
			// for a wanted centre (102, 50), an element centred at (100, 300) gives dx 2, so x
			// snaps to 100 while y stays free.
			double dx = Math.abs(bounds.getCenterX() - wanted.getX());
			if (dx <= bestX) {
				bestX = dx;
				snappedX = bounds.getCenterX();
			}
			double dy = Math.abs(bounds.getCenterY() - wanted.getY());
			if (dy <= bestY) {
				bestY = dy;
				snappedY = bounds.getCenterY();
			}
		}
		// A guide spans the canvas's full layout bounds along its own direction.
		Bounds area = context.getLayoutBounds();
		// Visibility is set on every call, so a guide hides as soon as its axis stops snapping.
		verticalGuide.setVisible(snappedX != null);
		if (snappedX != null) {
			verticalGuide.setStartX(snappedX);
			verticalGuide.setEndX(snappedX);
			verticalGuide.setStartY(area.getMinY());
			verticalGuide.setEndY(area.getMaxY());
		}
		horizontalGuide.setVisible(snappedY != null);
		if (snappedY != null) {
			horizontalGuide.setStartY(snappedY);
			horizontalGuide.setEndY(snappedY);
			horizontalGuide.setStartX(area.getMinX());
			horizontalGuide.setEndX(area.getMaxX());
		}
		if (snappedX == null && snappedY == null) {
			return null;
		}
		// An axis without a match keeps the pointer-derived coordinate, so a snap on one axis
		// alone still returns a point.
		return new Point2D(snappedX != null ? snappedX : wanted.getX(), snappedY != null ? snappedY : wanted.getY());
	}
}
