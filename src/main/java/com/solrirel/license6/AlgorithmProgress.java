/*
 * Wraps the progress reporter that an algorithm reports its steps to and polls for cancellation.
 * Until setTask is called, and after setTask(null), everything goes to a no-op reporter, so the
 * step methods never need a null check. Steps are opened with startProgress, advanced with
 * updateProgress and closed with finishProgress; setStatus, runStep and runSamples build on these
 * three, and runSamples also spreads sample tasks over a thread pool and gathers their results in
 * sample order.
 */
package com.solrirel.license6;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * The progress and cancellation side of an algorithm: its steps go to the task's
 * {@link ProgressReporter}. Kept apart from {@link AbstractAlgorithm} so that algorithms extending
 * it without type arguments still see these methods with their generic types.
 */
public abstract class AlgorithmProgress {

	private ProgressReporter progressMonitor = ProgressReporter.noOp();

	public void setTask(ProgressReporter reporter) {
		this.progressMonitor = reporter != null ? reporter : ProgressReporter.noOp();
	}

	public ProgressReporter getProgressMonitor() {
		return progressMonitor;
	}

	/** False once the run has been cancelled. */
	protected boolean shouldContinue() {
		return !progressMonitor.isCancelled();
	}

	/** Adds and starts a progress step of the given number of iterations. */
	protected UniqueIdHolder startProgress(int iterations, LocalizedMessage title) {
		UniqueIdHolder id = progressMonitor.addItem(title, iterations);
		progressMonitor.startItem(id);
		return id;
	}

	protected void updateProgress(UniqueIdHolder step, int done) {
		progressMonitor.updateItem(step, null, done);
	}

	protected void finishProgress(UniqueIdHolder step) {
		progressMonitor.finishItem(step);
	}

	/** Shows a message as a finished step of its own. */
	protected void setStatus(LocalizedMessage message) {
		// One step of one iteration, started and finished at once, so the message shows as done.
		finishProgress(startProgress(1, message));
	}

	/** Runs the action as one progress step. */
	protected void runStep(LocalizedMessage title, Runnable action) {
		UniqueIdHolder step = startProgress(1, title);
		action.run();
		// Reached only when the action returns normally; an exception leaves the step started and
		// unfinished.
		finishProgress(step);
	}

	/**
	 * Runs one task per sample (in parallel when asked) and hands each result with its sample
	 * index to the recorder, in sample order. Stops early when the run is cancelled; a failing
	 * sample is rethrown.
	 */
	protected <T> void runSamples(LocalizedMessage title, int samples, boolean parallel, IntFunction<Callable<T>> tasks,
			BiConsumer<Integer, T> recorder) {
		UniqueIdHolder step = startProgress(samples, title);
		try {
			if (!parallel) {
				// Cancellation is checked before each sample; with 3 samples the step is updated
				// to 1, 2 and 3.
				for (int i = 0; i < samples && shouldContinue(); i++) {
					recorder.accept(i, tasks.apply(i).call());
					updateProgress(step, i + 1);
				}
			} else {
				// One thread per available processor; every task is submitted at once, and results
				// are then taken in index order, each get waiting for that sample even when later
				// ones are done.
				ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
				try {
					List<Future<T>> futures = new ArrayList<>(samples);
					for (int i = 0; i < samples; i++)
						futures.add(executor.submit(tasks.apply(i)));
					for (int i = 0; i < samples && shouldContinue(); i++) {
						recorder.accept(i, futures.get(i).get());
						updateProgress(step, i + 1);
					}
				} finally {
					// In the finally block, so on cancellation or failure the remaining tasks are
					// interrupted and queued ones are never started.
					executor.shutdownNow();
				}
			}
		} catch (ExecutionException e) {
			// The wrapping exception is dropped so that callers see the sample's own exception.
			throw rethrow(e.getCause());
		} catch (InterruptedException e) {
			// The interrupt flag is set again before throwing, so code further up the thread can
			// still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (Exception e) {
			throw rethrow(e);
		}
		// Reached also after a cancellation ends the loops early, so the step is closed whether or
		// not every sample ran.
		finishProgress(step);
	}

	/**
	 * Unchecked exceptions come back as they are, errors are thrown from here, and checked ones
	 * are wrapped in an IllegalStateException; callers write throw rethrow(...) so the compiler
	 * sees every path end.
	 */
	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof RuntimeException)
			return (RuntimeException) cause;
		if (cause instanceof Error)
			throw (Error) cause;
		return new IllegalStateException(cause);
	}
}
