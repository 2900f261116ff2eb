/*
 * Holds the current model name as general settings stored under a fixed key, plus a transient flag
 * that is left out of serialization. Migration copies only the model name, and a null legacy
 * object yields default settings.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@Data
public class GeneralSettings extends AbstractSettings implements Settings {

	public static final String KEY = "general.settings";

	@Getter
	private String currentModelName;

	@Getter
	private transient boolean multigroupCalculationPossible;

	@Override
	public com.solrirel.O3sOAYLwfUS10mr.graph.Triple<String, String, String> getHumanReadableSettings() {
		// The report table gets a translated title and no rows.
		ReportTableBuilder table = new ReportTableBuilder(Translation.Report_general_settings.translation());
		return table.create();
	}

	public static GeneralSettings migrateFrom(com.solrirel.api.legacy.settings.GeneralSettings legacy) {
		GeneralSettings result = new GeneralSettings();
		if (legacy == null) {
			return result;
		}
		result.setCurrentModelName(legacy.getCurrentModelName());
		return result;
	}

}
