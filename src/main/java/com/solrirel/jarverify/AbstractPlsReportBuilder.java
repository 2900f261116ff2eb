/*
 * Builds the report for a PLS or consistent PLS run by filling a ReportModel with sections,
 * tables, charts and score columns taken from the estimated results in `parameters`. fillOutput is
 * the only entry point: it lets ReportBuilder.buildReport write the shared part, then calls each
 * add method in a fixed order. The consistentPls flag, the standardization option and whether
 * indicator data is present decide which variant of a section is written, and missing raw data
 * usually leads to an explanatory note instead of the tables. Several methods set titles or styles
 * on matrices from `parameters` before adding them. keepRowsWithData trims construct rows before
 * the reliability tables and charts are built, and addAllResultTables ends the run by handing the
 * collected score columns to report.setParameters.
 */
package com.solrirel.jarverify;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.ChartFactory;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.algorithm.RowFilter;
import com.solrirel.license6.MagicConstruct;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.common.MatrixFactory;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Subclasses fix the concrete result type OUT and pass the consistent-PLS flag through the
 * constructor; the WeightingModelReport data, Weighting context and settings are handed on to
 * AbstractReport unchanged.
 */
abstract class AbstractPlsReportBuilder<OUT extends ConstructResult> extends AbstractReport<WeightingModelReport, OUT> {

	/**
	 * Set once in the constructor and read by addLatentVariableScores and addSimpleSlopeAnalysis,
	 * which both leave out score-based output when it is true.
	 */
	private boolean consistentPls;

	/**
	 * True selects AlgorithmType.PLSC and false selects AlgorithmType.PLS. The flag is kept because
	 * later sections branch on it again.
	 */
	public AbstractPlsReportBuilder(boolean consistentPls, Weighting context, WeightingModelReport data, OUT result, ModelFileSettings settings) {
		// The algorithm type has to be chosen inside the super call because that call must be the
		// constructor's first statement.
		super(consistentPls ? AlgorithmType.PLSC : AlgorithmType.PLS, context, data, result, settings);
		this.consistentPls = consistentPls;
	}

	@Override
	protected void fillOutput(ReportModel report) {
		// The shared report content is written first, and every add method below then appends its
		// algorithm-specific sections to the same ReportModel.
		ReportBuilder.buildReport(report, data, context);

		addStandardizedIndicatorData(report);
		addIndicatorCorrelations(report);

		addAlgorithmSettings(report);

		addPathCoefficients(report);
		addIntercepts(report);

		addIndirectEffects(report);
		addTotalEffects(report);

		addOuterLoadings(report);
		addOuterWeights(report);

		addLatentVariableScores(report);

		addModelScoresAndDescriptives(report);

		addSimpleSlopeAnalysis(report);

		addConditionalDirectEffects(report);
		addConditionalIndirectEffects(report);

		addRSquare(report);
		addFSquare(report);

		addReliabilityAndValidity(report);
		addCollinearityStatistics(report);
		addModelFit(report);
		addModelSelectionCriteria(report);

		// These last four calls register result charts and score columns rather than sections, and
		// addAllResultTables writes nothing when there is no indicator data.
		addWeightsAndLoadings(report);
		addPathEffectTables(report);
		addRSquareAndReliability(report);
		addAllResultTables(report);
	}

