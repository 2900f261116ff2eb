/*
 * Carries the end state of one optimizer run: a convergence flag, the model output at the final
 * point and the iteration log entries. Lombok builds the all-args constructor and the getters.
 */
package com.solrirel.cbsem.algorithm;

import java.util.List;

import com.solrirel.algorithm.sem.cbsem.basic.optimizer.IterationLog.Entry;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The end of one optimizer run: whether it converged, the model at its end, its iterations. */
@Getter
@AllArgsConstructor
public class OptimizationResult {

	private final boolean converged;
	private final CalculationOutput result;
	private final List<Entry> points;

	/** The message a run that did not converge is reported with. */
	public LocalizedMessage getMetric() {
		// Constant: the same message is returned whether converged is true or false.
		return Translation.CbsemBasicAlgorithm_optimization_did_not_converge;
	}
}
