/*
 * Makes two columns of synthetic data from a seeded Random, bootstraps the column means by
 * resampling cases with RandomSampler, and hands the BootstrapResult and the original means to
 * BootstrapTables. The tables are checked against values computed here from the recorded samples.
 * These are the sample mean, a standard deviation with an n - 1 divisor, t as the absolute
 * original divided by that deviation, and a two-tailed p value from a t distribution with SAMPLES
 * - 1 degrees of freedom. Further tests check percentile bounds as order statistics, Student t
 * bounds, and rows dropped when their original value is NaN.
 */
package com.solrirel.bootstrap.interval;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.TDistribution;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.core.RandomSampler;

class BootstrapTablesTest {

	/**
	 * Every bootstrap sample draws as many cases as the data set has.
	 */
	private static final int CASES = 60;
	/**
	 * The order-statistic indexes in the percentile test assume exactly this many samples.
	 */
	private static final int SAMPLES = 400;

	/** Two columns of case data; the statistic bootstrapped is each column's mean. */
	private static Matrix<String, String> data() {
		List<String> cases = new ArrayList<>();
		for (int i = 0; i < CASES; i++)
			cases.add("case " + i);
		Matrix<String, String> data = new Matrix<>(cases, List.of("x", "y"));
		// The fixed seed gives every test the same data: x scatters around 2 with unit spread, and
		// y around -1 with spread 0.5.
		Random random = new Random(3);
		for (int i = 0; i < CASES; i++) {
			data.set(i, 0, 2 + random.nextGaussian());
			data.set(i, 1, -1 + 0.5 * random.nextGaussian());
		}
		return data;
	}

	/**
	 * The result has one row per data column and a single column, so row 0 is the mean of x and
	 * row 1 the mean of y.
	 */
	private static Matrix<String, String> means(Matrix<String, String> data) {
		Matrix<String, String> means = new Matrix<>(data.getColumnKeys(), List.of("mean"));
		for (int j = 0; j < data.columns(); j++)
			means.set(j, 0, Arrays.stream(data.getColumn(j)).average().getAsDouble());
		return means;
	}

	/** Resamples the cases once per seed, as the bootstrapping tasks do, and records the means. */
	private static BootstrapResult<String, String> bootstrap(Matrix<String, String> data, long seed) {
		Matrix<String, String> original = means(data);
		BootstrapResult<String, String> result = new BootstrapResult<>(original, SAMPLES);
		// One Random built from the seed hands each sample its own seed in turn, so the same seed
		// repeats every draw in the same order.
		Random seeds = new Random(seed);
		for (int sample = 0; sample < SAMPLES; sample++) {
			int[] rows = RandomSampler.seededRandomInts(seeds.nextLong(), CASES, CASES);
			// selectRows builds the resampled data from the drawn indexes, and its means are
			// stored under the sample's number.
			result.setSample(means(data.selectRows(rows)), sample);
		}
		return result;
	}

