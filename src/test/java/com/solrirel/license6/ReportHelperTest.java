/*
 * Checks ReportHelper.describeColumns, which returns one row per input column and its statistics
 * in fixed columns. Columns 0 to 7 hold mean, median, minimum, maximum, standard deviation, excess
 * kurtosis, skewness and number of observations, and columns 8 and 9 hold a normality test
 * statistic and its Cramér-von Mises p value. Weighting decides how much each case counts. The
 * data() helper lays two equal-length arrays side by side, with cases numbered from 1.
 */
package com.solrirel.license6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.licensing9.Translation;

class ReportHelperTest {

	/** Texts not loaded from the language files are their keys. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Tolerance for all comparisons; the expected values are rounded to nine digits.
	 */
	private static final double EPS = 1e-6;

	/** Cases 1..8, columns a and b (column-major values). */
	private static Matrix<String, String> data(double[] a, double[] b) {
		// Column a is copied first and column b after it, matching the column-major layout the
		// Matrix constructor reads.
		double[] values = new double[a.length + b.length];
		System.arraycopy(a, 0, values, 0, a.length);
		System.arraycopy(b, 0, values, a.length, b.length);
		List<String> rows = new java.util.ArrayList<>();
		for (int i = 1; i <= a.length; i++) {
			rows.add(String.valueOf(i));
		}
		return new Matrix<>(rows, List.of("a", "b"), values);
	}

	@Test
	void describesEachColumnAsSpreadsheetsDo() {
		Matrix<String, String> descriptives = ReportHelper.describeColumns(
				data(new double[] { 2, 4, 4, 4, 5, 5, 7, 9 }, new double[] { 1, 2, 3, 4, 5, 6, 7, 8 }), Weighting.defaultInstance);

		assertEquals(List.of("a", "b"), descriptives.getRowKeys());
		// mean, median, min, max, standard deviation, excess kurtosis, skewness, observations
		assertEquals(5, descriptives.get(0, 0), EPS);
		// The median of the eight values is the mean of the middle two, 4 and 5, giving 4.5.
		assertEquals(4.5, descriptives.get(0, 1), EPS);
		assertEquals(2, descriptives.get(0, 2), EPS);
		assertEquals(9, descriptives.get(0, 3), EPS);
		// The sample standard deviation divides by n - 1: the squared deviations from 5 sum to 32,
		// 32 / 7 = 4.571, and its square root is 2.138.
		assertEquals(2.138089935, descriptives.get(0, 4), EPS);
		// The expected kurtosis and skewness match the bias-corrected spreadsheet formulas, not
		// the plain moment ratios.
		assertEquals(0.940625, descriptives.get(0, 5), EPS);
		assertEquals(0.818487553, descriptives.get(0, 6), EPS);
		assertEquals(8, descriptives.get(0, 7), EPS);
		// For 1..8 the spreadsheet formula gives 72/210 × 10.79 − 3 × 49/30 = 3.7 − 4.9 = −1.2.
		// Skewness is 0 because the values are symmetric around 4.5.
		assertEquals(-1.2, descriptives.get(1, 5), EPS);
		assertEquals(0, descriptives.get(1, 6), EPS);
	}

	@Test
	void normalityTestRejectsAClearlySkewedColumnOnly() {
		double[] normalQuantiles = new double[30];
		org.apache.commons.math3.distribution.NormalDistribution normal = new org.apache.commons.math3.distribution.NormalDistribution();
		for (int i = 0; i < normalQuantiles.length; i++) {
			// Normal quantiles at probabilities (i + 0.5)/30 form an almost ideal normal sample.
			normalQuantiles[i] = normal.inverseCumulativeProbability((i + 0.5) / normalQuantiles.length);
		}
		double[] skewed = new double[30];
		for (int i = 0; i < skewed.length; i++) {
			// Twenty-five ones followed by 45 to 49, a column with a long right tail.
			skewed[i] = i < 25 ? 1 : 20 + i;
		}
		Matrix<String, String> descriptives = ReportHelper.describeColumns(data(normalQuantiles, skewed), Weighting.defaultInstance);

		// Cramér-von Mises p value
		assertTrue(descriptives.get(0, 9) > 0.5, "normal sample p = " + descriptives.get(0, 9));
		assertTrue(descriptives.get(1, 9) < 0.01, "skewed sample p = " + descriptives.get(1, 9));
		// The test statistic in column 8 grows as a sample moves away from normal.
		assertTrue(descriptives.get(1, 8) > descriptives.get(0, 8));
	}

	@Test
	void weightedMedianFollowsTheHeavierCases() {
		Matrix<String, String> descriptives = ReportHelper.describeColumns(
				data(new double[] { 1, 2, 3, 10 }, new double[] { 1, 2, 3, 4 }), Weighting.weighted(new double[] { 1, 1, 1, 5 }));

		// The weights total 8, and the value 10 alone carries 5 of them, more than half, so the
		// weighted median is 10.
		assertEquals(10, descriptives.get(0, 1), EPS);
		// The observation count stays 4: it counts cases, not the sum of the weights.
		assertEquals(4, descriptives.get(0, 7), EPS);
	}
}
