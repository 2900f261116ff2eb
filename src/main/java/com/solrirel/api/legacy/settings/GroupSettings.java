/*
 * Binds one group element. Lombok equality over all three fields decides which groups count as
 * duplicates in Sets.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

/**
 * A data group as the old settings XML names it: id, name and number of cases. The id is
 * optional, so older files without it still read.
 */
@Deprecated
@Data
@Root(name = "group", strict = false)
public class GroupSettings implements Settings {

	@Attribute(name = "id", required = false)
	private String id;

	/**
	 * The only required attribute, so a group without a name fails to load.
	 */
	@Attribute(name = "name")
	private String name;

	/**
	 * A primitive int, so a missing attribute reads as 0.
	 */
	@Attribute(name = "cases", required = false)
	private int cases;
}
