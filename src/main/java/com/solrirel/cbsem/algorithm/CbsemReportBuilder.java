/*
 * Turns the results of a covariance-based SEM run into a ReportModel made of sections of matrices,
 * charts and notes, plus result charts and a list of score columns. fillOutput is the only entry
 * point and calls the section builders one after another, reading results through the inherited
 * parameters field and the input data through the inherited data field. The path, total and
 * indirect effect sections are added only when the booking model reports isSem. Many builders call
 * setName or withStyle on matrices owned by parameters or by the booking model, so those objects
 * carry the names set here wherever else they are used. buildManifestScores gathers the original
 * indicator columns and any factor score columns into the list set as the model's parameters.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.ChartFactory;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.UserRating;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.licensing2.TriConsumer;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.license.client.Model;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.data.matrix.format.Evaluator;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.common.MatrixFactory;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Report builder bound to AlgorithmType.CBSEM_BASIC; every method reads state held by the base
 * class and writes only into the ReportModel it is given or into the matrices it renames.
 */
final class CbsemReportBuilder extends AbstractReport<SemAlgorithm, FimixResults> {

	/**
	 * One shared filter instance, built with 0.05 and a predicate that holds only for the value 3,
	 * styles every estimate table marked for significance (loadings list, weights, path list,
	 * error terms, factors, intercepts).
	 */
	private SignificanceFilter significanceCheck = new SignificanceFilter(0.05, v -> v == 3);

	/**
	 * Hands the algorithm type, weighting, algorithm, results and settings to the base class,
	 * which keeps them for the builders below.
	 */
	public CbsemReportBuilder(Weighting weighting, SemAlgorithm alogrithm, FimixResults data, ModelFileSettings settings) {
		super(AlgorithmType.CBSEM_BASIC, weighting, alogrithm, data, settings);
	}

	@Override
	protected void fillOutput(ReportModel model) {

		// Runs first, so the model already holds the score list and the model and data sections
		// before any result section is added.
		addModelParameters(model);
		
		// Structural effects are only meaningful when the booking model is a structural model, so
		// measurement-only runs get no path, total or indirect effect sections.
		if (parameters.getBookingModel().isSem()) {
			addPathCoefficientsWithChart(model);
			addTotalEffects(model);
			addIndirectEffects(model);
		}

		addFactorLoadings(model);

		addIndicatorWeights(model);

		addFactorScores(model);

		// Adds nothing to the model.
		skipSection(model);

		addErrorTerms(model);
		addInputDataAndMatrices(model);

		addMeanStructure(model);

		addModelFit(model);
		addRSquare(model);

		addReliabilityAndValidity(model);
		addDiscriminantValidity(model);


		addResidualCovariance(model);
		addSingleIndicatorBlocks(model);
		
		// From here on the calls register result charts keyed by ReportOutput values instead of
		// adding report sections.
		addWeightsAndLoadings(model);
		addPathCoefficientValues(model);
		addConstructStatistics(model);
		addCorrelationsAndCovariances(model);
		addErrorVariance(model);
		
		
		// Builds the score list a second time and sets it on the model again after all sections
		// and charts are in place.
		model.setParameters(buildManifestScores());
	}




	/**
	 * Adds a slope-chart section only for constructs that have at least one indicator fed by
	 * exactly one source; one chart is drawn per such indicator, using the standardized path
	 * coefficients.
	 */
	private void addSingleIndicatorBlocks(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();
		
		// Nodes that are not Construct3, or whose indicator list is null, are dropped before the
		// source-count test, so the later getIndicators calls never see a null list.
		List<Construct3> singleIndicatorConstructs = booking.getLvToLvModel().getNodes().stream()
				.filter(Construct3.class::isInstance)
				.map(Construct3.class::cast)
				.filter(construct -> construct.getIndicators() != null)
				.filter(construct -> construct.getIndicators().stream().anyMatch(indicator -> indicator.getSources().size() == 1))
				.collect(Collectors.toList());
		
		// With no qualifying construct the method returns before creating the section, so no empty
		// section appears in the report.
		if (singleIndicatorConstructs.isEmpty())
			return;
		
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.PlsAlgorithm_simple_slope_analysis);
		
