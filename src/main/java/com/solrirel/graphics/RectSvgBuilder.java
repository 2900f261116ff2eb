/*
 * Builds the attributes of one SVG rect in a fixed order and lets SvgAttributes drop the null
 * entries, so rounded corners, stroke and opacities appear only when set. WallUtils splits each
 * colour into an RGB part and a separate opacity attribute.
 */
package com.solrirel.graphics;

import static com.solrirel.graphics.WallUtils.alphaToOpacity;
import static com.solrirel.graphics.WallUtils.stripAlpha;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;

/**
 * One SVG rectangle; colours may carry an alpha part ("#RRGGBBAA").
 */
@Builder
class RectSvgBuilder {
	private double x;
	private double y;
	private double width;
	private double height;
	private String fill;
	private String stroke;
	private Integer strokeWidth;
	private double rx;

	public String render() {
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("x", String.valueOf(x));
		attributes.put("y", String.valueOf(y));
		attributes.put("width", String.valueOf(width));
		attributes.put("height", String.valueOf(height));
		// A zero or negative radius writes no rx, which gives square corners.
		attributes.put("rx", rx > 0 ? String.valueOf(rx) : null);
		attributes.put("fill", fill == null ? "none" : stripAlpha(fill));
		attributes.put("fill-opacity", fill == null ? null : alphaToOpacity(fill));
		// No stroke colour is written without a positive stroke width, so a zero or missing width
		// leaves the outline undrawn.
		attributes.put("stroke", stroke == null || strokeWidth == null || strokeWidth <= 0 ? null : stripAlpha(stroke));
		attributes.put("stroke-opacity", stroke == null ? null : alphaToOpacity(stroke));
		attributes.put("stroke-width", strokeWidth == null ? null : String.valueOf(strokeWidth));
		return "<rect " + SvgAttributes.of(attributes) + "/>\n";
	}
}
