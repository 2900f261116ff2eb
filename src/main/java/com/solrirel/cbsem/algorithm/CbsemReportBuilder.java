package com.solrirel.cbsem.algorithm;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.ChartFactory;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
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
import com.solrirel.common.results.scores.ScoreEntry;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.data.matrix.format.Evaluator;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.core.data.matrix.format.Thresholds;
import com.solrirel.core.MatrixOps;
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
 * Builds the CB-SEM report from FimixResults. Each add method opens its own section or puts raw
 * matrices under a ReportOutput key, and fillOutput calls them in a fixed order.
 */
final class CbsemReportBuilder extends AbstractReport<SemAlgorithm, FimixResults> {

	/**
	 * One filter instance is shared by every table it is applied to. It is built from the 0.05
	 * level and the predicate v == 3, so changing either changes every section that uses it.
	 */
	private SignificanceFilter significanceCheck = new SignificanceFilter(0.05, v -> v == 3);

	public CbsemReportBuilder(Weighting weighting, SemAlgorithm alogrithm, FimixResults data, ModelFileSettings settings) {
		super(AlgorithmType.CBSEM_BASIC, weighting, alogrithm, data, settings);
	}

	/**
	 * Sections are opened in the order of these calls. Moving a call moves where its section is
	 * created relative to the others.
	 */
	@Override
	protected void fillOutput(ReportModel model) {

		addModelParameters(model);
		
		// Path coefficients, total effects and indirect effects are only reported when the booking
		// model has a structural part. Without one, none of these three sections exists.
		if (parameters.getBookingModel().hasStructuralModel()) {
			addPathCoefficientsWithChart(model);
			addTotalEffects(model);
			addIndirectEffects(model);
		}

		addFactorLoadings(model);

		addIndicatorWeights(model);

		addFactorScores(model);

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
		
		addWeightsAndLoadings(model);
		addPathCoefficientValues(model);
		addConstructStatistics(model);
		addCorrelationsAndCovariances(model);
		addErrorVariance(model);
		
		
		// Builds a fresh score list a second time. This call comes after every section has been
		// added, so it is the last list handed to the model.
		model.setParameters(buildManifestScores());
	}




	/**
	 * Adds one slope chart for each indicator that has exactly one label, grouped by construct.
	 */
	private void addSingleIndicatorBlocks(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();
		
		// Keeps constructs whose indicator list is non-null and that have at least one
		// single-label indicator. Constructs with a null indicator list are dropped here, so the
		// loop below never sees a null list.
		List<Construct3> singleIndicatorConstructs = booking.getModel().getConstructs().stream()
				.filter(Construct3.class::isInstance)
				.map(Construct3.class::cast)
				.filter(construct -> construct.getIndicators() != null)
				.filter(construct -> construct.getIndicators().stream().anyMatch(indicator -> indicator.getLabels().size() == 1))
				.collect(Collectors.toList());
		
		// With no such construct, no section is created at all rather than an empty one.
		if (singleIndicatorConstructs.isEmpty())
			return;
		
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.PlsAlgorithm_simple_slope_analysis);
		
