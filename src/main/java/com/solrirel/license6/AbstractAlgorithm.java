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

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.license.core.ReportModel;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Base of every algorithm. A run calls three hooks in order: {@link #releaseResources()} (the
 * licence and integrity checks), {@link #estimate(DataModel, ModelFileSettings)} (the
 * computation) and {@link #createReport(DataModel, IndicatorModel, ModelFileSettings)} (the
 * report of the result). Progress goes to the task's {@link ProgressReporter}.
 *
 * @param <D> the data the algorithm runs on
 * @param <R> the result it computes
 */
public abstract class AbstractAlgorithm<D extends DataModel, R extends IndicatorModel> {

	private final AlgorithmType algorithmType;
	/** How missing values and case weights enter the computations. */
	protected final Weighting context;
	private ProgressReporter progressMonitor = ProgressReporter.noOp();
	private ModelDocument input;
	private AppSettingsProvider parent;

	protected AbstractAlgorithm(AlgorithmType algorithmType) {
		this(algorithmType, null);
	}

	protected AbstractAlgorithm(AlgorithmType algorithmType, Weighting weighting) {
		this.algorithmType = algorithmType;
		this.context = weighting != null ? weighting : Weighting.defaultInstance;
	}

	/** Licence and integrity checks run before each computation. */
	protected abstract void releaseResources();

	/** Computes the result; null when the run was cancelled. */
	protected abstract R estimate(D data, ModelFileSettings settings);

	protected abstract AbstractReport<D, R> createReport(D data, R result, ModelFileSettings settings);

	/**
	 * Runs the algorithm and builds its report; null when the run was cancelled.
	 */
	public final ReportModel execute(D data, ModelFileSettings settings, ModelInfo modelInfo,
			ProgressReporter reporter) {
		R result = createStageEstimator(data, settings, reporter);
		if (result == null || !shouldContinue())
			return null;
		return createReport(data, result, settings).execute(modelInfo);
	}

	/**
	 * Runs only the computation, as one stage of another algorithm (bootstrap samples, second
	 * stages, comparisons), reporting to the given reporter.
	 */
	public final R createStageEstimator(D data, ModelFileSettings settings, ProgressReporter reporter) {
		setTask(reporter);
		releaseResources();
		return estimate(data, settings);
	}

	public AlgorithmType getAlgorithmType() {
		return algorithmType;
	}

	public void setTask(ProgressReporter reporter) {
		this.progressMonitor = reporter != null ? reporter : ProgressReporter.noOp();
	}

	public ProgressReporter getProgressMonitor() {
		return progressMonitor;
	}

	public void setInput(ModelDocument input) {
		this.input = input;
	}

	public ModelDocument getInput() {
		return input;
	}

	public void setParent(AppSettingsProvider parent) {
		this.parent = parent;
	}

	public AppSettingsProvider getParent() {
		return parent;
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
		finishProgress(startProgress(1, message));
	}

	/** Runs the action as one progress step. */
	protected void runStep(LocalizedMessage title, Runnable action) {
		UniqueIdHolder step = startProgress(1, title);
		action.run();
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
				for (int i = 0; i < samples && shouldContinue(); i++) {
					recorder.accept(i, tasks.apply(i).call());
					updateProgress(step, i + 1);
				}
			} else {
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
					executor.shutdownNow();
				}
			}
		} catch (ExecutionException e) {
			throw rethrow(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (Exception e) {
			throw rethrow(e);
		}
		finishProgress(step);
	}

	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof RuntimeException)
			return (RuntimeException) cause;
		if (cause instanceof Error)
			throw (Error) cause;
		return new IllegalStateException(cause);
	}
}
