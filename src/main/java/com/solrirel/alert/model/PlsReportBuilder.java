/*
 * Turns one algorithm result into report sections, tables, charts and result-chart entries on a
 * ReportModel. The fillOutput method calls a fixed list of private builders, and that call order
 * is the order in which items are added to the output. Each builder reads the matrices it needs
 * from the results field. Several builders also set titles or styles on those matrices before
 * adding them. The reliability, validity and construct-statistic builders share
 * selectRowsWithLoadings, so their tables and charts cover the same constructs.
 */
package com.solrirel.alert.model;

import com.solrirel.license6.ChartFactory;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.license6.gsca.algorithms.basic.BasicAlgorithmResult;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.Weighting;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fixes the report's data type to ModelData and its result type to BasicAlgorithmResult; the
 * constructor passes AlgorithmType.GSCA_BASIC to the base class.
 */
public final class PlsReportBuilder extends AbstractReport<ModelData, BasicAlgorithmResult> {

	/** The algorithm's result the sections are read from. */
	private final BasicAlgorithmResult results = parameters;

	public PlsReportBuilder(Weighting weighting, ModelData results, BasicAlgorithmResult aResults,
			ModelFileSettings aSettings) {
		// The ModelData passed here is the constructor parameter named results, which hides the
		// field of the same name; the field initializer for results runs only after this super
		// call returns.
		super(AlgorithmType.GSCA_BASIC, weighting, results, aResults, aSettings);

	}

	/**
	 * Sections are added in the order of these calls, grouped as model data, effects, outer model,
	 * quality criteria, fit, then result charts and summary lists; reordering the calls changes
	 * the order in which items reach the output.
	 */
	@Override
	protected void fillOutput(ReportModel output) {

		addModelTables(output);
		addPathCoefficients(output);
		addIndirectEffects(output);
		addTotalEffects(output);

		addOuterLoadings(output);
		addOuterWeights(output);
		addLatentVariables(output);

		addRSquare(output);
		addFSquare(output);
		addReliabilityAndValidity(output);
		addCollinearity(output);

		addModelSelection(output);
		addFitSummary(output);

		addWeightsAndLoadings(output);
		addPathAndEffectTables(output);
		addConstructStatistics(output);
		addSummaryLists(output);

	}

	/**
	 * Adds four MODEL_AND_DATA sections; only the construct model section is expanded, and the
	 * correlations section holds three named fields (empirical, saturated and estimated) rather
	 * than plain items.
	 */
	private void addModelTables(ReportModel output) {
		// "construct model"
		ReportSection.section(output, ReportType.MODEL_AND_DATA, Translation.GscaBasicAlgorithm_construct_model)
				.addItem(results.getConstructModel())
				.expand();
		// "indicator construct model"
		ReportSection.section(output, ReportType.MODEL_AND_DATA,
				Translation.GscaBasicAlgorithm_indicator_construct_model)
						.addItem(results.getIndicatorConstructModel());
		// "standardized data"
		ReportSection.section(output, ReportType.MODEL_AND_DATA,
				Translation.ReportCommons_indicator_data_standardized)
						.addItem(results.getStandardizedData());
		// "indicator data corellations"
		ReportSection.section(output, ReportType.MODEL_AND_DATA,
				Translation.ReportCommons_indicator_data_corellations)
						.addField(
						 Translation.PlsAlgorithm_empirical_correlation_matrix,
						 results.getEmpiricalCorrelations())
						.addField(
						 Translation.PlsAlgorithm_saturated_correlation_matrix,
						 results.getSaturatedCorrelations())
						.addField(
						 Translation.PlsAlgorithm_estimated_correlation_matrix,
						 results.getEstimatedCorrelations());
	}

	/**
	 * Adds one QUALITY section holding the model selection criteria matrix as it comes from the
	 * result.
	 */
	private void addModelSelection(ReportModel output) {
		ReportSection.section(
				output,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_model_selection_criteria)
						.addItem(
								results.getModelSelectionCriteria());
	}

