/*
 * Abstract base adding an optional locked flag to settings.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;

@Data
@Deprecated
public abstract class LockableSettings implements Settings {
	
	/**
	 * Primitive, so false when the attribute is absent.
	 */
	@Attribute(name="locked",required=false)
	private boolean locked;

	@Override
	public String toString() {
		return "AbstractSettings(locked=" + isLocked() + ")";
	}
	
}
