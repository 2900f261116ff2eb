/*
 * A final class holding only its key. With no fields of its own, equality rests on
 * AlgorithmSettings.
 */
package com.solrirel.api.legacy.settings.ttestc;

import lombok.Data;
import lombok.EqualsAndHashCode;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;

/**
 * The consistent multi-group analysis section of the old settings XML. It holds only the
 * inherited algorithm attributes.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public final class TTestcAlgorithmSettings extends AlgorithmSettings implements Settings {
	/**
	 * Section key, different from ttest.settings.
	 */
	public static final String KEY = "ttestc.settings";
}
