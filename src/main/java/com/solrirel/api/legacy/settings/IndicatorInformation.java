/*
 * Binds an indicatorInformation element. strict = false lets the other attributes of old files
 * pass without error.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

/**
 * An indicator (data column) as the old data information XML names it. Only the name is read;
 * the statistics the old files keep beside it are computed again from the data.
 */
@Deprecated
@Data
@Root(name = "indicatorInformation", strict = false)
public class IndicatorInformation implements Settings {

	/**
	 * The attribute is optional, so an element without a name reads as null.
	 */
	@Attribute(name = "name", required = false)
	private String name;
}
