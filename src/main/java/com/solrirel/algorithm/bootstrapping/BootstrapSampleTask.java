/*
 * Wraps one bootstrap sample in a Callable so it can be submitted to an executor. call draws rows
 * from the data with this task's seed, then estimates the PROCESS model on them with
 * LicenseStateHolderFactory and returns the estimate.
 */
package com.solrirel.algorithm.bootstrapping;

import java.util.concurrent.Callable;

import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolder;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolderFactory;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.license7.ProcessAnalysisData;

/**
 * One PROCESS bootstrap sample: the PROCESS estimate on the cases drawn with the sample's seed.
 */
class BootstrapSampleTask implements Callable<LicenseStateHolder> {

	private final ProcessAnalysisData data;
	private final ModelFileSettings settings;
	private final long seed;

	BootstrapSampleTask(ProcessAnalysisData data, ModelFileSettings settings, long seed) {
		this.data = data;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public LicenseStateHolder call() {
		// A no-op reporter is passed because single samples report no progress. Each call makes
		// its own factory, so tasks share no factory.
		return new LicenseStateHolderFactory().create(data.withSampledRows(seed), settings, ProgressReporter.noOp());
	}
}
