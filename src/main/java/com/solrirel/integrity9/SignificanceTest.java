/*
 * Builds the test table for one ceiling line. compute derives per-condition thresholds and
 * one-tailed p values from the permutation samples and lays them out beside the original effect
 * sizes. The significance level is fixed at construction and is shared by every compute call.
 */
package com.solrirel.integrity9;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.TailType;
import com.solrirel.core.MatrixOps;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The permutation test of effect sizes at a significance level: an effect size is significant
 * when it exceeds the (1 - level) quantile of its permutation distribution, that is when its
 * one-tailed permutation p value is below the level.
 */
final class SignificanceTest {

	private final double significanceLevel;

	SignificanceTest(double significanceLevel) {
		this.significanceLevel = significanceLevel;
	}

	/**
	 * One row per condition (the rows of the original effect sizes, first column): the original
	 * effect size under the given label, the (1 - level) quantile of the permuted effect sizes and
	 * the p value.
	 */
	<R, C> Matrix<R, String> compute(BootstrapResult<R, C> permutations, Matrix<R, C> original, LocalizedMessage label,
			LocalizedMessage title) {
		Matrix<R, C> threshold = MatrixOps.quantile(permutations, 1 - significanceLevel);
		Matrix<R, C> pValues = MatrixOps.pValues(permutations, original, TailType.ONE_TAILED);
		// The threshold column is headed by the quantile as a percentage with one decimal,
		// formatted in the default locale. For example, a level of 0.05 gives 95.0% (or 95,0% in
		// locales that use a decimal comma).
		Matrix<R, String> test = new Matrix<>(original.getRowKeys(), List.of(label.translation(),
				String.format("%.1f%%", 100 * (1 - significanceLevel)), Translation.MultipleRegressionAlgorithm_p_value.translation()));
		// Only column 0 of each matrix is read, so any further columns of the original are
		// ignored. The threshold and p-value matrices need at least as many rows as the original.
		for (int i = 0; i < original.rows(); i++) {
			test.set(i, 0, original.get(i, 0));
			test.set(i, 1, threshold.get(i, 0));
			test.set(i, 2, pValues.get(i, 0));
		}
		test.setTitle(title);
		return test;
	}
}
