/*
 * Holds the PLS algorithm options, gives each indicator its starting weight, renders the options
 * as a report table, and converts the legacy settings class. Lookups and the report both read the
 * same initialWeights list and initialWeightsStrategy. Lombok's @Data supplies accessors, with
 * setters only for non-final fields. Lombok's equals and hashCode also skip the transient fields.
 */
package com.solrirel.api.settings.pls;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlsAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

	public static final String KEY = "pls.settings";

	/**
	 * Transient, so Java serialization skips this value and the equality check ignores it.
	 */
	private transient BootstrappingMethod bootstrappingAmount;
	private transient boolean estimateFit = true;
	@Setter
	private WeightingScheme weightingScheme = WeightingScheme.PATH;
	private final int maxIterations = 3000;
	@Setter
	private List<IndicatorWeight> initialWeights;
	private final AccuracyLevel stopCriterium = AccuracyLevel.TEN_HIGH_MINUS_7;
	@Setter
	private SchemeMode initialWeightsStrategy = SchemeMode.DEFAULT;
	@Setter
	private StandardizationMode standardizationOption = StandardizationMode.STANDARDIZED;

	@Setter
	private boolean varyCopulaByBinaryCategories = true;

	/**
	 * Falls back to 1 in any of these cases: the DEFAULT strategy, an indicator flagged for the
	 * default weight, or no weight list. Otherwise it returns the weight of the first entry whose
	 * captions match both mv and lv and whose weight is neither null nor NaN. For example, entries
	 * (x, A, NaN) then (x, A, 0.8) give 0.8.
	 */
	public double lookupInitialWeight(Construct2 mv, Construct3 lv) {
		if (initialWeightsStrategy == SchemeMode.DEFAULT) {
			return 1D;
		}
		if (mv.usesDefaultWeight()) {
			return 1D;
		}
		if (initialWeights == null) {
			return 1D;
		}
		return initialWeights.stream()
				.filter(s -> s.getMv().equals(mv.getCaption()) && s.getLv().equals(lv.getCaption()))
				.map(IndicatorWeight::getWeight).filter(Objects::nonNull).filter(e -> !Double.isNaN(e)).findFirst()
				.orElse(1D);
	}

	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		ReportTableBuilder builder = new ReportTableBuilder(
				Translation.Report_pls_algorithm.translation());
		builder.addLine(Translation.Report_max_number_of_iterations.translation(), maxIterations);
		builder.addLine(Translation.Report_stop_criterion.translation(), stopCriterium);
		builder.addLine(Translation.Report_use_lohmoeller_settings.translation(),
				initialWeightsStrategy == SchemeMode.LOHMOELLER);
		// Under the LOHMOELLER strategy the weights are not listed. Otherwise it writes one shared
		// value as a single line, or one line per entry when the values differ.
		if (initialWeightsStrategy != SchemeMode.LOHMOELLER) {
			Double uniqueWeight = determineUniqueWeightOrNull();
			if (uniqueWeight != null) {
				builder.addLine(Translation.Report_initial_weights.translation(), uniqueWeight);
			} else if (initialWeights != null) {
				for (IndicatorWeight weight : initialWeights) {
					builder.addLine(String.format(Translation.Report_initial_weight_for_x_y.translation(),
							weight.getLv(), weight.getMv()), weight.getWeight());
				}
			}
		}
		builder.addLine(Translation.Report_weighting_scheme.translation(),
				weightingScheme.getLabel().translation());
		builder.addLine(Translation.PlsAlgorithm_type_of_results.translation(),
				standardizationOption.getLabel().translation());
		builder.addLine(Translation.PlsAlgorithm_vary_copula_ff.translation(),
				varyCopulaByBinaryCategories ? Translation.common_yes.translation() : Translation.common_no.translation());
		return builder.create();
	}

	/**
	 * Yields the single value shared by all entries, or null for a null or empty list or mixed
	 * values. For example, [0.5, 0.5] gives 0.5 and [0.5, 1.0] gives null. Null weights before the
	 * first non-null one are skipped. A null after it compares unequal, so the result is null.
	 */
	private Double determineUniqueWeightOrNull() {
		if (initialWeights == null) {
			return null;
		}
		Double uniqueWeight = null;
		for (IndicatorWeight weight : initialWeights) {
			if (uniqueWeight == null) {
				uniqueWeight = weight.getWeight();
			} else {
				if (!uniqueWeight.equals(weight.getWeight())) {
					return null;
				}
			}
		}
		return uniqueWeight;
	}

	public static PlsAlgorithmSettings migrateFrom(
			com.solrirel.api.legacy.settings.pls.PlsAlgorithmSettings legacySettings) {
		PlsAlgorithmSettings settings = new PlsAlgorithmSettings();
		// A null legacy object yields plain defaults.
		if (legacySettings == null) {
			return settings;
		}
		// The legacy object migrates itself before any of its fields are read.
		legacySettings.migrate();
		AbstractAlgorithmSettings.migrate(settings, legacySettings);

		if (legacySettings.getInitialWeights() != null) {
			// Builds new IndicatorWeight objects rather than sharing the legacy entries.
			settings.setInitialWeights(legacySettings.getInitialWeights().stream().map(e -> {
				IndicatorWeight w = new IndicatorWeight();
				w.setLv(e.getLv());
				w.setMv(e.getMv());
				w.setWeight(e.getWeight());
				return w;
			}).collect(Collectors.toList()));
		}

		settings.setInitialWeightsStrategy(
		        EnumMigrator.migrateEnum(SchemeMode.class, legacySettings.getInitialWeightsStrategy())
		    );
		settings.setWeightingScheme(
		        EnumMigrator.migrateEnum(WeightingScheme.class, legacySettings.getWeightingScheme())
		    );
		// These three values are reset to fixed defaults whatever the legacy object held.
		settings.setStandardizationOption(StandardizationMode.STANDARDIZED);
		settings.setBootstrappingAmount(null);
		settings.setEstimateFit(true);
		return settings;
	}
}
