/*
 * Runs as a JavaFX Task. call() fixes the output format in the settings and writes either the
 * selected columns or the selected covariance block to a file. It then either copies that file
 * over the target or adds it to the workspace. For a rewritten raw-data file, the kept data groups
 * are checked again against the columns as written. Only a newly added file is announced on the
 * event bus, from the FX thread, and progress goes through the Task's update methods.
 */
package com.solrirel.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RuleEvaluator;
import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.Separator2;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.data.common.ListWriter;

/**
 * The import of a data set that the import dialog has read: writes the selected columns (or, for
 * covariance data, the selected part of the matrix) as a data file of the program's own form
 * (semicolon separated, numbers in the chosen locale) with its settings. A new data file goes
 * into the project under the given name; a data file that is set up again is written over.
 */
public class ApplicationMain2 extends Task<AppSettingsProvider> {

	private final List<ZentitleProvider> items;
	private final ScaleGroup matrix;
	private final AppSettingsProvider target;
	private final Workspace workspace;
	private final String name;

	/**
	 * @param items the columns read from the file, with the user's choices
	 * @param matrix the covariance data read from the file, or null for raw data
	 * @param target the data file to write over, or null to add a new one
	 * @param workspace the project a new data file goes into
	 * @param name the file name of a new data file
	 */
	public ApplicationMain2(List<ZentitleProvider> items, ScaleGroup matrix, AppSettingsProvider target, Workspace workspace, String name) {
		// A copy, so changes to the caller's list after construction do not change what is
		// written.
		this.items = new ArrayList<>(items);
		this.matrix = matrix;
		this.target = target;
		this.workspace = workspace;
		this.name = name;
	}

	@Override
	protected AppSettingsProvider call() throws Exception {
		updateTitle(Translation.Progress_creating_datafile.translation());
		updateMessage(Translation.Progress_writing_data.translation());
		// a data file set up again keeps its other settings, its data groups among them
		AppSettings settings = target != null ? target.getSettings() : new AppSettings();
		// Separator, quote style and number locale are set so that the stored settings describe
		// the file as written, whatever format the source file had.
		settings.setSeparator(Separator2.SEMICOLON);
		settings.setEscapeSign(QuoteStyle.NONE);
		settings.setLocale(LicenseManager2.getInstance().getPreferences().getNumberLocale());
		// Covariance data is written from the matrix; raw data from the selected columns.
		File data = matrix != null ? writeMatrix(settings) : writeColumns(settings);

		AppSettingsProvider result;
		if (target != null) {
			// Overwrites the target's file in place; the target object itself is returned as the
			// result.
			FileUtils.copyFile(data, target.getFile());
			result = target;
		} else {
			result = (AppSettingsProvider) workspace.addFile(name, data);
			// A null from addFile ends the task with null, without setting settings, evaluating
			// groups or posting an event.
			if (result == null) {
				return null;
			}
		}
		result.setSettings(settings);
		// Groups are evaluated again only for a rewritten raw-data file; a new file and covariance
		// data skip this step.
		if (target != null && matrix == null) {
			// the kept groups are evaluated again on the data as written, as Apply does; a group on
			// a column that is gone is dropped
			evaluateGroups(settings, CsvTableSource.create(result).read(new ProgressListener.NoOpProgressListener()));
			// Set again so the groups changed by evaluateGroups are stored with the result.
			result.setSettings(settings);
		}
		if (target == null) {
			// Posted with runLater because call() may run off the FX thread; only new files are
			// announced.
			Platform.runLater(() -> SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, result));
		}
		return result;
	}

	/**
	 * Evaluates the data groups of the settings again on the given columns; a group on a column
	 * that is not among them is dropped.
	 */
	public static void evaluateGroups(AppSettings settings, List<ZentitleProvider> columns) {
		Set<String> names = columns.stream().map(ZentitleProvider::getName).collect(Collectors.toSet());
		// A group is dropped if any of its terms names an absent column; for example, a group on
		// age and sex goes when sex is no longer among the columns.
		settings.getGroupModel().getGroups().removeIf(g -> g.getTerms().stream().anyMatch(t -> !names.contains(t.getName())));
		// Each surviving group gets as its hits the number of matches RuleEvaluator yields over
		// the columns.
		settings.getGroupModel().getGroups().forEach(g -> g.setHits((int) RuleEvaluator.evaluate(columns, g).count()));
	}

	/** The selected columns under their labels, with the chosen scales. */
	private File writeColumns(AppSettings settings) {
		List<ZentitleProvider> columns = new ArrayList<>();
		for (ZentitleProvider item : items) {
			if (!item.isSelected()) {
				continue;
			}
			// The new column is named by the item's label and is given null as its missing-value
			// marker.
			ZentitleProvider column = new ZentitleProvider(item.getLabel(), null);
			// Numeric cells are copied as their number and all others as their text.
			item.getValues().forEach(v -> column.addValue(v.isNumeric() ? v.getNumber() : v.getText()));
			// Statistics are computed from the copied values; the chosen type and range are then
			// copied over from the item.
			column.computeStatistics();
			column.setType(item.getType());
			column.setMinValue(item.getMinValue());
			column.setMaxValue(item.getMaxValue());
			columns.add(column);
		}
		// The exporter's step and count are forwarded to the Task's progress.
		File file = new CsvExporter(NumberFormats::formatNumber).exportCsv(columns, (step, count) -> updateProgress(step, count));
		// The column details go into the settings after the file has been written.
		ListWriter.write(settings, columns);
		return file;
	}

	/** The selected indicators of the covariance data, with their means and deviations. */
	private File writeMatrix(AppSettings settings) {
		// Only selected entries are kept, in matrix order, so output index i is the i-th selected
		// entry.
		List<ScaleGroup.ScaleEntry> entries = matrix.getEntries().stream().filter(ScaleGroup.ScaleEntry::isSelected).collect(Collectors.toList());
		int n = entries.size();
		double[][] values = new double[n][n];
		IndicatorDetails[] indicators = new IndicatorDetails[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// Values are looked up by entry name, which yields the n by n block of the
				// selected indicators. Selecting A and C out of A, B and C gives a 2 by 2 block of
				// rows and columns A and C.
				values[i][j] = matrix.getLimits().valueAt(entries.get(i).getName(), entries.get(j).getName());
			}
			IndicatorDetails details = new IndicatorDetails();
			details.setIndex(i);
			details.setName(entries.get(i).getDisplayName());
			details.setMean(entries.get(i).getMean());
			details.setStandardDeviation(entries.get(i).getStdDev());
			// Every indicator gets the matrix's case count, with zero missing values and zero
			// strings.
			details.setNumberOfRecords(matrix.getCases());
			details.setNumberOfMissingValues(0);
			details.setNumberOfStrings(0);
			indicators[i] = details;
		}
		settings.setIndicators(indicators);
		// The covariances are keyed by display names, while the values above were looked up by
		// names.
		settings.setIndicatorCovariances(new CorrelationMatrix(
				entries.stream().map(ScaleGroup.ScaleEntry::getDisplayName).collect(Collectors.toList()), values));
		settings.setNumberOfCases(matrix.getCases());
		// Marks the settings as covariance data before the covariance file is written from them.
		settings.setCovarianceData(true);
		return new CovarianceExporter(NumberFormats::formatNumber).writeCovarianceFile(settings, (step, count) -> updateProgress(step, count));
	}
}
