package com.solrirel.account.session2;

import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.bootstrap.interval.BootstrapStatistics;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Multigroup bootstrap report. It combines per-group construct results and bootstrap statistics
 * with the bootstrap result tables from parameters into report sections.
 */
final class BootstrapReport
		extends AbstractReport<WeightingModelReport,AppEntry>
{
	private BootstrappingMethod bootstrappingType;
	/**
	 * Both maps are keyed by case group and are read for every group in parameters, with no check
	 * for missing keys.
	 */
	private Map<CaseGroup,ConstructResult> constructResults;
	private Map<CaseGroup,BootstrapStatistics> constructStatistics;
	private SignificanceFilter loadingTest;
	private SignificanceFilter pathTest;
	private SignificanceFilter weightTest;

	/**
	 * bootstrapSampleSize sets the threshold of the loading and path filters. The case-group count
	 * sets the weight filter threshold.
	 */
	public BootstrapReport(Weighting algorithm, WeightingModelReport model, AppEntry parameters, ModelFileSettings settings, boolean complete, Map<CaseGroup,ConstructResult> constructResults, BootstrappingMethod bootstrappingType, int bootstrapSampleSize, Map<CaseGroup,BootstrapStatistics> bootstrapStatistics)
	{
		// The complete flag chooses between the MGAC and MGA modes passed to the base report.
		super(complete ? AlgorithmType.MGAC : AlgorithmType.MGA, algorithm, model, parameters, settings);
		this.constructResults = constructResults;
		this.bootstrappingType = bootstrappingType;
		this.constructStatistics = bootstrapStatistics;

		// All three filters share the significance level from the bootstrapping settings and
		// differ only in their acceptance predicate.
		double alpha = settings.getBootstrappingAlgorithmSettings().getSignificanceLevel();
		// The threshold is twice the bootstrap sample size. Example: 500 samples give 1000, so
		// values from 1000 up pass. pathTest below uses the same rule.
		loadingTest = new SignificanceFilter(alpha, s-> s >= bootstrapSampleSize * 2);
		pathTest = new SignificanceFilter(alpha, s-> s >= bootstrapSampleSize * 2);
		// This lambda reads this.parameters each time the filter runs, not when it is built, so
		// the threshold follows the current case-group count. Example: with 3 groups it accepts
		// values of 12 or more.
		weightTest = new SignificanceFilter(alpha, s-> s >= 4 * this.parameters.getCaseGroups().size());
	}

	@Override
	protected void fillOutput(ReportModel report)
	{
		// The base report is built first, and the sections are then requested in this order:
		// indicator data, samples, final results, quality criteria, estimates.
		ReportBuilder.buildReport(report, data, context);
		writeIndicatorGroups(report);
		writeSamples(report);
		writeFinalResults(report);
		writeQualityCriteria(report);
		writeEstimates(report);
	}

	/**
	 * Collects the estimated weights, loadings, paths, effects and R-squares of each case group
	 * into per-group lists for the report. Each list is pre-sized to the group count.
	 */
	private void writeEstimates(ReportModel report)
	{
		int expectedSize = parameters.getCaseGroups().size();
		List<Matrix> groupWeights = new ArrayList<>(expectedSize);
		List<Matrix> groupLoadings = new ArrayList<>(expectedSize);
		List<Matrix> groupWeightLoadings = new ArrayList<>(expectedSize);
		List<Matrix> groupPaths = new ArrayList<>(expectedSize);
		List<Matrix> groupTotalEffects = new ArrayList<>(expectedSize);
		List<Matrix> groupIndirects = new ArrayList<>(expectedSize);
		List<Matrix> groupRSquares = new ArrayList<>(expectedSize);

		// constructResults must hold an entry for every case group, otherwise the get calls in
		// this loop throw a NullPointerException.
		for (CaseGroup group : parameters.getCaseGroups())
		{	
			// Each group's name is added to the report as a warning, once per group, before its
			// estimates are collected.
			report.addWarning(group.getName());
			groupWeights.add(constructResults.get(group).getWeights());
			// Any option other than STANDARDIZED selects the unstandardized loadings.
			Matrix loadings = settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.STANDARDIZED ? constructResults.get(group).getStandardizedLoadings() : constructResults.get(group).getUnstandardizedLoadings();
			groupLoadings.add(loadings);
			// Weights and loadings are merged using the construct-indicator map, so each group
			// yields one combined matrix alongside the separate ones.
			groupWeightLoadings.add( ReportHelper.mergeByMask( data.getConstructIndicatorMap(), constructResults.get(group).getWeights(), loadings));
			groupPaths.add(constructResults.get(group).getPathCoefficients());
			groupTotalEffects.add(constructResults.get(group).getTotalEffects());
			groupIndirects.add(constructResults.get(group).getIndirectEffects());
			groupRSquares.add(constructResults.get(group).getRSquare());
		}

		// Each list holds one matrix per case group, in the order of getCaseGroups.
		report.addResultChart(ReportOutput.MGA_WEIGHTS_AND_LOADINGS, groupWeightLoadings);
		report.addResultChart(ReportOutput.MGA_WEIGHTS, groupWeights);
		report.addResultChart(ReportOutput.MGA_LOADINGS, groupLoadings);
		report.addResultChart(ReportOutput.MGA_PATH_COEFFICIENTS, groupPaths);
		report.addResultChart(ReportOutput.MGA_TOTAL_EFFECTS, groupTotalEffects);
		report.addResultChart(ReportOutput.MGA_INDIRECT_EFFECTS, groupIndirects);

		// Nulls are dropped only for the R-square chart, so its list can be shorter than the group
		// count and its index no longer matches the group order. The other lists keep one entry
		// per group, in group order.
		List<Matrix> filteredRSquares =  groupRSquares.stream().filter(Objects::nonNull).collect(Collectors.toList());
		report.addResultCharts(ReportOutput.MGA_R_SQUARE, filteredRSquares);
	}

	/**
	 * Adds the indicator data table of each case group, named after its group, to the
	 * model-and-data section.
	 */
	private void writeIndicatorGroups(ReportModel report)
	{
		List<Matrix> tables = new ArrayList<>();

		for (CaseGroup group : parameters.getCaseGroups())
		{
			String groupName = group.getName();
			// setName changes the table held in data itself, so the group name stays on that table
			// after the report is built. Every case group needs a table here, or setName throws a
			// NullPointerException.
			Matrix table = this.data.getTablesByType().get(group);
			table.setName(groupName);
			tables.add(table);
		}

		ReportSection
				.section(report, ReportType.MODEL_AND_DATA, Translation.MgaAlgorithm_indicator_data_groups)
				.setItems(tables);
	}

	/**
	 * Writes the bootstrap sample matrices of each group, each reduced to the ids held in
	 * parameters, into the algorithm sections.
	 */
	private void writeSamples(ReportModel report)
	{
		List effectIds = parameters.getEffectIds();
		List pathIds = parameters.getPathIds();
		List loadingIds = parameters.getLoadingIds();

		List<Matrix> loadingSamples = new ArrayList<>();
		List<Matrix> weightSamples = new ArrayList<>();
		List<Matrix> pathSamples = new ArrayList<>();
		List<Matrix> totalSamples = new ArrayList<>();
		List<Matrix> indirectSamples = new ArrayList<>();

		for (CaseGroup group : parameters.getCaseGroups())
		{
			String groupName = group.getName();

			// Each selected sample matrix is renamed to its group, so sections list one table per
			// group in case-group order. constructStatistics must hold an entry for every group.
			Matrix loadings = MatrixOps.select(constructStatistics.get(group).getLoadingsSamples(), loadingIds);
			loadings.setName(groupName);
			loadingSamples.add(loadings);

			Matrix weights = MatrixOps.select(constructStatistics.get(group).getWeightsSamples(), loadingIds);
			weights.setName(groupName);
			weightSamples.add(weights);

			Matrix paths = MatrixOps.select(constructStatistics.get(group).getPathSamples(), pathIds);
			paths.setName(groupName);
			pathSamples.add(paths);

			// Total and indirect samples are both selected by the same effect ids.
			Matrix totals = MatrixOps.select(constructStatistics.get(group).getTotalSamples(), effectIds);
			totals.setName(groupName);
			totalSamples.add(totals);

			Matrix indirects = MatrixOps.select(constructStatistics.get(group).getIndirectSamples(), effectIds);
			indirects.setName(groupName);
			indirectSamples.add(indirects);
		}

		// Path coefficients samples
		ReportSection
				.section(report, ReportType.ALGORITHM, Translation.ReportCommons_path_coefficients_samples)
				.setItems(pathSamples);

		// Only the first case group's indirect matrix is checked, so one group with zero rows
		// decides for all groups whether the indirect samples are listed or replaced by a message.
		if (constructResults.get(parameters.getCaseGroups().first()).getIndirectMatrix().rows() > 0)
		{
			// Indirect effects samples
			ReportSection
					.section(report, ReportType.ALGORITHM, Translation.ReportCommons_indirect_effects_samples)
					.setItems(indirectSamples);
		}
		else
		{
			// Without indirect effects the section keeps the same title but holds an info message
			// instead of sample tables.
			ReportSection
					.section(report, ReportType.ALGORITHM, Translation.ReportCommons_indirect_effects_samples)
					.addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}

		// Total effects samples
		ReportSection
				.section(report, ReportType.ALGORITHM, Translation.ReportCommons_total_effects_samples)
				.setItems(totalSamples);

		// Outer loadings samples
		ReportSection
				.section(report, ReportType.ALGORITHM, Translation.ReportCommons_outer_loadings_samples)
				.setItems(loadingSamples);

		// Outer weights samples
		ReportSection.section(report, ReportType.ALGORITHM, Translation.ReportCommons_outer_weights_samples).setItems(weightSamples);
	}

	/**
	 * Labels, filters and reports the bootstrap results for R-square, adjusted R-square, f-square,
	 * AVE, composite reliability, rho A and Cronbach's alpha.
	 */
	private void writeQualityCriteria(ReportModel report)
	{
		// Quality criteria are written only for complete bootstrapping. Any other method adds no
		// quality sections at all.
		if (bootstrappingType == BootstrappingMethod.COMPLETE_BOOTSTRAPPING)
		{
			// R-Square
			parameters.getRSquareBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRSquareCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRSquareHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getRSquareChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getRSquareSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			// The same wiring is used in every block of this class: Chin and Satterthwaite get
			// pathTest, Henseler gets loadingTest, Bootstrap gets weightTest, and CiBiasCorrected
			// is labelled but gets no filter.
			parameters.getRSquareChin().addHighlighter(pathTest);
			parameters.getRSquareSatterthwaite().addHighlighter(pathTest);
			parameters.getRSquareHenseler().addHighlighter(loadingTest);
			parameters.getRSquareBootstrap().addHighlighter(weightTest);
			
			// The results are added in a fixed order (Henseler, Chin, Satterthwaite,
			// CiBiasCorrected, Bootstrap) that differs from the labelling order above, and every
			// quality block follows it. Labels and filters are set on the shared result objects
			// first, so they are in place when the section takes them.
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square)
					.addResult(parameters.getRSquareHenseler())
					.addResult(parameters.getRSquareChin())
					.addResult(parameters.getRSquareSatterthwaite())
					.addResult(parameters.getRSquareCiBiasCorrected())
					.addResult(parameters.getRSquareBootstrap());

			// R-Square adj.
			parameters.getRSquareAdjustedBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRSquareAdjustedCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRSquareAdjustedHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getRSquareAdjustedChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getRSquareAdjustedSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getRSquareAdjustedChin().addHighlighter(pathTest);
			parameters.getRSquareAdjustedSatterthwaite().addHighlighter(pathTest);
			parameters.getRSquareAdjustedHenseler().addHighlighter(loadingTest);
			parameters.getRSquareAdjustedBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_r_square_adjusted)
					.addResult(parameters.getRSquareAdjustedHenseler())
					.addResult(parameters.getRSquareAdjustedChin())
					.addResult(parameters.getRSquareAdjustedSatterthwaite())
					.addResult(parameters.getRSquareAdjustedCiBiasCorrected())
					.addResult(parameters.getRSquareAdjustedBootstrap());

			// F-Square
			parameters.getFSquareBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getFSquareCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getFSquareHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getFSquareChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getFSquareSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getFSquareChin().addHighlighter(pathTest);
			parameters.getFSquareSatterthwaite().addHighlighter(pathTest);
			parameters.getFSquareHenseler().addHighlighter(loadingTest);
			parameters.getFSquareBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_f_square)
					.addResult(parameters.getFSquareHenseler())
					.addResult(parameters.getFSquareChin())
					.addResult(parameters.getFSquareSatterthwaite())
					.addResult(parameters.getFSquareCiBiasCorrected())
					.addResult(parameters.getFSquareBootstrap());

			// AVE
			parameters.getAveBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getAveCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getAveHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getAveChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getAveSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getAveChin().addHighlighter(pathTest);
			parameters.getAveSatterthwaite().addHighlighter(pathTest);
			parameters.getAveHenseler().addHighlighter(loadingTest);
			parameters.getAveBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_average_variance_extracted_ave)
					.addResult(parameters.getAveHenseler())
					.addResult(parameters.getAveChin())
					.addResult(parameters.getAveSatterthwaite())
					.addResult(parameters.getAveCiBiasCorrected())
					.addResult(parameters.getAveBootstrap());

			// Composite Reliability
			parameters.getCompositeReliabilityBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getCompositeReliabilityCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getCompositeReliabilityHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getCompositeReliabilityChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getCompositeReliabilitySatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getCompositeReliabilityChin().addHighlighter(pathTest);
			parameters.getCompositeReliabilitySatterthwaite().addHighlighter(pathTest);
			parameters.getCompositeReliabilityHenseler().addHighlighter(loadingTest);
			parameters.getCompositeReliabilityBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_composite_reliability)
					.addResult(parameters.getCompositeReliabilityHenseler())
					.addResult(parameters.getCompositeReliabilityChin())
					.addResult(parameters.getCompositeReliabilitySatterthwaite())
					.addResult(parameters.getCompositeReliabilityCiBiasCorrected())
					.addResult(parameters.getCompositeReliabilityBootstrap());

			// Rho A
			parameters.getRhoaBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRhoaCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRhoaHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getRhoaChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getRhoaSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getRhoaChin().addHighlighter(pathTest);
			parameters.getRhoaSatterthwaite().addHighlighter(pathTest);
			parameters.getRhoaHenseler().addHighlighter(loadingTest);
			parameters.getRhoaBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlscAlgorithm_rho_a)
					.addResult(parameters.getRhoaHenseler())
					.addResult(parameters.getRhoaChin())
					.addResult(parameters.getRhoaSatterthwaite())
					.addResult(parameters.getRhoaCiBiasCorrected())
					.addResult(parameters.getRhoaBootstrap());

			// Cronbach's Alpha
			parameters.getCronbachsAlphaBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getCronbachsAlphaCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getCronbachsAlphaHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());
			parameters.getCronbachsAlphaChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getCronbachsAlphaSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getCronbachsAlphaChin().addHighlighter(pathTest);
			parameters.getCronbachsAlphaSatterthwaite().addHighlighter(pathTest);
			parameters.getCronbachsAlphaHenseler().addHighlighter(loadingTest);
			parameters.getCronbachsAlphaBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_cronbachs_alpha)
					.addResult(parameters.getCronbachsAlphaHenseler())
					.addResult(parameters.getCronbachsAlphaChin())
					.addResult(parameters.getCronbachsAlphaSatterthwaite())
					.addResult(parameters.getCronbachsAlphaCiBiasCorrected())
					.addResult(parameters.getCronbachsAlphaBootstrap());
		}
	}

	/**
	 * Labels, filters and reports the bootstrap results for path coefficients, indirect effects,
	 * total effects, outer loadings and outer weights. Unlike the quality criteria, this is done
	 * for every bootstrapping method.
	 */
	private void writeFinalResults(ReportModel report)
	{
		// Path Coefficients
		parameters.getPathCoefficientsBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getPathCoefficientsCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getPathCoefficientsChin().setLabel(ClassAnchor2.CHIN.getLabel());
		parameters.getPathCoefficientsSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getPathCoefficientsHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

		// The filters follow the same Chin, Satterthwaite, Henseler, Bootstrap pattern as the
		// quality criteria.
		parameters.getPathCoefficientsChin().addHighlighter(pathTest);
		parameters.getPathCoefficientsSatterthwaite().addHighlighter(pathTest);
		parameters.getPathCoefficientsHenseler().addHighlighter(loadingTest);
		parameters.getPathCoefficientsBootstrap().addHighlighter(weightTest);

		// Only the path coefficients section gets a header, and it is the first section this
		// method writes.
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).expand()
				.addResult(parameters.getPathCoefficientsHenseler())
				.addResult(parameters.getPathCoefficientsChin())
				.addResult(parameters.getPathCoefficientsSatterthwaite())
				.addResult(parameters.getPathCoefficientsCiBiasCorrected())
				.addResult(parameters.getPathCoefficientsBootstrap());

		// Indirect Effects
		if (constructResults.get(parameters.getCaseGroups().first()).getIndirectMatrix().rows() > 0)
		{
			// Indirect Effects
			parameters.getTotalIndirectBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getTotalIndirectCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getTotalIndirectChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getTotalIndirectSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
			parameters.getTotalIndirectHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

			parameters.getTotalIndirectChin().addHighlighter(pathTest);
			parameters.getTotalIndirectSatterthwaite().addHighlighter(pathTest);
			parameters.getTotalIndirectHenseler().addHighlighter(loadingTest);
			parameters.getTotalIndirectBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
					.addResult(parameters.getTotalIndirectHenseler())
					.addResult(parameters.getTotalIndirectChin())
					.addResult(parameters.getTotalIndirectSatterthwaite())
					.addResult(parameters.getTotalIndirectCiBiasCorrected())
					.addResult(parameters.getTotalIndirectBootstrap());

			// Indirect Effects
			parameters.getSpecificIndirectBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getSpecificIndirectCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getSpecificIndirectChin().setLabel(ClassAnchor2.CHIN.getLabel());
			parameters.getSpecificIndirectSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
			parameters.getSpecificIndirectHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

			parameters.getSpecificIndirectChin().addHighlighter(pathTest);
			parameters.getSpecificIndirectSatterthwaite().addHighlighter(pathTest);
			parameters.getSpecificIndirectHenseler().addHighlighter(loadingTest);
			parameters.getSpecificIndirectBootstrap().addHighlighter(weightTest);
			
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
					.addResult(parameters.getSpecificIndirectHenseler())
					.addResult(parameters.getSpecificIndirectChin())
					.addResult(parameters.getSpecificIndirectSatterthwaite())
					.addResult(parameters.getSpecificIndirectCiBiasCorrected())
					.addResult(parameters.getSpecificIndirectBootstrap());
		}
		else
		{
			// With no indirect effects, a single section under the general indirect-effects title
			// carries the info message in place of both the total and the specific indirect
			// sections.
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
					.addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}

		// Total Effects
		parameters.getTotalEffectsBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getTotalEffectsCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getTotalEffectsChin().setLabel(ClassAnchor2.CHIN.getLabel());
		parameters.getTotalEffectsSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getTotalEffectsHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

		parameters.getTotalEffectsChin().addHighlighter(pathTest);
		parameters.getTotalEffectsSatterthwaite().addHighlighter(pathTest);
		parameters.getTotalEffectsHenseler().addHighlighter(loadingTest);
		parameters.getTotalEffectsBootstrap().addHighlighter(weightTest);
		
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects)
				.addResult(parameters.getTotalEffectsHenseler())
				.addResult(parameters.getTotalEffectsChin())
				.addResult(parameters.getTotalEffectsSatterthwaite())
				.addResult(parameters.getTotalEffectsCiBiasCorrected())
				.addResult(parameters.getTotalEffectsBootstrap());

		// Outer Loadings
		parameters.getOuterLoadingsBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getOuterLoadingsCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getOuterLoadingsChin().setLabel(ClassAnchor2.CHIN.getLabel());
		parameters.getOuterLoadingsSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getOuterLoadingsHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

		parameters.getOuterLoadingsChin().addHighlighter(pathTest);
		parameters.getOuterLoadingsSatterthwaite().addHighlighter(pathTest);
		parameters.getOuterLoadingsHenseler().addHighlighter(loadingTest);
		parameters.getOuterLoadingsBootstrap().addHighlighter(weightTest);
		
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_outer_loadings)
				.addResult(parameters.getOuterLoadingsHenseler())
				.addResult(parameters.getOuterLoadingsChin())
				.addResult(parameters.getOuterLoadingsSatterthwaite())
				.addResult(parameters.getOuterLoadingsCiBiasCorrected())
				.addResult(parameters.getOuterLoadingsBootstrap());

		// Outer Weights
		parameters.getOuterWeightsBootstrap().setLabel(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getOuterWeightsCiBiasCorrected().setLabel(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getOuterWeightsChin().setLabel(ClassAnchor2.CHIN.getLabel());
		parameters.getOuterWeightsSatterthwaite().setLabel(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getOuterWeightsHenseler().setLabel(ClassAnchor2.HENSELER.getLabel());

		parameters.getOuterWeightsChin().addHighlighter(pathTest);
		parameters.getOuterWeightsSatterthwaite().addHighlighter(pathTest);
		parameters.getOuterWeightsHenseler().addHighlighter(loadingTest);
		parameters.getOuterWeightsBootstrap().addHighlighter(weightTest);
		
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_outer_weights)
				.addResult(parameters.getOuterWeightsHenseler())
				.addResult(parameters.getOuterWeightsChin())
				.addResult(parameters.getOuterWeightsSatterthwaite())
				.addResult(parameters.getOuterWeightsCiBiasCorrected())
				.addResult(parameters.getOuterWeightsBootstrap());
	}
}
