/*
 * Keeps one square handle for each interior point of a connection's path. All handles are rebuilt
 * whenever the host's path property changes. The group is unmanaged and visible only while the
 * host's model context is selected. Each handle exposes its Bendpoint and the host's connection,
 * so the editor's press handling can find it as an InfoProvider and start a bendpoint drag.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Rectangle;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

/**
 * The handles of a connection's bendpoints: a small square on each, shown while the connection
 * is selected. A double click on a handle removes the bendpoint.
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
		// Handles are recreated rather than moved, so a reference to an old Handle is stale after
		// any path change.
		getChildren().clear();
		List<Point2D> points = host.pathProperty().get();
		// the first and last point are the ends on the node outlines, not bendpoints
		for (int i = 1; i < points.size() - 1; i++) {
			Point2D p = points.get(i);
			// Bendpoint indices start at 0 for the second path point. Example: a 4-point path
			// gives handles with indices 0 and 1.
			getChildren().add(new Handle(new Bendpoint(i - 1, new SimpleObjectProperty<>(p), false)));
		}
	}

	/**
	 * The handle of one bendpoint.
	 */
	private class Handle extends Rectangle implements ModelContext, InfoProvider {

		private final Bendpoint bendpoint;

		Handle(Bendpoint bendpoint) {
			super(HANDLE_SIZE, HANDLE_SIZE);
			this.bendpoint = bendpoint;
			Point2D p = bendpoint.getPosition();
			// Shifted by half the side so the square is centred on the point.
			setX(p.getX() - HANDLE_SIZE / 2);
			setY(p.getY() - HANDLE_SIZE / 2);
			getStyleClass().add("bendpoint-handle");
		}

		@Override
		public Bendpoint getBendpoint() {
			return bendpoint;
		}

		/** A handle is not selected itself: a click on it keeps its connection selected. */
		@Override
		public boolean isSelectable() {
			return false;
		}

		@Override
		public ElementHost getHost() {
			return host;
		}

		@Override
		public ModelElement getModelElement() {
			// Every handle of this group reports the same connection, the one of its host's model
			// context.
			return host.getModelContext().getConnection();
		}
	}
}
