/*
 * Drives the program end to end. A temp home folder, the FX toolkit and the main window start
 * once. Each test then imports a generated CSV into its own project and draws a two-construct PLS
 * model. It runs an algorithm through its Calculate action, directly or through the algorithm
 * dialog, waits for the report viewer and checks what the result shows. UI state is read through
 * onFxThread, while polling and sleeping happen on the calling thread.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelElementControl;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ZentitleProvider;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.api.settings.ResultNavigationMode;
import com.solrirel.booking.model2.HtmlExportTask;
import com.solrirel.graphics.SvgExporter;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.license.core.ChartFactory;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.licensing.actions.ModelRenderer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.LicensedPathModelAction;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.SemModelType;
import com.solrirel.client.ApplicationMain2;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.ReportSession;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.core.Project;

/**
 * The calculation path from the model editor to the report viewer: a project with an imported
 * data file, a model drawn in the editor, the Calculate menu's action for an algorithm, and the
 * report that opens.
 */
class CalculationPathTest {

	/**
	 * One temp folder serves the whole class: every test's workspace is dir/workspace, so projects
	 * from earlier tests stay there and each test needs its own project name.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		// Points the homeDirectory property at a fresh temp folder before the toolkit and main
		// window start.
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		FxTestSupport.startToolkit();
		// The license registry is registered before the main window is shown on the FX thread.
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		onFxThread(() -> {
			FxTestSupport.showMainWindow();
			return null;
		});
	}

	/** Imports a data file of two blocks of three indicators (A causes B) into a new project. */
	static Workspace projectWithData(Project workspace, String name) throws Exception {
		StringBuilder csv = new StringBuilder("a1,a2,a3,b1,b2,b3\n");
		// The fixed seed makes every run import the same numbers.
		Random random = new Random(7);
		for (int i = 0; i < 60; i++) {
			double a = random.nextGaussian();
			// b keeps unit variance (0.36 + 0.64 = 1) and correlates 0.6 with a, which gives the
			// path from A to B something to find.
			double b = 0.6 * a + 0.8 * random.nextGaussian();
			for (double score : new double[] { a, a, a, b, b, b }) {
				// A comma goes before every value except the first of a row, which follows the
				// newline of the header or of the previous row.
				csv.append(csv.charAt(csv.length() - 1) == '\n' ? "" : ",");
				// Each indicator is 3 + its block's score + 0.5 × noise, written with a dot and
				// four decimals whatever the default locale is; score 0.5 and noise 0.2 give
				// 3.6000.
				csv.append(String.format(java.util.Locale.ROOT, "%.4f", 3 + score + 0.5 * random.nextGaussian()));
			}
			csv.append('\n');
		}
		File file = Files.createTempFile(name, ".csv").toFile();
		Files.writeString(file.toPath(), csv);
		CsvTableSource source = new CsvTableSource(file, new SimpleObjectProperty<>(), new SimpleObjectProperty<>(),
				new SimpleObjectProperty<>(), new SimpleStringProperty(), new SimpleObjectProperty<>());
		source.load();
		Workspace project = workspace.createWorkspace(name);
		// The task is given the data read, the new project and the name data.csv. It runs on this
		// thread and must yield a non-null result.
		ApplicationMain2 task = new ApplicationMain2(source.read(new ProgressListener.NoOpProgressListener()), null, null, project, "data.csv");
		task.run();
		assertNotNull(task.get());
		return project;
	}

