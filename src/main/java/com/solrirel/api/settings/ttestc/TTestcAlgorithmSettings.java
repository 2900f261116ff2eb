/*
 * Defines the settings object for one algorithm, registered under KEY, and converts legacy
 * settings into it by starting from a default instance and passing both objects to the shared
 * base-class migration.
 */
package com.solrirel.api.settings.ttestc;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public final class TTestcAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {
	public static final String KEY = "ttestc.settings";

	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		// The report table holds only the translated algorithm title, with no rows added before
		// create().
		return new ReportTableBuilder(Translation.Algorithms_consistent_multi_group_anaylsis_mga.translation())
				.create();
	}

	public static TTestcAlgorithmSettings migrateFrom(
			com.solrirel.api.legacy.settings.ttestc.TTestcAlgorithmSettings legacySettings) {
		final var settings = new TTestcAlgorithmSettings();
		// A null legacy object yields a default instance instead of failing.
		if (legacySettings == null)
			return settings;

		AbstractAlgorithmSettings.migrate(settings, legacySettings);
		return settings;
	}
}
