/*
 * Runs a bootstrap around a construct-model estimator. run() first estimates the model once on the
 * full data. It then re-estimates the model once per seed and stores each sample's matrices in
 * BootstrapResult tables, and buildStatistics() turns those tables into originals, means, spreads,
 * intervals and test values inside one BootstrapStatistics. Under complete bootstrapping, two
 * transformed copies of the data are also built and re-estimated with the same seeds to collect
 * observed and implied SRMR and ULS values. All run state lives in instance fields, and the shared
 * settings object is switched between stages, so the call order inside run() is fixed.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.core.MatrixOps;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.ModelFitAlgorithm;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.ProgressReporter;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.pls.StandardizationMode;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One instance holds the state of one run in its fields. A second call to run() overwrites every
 * field it sets and recreates the result tables.
 */
public final class BootstrappingAlgorithm extends AbstractAlgorithm {

	/**
	 * Selects ModelFitAlgorithm instead of PlsAlgorithm for the original sample and BOOTSTRAPPINGC
	 * instead of BOOTSTRAPPING for the base class. The same flag is handed to every sample task
	 * and to the report.
	 */
	private boolean fastMode;

	/**
	 * The algorithm type has to be chosen inside the super call because it must be the first
	 * statement. The flag is stored afterwards for the later stages.
	 */
	public BootstrappingAlgorithm(boolean fastMode) {
		super(fastMode ? AlgorithmType.BOOTSTRAPPINGC : AlgorithmType.BOOTSTRAPPING);
		this.fastMode = fastMode;
	}

	protected AbstractReport<WeightingModelReport, BootstrapStatistics> createReport(WeightingModelReport data,
			BootstrapStatistics results, ModelFileSettings settings) {
		// The last argument tells the report whether the saturated fit passes ran. It is false
		// when the complexity is not complete, and also when building the transformed data threw
		// anything other than OutOfMemoryError.
		return new BootstrapReport(context, data, results, settings, bootstrapAlgorithm, fastMode,
				saturatedModel != null);
	}

	/**
	 * Holds the two transformed data sets that the fit passes re-estimate. As a non-static inner
	 * class, each instance also keeps a reference to the enclosing algorithm.
	 */
	@AllArgsConstructor
	@Getter
	private class SaturatedModelFit {
		private WeightingModelReport observedFit;
		private WeightingModelReport impliedFit;
	}

