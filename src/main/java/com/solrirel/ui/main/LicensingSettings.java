/*
 * Shows the chosen data file in a view whose top bar switches between data sections and exports
 * the cases; a single shared instance also serves the data menu. refresh reads the file's settings
 * and, for raw data, its columns, applying stored scales; showSection then rebuilds the centre
 * table from the cached items and settings for the selected section. Group edits, deletions and
 * exports come from row actions of the groups table, which write the file's settings and refresh
 * again. The loaded flag controls the export button and the centre content.
 */
package com.solrirel.ui.main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RuleEvaluator;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CellValue;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.FileCopyTask;
import com.solrirel.client.ProgressListener;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.LicenseObserver;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing3.DataGroupDialog;
import com.solrirel.licensing3.DataSection;
import com.solrirel.licensing6.SpreadsheetAdapterUtil;
import com.solrirel.licensing6.TableModel;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.common.shared.ScaleTable;
import com.solrirel.ui.core.AddGroupTask;
import com.solrirel.util.core.common.Chart;

/**
 * The data file view (DATAFILE_EDITOR): the data file chosen in the project explorer, shown by
 * section (indicators, covariances, correlations, data groups, raw data). It is also the service
 * the data menu works with: the open data file, its columns, and its data groups.
 */
public class LicensingSettings extends BorderPane implements LicenseObserver {

	/** How many cases the raw data section shows. */
	static final int RAW_ROWS = 100;

	/**
	 * One shared view, made on the first getInstance call and kept for the rest of the run.
	 */
	private static LicensingSettings instance;

	public static LicensingSettings getInstance() {
		if (instance == null) {
			instance = new LicensingSettings();
		}
		return instance;
	}

	/**
	 * The file shown; setting it does not reload anything by itself, refresh does.
	 */
	private final ObjectProperty<AppSettingsProvider> dataFile = new SimpleObjectProperty<>();
	/**
	 * Columns of the last successful read; empty for covariance data or after a failed read.
	 */
	private final ObservableList<ZentitleProvider> items = FXCollections.observableArrayList();
	private final BooleanProperty loaded = new SimpleBooleanProperty(false);
	private final ObjectProperty<DataSection> section = new SimpleObjectProperty<>(DataSection.INDICATORS);
	/**
	 * Settings as of the last refresh. Group edit and export look groups up here, while save and
	 * delete read the file's settings again.
	 */
	private AppSettings settings = new AppSettings();

	LicensingSettings() {
		HBox sections = new HBox(5);
		sections.setPadding(new Insets(5));
		ToggleGroup toggles = new ToggleGroup();
		for (DataSection s : DataSection.values()) {
			ToggleButton button = new ToggleButton(s.getLabel().translation());
			button.setToggleGroup(toggles);
			button.setSelected(s == section.get());
			button.setOnAction(e -> {
				// Re-selects the button because a ToggleGroup lets a click on the selected toggle
				// deselect it, which would leave no section marked.
				button.setSelected(true);
				section.set(s);
			});
			sections.getChildren().add(button);
		}
		// writes the open data file's cases into a csv file
		Button export = new Button(Translation.DataFileEditor_excel_csv.translation());
		// Export is possible only after a successful load.
		export.disableProperty().bind(loaded.not());
		export.setOnAction(e -> exportCsv());
		sections.getChildren().add(export);
		setTop(sections);
		// Every section change rebuilds the centre table from the cached data, without reading the
		// file.
		section.addListener((o, old, s) -> showSection());
	}

	/** Shown: opens the data file chosen in the project explorer; the toolbar leads back to the explorer. */
	@Override
	public void onShown(ToolbarItem item) {
		MainToolBar toolbar = MainToolBar.getInstance();
		toolbar.clearItems();
		toolbar.addBrand(ReportSession.getInstance().getBrandAction());
		// With nothing chosen in the explorer, the previous file stays open and is simply
		// reloaded.
		AppSettingsProvider chosen = ExplorerSelection.getInstance().dataFileProperty().get();
		if (chosen != null) {
			dataFile.set(chosen);
		}
		refresh();
	}

	/** The data file open in the view, or null. */
	public AppSettingsProvider getCurrentSetup() {
		// Gives the same answer as getDataFile.
		return dataFile.get();
	}

	/** The data file open in the view, or null. */
	public AppSettingsProvider getDataFile() {
		return dataFile.get();
	}

	/** The columns of the open data file, with their cells. */
	public List<ZentitleProvider> getColumns() {
		return items;
	}

	/** True while the data of a file is loaded. */
	public BooleanExpression loadedProperty() {
		return loaded;
	}

