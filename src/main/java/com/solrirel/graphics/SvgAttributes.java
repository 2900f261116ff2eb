/*
 * Joins map entries into name="value" pairs in the map's iteration order, skipping null values and
 * escaping the characters that would end or break a double-quoted XML attribute.
 */
package com.solrirel.graphics;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes SVG attributes; entries with a null value are left out.
 */
final class SvgAttributes {

	private SvgAttributes() {
	}

	static String of(Map<String, String> attributes) {
		return attributes.entrySet().stream().filter(entry -> entry.getValue() != null)
				.map(entry -> entry.getKey() + "=\"" + escape(entry.getValue()) + "\"")
				.collect(Collectors.joining(" "));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
