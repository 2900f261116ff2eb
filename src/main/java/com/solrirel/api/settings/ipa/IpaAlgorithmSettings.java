/*
 * Holds the target construct and exogenous depth for the analysis, renders them as a two-row
 * report table, and converts the legacy settings class of the same name. Lombok supplies the
 * accessors, the toString, and equality that includes the superclass fields.
 */
package com.solrirel.api.settings.ipa;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings for the {@code ipa} algorithm (IPA analysis).
 *
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
@Setter
public class IpaAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

	/** Key of the IPA settings. */
	public static final String KEY = "ipa.settings";

	/** Name of the latent construct targeted by the IPA analysis. */
	private String construct;
	/** Range of exogenous constructs considered in the analysis. */
	private ExogenousDepth depth = ExogenousDepth.ALLEXOGENOUS_LV;

	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		final ReportTableBuilder table = new ReportTableBuilder(
				Translation.Report_importance_performance_map_analysis.translation());
		table.addLine(Translation.Report_latent_variable.translation(),
				construct);
		// Depth is shown through ExogenousDepth.toString, so the row holds its translated label.
		table.addLine(Translation.Report_results.translation(),
				depth.toString());
		return table.create();
	}

	/**
	 * A null legacy object yields fresh defaults: depth ALLEXOGENOUS_LV and construct null.
	 */
	public static IpaAlgorithmSettings migrateFrom(
			com.solrirel.api.legacy.settings.ipa.IpaAlgorithmSettings legacy) {
		IpaAlgorithmSettings settings = new IpaAlgorithmSettings();
		if (legacy == null)
			return settings;
		// The inherited settings are copied first, then the fields specific to this class. Depth
		// goes through EnumMigrator because the legacy class uses its own enum type.
		AbstractAlgorithmSettings.migrate(settings, legacy);
		settings.setConstruct(legacy.getConstruct());
		settings.setDepth(EnumMigrator.migrateEnum(ExogenousDepth.class,
				legacy.getDepth()));
		return settings;
	}
}
