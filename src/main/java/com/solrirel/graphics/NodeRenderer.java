/*
 * Writes one node as SVG into a shared buffer: the shape picked by its shape type, the centred
 * caption or post-it name, and each comment line stacked beneath. After render, getBounds gives
 * the node's box. isDrawn and boundaryPoint let connection drawing skip hidden nodes and end lines
 * on a node's edge instead of its centre. render and isDrawn use the same fold test, so a node
 * that is not drawn never gets bounds.
 */
package com.solrirel.graphics;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Draws one node: its shape in its colours, its caption (a post-it: its text) in the middle and the
 * results written in it below. A node folded into its construct is not drawn.
 */
class NodeRenderer extends Renderer {
	private final ModelNode node;
	private Bounds bounds;

	public NodeRenderer(ModelNode node) {
		this.node = node;
	}

	@Override
	void render(StringBuffer buffer) {
		// A node that WallUtils reports as folded into a single neighbour is left out entirely,
		// and bounds stays null.
		if (WallUtils.hasSingleFoldableNeighbor(node)) {
			return;
		}
		double x = node.getX();
		double y = node.getY();
		double width = node.getWidth();
		double height = node.getHeight();
		// A missing border width falls back to 1 and a missing shape to a rectangle, so the switch
		// never sees null.
		int strokeWidth = node.getBorderWidth() == null ? 1 : node.getBorderWidth();
		ShapeType shape = node.getShape() == null ? ShapeType.RECTANGLE : node.getShape();
		switch (shape) {
		case CIRCLE:
			// Locale.ROOT keeps decimal points in the numbers whatever the default locale; the
			// background's alpha part goes into fill-opacity, apart from the colour.
			buffer.append(String.format(java.util.Locale.ROOT,
					"<ellipse cx=\"%s\" cy=\"%s\" rx=\"%s\" ry=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke=\"%s\" stroke-width=\"%d\"/>\n",
					x + width / 2, y + height / 2, width / 2, height / 2, color(WallUtils.stripAlpha(node.getBackgroundColor()), "none"),
					WallUtils.alphaToOpacity(node.getBackgroundColor()), color(WallUtils.stripAlpha(node.getBorderColor()), "none"), strokeWidth));
			break;
		case HEXAGON:
			buffer.append(HexagonRenderer.builder().x(x).y(y).width(width).height(height).fill(node.getBackgroundColor())
					.stroke(node.getBorderColor()).strokeWidth(strokeWidth).build().render()).append('\n');
			break;
		case OCTAGON:
			buffer.append(OctagonRenderer.builder().x(x).y(y).width(width).height(height).fill(node.getBackgroundColor())
					.stroke(node.getBorderColor()).strokeWidth(strokeWidth).build().toSvg()).append('\n');
			break;
		default:
			buffer.append(RectSvgBuilder.builder().x(x).y(y).width(width).height(height).fill(node.getBackgroundColor())
					.stroke(node.getBorderColor()).strokeWidth(strokeWidth).build().render());
			break;
		}
		// The node's font size is an offset from 12, so 2 gives 14 and null gives 12.
		int fontSize = 12 + (node.getFontSize() == null ? 0 : node.getFontSize());
		// a post-it's text is its name
		buffer.append(TextSvgBuilder.builder().text(node.getModelType() == ModelElementType.POSTIT ? node.getName() : node.getCaption()).x(x + width / 2).y(y + height / 2 + fontSize / 3.0)
				.color(node.getInnerTextColor()).fontSize(fontSize).bold(node.getFontBold()).italic(node.getFontItalic())
				.underlined(node.getFontUnderlined()).build().render());
		// the results written inside the node, a line each, below its caption
		String[] results = node.getComment() == null ? new String[0] : node.getComment().split("\n");
		// Each comment line sits (i + 1) * 1.2 font sizes below the caption baseline; at size 12
		// the first is 14.4 below it and the second 28.8.
		for (int i = 0; i < results.length; i++) {
			buffer.append(TextSvgBuilder.builder().text(results[i]).x(x + width / 2).y(y + height / 2 + fontSize / 3.0 + (i + 1) * fontSize * 1.2)
					.color(node.getInnerTextColor()).fontSize(fontSize).build().render());
		}
		bounds = new BoundingBox(x, y, width, height);
	}

	private static String color(String color, String fallback) {
		return color == null ? fallback : color;
	}

	/**
	 * Null before render, or when the node is not drawn.
	 */
	public Bounds getBounds() {
		return bounds;
	}

	public boolean isDrawn() {
		return !WallUtils.hasSingleFoldableNeighbor(node);
	}

	public Point2D getCenter() {
		return new Point2D(node.getX() + node.getWidth() / 2, node.getY() + node.getHeight() / 2);
	}

	/**
	 * The point where the line from the centre towards the given point leaves the node's shape.
	 */
	public Point2D boundaryPoint(Point2D towards) {
		Point2D center = getCenter();
		Point2D direction = towards.subtract(center);
		if (direction.magnitude() == 0) {
			return center;
		}
		double a = node.getWidth() / 2;
		double b = node.getHeight() / 2;
		double scale;
		if (node.getShape() == ShapeType.CIRCLE) {
			// For an ellipse with half axes a and b, this scale puts direction * scale on the
			// curve, where (x/a)² + (y/b)² = 1.
			scale = 1 / Math.sqrt(Math.pow(direction.getX() / a, 2) + Math.pow(direction.getY() / b, 2));
		} else {
			// Every other shape, including hexagon, octagon and a null shape, is treated as its
			// bounding rectangle, using the smaller factor that reaches a side. For a 100 by 50
			// node and direction (100, 10), the factors are 0.5 and 2.5, so the point lies 50
			// right and 5 down. An axis with no movement drops out through Double.MAX_VALUE.
			scale = Math.min(direction.getX() == 0 ? Double.MAX_VALUE : a / Math.abs(direction.getX()),
					direction.getY() == 0 ? Double.MAX_VALUE : b / Math.abs(direction.getY()));
		}
		// Capping the scale at 1 returns the target itself when it already lies inside the shape.
		return center.add(direction.multiply(Math.min(1, scale)));
	}
}
