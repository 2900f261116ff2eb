package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Rectangle;

/**
 * The handles of a connection's bendpoints: a small square on each, shown while the connection
 * is selected.
 */
public class EdgeElement extends Group {

	/** The side length of a handle in pixels. */
	public static final double HANDLE_SIZE = 6;

	private final ElementHost host;

	public EdgeElement(ElementHost host) {
		this.host = host;
		setManaged(false);
		visibleProperty().bind(host.getModelContext().selectedProperty());
		host.pathProperty().addListener((v, o, n) -> update());
		update();
	}

	private void update() {
		getChildren().clear();
		List<Point2D> points = host.pathProperty().get();
		// the first and last point are the ends on the node outlines, not bendpoints
		for (int i = 1; i < points.size() - 1; i++) {
			Point2D p = points.get(i);
			Rectangle handle = new Rectangle(p.getX() - HANDLE_SIZE / 2, p.getY() - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
			handle.getStyleClass().add("bendpoint-handle");
			getChildren().add(handle);
		}
	}
}
