package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

import com.solrirel.api.model.ConnectionDecorationType;

/**
 * Draws a connection: its line through the bendpoints in the connection's line style, and the
 * decoration (arrow head) at each end that has one.
 */
public class IndexKey extends SkinBase<ZentitleProvider> {

	/** How long (in pixels) an arrow head is along the line. */
	static final double ARROW_LENGTH = 12;

	/** Half the width (in pixels) of an arrow head's base. */
	static final double ARROW_HALF_WIDTH = 5;

	private final Path line = new Path();

	private final Group decorations = new Group();

	public IndexKey(ZentitleProvider control) {
		super(control);
		// the mouse goes on to the canvas, whose tools select, move, connect and delete the element
		consumeMouseEvents(false);
		ElementHost host = control.getRenderer();
		// a bent line is an open path: its fill would cover the area between its segments
		line.styleProperty().bind(Bindings.concat(control.lineStyleProperty(), ";-fx-fill: null;"));
		host.pathProperty().addListener((v, o, n) -> updateLine(n));
		updateLine(host.pathProperty().get());
		control.sourceDecorationProperty().addListener((v, o, n) -> updateDecorations());
		control.targetDecorationProperty().addListener((v, o, n) -> updateDecorations());
		updateDecorations();
		// the line is drawn in canvas coordinates: the skin's layout must not move it
		line.setManaged(false);
		decorations.setManaged(false);
		getChildren().addAll(line, decorations);
	}

	private void updateLine(List<Point2D> points) {
		line.getElements().clear();
		if (points.isEmpty()) {
			return;
		}
		line.getElements().add(new MoveTo(points.get(0).getX(), points.get(0).getY()));
		points.stream().skip(1).forEach(p -> line.getElements().add(new LineTo(p.getX(), p.getY())));
	}

	private void updateDecorations() {
		decorations.getChildren().clear();
		ElementHost host = getSkinnable().getRenderer();
		ObjectBinding<List<Point2D>> path = host.pathProperty();
		addDecoration(getSkinnable().targetDecorationProperty(),
				Bindings.createObjectBinding(() -> last(path.get(), 0), path),
				Bindings.createObjectBinding(() -> last(path.get(), 1), path));
		addDecoration(getSkinnable().sourceDecorationProperty(),
				Bindings.createObjectBinding(() -> path.get().get(0), path),
				Bindings.createObjectBinding(() -> path.get().get(1), path));
	}

	private static Point2D baseCorner(Point2D tip, Point2D back, double side) {
		Point2D along = tip.subtract(back);
		return VectorMath.pointAtDistance(back.subtract(along), back.add(along), side);
	}

	private static Point2D last(List<Point2D> points, int fromEnd) {
		return points.get(points.size() - 1 - fromEnd);
	}

	/**
	 * Adds an arrow head with its tip at <code>tip</code>, pointing away from <code>before</code>.
	 */
	private void addDecoration(ObservableValue<ConnectionDecorationType> type, ObjectBinding<Point2D> tip,
			ObjectBinding<Point2D> before) {
		if (type.getValue() == null || type.getValue() == ConnectionDecorationType.NONE) {
			return;
		}
		ObjectBinding<Point2D> back = Bindings.createObjectBinding(() -> {
			Point2D direction = tip.get().subtract(before.get());
			if (direction.magnitude() == 0) {
				return tip.get();
			}
			return tip.get().subtract(direction.normalize().multiply(ARROW_LENGTH));
		}, tip, before);
		// the base corners lie beside the back point, on both sides of the line
		ObjectBinding<Point2D> base1 = Bindings.createObjectBinding(() -> baseCorner(tip.get(), back.get(), ARROW_HALF_WIDTH), tip, back);
		ObjectBinding<Point2D> base2 = Bindings.createObjectBinding(() -> baseCorner(tip.get(), back.get(), -ARROW_HALF_WIDTH), tip, back);
		ArrowHeadPath head = new ArrowHeadPath(tip, base1, base2);
		head.styleProperty().bind(type.getValue() == ConnectionDecorationType.ARROW
				? Bindings.concat(getSkinnable().decorationStyleProperty(), ";-fx-fill: transparent;")
				: getSkinnable().decorationStyleProperty());
		decorations.getChildren().add(head);
	}
}
