/*
 * Drives the main window end to end around a calculated PLS result. Each test calculates a small
 * report from a seed, hands it to the calculation service as a finished request, and then works
 * the report viewer, compare viewer, toolbar, exporters or project explorer as a user would. All
 * tests share one window built in the class setup and the singletons behind it (report session,
 * toolbar, compare viewer, workspace manager), so each test opens its own result and reads state
 * back through those singletons. Node reads and button presses go through onFxThread. Answers to
 * dialogs are queued with Platform.runLater before the button fires, so they run once the dialog
 * that button opens is showing.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.dhatim.fastexcel.reader.ReadableWorkbook;

import com.solrirel.booking.model2.HtmlExportTask;
import com.solrirel.compare.integrity.DiffTable;
import com.solrirel.compare.ui.ComparePanel;
import com.solrirel.compare.ui.CompareViewer;
import com.solrirel.core.CalculationService;
import com.solrirel.gui.model.model.ReportRequest;
import com.solrirel.integrity.ReportEditor;
import com.solrirel.integrity.TripleTableView;
import com.solrirel.jarverify.SmallPlsReport;
import com.solrirel.license.core.ActionRef;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license.ui2.ExcelReportWriter;
import com.solrirel.license4.ReportSession;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.licensing4.ChartCustomizePane;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing9.Translation;

/**
 * A calculated PLS result in the main window, behind the licence check (the test's registry
 * allows every feature): the report viewer shows its sections with their tables and charts, and
 * the compare viewer shows two results side by side.
 */
class ReportViewerTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		// Points homeDirectory at a fresh temporary folder before the toolkit starts, so files the
		// window keeps under it start empty on every run.
		System.setProperty("homeDirectory", java.nio.file.Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		// Every feature is allowed, so no locked-feature dialog gets between the tests and the
		// views they open.
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		// Builds and shows the single main window that every test here works in; it is built on
		// the FX thread because it creates scene nodes.
		onFxThread(() -> {
			Stage stage = new Stage();
			SolriRelApplication.createWindow(stage);
			stage.show();
			return null;
		});
	}

	/** Hands the calculated report to the report viewer as the model editor does after a calculation. */
	private static ResultViewModel calculateAndOpen(long seed) throws Exception {
		// The seed goes straight to SmallPlsReport.calculate, and each test passes a different
		// one.
		ReportModel report = SmallPlsReport.calculate(seed);
		// The report is the request's only entry, under the key Complete; the UUID keeps each
		// request distinct, and the remaining arguments are fixed labels plus the PLS algorithm.
		ReportRequest request = new ReportRequest(UUID.randomUUID().toString(), "4.1.1.1", Map.of("Complete", report), null,
				List.of(), "project", "project", "model", "data", "data.csv", AlgorithmType.PLS);
		// The request is initialized on the test thread; submitting and opening it then happen on
		// the FX thread because both touch views.
		request.initialize();
		return onFxThread(() -> {
			// The project of the submitted job is the view model the viewer will show; openReport
			// then switches the window to the report viewer.
			ResultViewModel result = CalculationService.getInstance().submit(request).getProject();
			CalculationService.getInstance().openReport(request);
			return result;
		});
	}

	/** The nodes of the type in the node's tree, scroll panes' content included. */
	static <T> List<T> find(Node node, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		if (type.isInstance(node)) {
			found.add(type.cast(node));
		}
		// A ScrollPane's content is followed on its own, so nodes inside the pane are found even
		// when its children list does not hold that content.
		if (node instanceof ScrollPane scroll && scroll.getContent() != null) {
			found.addAll(find(scroll.getContent(), type));
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	@Test
	void aCalculatedResultOpensInTheReportViewerWithItsSectionsTablesAndCharts() throws Exception {
		ResultViewModel result = calculateAndOpen(11);

		// openReport leaves the report viewer as the current view, showing this very result
		// object.
		assertEquals(ToolbarItem.REPORT_VIEWER, ReportSession.getInstance().getCurrentItem());
		assertSame(result, ReportSession.getInstance().getShownResult());
		ReportEditor viewer = (ReportEditor) ReportSession.getInstance().getView(ToolbarItem.REPORT_VIEWER);
		// The first tree view in the viewer is its navigation tree; the values of its top-level
		// items are the report types.
		TreeView<?> tree = find(viewer, TreeView.class).get(0);
		List<Object> types = tree.getRoot().getChildren().stream().map(TreeItem::getValue).map(Object.class::cast).toList();
		assertTrue(types.contains(ReportType.FINAL));
		assertTrue(types.contains(ReportType.QUALITY));
		// the first section is shown: the path coefficients with their tables
		assertEquals(new ActionRef(ReportType.FINAL, 0), result.positionProperty().get().getTarget());
		// find walks live scene nodes, so even this read runs on the FX thread.
		assertFalse(onFxThread(() -> find(viewer, TripleTableView.class)).isEmpty());

		List<XYChart<?, ?>> charts = onFxThread(() -> {
			// Steps through the QUALITY sections and stops at the first one that shows a chart;
			// that section stays selected, so every button pressed below acts on its tables and
			// charts.
			for (int i = 0; i < result.getSelectedGroup().getItems(ReportType.QUALITY).size(); i++) {
				result.setSelection(new ActionRef(ReportType.QUALITY, i));
				List<XYChart> shown = find(viewer, XYChart.class);
				if (!shown.isEmpty()) {
					// Narrows the raw XYChart list to wildcard-typed charts for the caller.
					return shown.stream().<XYChart<?, ?>>map(c -> c).toList();
				}
			}
			return List.of();
		});
		assertFalse(charts.isEmpty());
		// The chart must carry at least one series, not merely be laid out empty.
		assertFalse(charts.get(0).getData().isEmpty());

		// the toolbar offers to save the result and to compare it
		List<String> toolbar = onFxThread(() -> find(MainToolBar.getInstance(), Button.class).stream().map(Button::getText).toList());
		assertTrue(toolbar.contains(Translation.main_menu_file_save.translation()));
		assertTrue(toolbar.contains(Translation.reporting_compare.translation()));

		// a chart's properties open with its button; a table is copied for a spreadsheet
		String copied = onFxThread(() -> {
			// Uses the first customize pane in the section selected above; it starts hidden until
			// the properties button is fired.
			ChartCustomizePane properties = find(viewer, ChartCustomizePane.class).get(0);
			assertFalse(properties.isVisible());
			button(viewer, Translation.ReportEditor_show_chart_properties.translation()).fire();
			assertTrue(properties.isVisible());
			// The copy button puts the table on the system clipboard as HTML, which is read back
			// inside the same FX call.
			button(viewer, Translation.ReportEditor_copy_to_excel.translation()).fire();
			return Clipboard.getSystemClipboard().getHtml();
		});
		// Passing the copied text as the message shows the clipboard content when the check fails.
		assertTrue(copied.startsWith("<table>"), copied);
		assertTrue(copied.contains("<th>B</th>"), copied);

		// a chart is exported to the clipboard at the size the dialog asks for
		boolean image = onFxThread(() -> {
			// Clearing first means hasImage can only be true if the export put the image there.
			Clipboard.getSystemClipboard().clear();
			// pressOk runs once the size dialog opened by the export button is showing, and
			// accepts the size it proposes.
			Platform.runLater(ReportViewerTest::pressOk);
			button(viewer, Translation.ReportEditor_export_chart.translation()).fire();
			return Clipboard.getSystemClipboard().hasImage();
		});
		assertTrue(image);

		// a table is copied as R code under the name the user gives
		String code = onFxThread(() -> {
			// The queued task fills every text field of the open dialog with quality and then
			// presses OK, so quality becomes the variable that the copied R code assigns and names
			// rows of.
			Platform.runLater(() -> {
				for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
					if (window.getScene() != null && window.getScene().getRoot() instanceof javafx.scene.control.DialogPane pane) {
						find(pane, javafx.scene.control.TextField.class).forEach(field -> field.setText("quality"));
					}
				}
				pressOk();
			});
			button(viewer, Translation.ReportEditor_copy_to_r.translation()).fire();
			return Clipboard.getSystemClipboard().getString();
		});
		assertTrue(code.startsWith("quality<-"), code);
		// A, B and C are the row labels of the table in the selected section.
		assertTrue(code.contains("rownames(quality)<-c(\"A\",\"B\",\"C\")"), code);
	}

	/** Presses the OK button of the dialog that is open. */
	private static void pressOk() {
		for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
			if (window.getScene() != null && window.getScene().getRoot() instanceof javafx.scene.control.DialogPane pane) {
				for (javafx.scene.control.ButtonType type : pane.getButtonTypes()) {
					if (type.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.OK_DONE) {
						((Button) pane.lookupButton(type)).fire();
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the first button under root whose text equals the given text; orElseThrow fails the
	 * test at the lookup when a label is missing or translated differently.
	 */
	private static Button button(Node root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	@Test
	void twoResultsAreComparedSideBySideAndTheSecondFollowsTheFirst() throws Exception {
		// The second result opened becomes the shown one; the first stays available to be
		// compared.
		ResultViewModel first = calculateAndOpen(11);
		ResultViewModel second = calculateAndOpen(12);

		List<DiffTable> tables = onFxThread(() -> {
			// compare switches to the compare viewer; synchronized navigation is turned on before
			// the first result moves, which is what makes the second result follow it to QUALITY
			// 0.
			ReportSession.getInstance().compare(first, second, ToolbarItem.REPORT_VIEWER);
			ReportSession.getInstance().synchronizedNavigationProperty().set(true);
			first.setSelection(new ActionRef(ReportType.QUALITY, 0));
			return find(CompareViewer.getInstance(), DiffTable.class);
		});

		assertEquals(ToolbarItem.COMPARE_VIEWER, ReportSession.getInstance().getCurrentItem());
		// One compare panel and one diff table for each of the two results.
		assertEquals(2, find(CompareViewer.getInstance(), ComparePanel.class).size());
		assertEquals(2, tables.size());
		assertEquals(new ActionRef(ReportType.QUALITY, 0), second.positionProperty().get().getTarget());
		for (DiffTable table : tables) {
			assertFalse(find(table, TripleTableView.class).isEmpty());
		}
		// Synchronized navigation is a session-wide switch, so it is turned off again before the
		// next test uses the same session.
		onFxThread(() -> {
			ReportSession.getInstance().synchronizedNavigationProperty().set(false);
			return null;
		});
	}

	@Test
	void theShownResultIsExportedToExcelAndHtmlWithItsTablesAndCharts(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
			throws Exception {
		ResultViewModel result = calculateAndOpen(13);
		// The translated path-coefficients title names both the Excel sheet and a heading in the
		// HTML page.
		String paths = Translation.ReportCommons_path_coefficients.translation();

		// as the export menu's task does, off the FX thread
		java.io.File workbook = dir.resolve("report.xlsx").toFile();
		// Called on the test thread with the result's reports and an empty list as the last
		// argument.
		ExcelReportWriter.write(workbook, result.getReports(), List.of());
		try (ReadableWorkbook read = new ReadableWorkbook(workbook)) {
			assertTrue(read.findSheet(paths).isPresent());
			// Some row of that sheet must have A in its first cell.
			assertTrue(read.findSheet(paths).get().read().stream().anyMatch(r -> "A".equals(r.getCellText(0))));
		}
		java.io.File page = dir.resolve("report.html").toFile();
		HtmlExportTask task = new HtmlExportTask(result, page);
		// run executes the task on this thread, so get returns at once with the page file that was
		// written.
		task.run();
		assertEquals(page, task.get());
		String html = java.nio.file.Files.readString(page.toPath());
		assertTrue(html.contains(paths));
		assertTrue(html.contains("<th>A</th>"));
		// Charts appear in the page as PNG image references.
		assertTrue(html.contains(".png"));
	}

	@Test
	void theViewerCreatesADataFileOfTheScoresInTheResultsProject(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
			throws Exception {
		// Opens the test's temporary folder as the workspace and creates a project named project,
		// the same label the request built in calculateAndOpen carries.
		com.solrirel.integrity.verify.Workspace project = onFxThread(() -> {
			com.solrirel.app.core.WorkspaceManager.current().open(dir.toFile());
			return com.solrirel.app.core.WorkspaceManager.current().workspaceProperty().get().createWorkspace("project");
		});
		calculateAndOpen(14);
		ReportEditor viewer = (ReportEditor) ReportSession.getInstance().getView(ToolbarItem.REPORT_VIEWER);

		// the export task announces the data file once it is written: wait for that, not for the
		// file's first appearance, which may still be empty
		CompletableFuture<Object> added = new CompletableFuture<>();
		// Completes the future on the first added resource whose name ends in .csv; keys limits
		// the listener to RESOURCE_ADDED events.
		com.solrirel.crypto.KeyValueStore listener = new com.solrirel.crypto.KeyValueStore() {
			@Override
			public void put(com.solrirel.crypto.StoreKey key, Object value) {
				if (value instanceof com.solrirel.integrity.verify.KeyStoreBase resource && resource.getName().endsWith(".csv"))
					added.complete(value);
			}

			@Override
			public java.util.Set<com.solrirel.crypto.StoreKey> keys() {
				return java.util.Set.of(com.solrirel.crypto.StoreKey.RESOURCE_ADDED);
			}
		};
		// The listener is registered before the button fires, so the announcement cannot come
		// before anyone is listening.
		com.solrirel.crypto.SimpleEventBus.getInstance().report(listener);
		onFxThread(() -> {
			button(viewer, Translation.ReportEditor_create_datafile.translation()).fire();
			return null;
		});
		// Waits at most 20 seconds; a TimeoutException fails the test if no data file is
		// announced.
		added.get(20, TimeUnit.SECONDS);

		// listFiles returns null when the folder cannot be listed; the guard turns that, like an
		// empty result, into the assertion's failure.
		java.io.File[] csv = project.getFile().listFiles((d, name) -> name.endsWith(".csv"));
		java.io.File file = csv != null && csv.length > 0 ? csv[0] : null;
		assertTrue(file != null, "a data file in the project");
		String header = java.nio.file.Files.readAllLines(file.toPath()).get(0);
		// The first line of the file is its header, which must hold the column of latent-variable
		// scores for A, written as the translated label, a dash and A.
		assertTrue(header.contains(Translation.ReportCommons_lv_scores.translation() + " - A"), header);
	}

	@Test
	void theWelcomePageShowsItsTextsThroughTheMarkdownView() throws Exception {
		// Collects the markdown text of every FilterColumn in the project explorer view.
		List<String> shown = onFxThread(() -> find(ReportSession.getInstance().getView(ToolbarItem.PROJECT_EXPLORER),
				com.solrirel.licensing.FilterColumn.class).stream().map(com.solrirel.licensing.FilterColumn::getMdString).toList());

		// Every MiscItem needs a non-blank display name that appears among those texts, so an item
		// added without text on the welcome page fails here.
		for (com.solrirel.integrity5.MiscItem item : com.solrirel.integrity5.MiscItem.values()) {
			assertFalse(item.getDisplayName().isBlank(), item.name());
			assertTrue(shown.contains(item.getDisplayName()), item.name());
		}
	}

	@Test
	void theToolbarSavesTheResultIntoItsProjectWhereItIsListed(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
			throws Exception {
		com.solrirel.integrity.verify.Workspace project = onFxThread(() -> {
			com.solrirel.app.core.WorkspaceManager.current().open(dir.toFile());
			return com.solrirel.app.core.WorkspaceManager.current().workspaceProperty().get().createWorkspace("project");
		});
		ResultViewModel result = calculateAndOpen(16);

		onFxThread(() -> {
			// pressOk accepts the save dialog once it shows; the empty onFxThread call that
			// follows waits until the FX events queued behind the dialog have run.
			Platform.runLater(ReportViewerTest::pressOk);
			button(MainToolBar.getInstance(), Translation.main_menu_file_save.translation()).fire();
			return null;
		});
		// the dialog saves after it closed
		onFxThread(() -> null);

		// Once the save has run, the project lists exactly one session, named from the result's
		// file label plus .splsr, and the result's saved report points at that same file.
		assertTrue(ReportSession.getInstance().savedProperty().get());
		assertEquals(1, project.listSessions().size());
		assertEquals(result.getFileLabel() + ".splsr", project.listSessions().get(0).getName());
		assertEquals(project.listSessions().get(0).getFile(), result.getSavedReport().getFile());
	}

	@Test
	void twoReportsSavedInAProjectAreComparedFromTheProjectExplorer(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
			throws Exception {
		// A DataWorkspace over the temporary folder, built directly rather than through the
		// workspace manager, with null as its second argument.
		com.solrirel.licensing.client2.impl.DataWorkspace project = new com.solrirel.licensing.client2.impl.DataWorkspace(dir.toFile(), null);
		calculateAndOpen(17);
		// saveReport stores the result shown at that moment, so each save follows its own
		// calculateAndOpen and must return true.
		assertTrue(onFxThread(() -> ReportSession.getInstance().saveReport(project, "first")));
		calculateAndOpen(18);
		assertTrue(onFxThread(() -> ReportSession.getInstance().saveReport(project, "second")));
		com.solrirel.ThDut9Ze6MafaTV.CompareReportsAction compare = new com.solrirel.ThDut9Ze6MafaTV.CompareReportsAction();

		boolean disabled = onFxThread(() -> {
			// Both saved sessions go into the explorer selection, and the compare action must then
			// be enabled.
			com.solrirel.license4.ExplorerSelection.getInstance().setTags(new java.util.ArrayList<com.solrirel.integrity.verify.KeyStoreBase>(project.listSessions()));
			return compare.disabledProperty().get();
		});
		assertFalse(disabled);
		onFxThread(() -> {
			compare.execute();
			return null;
		});

		assertEquals(ToolbarItem.COMPARE_VIEWER, ReportSession.getInstance().getCurrentItem());
		assertEquals(2, find(CompareViewer.getInstance(), ComparePanel.class).size());
		// The first and second compared results come from the sessions in listing order, each tied
		// to its saved file.
		assertEquals(project.listSessions().get(0).getFile(), ReportSession.getInstance().getFirstResult().getSavedReport().getFile());
		assertEquals(project.listSessions().get(1).getFile(), ReportSession.getInstance().getSecondResult().getSavedReport().getFile());
	}
}
