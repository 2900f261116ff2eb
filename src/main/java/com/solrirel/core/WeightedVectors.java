/*
 * Sums per-case vectors cell by cell into the caller's array, then turns the sums into means by
 * dividing every cell by one count. Cells equal to the missing code are skipped only while
 * summing.
 */
package com.solrirel.core;

/**
 * Element-wise sums of per-case vectors, as {@link MeanCalculator} builds per-case means over
 * several columns. Cells equal to the weighting's missing code are left out of the sum.
 */
final class WeightedVectors {

	private WeightedVectors() {
	}

	/** Adds values to sums cell by cell; returns sums. */
	static double[] accumulate(double[] sums, double[] values, Weighting weighting) {
		// A null weighting, or one whose missing code is null, lets every cell into the sum.
		Double missing = weighting == null ? null : weighting.getMissingCode();
		for (int i = 0; i < sums.length; i++)
			if (missing == null || values[i] != missing)
				sums[i] += values[i];
		return sums;
	}

	/** Divides each sum by the number of vectors added. */
	static double[] divideByCount(double[] sums, double count, Weighting weighting) {
		double[] result = new double[sums.length];
		for (int i = 0; i < sums.length; i++)
			result[i] = sums[i] / count;
		return result;
	}
}
