/*
 * Drives the running main window through its data-file jobs and checks what the model and the
 * views hold afterwards. Each test writes a file into a temporary folder, imports it into one
 * shared project through the import dialog, opens it from the explorer tree and reads the data
 * view's table back as lists of cell texts. A dialog is answered by queuing a handler with
 * answerNextDialog before the action that opens it. waitFor then polls until both the project and
 * the window list show that the job finished. UI state is read only through onFxThread, while the
 * sleeps between polls happen on the test thread.
 */
package com.solrirel;

import static com.solrirel.WorkspaceMenuJobsTest.answerNextDialog;
import static com.solrirel.WorkspaceMenuJobsTest.fire;
import static com.solrirel.FxTestSupport.onFxThread;
import static com.solrirel.WorkspaceMenuJobsTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.Separator2;
import com.solrirel.client.ImportDataFileDialog;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing6.ChartGroup;
import com.solrirel.ui.main.LicensingSettings;

/**
 * The data jobs as the main window runs them: a data file imported into a project through the
 * import dialog (what the Files menu's import entry opens once a file is chosen), opened in the
 * data file view from the explorer, its setup changed and a data group added from the Edit menu.
 */
class DataMenuJobsTest {

	/**
	 * Created once for the whole class, so every test imports into it and its file list grows from
	 * test to test; importFile tells the new file apart by name rather than by count.
	 */
	private static Workspace project;

	/**
	 * Each test writes under its own file name here, so no test overwrites another's input.
	 */
	private static File files;

	@BeforeAll
	static void startWindow() throws Exception {
		// The other class's start brings the main window up first, since the workspace read below
		// needs it.
		WorkspaceMenuJobsTest.startWindow();
		files = Files.createTempDirectory("solrirel-data").toFile();
		// The nanoTime suffix gives each run a project name of its own, so a later run never meets
		// an earlier project of the same name.
		project = onFxThread(() -> com.solrirel.app.core.WorkspaceManager.current().workspaceProperty().get()
				.createWorkspace("Data " + System.nanoTime()));
	}

