/*
 * Checks that RangeEvaluator.reduce marks a count only when it exceeds the export limit.
 */
package com.solrirel.certcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * A count of numbers is marked once it is above the matrix size the exports write.
 */
class RangeEvaluatorTest {

	@Test
	void marksCountsAboveTheLimit() {
		RangeEvaluator evaluator = new RangeEvaluator();
		// Exactly 1000 * 1000 = 1,000,000 is still allowed and one more is marked, while a null
		// count is never marked.
		assertNull(evaluator.reduce(0, 0, 1000 * 1000, null));
		assertEquals(RangeContext.LIMIT_EXCEEDED, evaluator.reduce(0, 0, 1000 * 1000 + 1, null));
		assertNull(evaluator.reduce(0, 0, null, null));
	}
}
