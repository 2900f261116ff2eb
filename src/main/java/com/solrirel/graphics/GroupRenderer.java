/*
 * Turns one connection's top connection into SVG: a white box sized to the text, bordered in the
 * connection's colour, with the text centred inside. The box is centred on the external label
 * position and appended to the caller's buffer. render must run before getBounds, which returns
 * null until a box has been drawn.
 */
package com.solrirel.graphics;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;

/**
 * Draws the fixed value (constraint) of a connection in a box at the connection's external label
 * position, when it has both. Nothing is drawn for a connection that is folded away.
 */
class GroupRenderer extends Renderer {
	private final Connection connection;
	private final boolean collapsed;
	private Bounds bounds;

	public GroupRenderer(Connection connection, boolean collapsed) {
		this.connection = connection;
		this.collapsed = collapsed;
	}

	@Override
	void render(StringBuffer buffer) {
		if (collapsed || connection.getExternalLabelPosition() == null || !connection.hasTopConnection()) {
			return;
		}
		String text = connection.getTopConnection().asString();
		// Each character gets 8 units plus 8 of margin, so a 3-character text gives a box 32 wide,
		// and x lies 16 left of the label position.
		double width = 8 * text.length() + 8;
		double height = 18;
		double x = connection.getExternalLabelPosition().getX() - width / 2;
		double y = connection.getExternalLabelPosition().getY() - height / 2;
		buffer.append(RectSvgBuilder.builder().x(x).y(y).width(width).height(height).fill("#FFFFFF")
				.stroke(connection.getBorderColor()).strokeWidth(1).build().render());
		buffer.append(TextSvgBuilder.builder().text(text).x(x + width / 2).y(y + height - 5)
				.color(connection.getBorderColor()).fontSize(12).build().render());
		bounds = new BoundingBox(x, y, width, height);
	}

	public Bounds getBounds() {
		return bounds;
	}
}