	/** Polls a condition on the FX thread until it holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 polls spaced 100 ms apart give about 20 seconds before the AssertionError. The
		// condition runs on the FX thread, but the sleep does not, so the FX thread keeps
		// processing while the test waits.
		for (int i = 0; i < 200; i++) {
			if (onFxThread(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Presses the dialog's apply-type button as soon as the preview enables it. */
	static Consumer<DialogPane> pressWhenEnabled(Consumer<DialogPane> before) {
		return pane -> {
			// The apply button is found by its button data and not by its text; a dialog without
			// one makes orElseThrow fail inside the answer.
			ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonData.APPLY).findFirst()
					.orElseThrow();
			Button button = (Button) pane.lookupButton(type);
			// While the preview keeps the button disabled, the check is re-posted 100 ms later
			// through a PauseTransition instead of sleeping. Blocking the FX thread would stop the
			// preview from ever enabling it. The retries have no limit of their own; the caller's
			// waitFor bounds the wait.
			if (button.isDisable()) {
				javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.millis(100));
				pause.setOnFinished(e -> pressWhenEnabled(before).accept(pane));
				pause.play();
				return;
			}
			// before runs only after the button is enabled, so whatever it changes in the dialog
			// lands after the preview has loaded.
			before.accept(pane);
			button.fire();
		};
	}

	/** Imports a file as the Files menu's import entry does after its file chooser. */
	static AppSettingsProvider importFile(File file) throws Exception {
		// The new file is whichever name is missing from this snapshot once the import ends.
		List<String> before = project.listTypes().stream().map(KeyStoreBase::getName).toList();
		// The empty before-step means the import runs with the dialog's settings as the preview
		// found them.
		answerNextDialog(pressWhenEnabled(pane -> {
		}));
		// the dialog closes once its import task has added the data file
		onFxThread(() -> ImportDataFileDialog.createForUpdate(project, file, null, true)
				.show(SolriRelApplication.getScene().getWindow()));
		// Waiting for both conditions keeps the next step from meeting the import dialog while it
		// is still open.
		waitFor(() -> project.listTypes().size() > before.size() && noDialogShows());
		// If more than one new name appears, the first one in listTypes order is taken.
		return project.listTypes().stream().filter(f -> !before.contains(f.getName())).findFirst().orElseThrow();
	}

	static boolean noDialogShows() {
		// A dialog counts as showing when a showing window has a DialogPane as its scene root, so
		// the main window never matches.
		return Window.getWindows().stream().filter(Window::isShowing).noneMatch(w -> w.getScene().getRoot() instanceof DialogPane);
	}

	/** Double-clicks a file of the project in the explorer: a data file opens in the data file view. */
	static void open(AppSettingsProvider dataFile) throws Exception {
		onFxThread(() -> {
			// The tree is shown and expanded first because getTreeItem reaches only expanded rows;
			// a data file inside a collapsed folder would never be selected.
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			com.solrirel.license3.ExplorerPanel.getInstance().expandAll();
			// Clearing first leaves only the matching row selected, whatever an earlier test left.
			tree().getSelectionModel().clearSelection();
			for (int row = 0; row < tree().getExpandedItemCount(); row++) {
				TreeItem<KeyStoreBase> item = tree().getTreeItem(row);
				if (dataFile.equals(item.getValue())) {
					tree().getSelectionModel().select(item);
				}
			}
			// The synthetic click has click count 2 and no position, so what opens depends on the
			// selection made above, not on a row under the pointer.
			tree().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false,
					false, true, false, false, true, false, false, null));
			return null;
		});
		// Both checks run after the FX call has returned, so the view switch has to have happened
		// within the click's handling.
		assertEquals(ToolbarItem.DATAFILE_EDITOR, ReportSession.getInstance().getCurrentItem());
		assertEquals(dataFile, LicensingSettings.getInstance().getCurrentSetup());
	}

	/** The rows of the data file view's table: one list of cell texts a row. */
	@SuppressWarnings("unchecked")
	static List<List<String>> shownRows() throws Exception {
		return onFxThread(() -> {
			// The cast holds for the sections these tests show, where the data view's center is a
			// table of ChartGroup rows.
			TableView<ChartGroup> table = (TableView<ChartGroup>) LicensingSettings.getInstance().getCenter();
			List<List<String>> rows = new ArrayList<>();
			for (ChartGroup row : table.getItems()) {
				List<String> cells = new ArrayList<>();
				// A row becomes its label text followed by each cell's text, and null cells stay
				// null so column positions are kept. In the indicator section, index 2 is
				// therefore the second cell after the label.
				cells.add(row.getLabel() == null ? null : row.getLabel().getText());
				for (com.solrirel.licensing6.ZentitleProvider cell : row.getCells()) {
					cells.add(cell == null ? null : cell.getText());
				}
				rows.add(cells);
			}
			return rows;
		});
	}

	/**
	 * Fires the first toggle button in the data view whose text equals the label; with no match,
	 * orElseThrow fails the test.
	 */
	static void showSection(String label) throws Exception {
		onFxThread(() -> {
			LicensingSettings.getInstance().lookupAll(".toggle-button").stream()
					.map(javafx.scene.control.ToggleButton.class::cast).filter(b -> b.getText().equals(label)).findFirst()
					.orElseThrow().fire();
			return null;
		});
	}

	/**
	 * The CSV has three columns and five cases. The XLSX has two columns over four rows, and the
	 * SAV file has two variables over three cases.
	 */
	@Test
	void csvXlsxAndSpssFilesImportAndShowInTheDataView() throws Exception {
		File csv = new File(files, "survey.csv");
		Files.writeString(csv.toPath(), "x1,x2,g\n1,2,1\n2,3,2\n3,5,1\n4,4,2\n5,7,2\n");
		AppSettingsProvider fromCsv = importFile(csv);
		open(fromCsv);
		showSection(com.solrirel.licensing3.DataSection.INDICATORS.getLabel().translation());
		List<List<String>> rows = shownRows();
		// The indicator section shows one row per column, in file order.
		assertEquals(List.of("x1", "x2", "g"), rows.stream().map(r -> r.get(0)).toList());
		// Columns of plain numbers come in as metric, and the scale letter sits at index 2 of the
		// row.
		assertEquals(ScaleType.METRIC.getLetterToDisplayInModel(), rows.get(0).get(2));

		// the data export the view's csv button runs once a file is chosen
		assertFalse(onFxThread(() -> LicensingSettings.getInstance().lookupAll(".button").stream()
				.filter(b -> !(b instanceof javafx.scene.control.ToggleButton)).findFirst().orElseThrow().isDisabled()));
		// The export's file chooser is skipped; the task is built with the target file and run on
		// this thread, and get hands back the target.
		File exported = new File(files, "export.csv");
		com.solrirel.client.FileCopyTask export = new com.solrirel.client.FileCopyTask(fromCsv, exported);
		export.run();
		assertEquals(exported, export.get());
		List<String> lines = Files.readAllLines(exported.toPath());
		// Six lines are one header and the five cases.
		assertEquals(6, lines.size());
		assertTrue(lines.get(0).contains("x1") && lines.get(0).contains("g"), lines.get(0));

		File xlsx = new File(files, "sheet.xlsx");
		try (OutputStream os = new FileOutputStream(xlsx)) {
			// Row 0 holds the headers q1 and q2; rows 1 to 4 hold r and 2r+1, from 1,3 up to 4,9.
			// finish must run before the stream closes, or the workbook is not written out.
			Workbook workbook = new Workbook(os, "test", "1.0");
			Worksheet sheet = workbook.newWorksheet("Data");
			sheet.value(0, 0, "q1");
			sheet.value(0, 1, "q2");
			for (int r = 1; r <= 4; r++) {
				sheet.value(r, 0, r);
				sheet.value(r, 1, r * 2 + 1);
			}
			workbook.finish();
		}
		open(importFile(xlsx));
		assertEquals(List.of("q1", "q2"), shownRows().stream().map(r -> r.get(0)).toList());

		File sav = new File(files, "spss.sav");
		// The writer is reached by reflection with setAccessible, so its access level does not
		// matter here.
		Class<?> writer = Class.forName("com.solrirel.client.SavFileWriter");
		Method write = writer.getDeclaredMethod("write", File.class, List.class, boolean[].class, List.class);
		write.setAccessible(true);
		// The arguments are the variable names, one flag per variable, and the cases as one Object
		// array each.
		write.invoke(null, sav, List.of("age", "score"), new boolean[] { true, true },
				List.of(new Object[] { 30.0, 1.0 }, new Object[] { 41.5, 2.0 }, new Object[] { 25.0, 4.0 }));
		open(importFile(sav));
		assertEquals(List.of("age", "score"), shownRows().stream().map(r -> r.get(0)).toList());
	}

	@Test
	void aCovarianceFileImportsAndShowsItsMatrix() throws Exception {
		File cov = new File(files, "cov.txt");
		// The header names the two variables followed by mean, standard deviation and cases
		// columns. Each row gives a variable's covariances and then those three values, making a
		// symmetric 2×2 matrix with 1.2 off the diagonal.
		Files.writeString(cov.toPath(), "cov;x1;x2;#mean;#stddev;#cases\nx1;2.25;1.2;3;1.5;120\nx2;1.2;4;4;2;120\n");
		AppSettingsProvider data = importFile(cov);
		assertTrue(data.getSettings().isCovarianceData());
		open(data);
		showSection(com.solrirel.licensing3.DataSection.COVARIANCES.getLabel().translation());
		List<List<String>> rows = shownRows();
		assertEquals(List.of("x1", "x2"), rows.stream().map(r -> r.get(0)).toList());
		// Row 1 is x2, and its cell 1 is its covariance with x1, so 1.2. The comma is turned into
		// a dot because the view may format numbers with a decimal comma.
		assertEquals(1.2, Double.parseDouble(rows.get(1).get(1).replace(',', '.')), 1e-9);
	}

	@Test
	void aCovarianceFileWithoutASquareMatrixShowsTheFormatWarning() throws Exception {
		File cov = new File(files, "bad-cov.txt");
		// Only x1's row is present for two columns, so the matrix is not square.
		Files.writeString(cov.toPath(), "cov;x1;x2;#mean;#stddev;#cases\nx1;2.25;1.2;3;1.5;120\n");
		DialogPane pane = showImportDialog(cov);
		try {
			// The warning is found by its style class, and its parent's visibility shows whether
			// it appears.
			waitFor(() -> pane.lookup(".bg-warning-muted").getParent().isVisible());
			assertTrue(onFxThread(() -> pane.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonData.APPLY)
					.allMatch(t -> pane.lookupButton(t).isDisabled())), "no import of the file");
		} finally {
			// The dialog is hidden even when a check fails, so later tests do not find it showing.
			onFxThread(() -> {
				pane.getScene().getWindow().hide();
				return null;
			});
		}
	}

	/** Opens the import dialog for the file, as the data menu does, and gives its pane. */
	private DialogPane showImportDialog(File file) throws Exception {
		// The answer only completes the future with the pane and presses nothing, so the dialog
		// stays open for the test to inspect.
		java.util.concurrent.CompletableFuture<DialogPane> shown = new java.util.concurrent.CompletableFuture<>();
		answerNextDialog(shown::complete);
		// runLater posts the show without waiting, so this thread goes straight to shown.get,
		// which gives up after 20 seconds.
		javafx.application.Platform.runLater(() -> ImportDataFileDialog.createForUpdate(project, file, null, true)
				.show(SolriRelApplication.getScene().getWindow()));
		return shown.get(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	void aReadWithoutAMatrixNoLongerAsksForTheMatrixCases() throws Exception {
		File cov = new File(files, "cov-no-cases.txt");
		// The cases column holds 0 for both variables.
		Files.writeString(cov.toPath(), "cov;x1;x2;#mean;#stddev;#cases\nx1;2.25;1.2;3;1.5;0\nx2;1.2;4;4;2;0\n");
		DialogPane pane = showImportDialog(cov);
		try {
			Button importButton = onFxThread(() -> (Button) pane.lookupButton(pane.getButtonTypes().stream()
					.filter(t -> t.getButtonData() == ButtonData.APPLY).findFirst().orElseThrow()));
			// the matrix has no positive number of cases: its field shows 0, and no import
			waitFor(() -> pane.lookupAll(".text-field").stream()
					.anyMatch(f -> f.isVisible() && f.getParent().isVisible() && "0".equals(((TextField) f).getText())));
			assertTrue(onFxThread(importButton::isDisabled));
			// read with commas, the file holds one column of texts and no matrix
			onFxThread(() -> {
				// The separator box is the combo box whose items include COMMA.
				@SuppressWarnings("unchecked")
				ComboBox<Separator2> separators = (ComboBox<Separator2>) pane.lookupAll(".combo-box").stream()
						.filter(c -> ((ComboBox<?>) c).getItems().contains(Separator2.COMMA)).findFirst().orElseThrow();
				separators.getSelectionModel().select(Separator2.COMMA);
				return null;
			});
			// Enabling shows that once no matrix is read, a case count of 0 no longer holds the
			// import back.
			waitFor(() -> !importButton.isDisabled());
		} finally {
			onFxThread(() -> {
				pane.getScene().getWindow().hide();
				return null;
			});
		}
	}

	@Test
	void theSetupAndADataGroupFromTheEditMenuChangeWhatTheViewShows() throws Exception {
		File csv = new File(files, "groups.csv");
		// The cases with g = 2 are the 2nd, 4th and 5th, which is why the group made below has
		// three hits.
		Files.writeString(csv.toPath(), "x1,x2,g\n1,2,1\n2,3,2\n3,5,1\n4,4,2\n5,7,2\n");
		AppSettingsProvider data = importFile(csv);
		open(data);
		showSection(com.solrirel.licensing3.DataSection.INDICATORS.getLabel().translation());

		// the setup: x1 becomes ordinal
		answerNextDialog(pressWhenEnabled(pane -> {
			// The setup dialog's indicator table is told apart as the table with three rows (x1,
			// x2, g); item 0 is x1.
			@SuppressWarnings("unchecked")
			TableView<ZentitleProvider> indicators = (TableView<ZentitleProvider>) pane.lookupAll(".table-view").stream()
					.filter(t -> ((TableView<?>) t).getItems().size() == 3).findFirst().orElseThrow();
			indicators.getItems().get(0).setType(ScaleType.ORDINAL);
		}));
		// The menu entry is fired by its name through the shared helper, and the queued answer
		// handles the setup dialog it opens.
		fire("SetupMenuItem");
		waitFor(() -> noDialogShows() && data.getSettings().getIndicator("x1").getScaleInformation().getType() == ScaleType.ORDINAL);
		// Changing the setup reloads the data view, so rows are read only after it reports loaded
		// again.
		waitFor(() -> LicensingSettings.getInstance().loadedProperty().get());
		showSection(com.solrirel.licensing3.DataSection.INDICATORS.getLabel().translation());
		assertEquals(ScaleType.ORDINAL.getLetterToDisplayInModel(), shownRows().get(0).get(2));

		// a data group of the cases with g = 2
		answerNextDialog(pane -> {
			((TextField) pane.lookup(".text-field")).setText("second");
			// The boxes are taken in scene order as column, operator and value, giving g EQUALS 2.
			@SuppressWarnings("unchecked")
			List<ComboBox<Object>> boxes = pane.lookupAll(".combo-box").stream().map(b -> (ComboBox<Object>) b).toList();
			boxes.get(0).setValue("g");
			boxes.get(1).setValue(ComparisonOperator.EQUALS);
			boxes.get(2).setValue("2");
			((Button) pane.lookupButton(com.solrirel.ui.dialog.BaseDialog.DialogAction.apply.getButtonType())).fire();
		});
		fire("AddFilterAction");
		waitFor(() -> noDialogShows() && data.getSettings().getGroupModel().getGroups().size() == 1);
		// The three hits are the 2nd, 4th and 5th cases, whose g is 2.
		assertEquals(3, data.getSettings().getGroupModel().getGroups().get(0).getHits());
		showSection(com.solrirel.licensing3.DataSection.GROUPS.getLabel().translation());
		List<List<String>> groups = shownRows();
		assertEquals(1, groups.size());
		assertTrue(groups.get(0).contains("second"), groups.toString());

		// the group's export link writes its cases into a new data file of the project
		int files = project.listTypes().size();
		// The last cell of the group's row carries the export action, which is run directly rather
		// than clicked. The local files count shadows the folder field from here on.
		onFxThread(() -> {
			@SuppressWarnings("unchecked")
			TableView<ChartGroup> table = (TableView<ChartGroup>) LicensingSettings.getInstance().getCenter();
			com.solrirel.licensing6.ZentitleProvider[] cells = table.getItems().get(0).getCells();
			cells[cells.length - 1].getAction().run();
			return null;
		});
		waitFor(() -> project.listTypes().size() == files + 1 && noDialogShows());
		// The exported file is found by the group's name as prefix, and it must hold the group's
		// three cases.
		AppSettingsProvider exported = project.listTypes().stream().filter(f -> f.getName().startsWith("second")).findFirst()
				.orElseThrow();
		assertEquals(3, exported.getSettings().getNumberOfCases());
		assertFalse(LicensingSettings.getInstance().getColumns().isEmpty());

		// groups generated from the column g, one a value; then all groups cleared
		answerNextDialog(pane -> {
			// The first combo box picks the column the groups are generated from.
			@SuppressWarnings("unchecked")
			ComboBox<String> columns = (ComboBox<String>) pane.lookup(".combo-box");
			columns.setValue("g");
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
		// g has the values 1 and 2, giving two new groups next to the existing "second", so three
		// in all with one row each.
		fire("PasteMenuEntry");
		assertEquals(3, data.getSettings().getGroupModel().getGroups().size());
		assertEquals(3, shownRows().size());
		// The entry fired next asks a yes/no question before clearing; the queued answer presses
		// the YES-type button, after which neither groups nor rows are left.
		answerNextDialog(pane -> ((Button) pane.lookupButton(pane.getButtonTypes().stream()
				.filter(t -> t.getButtonData() == ButtonData.YES).findFirst().orElseThrow())).fire());
		fire("EditUndoEntry");
		assertTrue(data.getSettings().getGroupModel().getGroups().isEmpty());
		assertTrue(shownRows().isEmpty());
	}
}
