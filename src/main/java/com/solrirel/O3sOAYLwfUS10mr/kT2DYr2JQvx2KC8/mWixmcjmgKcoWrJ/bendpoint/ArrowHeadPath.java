/*
 * Draws a closed triangle whose corners follow three observable points: it moves to the first
 * point, draws lines to the two base points, then closes back to the start. Each corner's x and y
 * are bound, so the shape redraws whenever any of the three point bindings changes.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

class ArrowHeadPath extends Path {

	public ArrowHeadPath(ObjectBinding<Point2D> from, ObjectBinding<Point2D> base1Binding, ObjectBinding<Point2D> base2Binding) {

		getElements().add(createMoveTo(from));
		getElements().add(createLineTo(base1Binding));
		getElements().add(createLineTo(base2Binding));

		getElements().add(new ClosePath());
		
	}

	private LineTo createLineTo(ObservableValue<Point2D> point) {
		LineTo toPoint = new LineTo();
		// The only dependency is the point itself, so a new Point2D value recomputes both
		// coordinates; the value must be non-null whenever it is read.
		toPoint.xProperty().bind(Bindings.createDoubleBinding(
				() -> point.getValue().getX(), point));
		toPoint.yProperty().bind(Bindings.createDoubleBinding(
				() -> point.getValue().getY(), point));
		return toPoint;
	}

	private MoveTo createMoveTo(ObservableValue<Point2D> point) {
		MoveTo moveTo = new MoveTo();
		moveTo.xProperty().bind(Bindings.createDoubleBinding(
				() -> point.getValue().getX(), point));
		moveTo.yProperty().bind(Bindings.createDoubleBinding(
				() -> point.getValue().getY(), point));
		return moveTo;
	}


}