	// Keeps the rows of constructs that have reflective indicators or exactly one indicator;
	// the row headers are taken from the AVE matrix.
	private Matrix<Construct3, String> selectRowsWithLoadings(Matrix<Construct3, String> actual) {
		// The builder starts from actual, but the loop walks the AVE matrix and passes its index i
		// to keepRow, so actual must list constructs in the same row order as the AVE matrix.
		MatrixBuilder<Construct3, String> builder = MatrixBuilder.of(actual);

		for (int i = 0; i < results.getAverageVarianceExtracted().rows(); i++) {
			Construct3 row = results.getAverageVarianceExtracted().getRowKey(i);
			// Example: with AVE rows A, B and C, where A has two reflective indicators, B has
			// three formative ones and C has one formative one, rows 0 and 2 are kept and B is
			// left out.
			if (results.getIndicatorConstructModel().reflectiveIndicators(row).length > 0
					|| results.getIndicatorConstructModel().allIndicators(row).length == 1) {

				builder.keepRow(i);
			}

		}
		return builder.build();

	}

	/**
	 * Builds both the reliability section and the discriminant-validity section; when no construct
	 * survives the row filter, each section gets only an info note.
	 */
	private void addReliabilityAndValidity(final ReportModel output) {
		// All three matrices go through the same row filter, so fromList lines up rows for the
		// same constructs.
		Matrix<Construct3, String> ave = selectRowsWithLoadings(results.getAverageVarianceExtracted());
		Matrix<Construct3, String> cr = selectRowsWithLoadings(results.getCompositeReliability());
		Matrix<Construct3, String> alpha = selectRowsWithLoadings(results.getCronbachsAlpha());
		// Alpha, composite reliability and AVE are passed in that order, so that is the order of
		// their data in the combined table.
		Matrix<Construct3, String> reliabilityTable = CorrelationModel.fromList(List.of(alpha, cr, ave));
		reliabilityTable.withStyle(TableStyles.reliabilityStyle());

		// A row count of zero means every construct failed the filter in selectRowsWithLoadings;
		// the note in the else branch covers that case.
		if (reliabilityTable.rows() > 0) {
			// Titles are set on the filtered matrices after fromList has run, and these same
			// objects are passed to the three bar charts below.
			alpha.setTitle(
					Translation.ReportCommons_cronbachs_alpha);
			cr.setTitle(
					Translation.ReportCommons_composite_reliability);
			ave.setTitle(
					Translation.ReportCommons_average_variance_extracted_ave);
			ReportSection.section(output, ReportType.QUALITY, Translation.PlsAlgorithm_reliability_and_validity)
					.addItem(reliabilityTable.withStyle(new EffectsTable()))
					.addChart(ChartFactory.barChartFromRows(
							Translation.PlsAlgorithm_cronbachs_alpha_chart, alpha, 0.70))
					.addChart(ChartFactory.barChartFromRows(
							Translation.PlsAlgorithm_composite_reliability_chart, cr, 0.70))
					.addChart(ChartFactory.barChartFromRows(
							Translation.PlsAlgorithm_average_variance_extracted_ave_chart, ave, 0.50));

			// discriminant validity

			Matrix<Construct3, Construct3> loadings = results.getFornellLarcker();
			// The Fornell-Larcker filter is stricter than selectRowsWithLoadings: it tests only
			// for reflective indicators, so a construct with a single formative indicator is
			// dropped here.
			MatrixBuilder<Construct3, Construct3> builder = MatrixBuilder.of(loadings);

			for (int i = 0; i < loadings.rows(); i++) {
				Construct3 row = loadings.getRowKey(i);
				if (results.getIndicatorConstructModel().reflectiveIndicators(row).length > 0) {
					// Row i and column i are kept together so the matrix stays square with the
					// same constructs on both axes; this relies on the columns being in the same
					// order as the rows. Example: with A, B and C, where B is formative, the
					// result is the 2x2 block for A and C.
					builder.keepRow(i);
					builder.keepColumn(i);
				}

			}

			Matrix<Construct3, Construct3> fornell = builder.build();
			fornell.setTitle(Translation.PlsAlgorithm_fornell_larcker_criterion);
			// The title is set on the matrix returned by getCrossLoadings, which is added below
			// without a style call.
			results.getCrossLoadings().setTitle(
					Translation.PlsAlgorithm_cross_loadings);

			Translation t = Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_matrix;
			results.getHtmt().setTitle(t);

			results.getHtmt().withStyle(TableStyles.htmtStyle());

			// Lays the HTMT matrix out as a list over the construct pairs that
			// buildCorrelationPairs derives from the two models, labelled with the HTMT
			// translation.
			Matrix htmt = CorrelationModel.toList(results.getHtmt(),
					CorrelationModel.buildCorrelationPairs(results.getConstructModel(), results.getIndicatorConstructModel()),
					Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt.translation());

			t = Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_list;
			htmt.setTitle(t);

			// The HTMT matrix feeds the matrix item and the chart, and the list built above is
			// added with its own htmtStyle; 0.85 is handed to the chart as given.
			ReportSection.section(output, ReportType.QUALITY, Translation.PlsAlgorithm_discriminant_validity)
					.addItem(
							results.getHtmt().withStyle(new EffectsTable()))
					.addItem(htmt.withStyle(TableStyles.htmtStyle()))
					.addChart(ChartFactory
							.barChartFromMatrix(
									Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_chart,
									Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt,
									results.getHtmt(), 0.85))
					.addItem(fornell.withStyle(new EffectsTable()))
					.addItem(results.getCrossLoadings())
			;
		} else {
			// the model contains only formative constructs

			ReportSection.section(output, ReportType.QUALITY,
					Translation.PlsAlgorithm_reliability_and_validity)
							.addNote(Translation.common_info,
									Translation.ReportCommons_the_model_contains_only_formative_constructs);

			ReportSection.section(output, ReportType.QUALITY, Translation.PlsAlgorithm_discriminant_validity)
					.addNote(Translation.common_info,
							Translation.ReportCommons_the_model_contains_only_formative_constructs);

		}
	}

