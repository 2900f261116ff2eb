package com.solrirel.api.client;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity10.BootstrapResults;
import com.solrirel.calculation.gsca.bootstrap.quality.QualityCriteria;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.BootstrapWarning;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportModel;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * Builds the GSCA bootstrapping report from the bootstrap estimates. All fields are assigned once
 * in the constructor.
 */
final class BootstrapReportBuilder
		extends AbstractReport<BootstrapResults, BootstrapEstimates> {

	private QualityCriteria results;
	private boolean reportSampleFailures;
	private SignificanceFilter significanceFilter;

	/**
	 * settings must not be null, because its GSCA bootstrapping settings are dereferenced during
	 * construction to build the filter.
	 */
	public BootstrapReportBuilder(Weighting weighting, BootstrapResults bootstrapResults,
			BootstrapEstimates parameters,
			ModelFileSettings settings,
			QualityCriteria results,
			boolean reportSampleFailures) {
		super(AlgorithmType.GSCA_BOOTSTRAPPING, weighting, bootstrapResults, parameters,
				settings);
		this.results = results;
		this.reportSampleFailures = reportSampleFailures;
		// The significance level is read once here, so the filter keeps the level it had at
		// construction. The predicate is true only for the value 4 and false for every other int.
		this.significanceFilter = new SignificanceFilter(settings.getGscaBootstrappingAlgorithmSettings()
				.getSignificanceLevel(),
				(i) -> i == 4);
	}

	/**
	 * Each add method marks its own matrices before building its tables, so reordering these calls
	 * cannot leave a table unmarked. The order only sets the sequence in which sections reach the
	 * model.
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

	/**
	 * The warning depends only on the flag the caller passed in; no failure counts are checked
	 * here.
	 */
	private void addSampleFailureWarning(ReportModel model) {
		if (reportSampleFailures) {
			model.setInfo(BootstrapWarning.CBSEM_MANY_BOOTSTRAPPING_SAMPLE_FAILURES);
		}
	}

	private void addQualityMeasures(ReportModel model) {
		// Marking runs before the tables below are created. Null measures are skipped, so
		// markSignificance is never called on a missing matrix. HTMT is not in this list because
		// its table is built with no estimate matrix.
		Stream.of(parameters.getRSquare(),
				parameters.getRSquareAdjusted(),
				parameters.getFSquare(),
				parameters.getAverageVarianceExtracted(),
				parameters.getCompositeReliability(),
				parameters.getCronbachsAlpha(),
				parameters.getLatentVariableCorrelations())
				.filter(Objects::nonNull)
				.forEach(m -> m.markSignificance(significanceFilter));

		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_r_square)
				.addColumns(parameters.getRSquare(),
						parameters.getRSquareConfidenceIntervals(),
						parameters.getRSquareBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_r_square_adjusted)
				.addColumns(parameters.getRSquareAdjusted(),
						parameters.getRSquareAdjustedConfidenceIntervals(),
						parameters.getRSquareAdjustedBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_f_square)
				.addColumns(parameters.getFSquare(),
						parameters.getFSquareConfidenceIntervals(),
						parameters.getFSquareBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_average_variance_extracted_ave)
				.addColumns(parameters.getAverageVarianceExtracted(),
						parameters.getAverageVarianceExtractedConfidenceIntervals(),
						parameters.getAverageVarianceExtractedBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_composite_reliability)
				.addColumns(parameters.getCompositeReliability(),
						parameters.getCompositeReliabilityConfidenceIntervals(),
						parameters.getCompositeReliabilityBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.ReportCommons_cronbachs_alpha)
				.addColumns(parameters.getCronbachsAlpha(),
						parameters.getCronbachsAlphaConfidenceIntervals(),
						parameters.getCronbachsAlphaBiasCorrectedIntervals());

		// HTMT has no significance table; the flag tells whether the HTMT matrix is missing or empty
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt)
				.addColumns(null,
						parameters.getHtmtConfidenceIntervals(),
						parameters.getHtmtBiasCorrectedIntervals(),
						parameters.getHtmt() == null
								|| parameters.getHtmt().rows() == 0);
		ReportSection.section(model,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_latent_variable_correlations)
				.addColumns(parameters.getLatentVariableCorrelations(),
						parameters.getLatentVariableCorrelationsConfidenceIntervals(),
						parameters.getLatentVariableCorrelationsBiasCorrectedIntervals());
	}

	/**
	 * Marks path coefficients, indirect and total effects, and outer loadings and weights before
	 * their final-estimate tables are built.
	 */
	private void addFinalEstimates(ReportModel model) {
		Stream.of(parameters.getPathCoefficients(),
				parameters.getSpecificIndirectEffects(),
				parameters.getTotalEffects(),
				parameters.getOuterLoadings(),
				parameters.getOuterWeights())
				.filter(Objects::nonNull)
				.forEach(m -> m.markSignificance(significanceFilter));
		// Only the path coefficients table is switched to matrix layout. The other final-estimate
		// tables keep the default layout.
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_path_coefficients)
				.expand()
				.addColumns(parameters.getPathCoefficients(),
						parameters.getPathCoefficientsConfidenceIntervals(),
						parameters.getPathCoefficientsBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_specific_indirect_effects)
				.addColumns(parameters.getSpecificIndirectEffects(),
						parameters.getSpecificIndirectEffectsConfidenceIntervals(),
						parameters.getSpecificIndirectEffectsBiasCorrectedIntervals());
		ReportSection.section(model,
				ReportType.FINAL,
				Translation.ReportCommons_total_effects)
				.addColumns(parameters.getTotalEffects(),
						parameters.getTotalEffectsConfidenceIntervals(),
						parameters.getTotalEffectsBiasCorrectedIntervals());
		ReportSection.section(
				model,
				ReportType.FINAL,
				Translation.ReportCommons_outer_loadings)
				.addColumns(parameters.getOuterLoadings(),
						parameters.getOuterLoadingsConfidenceIntervals(),
						parameters.getOuterLoadingsBiasCorrectedIntervals());
		ReportSection.section(
				model,
				ReportType.FINAL,
				Translation.ReportCommons_outer_weights)
				.addColumns(parameters.getOuterWeights(),
						parameters.getOuterWeightsConfidenceIntervals(),
						parameters.getOuterWeightsBiasCorrectedIntervals());
	}

	private void addPerSampleResults(ReportModel model) {
		// The samples table is created even when per-sample results are off, so the section always
		// exists and then holds only an info note.
		ReportSection table = ReportSection.section(model,
				ReportType.ALGORITHM,
				Translation.Report_samples);
		if (settings.getGscaBootstrappingAlgorithmSettings().isResultsPerSample()) {
			table.addField(Translation.ReportCommons_path_coefficients,
					parameters.getPathCoefficientSamples());
			table.addField(Translation.ReportCommons_specific_indirect_effects,
					parameters.getSpecificIndirectEffectSamples());
			table.addField(Translation.ReportCommons_total_effects,
					parameters.getTotalEffectSamples());
			table.addField(Translation.ReportCommons_outer_loadings,
					parameters.getOuterLoadingSamples());
			table.addField(Translation.ReportCommons_outer_weights,
					parameters.getOuterWeightSamples());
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
					parameters.getLatentVariableCorrelationSamples());
		} else {
			table.addNote(Translation.common_info);
		}
	}

	/**
	 * Histograms are added whatever the per-sample setting, and only for these four sample sets.
	 * Outer loadings and the quality measures get none.
	 */
	private void addHistograms(ReportModel model) {
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_path_coefficients_histogram,
				parameters.getPathCoefficientSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_indirect_effects_histogram,
				parameters.getSpecificIndirectEffectSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_total_effects_histogram,
				parameters.getTotalEffectSamples());
		ReportHelper.addHistograms(model,
				Translation.BootstrappingAlgorithm_outer_weights_histogram,
				parameters.getOuterWeightSamples());
	}

	/**
	 * The same p-value and t-value matrices are each added twice: once on their own and once
	 * paired with the original path coefficients.
	 */
	private void addBootstrapPValues(ReportModel model) {
		model.addResultChart(ReportOutput.BOOTSTRAPPING_P_VALUES,
				parameters.getPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_T_VALUES,
				parameters.getTValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_P_VALUES,
				parameters.getOriginalPathCoefficients(),
				parameters.getPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_PATH_COEFFICIENT_T_VALUES,
				parameters.getOriginalPathCoefficients(),
				parameters.getTValues());
	}

	/**
	 * This follows the path coefficient section for the outer model. Each matrix is added on its
	 * own and again paired with the original outer model.
	 */
	private void addOuterModelPValues(ReportModel model) {
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_P_VALUES,
				parameters.getOuterModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_T_VALUES,
				parameters.getOuterModelTValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_P_VALUES,
				parameters.getOriginalOuterModel(),
				parameters.getOuterModelPValues());
		model.addResultChart(ReportOutput.BOOTSTRAPPING_OUTER_MODEL_AND_T_VALUES,
				parameters.getOriginalOuterModel(),
				parameters.getOuterModelTValues());
	}

	/**
	 * Unlike the other sections, this reads from the QualityCriteria passed to the constructor.
	 * That object is used without a null check, so it must not be null.
	 */
	private void addReliabilityMeasures(ReportModel model) {
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE,
				results.getRSquareValues());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_R_SQUARE_ADUSTED,
				results.getRSquareAdjustedValues());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_CRONBACHS_ALPHA,
				results.getCronbachsAlphaValues());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_COMPOSITE_RELIABILITY,
				results.getCompositeReliabilityValues());
		model.addResultCharts(ReportOutput.BOOTSTRAPPING_AVE,
				results.getAverageVarianceExtractedValues());
	}
}
