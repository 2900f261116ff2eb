/*
 * Binds the two group lists of the multi-group analysis section, on top of the inherited algorithm
 * attributes.
 */
package com.solrirel.api.legacy.settings.ttest;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.ElementList;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.AlgorithmSettings;
import com.solrirel.api.legacy.settings.GroupSettings;

/**
 * The multi-group analysis section of the old settings XML: the groups of each side.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class LegacyTTestSettings extends AlgorithmSettings implements Settings {
	public static final String KEY = "ttest.settings";

	/**
	 * The list is optional, so a file without it leaves null rather than an empty set. Groups that
	 * are equal by Lombok equality merge into one in the Set.
	 */
	@ElementList(name = "groupsA", type = GroupSettings.class, required = false)
	private Set<GroupSettings> groupsA;

	@ElementList(name = "groupsB", type = GroupSettings.class, required = false)
	private Set<GroupSettings> groupsB;
}