	@Test
	void aFixedSeedGivesTheSameStandardErrorsTwice() {
		Matrix<String, String> data = data();
		Matrix<String, String> original = means(data);
		BootstrapTables tables = new BootstrapTables(ConfidenceIntervalMethod.PERCENTILE_BC, TailType.TWO_TAILED, 0.05);

		// Both tables come from separate bootstraps with seed 42, and assertArrayEquals compares
		// the deviations exactly, not within a tolerance.
		Matrix<String, String> first = tables.bootstrapWithFilter(bootstrap(data, 42), original);
		Matrix<String, String> second = tables.bootstrapWithFilter(bootstrap(data, 42), original);
		assertArrayEquals(first.getColumn(BootstrapTables.COL_STANDARD_DEVIATION),
				second.getColumn(BootstrapTables.COL_STANDARD_DEVIATION));

		// the columns against a computation of their own from the recorded samples
		BootstrapResult<String, String> samples = bootstrap(data, 42);
		// 399 degrees of freedom, one fewer than the number of samples.
		TDistribution t = new TDistribution(SAMPLES - 1);
		for (int row = 0; row < 2; row++) {
			double[] values = samples.getSampleValues(row, 0);
			double mean = Arrays.stream(values).average().getAsDouble();
			double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (SAMPLES - 1));
			// For example, an original mean of 2.0 with a standard error of 0.13 gives t of about
			// 15.4.
			double tValue = Math.abs(original.get(row, 0)) / sd;
			assertEquals(original.get(row, 0), first.get(row, BootstrapTables.COL_ORIGINAL_SAMPLE), 1e-12);
			assertEquals(mean, first.get(row, BootstrapTables.COL_SAMPLE_MEAN), 1e-12);
			assertEquals(sd, first.get(row, BootstrapTables.COL_STANDARD_DEVIATION), 1e-12);
			assertEquals(tValue, first.get(row, BootstrapTables.COL_T_STATISTIC), 1e-9);
			// The two-tailed p value is 2 * (1 - F(t)), where F is the t distribution's cumulative
			// probability.
			assertEquals(2 * (1 - t.cumulativeProbability(tValue)), first.get(row, BootstrapTables.COL_P_VALUE), 1e-12);
		}
		// the standard error of a mean is close to sd / sqrt(n)
		double sdX = Math.sqrt(data.covarianceMatrix(null).get(0, 0));
		assertEquals(sdX / Math.sqrt(CASES), first.get(0, BootstrapTables.COL_STANDARD_DEVIATION), 0.03);
	}

	@Test
	void aDifferentSeedGivesOtherSamples() {
		Matrix<String, String> data = data();
		// Only the seed changes between the two calls, so the recorded means of x must differ
		// somewhere.
		assertEquals(false, Arrays.equals(bootstrap(data, 42).getSampleValues(0, 0), bootstrap(data, 43).getSampleValues(0, 0)));
	}

	@Test
	void percentileBoundsAreOrderStatisticsOfTheSamples() {
		Matrix<String, String> data = data();
		Matrix<String, String> original = means(data);
		BootstrapResult<String, String> samples = bootstrap(data, 7);

		// bootstrapRows puts the lower bound in column 2 and the upper bound in column 3, each
		// keyed by its percentage.
		Matrix<String, String> twoTailed = new BootstrapTables(ConfidenceIntervalMethod.PERCENTILE_BC, TailType.TWO_TAILED, 0.05)
				.bootstrapRows(samples, original);
		Matrix<String, String> oneTailed = new BootstrapTables(ConfidenceIntervalMethod.PERCENTILE_BC, TailType.ONE_TAILED, 0.05)
				.bootstrapRows(samples, original);
		double[] sorted = samples.getSampleValues(0, 0);
		Arrays.sort(sorted);
		// 400 samples: the 2.5% and 97.5% bounds are the 10th and 390th values, one-tailed 20th and 380th
		assertEquals(sorted[9], twoTailed.get(0, 2));
		assertEquals(sorted[389], twoTailed.get(0, 3));
		assertEquals(sorted[19], oneTailed.get(0, 2));
		assertEquals(sorted[379], oneTailed.get(0, 3));
		// subList(2, 4) takes columns 2 and 3, the two bound labels of the two-tailed table.
		assertEquals(List.of("2.5%", "97.5%"), twoTailed.getColumnKeys().subList(2, 4));
	}

	@Test
	void studentBoundsLieTheCriticalValueTimesTheStandardErrorAroundTheOriginal() {
		Matrix<String, String> data = data();
		Matrix<String, String> original = means(data);
		BootstrapResult<String, String> samples = bootstrap(data, 7);
		Matrix<String, String> interval = new BootstrapTables(ConfidenceIntervalMethod.STUDENT_T, TailType.TWO_TAILED, 0.05)
				.bootstrapRows(samples, original);
		// The standard error of y (row 1) comes from the BootstrapResult itself, and the critical
		// value is the 0.975 quantile with 399 degrees of freedom, about 1.97.
		double se = samples.getStandardDeviations().get(1, 0);
		double critical = new TDistribution(SAMPLES - 1).inverseCumulativeProbability(0.975);
		assertEquals(original.get(1, 0) - critical * se, interval.get(1, 2), 1e-12);
		assertEquals(original.get(1, 0) + critical * se, interval.get(1, 3), 1e-12);
	}

	@Test
	void aCellWithoutAValidOriginalIsLeftOut() {
		Matrix<String, String> data = data();
		Matrix<String, String> original = means(data);
		BootstrapResult<String, String> samples = bootstrap(data, 5);
		// The original of x is set to NaN only after bootstrapping, so x's samples stay intact and
		// only the invalid original can remove the row.
		original.set(0, 0, Double.NaN);
		BootstrapTables tables = new BootstrapTables(ConfidenceIntervalMethod.PERCENTILE_BC, TailType.TWO_TAILED, 0.05);

		Matrix<String, String> statistics = tables.bootstrapWithFilter(samples, original);
		assertEquals(List.of("y"), statistics.getRowKeys());
		Matrix<String, String> intervals = tables.bootstrapTextCells(samples, original);
		// The interval table's row key joins the statistic's column key and row key, so the one
		// row left is "mean y".
		assertEquals(List.of("mean y"), intervals.getRowKeys());
	}
}
