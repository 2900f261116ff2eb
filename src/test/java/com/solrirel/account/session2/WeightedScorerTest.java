/*
 * Checks the rank and the range-scaled weight that the scorer computes from a t value and a p
 * value.
 */
package com.solrirel.account.session2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The weighted scorer ranks by the false discovery rate level alone and scales |t| (1 - p) to the
 * range of all scores.
 */
class WeightedScorerTest {

	private final WeightedScorer scorer = new WeightedScorer(List.of(), null, 0.05);

	@Test
	void ranksByTheLevelAndIgnoresTheCutoffs() {
		// A p of 0.03 is under the level 0.05 and ranks 1; a p of 0.2 ranks 0, whatever the last
		// two arguments are.
		assertEquals(1, scorer.computeRank(2.5, 0.03, 0.01, 0.001));
		assertEquals(0, scorer.computeRank(2.5, 0.2, 0.5, 0.5));
	}

	@Test
	void scalesTheScoreToTheRange() {
		// |t| (1 - p) = 2 * 0.7 = 1.4, halfway between 0.9 and 1.9
		assertEquals(0.5, scorer.computeWeighted(-2.0, 0.7, 1, 1.9, 0.9, 1.0), 1e-12);
		assertEquals(0.0, scorer.computeWeighted(-2.0, 0.7, 0, 1.9, 0.9, 1.0), 1e-12);
		// With the range collapsed, maximum and minimum both 0.5, the expected score is 1.
		assertEquals(1.0, scorer.computeWeighted(1.0, 0.5, 1, 0.5, 0.5, 0.0), 1e-12);
	}
}
