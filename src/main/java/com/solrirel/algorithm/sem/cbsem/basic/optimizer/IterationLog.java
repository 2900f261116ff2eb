/*
 * Collects one entry per accepted optimizer iteration, in the order the entries are added, and
 * hands them out through a read-only view.
 */
package com.solrirel.algorithm.sem.cbsem.basic.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The iterations of one optimizer run, in order: for each, the line search step length, the
 * objective value and the Euclidean norms of the variables and of the gradient.
 */
public class IterationLog {

	/**
	 * Only add changes this list. Each entry stays as it was built.
	 */
	private final List<Entry> entries = new ArrayList<>();

	public void add(Entry entry) {
		entries.add(entry);
	}

	public List<Entry> getEntries() {
		// This is a view, not a copy: entries added later show up in it, and any attempt to change
		// it throws.
		return Collections.unmodifiableList(entries);
	}

	/** One logged iteration. */
	public static final class Entry {
		/**
		 * This count starts at 1, because Lbfgs logs its loop counter k, which starts at 1.
		 */
		private final int iteration;
		/**
		 * The accepted multiple of the search direction. The distance moved is this value times
		 * the direction's norm.
		 */
		private final double lineSearchStep;
		private final double objectiveValue;
		private final double variablesNorm;
		private final double gradientNorm;

		public Entry(int iteration, double lineSearchStep, double objectiveValue, double variablesNorm,
				double gradientNorm) {
			this.iteration = iteration;
			this.lineSearchStep = lineSearchStep;
			this.objectiveValue = objectiveValue;
			this.variablesNorm = variablesNorm;
			this.gradientNorm = gradientNorm;
		}

		public int getIteration() {
			return iteration;
		}

		public double getLineSearchStep() {
			return lineSearchStep;
		}

		public double getObjectiveValue() {
			return objectiveValue;
		}

		public double getVariablesNorm() {
			return variablesNorm;
		}

		public double getGradientNorm() {
			return gradientNorm;
		}
	}
}
