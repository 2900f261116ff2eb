/*
 * Measures the width and height a text takes with an inline CSS style. It builds a throwaway Text
 * node, puts it in a throwaway scene so that CSS can be applied, and reads its layout bounds.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.text.Text;

/**
 * Measures how much room a text takes on the canvas when drawn with a CSS style (font family,
 * size, weight).
 */
public final class TextMetrics {

	private TextMetrics() {
	}

	/**
	 * @return The width and height of the text in the style; (0, 0) for no text.
	 */
	public static Point2D measure(String text, String style) {
		if (text == null || text.isEmpty()) {
			return Point2D.ZERO;
		}
		Text node = new Text(text);
		node.setStyle(style == null ? "" : style);
		// CSS is applied only to nodes in a scene
		new Scene(new Group(node));
		// applyCss resolves the style at once; without it the layout bounds would still use the
		// default font.
		node.applyCss();
		// Layout bounds give the text's logical box, which is what a label of the same style needs
		// for room.
		Bounds bounds = node.getLayoutBounds();
		return new Point2D(bounds.getWidth(), bounds.getHeight());
	}
}
