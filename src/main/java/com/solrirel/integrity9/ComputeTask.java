/*
 * Rebuilds a dataset with the dependent-variable column shuffled across rows by a seeded index
 * sample, leaving other columns and targets as they were. It then runs an NcaAnalysis stage
 * estimator on that dataset and returns its Result, with call() delegating to compute().
 */
package com.solrirel.integrity9;

import java.util.concurrent.Callable;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct2;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.integrity.guard.NcaAnalysis;
import com.solrirel.integrity.guard.Result;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
final class ComputeTask implements Callable {
    private Weighting context;
    private Dataset data;
    private ModelFileSettings settings;
    private long seed;
    public Result compute() throws Exception {
        Matrix X  = data.getDataTable();
        Matrix Y  = data.getTargets();
        Construct2 id = data.getDependentVariable();

        // Permute row indices
        int n = X.rows();
        int[] perm = com.solrirel.core.RandomSampler.distinctSample(seed, 0,n);
        // Copy the matrix, taking the value of the "id" column from the permuted row
        Matrix Xp = X.copy();
        int cols = X.columns();
        for (int i = 0; i < n; i++) {
            // copy entire row
            for (int j = 0; j < cols; j++) {
                Xp.set(i, j, X.get(i, j));
            }
            // Reads from X rather than Xp, so every row takes an original value: with perm
            // {2,0,1}, row 0 gets row 2's value even though row 2 is rewritten later. perm must
            // hold n indices within 0..n-1.
            Double permutedW = Double.valueOf(X.get(perm[i], X.columnIndex(id)));
            Xp.set(i, X.columnIndex(id), permutedW);
        }
        Dataset g  = data.buildDataset(Xp, Y);
        NcaAnalysis nca= new NcaAnalysis(context,true);
        return nca.createStageEstimator(g, settings, com.solrirel.common.ProgressReporter.noOp());
    }
	@Override
	public Object call() throws Exception {
		return compute();
	}
}
