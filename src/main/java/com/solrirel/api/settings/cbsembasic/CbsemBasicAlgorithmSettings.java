/*
 * Holds the options of the basic CBSEM algorithm, with their defaults, and renders them as a
 * localized report table. Lombok generates accessors, plus equals and hashCode that also include
 * the superclass state. getHumanReadableSettings reads the current field values in a fixed order.
 * It adds each value as a translated label and value line to a ReportTableBuilder and returns the
 * Triple that the builder's create call yields.
 */
package com.solrirel.api.settings.cbsembasic;

import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@SuppressWarnings("unused")
public class CbsemBasicAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

	/** Amount of bootstrap resamples; not serialized and not part of equality. **/
	private transient BootstrappingMethod bootstrappingAmount;

	/**
	 * Fresh instances start with the DEFAULT strategy and no mean structure, so callers only set
	 * what differs.
	 */
	private StartingValueStrategy startingValueStrategy = StartingValueStrategy.DEFAULT;
	private MeanStructureStrategy meanStructureStrategy = MeanStructureStrategy.OFF;

	private boolean implyLatentVariableCorrelations = false;
	private boolean implyCausalIndicatorVarianceOfOne = false;
	private boolean implyCausalIndicatorCorrelationsPerConstruct = false;

	private boolean applyConfiguredStartValues = true;

	/**
	 * Default cap of 1000 iterations, which the report shows unchanged.
	 */
	private int maximumIterations = 1000;

	private AccuracyLevel epsilon = AccuracyLevel.TEN_HIGH_MINUS_6;
	private AccuracyLevel delta = AccuracyLevel.TEN_HIGH_MINUS_9;

	@Override
	public Triple<String, String, String> getHumanReadableSettings() {
		ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_cbsem_basic.translation());

		builder.addLine(Translation.CbsemBasicAlgorithm_max_iterations.translation(), Integer.valueOf(maximumIterations));
		builder.addLine(Translation.CbsemBasicAlgorithm_starting_value_strategy.translation(), startingValueStrategy.toString());
		// Boolean options are passed as raw booleans, so how they are worded depends on the
		// builder.
		builder.addLine(Translation.CbsemBasicAlgorithm_apply_configured_starting_values.translation(), applyConfiguredStartValues);
		builder.addLine(Translation.CbsemBasicAlgorithm_imply_lv_correlations.translation(), 
				implyLatentVariableCorrelations);
		builder.addLine(Translation.CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff.translation(), 
				implyCausalIndicatorCorrelationsPerConstruct);
		builder.addLine(Translation.CbsemBasicAlgorithm_imply_causal_indicator_variance_ff.translation(), 
				implyCausalIndicatorVarianceOfOne);
		// Uses the label's translation directly, which gives the same text as
		// MeanStructureStrategy.toString.
		builder.addLine(Translation.CbsemBasicAlgorithm_mean_structure.translation(), 
				meanStructureStrategy.getLabel().translation());

		// Epsilon and delta are passed as enum objects, so their shown text comes from
		// AccuracyLevel's own rendering.
		builder.addLine(Translation.CbsemBasicAlgorithm_epsilon.translation(), epsilon);
		builder.addLine(Translation.CbsemBasicAlgorithm_delta.translation(), delta);

		return builder.create();
	}
}
