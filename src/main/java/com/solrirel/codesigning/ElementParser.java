package com.solrirel.codesigning;

import java.util.Map;

import org.jdom2.Element;

/**
 * Base parser for connection endpoints of type E. readProperties copies the common attributes onto
 * the endpoint: caption, description, colours, border width, font size, bold and italic.
 * fillFromXml is a separate public entry that casts the target to E and passes it to fillExtra.
 * fillExtra does nothing here, and subclasses override it for type-specific fields. readProperties
 * never calls fillExtra, so the two paths run independently.
 */
abstract class ElementParser<E extends ConnectionEndpoint> extends ElementReader<E> {
	public static final String ID_KEY= "id";
	private static final String NAME_KEY ="name";
	private static final String DESCRIPTION_KEY ="description";
	
	private static final String BACKGROUND_COLOR_KEY ="backgroundColor";
	private static final String INNER_TEXT_COLOR_KEY ="innerTextColor";
	private static final String OUTER_TEXT_COLOR_KEY ="outerTextColor";
	private static final String BORDER_COLOR_KEY ="borderColor";
	private static final String BORDER_WIDTH_KEY ="borderWidth";
	private static final String FONT_SIZE_KEY ="fontSize";
	private static final String FONT_ITALIC_KEY ="fontItalic";
	private static final String FONT_BOLD_KEY ="fontBold";
	
	
	/**
	 * Final, so subclasses extend parsing through fillExtra instead; the cast to E is unchecked.
	 */
	public final void fillFromXml(Element from, Object to, Map<Integer, ConnectionEndpoint> cache) {
		fillExtra(from,(E)to,cache);
	}

	protected void fillExtra(Element from, E to, Map<Integer, ConnectionEndpoint> cache) {
		;
	}
	
	@Override
	protected void readProperties(Element from, E to, Map<Integer, ConnectionEndpoint> cache){
		// A missing name attribute gives an empty caption rather than null.
		to.setCaption(from.getAttributeValue(NAME_KEY,""));
        // Description and colour values are null when their attributes are absent.
        to.setDescription(from.getAttributeValue(DESCRIPTION_KEY));
        to.setBackgroundColor(from.getAttributeValue(BACKGROUND_COLOR_KEY));
        to.setInnerTextColor(from.getAttributeValue(INNER_TEXT_COLOR_KEY));
        to.setOuterTextColor(from.getAttributeValue(OUTER_TEXT_COLOR_KEY));
        to.setBorderColor(from.getAttributeValue(BORDER_COLOR_KEY));
        // A missing or non-numeric width or font size becomes null through parseIntOrNull.
        to.setBorderWidth(parseIntOrNull(from.getAttributeValue(BORDER_WIDTH_KEY)));
        to.setFontSize(parseIntOrNull(from.getAttributeValue(FONT_SIZE_KEY)));
        // Bold and italic default to false when the attribute is absent.
        to.setFontBold(readBoolean(from,FONT_BOLD_KEY,false));
        to.setFontItalic(readBoolean(from,FONT_ITALIC_KEY,false));
	}
	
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
}