		for (Construct3 construct : singleIndicatorConstructs) {
			
			// The same one-source test is applied again because a qualifying construct may also
			// hold indicators with several sources, and those get no chart.
			construct.getIndicators().stream()
				.filter(indicator -> indicator.getSources().size() == 1)
				.forEach(indicator -> {
					
					if (booking.hasMeanStructure()) {
						section.addItem(ChartFactory.slopeChart(construct, indicator, parameters.getStandardizedPathCoefficients()));
					} else {	
						section.addItem(ChartFactory.slopeChart(construct, indicator, parameters.getStandardizedPathCoefficients()));						
					}
					
				});
		}
	}

	private void addResidualCovariance(ReportModel model) {
		
		ReportSection.section(model, ReportType.QUALITY, Translation.CbsemBasicAlgorithm_residual_covariance_matrix) //
			.addField(Translation.CbsemBasicAlgorithm_matrix_unstandardized, parameters.getGaussianCopula()) //
			.addField(Translation.CbsemBasicAlgorithm_matrix_standardized, parameters.getQuadraticEffect());
	}

	/**
	 * Names the two validity matrices before use; the HTMT matrix appears both as a table and as a
	 * bar chart, and the Fornell-Larcker matrix comes last.
	 */
	private void addDiscriminantValidity(ReportModel model) {
		
		parameters.getModeratorMatrix().setName(Translation.PlsAlgorithm_fornell_larcker_criterion);
		parameters.getDiscriminantMatrix().setName(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt);
			
		parameters.getDiscriminantMatrix().withStyle(TableStyles.defaultStyle());

		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_discriminant_validity) //
			.addItem(parameters.getDiscriminantMatrix().withStyle(new EffectsTable())) //
			.addItem(ChartFactory.barChartFromMatrix(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.getDiscriminantMatrix(), 0.85))
			.addItem(parameters.getModeratorMatrix().withStyle(new EffectsTable()));
		
	}

	/**
	 * Builds one reliability table from up to three statistics matrices.
	 */
	private void addReliabilityAndValidity(ReportModel model) {
		
		// -- Construct Statistics ----------------------------------
		List<Matrix> statistics = new ArrayList<Matrix>();
		// Cronbach's alpha may be null; it is then left out and the table holds only composite
		// reliability and average variance extracted, in that order.
		Optional.ofNullable(parameters.getCronbachAlpha()).ifPresent(statistics::add);
		statistics.add(parameters.getCompositeReliability());
		statistics.add(parameters.getAverageVarianceExtracted());
		
		// The collected matrices are combined into a single matrix so the statistics share one
		// table and one style.
		Matrix matrix = CorrelationModel.fromList(statistics);
		matrix.withStyle(TableStyles.reliabilityStyle());

		// -- Report Section ----------------------------------
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_reliability_and_validity)
			.addItem(matrix);
		
	}

	private void addRSquare(ReportModel model) {
		
		Matrix rSquare = parameters.getRSquare();
		
		// A zero-row R-square matrix means there is nothing to report, so no section or chart is
		// added at all.
		if (rSquare.rows() > 0) {
		
			rSquare.setName(Translation.ReportCommons_r_square);
	
			ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square) //
				.addItem(rSquare)//
				.addItem(ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_chart, rSquare, 0.0));
		}
	}

	private void addModelFit(ReportModel model) {
		
		parameters.getModelFit().withStyle(new ThresholdEvaluator());
		
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_model_fit) //
			.addItem(parameters.getModelFit());		
	}

	private void addMeanStructure(ReportModel model) {
		
		// Intercepts exist only when the booking model has a mean structure; otherwise the section
		// is skipped entirely.
		if (parameters.getBookingModel().hasMeanStructure()) {
				
			ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_mean_structure) //
				.addField(Translation.CbsemBasicAlgorithm_outer_model_means_intercepts, parameters.getOuterMeanIntercepts().withStyle(significanceCheck)) //
				.addField(Translation.CbsemBasicAlgorithm_inner_model_means_intercepts, parameters.getInnerMeanIntercepts().withStyle(significanceCheck));

		}
				
				
	}

	/**
	 * The section always holds the four covariance and correlation matrices; raw indicator data is
	 * added only when the booking model carries manifest variable scores.
	 */
	private void addInputDataAndMatrices(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();
		
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_indicator_data);

		if (booking.getMvScores() != null) {
			section.addField(Translation.CbsemBasicAlgorithm_indicator_data_original, booking.getMvScores());
			section.addItem(parameters.getIndicatorData());

		}
		
		// The name is set on the booking model's own sample covariance object, so that object
		// keeps the new name beyond this report.
		Matrix empirical = parameters.getBookingModel().getSampleCovariance();
		empirical.setName(Translation.PlsAlgorithm_empirical_covariance_matrix);
		
		// The empirical correlation matrix is derived from the sample covariance here rather than
		// read from the results.
		Matrix target = MatrixOps.toCorrelation(empirical);
		target.setName(Translation.PlsAlgorithm_empirical_correlation_matrix);
		
		parameters.getEstimatedCovariance().setName(Translation.CbsemBasicAlgorithm_estimated_covariance_matrix);
		parameters.getEstimatedCorrelation().setName(Translation.CbsemBasicAlgorithm_estimated_correlation_matrix);
		
		section.addItem(empirical)
			.addItem(target)
			.addItem(parameters.getEstimatedCovariance())
			.addItem(parameters.getEstimatedCorrelation());
		
	}

	private void addErrorTerms(ReportModel model) {
		
		ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_outer_model_error_terms) //
			.addField (Translation.CbsemBasicAlgorithm_estimated_parameter_overview, parameters.getEstimatedParameters().withStyle(significanceCheck)) //
			.addField(Translation.CbsemBasicAlgorithm_covariance_matrix, parameters.getErrorTerms().withStyle(new EffectsTable()))
			.addField (Translation.CbsemBasicAlgorithm_correlation_matrix, parameters.getCorrelationMatrix().withStyle(new EffectsTable()));
		
		
	}

	private void skipSection(ReportModel model) {

		// Nothing is reported in this section.

	}

	/**
	 * Estimates, latent covariances and latent correlations are always listed; factor scores are
	 * added only when raw manifest scores exist.
	 */
	private void addFactorScores(ReportModel model) {
				
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factors);
		
		section.addField(Translation.CbsemBasicAlgorithm_estimated_parameter_overview, parameters.getFactorEstimates().withStyle(significanceCheck));
		
		section.addField(Translation.ReportCommons_covariances, parameters.getLatentCovariances());
		section.addField(Translation.ReportCommons_correlations, parameters.getLatentCorrelations());

		CalculationInput booking = parameters.getBookingModel();
		if (booking.getMvScores() != null) { 

			// Each score matrix is null when it could not be computed; the report then shows a
			// note with the matching error message instead of an empty field.
			if (parameters.getThurstoneScores() != null) {
				section.addField(Translation.CbsemBasicAlgorithm_thurstone_scores, parameters.getThurstoneScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_thurstone_scores, Translation.CbsemBasicAlgorithm_factor_scores_error_message);
			}
	
			if (parameters.getBartlettScores() != null) {
				section.addField(Translation.CbsemBasicAlgorithm_bartlett_scores, parameters.getBartlettScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_bartlett_scores, Translation.CbsemBasicAlgorithm_bartlett_scores_error_message);
			}
	
			if (parameters.getTenBergeScores() != null) {
				section.addField(Translation.CbsemBasicAlgorithm_tenBerge_scores,  parameters.getTenBergeScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_tenBerge_scores, Translation.CbsemBasicAlgorithm_tenBerge_scores_error_message);
			}
		}
	}

	/**
	 * A weights matrix with no rows produces no section.
	 */
	private void addIndicatorWeights(ReportModel model) {
		
		if (parameters.getIndicatorWeights().rows () > 0) {
			
			parameters.getIndicatorWeights().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
			
			ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_indicator_weights) //
				.addItem (parameters.getIndicatorWeights().withStyle(significanceCheck)) //
				.addItem (CorrelationModel.build(parameters.getStandardizedWeights(), parameters.getIndicatorWeights().getRowKeys(), Translation.CbsemBasicAlgorithm_indicator_weights_standardized, Translation.CbsemBasicAlgorithm_list_standardized));
		}
	}

	private void addFactorLoadings(ReportModel model) {

		// Three matrices are named in place so the report can tell the unstandardized matrix,
		// unstandardized list and standardized matrix apart.
		parameters.getLoadings().setName(Translation.CbsemBasicAlgorithm_matrix_unstandardized);
		parameters.getLoadingsList().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
		parameters.getStandardizedLoadings().setName(Translation.CbsemBasicAlgorithm_matrix_standardized);

		// -- Quality Classifier ----------------------------------
		parameters.getStandardizedLoadings().withStyle(TableStyles.loadingsStyle());

		// -- Report Section ----------------------------------
		ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factor_loadings) //
			.addItem(parameters.getLoadingsList().withStyle(significanceCheck)) //
			.addItem(CorrelationModel.build(parameters.getStandardizedLoadings(), parameters.getLoadingsList().getRowKeys(), Translation.PlsAlgorithm_outer_loadings_standardized, Translation.CbsemBasicAlgorithm_list_standardized).withStyle(TableStyles.loadingsStyle()))

			.addItem(parameters.getLoadings().withStyle(new EffectsTable()))//
			.addItem(parameters.getStandardizedLoadings().withStyle(new EffectsTable()));

	}

	/**
	 * Always adds an indirect effects section: with tables when specific indirect effects exist,
	 * otherwise with an informational note only.
	 */
	private void addIndirectEffects(ReportModel model) {

		if (parameters.getSpecificIndirectEffects().rows() > 0) {

			// Subtracts a matrix holding 1.0 on its diagonal, built with the same row and column
			// keys; a diagonal cell of 1.0 becomes 0.0 while an off-diagonal 0.3 stays 0.3.
			Matrix indirect = parameters.getIndirectEffects()
					.subtract(MatrixFactory.diagonal(parameters.getIndirectEffects().getRowKeys(), parameters.getIndirectEffects().getColumnKeys(), 1.0));
			Matrix standardizedIndirect = parameters.getStandardizedIndirectEffects()
					.subtract(MatrixFactory.diagonal(parameters.getStandardizedIndirectEffects().getRowKeys(), parameters.getStandardizedIndirectEffects().getColumnKeys(), 1.0));

			parameters.getSpecificIndirectEffects().setName(Translation.ReportCommons_specific_indirect_effects);
			parameters.getStandardizedSpecificIndirectEffects().setName(Translation.CbsemBasicAlgorithm_specific_indirect_effects_stand);

			// Both total-indirect lists are built over the same pairs taken from the data's
			// adjacency, so unstandardized and standardized entries match one to one.
			Matrix totalIndirect = CorrelationModel.buildEffectsList(indirect, ListOps.similarPairs(data.getAdjacency()), Translation.ReportCommons_total_indirect_effects.translation(), Translation.ReportCommons_total_indirect_effects, true);
			Matrix standardizedTotalIndirect = CorrelationModel.buildEffectsList(standardizedIndirect, ListOps.similarPairs(data.getAdjacency()), Translation.ReportCommons_total_indirect_effects.translation(), Translation.CbsemBasicAlgorithm_total_indirect_effects_stand, true);

			ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_indirect_effects) //
				.addItem(parameters.getSpecificIndirectEffects()) //
				.addItem(parameters.getStandardizedSpecificIndirectEffects()).addItem(totalIndirect) //
				.addItem(standardizedTotalIndirect);
		} else {
			ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_indirect_effects) //
				.addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}
	}

	private void addTotalEffects(ReportModel model) {

		// The same diagonal subtraction as for indirect effects is applied to both total-effect
		// matrices before they are listed, again over the adjacency pairs.
		Matrix totalEffects = parameters.getTotalEffects()
				.subtract(MatrixFactory.diagonal(parameters.getTotalEffects().getRowKeys(), parameters.getTotalEffects().getColumnKeys(), 1.0));
		Matrix standardizedTotalEffects = parameters.getStandardizedTotalEffects()
				.subtract(MatrixFactory.diagonal(parameters.getStandardizedTotalEffects().getRowKeys(), parameters.getStandardizedTotalEffects().getColumnKeys(), 1.0));

		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_effects) //
			.addItem(CorrelationModel.buildCaptioned(totalEffects, ListOps.similarPairs(data.getAdjacency()), Translation.ReportCommons_total_effects.translation(), Translation.CbsemBasicAlgorithm_list_unstandardized)) //
			.addItem(CorrelationModel.buildCaptioned(standardizedTotalEffects, ListOps.similarPairs(data.getAdjacency()), Translation.ReportCommons_total_effects.translation(), Translation.CbsemBasicAlgorithm_list_standardized));
	}

	private void addPathCoefficientsWithChart(ReportModel model) {

		// Names and styles the unstandardized list in place before it is added, since the section
		// adds that object itself.
		parameters.getPathCoefficients().setName(Translation.CbsemBasicAlgorithm_matrix_unstandardized);
		parameters.getPathCoefficientsList().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
		parameters.getPathCoefficientsList().withStyle(significanceCheck);

		parameters.getStandardizedPathCoefficients().setName(Translation.CbsemBasicAlgorithm_matrix_standardized);

		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_path_coefficients) //
			.expand().addItem(parameters.getPathCoefficientsList()) //
			.addItem(CorrelationModel.buildCaptioned(parameters.getStandardizedPathCoefficients(), parameters.getPathCoefficientsList().getRowKeys(), Translation.CbsemBasicAlgorithm_path_coefficients_stand.translation(), Translation.CbsemBasicAlgorithm_list_standardized))
			.addItem(parameters.getPathCoefficients().withStyle(new EffectsTable()))//
			.addItem(parameters.getStandardizedPathCoefficients().withStyle(new EffectsTable()))//
			.addItem(ChartFactory.barChartFromMatrix(Translation.ReportCommons_bar_chart, Translation.ReportCommons_path_coefficients, parameters.getPathCoefficients(), 0.0));
	}

	/**
	 * Each model matrix gets its own model and data section holding the estimate, its design and
	 * its constraints, in the fixed order beta, lambda, theta, psi, then nu and alpha when means
	 * are modelled, then iteration statistics.
	 */
	private void addModelParameters(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();

		// The score list is set here as well as at the end of fillOutput.
		model.setParameters(buildManifestScores());

		// Design and constraint matrices belong to the booking model, so these names are set on
		// the input objects themselves.
		booking.getBeta().getSource().setName(Translation.CbsemBasicAlgorithm_beta_design);
		booking.getBeta().getMatrix().setName(Translation.CbsemBasicAlgorithm_beta_constraints);
		
		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_beta) //
			.addItem(parameters.getBeta().withStyle(new EffectsTable())) //
			.addItem(booking.getBeta().getSource().withStyle(new Evaluator())) //
			.addItem(booking.getBeta().getMatrix());

		booking.getLambda().getSource().setName(Translation.CbsemBasicAlgorithm_lambda_design);
		booking.getLambda().getMatrix().setName(Translation.CbsemBasicAlgorithm_lambda_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_lambda) //
			.addItem(parameters.getLambda().withStyle(new EffectsTable())) //
			.addItem(booking.getLambda().getSource().withStyle(new Evaluator())) //
			.addItem(booking.getLambda().getMatrix());

		booking.getTheta().getSource().setName(Translation.CbsemBasicAlgorithm_theta_design);
		booking.getTheta().getMatrix().setName(Translation.CbsemBasicAlgorithm_theta_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_theta)//
			.addItem(parameters.getTheta().withStyle(new EffectsTable())) //
			.addItem(booking.getTheta().getSource().withStyle(new Evaluator())) //
			.addItem(booking.getTheta().getMatrix());

		booking.getPsi().getSource().setName(Translation.CbsemBasicAlgorithm_psi_design);
		booking.getPsi().getMatrix().setName(Translation.CbsemBasicAlgorithm_psi_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_psi) //
				.addItem(parameters.getPsi().withStyle(new EffectsTable())) //
				.addItem(booking.getPsi().getSource().withStyle(new Evaluator()))//
				.addItem(booking.getPsi().getMatrix());

		if (booking.hasMeanStructure()) {
			
			// For the mean matrices the design is not read from the input but built by designOf
			// from the list of free cells and the constraint matrix's keys.
			Matrix<Construct2, String> nuDesign = designOf(booking.getNu().getSource(), booking.getNu().getMatrix());
			Matrix<Model, String> alphaDesign = designOf(booking.getAlpha().getSource(), booking.getAlpha().getMatrix());
			nuDesign.setName(Translation.CbsemBasicAlgorithm_nu_design);
			booking.getNu().getMatrix().setName(Translation.CbsemBasicAlgorithm_nu_constraints);
		
			ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_nu) //
					.addItem(parameters.getNu().withStyle(new EffectsTable())) //
					.addItem(nuDesign.withStyle(new Evaluator())) //
					.addItem(booking.getNu().getMatrix());

			alphaDesign.setName(Translation.CbsemBasicAlgorithm_alpha_design);
			booking.getAlpha().getMatrix().setName(Translation.CbsemBasicAlgorithm_alpha_constraints);
			
			ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_alpha) //
				.addItem(parameters.getAlpha().withStyle(new EffectsTable())) //
				.addItem(alphaDesign.withStyle(new Evaluator())) //
				.addItem(booking.getAlpha().getMatrix());
		}

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_iteration_statistics)//
			.addItem(parameters.getIterationStatistics());
	}

	private void addErrorVariance(ReportModel model) {
		model.addResultChart(ReportOutput.CBSEM_ET_VARIANCE, parameters.getEtVariance());
	}

	/**
	 * Registers six single charts and four merged ones; the merged charts reuse the same matrices,
	 * so they are fetched once up front.
	 */
	private void addCorrelationsAndCovariances(ReportModel model) {
		
		Matrix lvCorr = parameters.getLatentCorrelations();
		Matrix lvCov = parameters.getLatentCovariances();
		
		Matrix obCorr = parameters.getEstimatedCorrelation();
		Matrix obCov = parameters.getEstimatedCovariance();
		
		// the constructs' disturbances, drawn on the correlation connections between their error terms
		Matrix etCorr = byErrorTerms(parameters.getErrorCorrelations());
		// Covariances go through the same relabelling as correlations, so both error term charts
		// carry the same keys.
		Matrix etCov = byErrorTerms(parameters.getErrorCovariances());
		
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV, lvCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV, lvCov);
		
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_MV, obCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_MV, obCov);

		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_ET, etCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_ET, etCov);

		// Latent and observed matrices are merged into one chart, and the three-part merges below
		// add the error term matrix as well.
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV_MV, MatrixOps.merge(lvCorr, obCorr));
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV_MV, MatrixOps.merge(lvCov, obCov));

		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV_MV_ET, MatrixOps.merge(lvCorr, obCorr, etCorr));
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV_MV_ET, MatrixOps.merge(lvCov, obCov, etCov));
	}

	/** The constructs' matrix with each construct's error term in its place. */
	private static Matrix<UserRating, UserRating> byErrorTerms(Matrix<Construct3, Construct3> constructs) {
		// Rows and columns are both labelled from this row-derived list, so the values keep their
		// meaning only while the constructs matrix lists its columns in the same order as its
		// rows.
		List<UserRating> errorTerms = constructs.getRowKeys().stream().map(Construct3::getErrorTerm).collect(Collectors.toList());
		// The values are cloned so the new matrix gets its own value container rather than the
		// constructs matrix's object.
		return new Matrix<>(errorTerms, errorTerms, constructs.values().clone());
	}

	private void addConstructStatistics(ReportModel model) {

		// These four results go through addResultCharts, while the other chart builders use
		// addResultChart.
		model.addResultCharts(ReportOutput.CBSEM_R_SQUARE, parameters.getRSquare());
		
		model.addResultCharts(ReportOutput.CBSEM_R_CRONBACHS_ALPHA, parameters.getCronbachAlpha());
		model.addResultCharts(ReportOutput.CBSEM_R_COMPOSITE_RELIABILITY, parameters.getCompositeReliability());
		model.addResultCharts(ReportOutput.CBSEM_R_AVE, parameters.getAverageVarianceExtracted());
		
	}

	private void addPathCoefficientValues(ReportModel model) {
		model.addResultChart(ReportOutput.CBSEM_PATH_COEFFICIENTS, parameters.getPathCoefficients());
		model.addResultChart(ReportOutput.CBSEM_PATH_COEFFICIENTS_STANDARDIZED, parameters.getStandardizedPathCoefficients());
	}

	private void addWeightsAndLoadings(ReportModel model) {
		
		// Weights and loadings are combined through the booking model's mv-to-lv model; the
		// standardized pair goes through the same call, so both charts get the same layout.
		Matrix unstandardized = ReportHelper.mergeByMask(parameters.getBookingModel().getMvToLvModel(), parameters.getWeights(), parameters.getLoadings());
		Matrix standardized = ReportHelper.mergeByMask(parameters.getBookingModel().getMvToLvModel(), parameters.getStandardizedWeights(), parameters.getStandardizedLoadings());
		
		model.addResultChart(ReportOutput.CBSEM_WEIGHTS_AND_LOADINGS, unstandardized);
		model.addResultChart(ReportOutput.CBSEM_WEIGHTS_AND_LOADINGS_STANDARDIZED, standardized);
	}
	
	

	/** A mean design: 1 at the cells of the free means, 0 elsewhere, labelled like the means. */
	private static <R> Matrix<R, String> designOf(List<MatrixPoint> freeMeans, Matrix<R, String> means) {
		// Starts from a matrix shaped and keyed like the means, and only the listed free cells are
		// set afterwards.
		Matrix<R, String> design = new Matrix<>(means.getRowKeys(), means.getColumnKeys());
		for (MatrixPoint point : freeMeans) {
			// getX is taken as the row and getY as the column, and a repeated point just sets the
			// same cell to 1 again; free points (0,0) and (2,0) in a three-row, one-column means
			// matrix give the column 1, 0, 1.
			design.set(point.getX(), point.getY(), 1);
		}
		return design;
	}

	/**
	 * Builds the list set as the model's parameters: one entry per original indicator column, then
	 * one per factor score column; without a primary table the list stays empty.
	 */
	private LinkedList<ConfidenceCalculator> buildManifestScores () {
		
		LinkedList<ConfidenceCalculator> result = new LinkedList<ConfidenceCalculator> ();
		
		Matrix original = data.getPrimaryTable();
		
		
		if (original != null) {

			// Manifest entries are flagged true and use the indicator's caption and its own scale
			// information.
			for (Construct2 originalIndicator : (List<Construct2>) original.getColumnKeys()) {
				double[] values = original.getColumn(originalIndicator);
				result.add ( ConfidenceCalculator.create(Translation.ReportCommons_manifest_variable_scores.translation(), true, originalIndicator.getCaption(), values, originalIndicator.getScaleInformation()));
			}
		}	
		
		// Score entries are added only when a primary table exists, so they never appear without
		// the original data.
		if (data.getPrimaryTable() != null) {
			
			TriConsumer<LocalizedMessage, String, Matrix> appendScores = (scoreCaption, heading, scores) -> {
			
				// A null score matrix, one that could not be computed, adds no entries.
				if (scores != null) {
					
					for (Construct3 construct : (List<Construct3>) scores.getColumnKeys()) {
						double[] values = scores.getColumn(construct);
						// Score entries are flagged false and captioned with the prefix plus the
						// construct caption, so Bartlett scores for construct X become bartlett_X;
						// the scale range comes from the column itself, so values -1.2, 0.4 and
						// 2.0 give a range from -1.2 to 2.0.
						result.add ( ConfidenceCalculator.create(scoreCaption.translation(), false, heading + construct.getCaption(), values, new ScaleInformation (construct.getScaleType(), ScaleStatistics.min (values), ScaleStatistics.max (values))));
					}		
				}
			};

			// Entries are appended Bartlett first, then ten Berge, then Thurstone, which is the
			// order they take in the returned list.
			appendScores.accept(Translation.CbsemBasicAlgorithm_bartlett_scores, "bartlett_", parameters.getBartlettScores());
			appendScores.accept(Translation.CbsemBasicAlgorithm_tenBerge_scores, "ten_berge_", parameters.getTenBergeScores());
			appendScores.accept(Translation.CbsemBasicAlgorithm_thurstone_scores, "thurstone_", parameters.getThurstoneScores());
		}
		
		return result;
	}
}
