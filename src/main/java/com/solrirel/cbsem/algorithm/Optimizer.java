/*
 * Runs one L-BFGS minimization of the CB-SEM fit function over the free parameters. It then
 * evaluates the model once more at the final variables to build the OptimizationResult.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs.OptimizerKind;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.cbsem.engine.estimation.algorithm.Calculation;

/**
 * Minimizes the CB-SEM fit function over the free parameters with L-BFGS; the fit function and
 * its gradient come from {@link Calculation#computeOmegaResult}.
 */
public class Optimizer {

	private final OptimizerKind kind;

	public Optimizer(OptimizerKind kind) {
		this.kind = kind;
	}

	/**
	 * Starts at the given values and stops as {@link Lbfgs} does, with the accuracy levels as
	 * epsilon (gradient) and delta (relative decrease of the fit function).
	 */
	public OptimizationResult optimize(CalculationInput input, double[] startValues, int maxIterations,
			AccuracyLevel epsilon, AccuracyLevel delta) {
		Lbfgs.Result run = new Lbfgs(kind).minimize((x, gradient) -> {
			// Each step evaluates the model at x with the flag set to true. It copies
			// gradient.length entries of the resulting gradient into the optimizer's array, which
			// must be filled in place, and returns the fit value.
			CalculationOutput output = Calculation.computeOmegaResult(input, true, x);
			System.arraycopy(output.getGradient(), 0, gradient, 0, gradient.length);
			return output.getValue();
		}, startValues, maxIterations, epsilon.getAccuracy(), delta.getAccuracy());
		// The result is built whether or not the run converged. The model is evaluated again at
		// the final variables rather than taken from the last evaluation inside the loop.
		return new OptimizationResult(run.isConverged(),
				Calculation.computeOmegaResult(input, true, run.getVariables()), run.getLog().getEntries());
	}
}
