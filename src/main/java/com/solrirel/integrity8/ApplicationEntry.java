/*
 * Each call builds a resampled Dataset and runs a full regression estimate on it.
 */
package com.solrirel.integrity8;

import java.util.concurrent.Callable;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.RandomSampler;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;

/**
 * One bootstrap sample of a multiple regression: draws as many cases as the data has, with
 * replacement, from the given seed, and estimates the regression on them.
 */
final class ApplicationEntry implements Callable<AppEntry> {

	private final Dataset data;
	private final ModelFileSettings settings;
	private final long seed;

	ApplicationEntry(Dataset data, ModelFileSettings settings, long seed) {
		this.data = data;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public AppEntry call() {
		Matrix<String, Construct2> table = data.getDataTable();
		// The same index list selects rows in the numeric table and in the string table below, so
		// both stay aligned row for row.
		int[] rows = RandomSampler.seededRandomInts(seed, table.rows(), table.rows());
		// the drawn cases keep their weights
		Dataset sample = new Dataset(table.selectRows(rows), data.getDependentVariable(), data.getIndependentVariables(),
				data.getMagicIndicatorsByKey(), data.getStringTable() == null ? null : data.getStringTable().selectRows(rows));
		// The estimator is built with coefficientsOnly false, so each resample also computes the
		// full diagnostics; progress is discarded through a no-op reporter.
		return new MultipleRegressionAlgorithm(false).createStageEstimator(sample, settings, ProgressReporter.noOp());
	}
}
