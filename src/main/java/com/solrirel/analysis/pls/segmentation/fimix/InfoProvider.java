/*
 * Assembles the report for a segmentation result that has a finite number of segments. fillOutput
 * first lets ReportBuilder fill in the shared model-and-data content and adds the standardized
 * data. It then adds algorithm, path, quality and segment sections. Last, it stores a list of
 * score columns as the report's parameters. The matrices from the server settings are retitled
 * here before they are added, so that shared object is changed. The includeIntercepts flag
 * controls both the intercept table and the intercept charts.
 */
package com.solrirel.analysis.pls.segmentation.fimix;

import static com.solrirel.core.report.model.ReportSection.section;
import static com.solrirel.license.core.ReportOutput.FIMIX_INDIRECT_EFFECTS;
import static com.solrirel.license.core.ReportOutput.FIMIX_PATH_COEFFICIENTS;
import static com.solrirel.license.core.ReportOutput.FIMIX_R_SQUARE;
import static com.solrirel.license.core.ReportOutput.FIMIX_TOTAL_EFFECTS;
import static com.solrirel.license.core.ReportOutput.FIMIX_VARIANCE;
import static com.solrirel.license.core.ReportType.ALGORITHM;
import static com.solrirel.license.core.ReportType.FINAL;
import static com.solrirel.license.core.ReportType.MODEL_AND_DATA;
import static com.solrirel.license.core.ReportType.QUALITY;
import static com.solrirel.licensing9.Translation.*;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class InfoProvider extends AbstractReport<WeightingModelReport, FimixResults> {
	/**
	 * Supplies the original-sample path coefficients, total effects, indirect effects and R square
	 * matrices. These are shown next to the per-segment results. Their titles are overwritten in
	 * place by this class.
	 */
	private LicenseServerSettings serverSettings;
	/**
	 * Checked in both addPathResults and addSegmentResults, so the intercept table and the
	 * intercept charts appear together or not at all.
	 */
	private boolean includeIntercepts;

	public InfoProvider(AlgorithmType parameters, Weighting weighting, WeightingModelReport modelAndData,
			FimixResults algorithmData, ModelFileSettings settings, LicenseServerSettings serverSettings,
			boolean includeIntercepts) {
		super(parameters, weighting, modelAndData, algorithmData, settings);
		this.serverSettings = serverSettings;
		this.includeIntercepts = includeIntercepts;
	}

	@Override
	protected void fillOutput(ReportModel out) {
		// Runs first, so the common model and data content comes before every section added below.
		// The score columns are set only after all sections exist.
		ReportBuilder.buildReport(out, data, context);
		section(out, MODEL_AND_DATA, ReportCommons_indicator_data_standardized)
				.addItem(parameters.getStandardizedData());
		addAlgorithmResults(out);
		addPathResults(out);
		addQualityResults(out);
		addSegmentResults(out);
		out.setParameters(buildScoreColumns(parameters));
	}

	private void addAlgorithmResults(ReportModel out) {
		section(out, ALGORITHM, FimixAlgorithm_latent_variable_scores).addItem(parameters.getLatentVariableScores());
		section(out, ALGORITHM, FimixAlgorithm_initial_partition).addItem(parameters.getInitialPartition());
	}

	private void addPathResults(ReportModel out) {
		// The title is set on the shared matrix before it is added, so the report entry carries
		// the original-sample label. Any other holder of this matrix sees the new title too.
		serverSettings.getPathCoefficients().setTitle(PosAlgorithm_original_path_coefficients);
		// Only the path coefficient section is expanded. Each segment matrix is styled in place
		// through peek before the list is collected. The segment tables are followed by the
		// original-sample table and then the combined table.
		section(out, FINAL, ReportCommons_path_coefficients).expand()
				.withTables(parameters.getSegmentPathCoefficients().stream()
						.peek(matrix -> matrix.withStyle(new EffectsTable())).collect(Collectors.toList()))
				.addItem(
						serverSettings.getPathCoefficients().withStyle(new EffectsTable()))
				.addItem(parameters.getCombinedPathCoefficients());
		// Same retitling as for the path coefficients. The section has the same layout but is not
		// expanded.
		serverSettings.getTotalEffects().setTitle(PosAlgorithm_original_total_effects);
		section(out, FINAL, ReportCommons_total_effects)
				.withTables(parameters.getSegmentTotalEffects().stream()
						.peek(matrix -> matrix.withStyle(new EffectsTable())).collect(Collectors.toList()))
				.addItem(
						serverSettings.getTotalEffects().withStyle(new EffectsTable()))
				.addItem(parameters.getCombinedTotalEffects());
		// Indirect effects follow the same pattern: segment tables, then the retitled original
		// sample, then the combined table.
		serverSettings.getIndirectEffects().setTitle(PosAlgorithm_original_indirect_effects);
		section(out, FINAL, ReportCommons_indirect_effects)
				.withTables(parameters.getSegmentIndirectEffects().stream()
						.peek(matrix -> matrix.withStyle(new EffectsTable())).collect(Collectors.toList()))
				.addItem(
						serverSettings.getIndirectEffects().withStyle(new EffectsTable()))
				.addItem(parameters.getCombinedIndirectEffects());
		if (includeIntercepts) {
			// Added only when intercepts were requested. The per-segment intercept list is turned
			// into one matrix before it is placed in the section.
			Matrix interceptsMatrix = CorrelationModel.toSegmentMatrix(parameters.getSegmentIntercepts());
			section(out, FINAL, FimixAlgorithm_fimix_intercepts).addItem(interceptsMatrix);
		}
		section(out, FINAL, FimixAlgorithm_segment_sizes).addItem(parameters.getSegmentSizes());
		// The title is set before the matrix is added. The same matrix object is reused later as a
		// score column source, where this title becomes part of each column name.
		parameters.getMembershipProbabilities().setTitle(FimixAlgorithm_fimix_probabilities_of_segment_membership);
		section(out, FINAL, PosAlgorithm_group_assignment)
				.addItem(parameters.getMembershipProbabilities())
				.addItem(parameters.getSegmentAssignment());
	}

	private void addQualityResults(ReportModel out) {
		// The R square column of the original sample is relabelled with its translated name, and the
		// matrix named with that same text, before being combined with the segment R squares.
		Matrix rSquareSample = serverSettings.getRSquare()
				.withColumnLabels(List.of(PosAlgorithm_original_sample_r_square.translation()));
		rSquareSample.setName(PosAlgorithm_original_sample_r_square.translation());
		// The relabelled original-sample column is passed together with the segment R squares and
		// the endogenous variables, so the report gets one merged R square matrix.
		Matrix rSquareValues = CorrelationModel.combineSegments(parameters.getSegmentRSquares(), true,
				rSquareSample,
				parameters.getEndogenousVariables());
		section(out, QUALITY, ReportCommons_r_square).addItem(rSquareValues);
		section(out, QUALITY, FimixAlgorithm_model_selection_criteria).addItem(parameters.getModelSelectionCriteria());
		section(out, QUALITY, FimixAlgorithm_status_of_repetitions).addItem(parameters.getRepetitionStatus());
		section(out, QUALITY, FimixAlgorithm_lnl_development).addItem(parameters.getLnLDevelopment());
		// Residual variances go through the same per-segment conversion as the intercepts. The
		// list's length also sets the number of segment names in addSegmentResults.
		Matrix residualVariances = CorrelationModel.toSegmentMatrix(parameters.getSegmentResidualVariances());
		section(out, QUALITY, FimixAlgorithm_fimix_residual_variances).addItem(residualVariances);
	}

	private void addSegmentResults(ReportModel out) {
		// The segment count comes from the number of residual variance entries. Names are numbered
		// from 1: a size of 3 formats the translated pattern with 1, 2 and 3. An empty list adds
		// no names.
		int size = parameters.getSegmentResidualVariances().size();
		for (int i = 1; i <= size; i++) {
			out.addSegmentName(String.format(Report_segment_x.translation(), i));
		}
		// Variance, R square and intercept lists go through addResultCharts. The three effect
		// lists below go through addResultChart.
		out.addResultCharts(FIMIX_VARIANCE, parameters.getSegmentResidualVariances());
		out.addResultCharts(FIMIX_R_SQUARE, parameters.getSegmentRSquares());
		if (includeIntercepts) {
			out.addResultCharts(ReportOutput.FIMIX_INTERCEPT, parameters.getSegmentIntercepts());
		}
		out.addResultChart(FIMIX_PATH_COEFFICIENTS, parameters.getSegmentPathCoefficients());
		out.addResultChart(FIMIX_TOTAL_EFFECTS, parameters.getSegmentTotalEffects());
		out.addResultChart(FIMIX_INDIRECT_EFFECTS, parameters.getSegmentIndirectEffects());
	}

	/**
	 * Columns are appended in a fixed order: manifest indicator scores, the segment assignment,
	 * one column per membership probability group, latent variable scores, then any other scores.
	 * The argument shadows the inherited field of the same name.
	 */
	private LinkedList<ConfidenceCalculator> buildScoreColumns(FimixResults parameters) {
		LinkedList<ConfidenceCalculator> columns = new LinkedList<>();
		Matrix primaryTable = parameters.getDataSet().getPrimaryTable();
		// each indicator name is added only once
		Set<String> seen = new HashSet<>();
		// Column keys are cast to Construct2 without a check. Keys that are not manifest are
		// skipped. When two indicators share a caption, only the first column with that caption is
		// kept.
		for (Construct2 indicator : (List<Construct2>) primaryTable.getColumnKeys()) {
			if (indicator.isManifest() && !seen.contains(indicator.getCaption())) {
				double[] values = primaryTable.getColumn(indicator);
				columns.add(ConfidenceCalculator.create(
						ReportCommons_manifest_variable_scores.translation(), true,
						indicator.getCaption(), values, indicator.getScaleInformation()));
				seen.add(indicator.getCaption());
			}
		}
		Matrix segmentMatrix = parameters.getSegmentAssignment();
		// Only the first column of the assignment matrix is used. Its ordinal scale runs from the
		// column's smallest to largest value, so assignments 1, 2, 3 give the range 1 to 3.
		columns.add(ConfidenceCalculator.create(
				ReportCommons_segment_assignments.translation(), true,
				segmentMatrix.getTitle().translation(), segmentMatrix.getColumn(0),
				new ScaleInformation(ScaleType.ORDINAL,
						ScaleStatistics.min(segmentMatrix.getColumn(0)),
						ScaleStatistics.max(segmentMatrix.getColumn(0)))));
		Matrix probMatrix = parameters.getMembershipProbabilities();
		for (String groupName : (List<String>) probMatrix.getColumnKeys()) {
			double[] values = probMatrix.getColumn(groupName);
			// Each name joins the translated matrix title, an underscore and the group key. The
			// scale is fixed to 0.0 through 1.0 instead of being taken from the data.
			columns.add(ConfidenceCalculator.create(
					ReportCommons_probabilistic_assignments.translation(), true,
					probMatrix.getTitle().translation() + "_" + groupName, values,
					new ScaleInformation(ScaleType.METRIC, 0.0, 1.0)));
		}
		Matrix latentScores = parameters.getLatentVariableScores();
		for (Construct3 latent : (List<Construct3>) latentScores.getColumnKeys()) {
			double[] values = latentScores.getColumn(latent);
			// Unlike every other column, this one is created with false. The scale type comes from
			// the latent construct, and the range is the observed minimum and maximum of its
			// scores.
			columns.add(ConfidenceCalculator.create(
					ReportCommons_latent_variable_scores.translation(), false,
					(ReportCommons_lv_scores.translation() + " - " + latent.getCaption()), values,
					new ScaleInformation(latent.getScaleType(),
							ScaleStatistics.min(values),
							ScaleStatistics.max(values))));
		}
		// The primary table is fetched again from the data set and passed with the extra tables of
		// the model-and-data report. ReportHelper decides which further scores are appended at the
		// end.
		columns.addAll(ReportHelper.collectOtherScores(parameters.getDataSet().getPrimaryTable(),
				data.getExtraTables()));
		return columns;
	}
}