	/** Creates the model file as File > New model does, opens it and draws two constructs by dropping indicators. */
	private static ModelDocument drawModel(Workspace project) {
		// A new PLS model is saved into the project folder under the model type's extension before
		// anything is drawn. It is then bound to that file's project item.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		String fileName = "model." + SemModelType.PLS.getFileExtension();
		assertTrue(ModelFileService.getInstance().save(model, new File(project.getFile(), fileName).toPath(), true));
		model.setOwner(project.getItem(fileName));
		ModelEditorPane.getInstance().setModel(model);
		ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);

		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		EditorBehavior behavior = model.getEditorType().behavior();
		// Both constructs are dropped at y 200, A at x 100 and B at x 400.
		ModelNode a = drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3"));
		ModelNode b = drop(editor, behavior, "B", 400, List.of("b1", "b2", "b3"));
		// The connection from A to B must be allowed before it runs as an editor command, like the
		// other edits here.
		assertTrue(behavior.canConnect(a, b, EditorTool.CONNECTION));
		editor.commands().execute(behavior.createConnectionItems(a, b, EditorTool.CONNECTION));
		return model;
	}

	static ModelNode drop(EditorContext editor, EditorBehavior behavior, String name, double x, List<String> indicators) {
		// A synthetic DRAG_DROPPED event at the same scene and screen point, with the editor as
		// gesture source, carries the indicator names.
		DragEvent event = new DragEvent(DragEvent.DRAG_DROPPED, null, x, 200, x, 200, TransferMode.COPY, null, editor, null);
		ModelDocument model = editor.getModel();
		editor.commands().execute(behavior.createLatentItem(model, name, new DragPayload(event, indicators), EditorTool.LATENT_VARIABLES));
		return model.getVariables().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow();
	}

	private static ResultViewModel calculate(String project, AlgorithmType algorithm, boolean throughDialog) throws Exception {
		// Each call opens its own RootWorkspace on the shared folder and creates the project
		// there.
		Workspace workspace = projectWithData(new RootWorkspace(dir.resolve("workspace").toFile()), project);
		ModelDocument model = onFxThread(() -> drawModel(workspace));
		assertTrue(onFxThread(model::isValid), "the drawn model is valid");
		// Negating not().get() gives the availability itself, which must be true: the editor
		// allows calculating with the selected data file.
		assertTrue(onFxThread(() -> !ModelEditorPane.getInstance().getReportAvailable().not().get()), "the data file can be calculated");
		if (throughDialog) {
			startInTheDialog(algorithm);
		}
		else {
			onFxThread(() -> {
				// Passing false runs the action without the dialog that startInTheDialog opens by
				// passing true.
				new LicensedPathModelAction(algorithm, false).execute();
				return null;
			});
		}
		// Polls every 200 ms for up to 60 seconds until the session's current view is the report
		// viewer; the assert below fails if it never gets there.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && onFxThread(() -> ReportSession.getInstance().getCurrentItem()) != ToolbarItem.REPORT_VIEWER) {
			Thread.sleep(200);
		}
		assertEquals(ToolbarItem.REPORT_VIEWER, ReportSession.getInstance().getCurrentItem());
		return onFxThread(() -> ReportSession.getInstance().getShownResult());
	}

	/**
	 * The Calculate menu's entry with the dialog: the algorithm dialog shows a settings page per
	 * algorithm it runs, and its start button starts the calculation.
	 */
	private static void startInTheDialog(AlgorithmType algorithm) throws Exception {
		// Posted without waiting, so this thread can look for the dialog while the action runs on
		// the FX thread.
		Platform.runLater(() -> new LicensedPathModelAction(algorithm, true).execute());
		DialogPane pane = null;
		// Up to 100 tries 100 ms apart, about ten seconds, for a window whose scene root has the
		// algorithm-dialog style class.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			pane = onFxThread(() -> (DialogPane) Window.getWindows().stream()
					.filter(w -> w.getScene() != null && w.getScene().getRoot().getStyleClass().contains("algorithm-dialog"))
					.map(w -> w.getScene().getRoot()).findFirst().orElse(null));
		}
		assertNotNull(pane, "the algorithm dialog opens");
		DialogPane dialog = pane;
		List<String> pages = onFxThread(() -> ((TabPane) dialog.lookup(".tab-pane")).getTabs().stream()
				.map(tab -> ((Label) tab.getGraphic()).getText()).toList());
		// Expected page order: the algorithm itself, then each algorithm it depends on in the
		// order given, then the data page.
		List<String> expected = new java.util.ArrayList<>();
		expected.add(algorithm.getTranslationKey().translation());
		algorithm.getDependentAlgorithms().forEach(dependent -> expected.add(dependent.getTranslationKey().translation()));
		expected.add(Translation.AlgorithmDialog_data.translation());
		assertEquals(expected, pages, "a settings page per algorithm it runs, then the data page");
		onFxThread(() -> {
			// The start button is the one with the accent style class; it must be enabled before
			// it is fired.
			Button start = (Button) dialog.lookupAll(".button").stream().filter(b -> b.getStyleClass().contains("accent"))
					.findFirst().orElseThrow();
			assertFalse(start.isDisabled(), "the settings are valid");
			start.fire();
			return null;
		});
	}

	@Test
	void plsOnADrawnModelOpensItsReport() throws Exception {
		ResultViewModel result = calculate("Pls", AlgorithmType.PLS, false);
		assertNotNull(result);
		assertEquals(AlgorithmType.PLS, result.getAlgorithm());
		// Only the first report of the result is checked, and each item type must be present in
		// it.
		ReportModel report = result.getReports().values().iterator().next();
		assertFalse(report.getItems(ReportType.FINAL).isEmpty(), "the report shows the final results");
		assertFalse(report.getItems(ReportType.QUALITY).isEmpty(), "the report shows the quality criteria");
		assertFalse(report.getItems(ReportType.ALGORITHM).isEmpty(), "the report shows the settings and the execution log");
	}

	@Test
	void bootstrappingOnADrawnModelOpensItsReport() throws Exception {
		ResultViewModel result = calculate("Boot", AlgorithmType.BOOTSTRAPPING, true);
		assertNotNull(result);
		assertEquals(AlgorithmType.BOOTSTRAPPING, result.getAlgorithm());
		ReportModel report = result.getReports().values().iterator().next();
		assertFalse(report.getItems(ReportType.FINAL).isEmpty(), "the report shows the bootstrapped results");
	}

	/** The button of the node (a toolbar, a view) with that text. */
	private static Button button(javafx.scene.Node root, String text) {
		// Matches the exact text; a missing button fails as an AssertionError that names the text.
		return root.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	@Test
	void theToolbarSavesANewlyCalculatedResultIntoItsProject() throws Exception {
		// The folder is created and opened as the current workspace, so the save and the explorer
		// work on the folder that calculate uses.
		Files.createDirectories(dir.resolve("workspace"));
		onFxThread(() -> com.solrirel.app.core.WorkspaceManager.current().open(dir.resolve("workspace").toFile()));
		calculate("Saved", AlgorithmType.PLS, false);

		onFxThread(() -> {
			// the save dialog's create button, once it shows
			Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
					.map(DialogPane.class::cast).forEach(pane -> pane.getButtonTypes().stream()
							.filter(t -> t.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.OK_DONE)
							.forEach(t -> ((Button) pane.lookupButton(t)).fire())));
			// The queued handler runs only after this block hands control back to the FX event
			// loop, so it searches for the dialog after the save button has fired.
			button(com.solrirel.licensecheck.MainToolBar.getInstance(), Translation.main_menu_file_save.translation()).fire();
			return null;
		});
		// the dialog saves after it closed
		onFxThread(() -> null);

		// The session must report the result as saved, and a fresh RootWorkspace reading the disk
		// must find exactly one session in the project.
		assertTrue(ReportSession.getInstance().savedProperty().get());
		List<com.solrirel.integrity.verify.ProjectSession> reports = new RootWorkspace(dir.resolve("workspace").toFile()).findProject("Saved").listSessions();
		assertEquals(1, reports.size());
		assertTrue(WorkspaceMenuJobsTest.treeNames().contains(reports.get(0).getName()), "the explorer lists the saved report");
	}

	@Test
	void theEditorKeepsItsDataFileWhenTheReportsScoresBecomeADataFile() throws Exception {
		Files.createDirectories(dir.resolve("workspace"));
		onFxThread(() -> com.solrirel.app.core.WorkspaceManager.current().open(dir.resolve("workspace").toFile()));
		calculate("Scores", AlgorithmType.PLS, false);
		// The data file selected before the new file is created must still be selected afterwards.
		com.solrirel.integrity.verify.AppSettingsProvider data = onFxThread(ModelEditorPane.getInstance()::getSelectedDataFile);

		onFxThread(() -> {
			// The report viewer's create-data-file button must add a second data file to the
			// project.
			button(ReportSession.getInstance().getView(ToolbarItem.REPORT_VIEWER), Translation.ReportEditor_create_datafile.translation()).fire();
			return null;
		});
		// Polls every 100 ms for up to 20 seconds until the editor lists two data files: the
		// imported one and the new one.
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && onFxThread(() -> ModelEditorPane.getInstance().dataFiles.size()) < 2) {
			Thread.sleep(100);
		}

		assertEquals(2, ModelEditorPane.getInstance().dataFiles.size(), "the scores' data file is in the project");
		assertEquals(data, onFxThread(ModelEditorPane.getInstance()::getSelectedDataFile));
		assertTrue(onFxThread(() -> ModelEditorPane.getInstance().getReportAvailable().get()), "the model can be calculated");
	}

	/**
	 * With automatic re-running on, File > New model (its file joins the project, then it opens in
	 * the editor) runs nothing: the algorithm run on the model before is not run for the new one.
	 */
	@Test
	void aNewModelRunsNothingWithAutomaticRerunningOnUntilAnAlgorithmRunsOnIt() throws Exception {
		// The editor's rerun setting is read once, set and cleared on the FX thread, and reset in
		// finally so that later tests in the same JVM don't start with it on.
		javafx.beans.property.BooleanProperty rerun = ModelEditorPane.getInstance().getRerunAlgorithmAutomatically2();
		onFxThread(() -> {
			rerun.set(true);
			return null;
		});
		try {
			ResultViewModel result = calculate("Rerun", AlgorithmType.PLS, false);
			// The session's entry count after the first calculation is the baseline, which must
			// not grow.
			int entries = onFxThread(() -> ReportSession.getInstance().getEntries().size());
			onFxThread(() -> {
				// The new model joins the same project as the calculated one. It is saved beside
				// it, bound to its item, announced on the event bus as RESOURCE_ADDED, then opened
				// in the editor.
				Workspace project = ModelEditorPane.getInstance().getModel().getOwner().getConfig();
				ModelDocument model = ConnectionFactory.createContext(SemModelType.GSCA);
				assertTrue(ModelFileService.getInstance().save(model, new File(project.getFile(), "new.splsge").toPath(), true));
				model.setOwner(project.getItem("new.splsge"));
				com.solrirel.crypto.SimpleEventBus.getInstance().report(com.solrirel.crypto.StoreKey.RESOURCE_ADDED, model.getOwner());
				ModelEditorPane.getInstance().setModel(model);
				ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
				return null;
			});
			// A fixed two-second wait gives any automatic rerun time to start before the counts
			// are compared.
			Thread.sleep(2000);

			assertEquals(entries, (int) onFxThread(() -> ReportSession.getInstance().getEntries().size()), "no calculation ran");
			assertEquals(result, onFxThread(() -> ReportSession.getInstance().getShownResult()));
		} finally {
			onFxThread(() -> {
				rerun.set(false);
				return null;
			});
		}
	}

	/** The text drawn for the element under the chosen result of the kind. */
	private static String drawn(ResultViewModel result, NavigationNodeType type, UUID element) {
		// Finds the entry for the element's id in the decoration of the chosen result, and formats
		// its first primary value with NumberFormats so it compares with on-screen text. An
		// element without an entry fails the test.
		return result.getChoiceProperty(type).get().getDecoration().getDatas().stream()
				.filter(data -> data.getNodeOrConnectionId().equals(element))
				.map(data -> NumberFormats.format(data.getPrimaryValues()[0])).findFirst().orElseThrow();
	}

	private static UUID idOf(Connection connection) {
		// The result data keys a connection by the id that ChartFactory.connectionId builds from
		// its source and target construct ids.
		return ChartFactory.connectionId(connection.getSource().getId(), connection.getTarget().getId());
	}

	@Test
	void thePathCoefficientAndTheRSquareAreDrawnOnTheModelInTheEditor() throws Exception {
		ResultViewModel result = calculate("Drawn", AlgorithmType.PLS, false);
		onFxThread(() -> {
			EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
			Connection path = editor.getModel().getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
			// The path's label must read the chosen inner-model value, and the control found for
			// B's element must show B's construct value as its secondary text.
			assertEquals(drawn(result, NavigationNodeType.INNER_MODEL, idOf(path)), path.getLabel().getText());
			ModelElementControl b = ReportViewerTest.find(editor, ModelElementControl.class).stream().filter(c -> c.getElement() == path.getTarget())
					.findFirst().orElseThrow();
			assertEquals(drawn(result, NavigationNodeType.CONSTRUCT, path.getTarget().getId()), b.secondaryTextProperty().get());
			assertNotNull(b.getTooltip(), "the construct's tooltip lists its results");
			return null;
		});
	}

	@Test
	void tValuesChosenAfterBootstrappingAreDrawnInTheEditorInstead() throws Exception {
		ResultViewModel result = calculate("BootT", AlgorithmType.BOOTSTRAPPING, false);
		onFxThread(() -> {
			// Picks the inner-model choice whose decoration id is BOOTSTRAPPING_T_VALUES's name;
			// choices without a decoration are skipped.
			result.getChoiceProperty(NavigationNodeType.INNER_MODEL).set(result.getChoices(NavigationNodeType.INNER_MODEL).stream()
					.filter(c -> c.getDecoration() != null && c.getDecoration().getId().equals(ReportOutput.BOOTSTRAPPING_T_VALUES.name()))
					.findFirst().orElseThrow());
			Connection path = ModelEditorPane.getInstance().getModel().getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
			assertEquals(drawn(result, NavigationNodeType.INNER_MODEL, idOf(path)), path.getLabel().getText());
			return null;
		});
	}

	/** Whether a line of the editor's canvas is drawn that wide. */
	private static boolean drawnAsWideAs(int width) {
		// Searches the editor's ZentitleProvider nodes for a line style with exactly that stroke
		// width, written as "-fx-stroke-width: N;".
		return ReportViewerTest.find(ModelEditorPane.getInstance().getEditorContext(), ZentitleProvider.class).stream()
				.anyMatch(line -> line.lineStyleProperty().get().contains("-fx-stroke-width: " + width + ";"));
	}

	@Test
	void pathHighlightingWidensThePathsByTheirValuesAndOffRestoresThem() throws Exception {
		ResultViewModel result = calculate("Highlight", AlgorithmType.PLS, false);
		onFxThread(() -> {
			Connection path = ModelEditorPane.getInstance().getModel().getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
			// The path's coefficient comes from the chosen inner-model decoration and sets the
			// expected width under absolute weighting.
			double coefficient = result.getChoiceProperty(NavigationNodeType.INNER_MODEL).get().getDecoration().getDatas().stream()
					.filter(data -> data.getNodeOrConnectionId().equals(idOf(path))).findFirst().orElseThrow().getPrimaryValues()[0];
			ModelDocument picture = result.getDocuments().get(0);

			// the only path is the largest one shown: the widest line, on the canvas and in the picture
			result.pathWeightingProperty().set(ResultNavigationMode.RELATIVE);
			assertEquals(10, path.getMinimumWidth());
			assertTrue(drawnAsWideAs(10));
			assertTrue(SvgExporter.exportSvg(picture, null, false).contains("stroke-width=\"10\""));
			result.pathWeightingProperty().set(ResultNavigationMode.ABSOLUTE);
			// Absolute weighting scales the width by the coefficient's size: 0.57 gives round(5.7)
			// = 6.
			assertEquals(Math.round(10 * Math.abs(coefficient)), path.getMinimumWidth().longValue());
			result.pathWeightingProperty().set(ResultNavigationMode.NONE);
			// Turning weighting off brings the width back to 1, and no line of width 10 remains on
			// the canvas or in the exported SVG.
			assertEquals(1, path.getMinimumWidth());
			assertFalse(drawnAsWideAs(10));
			assertFalse(SvgExporter.exportSvg(picture, null, false).contains("stroke-width=\"10\""));
			return null;
		});
	}

	@Test
	void theReportViewerShowsTheModelWithItsNavigationChoices() throws Exception {
		ResultViewModel result = calculate("Viewer", AlgorithmType.PLS, false);
		onFxThread(() -> {
			Node viewer = ReportSession.getInstance().getView(ToolbarItem.REPORT_VIEWER);
			// The viewer's hyperlinks must include the label of the chosen inner-model choice; the
			// list serves as the failure message.
			List<String> links = ReportViewerTest.find(viewer, Hyperlink.class).stream().map(Hyperlink::getText).toList();
			assertTrue(links.contains(result.getChoiceProperty(NavigationNodeType.INNER_MODEL).get().getChoiceLabel().translation()), links.toString());
			// the model pictures are the images fitted to the model's size
			List<ImageView> pictures = ReportViewerTest.find(viewer, ImageView.class).stream().filter(v -> v.getFitWidth() > 0).distinct().toList();
			assertEquals(result.getDocuments().size(), pictures.size());
			Image before = pictures.get(0).getImage();
			// Choosing no decoration must make the viewer render a new image object for the first
			// picture.
			result.getChoiceProperty(NavigationNodeType.INNER_MODEL).set(ResultViewModel.DecoratorChoice.NONE);
			assertNotSame(before, ReportViewerTest.find(viewer, ImageView.class).stream().filter(v -> v.getFitWidth() > 0).findFirst().orElseThrow().getImage(),
					"the model is drawn again with the new choice");
			return null;
		});
	}

	@Test
	void theExportedModelPicturesShowTheValues() throws Exception {
		ResultViewModel result = calculate("Export", AlgorithmType.PLS, false);
		// The SVG of the result's first model document, made on the FX thread, must hold the
		// path's drawn value and B's drawn value.
		ModelDocument document = result.getDocuments().get(0);
		Connection path = document.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
		String svg = onFxThread(() -> SvgExporter.exportSvg(document, null, false));
		assertTrue(svg.contains(drawn(result, NavigationNodeType.INNER_MODEL, idOf(path))), svg);
		assertTrue(svg.contains(drawn(result, NavigationNodeType.CONSTRUCT, path.getTarget().getId())), svg);

		File page = dir.resolve("export.html").toFile();
		// The HTML export runs on this thread and writes its pictures into a sibling folder named
		// after the page, export.html-files.
		HtmlExportTask html = new HtmlExportTask(result, page);
		html.run();
		html.get();
		// The first picture there must match ModelRenderer.render byte for byte, with the same
		// false flag.
		assertArrayEquals(ModelRenderer.render(document, false),
				Files.readAllBytes(dir.resolve("export.html-files").resolve("solrirel_model_0.png")));
	}
}

