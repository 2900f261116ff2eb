/*
 * Background JavaFX task that turns a list of reports into a data file and registers it in a
 * workspace. call delegates to exportData, which builds one statistics entry per report from its
 * name, values and optional scale limits. It then exports the entries to a file through a CSV
 * exporter while forwarding progress, and writes them with semicolon-separated, unquoted settings
 * in the preferred number locale. The file is added to the workspace under the resource key; if
 * that yields an entry, the entry gets the settings and a resource-added event follows. In every
 * other case the task result is null.
 */
package com.solrirel.integrity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import com.solrirel.api.settings.Separator2;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.client.CsvExporter;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.ui.data.common.ListWriter;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class DataFileExportTask extends Task<AppSettingsProvider> {
	private List<ConfidenceCalculator> reports;
	private Workspace fileWriter;
	private String resourceKey;

	protected AppSettingsProvider exportData() throws Exception {
		updateTitle(Translation.Progress_creating_datafile.translation());
		List<ZentitleProvider> calculators = new ArrayList<>();
		updateMessage(Translation.Progress_rendering.translation());
		// Each report maps to exactly one entry, in input order, so the exported data follows the
		// order of the report list.
		reports.forEach((report) -> {
			ZentitleProvider indicatorReport = new ZentitleProvider(report.getName(), null);
			Arrays.stream(report.getValues()).forEach((value) -> indicatorReport.addValue(value));
			// Statistics are computed once all values are added and before any scale data is set.
			indicatorReport.computeStatistics();
			ScaleInformation scaleInformation = report.getScaleInformation();
			// Without scale information the entry keeps whatever type and range its constructor
			// gave it.
			if (scaleInformation != null) {
				indicatorReport.setType(scaleInformation.getType());
				indicatorReport.setMinValue(scaleInformation.getMinValue());
				indicatorReport.setMaxValue(scaleInformation.getMaxValue());
			}
			calculators.add(indicatorReport);
		});
		// The exporter's step and count map directly onto the task's work done and total work.
		File report=new CsvExporter(NumberFormats::format).exportCsv(calculators,(step,count)-> updateProgress(step, count)); 
		// A null file means nothing was exported; the workspace is then left untouched and null is
		// returned.
		if (report != null) {
			AppSettings settings=new AppSettings();
			settings.setEscapeSign(QuoteStyle.NONE);
			settings.setSeparator(Separator2.SEMICOLON);
			settings.setLocale(LicenseManager2.getInstance().getPreferences().getNumberLocale()); 
			ListWriter.write(settings,calculators);
			AppSettingsProvider result = (AppSettingsProvider)fileWriter.addFile(resourceKey, report);
			if (result != null) {
				result.setSettings(settings);
				// Announce the new resource on the FX application thread
				Platform.runLater(() -> SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, result));
				return result;
			}
		}
		return null;
	}

	@Override
	protected AppSettingsProvider call() throws Exception {
		return exportData();
	}

}
