package com.solrirel.algorithm.bootstrapping;

import com.solrirel.license6.AbstractReport;
import com.solrirel.algorithm.ProcessType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.algorithm.process.bootstrapping.sample.SampleData;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * Builds the bootstrapping report from the results and the sample data passed in. Significance
 * marking follows the significance level in the settings.
 */
final class BootstrappingReportBuilder extends AbstractReport<ProcessAnalysisData, BootstrappingResults> {

	private SampleData sampleData;
	private SignificanceFilter pValueCalculator;
	
	public BootstrappingReportBuilder(Weighting weighting, ProcessAnalysisData analysisData, BootstrappingResults parameters, ModelFileSettings settings, SampleData sampleData) {
		super(ProcessType.PROCESS_BOOTSTRAPPING, weighting, analysisData, parameters, settings);
		this.sampleData = sampleData;
		// The threshold is the bootstrapping significance level from the settings, read once here.
		// A later change to the settings does not reach this builder.
		pValueCalculator = new SignificanceFilter(settings.getProcessBootstrappingAlgorithmSettings().getSignificanceLevel(), x-> x==4);
	}

	@Override
	protected void fillOutput(ReportModel model) {
		// Tables are created in this order. The effects and quality writers filter their own
		// matrices before adding them, so each writer must keep its filter step ahead of its table
		// calls.
		writeAlgorithmSummary(model);
		writeStandardizedData(model);
		writeEffectsTables(model);
		writeQualityMeasures(model);
		writePValuesAndTValues(model);
		writeHistograms(model);
	}

	private void writeStandardizedData(ReportModel model){
		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.ReportCommons_indicator_data_standardized)
				.addItem(sampleData.samples());
	}
	
	private void writeAlgorithmSummary(ReportModel model) {
		ReportSection table = ReportSection.section(model, ReportType.ALGORITHM, Translation.Report_samples);
		// Per-sample matrices can be large, so they are written only when the settings ask for
		// results per sample. Otherwise the table gets only an informational note.
		if(settings.getProcessBootstrappingAlgorithmSettings().isResultsPerSample()) {
			table.addField(Translation.ReportCommons_path_coefficients, parameters.bootstrapPathCoefficients());
			table.addField(Translation.ProcessAlgorithm_control_variables, parameters.controlVariables());
			table.addField(Translation.IpaAlgorithm_intercepts, parameters.intercepts());
			table.addField(Translation.ReportCommons_total_indirect_effects, parameters.totalIndirectEffects());
			table.addField(Translation.ReportCommons_specific_indirect_effects, parameters.specificIndirectEffects());
			table.addField(Translation.ProcessAlgorithm_conditional_direct_effects, parameters.conditionalDirectEffects());
			table.addField(Translation.ProcessAlgorithm_conditional_indirect_effects, parameters.conditionalIndirectEffects());
			table.addField(Translation.ReportCommons_total_effects, parameters.totalEffects());
			table.addField(Translation.ReportCommons_r_square, parameters.rSquare());
			table.addField(Translation.PlsAlgorithm_r_square_adjusted, parameters.rSquareAdjusted());
			table.addField(Translation.PlsAlgorithm_f_square, parameters.fSquare());
		}else{
			table.addNote(Translation.common_info);
		}
	}
	
	private void writeEffectsTables(ReportModel model) {
		// Mark significance on the original-estimate matrices before any table below adds them, so
		// the tables show the filtered state. Null matrices are skipped.
		Stream.of(
				parameters.pathOriginal(),
				parameters.specificIndirectOriginal(),
				parameters.controlOriginal(),
				parameters.interceptOriginal(),
				parameters.totalIndirectOriginal(),
				parameters.specificIndirectOriginal(),
				parameters.conditionalDirectOriginal(),
				parameters.conditionalIndirectOriginal(),
				parameters.totalEffectsOriginal()
		).filter(Objects::nonNull).forEach(matrix -> matrix.addHighlighter(pValueCalculator));

		// Only this first effects table asks for headers. Each table pairs the original estimate
		// with the bootstrap mean and standard deviation, in that order.
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_path_coefficients).expand()
				.addMatrices(
						parameters.pathOriginal(),
						parameters.pathMean(),
						parameters.pathStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_control_variables)
				.addMatrices(
						parameters.controlOriginal(),
						parameters.controlMean(),
						parameters.controlStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.IpaAlgorithm_intercepts)
				.addMatrices(
						parameters.interceptOriginal(),
						parameters.interceptMean(),
						parameters.interceptStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
				.addMatrices(
						parameters.totalIndirectOriginal(),
						parameters.totalIndirectMean(),
						parameters.totalIndirectStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
				.addMatrices(
						parameters.specificIndirectOriginal(),
						parameters.specificIndirectMean(),
						parameters.specificIndirectStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects)
				.addMatrices(
						parameters.conditionalDirectOriginal(),
						parameters.conditionalDirectMean(),
						parameters.conditionalDirectStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_indirect_effects)
				.addMatrices(
						parameters.conditionalIndirectOriginal(),
						parameters.conditionalIndirectMean(),
						parameters.conditionalIndirectStdDev());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_effects)
				.addMatrices(
						parameters.totalEffectsOriginal(),
						parameters.totalEffectsMean(),
						parameters.totalEffectsStdDev());
	}
	
	private void writeQualityMeasures(ReportModel model) {
		// Same rule as for the effects tables: apply the significance filter to the original
		// quality matrices first, skipping nulls, then add them.
		Stream.of( parameters.rSquareOriginal(),  parameters.rSquareAdjustedOriginal(), parameters.fSquareOriginal()).filter(Objects::nonNull).forEach(matrix -> matrix.addHighlighter(pValueCalculator));
		ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square).addMatrices(parameters.rSquareOriginal(), parameters.rSquareMean(), parameters.rSquareStdDev());
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_r_square_adjusted).addMatrices(parameters.rSquareAdjustedOriginal(), parameters.rSquareAdjustedMean(), parameters.rSquareAdjustedStdDev());
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_f_square).addMatrices(parameters.fSquareOriginal(), parameters.fSquareMean(), parameters.fSquareStdDev());
	}
	
	private void writePValuesAndTValues(ReportModel model) {
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_P_VALUES, parameters.pValues());
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_T_VALUES, parameters.tValues());
		// Path coefficients are emitted twice, once beside the p-values and once beside the
		// t-values.
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_P_VALUES, parameters.pathCoefficients(), parameters.pValues());
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_T_VALUES, parameters.pathCoefficients(), parameters.tValues());
	}
	
	private void writeHistograms(ReportModel model) {
		// Histograms use the per-sample matrices even when the per-sample tables are turned off in
		// writeAlgorithmSummary.
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_path_coefficients_histogram, parameters.bootstrapPathCoefficients());
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_indirect_effects_histogram, parameters.totalIndirectEffects());
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_total_effects_histogram, parameters.totalEffects());
	}

}
