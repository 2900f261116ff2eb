/*
 * Builds the GSCA bootstrapping report by filling a report model with sections, sample tables,
 * charts and histograms taken from the bootstrapping result. fillOutput calls one helper per part
 * in a fixed order, and each helper appends to the model as it runs. A single significance filter
 * is built once in the constructor from the configured significance level. The final-estimate and
 * quality helpers attach it as a style to their summary matrices before those matrices go into
 * tables. The reliability charts read the separately passed original algorithm result, while every
 * other helper reads the bootstrapping result handed to the superclass.
 */
package com.solrirel.api.client;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.license6.gsca.algorithms.basic.BasicAlgorithmResult;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.InfoProvider;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportModel;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * One instance serves one report build and holds the original result, the failure flag and the
 * filter that several helpers share.
 */
final class BootstrapReportBuilder
		extends AbstractReport<ModelData, BootstrappingResult> {

	private BasicAlgorithmResult results;
	/**
	 * When true, fillOutput first sets an info entry on the model warning of many failed bootstrap
	 * samples; when false, no info is set.
	 */
	private boolean reportSampleFailures;
	/**
	 * Shared by every styled summary matrix, so all highlighted tables use the same significance
	 * level.
	 */
	private SignificanceFilter significanceFilter;

	public BootstrapReportBuilder(Weighting weighting, ModelData bootstrapResults,
			BootstrappingResult parameters,
			ModelFileSettings settings,
			BasicAlgorithmResult results,
			boolean reportSampleFailures) {
		super(AlgorithmType.GSCA_BOOTSTRAPPING, weighting, bootstrapResults, parameters,
				settings);
		this.results = results;
		this.reportSampleFailures = reportSampleFailures;
		// Reads the level from the bootstrapping settings, so settings and its bootstrapping
		// settings must be non-null or construction throws a NullPointerException; the second
		// argument is an integer predicate that is true only for 4.
		this.significanceFilter = new SignificanceFilter(settings.getGscaBootstrappingAlgorithmSettings()
				.getSignificanceLevel(),
				(i) -> i == 4);
	}

	/**
	 * The helpers add to the model in call order, so the model gets the warning, the per-sample
	 * section, the FINAL sections, the QUALITY sections, the p/t charts, the reliability charts
	 * and then the histograms.
	 */
	@Override
	protected void fillOutput(ReportModel model) {
		addSampleFailureWarning(model);
		addPerSampleResults(model);
		addFinalEstimates(model);
		addQualityMeasures(model);
		addBootstrapPValues(model);
		addOuterModelPValues(model);
		addReliabilityMeasures(model);
		addHistograms(model);
	}

	private void addSampleFailureWarning(ReportModel model) {
		if (reportSampleFailures) {
			model.setInfo(InfoProvider.CBSEM_MANY_BOOTSTRAPPING_SAMPLE_FAILURES);
		}
	}

	private void addQualityMeasures(ReportModel model) {
		// Marking runs before the tables below are created. Null measures are skipped, so
		// no highlighter is added on a missing matrix. HTMT is not in this list because
		// its table is built with no estimate matrix.
		Stream.of(parameters.getRSquareSummary(),
				parameters.getRSquareAdjustedSummary(),
				parameters.getFSquareSummary(),
				parameters.getAverageVarianceExtractedSummary(),
				parameters.getCompositeReliabilitySummary(),
				parameters.getCronbachsAlphaSummary(),
				parameters.getHtmtUnfilteredSummary())
				.filter(Objects::nonNull)
				.forEach(m -> m.withStyle(significanceFilter));

		// Each quality section pairs a summary with its bootstrap intervals and corrected
		// intervals. A null summary is still passed to addColumns, because the null filter above
		// only skips styling.
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_r_square)
				.addColumns(parameters.getRSquareSummary(),
						parameters.getRSquareIntervals(),
						parameters.getRSquareCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_r_square_adjusted)
				.addColumns(parameters.getRSquareAdjustedSummary(),
						parameters.getRSquareAdjustedIntervals(),
						parameters.getRSquareAdjustedCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_f_square)
				.addColumns(parameters.getFSquareSummary(),
						parameters.getFSquareIntervals(),
						parameters.getFSquareCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_average_variance_extracted_ave)
				.addColumns(parameters.getAverageVarianceExtractedSummary(),
						parameters.getAverageVarianceExtractedIntervals(),
						parameters.getAverageVarianceExtractedCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_composite_reliability)
				.addColumns(parameters.getCompositeReliabilitySummary(),
						parameters.getCompositeReliabilityIntervals(),
						parameters.getCompositeReliabilityCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_cronbachs_alpha)
				.addColumns(parameters.getCronbachsAlphaSummary(),
						parameters.getCronbachsAlphaIntervals(),
						parameters.getCronbachsAlphaCorrectedIntervals());

		// HTMT has no significance table; the flag tells whether the HTMT matrix is missing or empty
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt)
				.addColumns(null,
						parameters.getHtmtIntervals(),
						parameters.getHtmtCorrectedIntervals(),
						parameters.getHtmtSummary() == null
								|| parameters.getHtmtSummary().rows() == 0);
		// The HTMT section above passes null as its summary column and a flag that is true when
		// the HTMT summary is null or has zero rows. For example, a summary with 0 rows sets it
		// true. The null test comes first, so rows() is never called on null. This section then
		// uses the unfiltered HTMT matrices, whose summary was styled above.
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_latent_variable_correlations)
				.addColumns(parameters.getHtmtUnfilteredSummary(),
						parameters.getHtmtUnfilteredIntervals(),
						parameters.getHtmtUnfilteredCorrectedIntervals());
	}

	/**
	 * Styles the five final-estimate summaries with the shared filter and then adds one FINAL
	 * section per estimate, each with its summary, intervals and corrected intervals.
	 */
	private void addFinalEstimates(ReportModel model) {
		Stream.of(parameters.getInnerWeightsSummary(),
				parameters.getIndirectEffectsSummary(),
				parameters.getTotalEffectsSummary(),
				parameters.getOuterLoadingsSummary(),
				parameters.getOuterWeightsSummary())
				.filter(Objects::nonNull)
				.forEach(m -> m.withStyle(significanceFilter));
		// Path coefficients is the only section in this class that calls expand() before its
		// columns are added.
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_path_coefficients)
				.expand()
				.addColumns(parameters.getInnerWeightsSummary(),
						parameters.getInnerWeightsIntervals(),
						parameters.getInnerWeightsCorrectedIntervals());
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_specific_indirect_effects)
				.addColumns(parameters.getIndirectEffectsSummary(),
						parameters.getIndirectEffectsIntervals(),
						parameters.getIndirectEffectsCorrectedIntervals());
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_total_effects)
				.addColumns(parameters.getTotalEffectsSummary(),
						parameters.getTotalEffectsIntervals(),
						parameters.getTotalEffectsCorrectedIntervals());
		ReportSection.section(
				model,
				ReportType.FINAL,
				Translation.ReportCommons_outer_loadings)
				.addColumns(parameters.getOuterLoadingsSummary(),
						parameters.getOuterLoadingsIntervals(),
						parameters.getOuterLoadingsCorrectedIntervals());
		ReportSection.section(
				model,
				ReportType.FINAL,
				Translation.ReportCommons_outer_weights)
				.addColumns(parameters.getOuterWeightsSummary(),
						parameters.getOuterWeightsIntervals(),
						parameters.getOuterWeightsCorrectedIntervals());
	}

	private void addPerSampleResults(ReportModel model) {
		// The samples section is created even when per-sample output is off, so the model always
		// contains it; in that case it holds only the common info note.
		ReportSection table = ReportSection.section(model,
				ReportType.ALGORITHM,
				Translation.Report_samples);
		// The thirteen sample fields follow the same order as the final-estimate sections and then
		// the quality sections, ending with HTMT and the unfiltered latent variable correlations.
		if (settings.getGscaBootstrappingAlgorithmSettings().isResultsPerSample()) {
			table.addField(Translation.ReportCommons_path_coefficients,
					parameters.getInnerWeightsSamples());
			table.addField(Translation.ReportCommons_specific_indirect_effects,
					parameters.getIndirectEffectsSamples());
			table.addField(Translation.ReportCommons_total_effects,
					parameters.getTotalEffectsSamples());
			table.addField(Translation.ReportCommons_outer_loadings,
					parameters.getOuterLoadingsSamples());
			table.addField(Translation.ReportCommons_outer_weights,
					parameters.getOuterWeightsSamples());
			table.addField(Translation.ReportCommons_r_square,
					parameters.getRSquareSamples());
			table.addField(Translation.PlsAlgorithm_r_square_adjusted,
					parameters.getRSquareAdjustedSamples());
			table.addField(Translation.PlsAlgorithm_f_square,
					parameters.getFSquareSamples());
			table.addField(Translation.ReportCommons_average_variance_extracted_ave,
					parameters.getAverageVarianceExtractedSamples());
			table.addField(Translation.ReportCommons_composite_reliability,
					parameters.getCompositeReliabilitySamples());
			table.addField(Translation.ReportCommons_cronbachs_alpha,
					parameters.getCronbachsAlphaSamples());
			table.addField(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt,
					parameters.getHtmtSamples());
			table.addField(Translation.PlsAlgorithm_latent_variable_correlations,
					parameters.getHtmtUnfilteredSamples());
		} else {
			table.addNote(Translation.common_info);
		}
	}

	private void addHistograms(ReportModel model) {
		// Histograms are built from the raw per-sample matrices whether or not the
		// results-per-sample setting is on, for path coefficients, indirect effects, total effects
		// and outer weights.
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_path_coefficients_histogram,
				parameters.getInnerWeightsSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_indirect_effects_histogram,
				parameters.getIndirectEffectsSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_total_effects_histogram,
				parameters.getTotalEffectsSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_outer_weights_histogram,
				parameters.getOuterWeightsSamples());
	}

	private void addBootstrapPValues(ReportModel model) {
		// Inner-model p-values and t-values are each charted alone and then paired with the inner
		// model coefficients. The same p and t matrices feed both forms, so the paired charts
		// match the single ones.
		model.addResultChart(ReportOutput.BOOTSTRAPPING_P_VALUES,
				parameters.getInnerModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_T_VALUES,
				parameters.getInnerModelTValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES,
				parameters.getInnerModelCoefficients(),
				parameters.getInnerModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES,
				parameters.getInnerModelCoefficients(),
				parameters.getInnerModelTValues());
	}

	private void addOuterModelPValues(ReportModel model) {
		// Mirrors the inner-model charts for the outer model: p and t charts alone, then each
		// paired with the outer model values.
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_P_VALUES,
				parameters.getOuterModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_T_VALUES,
				parameters.getOuterModelTValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES,
				parameters.getOuterModelValues(),
				parameters.getOuterModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES,
				parameters.getOuterModelValues(),
				parameters.getOuterModelTValues());
	}

	/**
	 * Unlike the other sections, this reads from the original GSCA result passed to the constructor.
	 * That object is used without a null check, so it must not be null.
	 */
	private void addReliabilityMeasures(ReportModel model) {
		// Five measures from the original result are added with addResultCharts, one call per
		// measure, in the order R square, adjusted R square, Cronbach's alpha, composite
		// reliability and AVE.
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE,
				results.getRSquare());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE_ADUSTED,
				results.getRSquareAdjusted());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_CRONBACHS_ALPHA,
				results.getCronbachsAlpha());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_COMPOSITE_RELIABILITY,
				results.getCompositeReliability());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_AVE,
				results.getAverageVarianceExtracted());
	}
}