		for (Construct3 construct : singleIndicatorConstructs) {
			
			// The single-label test is repeated so that a construct's multi-label indicators get
			// no chart.
			construct.getIndicators().stream()
				.filter(indicator -> indicator.getLabels().size() == 1)
				.forEach(indicator -> {
					
					if (booking.hasMeanStructure()) {
						section.addItem(ChartFactory.slopeChart(construct, indicator, ((FimixResults)parameters).getStandardizedPathCoefficients()));
					} else {	
						section.addItem(ChartFactory.slopeChart(construct, indicator, ((FimixResults)parameters).getStandardizedPathCoefficients()));						
					}
					
				});
		}
	}

	private void addResidualCovariance(ReportModel model) {
		
		ReportSection.section(model, ReportType.QUALITY, Translation.CbsemBasicAlgorithm_residual_covariance_matrix) //
			.addField(Translation.CbsemBasicAlgorithm_matrix_unstandardized, parameters.getGaussianCopula()) //
			.addField(Translation.CbsemBasicAlgorithm_matrix_standardized, parameters.getQuadraticEffect());
	}

	private void addDiscriminantValidity(ReportModel model) {
		
		// The names are set on the matrices themselves before they are added below.
		parameters.getModeratorMatrix().setName(Translation.PlsAlgorithm_fornell_larcker_criterion);
		parameters.getDiscriminantMatrix().setName(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt);
			
		// HTMT gets no threshold classification. 0.85 is passed to its bar chart as the reference
		// value.
		parameters.getDiscriminantMatrix().apply(Thresholds.noThreshold());

		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_discriminant_validity) //
			.addItem(parameters.getDiscriminantMatrix().withStyle(new EffectsTable())) //
			.addItem(ChartFactory.barChartFromMatrix(Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, Translation.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, parameters.getDiscriminantMatrix(), 0.85))
			.addItem(parameters.getModeratorMatrix().withStyle(new EffectsTable()));
		
	}

	private void addReliabilityAndValidity(ReportModel model) {
		
		// -- Construct Statistics ----------------------------------
		List<Matrix> statistics = new ArrayList<Matrix>();
		// Cronbach's alpha may be absent, so the combined matrix holds two or three statistics.
		// Composite reliability and AVE are always included.
		Optional.ofNullable(parameters.getCronbachAlpha()).ifPresent(statistics::add);
		statistics.add(parameters.getCompositeReliability());
		statistics.add(parameters.getAverageVarianceExtracted());
		
		Matrix matrix = CorrelationModel.fromList(statistics);
		matrix.apply(new ThresholdClassifier());

		// -- Report Section ----------------------------------
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_reliability_and_validity)
			.addItem(matrix);
		
	}

	private void addRSquare(ReportModel model) {
		
		Matrix rSquare = parameters.getRSquare();
		
		// When there are no rows (no construct has an R² value), the whole R² section and its
		// chart are omitted.
		if (rSquare.rows() > 0) {
		
			rSquare.setName(Translation.ReportCommons_r_square);
	
			ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square) //
				.addItem(rSquare)//
				.addItem(ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_chart, rSquare, 0.0));
		}
	}

	private void addModelFit(ReportModel model) {
		
		// The fit matrix is classified in place before it is added.
		parameters.getModelFit().apply(new ModelFitClassifier());
		
		ReportSection.section(model, ReportType.QUALITY, Translation.PlsAlgorithm_model_fit) //
			.addItem(parameters.getModelFit());		
	}

	private void addMeanStructure(ReportModel model) {
		
		// Intercept tables only exist when the model has a mean structure.
		if (parameters.getBookingModel().hasMeanStructure()) {
				
			ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_mean_structure) //
				.addField(Translation.CbsemBasicAlgorithm_outer_model_means_intercepts, parameters.getOuterMeanIntercepts().addHighlighter(significanceCheck)) //
				.addField(Translation.CbsemBasicAlgorithm_inner_model_means_intercepts, parameters.getInnerMeanIntercepts().addHighlighter(significanceCheck));

		}
				
				
	}

	private void addInputDataAndMatrices(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();
		
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_indicator_data);

		// Original and indicator data are only listed when the booking model holds original data.
		// The covariance and correlation matrices below are added either way.
		if (booking.getOriginalData() != null) {
			section.put(Translation.CbsemBasicAlgorithm_indicator_data_original, booking.getOriginalData());
			section.add(parameters.getIndicatorData());

		}
		
		Matrix empirical = parameters.getBookingModel().getSampleCovariance();
		empirical.setName(Translation.PlsAlgorithm_empirical_covariance_matrix);
		
		// The empirical correlation matrix is derived from the sample covariance rather than read
		// from the results.
		Matrix target = MatrixOps.toCorrelation(empirical);
		target.setName(Translation.PlsAlgorithm_empirical_correlation_matrix);
		
		parameters.getEstimatedCovariance().setName(Translation.CbsemBasicAlgorithm_estimated_covariance_matrix);
		parameters.getEstimatedCorrelation().setName(Translation.CbsemBasicAlgorithm_estimated_correlation_matrix);
		
		section.addItem(empirical)
			.addItem(target)
			.add(parameters.getEstimatedCovariance())
			.add(parameters.getEstimatedCorrelation());
		
	}

	private void addErrorTerms(ReportModel model) {
		
		ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_outer_model_error_terms) //
			.addField (Translation.CbsemBasicAlgorithm_estimated_parameter_overview, parameters.getEstimatedParameters().addHighlighter(significanceCheck)) //
			.addField(Translation.CbsemBasicAlgorithm_covariance_matrix, parameters.getErrorTerms().withStyle(new EffectsTable()))
			.addField (Translation.CbsemBasicAlgorithm_correlation_matrix, parameters.getCorrelationMatrix().withStyle(new EffectsTable()));
		
		
	}

	/**
	 * Keeps the section order of fillOutput unchanged while reporting nothing.
	 */
	private void skipSection(ReportModel model) {

		// Nothing is reported in this section.

	}

	private void addFactorScores(ReportModel model) {
				
		ReportSection section = ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factors);
		
		section.put(Translation.CbsemBasicAlgorithm_estimated_parameter_overview, parameters.getFactorEstimates().addHighlighter(significanceCheck));
		
		section.put(Translation.ReportCommons_covariances, parameters.getLatentCovariances());
		section.put(Translation.ReportCommons_correlations, parameters.getLatentCorrelations());

		CalculationInput booking = parameters.getBookingModel();
		// Factor scores are only shown when original data exists. For each score type that is
		// null, a message takes the place of the table, so the reader sees why it is missing.
		if (booking.getOriginalData() != null) { 

			if (parameters.getThurstoneScores() != null) {
				section.put(Translation.CbsemBasicAlgorithm_thurstone_scores, parameters.getThurstoneScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_thurstone_scores, Translation.CbsemBasicAlgorithm_factor_scores_error_message);
			}
	
			if (parameters.getBartlettScores() != null) {
				section.put(Translation.CbsemBasicAlgorithm_bartlett_scores, parameters.getBartlettScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_bartlett_scores, Translation.CbsemBasicAlgorithm_bartlett_scores_error_message);
			}
	
			if (parameters.getTenBergeScores() != null) {
				section.put(Translation.CbsemBasicAlgorithm_tenBerge_scores,  parameters.getTenBergeScores());
			} else {
				section.addNote(Translation.CbsemBasicAlgorithm_tenBerge_scores, Translation.CbsemBasicAlgorithm_tenBerge_scores_error_message);
			}
		}
	}

	private void addIndicatorWeights(ReportModel model) {
		
		// The weights section is only added when weights have rows. The standardized list reuses
		// the unstandardized column labels, so both lists line up row for row.
		if (parameters.getIndicatorWeights().rows () > 0) {
			
			parameters.getIndicatorWeights().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
			
			ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_indicator_weights) //
				.addItem (parameters.getIndicatorWeights().apply (significanceCheck)) //
				.addItem (CorrelationModel.build(parameters.getStandardizedWeights(), parameters.getIndicatorWeights().getColumnLabels(), Translation.CbsemBasicAlgorithm_indicator_weights_standardized, Translation.CbsemBasicAlgorithm_list_standardized));
		}
	}

	private void addFactorLoadings(ReportModel model) {

		parameters.getLoadings().setName(Translation.CbsemBasicAlgorithm_matrix_unstandardized);
		parameters.getLoadingsList().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
		parameters.getStandardizedLoadings().setName(Translation.CbsemBasicAlgorithm_matrix_standardized);

		// -- Quality Classifier ----------------------------------
		parameters.getStandardizedLoadings().apply(Thresholds.defaultThreshold());

		// -- Report Section ----------------------------------
		ReportSection.section(model, ReportType.FINAL, Translation.CbsemBasicAlgorithm_factor_loadings) //
			.addItem(parameters.getLoadingsList().addHighlighter(significanceCheck)) //
			.addItem(CorrelationModel.build(parameters.getStandardizedLoadings(), parameters.getLoadingsList().getColumnLabels(), Translation.PlsAlgorithm_outer_loadings_standardized, Translation.CbsemBasicAlgorithm_list_standardized).apply(Thresholds.defaultThreshold()))

			.addItem(parameters.getLoadings().withStyle(new EffectsTable()))//
			.addItem(parameters.getStandardizedLoadings().withStyle(new EffectsTable()));

	}

	private void addIndirectEffects(ReportModel model) {

		// The presence of specific indirect effects decides the branch. Without any, an info
		// message replaces the tables.
		if (parameters.getSpecificIndirectEffects().rows() > 0) {

			// A diagonal of 1.0 is subtracted from the indirect effects, in both the raw and
			// standardized forms. For example, a diagonal entry of 1.0 becomes 0.0, while an
			// off-diagonal value such as 0.24 stays 0.24.
			Matrix indirect = parameters.getIndirectEffects()
					.subtract(MatrixOps.diagonal(parameters.getIndirectEffects().getColumnLabels(), parameters.getIndirectEffects().getRowItems(), 1.0));
			Matrix standardizedIndirect = parameters.getStandardizedIndirectEffects()
					.subtract(MatrixOps.diagonal(parameters.getStandardizedIndirectEffects().getColumnLabels(), parameters.getStandardizedIndirectEffects().getRowItems(), 1.0));

			parameters.getSpecificIndirectEffects().setName(Translation.ReportCommons_specific_indirect_effects);
			parameters.getStandardizedSpecificIndirectEffects().setName(Translation.CbsemBasicAlgorithm_specific_indirect_effects_stand);

			// Row labels come from the path model, so the total indirect list follows the order of
			// the constructs there.
			Matrix totalIndirect = CorrelationModel.buildEffectsList(indirect, ListOps.labelsOf(data.getPathModel()), Translation.ReportCommons_total_indirect_effects.translation(), Translation.ReportCommons_total_indirect_effects, true);
			Matrix standardizedTotalIndirect = CorrelationModel.buildEffectsList(standardizedIndirect, ListOps.labelsOf(data.getPathModel()), Translation.ReportCommons_total_indirect_effects.translation(), Translation.CbsemBasicAlgorithm_total_indirect_effects_stand, true);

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

		// The same 1.0 diagonal is removed here, so each construct's entry with itself reads 1.0
		// lower while every off-diagonal effect is unchanged.
		Matrix totalEffects = parameters.getTotalEffects()
				.subtract(MatrixOps.diagonal(parameters.getTotalEffects().getColumnLabels(), parameters.getTotalEffects().getRowItems(), 1.0));
		Matrix standardizedTotalEffects = parameters.getStandardizedTotalEffects()
				.subtract(MatrixOps.diagonal(parameters.getStandardizedTotalEffects().getColumnLabels(), parameters.getStandardizedTotalEffects().getRowItems(), 1.0));

		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_effects) //
			.addItem(CorrelationModel.buildCaptioned(totalEffects, ListOps.labelsOf(data.getPathModel()), Translation.ReportCommons_total_effects.translation(), Translation.CbsemBasicAlgorithm_list_unstandardized)) //
			.addItem(CorrelationModel.buildCaptioned(standardizedTotalEffects, ListOps.labelsOf(data.getPathModel()), Translation.ReportCommons_total_effects.translation(), Translation.CbsemBasicAlgorithm_list_standardized));
	}

	private void addPathCoefficientsWithChart(ReportModel model) {

		parameters.getPathCoefficients().setName(Translation.CbsemBasicAlgorithm_matrix_unstandardized);
		parameters.getPathCoefficientsList().setName(Translation.CbsemBasicAlgorithm_list_unstandardized);
		// Significance is applied before the list is added to the table.
		parameters.getPathCoefficientsList().addHighlighter(significanceCheck);

		parameters.getStandardizedPathCoefficients().setName(Translation.CbsemBasicAlgorithm_matrix_standardized);

		ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_path_coefficients) //
			.expand().addItem(parameters.getPathCoefficientsList()) //
			.addItem(CorrelationModel.buildCaptioned(parameters.getStandardizedPathCoefficients(), parameters.getPathCoefficientsList().getColumnLabels(), Translation.CbsemBasicAlgorithm_path_coefficients_stand.translation(), Translation.CbsemBasicAlgorithm_list_standardized))
			.addItem(parameters.getPathCoefficients().withStyle(new EffectsTable()))//
			.addItem(parameters.getStandardizedPathCoefficients().withStyle(new EffectsTable()))//
			.addItem(ChartFactory.barChartFromMatrix(Translation.ReportCommons_bar_chart, Translation.ReportCommons_path_coefficients, parameters.getPathCoefficients(), 0.0));
	}

	private void addModelParameters(ReportModel model) {
		
		CalculationInput booking = parameters.getBookingModel();

		// The score list is also built at the end of fillOutput.
		model.setParameters(buildManifestScores());

		// Design and constraint matrices are named before being added, and the same is done for
		// each block below.
		booking.getBetaParameters().getDesign().setName(Translation.CbsemBasicAlgorithm_beta_design);
		booking.getBetaParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_beta_constraints);
		
		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_beta) //
			.addItem(parameters.getBeta().withStyle(new EffectsTable())) //
			.addItem(booking.getBetaParameters().getDesign().withStyle(new Evaluator())) //
			.addItem(booking.getBetaParameters().getConstraints());

		booking.getLambdaParameters().getLoadingDesign().setName(Translation.CbsemBasicAlgorithm_lambda_design);
		booking.getLambdaParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_lambda_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_lambda) //
			.addItem(parameters.getLambda().withStyle(new EffectsTable())) //
			.addItem(booking.getLambdaParameters().getLoadingDesign().withStyle(new Evaluator())) //
			.addItem(booking.getLambdaParameters().getConstraints());

		booking.getThetaParameters().getDesign().setName(Translation.CbsemBasicAlgorithm_theta_design);
		booking.getThetaParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_theta_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_theta)//
			.addItem(parameters.getTheta().withStyle(new EffectsTable())) //
			.addItem(booking.getThetaParameters().getDesign().withStyle(new Evaluator())) //
			.addItem(booking.getThetaParameters().getConstraints());

		booking.getPsiParameters().getDesign().setName(Translation.CbsemBasicAlgorithm_psi_design);
		booking.getPsiParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_psi_constraints);

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_psi) //
				.addItem(parameters.getPsi().withStyle(new EffectsTable())) //
				.addItem(booking.getPsiParameters().getDesign().withStyle(new Evaluator()))//
				.addItem(booking.getPsiParameters().getConstraints());

		// Nu and alpha only exist with a mean structure. Without one, only beta, lambda, theta,
		// psi and the iteration statistics are shown.
		if (booking.hasMeanStructure()) {
			
			booking.getNuParameters().getInterceptDesign().setName(Translation.CbsemBasicAlgorithm_nu_design);
			booking.getNuParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_nu_constraints);
		
			ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_nu) //
					.addItem(parameters.getNu().withStyle(new EffectsTable())) //
					.addItem(booking.getNuParameters().getInterceptDesign().withStyle(new Evaluator())) //
					.addItem(booking.getNuParameters().getConstraints());

			booking.getAlphaParameters().getInterceptDesign().setName(Translation.CbsemBasicAlgorithm_alpha_design);
			booking.getAlphaParameters().getConstraints().setName(Translation.CbsemBasicAlgorithm_alpha_constraints);
			
			ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_alpha) //
				.addItem(parameters.getAlpha().withStyle(new EffectsTable())) //
				.addItem(booking.getAlphaParameters().getInterceptDesign().withStyle(new Evaluator())) //
				.addItem(booking.getAlphaParameters().getConstraints());
		}

		ReportSection.section(model, ReportType.MODEL_AND_DATA, Translation.CbsemBasicAlgorithm_iteration_statistics)//
			.addItem(parameters.getIterationStatistics());
	}

	/**
	 * The methods from here on store raw matrices under ReportOutput keys instead of building
	 * report sections.
	 */
	private void addErrorVariance(ReportModel model) {
		model.put(ReportOutput.CBSEM_ET_VARIANCE, parameters.getEtVariance());
	}

	private void addCorrelationsAndCovariances(ReportModel model) {
		
		Matrix lvCorr = parameters.getLatentCorrelations();
		Matrix lvCov = parameters.getLatentCovariances();
		
		Matrix obCorr = parameters.getEstimatedCorrelation();
		Matrix obCov = parameters.getEstimatedCovariance();
		
		Matrix etCorr = parameters.getErrorCorrelations();
		Matrix etCov = parameters.getErrorCovariances();
		
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV, lvCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV, lvCov);
		
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_MV, obCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_MV, obCov);

		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_ET, etCorr);
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_ET, etCov);

		// Merges are given the latent matrices first, then observed, then error terms, and the
		// same order is used for correlations and covariances.
		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV_MV, MatrixOps.merge(lvCorr, obCorr));
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV_MV, MatrixOps.merge(lvCov, obCov));

		model.addResultChart(ReportOutput.CBSEM_CORRELATIONS_LV_MV_ET, MatrixOps.merge(lvCorr, obCorr, etCorr));
		model.addResultChart(ReportOutput.CBSEM_COVARIANCE_LV_MV_ET, MatrixOps.merge(lvCov, obCov, etCov));
	}

	private void addConstructStatistics(ReportModel model) {

		model.put(ReportOutput.CBSEM_R_SQUARE, parameters.getRSquare());
		
		// Cronbach's alpha is put here even when it is null, unlike the reliability section, which
		// skips it.
		model.put(ReportOutput.CBSEM_R_CRONBACHS_ALPHA, parameters.getCronbachAlpha());
		model.put(ReportOutput.CBSEM_R_COMPOSITE_RELIABILITY, parameters.getCompositeReliability());
		model.put(ReportOutput.CBSEM_R_AVE, parameters.getAverageVarianceExtracted());
		
	}

	private void addPathCoefficientValues(ReportModel model) {
		model.addResultChart(ReportOutput.CBSEM_PATH_COEFFICIENTS, parameters.getPathCoefficients());
		model.addResultChart(ReportOutput.CBSEM_PATH_COEFFICIENTS_STANDARDIZED, parameters.getStandardizedPathCoefficients());
	}

	private void addWeightsAndLoadings(ReportModel model) {
		
		// The booking model's entry matrix decides how weights and loadings are combined. The
		// standardized pair uses the same entry matrix.
		Matrix unstandardized = ReportHelper.mergeByMask(parameters.getBookingModel().getEntry(), parameters.getWeights(), parameters.getLoadings());
		Matrix standardized = ReportHelper.mergeByMask(parameters.getBookingModel().getEntry(), parameters.getStandardizedWeights(), parameters.getStandardizedLoadings());
		
		model.addResultChart(ReportOutput.CBSEM_WEIGHTS_AND_LOADINGS, unstandardized);
		model.addResultChart(ReportOutput.CBSEM_WEIGHTS_AND_LOADINGS_STANDARDIZED, standardized);
	}
	
	

	/**
	 * The list holds manifest scores first (flag true), one per indicator with its own scale
	 * information. Factor scores follow (flag false) in the order Bartlett, ten Berge, Thurstone.
	 */
	private LinkedList<ScoreEntry> buildManifestScores () {
		
		LinkedList<ScoreEntry> result = new LinkedList<ScoreEntry> ();
		
		Matrix original = data.getOriginalData();
		
		
		if (original != null) {

			// The row items are cast unchecked. A row item that is not an Indicator throws
			// ClassCastException inside the loop.
			for (Construct2 originalIndicator : (List<Construct2>) original.getRowItems()) {
				double[] values = original.valuesOf(originalIndicator);
				result.add ( ScoreEntry.of (Translation.ReportCommons_manifest_variable_scores.translation(), true, originalIndicator.getCaption(), values, originalIndicator.getScaleInformation()));
			}
		}	
		
		// Factor scores are only listed when original data exists, so without it the result stays
		// empty.
		if (data.getOriginalData () != null) {
			
			TriConsumer<LocalizedMessage, String, Matrix> appendScores = (scoreCaption, heading, scores) -> {
			
				// A null score matrix contributes nothing, so missing score types are skipped
				// silently here.
				if (scores != null) {
					
					for (Construct3 construct : (List<Construct3>) scores.getRowItems()) {
						double[] values = scores.valuesOf (construct);
						// The caption is prefixed per score type: a construct captioned "X"
						// becomes "bartlett_X". Min and max are taken from the scores themselves,
						// not from any input scale.
						result.add ( ScoreEntry.of (scoreCaption.translation(), false, heading + construct.getCaption(), values, new ScaleInformation (construct.getScaleType(), ScaleStatistics.min (values), ScaleStatistics.max (values))));
					}		
				}
			};

			appendScores.accept(Translation.CbsemBasicAlgorithm_bartlett_scores, "bartlett_", parameters.getBartlettScores());
			appendScores.accept(Translation.CbsemBasicAlgorithm_tenBerge_scores, "ten_berge_", parameters.getTenBergeScores());
			appendScores.accept(Translation.CbsemBasicAlgorithm_thurstone_scores, "thurstone_", parameters.getThurstoneScores());
		}
		
		return result;
	}
}
