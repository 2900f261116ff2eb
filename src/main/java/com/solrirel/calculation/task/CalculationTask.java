/*
 * Runs a calculation as a JavaFX background task and returns a map of report models keyed by the
 * translated name of each combination's primary factory. call() delegates to computeResults, which
 * resets the adapter and asks ResultsCalculator for the model combinations, passing this task as
 * progress reporter. It then runs a freshly prepared algorithm for each combination and reports
 * success or errors to the adapter. Through the ProgressReporter methods, the algorithm registers
 * steps with addItem and later starts, updates or finishes them by the returned id. Every such
 * change recomputes the task's overall progress from all registered steps.
 */
package com.solrirel.calculation.task;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AlgorithmException;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.client.TableReadException;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.modelfactory.ModelCombination;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ResultsCalculator;
import com.solrirel.license.core.ReportModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CalculationTask extends Task<Map<String, ReportModel>> implements ProgressReporter {
	/**
	 * Supplies the translation key, the adapter that receives messages, and the session, parent
	 * and settings handed to each algorithm.
	 */
	private final ModelInfo context;
	/**
	 * Insertion-ordered map from step id to step; addItem and refreshProgress lock on the map
	 * itself while inserting or summing.
	 */
	private final Map<UniqueIdHolder, TaskStep> progressItems = new LinkedHashMap<>();

	protected Map<String, ReportModel> computeResults() throws Exception {
		try {
			updateTitle(context.getContext().getTranslationKey().translation());
			context.getAdapter().reset();
			List<ModelCombination> combinations = new ResultsCalculator(context, this).calculate();
			// A null list from the calculator ends the task with no message added here.
			if (combinations == null)
				return null;
			Map<String, ReportModel> reports = new LinkedHashMap<>();
			for (ModelCombination combination : combinations) {
				// After cancellation the loop keeps iterating but skips every remaining
				// combination.
				if (!isCancelled()) {
					context.getAdapter().addGroupHeadline(combination.getSecondaryFactory());
					ReportModel result = runAlgorithm(combination);
					if (result != null) {
						// If two combinations translate to the same primary factory text, the
						// later report replaces the earlier one.
						reports.put(combination.getPrimaryFactory().translation(), result);
					}
				}
			}
			// Partial results are dropped on cancellation: with three combinations cancelled after
			// the first, the task returns null.
			if (isCancelled() || reports.isEmpty()) {
				return null;
			}

			context.getAdapter().addSuccess(Translation.AlgorithmDialog_all_calculations_done.translation());
			return reports;
		} catch (AlgorithmException ex) {
			// Every catch branch returns null, so the task's value is null rather than an
			// exception.
			context.getAdapter().addError(ex);
			return null;
		} catch (TableReadException e) {
			context.getAdapter().addError(ModelError.PROBLEM_WITH_DATAFILE);
			return null;
		} catch (Throwable e) {
			context.getAdapter().addError(ModelError.UNEXPECTED_ERROR);
			ErrorReporter.report(e);
			return null;
		}
	}

	private ReportModel runAlgorithm(ModelCombination combination) throws AlgorithmException {
		AbstractAlgorithm algorithm;
		try {
			algorithm = context.getContext().prepareAlgorithm();
		} catch (Throwable e) {
			// The wrapped exception is not an AlgorithmException, so computeResults reports it as
			// an unexpected error.
			throw new RuntimeException(e);
		}
		algorithm.setInput(context.getSession());
		algorithm.setParent(context.getParent());
		algorithm.setTask(this);
		// This task is passed both as the algorithm's task and as its progress reporter.
		return algorithm.execute(combination.getModel(), context.getSettings(), context, this);
	}

	@Override
	public UniqueIdHolder addItem(LocalizedMessage title, int maxIterationCount) {
		// Each call makes a new id that the caller keeps for the later start, update and finish
		// calls.
		UniqueIdHolder id = new UniqueIdHolder();
		TaskStep step = new TaskStep(id, title.translation(), maxIterationCount);
		synchronized (progressItems) {
			progressItems.put(id, step);
		}
		context.getAdapter().addMessage(step);
		return id;
	}

	@Override
	public void removeItem(LocalizedMessage mainStepName) {
		context.getAdapter().removeItem(mainStepName);
	}

	@Override
	public void startItem(UniqueIdHolder step) {
		// Looks up the step by the id that addItem returned.
		TaskStep progressItem = progressItems.get(step);
		progressItem.start();
		refreshProgress(progressItem);
	}

	@Override
	public void finishItem(UniqueIdHolder step) {
		TaskStep progressItem = progressItems.get(step);
		progressItem.finish();
		refreshProgress(progressItem);
	}

	@Override
	public void updateItem(UniqueIdHolder step, String message, int progress) {
		TaskStep progressItem = progressItems.get(step);
		progressItem.setMessage(message);
		progressItem.updateProgress(progress);
		refreshProgress(progressItem);
	}

	// Overall progress is summed over all registered steps.
	private void refreshProgress(TaskStep progressItem) {
		synchronized (progressItems) {
			// For two steps with totals 10 and 30 and done counts 5 and 30, progress becomes 35 of
			// 40. The message shown comes from the step just changed.
			int maximum = progressItems.values().stream().mapToInt(item -> item.getTotal()).sum();
			updateProgress(progressItems.values().stream().mapToInt(item -> item.getDone()).sum(), maximum);
			updateMessage(progressItem.messageProperty().get());
		}
	}

	@Override
	protected Map<String, ReportModel> call() throws Exception {
		return computeResults();
	}
}
