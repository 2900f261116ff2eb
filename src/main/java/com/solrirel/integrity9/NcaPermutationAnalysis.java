package com.solrirel.integrity9;

import com.solrirel.common.ProgressReporter;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.integrity.guard.NcaAnalysis;
import com.solrirel.integrity.guard.Result;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.ncapermutation.NcaPermutationAlgorithmSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.licensing9.Translation;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class NcaPermutationAnalysis extends AbstractAlgorithm<Dataset, PermutationResult> {
	private Result sampler;
	protected Dataset dataset;
	private ModelFileSettings settings;
	private BootstrapResult<Construct2, Construct2> ceSamples;
	private BootstrapResult<Construct2, Construct2> crSamples;
	
	
	public NcaPermutationAnalysis() {
		super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS_PERMUTATION);
	}
	
	@Override
	protected PermutationResult estimate(Dataset dataset, ModelFileSettings settings) {
		PermutationResult Result = new PermutationResult();
		this.dataset = dataset;
		this.settings = settings;
		initializeSampler();
		
		NcaPermutationAlgorithmSettings algorithmSettings = settings.getNcaPermutationAlgorithmSettings();
		assert algorithmSettings != null;
		
		int samples = algorithmSettings.getSamples();
		long[] seeds = dataset.getRandomSource(algorithmSettings.getSeedType()).nextLongs(samples);
		
		// Try to allocate required memory
		try {
			this.ceSamples = new BootstrapResult<>(sampler.getCeEffectSizes(), samples);
			this.crSamples = new BootstrapResult<>(sampler.getCrEffectSizes(), samples);
			
			if (shouldContinue()) {
				Weighting weighting = this.context;
				runSamples(Translation.BootstrappingAlgorithm_running_samples,
						   samples,
						   algorithmSettings.isParallelProcessing(),
						   i -> new ComputeTask(context, this.dataset, settings, seeds[i]),
						   this::recordSamples);
			}
			
			if (!shouldContinue()) {
				return null;
			}
			
			SignificanceTest computeSignificance = new SignificanceTest(
					settings.getNcaPermutationAlgorithmSettings().getSignificanceLevel());
			
			Result.setCeMatrix(MatrixOps.wrapOps(ceSamples));
			Result.setCeTest(computeSignificance.compute(
					ceSamples, sampler.getCeEffectSizes(), Translation.Nca_effect_size,
					Translation.Nca_CE_FDH));
			Result.setCeSamples(ceSamples);
			Result.setCePValue(MatrixOps.pValues(
					ceSamples, sampler.getCeEffectSizes(), TailType.ONE_TAILED));
			Result.setCrMatrix(MatrixOps.wrapOps(crSamples));
			Result.setCrTest(computeSignificance.compute(
					crSamples, sampler.getCrEffectSizes(), Translation.Nca_effect_size,
					Translation.Nca_CR_FDH));
			Result.setCrSamples(crSamples);
			Result.setCrPValue(MatrixOps.pValues(
					crSamples, sampler.getCrEffectSizes(), TailType.ONE_TAILED));
		}
		
		catch (OutOfMemoryError e) {
			throw ModelError.OUT_OF_MEMORY.createException();
		}
		
		return Result;
	}
	
	@Override
	protected AbstractReport<Dataset, PermutationResult> createReport(Dataset dataset, PermutationResult Result,
			ModelFileSettings settings) {
		return new PermutationTask(context, dataset, Result, settings, sampler);
	}

	private void initializeSampler() {
		UniqueIdHolder stepId = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
		sampler = new NcaAnalysis().createStageEstimator(dataset, settings, ProgressReporter.noOp());
		
		finishProgress(stepId);
	}
	@Override
	protected void releaseResources() {
		BlocklistScanner.start();
		ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();
	}
	
	private void recordSamples(int i, Result Result) {
		ceSamples.setSample(Result.getCeEffectSizes(), i);
		crSamples.setSample(Result.getCrEffectSizes(), i);
	}
}