	/**
	 * R² and adjusted R² are charted unfiltered, but the four reliability measures pass two
	 * filters: keepRowsWithData first, then the loop below, which keeps only constructs that have
	 * predecessors in the construct indicator map.
	 */
	private void addRSquareAndReliability(ReportModel report) {
		report.addResultCharts(ReportOutput.PLS_R_SQUARE, parameters.getRSquare());
		report.addResultCharts(ReportOutput.PLS_R_SQUARE_ADJUSTED, parameters.getRSquareAdjusted());

		Matrix<Construct3, String> ave = keepRowsWithData(parameters.getAverageVariance());
		Matrix<Construct3, String> cA = keepRowsWithData(parameters.getCronbachsAlpha());
		Matrix<Construct3, String> rA = keepRowsWithData(parameters.getCompositeReliabilityRhoA());
		Matrix<Construct3, String> cR = keepRowsWithData(parameters.getCompositeReliabilityRhoC());

		MatrixBuilder<Construct3, String> filteredRA = MatrixBuilder.of(rA);
		MatrixBuilder<Construct3, String> filteredAverageVE = MatrixBuilder.of(ave);
		MatrixBuilder<Construct3, String> filteredCA = MatrixBuilder.of(cA);
		MatrixBuilder<Construct3, String> filteredCR = MatrixBuilder.of(cR);

		// The loop walks rA's rows and applies the same index i to all four builders, so the four
		// filtered matrices must have the same row count and order; for rows [A, B, C] where only
		// A and C have predecessors, rows 0 and 2 are kept in all four charts.
		for (int i = 0; i < rA.rows(); i++) {
			Construct3 c = rA.getRowKey(i);
			// The construct is resolved to its column index in the construct indicator map, and an
			// empty predecessor array drops its row from every chart.
			int[] indicatorsOf = parameters.getConstructIndicatorMap().getPredecessors(parameters.getConstructIndicatorMap().columnIndex(c));
			if (indicatorsOf.length > 0) {
				filteredRA.keepRow(i);
				filteredAverageVE.keepRow(i);
				filteredCA.keepRow(i);
				filteredCR.keepRow(i);
			}
		}


		report.addResultCharts(ReportOutput.PLS_R_RHO_A, filteredRA.build());
		report.addResultCharts(ReportOutput.PLS_R_AVE, filteredAverageVE.build());
		report.addResultCharts(ReportOutput.PLS_R_CRONBACHS_ALPHA, filteredCA.build());
		report.addResultCharts(ReportOutput.PLS_R_COMPOSITE_RELIABILITY, filteredCR.build());
	}

	/**
	 * These six charts come straight from `parameters`, with no row filtering and no style change.
	 */
	private void addPathEffectTables(ReportModel report) {
		report.addResultChart(ReportOutput.PLS_PATH_COEFFICIENTS, parameters.getPathCoefficients());
		report.addResultChart(ReportOutput.PLS_TOTAL_EFFECTS, parameters.getTotalEffects());
		report.addResultChart(ReportOutput.PLS_INDIRECT_EFFECTS, parameters.getIndirectEffects());
		report.addResultChart(ReportOutput.PLS_F_SQUARE_EFFECTS, parameters.getFSquare());
		report.addResultChart(ReportOutput.PLS_INNER_MODEL_CORRELATIONS, parameters.getConstructCorrelations());
		report.addResultChart(ReportOutput.PLS_INNER_MODEL_COVARIANCES, parameters.getConstructCovariances());
	}

	private void addWeightsAndLoadings(ReportModel report) {
		// STANDARDIZED selects the standardized loadings, and every other mode, including
		// MEANCENTERED, selects the unstandardized ones; addOuterLoadings makes the same choice.
		Matrix outerLoadings =
				(parameters.getStandardizationOption() == StandardizationMode.STANDARDIZED)
						? parameters.getStandardizedOuterLoadings()
						: parameters.getUnstandardizedOuterLoadings();
		// Only the combined chart goes through ReportHelper.mergeByMask with the construct
		// indicator map; the separate weight and loading charts below receive the matrices as they
		// are.
		Matrix weightsAndLoadings = ReportHelper.mergeByMask(parameters.getConstructIndicatorMap(),
			parameters.getOuterWeights(), outerLoadings);

		report.addResultChart(ReportOutput.PLS_WEIGHTS_AND_LOADINGS, weightsAndLoadings);
		report.addResultChart(ReportOutput.PLS_WEIGHTS, parameters.getOuterWeights());
		report.addResultChart(ReportOutput.PLS_LOADINGS, outerLoadings);

	}

	private void addModelSelectionCriteria(ReportModel report) {
		ReportSection.section(report, ReportType.QUALITY,
			Translation.PlsAlgorithm_model_selection_criteria).addItem(parameters.getModelSelectionCriteria());
	}

