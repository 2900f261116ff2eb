/*
 * Binds the DataFileSettings element of old files. Every attribute and the group element are
 * optional, and unknown content is ignored.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

/**
 * The settings of a data file as the old XML settings files stored them: how its text is read
 * and its data groups. Indicator statistics are worked out again after migration.
 */
@Deprecated
@Data
@Root(name = "DataFileSettings", strict = false)
public class LegacyAppSettings implements Settings {

	@Attribute(name = "separator", required = false)
	private String separator;

	/**
	 * Both enum attributes are optional, so a file without them leaves these fields null.
	 */
	@Attribute(name = "quoteStyle", required = false)
	private QuoteStyle quoteStyle;

	@Attribute(name = "numberFormatStyle", required = false)
	private NumberFormatStyle numberFormatStyle;

	@Attribute(name = "missingValue", required = false)
	private String missingValue;

	/**
	 * Read as a child element, not an attribute; when absent it is null.
	 */
	@Element(name = "groupModel", required = false)
	private GroupModel groupModel;
}
