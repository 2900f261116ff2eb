package com.solrirel.core.stats;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;

/**
 * Rescaled outer weights and rescaled construct scores for the importance-performance analysis.
 */
public final class IndexKey {

	private IndexKey() {
	}

	/**
	 * Unstandardizes the outer weights (indicators x constructs) by dividing each indicator's row
	 * by its standard deviation, then rescales each construct's column to sum to one. Cells where
	 * the loadings show no relation stay zero.
	 */
	public static <R, C> Matrix<R, C> standardize(Matrix<R, C> weights, Matrix<R, C> loadings, double[] standardDeviations) {
		Matrix<R, C> result = weights.copy();
		for (int j = 0; j < result.columns(); j++) {
			double sum = 0;
			for (int i = 0; i < result.rows(); i++) {
				double value = loadings.get(i, j) == 0 ? 0 : weights.get(i, j) / standardDeviations[i];
				result.set(i, j, value);
				sum += value;
			}
			if (sum != 0) {
				for (int i = 0; i < result.rows(); i++) {
					result.set(i, j, result.get(i, j) / sum);
				}
			}
		}
		return result;
	}

	/**
	 * The rescaled construct scores: the rescaled data (cases x indicators) combined with the
	 * rescaled weights (indicators x constructs), returned one construct a row and one case a
	 * column.
	 */
	public static <R, I, L> Matrix<L, R> buildTotalEffects(Matrix<I, L> weights, Weighting weighting, Matrix<R, I> scaledData,
			Matrix<I, L> loadings) {
		return scaledData.applyWeights(loadings, weighting).transpose();
	}
}
