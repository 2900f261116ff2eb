/*
 * Builds the bootstrap multigroup report by filling a ReportModel with per-group estimates,
 * indicator data, bootstrap sample matrices, and significance result tables. The constructor keeps
 * the per-group construct results and bootstrap statistics, and builds three SignificanceFilter
 * instances from the configured significance level. fillOutput then runs the writers in a fixed
 * sequence, starting from ReportBuilder.buildReport. Every per-group loop walks
 * parameters.getCaseGroups() and looks up constructResults or constructStatistics by the same
 * CaseGroup key, so both maps need an entry for each group. The writers that handle result tables
 * change the shared table objects held by parameters, setting titles and styles, before adding
 * them to sections.
 */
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
 * Report for the multigroup bootstrap run, specialised on WeightingModelReport data and AppEntry
 * parameters; the inherited fields data, parameters, settings and context are used throughout.
 */
final class BootstrapReport
		extends AbstractReport<WeightingModelReport,AppEntry>
{
	/**
	 * Controls whether writeQualityCriteria emits anything; its quality sections appear only for
	 * COMPLETE_BOOTSTRAPPING.
	 */
	private BootstrappingMethod bootstrappingType;
	/**
	 * Point estimates per case group, keyed by the same CaseGroup objects that
	 * parameters.getCaseGroups() returns.
	 */
	private Map<CaseGroup,ConstructResult> constructResults;
	/**
	 * Bootstrap sample matrices per case group, used only by writeSamples.
	 */
	private Map<CaseGroup,BootstrapStatistics> constructStatistics;
	/**
	 * Filter given to one of the five variants of every result table, created with the same
	 * predicate as pathTest.
	 */
	private SignificanceFilter loadingTest;
	/**
	 * Filter given to two of the five variants of every result table.
	 */
	private SignificanceFilter pathTest;
	/**
	 * Filter given to the Bootstrap-labelled variant of every result table; its threshold depends
	 * on the number of case groups rather than on the sample size.
	 */
	private SignificanceFilter weightTest;

	/**
	 * The complete flag only picks the algorithm type passed to the superclass, while
	 * bootstrappingType separately gates the quality-criteria sections. The maps are stored by
	 * reference and read later during fillOutput.
	 */
	public BootstrapReport(Weighting algorithm, WeightingModelReport model, AppEntry parameters, ModelFileSettings settings, boolean complete, Map<CaseGroup,ConstructResult> constructResults, BootstrappingMethod bootstrappingType, int bootstrapSampleSize, Map<CaseGroup,BootstrapStatistics> bootstrapStatistics)
	{
		// MGAC is used when complete is true and MGA otherwise.
		super(complete ? AlgorithmType.MGAC : AlgorithmType.MGA, algorithm, model, parameters, settings);
		this.constructResults = constructResults;
		this.bootstrappingType = bootstrappingType;
		this.constructStatistics = bootstrapStatistics;

		// One significance level, taken from the bootstrapping settings, is shared by all three
		// filters.
		double alpha = settings.getBootstrappingAlgorithmSettings().getSignificanceLevel();
		// The predicate accepts a value s once it reaches twice the bootstrap sample size. For
		// example, with 500 samples the threshold is 1000, so 999 is rejected and 1000 is
		// accepted.
		loadingTest = new SignificanceFilter(alpha, s-> s >= bootstrapSampleSize * 2);
		pathTest = new SignificanceFilter(alpha, s-> s >= bootstrapSampleSize * 2);
		// The lambda reads this.parameters each time it is called, not once at construction, so
		// the group count is the one current when the filter runs. For example, with 3 case groups
		// the threshold is 12.
		weightTest = new SignificanceFilter(alpha, s-> s >= 4 * this.parameters.getCaseGroups().size());
	}

	/**
	 * Fills the report in a fixed sequence: base content from ReportBuilder, then indicator data
	 * per group, bootstrap samples, final results, quality criteria and estimate charts.
	 */
	@Override
	protected void fillOutput(ReportModel report)
	{
		// Adds the shared base content built from the model data and context before any of this
		// class's sections.
		ReportBuilder.buildReport(report, data, context);
		writeIndicatorGroups(report);
		writeSamples(report);
		writeFinalResults(report);
		writeQualityCriteria(report);
		writeEstimates(report);
	}

	/**
	 * Gathers one matrix per group for each estimate kind and adds each list as a result chart.
	 * The list positions follow the iteration order of getCaseGroups(), so index i in every list
	 * belongs to the same group.
	 */
	private void writeEstimates(ReportModel report)
	{
		// Used only as the initial capacity, so a wrong count does not change the result.
		int expectedSize = parameters.getCaseGroups().size();
		List<Matrix> groupWeights = new ArrayList<>(expectedSize);
		List<Matrix> groupLoadings = new ArrayList<>(expectedSize);
		List<Matrix> groupWeightLoadings = new ArrayList<>(expectedSize);
		List<Matrix> groupPaths = new ArrayList<>(expectedSize);
		List<Matrix> groupTotalEffects = new ArrayList<>(expectedSize);
		List<Matrix> groupIndirects = new ArrayList<>(expectedSize);
		List<Matrix> groupRSquares = new ArrayList<>(expectedSize);

		for (CaseGroup group : parameters.getCaseGroups())
		{	
			groupWeights.add(constructResults.get(group).getOuterWeights());
			// Picks standardized or unstandardized outer loadings according to the PLS
			// standardization setting. The chosen matrix goes into both the loadings chart and the
			// merged weights-and-loadings chart.
			Matrix loadings = settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.STANDARDIZED ? constructResults.get(group).getStandardizedOuterLoadings() : constructResults.get(group).getUnstandardizedOuterLoadings();
			groupLoadings.add(loadings);
			// Combines the group's outer weights and the chosen loadings into one matrix using the
			// construct-to-indicator map as the mask.
			groupWeightLoadings.add( ReportHelper.mergeByMask( data.getConstructIndicatorMap(), constructResults.get(group).getOuterWeights(), loadings));
			groupPaths.add(constructResults.get(group).getPathCoefficients());
			groupTotalEffects.add(constructResults.get(group).getTotalEffects());
			groupIndirects.add(constructResults.get(group).getIndirectEffects());
			groupRSquares.add(constructResults.get(group).getRSquare());
		}

		report.addResultChart(ReportOutput.MGA_WEIGHTS_AND_LOADINGS, groupWeightLoadings);
		report.addResultChart(ReportOutput.MGA_WEIGHTS, groupWeights);
		report.addResultChart(ReportOutput.MGA_LOADINGS, groupLoadings);
		report.addResultChart(ReportOutput.MGA_PATH_COEFFICIENTS, groupPaths);
		report.addResultChart(ReportOutput.MGA_TOTAL_EFFECTS, groupTotalEffects);
		report.addResultChart(ReportOutput.MGA_INDIRECT_EFFECTS, groupIndirects);

		// R-square matrices can be null for a group. Those entries are dropped before the plural
		// addResultCharts call, while the other six lists are passed on unfiltered.
		List<Matrix> filteredRSquares =  groupRSquares.stream().filter(Objects::nonNull).collect(Collectors.toList());
		// After filtering, the list can be shorter than the group count, so its positions may no
		// longer match group order.
		report.addResultCharts(ReportOutput.MGA_R_SQUARE, filteredRSquares);
	}

	/**
	 * Lists the indicator data table of each case group under the model-and-data section, in group
	 * order.
	 */
	private void writeIndicatorGroups(ReportModel report)
	{
		List<Matrix> tables = new ArrayList<>();

		for (CaseGroup group : parameters.getCaseGroups())
		{
			String groupName = group.getName();
			// Fetches the table stored in the model data for this group, not a copy made here.
			Matrix table = this.data.getTablesByType().get(group);
			// Renames that stored table in place to the group name, so the new name remains on the
			// data object after this call.
			table.setName(groupName);
			tables.add(table);
		}

		ReportSection
				.section(report, ReportType.MODEL_AND_DATA, Translation.MgaAlgorithm_indicator_data_groups)
				.setItems(tables);
	}

	/**
	 * For each group, selects the relevant entries from every bootstrap sample matrix, names the
	 * selection after the group, and writes one algorithm section per estimate kind.
	 * Indirect-effect samples are written only when the model has specific indirect effects.
	 */
	private void writeSamples(ReportModel report)
	{
		// The id lists are raw Lists passed directly to MatrixOps.select. Effect ids serve both
		// total and indirect effects, and loading ids serve both loadings and weights.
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

			// Each select call gives a separate matrix that is then named, so no stored statistics
			// matrix is renamed here.
			Matrix loadings = MatrixOps.select(constructStatistics.get(group).getOuterLoadingsSamples(), loadingIds);
			loadings.setName(groupName);
			loadingSamples.add(loadings);

			// Outer weight samples are selected with the loading ids, the same ids used for the
			// outer loading samples.
			Matrix weights = MatrixOps.select(constructStatistics.get(group).getOuterWeightsSamples(), loadingIds);
			weights.setName(groupName);
			weightSamples.add(weights);

			Matrix paths = MatrixOps.select(constructStatistics.get(group).getInnerWeightsSamples(), pathIds);
			paths.setName(groupName);
			pathSamples.add(paths);

			Matrix totals = MatrixOps.select(constructStatistics.get(group).getTotalEffectsSamples(), effectIds);
			totals.setName(groupName);
			totalSamples.add(totals);

			Matrix indirects = MatrixOps.select(constructStatistics.get(group).getIndirectEffectsSamples(), effectIds);
			indirects.setName(groupName);
			indirectSamples.add(indirects);
		}

		// Path coefficients samples
		ReportSection
				.section(report, ReportType.ALGORITHM, Translation.ReportCommons_path_coefficients_samples)
				.setItems(pathSamples);

		// Decides from the first case group only: zero rows of specific indirect effects there
		// means no indirect-effect samples are shown for any group. writeFinalResults uses the
		// same test.
		if (constructResults.get(parameters.getCaseGroups().first()).getSpecificIndirectEffects().rows() > 0)
		{
			// Indirect effects samples
			ReportSection
					.section(report, ReportType.ALGORITHM, Translation.ReportCommons_indirect_effects_samples)
					.setItems(indirectSamples);
		}
		else
		{
			// Still creates the section but fills it with an information note instead of sample
			// matrices.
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
	 * Does nothing unless complete bootstrapping was chosen. Otherwise, for each of seven criteria
	 * it titles five result tables, attaches filters and adds them to a quality section.
	 */
	private void writeQualityCriteria(ReportModel report)
	{
		// For any other bootstrapping method none of the quality sections below are created.
		if (bootstrappingType == BootstrappingMethod.COMPLETE_BOOTSTRAPPING)
		{
			// R-Square
			parameters.getRSquareBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRSquareCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRSquareHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getRSquareChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getRSquareSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			// The same filter pattern appears in every block here and in writeFinalResults: two
			// variants get pathTest, one gets loadingTest, the Bootstrap-labelled variant gets
			// weightTest, and the bias-corrected table gets no filter.
			parameters.getRSquareChin().withStyle(pathTest);
			parameters.getRSquareSatterthwaite().withStyle(pathTest);
			parameters.getRSquareHenseler().withStyle(loadingTest);
			parameters.getRSquareBootstrap().withStyle(weightTest);
			
			// Items are added in a fixed order that differs from the order in which titles were
			// set; the same order is repeated in every section of this class.
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square)
					.addItem(parameters.getRSquareHenseler())
					.addItem(parameters.getRSquareChin())
					.addItem(parameters.getRSquareSatterthwaite())
					.addItem(parameters.getRSquareCiBiasCorrected())
					.addItem(parameters.getRSquareBootstrap());

			// R-Square adj.
			parameters.getRSquareAdjustedBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRSquareAdjustedCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRSquareAdjustedHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getRSquareAdjustedChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getRSquareAdjustedSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getRSquareAdjustedChin().withStyle(pathTest);
			parameters.getRSquareAdjustedSatterthwaite().withStyle(pathTest);
			parameters.getRSquareAdjustedHenseler().withStyle(loadingTest);
			parameters.getRSquareAdjustedBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_r_square_adjusted)
					.addItem(parameters.getRSquareAdjustedHenseler())
					.addItem(parameters.getRSquareAdjustedChin())
					.addItem(parameters.getRSquareAdjustedSatterthwaite())
					.addItem(parameters.getRSquareAdjustedCiBiasCorrected())
					.addItem(parameters.getRSquareAdjustedBootstrap());

			// F-Square
			parameters.getFSquareBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getFSquareCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getFSquareHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getFSquareChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getFSquareSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getFSquareChin().withStyle(pathTest);
			parameters.getFSquareSatterthwaite().withStyle(pathTest);
			parameters.getFSquareHenseler().withStyle(loadingTest);
			parameters.getFSquareBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_f_square)
					.addItem(parameters.getFSquareHenseler())
					.addItem(parameters.getFSquareChin())
					.addItem(parameters.getFSquareSatterthwaite())
					.addItem(parameters.getFSquareCiBiasCorrected())
					.addItem(parameters.getFSquareBootstrap());

			// AVE
			parameters.getAveBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getAveCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getAveHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getAveChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getAveSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getAveChin().withStyle(pathTest);
			parameters.getAveSatterthwaite().withStyle(pathTest);
			parameters.getAveHenseler().withStyle(loadingTest);
			parameters.getAveBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_average_variance_extracted_ave)
					.addItem(parameters.getAveHenseler())
					.addItem(parameters.getAveChin())
					.addItem(parameters.getAveSatterthwaite())
					.addItem(parameters.getAveCiBiasCorrected())
					.addItem(parameters.getAveBootstrap());

			// Composite Reliability
			parameters.getCompositeReliabilityBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getCompositeReliabilityCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getCompositeReliabilityHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getCompositeReliabilityChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getCompositeReliabilitySatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getCompositeReliabilityChin().withStyle(pathTest);
			parameters.getCompositeReliabilitySatterthwaite().withStyle(pathTest);
			parameters.getCompositeReliabilityHenseler().withStyle(loadingTest);
			parameters.getCompositeReliabilityBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_composite_reliability)
					.addItem(parameters.getCompositeReliabilityHenseler())
					.addItem(parameters.getCompositeReliabilityChin())
					.addItem(parameters.getCompositeReliabilitySatterthwaite())
					.addItem(parameters.getCompositeReliabilityCiBiasCorrected())
					.addItem(parameters.getCompositeReliabilityBootstrap());

			// Rho A
			parameters.getRhoaBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getRhoaCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getRhoaHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getRhoaChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getRhoaSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getRhoaChin().withStyle(pathTest);
			parameters.getRhoaSatterthwaite().withStyle(pathTest);
			parameters.getRhoaHenseler().withStyle(loadingTest);
			parameters.getRhoaBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.PlscAlgorithm_rho_a)
					.addItem(parameters.getRhoaHenseler())
					.addItem(parameters.getRhoaChin())
					.addItem(parameters.getRhoaSatterthwaite())
					.addItem(parameters.getRhoaCiBiasCorrected())
					.addItem(parameters.getRhoaBootstrap());

			// Cronbach's Alpha
			parameters.getCronbachsAlphaBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getCronbachsAlphaCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getCronbachsAlphaHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());
			parameters.getCronbachsAlphaChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getCronbachsAlphaSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());

			parameters.getCronbachsAlphaChin().withStyle(pathTest);
			parameters.getCronbachsAlphaSatterthwaite().withStyle(pathTest);
			parameters.getCronbachsAlphaHenseler().withStyle(loadingTest);
			parameters.getCronbachsAlphaBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.QUALITY, Translation.ReportCommons_cronbachs_alpha)
					.addItem(parameters.getCronbachsAlphaHenseler())
					.addItem(parameters.getCronbachsAlphaChin())
					.addItem(parameters.getCronbachsAlphaSatterthwaite())
					.addItem(parameters.getCronbachsAlphaCiBiasCorrected())
					.addItem(parameters.getCronbachsAlphaBootstrap());
		}
	}

	/**
	 * Writes the final-results sections for path coefficients, indirect effects, total effects,
	 * outer loadings and outer weights, each with five titled and filtered result tables taken
	 * from parameters. This runs whatever the bootstrapping method.
	 */
	private void writeFinalResults(ReportModel report)
	{
		// Path Coefficients
		parameters.getPathCoefficientsBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getPathCoefficientsCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getPathCoefficientsChin().setTitle(ClassAnchor2.CHIN.getLabel());
		parameters.getPathCoefficientsSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getPathCoefficientsHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

		// These calls change the table objects held by parameters, so a later reader of parameters
		// sees the titles and filters set here.
		parameters.getPathCoefficientsChin().withStyle(pathTest);
		parameters.getPathCoefficientsSatterthwaite().withStyle(pathTest);
		parameters.getPathCoefficientsHenseler().withStyle(loadingTest);
		parameters.getPathCoefficientsBootstrap().withStyle(weightTest);

		// Only the path coefficients section is expanded; the other final sections keep their
		// default state.
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).expand()
				.addItem(parameters.getPathCoefficientsHenseler())
				.addItem(parameters.getPathCoefficientsChin())
				.addItem(parameters.getPathCoefficientsSatterthwaite())
				.addItem(parameters.getPathCoefficientsCiBiasCorrected())
				.addItem(parameters.getPathCoefficientsBootstrap());

		// Indirect Effects
		if (constructResults.get(parameters.getCaseGroups().first()).getSpecificIndirectEffects().rows() > 0)
		{
			// Indirect Effects
			parameters.getTotalIndirectBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			// Titles and filters for the total and specific indirect-effect tables are set only in
			// this branch, so without indirect effects those tables are left unchanged and are
			// never added.
			parameters.getTotalIndirectCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getTotalIndirectChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getTotalIndirectSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
			parameters.getTotalIndirectHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

			parameters.getTotalIndirectChin().withStyle(pathTest);
			parameters.getTotalIndirectSatterthwaite().withStyle(pathTest);
			parameters.getTotalIndirectHenseler().withStyle(loadingTest);
			parameters.getTotalIndirectBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
					.addItem(parameters.getTotalIndirectHenseler())
					.addItem(parameters.getTotalIndirectChin())
					.addItem(parameters.getTotalIndirectSatterthwaite())
					.addItem(parameters.getTotalIndirectCiBiasCorrected())
					.addItem(parameters.getTotalIndirectBootstrap());

			// Indirect Effects
			parameters.getSpecificIndirectBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
			parameters.getSpecificIndirectCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
			parameters.getSpecificIndirectChin().setTitle(ClassAnchor2.CHIN.getLabel());
			parameters.getSpecificIndirectSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
			parameters.getSpecificIndirectHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

			parameters.getSpecificIndirectChin().withStyle(pathTest);
			parameters.getSpecificIndirectSatterthwaite().withStyle(pathTest);
			parameters.getSpecificIndirectHenseler().withStyle(loadingTest);
			parameters.getSpecificIndirectBootstrap().withStyle(weightTest);
			
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
					.addItem(parameters.getSpecificIndirectHenseler())
					.addItem(parameters.getSpecificIndirectChin())
					.addItem(parameters.getSpecificIndirectSatterthwaite())
					.addItem(parameters.getSpecificIndirectCiBiasCorrected())
					.addItem(parameters.getSpecificIndirectBootstrap());
		}
		else
		{
			// Uses a single indirect-effects title with an information note in place of the
			// separate total and specific sections.
			ReportSection
					.section(report, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
					.addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		}

		// Total Effects
		parameters.getTotalEffectsBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
		// Total effects are written whether or not the model has indirect effects.
		parameters.getTotalEffectsCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getTotalEffectsChin().setTitle(ClassAnchor2.CHIN.getLabel());
		parameters.getTotalEffectsSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getTotalEffectsHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

		parameters.getTotalEffectsChin().withStyle(pathTest);
		parameters.getTotalEffectsSatterthwaite().withStyle(pathTest);
		parameters.getTotalEffectsHenseler().withStyle(loadingTest);
		parameters.getTotalEffectsBootstrap().withStyle(weightTest);
		
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects)
				.addItem(parameters.getTotalEffectsHenseler())
				.addItem(parameters.getTotalEffectsChin())
				.addItem(parameters.getTotalEffectsSatterthwaite())
				.addItem(parameters.getTotalEffectsCiBiasCorrected())
				.addItem(parameters.getTotalEffectsBootstrap());

		// Outer Loadings
		parameters.getOuterLoadingsBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getOuterLoadingsCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getOuterLoadingsChin().setTitle(ClassAnchor2.CHIN.getLabel());
		parameters.getOuterLoadingsSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getOuterLoadingsHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

		parameters.getOuterLoadingsChin().withStyle(pathTest);
		parameters.getOuterLoadingsSatterthwaite().withStyle(pathTest);
		parameters.getOuterLoadingsHenseler().withStyle(loadingTest);
		// Outer loadings follow the same filter mapping as path coefficients, with weightTest on
		// the Bootstrap-labelled table.
		parameters.getOuterLoadingsBootstrap().withStyle(weightTest);
		
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_outer_loadings)
				.addItem(parameters.getOuterLoadingsHenseler())
				.addItem(parameters.getOuterLoadingsChin())
				.addItem(parameters.getOuterLoadingsSatterthwaite())
				.addItem(parameters.getOuterLoadingsCiBiasCorrected())
				.addItem(parameters.getOuterLoadingsBootstrap());

		// Outer Weights
		parameters.getOuterWeightsBootstrap().setTitle(ClassAnchor2.BOOTSTRAPP.getLabel());
		parameters.getOuterWeightsCiBiasCorrected().setTitle(ClassAnchor2.CI_BIAS_COR.getLabel());
		parameters.getOuterWeightsChin().setTitle(ClassAnchor2.CHIN.getLabel());
		parameters.getOuterWeightsSatterthwaite().setTitle(ClassAnchor2.SATTERTHWAIT.getLabel());
		parameters.getOuterWeightsHenseler().setTitle(ClassAnchor2.HENSELER.getLabel());

		parameters.getOuterWeightsChin().withStyle(pathTest);
		parameters.getOuterWeightsSatterthwaite().withStyle(pathTest);
		parameters.getOuterWeightsHenseler().withStyle(loadingTest);
		parameters.getOuterWeightsBootstrap().withStyle(weightTest);
		
		// Outer weights form the last section that writeFinalResults adds; fillOutput then
		// continues with writeQualityCriteria.
		ReportSection
				.section(report, ReportType.FINAL, Translation.ReportCommons_outer_weights)
				.addItem(parameters.getOuterWeightsHenseler())
				.addItem(parameters.getOuterWeightsChin())
				.addItem(parameters.getOuterWeightsSatterthwaite())
				.addItem(parameters.getOuterWeightsCiBiasCorrected())
				.addItem(parameters.getOuterWeightsBootstrap());
	}
}