	/**
	 * Builds the data for the saturated model fit runs of the bootstrapping algorithm.
	 *
	 * @return The {@code SaturatedModelFit} object containing the data for the observed and implied model fit, or {@code null}
	 *         if the bootstrapping complexity is not {@link BootstrappingMethod#COMPLETE_BOOTSTRAPPING} or if an error occurs during the calculation.
	 */
	private SaturatedModelFit buildSaturatedModelFit() {
		// Returning null here also makes run() skip both fit passes, buildStatistics() skip the
		// SRMR and ULS steps, and createReport() pass false.
		if (bootstrappingComplexity != BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
			return null;
		}
		// Running out of memory fails the run as in run(). Any other Throwable turns into null, and
		// the run then continues without the fit passes instead of failing.
		try {
			// weigth is sqrtMatrix of the inverted correlation or covariance matrix, and seeded is
			// the data in the matching scale. Both transformed sets are seeded times (weigth times
			// sqrtMatrix of a target covariance). For one column with variance 4 and target 9,
			// taking sqrtMatrix as a square root, the factor is 0.5 × 3 = 1.5, so a value of 2
			// becomes 3.
			Matrix weigth;
			Matrix seeded;
			// The standardized branch pairs a standardized table with the correlation matrix, and
			// the other branch pairs the raw table with the covariance matrix, so data and weight
			// share one scale.
			if (settings.getPlsAlgorithmSettings().getStandardizationOption().isStandardized()) {
				weigth = MatrixOps.sqrtMatrix(algorithmData.getPrimaryTable().correlationMatrix(context).inverse());
				seeded = algorithmData.getPrimaryTable().standardized(true, true, false, context);
			} else {
				weigth = MatrixOps.sqrtMatrix(algorithmData.getPrimaryTable().covarianceMatrix(context).inverse());
				seeded = algorithmData.getPrimaryTable();
			}
			// Create observed fit model using the transformed data
			Matrix forObserved = seeded
					.multiply(weigth.multiply(MatrixOps.sqrtMatrix(bootstrapAlgorithm.getObservedCovariance())));
			// The transformed table replaces the primary table in a new report, while the string
			// table is carried over unchanged.
			var observedFit = this.algorithmData.withTables(forObserved, algorithmData.getStringTable());
			// Create implied fit model using the same transformed data
			Matrix forImplied = seeded
					.multiply(weigth.multiply(MatrixOps.sqrtMatrix(bootstrapAlgorithm.getImpliedCovariance())));
			// Uses the same seeded and weigth as the observed set. Only the right-hand target
			// covariance differs, so the two sets differ only by that factor.
			var impliedFit = this.algorithmData.withTables(forImplied, algorithmData.getStringTable());
			return new SaturatedModelFit(observedFit, impliedFit);
		} catch (OutOfMemoryError e) {
			throw ModelError.OUT_OF_MEMORY.createException();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Order matters: bootstrapAlgorithm must exist before buildSaturatedModelFit() and
	 * initializeResultTables(), because both read it. Returns null when shouldContinue() is false
	 * after any sample stage. An OutOfMemoryError during those stages is rethrown as
	 * ModelError.OUT_OF_MEMORY.
	 */
	public BootstrapStatistics run(WeightingModelReport algorithmData, ModelFileSettings settings) {
		// Assertions run only when enabled. Without them, a null settings fails at the first
		// getter call below.
		assert algorithmData != null : "algorithmData!=null";
		assert settings != null : "settings!=null";

		this.algorithmData = algorithmData;
		this.settings = settings;
		bootstrapSettings = this.settings.getBootstrappingAlgorithmSettings();
		assert bootstrapSettings != null;
		// The chosen complexity is kept here before the settings value is overwritten for the
		// original sample. It is used to restore that value and to steer every later stage.
		bootstrappingComplexity = bootstrapSettings.getBootstrappingComplexity();

		// First run original sample
		settings.getPlsAlgorithmSettings().setEstimateFit(true);
		// The original sample is forced to complete bootstrapping so that every matrix, including
		// fit and quality criteria, exists. initializeResultTables() copies those matrices as
		// templates, and the user's amount is put back right after for the sample tasks.
		settings.getPlsAlgorithmSettings().setBootstrappingAmount(BootstrappingMethod.COMPLETE_BOOTSTRAPPING);
		runOriginalSample();
		assert bootstrapAlgorithm.isBaseComplete();
		settings.getPlsAlgorithmSettings().setBootstrappingAmount(bootstrappingComplexity);

		samples = bootstrapSettings.getSamples();
		// One seed is drawn per sample from the configured random source. seeds[i] is reused for
		// index i in all three passes, so sample i of each pass starts from the same seed.
		long[] seeds = algorithmData.getRandomSource(bootstrapSettings.getSeedType()).nextLongs(samples);
		// Names the input as a local that the task lambda below captures. It refers to the same
		// report as algorithmData.
		WeightingModelReport transposed = algorithmData;

		// Build saturated model fit data
		this.saturatedModel = buildSaturatedModelFit();

		// Now the bootstrapping
		settings.getPlsAlgorithmSettings().setEstimateFit(false);
		// Wrap in try-catch to handle out of memory throws
		try {
			// Initialize the results tables
			if (shouldContinue()) {
				// The tables take their shape from the original-sample matrices. They must exist
				// before any record callback writes into them.
				initializeResultTables();
			}
			// Run samples
			if (shouldContinue()) {
				// Effects pass: runs with fit estimation switched off. Task i re-estimates the
				// original data with seeds[i], and recordEffects stores its result in slot i.
				runSamples(Translation.BootstrappingAlgorithm_running_samples, samples,
						bootstrapSettings.isParallelProcessing(),
						i -> new LicenseCheckTask(fastMode, transposed, settings, seeds[i]), this::recordEffects);
			}
			if (shouldContinue() && saturatedModel != null) {
				// Fit estimation is switched back on before the fit passes. The same settings
				// object is handed to every task, so this call must come before runSamples.
				settings.getPlsAlgorithmSettings().setEstimateFit(true);
				runSamples(Translation.BootstrappingAlgorithm_running_saturated_model_fit, samples,
					bootstrapSettings.isParallelProcessing(),
					i -> new LicenseCheckTask(fastMode, saturatedModel.getObservedFit(), settings, seeds[i]),
					this::recordObservedCorrelations);
			}
			if (shouldContinue() && saturatedModel != null) {
				// Second fit pass on the implied data with the same seeds. estimateFit is still
				// true from the previous block.
				runSamples(Translation.BootstrappingAlgorithm_running_estimated_model_fit, samples,
					bootstrapSettings.isParallelProcessing(),
					i -> new LicenseCheckTask(fastMode, saturatedModel.getImpliedFit(), settings, seeds[i]),
					this::recordImpliedCorrelations);
			}
			// A stop requested during any stage ends the run with null instead of statistics.
			if (!shouldContinue()) {
				return null;
			}
			return buildStatistics();
		} catch (OutOfMemoryError e) {
			throw ModelError.OUT_OF_MEMORY.createException();
		}	
	}


	/**
	 * Initialize result tables for a given number of samples.
	 */
	private void initializeResultTables() {
		// Each table is created from the matching original-sample matrix with room for samples
		// entries. The branches below must match those in recordEffects(), because a table written
		// there but not created here is still null.
		bootstrapOuterWeights = new BootstrapResult<>(bootstrapAlgorithm.getOuterWeights(), samples);
		innerWeights = new BootstrapResult<>(bootstrapAlgorithm.getInnerWeights(), samples);
		totalEffects = new BootstrapResult<>(bootstrapAlgorithm.getTotalEffects(), samples);
		indirectEffects = new BootstrapResult<>(bootstrapAlgorithm.getIndirectEffects(), samples);
		specificIndirectEffects = new BootstrapResult<>(bootstrapAlgorithm.getSpecificIndirectEffects(), samples);

		// The standardized test decides whether the loadings come from the standardized getter.
		// intercepts and averageVarianceExtractedRaw are created only when this test is false.
		if (settings.getPlsAlgorithmSettings().getStandardizationOption().isStandardized()) {
			outerLoadings = new BootstrapResult<>(bootstrapAlgorithm.getStandardizedOuterLoadings(), samples);
		} else {
			outerLoadings = new BootstrapResult<>(bootstrapAlgorithm.getOuterLoadings(), samples);
			averageVarianceExtractedRaw = new BootstrapResult<>(bootstrapAlgorithm.getAverageVarianceExtractedRaw(), samples);
			intercepts = new BootstrapResult<>(bootstrapAlgorithm.getIntercepts(), samples);
		}
		conditionalDirectEffects = new BootstrapResult<>(bootstrapAlgorithm.getConditionalDirectEffects(), samples);
		conditionalIndirectEffects = new BootstrapResult<>(bootstrapAlgorithm.getConditionalIndirectEffects(), samples);

		// The quality criteria are created only under complete bootstrapping. This also holds for
		// the SRMR and ULS tables that the fit passes fill.
		if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
			averageVarianceExtracted = new BootstrapResult<>(bootstrapAlgorithm.getAverageVariance(), samples);
			rSquare = new BootstrapResult<>(bootstrapAlgorithm.getRSquare(), samples);
			rSquareAdjusted = new BootstrapResult<>(bootstrapAlgorithm.getRSquareAdjusted(), samples);
			fSquare = new BootstrapResult<>(bootstrapAlgorithm.getFSquare(), samples);
			compositeReliabilityRhoA = new BootstrapResult<>(bootstrapAlgorithm.getCompositeReliabilityRhoA(), samples);
			compositeReliabilityRhoC = new BootstrapResult<>(bootstrapAlgorithm.getCompositeReliabilityRhoC(), samples);
			cronbachsAlpha = new BootstrapResult<>(bootstrapAlgorithm.getCronbachsAlpha(), samples);
			htmtCriterion = new BootstrapResult<>(bootstrapAlgorithm.getHtmtCriterion(), samples);
			htmtCriterionPairs = new BootstrapResult<>(bootstrapAlgorithm.getHtmtCriterionPairs(), samples);
			// The fit passes run only when saturatedModel is non-null, which requires complete
			// bootstrapping. So the two correlation recorders always find these tables created.
			srmrObservedCorrelations = new BootstrapResult<>(bootstrapAlgorithm.getSrmrObservedCorrelations(), samples);
			srmrImpliedCorrelations = new BootstrapResult<>(bootstrapAlgorithm.getSrmrImpliedCorrelations(), samples);
			ulsObservedCorrelations = new BootstrapResult<>(bootstrapAlgorithm.getUlsObservedCorrelations(), samples);
			ulsImpliedCorrelations = new BootstrapResult<>(bootstrapAlgorithm.getUlsImpliedCorrelations(), samples);
			ulsSecondObserved = new BootstrapResult<>(bootstrapAlgorithm.getUlsSecondObserved(), samples);
			ulsSecondImplied = new BootstrapResult<>(bootstrapAlgorithm.getUlsSecondImplied(), samples);
		}
	}

	/**
	 * Record the implied correlations of the bootstrapping iteration.
	 *
	 * @param sample       Sample number.
	 * @param result The PLS results of the bootstrapping iteration.
	 */
	private void recordImpliedCorrelations(int sample, ConstructResult result) {
		// Called only by the implied-data pass. It writes each table's slot sample, taken from the
		// task index.
		srmrImpliedCorrelations.setSample(result.getSrmrImpliedCorrelations(), sample);
		ulsImpliedCorrelations.setSample(result.getUlsImpliedCorrelations(), sample);
		ulsSecondImplied.setSample(result.getUlsSecondImplied(), sample);
	}

	/**
	 * Record the observed correlations of the bootstrapping iteration.
	 *
	 * @param sample       Sample number.
	 * @param result The PLS results of the bootstrapping iteration.
	 */
	private void recordObservedCorrelations(int sample, ConstructResult result) {
		// Called only by the observed-data pass. It fills the same slot index that the effects
		// pass used for that seed.
		srmrObservedCorrelations.setSample(result.getSrmrObservedCorrelations(), sample);
		ulsObservedCorrelations.setSample(result.getUlsObservedCorrelations(), sample);
		ulsSecondObserved.setSample(result.getUlsSecondObserved(), sample);
	}

	/**
	 * Record the estimated effects of the bootstrapping iteration.
	 *
	 * @param sample       Sample number.
	 * @param result The PLS results of the bootstrapping iteration.
	 */
	private void recordEffects(int sample, ConstructResult result) {
		// The tables written here are created in every mode.
		bootstrapOuterWeights.setSample(result.getOuterWeights(), sample);
		innerWeights.setSample(result.getInnerWeights(), sample);
		indirectEffects.setSample(result.getIndirectEffects(), sample);
		specificIndirectEffects.setSample(result.getSpecificIndirectEffects(), sample);
		totalEffects.setSample(result.getTotalEffects(), sample);
		conditionalDirectEffects.setSample(result.getConditionalDirectEffects(), sample);
		conditionalIndirectEffects.setSample(result.getConditionalIndirectEffects(), sample);

		// Same test as in initializeResultTables(). Standardization is not changed during run(),
		// so the written tables always exist.
		if (settings.getPlsAlgorithmSettings().getStandardizationOption().isStandardized()) {
			outerLoadings.setSample(result.getStandardizedOuterLoadings(), sample);
		} else {
			outerLoadings.setSample(result.getOuterLoadings(), sample);
			averageVarianceExtractedRaw.setSample(result.getAverageVarianceExtractedRaw(), sample);
			intercepts.setSample(result.getIntercepts(), sample);
		}
		// Quality criteria are sampled only when their tables were created, which is under
		// complete bootstrapping.
		if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
			averageVarianceExtracted.setSample(result.getAverageVariance(), sample);
			rSquare.setSample(result.getRSquare(), sample);
			rSquareAdjusted.setSample(result.getRSquareAdjusted(), sample);
			fSquare.setSample(result.getFSquare(), sample);
			compositeReliabilityRhoA.setSample(result.getCompositeReliabilityRhoA(), sample);
			compositeReliabilityRhoC.setSample(result.getCompositeReliabilityRhoC(), sample);
			cronbachsAlpha.setSample(result.getCronbachsAlpha(), sample);
			htmtCriterion.setSample(result.getHtmtCriterion(), sample);
			htmtCriterionPairs.setSample(result.getHtmtCriterionPairs(), sample);
		}
	}