	/**
	 * Reads the open data file and its settings again and shows them.
	 */
	public void refresh() {
		// Clearing first ensures that a failed read leaves neither stale columns nor a set loaded
		// flag.
		items.clear();
		loaded.set(false);
		AppSettingsProvider file = dataFile.get();
		if (file == null) {
			setCenter(null);
			return;
		}
		try {
			settings = file.getSettings();
			// Covariance data has no cases to read, so items stays empty and only the settings are
			// shown.
			if (!settings.isCovarianceData()) {
				List<ZentitleProvider> read = CsvTableSource.create(file).read(new ProgressListener.NoOpProgressListener());
				for (ZentitleProvider item : read) {
					// A scale saved for a column overrides what the read produced; columns without
					// a saved scale keep their read values.
					ScaleInformation scale = settings.getScaleInformation(item.getName());
					if (scale != null) {
						item.setType(scale.getType());
						item.setMinValue(scale.getMinValue());
						item.setMaxValue(scale.getMaxValue());
					}
				}
				items.setAll(read);
			}
			loaded.set(true);
		} catch (RuntimeException e) {
			ErrorReporter.report(e);
			Dialogs.showError(Translation.PathModelEditor_an_unexpected_error_occured, Translation.DataFileEditor_source_file_error_msg);
		}
		showSection();
	}

	private void exportCsv() {
		File file = com.solrirel.licensing.InfoProvider.saveCsvFile();
		if (file != null) {
			// Runs a FileCopyTask from the open data file to the file the user chose.
			Dialogs.runTask(true, new FileCopyTask(dataFile.get(), file), result -> Dialogs.notifyFile());
		}
	}

	/**
	 * Stores a data group in the open data file's settings: a group with the same id is replaced,
	 * a new one is added.
	 */
	public void saveGroup(GroupDefinition group) {
		AppSettingsProvider file = dataFile.get();
		if (file == null) {
			return;
		}
		AppSettings current = file.getSettings();
		List<GroupDefinition> groups = current.getGroupModel().getGroups();
		// A group whose id is null never matches, so saving such a group again adds a second copy.
		groups.removeIf(g -> g.getId() != null && g.getId().equals(group.getId()));
		groups.add(group);
		// The group list was changed in place on the settings object just read, and that object is
		// written back whole; refresh then reloads it.
		file.setSettings(current);
		refresh();
	}

	private void deleteGroup(UUID id) {
		AppSettingsProvider file = dataFile.get();
		// Reached only from the groups table, which is built only while a file is loaded.
		AppSettings current = file.getSettings();
		current.getGroupModel().getGroups().removeIf(g -> id.equals(g.getId()));
		file.setSettings(current);
		refresh();
	}

	private void editGroup(UUID id) {
		// The group object from the cached settings is changed in place and then saved, replacing
		// the stored group with the same id.
		GroupDefinition group = settings.getGroupModel().getGroups().stream().filter(g -> id.equals(g.getId())).findFirst().orElse(null);
		if (group == null) {
			return;
		}
		DataGroupDialog dialog = new DataGroupDialog(items, group.getName(), group.getLogic(), group.getTerms());
		// Nothing changes unless the dialog confirms. Then the hits are recounted in a background
		// task before saveGroup stores the group.
		if (dialog.show().orElse(false)) {
			group.setName(dialog.getGroupName());
			group.setLogic(dialog.getLogicalOperator());
			group.setTerms(dialog.getTermDefinitions());
			Dialogs.runTask(true, new AddGroupTask.Request(dataFile.get(), group), this::saveGroup);
		}
	}

	/** Writes the cases of a data group into a new data file of the project. */
	private void exportGroup(UUID id) {
		GroupDefinition group = settings.getGroupModel().getGroups().stream().filter(g -> id.equals(g.getId())).findFirst().orElse(null);
		AppSettingsProvider file = dataFile.get();
		if (group == null || file == null || items.isEmpty()) {
			return;
		}
		// Indices of the cases that match the group's rules, in the order the evaluator yields
		// them.
		int[] cases = RuleEvaluator.evaluate(items, group).toArray();
		List<ZentitleProvider> columns = new ArrayList<>();
		for (ZentitleProvider item : items) {
			ZentitleProvider column = new ZentitleProvider(item.getName(), null);
			for (int c : cases) {
				CellValue value = item.getValues().get(c);
				// Numeric cells are copied as numbers and all others as text, so the new column
				// keeps its categories; the source column's scale settings are copied after the
				// statistics.
				column.addValue(value.isNumeric() ? value.getNumber() : value.getText());
			}
			column.computeStatistics();
			column.setType(item.getType());
			column.setMinValue(item.getMinValue());
			column.setMaxValue(item.getMaxValue());
			columns.add(column);
		}
		// A default name in the file's project is derived from the group name, and the extension
		// is appended to it.
		String name = Chart.createDefaultName(file.getConfig(), group.getName(), "txt") + ".txt";
		// The task's result is ignored.
		Dialogs.runTask(true, new ApplicationMain2(columns, null, null, file.getConfig(), name), result -> {
		});
	}

