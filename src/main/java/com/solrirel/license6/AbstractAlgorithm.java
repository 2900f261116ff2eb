/*
 * Runs an algorithm on its data: execute goes through createStageEstimator, which binds the
 * progress reporter, runs the subclass checks, rebuilds the weighting context and calls estimate,
 * and then turns a result into a report through the subclass's createReport. Other algorithms call
 * createStageEstimator directly to reuse only the computation. The weighting context is
 * overwritten on every run, so estimate sees the weighting of the current settings and data, not
 * the one given to the constructor.
 */
package com.solrirel.license6;


import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.Weighting;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.license.core.ReportModel;

/**
 * Base of every algorithm. A run calls three hooks in order: {@link #releaseResources()} (the
 * licence and integrity checks), {@link #estimate(DataModel, ModelFileSettings)} (the
 * computation) and {@link #createReport(DataModel, IndicatorModel, ModelFileSettings)} (the
 * report of the result). Progress goes to the task's {@link ProgressReporter} (see
 * {@link AlgorithmProgress}).
 *
 * @param <D> the data the algorithm runs on
 * @param <R> the result it computes
 */
public abstract class AbstractAlgorithm<D extends DataModel, R extends IndicatorModel> extends AlgorithmProgress {

	private final AlgorithmType algorithmType;
	/** How missing values and case weights enter the computations; set from the settings and the data at each run. */
	protected Weighting context;
	private ModelDocument input;
	private AppSettingsProvider parent;

	protected AbstractAlgorithm(AlgorithmType algorithmType) {
		this(algorithmType, null);
	}

	protected AbstractAlgorithm(AlgorithmType algorithmType, Weighting weighting) {
		this.algorithmType = algorithmType;
		// Without a weighting given, the default weighting serves until the first run replaces it.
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
		// No report is built when estimate returned null or the run was cancelled after estimate
		// finished; both give null to the caller.
		if (result == null || !shouldContinue())
			return null;
		return createReport(data, result, settings).execute(modelInfo);
	}

	/**
	 * Runs only the computation, as one stage of another algorithm (bootstrap samples, second
	 * stages, comparisons), reporting to the given reporter.
	 */
	public final R createStageEstimator(D data, ModelFileSettings settings, ProgressReporter reporter) {
		// The reporter is set first so that the checks and the computation both report to, and are
		// cancelled through, this run's reporter; a null reporter falls back to the no-op one.
		setTask(reporter);
		releaseResources();
		// the weighting column only for a type that takes one (PREDICT's cross-validation in a model comparison does not)
		context = Weighting.fromSettings(settings.getDataSettings(), algorithmType.supportsWeightingVector() ? data.getStringTable() : null);
		return estimate(data, settings);
	}

	public AlgorithmType getAlgorithmType() {
		return algorithmType;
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
}
