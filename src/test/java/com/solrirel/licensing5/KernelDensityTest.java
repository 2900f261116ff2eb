/*
 * Checks the bandwidth of KernelDensity against values worked out by hand for eight samples: once
 * where the standard deviation is the smaller spread and once where the interquartile term is.
 * Both expected values use n = 8, so the divisor is 8^(1/5), about 1.516.
 */
package com.solrirel.licensing5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The bandwidth of the kernel density estimate follows the rule of thumb: half of 1.06 times the
 * smaller of the sample standard deviation and the interquartile range over 1.34, over n^(1/5).
 */
class KernelDensityTest {

	@Test
	void bandwidthFromTheSampleStandardDeviation() {
		// The values 1 to 8 in shuffled order: mean 4.5, squared deviations summing to 42, sample
		// variance 42 / 7 = 6, and an interquartile term of 4 / 1.34, about 2.985, which is larger
		// than sqrt(6), about 2.449.
		double[] samples = { 8, 3, 5, 1, 7, 2, 6, 4 };

		KernelDensity density = new KernelDensity(samples);

		// Sample standard deviation of 1..8 is sqrt(6); the interquartile spread (7 - 3) / 1.34 is larger.
		assertEquals(0.5 * 1.06 * Math.sqrt(6) / Math.pow(8, 0.2), density.getBandwidth(), 1e-12);
		// 4.5 is the sample mean, inside the data; 0 lies below the smallest sample, so the
		// estimate must be higher at 4.5.
		assertTrue(density.density(4.5) > density.density(0.0));
	}

	@Test
	void interquartileRangeWinsForHeavyTails() {
		// The outliers -100 and 100 raise the sample standard deviation to about 53.5, while the
		// interquartile term stays about 2.985, so the interquartile term decides.
		double[] samples = { -100, 1, 2, 3, 4, 5, 6, 100 };

		KernelDensity density = new KernelDensity(samples);

		// samples sorted: index 6 is 6 and index 2 is 2, so the spread is 4 / 1.34.
		assertEquals(0.5 * 1.06 * (4 / 1.34) / Math.pow(8, 0.2), density.getBandwidth(), 1e-12);
	}
}
