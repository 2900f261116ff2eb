package com.solrirel.codesigning;

import java.util.Map;

import org.jdom2.Element;

final class TextStyleReader extends ElementReader {
	
    private static final String CREATION_DATE_KEY  = "creation_date";
	private static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	private static final String INNER_TEXT_COLOR_KEY = "innerTextColor";
	private static final String OUTER_TEXT_COLOR_KEY = "outerTextColor";
	private static final String BORDER_COLOR_KEY     = "borderColor";
	private static final String BORDER_WIDTH_KEY     = "borderWidth";
	private static final String FONT_SIZE_KEY        = "fontSize";
	private static final String FONT_ITALIC_KEY      = "fontItalic";
	private static final String FONT_BOLD_KEY        = "fontBold";
		
	protected void readStyle(final Element e, final PostItNote text, final Map<Integer, ConnectionEndpoint> idMap) {
	    text.setBodyText(e.getText());		
		text.setHeaderText(e.getAttributeValue(CREATION_DATE_KEY));
		
		text.setBackgroundColor(e.getAttributeValue(BACKGROUND_COLOR_KEY));
		text.setInnerTextColor(e.getAttributeValue(INNER_TEXT_COLOR_KEY));
		text.setOuterTextColor(e.getAttributeValue(OUTER_TEXT_COLOR_KEY));
		text.setBorderColor(e.getAttributeValue(BORDER_COLOR_KEY));
		
		text.setBorderWidth(parseIntOrNull(e.getAttributeValue(BORDER_WIDTH_KEY)));
		text.setFontSize(parseIntOrNull(e.getAttributeValue(FONT_SIZE_KEY)));

		text.setFontBold(readBoolean(e, FONT_BOLD_KEY, false));
		text.setFontItalic(readBoolean(e, FONT_ITALIC_KEY, false));
	}
	
	private Integer parseIntOrNull(final String val) {
	    if (val != null) {
	        try {
	            return Integer.parseInt(val);
	        }
	        catch (Exception e) {}
	    }
	    return null;
	}
	
    protected PostItNote createPostItNote() {
        return new PostItNote();
    }

    @Override
    protected void readProperties(final Element e, final VisualElement visualElement, final Map visualElementMap) {
        readStyle(e, (PostItNote) visualElement, visualElementMap);        
    }

    @Override
    protected VisualElement createElement() {
        return createPostItNote();
    }
}
