/*
 * Builds the process-bootstrapping report by writing sections, charts and histograms into a
 * ReportModel from a BootstrapModel, the run's settings and the sample data. fillOutput, an
 * override from AbstractReport, runs the writers in a fixed order: algorithm summary, standardized
 * data, effects tables, quality measures, p- and t-value charts, then histograms. One
 * SignificanceFilter is built once from the configured significance level. The effects and quality
 * writers share it, and each attaches it to its matrices before creating the sections that list
 * them. The inherited fields parameters and settings supply every value written.
 */
package com.solrirel.algorithm.bootstrapping;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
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
 * Keeps the sample data and one significance filter for the life of the builder; the constructor
 * is the only place either is set.
 */
final class BootstrappingReportBuilder extends AbstractReport<ProcessAnalysisData, BootstrapModel> {

	private SampleData sampleData;
	private SignificanceFilter pValueCalculator;
	
	/**
	 * Passes the fixed PROCESS_BOOTSTRAPPING type and the shared inputs to AbstractReport. It then
	 * builds the significance filter from the bootstrapping settings' significance level and a
	 * predicate that holds only for 4. A null settings, or null bootstrapping settings inside it,
	 * throws a NullPointerException here because both are dereferenced without a check.
	 */
	public BootstrappingReportBuilder(Weighting weighting, ProcessAnalysisData analysisData, BootstrapModel parameters, ModelFileSettings settings, SampleData sampleData) {
		super(AlgorithmType.PROCESS_BOOTSTRAPPING, weighting, analysisData, parameters, settings);
		this.sampleData = sampleData;
		pValueCalculator = new SignificanceFilter(settings.getProcessBootstrappingAlgorithmSettings().getSignificanceLevel(), x-> x==4);
	}

	/**
	 * Every writer appends to the same model, so this call order is the order in which their
	 * sections, charts and histograms are added.
	 */
	@Override
	protected void fillOutput(ReportModel model) {
		writeAlgorithmSummary(model);
		writeStandardizedData(model);
		writeEffectsTables(model);
		writeQualityMeasures(model);
		writePValuesAndTValues(model);
		writeHistograms(model);
	}

