/*
 * Builds one SVG text element anchored at its middle, with optional bold, italic and underline,
 * and the colour's alpha written as fill-opacity. A text with line breaks becomes one tspan per
 * line, each reset to the same x, so every line is centred on its own. A null text gives an empty
 * element.
 */
package com.solrirel.graphics;

import static com.solrirel.graphics.WallUtils.alphaToOpacity;
import static com.solrirel.graphics.WallUtils.stripAlpha;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;

/**
 * One SVG text, centred on its position; the lines of a text with line breaks are stacked.
 */
@Builder
class TextSvgBuilder {
	private String text;
	private double x;
	private double y;
	private String color;
	private int fontSize;
	private Boolean bold;
	private Boolean italic;
	private Boolean underlined;

	public String render() {
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("x", String.valueOf(x));
		attributes.put("y", String.valueOf(y));
		attributes.put("text-anchor", "middle");
		attributes.put("font-family", "sans-serif");
		attributes.put("font-size", String.valueOf(fontSize));
		attributes.put("font-weight", Boolean.TRUE.equals(bold) ? "bold" : null);
		attributes.put("font-style", Boolean.TRUE.equals(italic) ? "italic" : null);
		attributes.put("text-decoration", Boolean.TRUE.equals(underlined) ? "underline" : null);
		attributes.put("fill", color == null ? null : stripAlpha(color));
		attributes.put("fill-opacity", color == null ? null : alphaToOpacity(color));
		StringBuilder out = new StringBuilder("<text ").append(SvgAttributes.of(attributes)).append(">");
		// Splitting drops trailing empty lines, so a final line break adds no blank tspan.
		String[] lines = text == null ? new String[0] : text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines.length == 1) {
				out.append(SvgAttributes.escape(lines[i]));
			} else {
				// The first tspan keeps dy 0 so it stays on the given y; at font size 12 each
				// later line moves 14.4 further down.
				out.append("<tspan x=\"").append(x).append("\" dy=\"").append(i == 0 ? 0 : fontSize * 1.2).append("\">")
						.append(SvgAttributes.escape(lines[i])).append("</tspan>");
			}
		}
		return out.append("</text>\n").toString();
	}
}
