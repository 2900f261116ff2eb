/*
 * Draws one bootstrap resample of the original model's case data and refits it. call() picks row
 * indices with a Random seeded by this task, then builds the resampled table and its column means.
 * It wraps them in a new SemAlgorithm that shares the original model's structure and fits that
 * with the given settings. Given the same data, a seed always yields the same sample.
 */
package com.solrirel.cbsem.bootstrap;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.cbsem.algorithm.CbsemBasicAlgorithm;
import com.solrirel.cbsem.algorithm.FimixResults;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.license6.AlgorithmException;
import com.solrirel.license6.Construct2;

/**
 * One CB-SEM bootstrap sample: as many cases as the data has, drawn with replacement under the
 * sample's seed, estimated like the original sample. A sample whose estimation fails (it does
 * not converge, or its matrices are not positive definite) gives null, which the bootstrap task
 * counts as a failed sample.
 */
final class SampleTask implements Callable<FimixResults> {

	private final SemAlgorithm model;
	private final ModelFileSettings settings;
	private final long seed;

	SampleTask(SemAlgorithm model, ModelFileSettings settings, long seed) {
		this.model = model;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public FimixResults call() {
		Matrix<String, Construct2> data = model.getPrimaryTable();
		if (data == null) {
			throw new IllegalStateException("Bootstrapping needs the cases of the data, not only their covariances");
		}
		// Seeding per task makes the draw repeatable: the same seed picks the same rows.
		Random random = new Random(seed);
		// Each of the n draws is uniform over 0..n-1, so a case may appear several times or not at
		// all. For n = 3 the rows might be {2, 0, 2}.
		int[] rows = new int[data.rows()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = random.nextInt(data.rows());
		}
		Matrix<String, Construct2> sample = data.selectRows(rows);
		// The means are recomputed on the resample because duplicated cases shift them. For
		// example, column values 4, 1, 4 give a mean of 3.
		Matrix<String, Construct2> means = new Matrix<>(List.of("mean"), sample.getColumnKeys());
		for (int c = 0; c < sample.columns(); c++) {
			double sum = 0;
			for (double value : sample.getColumn(c)) {
				sum += value;
			}
			means.set(0, c, sum / sample.rows());
		}
		// Only the data, its covariances, its means and its case count are new. Every remaining
		// argument comes from the original model, so the resample is fitted with the same
		// structure and parameter settings.
		SemAlgorithm resampled = new SemAlgorithm(sample, sample.covarianceMatrix(null), means, sample.rows(), null, null,
				null, model.getMagicIndicatorsByKey(), model.getReverseTable(), model.getExtraTables(),
				model.getParameterSettings(), model.getAdjacency(), model.getMatrixA(), model.getMatrixB(),
				model.getLoadings(), model.getPointsA(), model.getPointsB(), model.getGroups());
		try {
			return new CbsemBasicAlgorithm().fitModel(resampled, settings);
		} catch (AlgorithmException e) {
			return null;
		}
	}
}
