/*
 * Runs the GSCA basic algorithm on one resampled copy of the model data. As a Callable, many
 * samples can be handed to an executor. Each instance carries the model, the settings and a seed,
 * and call builds the resampled data and estimates it.
 */
package com.solrirel.api.client;

import java.util.concurrent.Callable;

import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.license6.gsca.algorithms.basic.BasicAlgorithmResult;
import com.solrirel.license6.gsca.algorithms.basic.GscaBasicAlgorithm;

/**
 * One GSCA bootstrap sample: the basic algorithm on the cases drawn with the sample's seed. A
 * sample whose estimation fails gives null, which the bootstrapping counts as a failed sample.
 */
class BootstrapSample implements Callable<BasicAlgorithmResult> {

	private final ModelData model;
	private final ModelFileSettings settings;
	private final long seed;

	BootstrapSample(ModelData model, ModelFileSettings settings, long seed) {
		this.model = model;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public BasicAlgorithmResult call() {
		try {
			// No progress is reported for a single sample.
			return new GscaBasicAlgorithm().createStageEstimator(model.withSampledRows(seed), settings, ProgressReporter.noOp());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
