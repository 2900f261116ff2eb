/*
 * Writes an SVG marker holding one path, oriented along the line it ends and sized in user units.
 * A fill of exactly "none" passes through as it is, while any other fill and the stroke lose their
 * alpha part.
 */
package com.solrirel.graphics;

import static com.solrirel.graphics.WallUtils.stripAlpha;

import lombok.Builder;

/**
 * The SVG marker definition of a connection end (arrow head).
 */
@Builder
class SvgPathBuilder {
	private String id;
	private float markerWidth;
	private float markerHeight;
	private double refX;
	private double refY;
	private String path;
	private String fill;
	private String stroke;

	public String render() {
		return "<marker id=\"" + id + "\" markerWidth=\"" + markerWidth + "\" markerHeight=\"" + markerHeight
				+ "\" refX=\"" + refX + "\" refY=\"" + refY + "\" orient=\"auto\" markerUnits=\"userSpaceOnUse\">"
				+ "<path d=\"" + path + "\" fill=\"" + ("none".equals(fill) ? "none" : stripAlpha(fill)) + "\" stroke=\""
				+ stripAlpha(stroke) + "\"/></marker>\n";
	}
}
