/*
 * Tracks a calculation as named steps that are added, started, updated, finished or removed, each
 * with an iteration count, and reports whether the calculation was cancelled. noOp gives an
 * implementation that ignores every call and is never cancelled.
 */
package com.solrirel.common;

import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Receives the progress of a calculation as a list of steps, each with a number of iterations,
 * and tells whether the calculation has been cancelled.
 */
public interface ProgressReporter {

	/** Adds a step of maxIterationCount iterations and returns its id. */
	UniqueIdHolder addItem(LocalizedMessage title, int maxIterationCount);

	void removeItem(LocalizedMessage title);

	void startItem(UniqueIdHolder step);

	void finishItem(UniqueIdHolder step);

	/** Sets the step's message and the number of iterations done. */
	void updateItem(UniqueIdHolder step, String message, int progress);

	boolean isCancelled();

	/** A reporter that records nothing and is never cancelled, for calculations run inside others. */
	static ProgressReporter noOp() {
		// A new anonymous instance is made on every call; it keeps no state.
		return new ProgressReporter() {
			@Override
			public UniqueIdHolder addItem(LocalizedMessage title, int maxIterationCount) {
				// A new id is returned each time, so callers always have a non-null step to pass
				// back.
				return new UniqueIdHolder();
			}

			@Override
			public void removeItem(LocalizedMessage title) {
			}

			@Override
			public void startItem(UniqueIdHolder step) {
			}

			@Override
			public void finishItem(UniqueIdHolder step) {
			}

			@Override
			public void updateItem(UniqueIdHolder step, String message, int progress) {
			}

			@Override
			public boolean isCancelled() {
				// Never cancelled, so a loop that checks this runs until it is done.
				return false;
			}
		};
	}
}
