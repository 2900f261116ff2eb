/*
 * Combining rule for a group's terms, written to XML by constant name.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum GroupLogic implements Settings {

	AND,
	OR
}
