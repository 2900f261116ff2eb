/*
 * Runs a bootstrap analysis for the process model. bootstrap first computes the original-sample
 * results once. It then allocates one per-statistic container shaped like those results and runs
 * one sample task per pre-drawn seed, and storeSampleResults writes each task's matrices into slot
 * i of every container. calculateBootstrapStatistics then turns the filled containers and the
 * original results into a BootstrapModel of paths, means, deviations and cell tables. The
 * containers, bootstrapData and the settings are instance fields set by bootstrap, so
 * createSampleTask and calculateBootstrapStatistics depend on a bootstrap call having run before
 * them.
 */
package com.solrirel.algorithm.bootstrapping;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.ReportBuilderTarget;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolder;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolderFactory;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrappingProcess.BootstrappingProcessSettings;
import com.solrirel.api.settings.process.DataMetric;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.core.MatrixOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;

import java.util.List;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public final class BootstrappingProcess extends AbstractAlgorithm {

	/**
	 * One container per statistic. Each is null until initResultContainers runs, filled per sample
	 * by storeSampleResults, and read by calculateBootstrapStatistics.
	 */
	protected BootstrapResult<Construct3, Construct3> innerWeights;
	protected BootstrapResult<ReportBuilderTarget, Construct3> controlVariableWeights;

	protected BootstrapResult<Construct3, Construct3> totalEffects;
	protected BootstrapResult<Construct3, Construct3> totalIndirectEffects;
	protected BootstrapResult<Path2<Construct3>, String> specificIndirectEffects;

	protected BootstrapResult<String, Link<Construct3, Construct3>> conditionalDirectEffects;
	protected BootstrapResult<String, Path2<Construct3>> conditionalIndirectEffects;

	protected BootstrapResult<Construct3, String> averageVarianceExtracted;
	protected BootstrapResult<Construct3, String> rSquare;
	protected BootstrapResult<Construct3, String> rSquareCorrected;
	protected BootstrapResult<Construct3, Construct3> fSquare;
	protected BootstrapResult<Construct3, String> intercepts;
	/**
	 * Result of the original, unresampled estimation. It gives the shape of every container,
	 * supplies the original estimates for the bootstrap tables, and is handed to the report
	 * builder.
	 */
	protected LicenseStateHolder bootstrapData;
	protected ProcessAnalysisData algorithmData;
	private ModelFileSettings settings;
	private BootstrappingProcessSettings bootstrappingSettings;
	/**
	 * Number of bootstrap samples, read from the settings after the original sample is computed;
	 * it sizes every container and the seed array.
	 */
	private int samples;

	public BootstrappingProcess() {
		super(AlgorithmType.PROCESS_BOOTSTRAPPING);
	}

	/**
	 * Passes the bootstrapData from the most recent bootstrap call to the report builder, so a
	 * report is only complete after bootstrap has run on this instance.
	 */
	protected AbstractReport<ProcessAnalysisData, BootstrapModel> createSampleTask(
			ProcessAnalysisData data, BootstrapModel info,
			ModelFileSettings settings) {
		return new BootstrappingReportBuilder(context, data, info, settings, bootstrapData);
	}

	public BootstrapModel bootstrap(ProcessAnalysisData algorithmData, ModelFileSettings settings) {

		assert algorithmData != null : "algorithmData!=null";
		assert settings != null : "settings!=null";

		this.algorithmData = algorithmData;
		this.settings = settings;
		this.bootstrappingSettings = settings.getProcessBootstrappingAlgorithmSettings();
		assert this.bootstrappingSettings != null;

		// Each stage checks shouldContinue, so a cancellation between stages skips the remaining
		// work.
		if (shouldContinue()) {
			calculateOriginalSample();
		}
		this.samples = this.bootstrappingSettings.getSamples();

		// All seeds are drawn up front, one per sample, so the seed of sample i does not depend on
		// the order in which tasks run, even with parallel processing.
		long[] seeds = algorithmData.getRandomSource(this.bootstrappingSettings.getSeedType()).nextLongs(samples);

		// Only the stages inside the try have an OutOfMemoryError turned into the OUT_OF_MEMORY
		// model error; the original sample and seed drawing above are not covered.
		try {

			if (shouldContinue()) {
				initResultContainers();
			}

			if (shouldContinue()) {
				// each sample is computed with its own seed and stored by its index
				runSamples(
						Translation.BootstrappingAlgorithm_running_samples,
						this.samples,
						this.bootstrappingSettings.isParallelProcessing(),
						i -> new BootstrapSampleTask(this.algorithmData, this.settings, seeds[i]),
						this::storeSampleResults);
			}

			// A cancelled run returns null rather than a partly filled model.
			if (!shouldContinue()) {
				return null;
			}

			return calculateBootstrapStatistics();

		} catch (final OutOfMemoryError e) {
			throw ModelError.OUT_OF_MEMORY.createException();
		}

	}

	/**
	 * Copies one sample's matrices into slot index of every container, so each container holds
	 * sample i at position i. It depends on initResultContainers having created all twelve
	 * containers first.
	 */
	private void storeSampleResults(int index, LicenseStateHolder sampleMin) {
		innerWeights.setSample(sampleMin.getInnerWeights(), index);
		controlVariableWeights.setSample(sampleMin.getControlVariableWeights(), index);
		totalIndirectEffects.setSample(sampleMin.getTotalIndirectEffects(), index);
		specificIndirectEffects.setSample(sampleMin.getSpecificIndirectEffects(), index);
		averageVarianceExtracted.setSample(sampleMin.getAverageVarianceExtractedRaw(), index);
		conditionalDirectEffects.setSample(sampleMin.getConditionalDirectEffects(), index);
		conditionalIndirectEffects.setSample(sampleMin.getConditionalIndirectEffects(), index);
		totalEffects.setSample(sampleMin.getTotalEffects(), index);
		rSquare.setSample(sampleMin.getRSquare(), index);
		rSquareCorrected.setSample(sampleMin.getRSquareCorrected(), index);
		fSquare.setSample(sampleMin.getFSquare(), index);
		intercepts.setSample(sampleMin.getIntercepts(), index);
	}

	/**
	 * Must run after calculateOriginalSample, because every container takes its keys from the
	 * matching bootstrapData matrix. All twelve containers are sized to samples.
	 */
	private void initResultContainers() {

		innerWeights = new BootstrapResult<>(bootstrapData.getInnerWeights(),
				samples);
		controlVariableWeights = new BootstrapResult<>(
				bootstrapData.getControlVariableWeights(), samples);
		totalEffects = new BootstrapResult<>(bootstrapData.getTotalEffects(),
				samples);
		totalIndirectEffects = new BootstrapResult<>(
				bootstrapData.getTotalIndirectEffects(), samples);
		specificIndirectEffects = new BootstrapResult<>(
				bootstrapData.getSpecificIndirectEffects(), samples);
		averageVarianceExtracted = new BootstrapResult<>(
				bootstrapData.getAverageVarianceExtractedRaw(), samples);

		conditionalDirectEffects = new BootstrapResult<>(
				bootstrapData.getConditionalDirectEffects(), samples);
		conditionalIndirectEffects = new BootstrapResult<>(
				bootstrapData.getConditionalIndirectEffects(), samples);
		// The R-square containers are built from the row and column keys of the original matrices
		// rather than from the matrices themselves.
		rSquare = new BootstrapResult<>(bootstrapData.getRSquare().getRowKeys(),
				bootstrapData.getRSquare().getColumnKeys(), samples);
		rSquareCorrected = new BootstrapResult<>(bootstrapData
				.getRSquareCorrected().getRowKeys(), bootstrapData
				.getRSquareCorrected().getColumnKeys(), samples);
		fSquare = new BootstrapResult<>(bootstrapData.getFSquare(),
				samples);
		intercepts = new BootstrapResult<>(bootstrapData.getIntercepts(), samples);

	}

	private void calculateOriginalSample() {
		// A one-unit progress step covers the whole original estimation. The factory gets a no-op
		// reporter, so its internal progress is not shown separately.
		final UniqueIdHolder step = startProgress(1,
				Translation.BootstrappingAlgorithm_calculating_original_sample);
		this.bootstrapData = new LicenseStateHolderFactory().create(this.algorithmData, this.settings,
				ProgressReporter.noOp());
		finishProgress(step);
	}

	/**
	 * Builds the model one statistic at a time, each in its own progress step. Pair-based
	 * statistics are restricted to a selected pair list, while specific indirect effects, AVE,
	 * R-square and intercepts use all cells of their containers.
	 */
	private BootstrapModel calculateBootstrapStatistics() {

		// similar selects the cells for total and total indirect effects. edges selects the cells
		// for inner weights and f-square. Both are taken from the links of the original sample.
		List similar = ListOps.similarPairs(bootstrapData.getLinks());
		List edges = ListOps.edgePairs(bootstrapData.getLinks());
		// the control variables act on the constructs (C -> M), as the report without bootstrapping shows them
		List weighted = ListOps.weightedPairs(algorithmData.getIndicatorModel()).stream()
				.map(link -> new Link<>(link.getLeft(), link.getRight(), true)).toList();

		// The model keeps the input data, alongside the statistics each step adds.
		BootstrapModel model = new BootstrapModel();
		model.setAlgorithmData(algorithmData);

		// One table builder is shared by every step, so all statistics use the same confidence
		// interval method, test type and significance level.
		BootstrapTables tables = new BootstrapTables(
				this.bootstrappingSettings.getConfidenceIntervalMethod(),
				this.bootstrappingSettings.getTestType(),
				this.bootstrappingSettings.getSignificanceLevel());

		runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights,
				() -> {
					model.setInnerPaths(MatrixOps.gatherByPairs(innerWeights, edges));
					model.setInnerMeans(tables.bootstrapRowsByLabel(innerWeights, bootstrapData.getInnerWeights(), edges));
					model.setInnerDeviations(tables.bootstrapCellsByLabel(innerWeights, bootstrapData.getInnerWeights(), edges));
					model.setInnerWeights(innerWeights);
					model.setInnerCells(tables.bootstrapCellsWithLabels(innerWeights, bootstrapData.getInnerWeights(), edges));
				});

		// When control variables are not considered, no control-variable fields are set on the
		// model.
		if (this.settings.getProcessAlgorithmSettings().isConsiderControlVariables()) {
			runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights,
					() -> {
						// Uses the weighted pair list, so only indicator-model pairs (turned into
						// links with the true flag) are gathered from the control-variable
						// container.
						model.setControlPaths(MatrixOps.gatherByPairs(controlVariableWeights, weighted));
						model.setControlMeans(tables.bootstrapRowsByLabel(controlVariableWeights, bootstrapData.getControlVariableWeights(), weighted));
						model.setControlDeviations(tables.bootstrapCellsByLabel(controlVariableWeights, bootstrapData.getControlVariableWeights(), weighted));
						model.setControlWeights(controlVariableWeights);
						model.setControlCells(tables.bootstrapCellsWithLabels(controlVariableWeights, bootstrapData.getControlVariableWeights(), weighted));
					});
		}

		runStep(Translation.ProcessBootstrapping_calculating_total_indirect_effects,
				() -> {
					model.setIndirectPaths(MatrixOps.gatherByPairs(totalIndirectEffects, similar));
					model.setIndirectMeans(tables.bootstrapRowsByLabel(totalIndirectEffects, bootstrapData.getTotalIndirectEffects(), similar));
					model.setIndirectDeviations(tables.bootstrapCellsByLabel(totalIndirectEffects, bootstrapData.getTotalIndirectEffects(), similar));
					model.setIndirectEffects(totalIndirectEffects);
					model.setIndirectCells(tables.bootstrapCellsWithLabels(totalIndirectEffects, bootstrapData.getTotalIndirectEffects(), similar));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_total_effect,
				() -> {
					model.setTotalPaths(MatrixOps.gatherByPairs(totalEffects, similar));
					model.setTotalMeans(tables.bootstrapRowsByLabel(totalEffects, bootstrapData.getTotalEffects(), similar));
					model.setTotalDeviations(tables.bootstrapCellsByLabel(totalEffects, bootstrapData.getTotalEffects(), similar));
					model.setTotalEffects(totalEffects);
					model.setTotalCells(tables.bootstrapCellsWithLabels(totalEffects, bootstrapData.getTotalEffects(), similar));
				});

		runStep(Translation.ProcessBootstrapping_calculating_specific_indirect_effects,
				() -> {
					// Specific indirect effects are keyed by path, so they are gathered by path
					// instead of by a pair list.
					model.setSpecificPaths(MatrixOps.gatherByPaths(specificIndirectEffects));
					model.setSpecificMeans(tables.bootstrapRows(specificIndirectEffects, bootstrapData.getSpecificIndirectEffects()));
					model.setSpecificDeviations(tables.bootstrapCells(specificIndirectEffects, bootstrapData.getSpecificIndirectEffects()));
					model.setSpecificEffects(specificIndirectEffects);
					model.setSpecificCells(tables.bootstrapWithFilter(specificIndirectEffects, bootstrapData.getSpecificIndirectEffects()));
				});

		// AVE tables are built only when the data metric is not STANDARDIZED; otherwise the
		// model's AVE fields stay unset.
		if (this.settings.getProcessAlgorithmSettings().getDataMetric() != DataMetric.STANDARDIZED) {
			runStep(Translation.BootstrappingAlgorithm_calculating_ave,
					() -> {
						model.setAveRaw(MatrixOps.wrapOps(averageVarianceExtracted));
						model.setAveFiltered(tables.bootstrapWithFilter(averageVarianceExtracted, bootstrapData.getAverageVarianceExtractedRaw()));
						model.setAveMeans(tables.bootstrapRows(averageVarianceExtracted, bootstrapData.getAverageVarianceExtractedRaw()));
						model.setAveCells(tables.bootstrapCells(averageVarianceExtracted, bootstrapData.getAverageVarianceExtractedRaw()));
						model.setAveEffects(averageVarianceExtracted);
					});
		}

		runStep(Translation.ProcessBootstrapping_calculating_conditional_direct_effects,
				() -> {
					// Conditional effects are keyed by text labels, so they use the text-table
					// variants and are gathered by key.
					model.setConditionalDirectPaths(MatrixOps.gatherByKey(conditionalDirectEffects));
					model.setConditionalDirectMeans(tables.bootstrapTextRows(conditionalDirectEffects, bootstrapData.getConditionalDirectEffects()));
					model.setConditionalDirectTextCells(tables.bootstrapTextCells(conditionalDirectEffects, bootstrapData.getConditionalDirectEffects()));
					model.setConditionalDirectEffects(conditionalDirectEffects);
					model.setConditionalDirectTextPairs(tables.bootstrapTextPairs(conditionalDirectEffects, bootstrapData.getConditionalDirectEffects()));
				});

		runStep(Translation.ProcessBootstrapping_calculating_conditional_indirect_effects,
				() -> {
					model.setConditionalIndirectPaths(MatrixOps.gatherByKey(conditionalIndirectEffects));
					model.setConditionalIndirectMeans(tables.bootstrapTextRows(conditionalIndirectEffects, bootstrapData.getConditionalIndirectEffects()));
					model.setConditionalIndirectTextCells(tables.bootstrapTextCells(conditionalIndirectEffects, bootstrapData.getConditionalIndirectEffects()));
					model.setConditionalIndirectEffects(conditionalIndirectEffects);
					model.setConditionalIndirectCells(tables.bootstrapTextPairs(conditionalIndirectEffects, bootstrapData.getConditionalIndirectEffects()));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_r_square,
				() -> {
					// R-square, corrected R-square and intercepts all follow the same pattern: a
					// wrapped raw container, a filtered table, row means and cell tables, each
					// compared against the matching original matrix.
					model.setRSquareRaw(MatrixOps.wrapOps(rSquare));
					model.setRSquareFiltered(tables.bootstrapWithFilter(rSquare, bootstrapData.getRSquare()));
					model.setRSquareMeans(tables.bootstrapRows(rSquare, bootstrapData.getRSquare()));
					model.setRSquareCells(tables.bootstrapCells(rSquare, bootstrapData.getRSquare()));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_r_square_corrected,
				() -> {
					model.setRSquareCorrectedRaw(MatrixOps.wrapOps(rSquareCorrected));
					model.setRSquareCorrectedFiltered(tables.bootstrapWithFilter(rSquareCorrected, bootstrapData.getRSquareCorrected()));
					model.setRSquareCorrectedMeans(tables.bootstrapRows(rSquareCorrected, bootstrapData.getRSquareCorrected()));
					model.setRSquareCorrectedCells(tables.bootstrapCells(rSquareCorrected, bootstrapData.getRSquareCorrected()));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights,
				() -> {
					model.setInterceptsRaw(MatrixOps.wrapOps(intercepts));
					model.setInterceptsFiltered(tables.bootstrapWithFilter(intercepts, bootstrapData.getIntercepts()));
					model.setInterceptsMeans(tables.bootstrapRows(intercepts, bootstrapData.getIntercepts()));
					model.setInterceptsCells(tables.bootstrapCells(intercepts, bootstrapData.getIntercepts()));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_f_square,
				() -> {
					// f-square uses the same edges list as the inner weights, so its rows line up
					// with the inner path table.
					model.setFSquarePaths(MatrixOps.gatherByPairs(fSquare, edges));
					model.setFSquareMeans(tables.bootstrapRowsByLabel(fSquare, bootstrapData.getFSquare(), edges));
					model.setFSquareDeviations(tables.bootstrapCellsByLabel(fSquare, bootstrapData.getFSquare(), edges));
					model.setFSquareCells(tables.bootstrapCellsWithLabels(fSquare, bootstrapData.getFSquare(), edges));
				});

		runStep(Translation.BootstrappingAlgorithm_calculating_model_decorations,
				() -> {
					// The decorations combine the original inner weights with the bootstrap
					// results. Histograms take the container's labels, test values use the numeric
					// code of the configured test type, and t statistics divide by the bootstrap
					// standard deviations.
					model.setHistograms(MatrixOps.withLabels(bootstrapData.getInnerWeights(), innerWeights.getLabels()));
					model.setFilteredInnerWeights(MatrixOps.computeTestValues(bootstrapData.getInnerWeights(), innerWeights, bootstrappingSettings.getTestType().getNumber()));
					model.setInnerTValues(MatrixOps.tStatistics(bootstrapData.getInnerWeights(), innerWeights.getStandardDeviations()));
					model.setInnerWeightsDecorated(bootstrapData.getInnerWeights());
				});

		return model;

	}

	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	// untyped entry point, delegates to the typed factory
	@Override
	protected AbstractReport createReport(DataModel data, IndicatorModel model,
			ModelFileSettings settings) {
		// Casts to the process types. A caller passing other data or model types gets a
		// ClassCastException.
		return createSampleTask((ProcessAnalysisData) data,
				(BootstrapModel) model, settings);
	}

	@Override
	public IndicatorModel estimate(DataModel data,
			ModelFileSettings settings) {
		// Generic entry point. It casts the data to ProcessAnalysisData and returns the result of
		// bootstrap, which is null when the run was cancelled.
		return bootstrap((ProcessAnalysisData) data, settings);
	}
}
