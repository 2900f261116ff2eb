/*
 * Locates one end of a connection, either on a node view or on the middle of another connection's
 * view. The two constructors set exactly one of view and path, and every method branches on
 * whether path is null. The bindings it hands out let connection lines follow the end's position,
 * visibility and focus. borderPoint clips a line so that it stops at the node's outline.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

import com.solrirel.api.model.ModelElementType.ShapeType;

/**
 * Where an end of a connection lies: the view of the node at that end, its centre, whether it is
 * shown and whether it has the user's attention (selected or under the pointer). A connection that
 * ends on a path (a moderation, a quadratic effect's link) ends in the middle of the path's view.
 */
public class NodeLocator {

	private final ModelElementControl view;

	/** The view of the path this end lies on, null for a node's end. */
	private final ZentitleProvider path;

	public NodeLocator(ModelElementControl view) {
		this.view = view;
		this.path = null;
	}

	public NodeLocator(ZentitleProvider path) {
		this.view = null;
		this.path = path;
	}

	public ModelElementControl getView() {
		return view;
	}

	/**
	 * @return The centre of the node view on the canvas; it changes when the view moves.
	 */
	public ObservableValue<Point2D> centerProperty() {
		// On a path the renderer's centre point is used, so a connection ending on another
		// connection follows that connection's midpoint as it moves.
		return path != null ? path.getRenderer().centerPointProperty() : view.centerProperty();
	}

	public BooleanBinding getVisibleBinding() {
		Node shown = path != null ? path : view;
		// The binding tracks only the visible property of the view or path view itself, not of its
		// parents.
		return Bindings.createBooleanBinding(shown::isVisible, shown.visibleProperty());
	}

	public BooleanBinding getFocusBinding() {
		Node shown = path != null ? path : view;
		ObservableBooleanValue selected = path != null ? path.selectedProperty() : view.selectedProperty();
		// True while the end is selected or the pointer is over it; it recomputes on a change of
		// either one.
		return Bindings.createBooleanBinding(() -> selected.get() || shown.isHover(), selected, shown.hoverProperty());
	}

	/**
	 * @return The point where the line from the node's centre to <code>towards</code> leaves the
	 *         node's outline (its ellipse for a circle, else its bounding box); the centre if
	 *         <code>towards</code> lies on it, or the end lies on a path.
	 */
	public Point2D borderPoint(Point2D towards) {
		if (path != null) {
			return centerProperty().getValue();
		}
		// Bounds in the parent, so the centre and direction are in the same coordinates as the
		// canvas point passed in.
		Bounds bounds = view.getBoundsInParent();
		Point2D center = new Point2D(bounds.getCenterX(), bounds.getCenterY());
		Point2D direction = towards.subtract(center);
		double halfWidth = bounds.getWidth() / 2;
		double halfHeight = bounds.getHeight() / 2;
		// A target on the centre gives no direction, and an empty or negative size gives no
		// outline, so the centre is returned.
		if (direction.magnitude() == 0 || halfWidth <= 0 || halfHeight <= 0) {
			return center;
		}
		double scale;
		if (view.getElement().getShape() == ShapeType.CIRCLE) {
			double ex = direction.getX() / halfWidth;
			double ey = direction.getY() / halfHeight;
			// The direction is normalised by the ellipse's half axes and then scaled back to unit
			// length. Example: half sizes 50 by 50 and direction (30,40) give ex 0.6 and ey 0.8,
			// so scale is 1 and the point lies on the circle.
			scale = 1 / Math.sqrt(ex * ex + ey * ey);
		}
		else {
			// The distance to each side of the box is taken as a factor of the direction, and the
			// nearer side wins. Example: bounds 100 by 50 and direction (100,0) give sx 0.5 and no
			// sy limit, so the point is 50 pixels right of the centre. A zero component cannot
			// limit the scale.
			double sx = direction.getX() == 0 ? Double.MAX_VALUE : halfWidth / Math.abs(direction.getX());
			double sy = direction.getY() == 0 ? Double.MAX_VALUE : halfHeight / Math.abs(direction.getY());
			scale = Math.min(sx, sy);
		}
		// Capping at 1 means a target inside the outline is returned as it is instead of being
		// pushed out to the border.
		return center.add(direction.multiply(Math.min(1, scale)));
	}
}
