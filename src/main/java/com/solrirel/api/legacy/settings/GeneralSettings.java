/*
 * Maps the general element of the old settings XML. Lax parsing skips unknown content, and
 * equality includes the state inherited from LockableSettings.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

/**
 * The general section of the old settings XML.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
@Root(strict = false)
public class GeneralSettings extends LockableSettings implements Settings {

	/**
	 * A file without this attribute leaves it null.
	 */
	@Attribute(name = "currentModelName", required = false)
	private String currentModelName;
}
