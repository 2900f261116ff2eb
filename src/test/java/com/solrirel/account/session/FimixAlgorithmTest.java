/*
 * Runs FimixAlgorithm on TwoSegmentModel data, where the first half of the cases follows a path of
 * +0.8 and the second half -0.8, and checks the FimixResults. run sets the number of segments, 4
 * repetitions and at most 500 iterations, and casts the estimator's result. Segment numbers carry
 * no order, so the first test finds which segment holds most of the first half and judges
 * assignments and paths against that. The other tests check the information criteria against their
 * penalty formulas, and check that too many segments for the cases fail.
 */
package com.solrirel.account.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.analysis.pls.segmentation.fimix.FimixResults;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.AlgorithmException;
import com.solrirel.licensing9.Translation;

/**
 * FIMIX-PLS on data made of two segments with opposite paths.
 */
class FimixAlgorithmTest {

	/** The result tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	private static final int CASES = 200;

	private static FimixResults run(WeightingModelReport model, int segments) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getFimixAlgorithmSettings().setSegments(segments);
		settings.getFimixAlgorithmSettings().setRepetitions(4);
		settings.getFimixAlgorithmSettings().setMaxIterations(500);
		return (FimixResults) new FimixAlgorithm().createStageEstimator(model, settings, ProgressReporter.noOp());
	}

	@Test
	void findsTheTwoSegmentsAndTheirPaths() {
		FimixResults results = run(TwoSegmentModel.create(CASES, 5), 2);

		Matrix<String, String> assignment = results.getSegmentAssignment();
		// the segment most of the first half is in (a single case near a = 0 fits either path)
		int inFirst = 0;
		for (int i = 0; i < CASES / 2; i++)
			if (assignment.get(i, 0) == 1)
				inFirst++;
		// Column 0 of the assignment holds segment 1 or 2. The first half's segment is 1 when at
		// least CASES / 4 = 50 of its 100 cases are in segment 1.
		int firstHalfSegment = inFirst >= CASES / 4 ? 1 : 2;
		// A case agrees when it is in the first half's segment exactly when it belongs to the
		// first half; at least 160 of 200 must agree.
		int agree = 0;
		for (int i = 0; i < CASES; i++)
			if ((assignment.get(i, 0) == firstHalfSegment) == (i < CASES / 2))
				agree++;
		assertTrue(agree >= 0.8 * CASES, agree + " of " + CASES + " cases in their segment");

		// the path of the first half's segment is positive, the other's negative
		double first = results.getSegmentPathCoefficients().get(firstHalfSegment - 1).get(0, 1);
		double second = results.getSegmentPathCoefficients().get(2 - firstHalfSegment).get(0, 1);
		assertTrue(first > 0.5 && second < -0.5, first + " / " + second);

		Matrix<String, String> probabilities = results.getMembershipProbabilities();
		for (int i = 0; i < CASES; i++)
			assertEquals(1, probabilities.get(i, 0) + probabilities.get(i, 1), 1e-9);
		Matrix<String, String> sizes = results.getSegmentSizes();
		assertEquals(1, sizes.get(0, 0) + sizes.get(0, 1), 1e-9);
	}

	@Test
	void informationCriteriaCountTheFreeParameters() {
		Matrix<String, String> criteria = run(TwoSegmentModel.create(CASES, 6), 2).getModelSelectionCriteria();
		// Row 0 must equal -2 lnL + 2 * 5, and row 3 must equal -2 lnL + ln(200) * 5, a penalty of
		// about 26.5.
		double lnL = criteria.get(7, 0);
		// 2 segments, 1 path and 1 residual variance each: (2 - 1) + 2 * 1 + 2 * 1 = 5
		assertEquals(-2 * lnL + 2 * 5, criteria.get(0, 0), 1e-9);
		assertEquals(-2 * lnL + Math.log(CASES) * 5, criteria.get(3, 0), 1e-9);
	}

	@Test
	void tooManySegmentsForTheCasesFail() {
		// Thirty segments are asked for only 20 cases, so the estimator must throw
		// AlgorithmException.
		assertThrows(AlgorithmException.class, () -> run(TwoSegmentModel.create(20, 7), 30));
	}
}
