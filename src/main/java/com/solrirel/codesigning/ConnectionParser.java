/*
 * Builds a Connection from an XML element. createElement supplies a fresh Connection, and
 * readProperties casts it and hands it to fillFromXml. fillFromXml resolves the source and target
 * ids against a cache of endpoints keyed by id, then copies visibility, bendpoints and style
 * attributes. Endpoints must be in the cache before a connection that names them is read.
 */
package com.solrirel.codesigning;

import java.util.List;
import java.util.Map;

import org.jdom2.Element;

final class ConnectionParser extends ElementReader {
	
	private static final String SOURCE_KEY ="source";
	private static final String TARGET_KEY ="target";
	private static final String VISIBLE_KEY ="visible";
	
	private static final String BACKGROUND_COLOR_KEY ="backgroundColor";
	private static final String INNER_TEXT_COLOR_KEY ="innerTextColor";
	private static final String OUTER_TEXT_COLOR_KEY ="outerTextColor";
	private static final String BORDER_COLOR_KEY ="borderColor";
	private static final String BORDER_WIDTH_KEY ="borderWidth";
	private static final String FONT_SIZE_KEY ="fontSize";
	private static final String FONT_ITALIC_KEY ="fontItalic";
	private static final String FONT_BOLD_KEY ="fontBold";

	@Override
	protected void readProperties(Element from, VisualElement to, Map cache) {
		fillFromXml(from, (Connection)to, cache);
	}
	
	@Override
	protected VisualElement createElement() {
		return createConnection();
	}
	
	protected void fillFromXml(Element from, Connection to, Map<Integer, ConnectionEndpoint> cache) {
		// Map.get returns null for an id that is not in the cache, so an unknown or absent
		// endpoint leaves a null source; 0 is passed to readInt as the fallback id.
		to.setSource(cache.get(readInt(from, SOURCE_KEY, 0)));
		
		to.setTarget(cache.get(readInt(from, TARGET_KEY, 0)));
		
		to.setVisible(readBoolean(from,VISIBLE_KEY,true));
		
		// Each "bendpoint" child becomes one Bendpoint, added in document order; -1 is passed as
		// the fallback for each missing coordinate.
		final List<Element> children = from.getChildren("bendpoint");
		for (Element child : children) {
			to.addBendpoint(new Bendpoint(readInt(child, "w1", -1),
					readInt(child, "h1", -1),
					readInt(child, "w2", -1),
					readInt(child, "h2", -1)));
		}
        
        // Colours are copied as raw attribute strings and are null when the attribute is absent.
        to.setBackgroundColor(from.getAttributeValue(BACKGROUND_COLOR_KEY));
        to.setInnerTextColor(from.getAttributeValue(INNER_TEXT_COLOR_KEY));
        to.setOuterTextColor(from.getAttributeValue(OUTER_TEXT_COLOR_KEY));
        to.setBorderColor(from.getAttributeValue(BORDER_COLOR_KEY));
        // A non-numeric value gives null rather than an error: "12" gives 12, but "12px" gives
        // null.
        to.setBorderWidth(parseIntOrNull(from.getAttributeValue(BORDER_WIDTH_KEY)));
        to.setFontSize(parseIntOrNull(from.getAttributeValue(FONT_SIZE_KEY)));
        to.setFontBold(readBoolean(from,FONT_BOLD_KEY,false));
        to.setFontItalic(readBoolean(from,FONT_ITALIC_KEY,false));
	}
	
	/**
	 * Returns null both for an absent value and for any parse failure, so callers cannot tell the
	 * two apart.
	 */
	private Integer parseIntOrNull(String val) {
		if(val != null) {
			try {
				return Integer.parseInt(val);
			}catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Factory used by createElement; a subclass can override it to return a different Connection.
	 */
	protected Connection createConnection() {
		return new Connection();
	}

}
