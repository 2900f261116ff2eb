/*
 * Computes a connection's polyline as a JavaFX binding over the two node centres and the model's
 * bendpoint list, and derives its midpoint as a second binding built on the first. Moving either
 * node, or changing the bendpoint list, invalidates the path, which in turn invalidates the
 * midpoint. Bendpoints are stored relative to the source centre, so moving the source carries
 * every bendpoint with it, while moving the target moves only the last segment.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.geometry.Point2D;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.api.model.Point;

/**
 * The geometry of a connection on the canvas: it runs from the outline of the source node through
 * its bendpoints to the outline of the target node, and is recomputed when a node or a bendpoint
 * moves.
 */
public class ElementHost {

	private final ZentitleProvider modelContext;

	private final NodeLocator source;

	private final NodeLocator target;

	private final ObjectBinding<List<Point2D>> path;

	private final ObjectBinding<Point2D> centerPoint;

	public ElementHost(ZentitleProvider modelContext, NodeLocator source, NodeLocator target) {
		this.modelContext = modelContext;
		this.source = source;
		this.target = target;
		Connection connection = modelContext.getConnectionModel();
		Observable[] dependencies = { source.centerProperty(), target.centerProperty(), connection.getPoints() };
		this.path = Bindings.createObjectBinding(this::computePath, dependencies);
		// Depending on the path binding alone is enough, because every change that alters the path
		// also invalidates it.
		this.centerPoint = Bindings.createObjectBinding(() -> middleOf(path.get()), path);
	}

	private List<Point2D> computePath() {
		Point2D sourceCenter = source.centerProperty().getValue();
		Point2D targetCenter = target.centerProperty().getValue();
		if (sourceCenter == null || targetCenter == null) {
			// Until both nodes have a centre, a two-point path at the origin keeps consumers
			// supplied with a list. middleOf then falls back to its first point, because both
			// segments have zero length.
			return List.of(Point2D.ZERO, Point2D.ZERO);
		}
		// the model keeps a bendpoint as its offset from the source's centre (as the exports draw it)
		List<Point2D> bends = new ArrayList<>();
		for (Point p : modelContext.getConnectionModel().getPoints()) {
			// Example: with the source centre at (100,50) and a stored point of (20,-10), the
			// bendpoint is drawn at (120,40).
			bends.add(sourceCenter.add(p.getX(), p.getY()));
		}
		List<Point2D> points = new ArrayList<>();
		// Each end is aimed at its neighbouring point on the path: the first bendpoint, or the
		// other node's centre when there are no bendpoints. computePath therefore always returns
		// at least two points.
		points.add(source.borderPoint(bends.isEmpty() ? targetCenter : bends.get(0)));
		points.addAll(bends);
		points.add(target.borderPoint(bends.isEmpty() ? sourceCenter : bends.get(bends.size() - 1)));
		return points;
	}

	/**
	 * @return The point halfway along the polyline.
	 */
	static Point2D middleOf(List<Point2D> points) {
		// Two passes are made: the first totals the length, and the second walks the segments
		// until half of that length is used up.
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += points.get(i - 1).distance(points.get(i));
		}
		double remaining = length / 2;
		for (int i = 1; i < points.size(); i++) {
			Point2D a = points.get(i - 1);
			Point2D b = points.get(i);
			double segment = a.distance(b);
			// Example: for (0,0), (30,0), (30,40) the length is 70 and half is 35. The first
			// segment uses 30, leaving 5, which gives (30,5) on the second segment. The check for
			// a positive length avoids dividing by zero on a repeated point.
			if (segment >= remaining && segment > 0) {
				return a.add(b.subtract(a).multiply(remaining / segment));
			}
			remaining -= segment;
		}
		return points.get(0);
	}

	/**
	 * @return The points of the connection: start on the source outline, the bendpoints, end on
	 *         the target outline.
	 */
	public ObjectBinding<List<Point2D>> pathProperty() {
		return path;
	}

	/**
	 * @return The middle of the connection, where its label is placed.
	 */
	public ObjectBinding<Point2D> centerPointProperty() {
		return centerPoint;
	}

	/**
	 * @return Where the marker of the connection is placed: its middle.
	 */
	public ObjectBinding<Point2D> positionProperty() {
		// This is the same binding object as centerPointProperty, so the marker and the label
		// always share one point.
		return centerPoint;
	}

	public ZentitleProvider getModelContext() {
		return modelContext;
	}

	public NodeLocator getSource() {
		return source;
	}

	public NodeLocator getTarget() {
		return target;
	}
}