	/**
	 * The table has five rows (SRMR, d_ULS, d_G, chi-square, NFI, in that order) and two columns
	 * (saturated, then estimated model). The row indices passed to set must follow the order of
	 * the fitRows list, so inserting a new measure means shifting every later index.
	 */
	private void addModelFit(ReportModel report) {
		List<String> fitRows = new ArrayList<String>();
		fitRows.add(Translation.PlsAlgorithm_srmr.translation());
		fitRows.add(Translation.PlsAlgorithm_d_ULS.translation());
		fitRows.add(Translation.PlsAlgorithm_d_G.translation());
		fitRows.add(Translation.PlsAlgorithm_chi_square.translation());
		fitRows.add(Translation.PlsAlgorithm_nfi.translation());

		List<String> fitColumns = new ArrayList<String>();
		fitColumns.add(Translation.PlsAlgorithm_saturated_model.translation());
		fitColumns.add(Translation.PlsAlgorithm_estimated_model.translation());

		// Row and column keys are the translated captions, so the cells are addressed by position
		// below.
		Matrix<String, String> fitSummary = new Matrix<String, String>(fitRows, fitColumns);

		// SRMR, d_ULS and d_G
		fitSummary.set(0, 0, parameters.getSaturatedSrmr().get(0, 0));
		// Each fit value is read from cell (0, 0) of its result matrix, so every measure must be
		// provided as a matrix that holds at least that single cell.
		fitSummary.set(1, 0, parameters.getSaturatedUls().get(0, 0));
		fitSummary.set(2, 0, parameters.getSaturatedG().get(0, 0));

		fitSummary.set(0, 1, parameters.getEstimatedSrmr().get(0, 0));
		fitSummary.set(1, 1, parameters.getEstimatedUls().get(0, 0));
		fitSummary.set(2, 1, parameters.getEstimatedG().get(0, 0));
		// The name is independent of the cells, so setting it in the middle of the fill has no
		// effect on the values.
		fitSummary.setName(Translation.PlsAlgorithm_fit_summary.translation());

		// chi-square
		fitSummary.set(3, 0, parameters.getSaturatedChiSquare().get(0, 0));
		fitSummary.set(3, 1, parameters.getEstimatedChiSquare().get(0, 0));

		// NFI
		fitSummary.set(4, 0, parameters.getSaturatedNfi().get(0, 0));
		fitSummary.set(4, 1, parameters.getEstimatedNfi().get(0, 0));

		ReportSection.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_model_fit).addItem(fitSummary);

	}

	/**
	 * The inner model matrix and the outer model list get the default style and a title, and a
	 * captioned VIF list is built from the inner matrix over the construct table's edge pairs.
	 */
	private void addCollinearityStatistics(ReportModel report) {
		parameters.getInnerModelMatrix().withStyle(TableStyles.defaultStyle());
		parameters.getOuterModelList().withStyle(TableStyles.defaultStyle());
		parameters.getInnerModelMatrix().setTitle(Translation.ReportCommons_inner_model_matrix);
		parameters.getOuterModelList().setTitle(Translation.ReportCommons_outer_model_list);

		Matrix vifList = CorrelationModel.buildCaptioned(parameters.getInnerModelMatrix(), ListOps.edgePairs(parameters.getConstructTable()),
			Translation.PlsAlgorithm_vif.translation(), Translation.ReportCommons_inner_model_list)
			.withStyle(TableStyles.defaultStyle());

		// The section lists the outer model list, then the inner matrix passed through
		// withStyle(new EffectsTable()) again, then the VIF list.
		ReportSection.section(report, ReportType.QUALITY,
			Translation.PlsAlgorithm_collinearity_statistinc_vif).addItem(parameters.getOuterModelList()).addItem(parameters.getInnerModelMatrix()
			.withStyle(new EffectsTable())).addItem(vifList);
	}


	/**
	 * The f² matrix is styled with fSquareStyle, then added through withStyle(new EffectsTable());
	 * the edge-pair list is styled with fSquareStyle, and the bar chart receives the constant 0.15
	 * as its last argument.
	 */
	private void addFSquare(ReportModel report) {
		EffectsTable style = TableStyles.fSquareStyle();
		parameters.getFSquare().withStyle(style);

		ReportSection.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_f_square).addItem(
			parameters.getFSquare().withStyle(new EffectsTable())).addItem(
			CorrelationModel.toList(parameters.getFSquare(), ListOps.edgePairs(parameters.getConstructTable()),
				Translation.PlsAlgorithm_f_square.translation()).withStyle(TableStyles.fSquareStyle())).addChart(
			ChartFactory.barChartFromMatrix(Translation.ReportCommons_bar_chart,
				Translation.PlsAlgorithm_f_square, parameters.getFSquare(),
				0.15));
	}


	/**
	 * Titles are set on both matrices before they are merged into one table and charted
	 * separately; each chart receives 0. as its last argument.
	 */
	private void addRSquare(ReportModel report) {
		parameters.getRSquare().setTitle(Translation.ReportCommons_r_square);
		parameters.getRSquareAdjusted().setTitle(Translation.PlsAlgorithm_r_square_adjusted);

		ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square).addItem(
			CorrelationModel.fromList(List.of(parameters.getRSquare(), parameters.getRSquareAdjusted()))).addChart(
			ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_chart,
				parameters.getRSquare(), 0.)).addChart(
			ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_adjusted_chart,
				parameters.getRSquareAdjusted(), 0.));
	}

	/**
	 * The Residuals section is created in both branches, holding either the six outer and inner
	 * residual tables or a single note when raw indicator data is missing.
	 */
	private void addModelScoresAndDescriptives(ReportModel report) {
		if (hasIndicatorData()) {
			parameters.getOuterResiduals().setTitle(Translation.PlsAlgorithm_outer_model_scores);
			parameters.getOuterResidualCorrelations().setTitle(Translation.PlsAlgorithm_outer_model_correlation);
			parameters.getOuterResidualSummary().setTitle(Translation.PlsAlgorithm_outer_model_descriptives);

			parameters.getInnerResiduals().setTitle(Translation.PlsAlgorithm_inner_model_scores);
			parameters.getInnerResidualCorrelations().setTitle(Translation.PlsAlgorithm_inner_model_correlation);
			parameters.getInnerResidualSummary().setTitle(Translation.PlsAlgorithm_inner_model_descriptives);

			ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_residuals).addItem(
				parameters.getOuterResiduals()).addItem(parameters.getOuterResidualCorrelations()).addItem(
				parameters.getOuterResidualSummary()).addItem(parameters.getInnerResiduals()).addItem(
				parameters.getInnerResidualCorrelations()).addItem(parameters.getInnerResidualSummary());
		}
		else {
			ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_residuals).addNote(
				Translation.common_info,
				Translation.PlsAlgorithm_these_results_only_exists_for_PLS_SEM_with_raw_data);
		}
	}

	/**
	 * The four measures are filtered by keepRowsWithData, merged in the order cA, rA, cR, ave, and
	 * then passed through RowFilter. Whether any row survives decides between the full reliability
	 * and discriminant validity sections and a pair of notes.
	 */
	private void addReliabilityAndValidity(ReportModel report) {
		Matrix<Construct3, String> ave = keepRowsWithData(parameters.getAverageVariance());
		Matrix<Construct3, String> cA = keepRowsWithData(parameters.getCronbachsAlpha());
		Matrix<Construct3, String> rA = keepRowsWithData(parameters.getCompositeReliabilityRhoA());
		Matrix<Construct3, String> cR = keepRowsWithData(parameters.getCompositeReliabilityRhoC());

		Matrix reliability = CorrelationModel.fromList(List.of(cA, rA, cR, ave));
		reliability = reliability.filter(new RowFilter());

		// With no rows left, every construct was dropped by the filters, and the else branch
		// explains this in both sections.
		if (reliability.rows() > 0) {
			cA.setTitle(Translation.ReportCommons_cronbachs_alpha);
			rA.setTitle(Translation.PlscAlgorithm_rho_a);
			cR.setTitle(Translation.ReportCommons_composite_reliability);
			ave.setTitle(Translation.ReportCommons_average_variance_extracted_ave);

			// Three of the bar charts receive 0.7 as their last argument; the AVE chart receives
			// 0.5.
			ReportSection.section(report, ReportType.QUALITY,
				Translation.PlsAlgorithm_reliability_and_validity).addItem(reliability.withStyle(new EffectsTable())).addChart(
				ChartFactory.barChartFromRows(Translation.PlsAlgorithm_cronbachs_alpha_chart, cA,
					0.7)).addChart(ChartFactory.barChartFromRows(Translation.PlscAlgorithm_rho_a_chart,
				rA, 0.7)).addChart(ChartFactory.barChartFromRows(Translation.PlsAlgorithm_composite_reliability_chart,
				cR, 0.7)).addChart(ChartFactory.barChartFromRows(
				Translation.PlsAlgorithm_average_variance_extracted_ave_chart, ave, 0.5));

			Matrix<Construct3, Construct3> fornellLarcker = parameters.getFornellLarckerCriterion();
			MatrixBuilder<Construct3, Construct3> filteredFornellLarcker = MatrixBuilder.of(fornellLarcker);


			// The loop scans columns but keeps row i and column i together, so the result stays
			// square only when row i and column i name the same construct; for columns [A, B, C]
			// where B has no predecessors, a 2×2 matrix over A and C remains.
			for (int i = 0; i < fornellLarcker.columns(); i++) {
				Construct3 c = fornellLarcker.getColumnKey(i);
				int[] indicatorsOf = parameters.getConstructIndicatorMap().getPredecessors(parameters.getConstructIndicatorMap().columnIndex(c));
				if (indicatorsOf.length > 0) {
					filteredFornellLarcker.keepRow(i);
					filteredFornellLarcker.keepColumn(i);
				}
			}
			Matrix<Construct3, Construct3> fornellLarckerMatrix = filteredFornellLarcker.build();
			fornellLarckerMatrix.setTitle(Translation.PlsAlgorithm_fornell_larcker_criterion);

			parameters.getCrossLoadings().setTitle(Translation.PlsAlgorithm_cross_loadings);

			parameters.getHtmtCriterion().setTitle(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_matrix);

			EffectsTable growTo = TableStyles.htmtStyle();
			// The HTMT matrix is first styled with htmtStyle and later added through withStyle(new
			// EffectsTable()), while the derived list is styled with htmtStyle.
			parameters.getHtmtCriterion().withStyle(growTo);

			// The list form pairs constructs using CorrelationModel.buildCorrelationPairs over the
			// construct table and the construct indicator map, rather than the edge pairs used for
			// path and f² lists.
			Matrix htmtTable = CorrelationModel.toList(parameters.getHtmtCriterion(), CorrelationModel.buildCorrelationPairs(
				parameters.getConstructTable(), parameters.getConstructIndicatorMap()),
				Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt.translation());
			htmtTable.setTitle(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_list);

			ReportSection.section(report, ReportType.QUALITY,
					Translation.PlsAlgorithm_discriminant_validity).addItem(
					parameters.getHtmtCriterion().withStyle(new EffectsTable())).addItem(htmtTable.withStyle(TableStyles.htmtStyle()))
					.addChart(ChartFactory.barChartFromMatrix(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt_chart,
					Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.getHtmtCriterion(),
					0.85)).addItem(fornellLarckerMatrix.withStyle(new EffectsTable()))
				.addItem(parameters.getCrossLoadings());
		}
		else {
			// Both sections receive the same note, so the report still contains the two headings
			// even when no construct passed the filters.
			ReportSection.section(report, ReportType.QUALITY,
				Translation.PlsAlgorithm_reliability_and_validity).addNote(
				Translation.common_info,
				Translation.ReportCommons_the_model_contains_only_formative_constructs);
			ReportSection.section(report, ReportType.QUALITY,
				Translation.PlsAlgorithm_discriminant_validity).addNote(
				Translation.common_info,
				Translation.ReportCommons_the_model_contains_only_formative_constructs);
		}
	}


	/**
	 * The section shows the outer weights in matrix form with an EffectsTable style, followed by a
	 * list built over the weighted pairs of the construct indicator map.
	 */
	private void addOuterWeights(ReportModel model) {
		ReportSection.section(model, ReportType.FINAL,
			Translation.ReportCommons_outer_weights).addItem(
			parameters.getOuterWeights().withStyle(new EffectsTable())).addItem(
			CorrelationModel.build(parameters.getOuterWeights(), ListOps.weightedPairs(parameters.getConstructIndicatorMap()),
				Translation.ReportCommons_outer_weights, Translation.ReportCommons_list));
	}

	private void addLatentVariableScores(ReportModel model) {
		// Scores and descriptives appear only for plain PLS with indicator data. The else branch
		// covers both consistent PLS and missing raw data, showing the same note for both, while
		// correlations and covariances are shown in either case.
		if (!consistentPls && hasIndicatorData()) {
			assert parameters instanceof LicenseServerSettings;
			ReportSection.section(model, ReportType.FINAL,
					Translation.ReportCommons_latent_variables)
					.addField(Translation.ReportCommons_scores, parameters.getConstructScores())
					.addField(Translation.ReportCommons_correlations, parameters.getConstructCorrelations())
					.addField(Translation.ReportCommons_covariances, parameters.getConstructCovariances())
					.addField(Translation.ReportCommons_descriptives,
							parameters.getScoreDescriptives());
		} else {
			ReportSection.section(model, ReportType.FINAL,
					Translation.ReportCommons_latent_variables)
					.addNote(Translation.ReportCommons_scores,
							Translation.PlsAlgorithm_these_results_only_exists_for_PLS_SEM_with_raw_data)
					.addField(Translation.ReportCommons_correlations, parameters.getConstructCorrelations())
					.addField(Translation.ReportCommons_covariances, parameters.getConstructCovariances())
					.addNote(Translation.ReportCommons_descriptives,
							Translation.PlsAlgorithm_these_results_only_exists_for_PLS_SEM_with_raw_data);
		}
	}

	/**
	 * The standardized branch applies loadingsStyle to both the loading matrix and its list, while
	 * the unstandardized branch leaves the list unstyled.
	 */
	private void addOuterLoadings(ReportModel report) {

		if (parameters.getStandardizationOption() == StandardizationMode.STANDARDIZED) {
			parameters.getStandardizedOuterLoadings().withStyle(TableStyles.loadingsStyle());

			Matrix outerLoadings =
					CorrelationModel.build(parameters.getStandardizedOuterLoadings(),
							ListOps.weightedPairs(parameters.getConstructIndicatorMap()), Translation.ReportCommons_outer_loadings,
							Translation.ReportCommons_list);
			EffectsTable growTo = TableStyles.loadingsStyle();
			outerLoadings.withStyle(growTo);
			ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_outer_loadings).addItem(
					parameters.getStandardizedOuterLoadings().withStyle(new EffectsTable())).addItem(
					outerLoadings);
		}
		else {
			Matrix outerLoadings =
					CorrelationModel.build(parameters.getUnstandardizedOuterLoadings(),
							ListOps.weightedPairs(parameters.getConstructIndicatorMap()), Translation.ReportCommons_outer_loadings,
							Translation.ReportCommons_list);
			ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_outer_loadings).addItem(
				parameters.getUnstandardizedOuterLoadings().withStyle(new EffectsTable())).addItem(
				outerLoadings);
		}
	}


	private void addTotalEffects(ReportModel report) {
		// Total effects are multiplied element by element with a MatrixFactory.product matrix over
		// the same row and column keys with 1.0. The result is shown as a matrix and as a list
		// over the construct table's similar pairs.
		Matrix tEwCI = parameters.getTotalEffects().multiplyElements(
			MatrixFactory.product(parameters.getTotalEffects().getRowKeys(),
				parameters.getTotalEffects().getColumnKeys(), 1.0));
		ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects).addItem(
			tEwCI.withStyle(new EffectsTable())).addItem(
			CorrelationModel.toList(tEwCI, ListOps.similarPairs(parameters.getConstructTable()),
				Translation.ReportCommons_total_effects.translation()));
	}

	private void addIndirectEffects(ReportModel report) {
		// The gate is the row count of the specific indirect effects, not of the total indirect
		// matrix; with zero rows only a note is written.
		if (parameters.getSpecificIndirectEffects().rows() > 0) {
			Matrix iEwCI = parameters.getIndirectEffects().multiplyElements(
				MatrixFactory.product(parameters.getIndirectEffects().getRowKeys(),
					parameters.getIndirectEffects().getColumnKeys(), 1.0));
			iEwCI.setTitle(Translation.ReportCommons_total_indirect_effects);
			parameters.getSpecificIndirectEffects().setTitle(Translation.ReportCommons_specific_indirect_effects);

			ReportSection.section(report, ReportType.FINAL,
				Translation.ReportCommons_indirect_effects).addItem(
				iEwCI.withStyle(new EffectsTable())).addItem(
				parameters.getSpecificIndirectEffects());
		}
		else {
			ReportSection.section(report, ReportType.FINAL,
				Translation.ReportCommons_indirect_effects).addNote(
				Translation.common_info,
				Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}
	}

	/**
	 * Intercepts and the construct mean values are added only for UNSTANDARDIZED or MEANCENTERED
	 * data; any other mode adds no section and no note.
	 */
	private void addIntercepts(ReportModel report) {

		if (parameters.getStandardizationOption() == StandardizationMode.UNSTANDARDIZED
				| parameters.getStandardizationOption() == StandardizationMode.MEANCENTERED) {
			// The mean values come from the score descriptives laid out over the construct table,
			// and they are shown before the intercepts.
			Matrix meanValues = CorrelationModel.withMeanValues(parameters.getConstructTable(),
				parameters.getScoreDescriptives());
			ReportSection
				.section(report, ReportType.FINAL, Translation.IpaAlgorithm_intercepts).addItem(meanValues)
				.addItem(parameters.getIntercepts());
		}
	}

	/**
	 * This is the only section here that is expanded; it holds the coefficient matrix, its list
	 * over edge pairs, and a bar chart that receives 0. as its last argument.
	 */
	private void addPathCoefficients(ReportModel report) {
		Matrix pathCoefficientsCaption =
				CorrelationModel.toList(parameters.getPathCoefficients(), ListOps.edgePairs(parameters.getConstructTable()),
						Translation.ReportCommons_path_coefficients.translation());
		ReportSection
			.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).expand()
			.addItem(parameters.getPathCoefficients().withStyle(new EffectsTable()))
			.addItem(pathCoefficientsCaption).addChart(ChartFactory.barChartFromMatrix(Translation.ReportCommons_bar_chart,
						Translation.ReportCommons_path_coefficients, parameters.getPathCoefficients(), 0.));
	}

	/**
	 * The stop-criterion history is always added, while the post-hoc minimum sample size appears
	 * only for standardized data.
	 */
	private void addAlgorithmSettings(ReportModel report) {
		ReportSection
			.section(report, ReportType.ALGORITHM, Translation.PlsAlgorithm_stop_criterion_changes)
			.addItem(parameters.getWeightHistory());

		if (parameters.getStandardizationOption() == StandardizationMode.STANDARDIZED) {
			ReportSection.section(report, ReportType.ALGORITHM,
				Translation.PlsAlgorithm_post_hoc_minimum_sample_size).addItem(
				parameters.getMinimumSampleSize());
		}
	}

	/**
	 * Without indicator data this section is left out entirely, with no note.
	 */
	private void addStandardizedIndicatorData(ReportModel report) {
		if (hasIndicatorData()) {
			ReportSection.section(report, ReportType.MODEL_AND_DATA,
				Translation.ReportCommons_indicator_data_standardized).addItem(
				parameters.getIndicatorData());
		}
	}

	/**
	 * All four correlation and covariance matrices are added as fields whether or not raw
	 * indicator data is present.
	 */
	private void addIndicatorCorrelations(ReportModel report) {
		ReportSection
			.section(report, ReportType.MODEL_AND_DATA, Translation.ReportCommons_indicator_data_corellations)
			.addField(Translation.PlsAlgorithm_empirical_correlation_matrix, parameters.getIndicatorCorrelations())
			.addField(Translation.PlsAlgorithm_saturated_correlation_matrix, parameters.getImpliedCorrelations())
			.addField(Translation.PlsAlgorithm_estimated_correlation_matrix, parameters.getEstimatedCorrelations())
			.addField(Translation.PlsAlgorithm_empirical_covariance_matrix, parameters.getIndicatorCovariances());
	}

	private void addSimpleSlopeAnalysis(ReportModel report) {
		// Selects MagicConstruct rows of the construct table whose indicator list is non-null and
		// contains at least one entry with exactly one source; the null check has to come first
		// because the next filter calls stream on the list.
		List<MagicConstruct> constructs = parameters.getConstructTable().getRowKeys().stream()
				.filter(MagicConstruct.class::isInstance).map(MagicConstruct.class::cast).filter(c -> c.getIndicators() != null)
				.filter(c -> c.getIndicators().stream().anyMatch(p -> p.getSources().size() == 1))
				.collect(Collectors.toList());

		// With standardized data every entry gets a plain slope chart. With other data, plain PLS
		// gets a chart that also uses the intercepts and scores. Consistent PLS on unstandardized
		// data adds no chart, so the section can stay empty.
		if (!constructs.isEmpty()) {

			ReportSection section = ReportSection.section(report, ReportType.FINAL,
					Translation.PlsAlgorithm_simple_slope_analysis);

			// The single-source filter is applied again per construct, so each qualifying entry
			// yields at most one chart; indicators with 1, 2 and 1 sources yield two charts on
			// standardized data.
			for (MagicConstruct construct : constructs) {
				construct.getIndicators().stream().filter(p -> p.getSources().size() == 1).forEach(e -> {
					if (parameters.getStandardizationOption() == StandardizationMode.STANDARDIZED) {
						section.addChart(ChartFactory.slopeChart(construct, e,
								parameters.getPathCoefficients()));
					} else if (!consistentPls) {
						assert parameters instanceof LicenseServerSettings;
						section.addChart(ChartFactory.slopeChartWithStats(construct, e, parameters.getPathCoefficients(),
								parameters.getIntercepts(), parameters.getConstructScores(), context));
					}
				});
			}
		}
	}

	/**
	 * This section is added unconditionally, with no check on the model or the data.
	 */
	private void addConditionalDirectEffects(ReportModel report) {
		ReportSection
			.section(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects).addItem(
			parameters.getConditionalDirectEffects().withStyle(new EffectsTable()));
	}

	/**
	 * Uses the same gate and note as addIndirectEffects, so the two sections either both hold
	 * tables or both hold the note.
	 */
	private void addConditionalIndirectEffects(ReportModel report) {
		if (parameters.getSpecificIndirectEffects().rows() > 0) {
			ReportSection
				.section(report, ReportType.FINAL,
					Translation.ProcessAlgorithm_conditional_indirect_effects).addItem(
					parameters.getConditionalIndirectEffects().withStyle(new EffectsTable()));
		}
		else {
			ReportSection
				.section(report, ReportType.FINAL,
					Translation.ProcessAlgorithm_conditional_indirect_effects).addNote(
				Translation.common_info,
				Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}
	}

	/**
	 * Score columns are collected in a fixed order: manifest scores from the primary table, latent
	 * scores (only when parameters is a LicenseServerSettings), outer residuals, inner residuals,
	 * an optional weighting vector score, then the extra tables. The full list replaces the
	 * report's parameters.
	 */
	private void addAllResultTables(ReportModel report) {
		if (!hasIndicatorData()) {
			return;
		}

		// create and add variable scoring parameters
		List<ConfidenceCalculator> resultColumns = new LinkedList<ConfidenceCalculator>();

		resultColumns.addAll(ReportHelper.collectManifestVariableScores(parameters.getPrimaryTable()));
		if (parameters instanceof LicenseServerSettings) {
			resultColumns.addAll(ReportHelper.collectLatentVariableScores(parameters.getConstructScores()));
		}
		resultColumns.addAll(buildOuterResidualRows());
		resultColumns.addAll(buildInnerResidualRows());
		Matrix resultTable = parameters.getStringTable();
		// A null string table simply leaves out the weighting vector column.
		if (resultTable != null) {
			resultColumns.add(ReportHelper.weightingVectorScore(resultTable));
		}

		// add all extra tables of the model
		resultColumns.addAll(ReportHelper.collectOtherScores(
				parameters.getPrimaryTable(), data.getExtraTables()));

		report.setParameters(resultColumns);
	}

	/**
	 * Creates one ConfidenceCalculator per column of the outer residuals, labelled with the
	 * outer-residual caption, the column caption and the column values. Its scale keeps the
	 * column's scale type and uses the column's own minimum and maximum, so values [-0.4, 0.1,
	 * 0.7] give the range -0.4 to 0.7.
	 */
	private List<ConfidenceCalculator> buildOuterResidualRows() {
		List<ConfidenceCalculator> rows = new ArrayList<>();

		Matrix<?, Construct2> outerResiduals = parameters.getOuterResiduals();
		for (Construct2 column : outerResiduals.getColumnKeys()) {
			double[] coordinates = outerResiduals.getColumn(column);
			ConfidenceCalculator scaledVariable = ConfidenceCalculator.create(Translation.PlsAlgorithm_outer_model_scores.translation(),
					false,
					Translation.PlsAlgorithm_outer_residual.translation() + " - " + column.getCaption(),
					coordinates,
					new ScaleInformation(column.getScaleInformation().getType(), ScaleStatistics.min(coordinates), ScaleStatistics.max(coordinates)));
			rows.add(scaledVariable);
		}
		return rows;
	}

	/**
	 * Mirrors buildOuterResidualRows for the inner residuals, except that the scale type comes
	 * from the construct's getScaleType rather than from its scale information.
	 */
	private List<ConfidenceCalculator> buildInnerResidualRows() {
		List<ConfidenceCalculator> rows = new ArrayList<>();

		Matrix<?, Construct3> innerResiduals = parameters.getInnerResiduals();
		for (Construct3 column : innerResiduals.getColumnKeys()) {
			double[] coordinates = innerResiduals.getColumn(column);
			ConfidenceCalculator scaledVariable = ConfidenceCalculator.create(Translation.PlsAlgorithm_inner_model_scores.translation(),
					false,
					Translation.PlsAlgorithm_inner_residual.translation() + " - " + column.getCaption(),
					coordinates, new ScaleInformation(column.getScaleType(), ScaleStatistics.min(coordinates),
					ScaleStatistics.max(coordinates)));
			rows.add(scaledVariable);
		}
		return rows;
	}

	/**
	 * A null indicator data matrix is read as a run without raw data; four add methods use this
	 * check to skip output or swap it for a note.
	 */
	private boolean hasIndicatorData() {
		return parameters.getIndicatorData() != null;
	}

	// keeps the rows of constructs that have indicators or exactly one moderator
	private Matrix<Construct3, String> keepRowsWithData(Matrix<Construct3, String> toFilter) {
		// A row is kept if either condition holds, and the indicator list is checked for null
		// before its size. A construct with no mapped indicators but a one-entry indicator list is
		// kept, while one with a two-entry list and no mapped indicators is dropped.
		MatrixBuilder<Construct3, String> filtered = MatrixBuilder.of(toFilter);
		for (int i = 0; i < toFilter.rows(); i++) {
			Construct3 c = toFilter.getRowKey(i);
			if (!parameters.getConstructIndicatorMap().indicatorsOf(c).isEmpty()
					|| (c.getIndicators() != null && c.getIndicators().size() == 1)) {
				filtered.keepRow(i);
			}
		}
		return filtered.build();
	}
}
