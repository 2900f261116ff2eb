/*
 * Turns a model's connections into SVG edge strings and answers geometry queries about them.
 * register walks each connection, gets its path from pathOf and keeps a prebuilt renderer in
 * edges. offsetOf and boundsOf reuse the same per-connection path cache, so every caller sees one
 * path per connection. Node centres come from the supplied renderers, and a dongle's centre comes
 * from the middle of its linked connection.
 */
package com.solrirel.graphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * The geometry of the connections for the SVG export: each connection runs from the border of
 * its source through its bendpoints (stored relative to the source's centre) to the border of its
 * target. A connection that ends at another connection ends at the middle of that one.
 */
class ClassAnchor2 {
	/**
	 * Keyed by String.valueOf of the node id; a node missing here falls back to its model bounds.
	 */
	private final Map<String, NodeRenderer> nodes;
	private final Map<Connection, List<Point2D>> paths = new HashMap<>();
	private final List<Renderer> edges = new ArrayList<>();

	public ClassAnchor2(Map<String, NodeRenderer> nodes) {
		this.nodes = nodes;
	}

	public void register(ModelDocument model) {
		for (Connection connection : model.getGroups()) {
			List<Point2D> points = pathOf(connection);
			// A path with fewer than two points has no segment to draw.
			if (isCollapsed(connection) || points.size() < 2) {
				continue;
			}
			String color = connection.getBorderColor() == null ? "#000000" : connection.getBorderColor();
			// The width is the larger of the result width and the border width, e.g. a result
			// width of 0.5 with no border width gives 1.
			String line = EdgePathRenderer.builder().points(points).stroke(color)
					.strokeWidth(Math.max(connection.resultWidthProperty().get(), connection.getBorderWidth() == null ? 1 : connection.getBorderWidth()))
					.sourceArrowId(ArrowHeadRenderer.arrowId(color, connection.getSourceDecoration(), true))
					.targetArrowId(ArrowHeadRenderer.arrowId(color, connection.getTargetDecoration(), false))
					.lineStyle(connection.getLineStyle()).build().render();
			// The SVG text is built once above; the renderer only appends it.
			edges.add(new Renderer() {
				@Override
				void render(StringBuffer buffer) {
					buffer.append(line);
				}
			});
		}
	}

	public List<Renderer> getEdges() {
		return edges;
	}

	public boolean isCollapsed(Connection connection) {
		return WallUtils.hasFoldableEnd(connection);
	}

	/**
	 * The anchor of the connection's label: the middle of its path moved by the label's offset.
	 */
	public Point2D offsetOf(Connection connection) {
		Point2D middle = middleOf(pathOf(connection));
		return connection.getLabel() == null ? middle
				: middle.add(connection.getLabel().getX(), connection.getLabel().getY());
	}

	public Bounds boundsOf(Connection connection) {
		List<Point2D> points = pathOf(connection);
		// Only an empty path reaches the orElse defaults, giving a zero-size box at the origin.
		double minX = points.stream().mapToDouble(Point2D::getX).min().orElse(0);
		double minY = points.stream().mapToDouble(Point2D::getY).min().orElse(0);
		double maxX = points.stream().mapToDouble(Point2D::getX).max().orElse(0);
		double maxY = points.stream().mapToDouble(Point2D::getY).max().orElse(0);
		return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
	}

	private List<Point2D> pathOf(Connection connection) {
		List<Point2D> known = paths.get(connection);
		if (known != null) {
			return known;
		}
		// An empty placeholder is cached first, so a dongle cycle that leads back here gets an
		// empty path (and so Point2D.ZERO) instead of recursing without end.
		paths.put(connection, List.of());
		Point2D sourceCenter = centerOf(connection.getSource());
		Point2D targetCenter = centerOf(connection.getTarget());
		List<Point2D> bends = new ArrayList<>();
		for (Point p : connection.getPoints()) {
			// A source centre of (100,50) with a bendpoint of (20,-10) gives (120,40).
			bends.add(sourceCenter.add(p.getX(), p.getY()));
		}
		List<Point2D> points = new ArrayList<>();
		// With no bends, each end is clipped toward the other node's centre; otherwise it is
		// clipped toward its nearest bendpoint.
		points.add(endOf(connection.getSource(), bends.isEmpty() ? targetCenter : bends.get(0)));
		points.addAll(bends);
		points.add(endOf(connection.getTarget(), bends.isEmpty() ? sourceCenter : bends.get(bends.size() - 1)));
		paths.put(connection, points);
		return points;
	}

	private Point2D centerOf(ModelNode node) {
		if (node.getModelType() == ModelElementType.DONGLE) {
			// This can recurse into pathOf for the linked connection.
			return middleOf(pathOf(node.getDongleLink()));
		}
		NodeRenderer renderer = nodes.get(String.valueOf(node.getId()));
		// Without a renderer, the centre comes from the model bounds, e.g. x 10 and width 40 give
		// 30.
		return renderer != null ? renderer.getCenter()
				: new Point2D(node.getX() + node.getWidth() / 2, node.getY() + node.getHeight() / 2);
	}

	private Point2D endOf(ModelNode node, Point2D towards) {
		NodeRenderer renderer = node.getModelType() == ModelElementType.DONGLE ? null : nodes.get(String.valueOf(node.getId()));
		// Dongles and nodes without a renderer end at their centre, not on a border.
		return renderer != null ? renderer.boundaryPoint(towards) : centerOf(node);
	}

	/**
	 * The point halfway along the path.
	 */
	private static Point2D middleOf(List<Point2D> points) {
		if (points.isEmpty()) {
			return Point2D.ZERO;
		}
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += points.get(i - 1).distance(points.get(i));
		}
		double half = length / 2;
		// The second pass walks segments until the remaining half fits in one and interpolates
		// there. For (0,0),(10,0),(10,10): length 20, half 10, which gives (10,0). Zero-length
		// segments are passed over.
		for (int i = 1; i < points.size(); i++) {
			double segment = points.get(i - 1).distance(points.get(i));
			if (half <= segment && segment > 0) {
				return points.get(i - 1).add(points.get(i).subtract(points.get(i - 1)).multiply(half / segment));
			}
			half -= segment;
		}
		// Reached when every segment has zero length, e.g. all points coincide.
		return points.get(points.size() - 1);
	}
}
