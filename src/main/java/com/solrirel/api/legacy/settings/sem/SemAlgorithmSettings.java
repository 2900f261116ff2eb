/*
 * Binds the SEM section so that old files still load. It has no fields of its own, so equality
 * rests on AlgorithmSettings alone.
 */
package com.solrirel.api.legacy.settings.sem;

import lombok.Data;
import lombok.EqualsAndHashCode;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

/**
 * The SEM section of the old settings XML. The current settings take nothing from it, so only the
 * inherited algorithm attributes are read.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class SemAlgorithmSettings extends AlgorithmSettings implements Settings {
	/**
	 * The section key. No Root annotation here ties it to an element name.
	 */
	public static final String KEY = "sem.settings";
}
