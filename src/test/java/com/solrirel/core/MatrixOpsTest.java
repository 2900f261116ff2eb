/*
 * Checks that MatrixOps.tStatistics divides each estimate by its bootstrap standard deviation. The
 * exception is a deviation that comes only from rounding, which must give NaN.
 */
package com.solrirel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

class MatrixOpsTest {

	/**
	 * A term's loading, 1 in every sample but for rounding (its standard deviation about 1e-16),
	 * has no t value, as one that is exactly the same; a parameter that varies has |estimate / SD|.
	 */
	@Test
	void aParameterTheSameInEverySampleButForRoundingHasNoTValue() {
		Matrix<String, String> estimate = new Matrix<>(List.of("term", "path"), List.of("value"));
		estimate.set(0, 0, 0.9999999999999999);
		estimate.set(1, 0, 0.3);
		// The result has four sample slots; each is filled by setSample at its index k before
		// getStandardDeviations is called.
		BootstrapResult<String, String> samples = new BootstrapResult<>(estimate, 4);
		// Row 0 differs only in the last bit around 1.0, while row 1 spreads by 0.1 around 0.3.
		double[][] values = { { 1.0, 0.9999999999999999, 1.0000000000000002, 1.0 }, { 0.2, 0.3, 0.4, 0.3 } };
		for (int k = 0; k < 4; k++) {
			Matrix<String, String> sample = new Matrix<>(List.of("term", "path"), List.of("value"));
			sample.set(0, 0, values[0][k]);
			sample.set(1, 0, values[1][k]);
			samples.setSample(sample, k);
		}
		Matrix<String, String> deviations = samples.getStandardDeviations();
		// This guard proves the term's deviation is above zero, so the NaN cannot come from a
		// plain division by zero.
		assertTrue(deviations.get(0, 0) > 0, "the term's samples differ by rounding");

		Matrix<String, String> t = MatrixOps.tStatistics(estimate, deviations);

		assertTrue(Double.isNaN(t.get(0, 0)), "t " + t.get(0, 0));
		// The expected t uses the deviation the result itself computed, so the test holds
		// whichever divisor that computation uses.
		assertEquals(0.3 / deviations.get(1, 0), t.get(1, 0), 1e-12);
	}
}