	/**
	 * Adds the standardized sample data as a single item in the model-and-data section.
	 */
	private void writeStandardizedData(ReportModel model){
		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.ReportCommons_indicator_data_standardized)
				.addItem(sampleData.samples());
	}
	
	/**
	 * The section is created in both branches. When the results-per-sample setting is on, it lists
	 * the raw per-sample collections for every effect type and quality measure. When the setting
	 * is off, it holds only an informational note.
	 */
	private void writeAlgorithmSummary(ReportModel model) {
		ReportSection table = ReportSection.section(model, ReportType.ALGORITHM, Translation.Report_samples);
		if(settings.getProcessBootstrappingAlgorithmSettings().isResultsPerSample()) {
			table.addField(Translation.ReportCommons_path_coefficients, parameters.getInnerPaths());
			table.addField(Translation.ProcessAlgorithm_control_variables, parameters.getControlPaths());
			table.addField(Translation.IpaAlgorithm_intercepts, parameters.getInterceptsRaw());
			table.addField(Translation.ReportCommons_total_indirect_effects, parameters.getIndirectPaths());
			table.addField(Translation.ReportCommons_specific_indirect_effects, parameters.getSpecificPaths());
			table.addField(Translation.ProcessAlgorithm_conditional_direct_effects, parameters.getConditionalDirectPaths());
			table.addField(Translation.ProcessAlgorithm_conditional_indirect_effects, parameters.getConditionalIndirectPaths());
			table.addField(Translation.ReportCommons_total_effects, parameters.getTotalPaths());
			table.addField(Translation.ReportCommons_r_square, parameters.getRSquareRaw());
			table.addField(Translation.PlsAlgorithm_r_square_adjusted, parameters.getRSquareCorrectedRaw());
			table.addField(Translation.PlsAlgorithm_f_square, parameters.getFSquarePaths());
		}else{
			table.addNote(Translation.common_info);
		}
	}
	
	/**
	 * Attaches the shared significance filter to the matrix that each effects section passes as
	 * its first column block, skipping any that is null. It then adds one final-results section
	 * per effect type, each with three column blocks.
	 */
	private void writeEffectsTables(ReportModel model) {
		Stream.of(
				parameters.getInnerDeviations(),
				parameters.getSpecificCells(),
				parameters.getControlDeviations(),
				parameters.getInterceptsFiltered(),
				parameters.getIndirectDeviations(),
				parameters.getSpecificCells(),
				parameters.getConditionalDirectTextPairs(),
				parameters.getConditionalIndirectCells(),
				parameters.getTotalDeviations()
		).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(pValueCalculator));

		// Only this first effects table asks for headers. Each section shows the bootstrap
		// statistics (original, mean, standard deviation, t and p value), the confidence intervals
		// and the bias-corrected intervals, in that order.
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_path_coefficients).expand()
				.addColumns(
						parameters.getInnerDeviations(),
						parameters.getInnerMeans(),
						parameters.getInnerCells());
		// The remaining sections follow the same three-block pattern but without expand().
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_control_variables)
				.addColumns(
						parameters.getControlDeviations(),
						parameters.getControlMeans(),
						parameters.getControlCells());
		ReportSection.section(model, ReportType.FINAL, Translation.IpaAlgorithm_intercepts)
				.addColumns(
						parameters.getInterceptsFiltered(),
						parameters.getInterceptsMeans(),
						parameters.getInterceptsCells());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
				.addColumns(
						parameters.getIndirectDeviations(),
						parameters.getIndirectMeans(),
						parameters.getIndirectCells());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
				.addColumns(
						parameters.getSpecificCells(),
						parameters.getSpecificMeans(),
						parameters.getSpecificDeviations());
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects)
				.addColumns(
						parameters.getConditionalDirectTextPairs(),
						parameters.getConditionalDirectMeans(),
						parameters.getConditionalDirectTextCells());
		ReportSection.section(model, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_indirect_effects)
				.addColumns(
						parameters.getConditionalIndirectCells(),
						parameters.getConditionalIndirectMeans(),
						parameters.getConditionalIndirectTextCells());
		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_effects)
				.addColumns(
						parameters.getTotalDeviations(),
						parameters.getTotalMeans(),
						parameters.getTotalCells());
	}
	
	/**
	 * Uses the same pattern as the effects tables for the three quality measures. The first matrix
	 * of R square, adjusted R square and f square gets the significance filter when it is not
	 * null. Each measure then gets its own quality section with three column blocks.
	 */
	private void writeQualityMeasures(ReportModel model) {
		Stream.of( parameters.getRSquareFiltered(),  parameters.getRSquareCorrectedFiltered(), parameters.getFSquareDeviations()).filter(Objects::nonNull).forEach(matrix -> matrix.withStyle(pValueCalculator));
		ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square).addColumns(parameters.getRSquareFiltered(), parameters.getRSquareMeans(), parameters.getRSquareCells());
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_r_square_adjusted).addColumns(parameters.getRSquareCorrectedFiltered(), parameters.getRSquareCorrectedMeans(), parameters.getRSquareCorrectedCells());
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_f_square).addColumns(parameters.getFSquareDeviations(), parameters.getFSquareMeans(), parameters.getFSquareCells());
	}
	
	/**
	 * Adds four result charts for the inner paths: p values and t values on their own, then each
	 * paired with the decorated inner weights. The two combined charts reuse the same p-value and
	 * t-value matrices as the standalone ones.
	 */
	private void writePValuesAndTValues(ReportModel model) {
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_P_VALUES, parameters.getFilteredInnerWeights());
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_T_VALUES, parameters.getInnerTValues());
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_P_VALUES, parameters.getInnerWeightsDecorated(), parameters.getFilteredInnerWeights());
		model.addResultChart(ReportOutput.PROCESS_BOOTSTRAPPING_PATH_COEFFICIENTS_AND_T_VALUES, parameters.getInnerWeightsDecorated(), parameters.getInnerTValues());
	}
	
	/**
	 * Adds histograms for the path coefficients, total indirect effects and total effects. These
	 * are the same path collections the summary lists when results per sample are enabled, but the
	 * histograms are written regardless of that setting.
	 */
	private void writeHistograms(ReportModel model) {
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_path_coefficients_histogram, parameters.getInnerPaths());
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_indirect_effects_histogram, parameters.getIndirectPaths());
		ReportHelper.addHistograms(model, Translation.BootstrappingAlgorithm_total_effects_histogram, parameters.getTotalPaths());
	}

}