	private void showSection() {
		// Without loaded data the centre stays empty, whatever section is chosen.
		if (!loaded.get()) {
			setCenter(null);
			return;
		}
		TableModel model;
		switch (section.get()) {
		case COVARIANCES:
		case CORRELATIONS:
			Matrix<String, String> matrix = matrix(section.get() == DataSection.CORRELATIONS);
			if (matrix == null) {
				// Missing stored covariances, or fewer than two usable columns or cases, show the
				// error message instead of a table.
				setCenter(new Label(Translation.DataFileEditor_source_file_error_msg.translation()));
				return;
			}
			model = SpreadsheetAdapterUtil.fromCrosstab(matrix);
			break;
		case GROUPS:
			model = SpreadsheetAdapterUtil.fromFactorSummaries(settings.getGroupModel().getGroups(), this::editGroup, this::deleteGroup,
					this::exportGroup);
			break;
		case RAW:
			// Only the first RAW_ROWS cases are passed on for display.
			model = SpreadsheetAdapterUtil.fromTermRows(items, RAW_ROWS);
			break;
		default:
			// Any other section, INDICATORS included, lists the stored per-indicator statistics.
			model = SpreadsheetAdapterUtil.buildDescriptiveTable(Arrays.asList(settings.getIndicators()));
		}
		setCenter(new ScaleTable(model));
	}

	/**
	 * The covariances or correlations of the numeric indicators: stored ones for covariance data,
	 * else worked out from the cases that have a number in every numeric column.
	 */
	private Matrix<String, String> matrix(boolean correlations) {
		List<String> names;
		double[][] values;
		if (settings.isCovarianceData()) {
			CorrelationMatrix stored = settings.getIndicatorCovariances();
			if (stored == null) {
				return null;
			}
			names = stored.getNames();
			values = stored.getValues();
			if (correlations) {
				double[][] r = new double[names.size()][names.size()];
				for (int i = 0; i < names.size(); i++) {
					for (int j = 0; j < names.size(); j++) {
						// Each covariance is divided by the square root of the product of the two
						// variances: a covariance of 2 with variances 4 and 9 gives 2 / 6 ≈ 0.33,
						// and the diagonal becomes 1.
						r[i][j] = values[i][j] / Math.sqrt(values[i][i] * values[j][j]);
					}
				}
				values = r;
			}
		} else {
			// Only columns without a category cell count as numeric; missing cells do not exclude
			// a column.
			List<ZentitleProvider> numeric = items.stream().filter(i -> i.getValues().stream().noneMatch(CellValue::isCategory))
					.collect(Collectors.toList());
			if (numeric.size() < 2) {
				return null;
			}
			// The columns' labels, not their names, head the matrix rows and columns.
			names = numeric.stream().map(ZentitleProvider::getLabel).collect(Collectors.toList());
			List<double[]> rows = new ArrayList<>();
			// The case count is taken from the first numeric column, and every column is indexed
			// with it.
			int cases = numeric.get(0).getValues().size();
			for (int c = 0; c < cases; c++) {
				int row = c;
				// Listwise deletion: a case is kept only when every numeric column has a number
				// there, so one missing cell drops the whole case.
				if (numeric.stream().allMatch(i -> i.getValues().get(row).isNumeric())) {
					rows.add(numeric.stream().mapToDouble(i -> i.getValues().get(row).getNumber()).toArray());
				}
			}
			// Commons Math needs at least two rows for a covariance or correlation matrix, so
			// fewer usable cases return null.
			if (rows.size() < 2) {
				return null;
			}
			double[][] data = rows.toArray(new double[0][]);
			// Covariance here is the bias-corrected sample covariance, which divides by n minus 1.
			values = correlations ? new PearsonsCorrelation(data).getCorrelationMatrix().getData()
					: new Covariance(data).getCovarianceMatrix().getData();
		}
		// Rows and columns carry the same names, in the same order.
		Matrix<String, String> matrix = new Matrix<>(names, names);
		for (int i = 0; i < names.size(); i++) {
			for (int j = 0; j < names.size(); j++) {
				matrix.set(i, j, values[i][j]);
			}
		}
		return matrix;
	}
}
