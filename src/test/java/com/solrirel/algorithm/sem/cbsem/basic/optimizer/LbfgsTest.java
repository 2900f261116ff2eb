/*
 * Minimises the Rosenbrock function with every optimizer kind of Lbfgs and checks convergence, the
 * solution and the last entry of the iteration log. A second test checks that an iteration limit
 * stops the run unconverged.
 */
package com.solrirel.algorithm.sem.cbsem.basic.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LbfgsTest {

	/**
	 * The function is f = (1 - x0)² + 100 (x1 - x0²)², with its gradient written into g; its only
	 * minimum is f = 0 at (1, 1).
	 */
	private static final Lbfgs.Objective ROSENBROCK = (x, g) -> {
		double p = 1 - x[0];
		double q = x[1] - x[0] * x[0];
		g[0] = -2 * p - 400 * x[0] * q;
		g[1] = 200 * q;
		return p * p + 100 * q * q;
	};

	@Test
	void everyLineSearchFindsTheRosenbrockMinimum() {
		for (Lbfgs.OptimizerKind kind : Lbfgs.OptimizerKind.values()) {
			// The run starts from (-1.2, 1) and is allowed at most 500 iterations, with a
			// tolerance of 1e-8.
			Lbfgs.Result result = new Lbfgs(kind).minimize(ROSENBROCK, new double[] { -1.2, 1 }, 500, 1e-8, 0);
			assertTrue(result.isConverged(), kind.name());
			assertEquals(1, result.getVariables()[0], 1e-6, kind.name());
			assertEquals(1, result.getVariables()[1], 1e-6, kind.name());
			IterationLog.Entry last = result.getLog().getEntries().get(result.getLog().getEntries().size() - 1);
			assertEquals(result.getValue(), last.getObjectiveValue());
		}
	}

	@Test
	void stopsUnconvergedAtTheIterationLimit() {
		Lbfgs.Result result = new Lbfgs(Lbfgs.OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE)
				.minimize(ROSENBROCK, new double[] { -1.2, 1 }, 3, 1e-8, 0);
		assertFalse(result.isConverged());
		// The log holds one entry per iteration, so a limit of 3 leaves exactly 3 entries.
		assertEquals(3, result.getLog().getEntries().size());
	}
}
