package com.solrirel.codesigning;

import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * Reads a single visual element from an XML element.
 *
 * @param <E> type of the visual element to read from the XML
 */
 abstract class ElementReader<E extends VisualElement> {
	// Constants
	private static final String VISIBLE_KEY = "visible";

	private static final String X_KEY = "x";
	private static final String Y_KEY = "y";

	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";

	/**
	 * Reads the given JDOM object as an instance of this reader's type.
	 *
	 * @param element object from which to read
	 * @return new instance of the reader's type containing the given <tt>element</tt>'s data
	 */
	public final E readElement(Element element, Map<Integer, ConnectionEndpoint> elementMap) {
		assert element != null;

		E visualElement = createElement();
		assert visualElement != null;

		// Read common properties for all visual elements
		visualElement.setVisible(readBoolean(element, VISIBLE_KEY, true));

		// Coordinates are parsed as doubles, then truncated to int before scaling, so "12.9" is
		// scaled as 12.
		double x = readDouble(element, X_KEY, 0);
		double y = readDouble(element, Y_KEY, 0);
		visualElement.setLocation(CoordinateUtil.scaleX((int) x), CoordinateUtil.scaleY((int) y));

		// A missing or non-integer width or height falls back to 75 x 25 before scaling, not to
		// the 100 x 100 constructor default.
		int width = readInt(element, WIDTH_KEY, 75);
		int height = readInt(element, HEIGHT_KEY, 25);
		visualElement.setSize(CoordinateUtil.scaleX(width), CoordinateUtil.scaleY(height));

		// Read element-type-specific properties
		readProperties(element, visualElement, elementMap);

		return visualElement;
	}

	/**
	 * Instantiates an instance of the visual element that this reader is able to process, so that the creator does not have to worry about
	 * concrete instance types.
	 *
	 * @return new Instance of the type of visual element handled by this reader.
	 */
	protected abstract E createElement();

	/**
	 * Reads any element-specific properties and adds them to the given visual <tt>element</tt>.
	 *
	 * @param element XML <tt>org.jdom2.Element</tt> instance containing the data
	 * @param visualElement visual element into which to read the data
	 * @param elementMap map from element IDs to model elements
	 * @see #readElement(Element, Map)
	 */
	protected abstract void readProperties(Element element, E visualElement, Map<Integer, ConnectionEndpoint> elementMap);

	/**
	 * A missing attribute and a value that fails to parse both yield defaultValue. Parse failures
	 * are not reported.
	 */
	protected final int readInt(Element element, String key, int defaultValue) {
		int value = defaultValue;
		Attribute attribute = element.getAttribute(key);
		if (attribute != null) {
			try {
				value = attribute.getIntValue();
			} catch (DataConversionException ex) {
				value = defaultValue;
			}
		}

		return value;
	}

	protected final double readDouble(Element element, String key, double defaultValue) {
		double value = defaultValue;
		Attribute attribute = element.getAttribute(key);
		if (attribute != null) {
			try {
				value = attribute.getDoubleValue();
			} catch (DataConversionException ex) {
				value = defaultValue;
			}
		}

		return value;
	}

	protected final boolean readBoolean(Element element, String key, boolean defaultValue) {
		boolean value = defaultValue;
		Attribute attribute = element.getAttribute(key);
		if (attribute != null) {
			try {
				value = attribute.getBooleanValue();
			} catch (DataConversionException ex) {
				value = defaultValue;
			}
		}

		return value;
	}

	/**
	 * No conversion takes place, so an empty attribute yields the empty string rather than
	 * defaultValue.
	 */
	protected final String readString(Element element, String key, String defaultValue) {
		String value = defaultValue;
		Attribute attribute = element.getAttribute(key);
		if (attribute != null) {
			value = attribute.getValue();
		}

		return value;
	}

}
