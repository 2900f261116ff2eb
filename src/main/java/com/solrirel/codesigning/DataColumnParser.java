package com.solrirel.codesigning;

import java.util.Map;

import org.jdom2.Element;

/**
 * Parses a DataColumnVariable. Both readProperties overloads cast the target and call fillFromXml.
 * fillFromXml first applies the shared ElementParser properties (caption, description, colours,
 * font), then reads the column name from the "datacolumn" attribute.
 */
final class DataColumnParser extends ElementParser {
	private static final String DATACOLUMN_KEY ="datacolumn";
	
	protected void fillFromXml(Element from, DataColumnVariable to, Map<Integer, ConnectionEndpoint> cache) {
		// This must come first so that the common properties are set before the column-specific
		// field.
		super.readProperties(from, to, cache);
		to.setColumnName(readString(from,DATACOLUMN_KEY,""));
	}
	
	/**
	 * Creates a DataColumn object.
	 */
	@Override
	protected VisualElement createElement() {
		return createDataColumn();
	}

	/**
	 * Creates a DataColumn object.
	 * 
	 * @return a new DataColumn object.
	 */
	protected DataColumnVariable createDataColumn() {
		return new DataColumnVariable();
	}
	
	@Override
	protected void readProperties(Element from, ConnectionEndpoint to, Map cache) {
		fillFromXml( from, (DataColumnVariable)to, cache);
	}

	@Override
	protected void readProperties(Element from, VisualElement to, Map cache) {
		fillFromXml( from, (DataColumnVariable)to, cache);
	}

}