	/**
	 * Run PLS algorithm with the original data.
	 */
	private void runOriginalSample() {
		// Shows one progress unit for the whole estimate. The inner estimator gets a no-op
		// reporter, and its result is cast to ConstructResult, which throws ClassCastException for
		// any other type.
		var task = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
		this.bootstrapAlgorithm = (ConstructResult) (fastMode ? new ModelFitAlgorithm() : new PlsAlgorithm()).createStageEstimator(algorithmData, settings, ProgressReporter.noOp());
		finishProgress(task);
	}

	/**
	 * Analyze all recorded effects after the bootstrapping run
	 *
	 * @return {@link BootstrapStatistics} the results container
	 */
	private BootstrapStatistics buildStatistics() {

		// The pair lists are computed once and shared by the steps. links serves indirect and
		// total effects, indirectLinks serves inner weights and f square, and loadings serves
		// outer weights and loadings.
		var links = ListOps.similarPairs(bootstrapAlgorithm.getConstructTable());
		var indirectLinks = ListOps.edgePairs(bootstrapAlgorithm.getConstructTable());
		var loadings = ListOps.weightedPairs(bootstrapAlgorithm.getConstructIndicatorMap());

		// Create all results objects
		BootstrapStatistics statistics = new BootstrapStatistics();
		// Set original algorithm data
		statistics.setAlgorithmData(algorithmData);
		// Create objects for statistical calculation
		var bootstrapTables = new BootstrapTables(bootstrapSettings.getConfidenceIntervalMethod(), bootstrapSettings.getTestType(),
				bootstrapSettings.getSignificanceLevel());
		/** Inner Weights */
		runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights, () -> {
			// Each step fills the original, mean, standard deviation, raw samples and confidence
			// intervals of one result from its table and the original-sample matrix.
			statistics.setInnerWeightsOriginal(MatrixOps.gatherByPairs(this.innerWeights, indirectLinks));
			statistics.setInnerWeightsMean(bootstrapTables.bootstrapRowsByLabel(this.innerWeights, bootstrapAlgorithm.getInnerWeights(), indirectLinks));
			statistics.setInnerWeightsStdDev(bootstrapTables.bootstrapCellsByLabel(this.innerWeights, bootstrapAlgorithm.getInnerWeights(), indirectLinks));
			statistics.setInnerWeightsSamples(this.innerWeights);
			statistics.setInnerWeightsConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.innerWeights, bootstrapAlgorithm.getInnerWeights(),
					indirectLinks));
		});

		/** Indirect Effects */
		runStep(Translation.BootstrappingAlgorithm_calculating_indirect_effects, () -> {
			statistics.setIndirectEffectsOriginal(MatrixOps.gatherByPairs(this.indirectEffects, links));
			statistics.setIndirectEffectsMean(bootstrapTables.bootstrapRowsByLabel(this.indirectEffects, bootstrapAlgorithm.getIndirectEffects(), links));
			statistics.setIndirectEffectsStdDev(bootstrapTables.bootstrapCellsByLabel(this.indirectEffects, bootstrapAlgorithm.getIndirectEffects(), links));
			statistics.setIndirectEffectsSamples(this.indirectEffects);
			statistics.setIndirectEffectsConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.indirectEffects, bootstrapAlgorithm.getIndirectEffects(), links));
		});
		/** Specific Indirect Effects */
		runStep(Translation.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
			// Specific indirect effects are keyed by paths, so these variants take no pair list.
			statistics.setSpecificIndirectEffectsOriginal(MatrixOps.gatherByPaths(this.specificIndirectEffects));
			statistics.setSpecificIndirectEffectsMean(bootstrapTables.bootstrapRows(this.specificIndirectEffects, bootstrapAlgorithm.getSpecificIndirectEffects()));
			statistics.setSpecificIndirectEffectsStdDev(bootstrapTables.bootstrapCells(this.specificIndirectEffects, bootstrapAlgorithm.getSpecificIndirectEffects()));
			statistics.setSpecificIndirectEffectsSamples(this.specificIndirectEffects);
			statistics.setSpecificIndirectEffectsConfidenceIntervals(bootstrapTables.bootstrapWithFilter(this.specificIndirectEffects,
					bootstrapAlgorithm.getSpecificIndirectEffects()));
		});

		/** Total Effects */
		runStep(Translation.BootstrappingAlgorithm_calculating_total_effect, () -> {
			statistics.setTotalEffectsOriginal(MatrixOps.gatherByPairs(this.totalEffects, links));
			statistics.setTotalEffectsMean(bootstrapTables.bootstrapRowsByLabel(this.totalEffects, bootstrapAlgorithm.getTotalEffects(), links));
			statistics.setTotalEffectsStdDev(bootstrapTables.bootstrapCellsByLabel(this.totalEffects, bootstrapAlgorithm.getTotalEffects(), links));
			statistics.setTotalEffectsSamples(this.totalEffects);
			statistics.setTotalEffectsConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.totalEffects, bootstrapAlgorithm.getTotalEffects(), links));
		});

		/** Conditional Direct Effects */
		runStep(Translation.ProcessBootstrapping_calculating_conditional_direct_effects, () -> {
			// The conditional effects have text row keys and use the text-keyed variants.
			statistics.setConditionalDirectEffectsOriginal(MatrixOps.gatherByKey(this.conditionalDirectEffects));
			statistics.setConditionalDirectEffectsMean(bootstrapTables.bootstrapTextRows(this.conditionalDirectEffects, bootstrapAlgorithm.getConditionalDirectEffects()));
			statistics.setConditionalDirectEffectsStdDev(bootstrapTables.bootstrapTextCells(this.conditionalDirectEffects, bootstrapAlgorithm.getConditionalDirectEffects()));
			statistics.setConditionalDirectEffectsSamples(this.conditionalDirectEffects);
			statistics.setConditionalDirectEffectsConfidenceIntervals(bootstrapTables.bootstrapTextPairs(this.conditionalDirectEffects, bootstrapAlgorithm.getConditionalDirectEffects()));
		});

		/** Conditional Indirect Effects */
		runStep(Translation.ProcessBootstrapping_calculating_conditional_indirect_effects, () -> {
			statistics.setConditionalIndirectEffectsOriginal(MatrixOps.gatherByKey(this.conditionalIndirectEffects));
			statistics.setConditionalIndirectEffectsMean(bootstrapTables.bootstrapTextRows(this.conditionalIndirectEffects, bootstrapAlgorithm.getConditionalIndirectEffects()));
			statistics.setConditionalIndirectEffectsStdDev(bootstrapTables.bootstrapTextCells(this.conditionalIndirectEffects, bootstrapAlgorithm.getConditionalIndirectEffects()));
			statistics.setConditionalIndirectEffectsSamples(this.conditionalIndirectEffects);
			statistics.setConditionalIndirectEffectsConfidenceIntervals(bootstrapTables.bootstrapTextPairs(this.conditionalIndirectEffects,
					bootstrapAlgorithm.getConditionalIndirectEffects()));
		});
		/** Outer weights */
		runStep(Translation.BootstrappingAlgorithm_calculating_outer_weights, () -> {
			statistics.setOuterWeightsOriginal(MatrixOps.gatherByPairs(this.bootstrapOuterWeights, loadings));
			statistics.setOuterWeightsMean(bootstrapTables.bootstrapRowsByLabel(this.bootstrapOuterWeights, bootstrapAlgorithm.getOuterWeights(), loadings));
			statistics.setOuterWeightsStdDev(bootstrapTables.bootstrapCellsByLabel(this.bootstrapOuterWeights, bootstrapAlgorithm.getOuterWeights(), loadings));
			statistics.setOuterWeightsSamples(this.bootstrapOuterWeights);
			statistics.setOuterWeightsConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.bootstrapOuterWeights, bootstrapAlgorithm.getOuterWeights(),
					loadings));
		});

		// Chosen once and declared final so the lambdas below can capture it. It uses the same
		// test as initializeResultTables(), so it matches the matrices stored in outerLoadings.
		final Matrix loadings2;
		if (settings.getPlsAlgorithmSettings().getStandardizationOption().isStandardized()) {
			loadings2 = bootstrapAlgorithm.getStandardizedOuterLoadings();
		} else {
			loadings2 = bootstrapAlgorithm.getOuterLoadings();
		}

		runStep(Translation.BootstrappingAlgorithm_calculating_outer_loadings, () -> {
			// This step reports its own one-unit progress task inside runStep.
			var task = startProgress(1, Translation.BootstrappingAlgorithm_calculating_outer_loadings);
			/** Outer loadings */
			statistics.setOuterLoadingsOriginal(MatrixOps.gatherByPairs(this.outerLoadings, loadings));
			statistics.setOuterLoadingsMean(bootstrapTables.bootstrapRowsByLabel(this.outerLoadings, loadings2, loadings));
			statistics.setOuterLoadingsStdDev(bootstrapTables.bootstrapCellsByLabel(this.outerLoadings, loadings2, loadings));
			statistics.setOuterLoadingsSamples(this.outerLoadings);
			statistics.setOuterLoadingsConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.outerLoadings, loadings2, loadings));
			finishProgress(task);
		});
		// The raw AVE step runs only for StandardizationMode.UNSTANDARDIZED, and needs
		// averageVarianceExtractedRaw to have been created.
		if (settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED) {
			/** Average variance extracted [AVE]: */
			runStep(Translation.BootstrappingAlgorithm_calculating_ave, () -> {
				statistics.setAverageVarianceExtractedRawOriginal(MatrixOps.wrapOps(this.averageVarianceExtractedRaw));
				statistics.setAverageVarianceExtractedRawMean(bootstrapTables.bootstrapWithFilter(this.averageVarianceExtractedRaw, bootstrapAlgorithm.getAverageVarianceExtractedRaw()));
				statistics.setAverageVarianceExtractedRawStdDev(bootstrapTables.bootstrapRows(this.averageVarianceExtractedRaw, bootstrapAlgorithm.getAverageVarianceExtractedRaw()));
				statistics.setAverageVarianceExtractedRawConfidenceIntervals(bootstrapTables.bootstrapCells(this.averageVarianceExtractedRaw, bootstrapAlgorithm.getAverageVarianceExtractedRaw()));
				statistics.setAverageVarianceExtractedRawSamples(this.averageVarianceExtractedRaw);
			});
			// Intercepts are sampled with the unstandardized data only (see initializeResultTables).
			runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights, () -> {
				// No samples setter is called for intercepts. Only the original, mean, spread and
				// intervals are stored.
				statistics.setInterceptsOriginal(MatrixOps.wrapOps(this.intercepts));
				statistics.setInterceptsMean(bootstrapTables.bootstrapWithFilter(this.intercepts, bootstrapAlgorithm.getIntercepts()));
				statistics.setInterceptsStdDev(bootstrapTables.bootstrapRows(this.intercepts, bootstrapAlgorithm.getIntercepts()));
				statistics.setInterceptsConfidenceIntervals(bootstrapTables.bootstrapCells(this.intercepts, bootstrapAlgorithm.getIntercepts()));
			});
		}
		// These steps read tables that exist only under complete bootstrapping.
		if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
			/** Average variance extracted [AVE]: */
			runStep(Translation.BootstrappingAlgorithm_calculating_ave, () -> {
				statistics.setAverageVarianceExtractedOriginal(MatrixOps.wrapOps(this.averageVarianceExtracted));
				statistics.setAverageVarianceExtractedMean(bootstrapTables.bootstrapWithFilter(this.averageVarianceExtracted, bootstrapAlgorithm.getAverageVariance()));
				statistics.setAverageVarianceExtractedStdDev(bootstrapTables.bootstrapRows(this.averageVarianceExtracted, bootstrapAlgorithm.getAverageVariance()));
				statistics.setAverageVarianceExtractedConfidenceIntervals(bootstrapTables.bootstrapCells(this.averageVarianceExtracted, bootstrapAlgorithm.getAverageVariance()));
				statistics.setAverageVarianceExtractedSamples(this.averageVarianceExtracted);
			});
			/** Construct reliability indices */
			// Compute rho_a
			runStep(Translation.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
				statistics.setCompositeReliabilityRhoAOriginal(MatrixOps.wrapOps(this.compositeReliabilityRhoA));
				statistics.setCompositeReliabilityRhoAMean(bootstrapTables.bootstrapWithFilter(this.compositeReliabilityRhoA, bootstrapAlgorithm.getCompositeReliabilityRhoA()));
				statistics.setCompositeReliabilityRhoAStdDev(bootstrapTables.bootstrapRows(this.compositeReliabilityRhoA, bootstrapAlgorithm.getCompositeReliabilityRhoA()));
				statistics.setCompositeReliabilityRhoAConfidenceIntervals(bootstrapTables.bootstrapCells(this.compositeReliabilityRhoA, bootstrapAlgorithm.getCompositeReliabilityRhoA()));
				statistics.setCompositeReliabilityRhoASamples(this.compositeReliabilityRhoA);
			});
			// Compute rho_c
			runStep(Translation.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
				statistics.setCompositeReliabilityRhoCOriginal(MatrixOps.wrapOps(this.compositeReliabilityRhoC));
				statistics.setCompositeReliabilityRhoCMean(bootstrapTables.bootstrapWithFilter(this.compositeReliabilityRhoC, bootstrapAlgorithm.getCompositeReliabilityRhoC()));
				statistics.setCompositeReliabilityRhoCStdDev(bootstrapTables.bootstrapRows(this.compositeReliabilityRhoC, bootstrapAlgorithm.getCompositeReliabilityRhoC()));
				statistics.setCompositeReliabilityRhoCConfidenceIntervals(bootstrapTables.bootstrapCells(this.compositeReliabilityRhoC, bootstrapAlgorithm.getCompositeReliabilityRhoC()));
				statistics.setCompositeReliabilityRhoCSamples(this.compositeReliabilityRhoC);
			});

			/** Cronbachs Alpha */
			runStep(Translation.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
				statistics.setCronbachsAlphaOriginal(MatrixOps.wrapOps(this.cronbachsAlpha));
				statistics.setCronbachsAlphaMean(bootstrapTables.bootstrapWithFilter(this.cronbachsAlpha, bootstrapAlgorithm.getCronbachsAlpha()));
				statistics.setCronbachsAlphaStdDev(bootstrapTables.bootstrapRows(this.cronbachsAlpha, bootstrapAlgorithm.getCronbachsAlpha()));
				statistics.setCronbachsAlphaConfidenceIntervals(bootstrapTables.bootstrapCells(this.cronbachsAlpha, bootstrapAlgorithm.getCronbachsAlpha()));
				statistics.setCronbachsAlphaSamples(this.cronbachsAlpha);
			});

			/** R square */
			runStep(Translation.BootstrappingAlgorithm_calculating_r_square, () -> {
				statistics.setRSquareOriginal(MatrixOps.wrapOps(this.rSquare));
				statistics.setRSquareMean(bootstrapTables.bootstrapWithFilter(this.rSquare, bootstrapAlgorithm.getRSquare()));
				statistics.setRSquareStdDev(bootstrapTables.bootstrapRows(this.rSquare, bootstrapAlgorithm.getRSquare()));
				statistics.setRSquareConfidenceIntervals(bootstrapTables.bootstrapCells(this.rSquare, bootstrapAlgorithm.getRSquare()));
				statistics.setRSquareSamples(this.rSquare);
			});

			/** R square corrected */
			runStep(Translation.BootstrappingAlgorithm_calculating_r_square_corrected, () -> {
				statistics.setRSquareAdjustedOriginal(MatrixOps.wrapOps(this.rSquareAdjusted));
				statistics.setRSquareAdjustedMean(bootstrapTables.bootstrapWithFilter(this.rSquareAdjusted, bootstrapAlgorithm.getRSquareAdjusted()));
				statistics.setRSquareAdjustedStdDev(bootstrapTables.bootstrapRows(this.rSquareAdjusted, bootstrapAlgorithm.getRSquareAdjusted()));
				statistics.setRSquareAdjustedConfidenceIntervals(bootstrapTables.bootstrapCells(this.rSquareAdjusted, bootstrapAlgorithm.getRSquareAdjusted()));
				statistics.setRSquareAdjustedSamples(this.rSquareAdjusted);
			});

			/** Effect size f square */
			runStep(Translation.BootstrappingAlgorithm_calculating_f_square, () -> {
				statistics.setFSquareOriginal(MatrixOps.gatherByPairs(this.fSquare, indirectLinks));
				statistics.setFSquareMean(bootstrapTables.bootstrapRowsByLabel(this.fSquare, bootstrapAlgorithm.getFSquare(), indirectLinks));
				statistics.setFSquareStdDev(bootstrapTables.bootstrapCellsByLabel(this.fSquare, bootstrapAlgorithm.getFSquare(), indirectLinks));
				statistics.setFSquareConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.fSquare, bootstrapAlgorithm.getFSquare(), indirectLinks));
				statistics.setFSquareSamples(this.fSquare);
			});
			/** HTMT ratio */
			runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
				// With no correlation pairs, the four HTMT results are set to null rather than
				// computed.
				List<Link<Construct3, Construct3>> pairs = CorrelationModel.buildCorrelationPairs(bootstrapAlgorithm.getConstructTable(), bootstrapAlgorithm.getConstructIndicatorMap());
				if (!pairs.isEmpty()) {
					statistics.setHtmtCriterionOriginal(MatrixOps.gatherByPairs(this.htmtCriterion, pairs));
					statistics.setHtmtCriterionMean(bootstrapTables.bootstrapRowsByLabel(this.htmtCriterion, bootstrapAlgorithm.getHtmtCriterion(), pairs));
					statistics.setHtmtCriterionStdDev(bootstrapTables.bootstrapCellsByLabel(this.htmtCriterion, bootstrapAlgorithm.getHtmtCriterion(), pairs));
					statistics.setHtmtCriterionConfidenceIntervals(bootstrapTables.bootstrapCellsWithLabels(this.htmtCriterion, bootstrapAlgorithm.getHtmtCriterion(), pairs));
				} else {
					statistics.setHtmtCriterionOriginal(null);
					statistics.setHtmtCriterionMean(null);
					statistics.setHtmtCriterionStdDev(null);
					statistics.setHtmtCriterionConfidenceIntervals(null);
				}
			});
			runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
				// Collects every construct pair below the diagonal. For three constructs this
				// gives (1,0), (2,0) and (2,1), which is r(r-1)/2 = 3 pairs.
				List<Link<Construct3, Construct3>> pairs = new ArrayList<>();
				for (int r = 0; r < bootstrapAlgorithm.getConstructTable().rows(); r++) {
					for (int c = 0; c < r; c++) {
						pairs.add(new Link<>(bootstrapAlgorithm.getConstructTable().getRowKey(r), bootstrapAlgorithm.getConstructTable().getRowKey(c), false, true));
					}
				}
				statistics.setHtmtCriterionPairsOriginal(MatrixOps.gatherByPairs(this.htmtCriterionPairs, pairs));
				statistics.setHtmtCriterionPairsMean(bootstrapTables.bootstrapRowsByLabel(this.htmtCriterionPairs, bootstrapAlgorithm.getHtmtCriterionPairs(), pairs));
				statistics.setHtmtCriterionPairsStdDev(bootstrapTables.bootstrapCellsByLabel(this.htmtCriterionPairs, bootstrapAlgorithm.getHtmtCriterionPairs(), pairs));
				statistics.setHtmtCriterionPairsConfidenceIntervals(
						bootstrapTables.bootstrapCellsWithLabels(this.htmtCriterionPairs, bootstrapAlgorithm.getHtmtCriterionPairs(), pairs));

			});
		}
		// The fit passes ran only when the saturated model fit was built. Otherwise the SRMR and ULS
		// tables hold no sample, and the report notes these results as not contained.
		if (saturatedModel != null) {
			// SRMR criterion
			runStep(Translation.BootstrappingAlgorithm_calculating_srmr_criterion, () -> {
				// The original value is the observed table minus the implied table. The mean and
				// spread are the observed figure divided by the implied figure.
				statistics.setSrmrOriginal(MatrixOps.wrapOps(this.srmrObservedCorrelations).subtract(MatrixOps.wrapOps(this.srmrImpliedCorrelations)));
				statistics.setSrmrMean(bootstrapTables.bootstrapWithFilter(this.srmrObservedCorrelations, bootstrapAlgorithm.getSrmrObservedCorrelations())
					.divideBy(bootstrapTables.bootstrapWithFilter(this.srmrImpliedCorrelations, bootstrapAlgorithm.getSrmrImpliedCorrelations())));
				statistics.setSrmrStdDev(bootstrapTables.bootstrapTextTable(this.srmrObservedCorrelations, bootstrapAlgorithm.getSrmrObservedCorrelations())
					.divideBy(bootstrapTables.bootstrapTextTable(this.srmrImpliedCorrelations, bootstrapAlgorithm.getSrmrImpliedCorrelations())));
			});

			// uls criterion
			runStep(Translation.BootstrappingAlgorithm_calculating_uls_criterion, () -> {
				// The ULS results follow the same observed-versus-implied pattern as SRMR.
				statistics.setUlsOriginal(MatrixOps.wrapOps(this.ulsObservedCorrelations).subtract(MatrixOps.wrapOps(this.ulsImpliedCorrelations)));
				statistics.setUlsMean(bootstrapTables.bootstrapWithFilter(this.ulsObservedCorrelations, bootstrapAlgorithm.getUlsObservedCorrelations())
						.divideBy(bootstrapTables.bootstrapWithFilter(this.ulsImpliedCorrelations, bootstrapAlgorithm.getUlsImpliedCorrelations())));
				statistics.setUlsStdDev(bootstrapTables.bootstrapTextTable(this.ulsObservedCorrelations, bootstrapAlgorithm.getUlsObservedCorrelations())
						.divideBy(bootstrapTables.bootstrapTextTable(this.ulsImpliedCorrelations, bootstrapAlgorithm.getUlsImpliedCorrelations())));
			});

			// uls criterion
			runStep(Translation.BootstrappingAlgorithm_calculating_uls_criterion, () -> {
				// This step reports its own one-unit progress task inside runStep.
				var task = startProgress(1, Translation.BootstrappingAlgorithm_calculating_uls_criterion);
				statistics.setUlsSecondOriginal(MatrixOps.wrapOps(this.ulsSecondObserved).subtract(MatrixOps.wrapOps(this.ulsSecondImplied)));
				statistics.setUlsSecondMean(bootstrapTables.bootstrapWithFilter(this.ulsSecondObserved, bootstrapAlgorithm.getUlsSecondObserved())
					.divideBy(bootstrapTables.bootstrapWithFilter(this.ulsSecondImplied, bootstrapAlgorithm.getUlsSecondImplied())));
				statistics.setUlsSecondStdDev(bootstrapTables.bootstrapTextTable(this.ulsSecondObserved, bootstrapAlgorithm.getUlsSecondObserved())
					.divideBy(bootstrapTables.bootstrapTextTable(this.ulsSecondImplied, bootstrapAlgorithm.getUlsSecondImplied())));
				finishProgress(task);
			});

		}

		runStep(Translation.BootstrappingAlgorithm_calculating_model_decorations, () -> {
			//Set weights and loadings with labels
			Matrix merged = MatrixOps.withLabels(bootstrapAlgorithm.getOuterWeights(), bootstrapOuterWeights.getLabels());
			// The test values use the configured test type's number, once for weights and once for
			// loadings.
			Matrix stats = MatrixOps.computeTestValues(bootstrapAlgorithm.getOuterWeights(), bootstrapOuterWeights, bootstrapSettings.getTestType().getNumber());
			Matrix merged2 = MatrixOps.withLabels(loadings2, outerLoadings.getLabels());
			Matrix stats2 = MatrixOps.computeTestValues(loadings2, outerLoadings, bootstrapSettings.getTestType().getNumber());

			// Outer weights fill the cells where the indicator forms its construct, and loadings
			// fill all other cells.
			statistics.setCovarianceMerged(mergeByMask(merged, merged2));
			statistics.setInnerWeightsWithLabels(MatrixOps.withLabels(bootstrapAlgorithm.getInnerWeights(), innerWeights.getLabels()));
			statistics.setMergedStatisticsMatrix(mergeByMask(stats, stats2));
			// In the outer model, weights supply the t values where the mask selects them and
			// loadings supply the rest, following the same rule as the merged matrices above.
			statistics.setOuterModelTValues(mergeByMask(MatrixOps.tStatistics(bootstrapAlgorithm.getOuterWeights(), bootstrapOuterWeights.getStandardDeviations()),
					MatrixOps.tStatistics(loadings2, outerLoadings.getStandardDeviations())));
			statistics.setInnerWeightsTValues(MatrixOps.tStatistics(bootstrapAlgorithm.getInnerWeights(), innerWeights.getStandardDeviations()));
			statistics.setInnerWeightsTestValues(MatrixOps.computeTestValues(bootstrapAlgorithm.getInnerWeights(), innerWeights,
					bootstrapSettings.getTestType().getNumber()));
			statistics.setInnerWeightsSummary(bootstrapAlgorithm.getInnerWeights());

			// This three-argument merge comes from ReportHelper, not from the private mergeByMask
			// below.
			statistics.setSettingsTable(ReportHelper.mergeByMask(
				algorithmData.getConstructIndicatorMap(),
				bootstrapAlgorithm.getOuterWeights(),
				loadings2
			));
		});

		return statistics;
	}

	/**
	 * Builds a matrix with the shape and labels of the construct indicator map. Cell (r, c) comes
	 * from the first argument when the map selects it (the indicator forms the construct), and from
	 * the second otherwise. For example, a selected (0, 1) takes the first matrix's (0, 1). Both
	 * inputs must cover every cell of the map.
	 */
	private Matrix<Construct2, Construct3> mergeByMask(Matrix<Construct2, Construct3> matrixWhenMaskIsTrue,
			Matrix<Construct2, Construct3> matrixWhenMaskIsFalse) {
		// The mask is the construct indicator map of the original data. A negative cell takes the
		// first matrix, and a zero or positive cell takes the second. For example, -1 at (0, 1)
		// copies the first matrix's (0, 1).
		var mask = this.algorithmData.getConstructIndicatorMap();
		// The result uses the map's row and column keys, so its size is the map's size whatever
		// the inputs' own labels are.
		Matrix res = new Matrix<>(mask.getRowKeys(), mask.getColumnKeys());
		for (int r = 0; r < mask.rows(); r++) {
			for (int c = 0; c < mask.columns(); c++) {
				if (mask.get(r, c) < 0) {
					res.set(r, c, matrixWhenMaskIsTrue.get(r, c));
				} else {
					res.set(r, c, matrixWhenMaskIsFalse.get(r, c));
				}
			}
		}
		return res;
	}

	@Override
	protected void releaseResources() {
		// The licence and integrity checks before the run.
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected AbstractReport createReport(DataModel data, IndicatorModel results, ModelFileSettings settings) {
		// Any other data or results type passed here fails with ClassCastException.
		return createReport((WeightingModelReport) data, (BootstrapStatistics) results, settings);
	}

	@Override
	protected IndicatorModel estimate(DataModel data, ModelFileSettings settings) {
		// Returns null when the run was stopped, as run() does.
		return run((WeightingModelReport) data, settings);
	}

	/**
	 * The different indices outer weights of the different bootstrapping
	 * iteration.
	 */
	private BootstrapResult<Construct2, Construct3> bootstrapOuterWeights;
	/**
	 * The different indices inner weights of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<Construct3, Construct3> innerWeights;

	/**
	 * The different indices outer loadings of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<Construct2, Construct3> outerLoadings;

	/**
	 * The different indices total effects of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<Construct3, Construct3> totalEffects;

	/**
	 * The different indices indirect effects of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<Construct3, Construct3> indirectEffects;

	/**
	 * The different indices specific indirect effects of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<Path2<Construct3>, String> specificIndirectEffects;

	/**
	 * The different indices conditional direct effects of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<String, Link<Construct3, Construct3>> conditionalDirectEffects;

	/**
	 * The different indices conditional indirect effects of the different bootstrapping
	 * iteration.
	 */
	protected BootstrapResult<String, Path2<Construct3>> conditionalIndirectEffects;

	/**
	 * cache for average variance extracted[AVE]
	 */
	protected BootstrapResult<Construct3, String> averageVarianceExtracted;

	/**
	 * cache for R square
	 */
	protected BootstrapResult<Construct3, String> rSquare;

	/**
	 * cache for corrected R2
	 */
	protected BootstrapResult<Construct3, String> rSquareAdjusted;

	/**
	 * The intercepts of the endogenous constructs (unstandardized data only).
	 */
	protected BootstrapResult<Construct3, String> intercepts;

	/**
	 * cache for effect size f square
	 */
	protected BootstrapResult<Construct3, Construct3> fSquare;

	/**
	 * cache for Composite reliability [rho_a]
	 */
	protected BootstrapResult<Construct3, String> compositeReliabilityRhoA;

	/**
	 * cache for Composite reliability [rho_c]
	 */
	protected BootstrapResult<Construct3, String> compositeReliabilityRhoC;

	/**
	 * cache for Cronbach's alpha
	 */
	protected BootstrapResult<Construct3, String> cronbachsAlpha;

	/**
	 * cached HTMT criterion
	 */
	protected BootstrapResult<Construct3, Construct3> htmtCriterion;

	/**
	 * Possible pairs
	 */
	protected BootstrapResult<Construct3, Construct3> htmtCriterionPairs;

	/**
	 * cached srmrObservedCorrelations
	 */
	protected BootstrapResult<String, String> srmrObservedCorrelations;

	/**
	 * uls
	 */
	protected BootstrapResult<String, String> ulsObservedCorrelations;

	/**
	 * uls
	 */
	protected BootstrapResult<String, String> ulsSecondObserved;

	/**
	 * cached srmrImpliedCorrelations
	 */
	protected BootstrapResult<String, String> srmrImpliedCorrelations;

	/**
	 * uls
	 */
	protected BootstrapResult<String, String> ulsImpliedCorrelations;


	/**
	 * uls
	 */
	protected BootstrapResult<String, String> ulsSecondImplied;

	/**
	 * cache for average variance extracted in case of unstandardized data
	 */
	protected BootstrapResult<Construct3, String> averageVarianceExtractedRaw;

	/**
	 * Null unless complete bootstrapping was chosen and the transformed data was built. It gates
	 * the fit passes, the SRMR and ULS steps and the report flag.
	 */
	private SaturatedModelFit saturatedModel;

	/**
	 * Original result
	 */
	protected ConstructResult bootstrapAlgorithm;

	/**
	 * The data
	 */
	protected WeightingModelReport algorithmData;
	/** Run settings */
	private ModelFileSettings settings;
	/**
	 * Taken from the settings at the start of run() and read by every later stage.
	 */
	private BootstrappingAlgorithmSettings bootstrapSettings;

	/**
	 * Holds the user's chosen complexity, even while the settings carry the forced complete value
	 * for the original sample.
	 */
	private BootstrappingMethod bootstrappingComplexity;

	/**
	 * Count of samples per pass. It sizes the seed array and every result table.
	 */
	private int samples;

}