	/**
	 * The same F-square matrix is styled with fSquareStyle, then added as a matrix with
	 * EffectsTable style, as a list over the construct-model edge pairs, and as a bar chart with
	 * 0.15 passed through.
	 */
	private void addFSquare(ReportModel output) {

		results.getFSquare().withStyle(TableStyles.fSquareStyle());
		ReportSection.section(
				output,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_f_square)
						.addItem(results.getFSquare().withStyle(new EffectsTable()))
						.addItem(CorrelationModel.toList(results.getFSquare(),
								ListOps.edgePairs(results.getConstructModel()),
								Translation.PlsAlgorithm_f_square.translation())
								.withStyle(TableStyles.fSquareStyle()))

						.addChart(ChartFactory
								.barChartFromMatrix(
										Translation.ReportCommons_bar_chart,
										Translation.PlsAlgorithm_f_square,
										results.getFSquare(), 0.15))

		;
	}

	/**
	 * R-square and adjusted R-square are combined into one table with fromList, in that order, and
	 * each also gets its own bar chart with 0.0 passed through.
	 */
	private void addRSquare(final ReportModel output) {
		results.getRSquare().setTitle(Translation.ReportCommons_r_square);
		results.getRSquareAdjusted()
				.setTitle(
						Translation.PlsAlgorithm_r_square_adjusted);

		ReportSection.section(output, ReportType.QUALITY, Translation.ReportCommons_r_square)
				.addItem(
						CorrelationModel.fromList(List.of(results.getRSquare(),
								results.getRSquareAdjusted())))
				.addChart(
						ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_chart,
								results.getRSquare(), 0.0))
				.addChart(ChartFactory.barChartFromRows(
						Translation.PlsAlgorithm_r_square_adjusted_chart, results.getRSquareAdjusted(),
						0.0));

	}

	/**
	 * Puts scores, latent variable correlations and descriptives under named fields of one FINAL
	 * section.
	 */
	private void addLatentVariables(final ReportModel output) {
		// LVSCORES
		ReportSection.section(
				output,
				ReportType.FINAL,
				Translation.ReportCommons_latent_variables)
						.addField(
								Translation.ReportCommons_scores,
								results.getScores())
						.addField(
								Translation.ReportCommons_correlations,
								results.getLatentVariableCorrelations())
						.addField(
								Translation.ReportCommons_descriptives,
								results.getDescriptives()

						);

	}

	/**
	 * Adds the outer weights twice: as an EffectsTable-styled matrix and as a list over the pairs
	 * ListOps.weightedPairs takes from the indicator-construct model.
	 */
	private void addOuterWeights(final ReportModel output) {
		ReportSection.section(output, ReportType.FINAL,
				Translation.ReportCommons_outer_weights)
						.addItem(
								results.getOuterWeights().withStyle(new EffectsTable()))
						.addItem(CorrelationModel.build(results.getOuterWeights(),
								ListOps.weightedPairs(results.getIndicatorConstructModel()),
								Translation.ReportCommons_outer_weights,
								Translation.ReportCommons_list));
	}

	/**
	 * The list dx is built from the same pairs as in addOuterWeights, but here both the matrix and
	 * the list get loadingsStyle.
	 */
	private void addOuterLoadings(final ReportModel output) {
		results.getOuterLoadings().withStyle(TableStyles.loadingsStyle());
		Matrix dx = CorrelationModel.build(results.getOuterLoadings(),
				ListOps.weightedPairs(results.getIndicatorConstructModel()),
				Translation.ReportCommons_outer_loadings,
				Translation.ReportCommons_list);
		dx.withStyle(TableStyles.loadingsStyle());

		ReportSection.section(output, ReportType.FINAL,
								Translation.ReportCommons_outer_loadings)
										.addItem(
												results.getOuterLoadings().withStyle(new EffectsTable()))
										.addItem(dx

										);
	}

	/**
	 * Adds total effects as a matrix and as a list over ListOps.similarPairs, not over the edge
	 * pairs used for path coefficients.
	 */
	private void addTotalEffects(ReportModel output) {

		Matrix<Construct3, Construct3> totals = results.getTotalEffects();

		ReportSection.section(output, ReportType.FINAL, Translation.ReportCommons_total_effects)
				.addItem(
						totals.withStyle(new EffectsTable()))
				.addItem(
						CorrelationModel.toList(totals,
								ListOps.similarPairs(results.getConstructModel()),
								Translation.ReportCommons_total_effects.translation()));
	}

	/**
	 * The branch tests the specific indirect effects, not the total indirect effects, so a result
	 * with specific rows always shows both tables.
	 */
	private void addIndirectEffects(ReportModel output) {

		if (results.getSpecificIndirectEffects().rows() > 0) {

			Matrix<Construct3, Construct3> dx = results.getTotalIndirectEffects();

			results.getSpecificIndirectEffects()
					.setTitle(
							Translation.ReportCommons_specific_indirect_effects);

			ReportSection.section(output, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
					.addField(
							Translation.ReportCommons_total_indirect_effects,
							dx.withStyle(new EffectsTable()))
					.addItem(results.getSpecificIndirectEffects());
		} else {
			// no indirect effects in the data
			ReportSection.section(output, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
					.addNote(Translation.common_info,
							Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}

	}

	/**
	 * This is the second expanded section after the construct model; its list uses the edge pairs
	 * of the construct model, and 0.0 is passed to the chart as given.
	 */
	private void addPathCoefficients(ReportModel output) {

		ReportSection.section(
				output,
				ReportType.FINAL,
				Translation.ReportCommons_path_coefficients)
						.expand()
						.addItem(
								results.getPathCoefficients().withStyle(new EffectsTable()))
						.addItem(CorrelationModel.toList(results.getPathCoefficients(),
								ListOps.edgePairs(results.getConstructModel()),
								Translation.ReportCommons_path_coefficients.translation()))
						.addChart(
								ChartFactory.barChartFromMatrix(Translation.ReportCommons_bar_chart,
										Translation.ReportCommons_path_coefficients,
										results.getPathCoefficients(), 0.0));
	}

	/**
	 * Outer VIF is added only as a field, while inner VIF is added both as an EffectsTable-styled
	 * matrix and as a captioned list over the construct-model edge pairs.
	 */
	private void addCollinearity(ReportModel output) {
		results.getInnerVif().withStyle(TableStyles.vifStyle());
		results.getOuterVif().withStyle(TableStyles.vifStyle());

		ReportSection.section(
				output,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_collinearity_statistinc_vif)
						.addField(
								Translation.ReportCommons_outer_model_list,
								results.getOuterVif())
						.addField(
								Translation.ReportCommons_inner_model_matrix,
								results.getInnerVif()
										.withStyle(new EffectsTable()))
						.addItem(CorrelationModel.buildCaptioned(
								results.getInnerVif(),
								ListOps.edgePairs(results.getConstructModel()),
								Translation.PlsAlgorithm_vif.translation(),
								Translation.ReportCommons_inner_model_list)
								.withStyle(TableStyles.vifStyle()));
	}

	/**
	 * Row headers are added in the order SRMR, fit, afit, fits, fitm, and the set calls below
	 * index rows by that order, so adding or reordering headers means changing the row indexes
	 * too.
	 */
	private void addFitSummary(ReportModel output) {
		List<String> rowHeaders = new ArrayList<>();
		rowHeaders.add(Translation.PlsAlgorithm_srmr.translation());
		rowHeaders.add(Translation.GscaBasicAlgorithm_fit.translation());
		rowHeaders.add(Translation.GscaBasicAlgorithm_afit.translation());
		rowHeaders.add(Translation.GscaBasicAlgorithm_fits.translation());
		rowHeaders.add(Translation.GscaBasicAlgorithm_fitm.translation());

		List<String> colHeaders = new ArrayList<>();
		colHeaders.add(Translation.PlsAlgorithm_saturated_model.translation());
		colHeaders.add(Translation.PlsAlgorithm_estimated_model.translation());

		Matrix<String, String> dx = new Matrix<>(rowHeaders, colHeaders);
		// Only SRMR fills both columns, each from the first cell of its one-value result matrix;
		// rows 1 to 4 are set only in column 1, the estimated-model column.
		dx.set(0, 0, results.getSaturatedSrmr().get(0, 0));
		dx.set(0, 1, results.getEstimatedSrmr().get(0, 0));

		dx.set(1, 1, results.getFit());
		dx.set(2, 1, results.getAfit());
		dx.set(3, 1, results.getFits());
		dx.set(4, 1, results.getFitm());

		ReportSection.section(
				output,
				ReportType.QUALITY,
				Translation.PlsAlgorithm_model_fit)
						.addField(
								Translation.PlsAlgorithm_fit_summary,
								dx);
	}

	/**
	 * Registers result charts rather than report sections: one merges weights and loadings using
	 * the indicator-construct model as the mask, and two hold each matrix on its own.
	 */
	private void addWeightsAndLoadings(ReportModel output) {
		output.addResultChart(ReportOutput.PLS_WEIGHTS_AND_LOADINGS,
				ReportHelper.mergeByMask(
						results.getIndicatorConstructModel(),
						results.getOuterWeights(),
						results.getOuterLoadings()));

		output.addResultChart(ReportOutput.PLS_WEIGHTS,
				results.getOuterWeights());

		output.addResultChart(ReportOutput.PLS_LOADINGS,
				results.getOuterLoadings());

	}

	/**
	 * Registers the path, effect, F-square and latent-correlation matrices under their output
	 * keys, with no titles or styles of their own.
	 */
	private void addPathAndEffectTables(ReportModel output) {
		output.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS,
				results.getPathCoefficients());
		output.addResultChart(ReportOutput.PLS_TOTAL_EFFECTS,
				results.getTotalEffects());
		output.addResultChart(ReportOutput.PLS_INDIRECT_EFFECTS,
				results.getTotalIndirectEffects());
		output.addResultChart(ReportOutput.PLS_F_SQUARE_EFFECTS,
				results.getFSquare());
		output.addResultChart(ReportOutput.PLS_INNER_MODEL_CORRELATIONS,
				results.getLatentVariableCorrelations());
	}

	/**
	 * AVE, Cronbach's alpha and composite reliability go through the same row filter as
	 * addReliabilityAndValidity, so these charts cover the same constructs as the reliability
	 * table.
	 */
	private void addConstructStatistics(ReportModel output) {
		output.addResultCharts(ReportOutput.PLS_R_SQUARE,
				results.getRSquare());
		output.addResultCharts(ReportOutput.PLS_R_SQUARE_ADJUSTED,
				results.getRSquareAdjusted());
		output.addResultCharts(ReportOutput.PLS_R_AVE,
				selectRowsWithLoadings(results.getAverageVarianceExtracted()));
		output.addResultCharts(ReportOutput.PLS_R_CRONBACHS_ALPHA,
				selectRowsWithLoadings(results.getCronbachsAlpha()));
		output.addResultCharts(ReportOutput.PLS_R_COMPOSITE_RELIABILITY,
				selectRowsWithLoadings(results.getCompositeReliability()));

	}

	private void addSummaryLists(ReportModel output) {
		// The assert runs only when assertions are enabled; otherwise a null standardized data set
		// reaches the ReportHelper calls below.
		assert results.getStandardizedData() != null;

		// This local list hides the inherited parameters field; it collects manifest-variable
		// scores, then latent-variable scores, then other scores, which also draw on the extra
		// tables from the data field.
		LinkedList parameters = new LinkedList<>();
		parameters.addAll(ReportHelper.collectManifestVariableScores(
				results.getStandardizedData()));
		parameters.addAll(ReportHelper.collectLatentVariableScores(
				results.getScores()));
		parameters.addAll(ReportHelper.collectOtherScores(
				results.getStandardizedData(), data.getExtraTables()));

		output.setParameters(parameters);

	}

}
