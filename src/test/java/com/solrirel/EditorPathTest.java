/*
 * Drives the model editor as the main window reaches it. Each test saves an empty model file into
 * a project with data, double-clicks it in the explorer tree, and then works on the canvas with
 * synthetic mouse and key events, editor actions and dialogs answered ahead. The panes, the
 * explorer, the toolbar and the session are singletons that carry over from test to test, so
 * openNewModel first answers the unsaved-changes question an earlier test may leave behind. Every
 * test opens the same workspace folder, so each one uses a project name of its own. Checks compare
 * the model document's variables, groups, names and coordinates, the drawn bounds, and the files
 * saved to disk.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.RenameDialog;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ZentitleProvider;
import com.solrirel.ThDut9Ze6MafaTV.LicensedPathModelAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.editor.ConvertAction;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.actions.ModelRenameEntry;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.RedoAction;
import com.solrirel.editor.UndoAction;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license3.ExplorerPanel;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensecheck.MainToolBar;
import com.solrirel.licensing.GraphPane;
import com.solrirel.licensing.PercentSliderBox;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.IndicatorListPane;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.actions.ModelRenderer;
import com.solrirel.resources.core.Project;

/**
 * The model editor as the main window reaches it: a model file opened from the project explorer
 * is drawn, edited, zoomed, saved and exported.
 */
class EditorPathTest {

	/**
	 * One folder for the whole class; every test opens its "ws" workspace, so projects from
	 * earlier tests stay in it.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		// The program start is shared with the calculation tests, so the main window and its
		// singletons exist before any test.
		CalculationPathTest.startProgram();
	}

	static void doubleClickInExplorer(String projectName, String fileName) {
		// Reloading makes files that were just saved to disk appear as tree items.
		ExplorerPanel explorer = ExplorerPanel.getInstance();
		explorer.reload();
		@SuppressWarnings("unchecked")
		TreeView<KeyStoreBase> tree = (TreeView<KeyStoreBase>) explorer.lookup(".tree-view");
		// The project is found among the root's children by name, and the file among the project's
		// children; either one missing makes orElseThrow fail.
		TreeItem<KeyStoreBase> project = tree.getRoot().getChildren().stream()
				.filter(item -> item.getValue() != null && projectName.equals(item.getValue().getName())).findFirst().orElseThrow();
		project.setExpanded(true);
		TreeItem<KeyStoreBase> file = project.getChildren().stream()
				.filter(item -> fileName.equals(item.getValue().getName())).findFirst().orElseThrow();
		tree.getSelectionModel().clearSelection();
		tree.getSelectionModel().select(file);
		// The event carries click count 2 and no position, so the file that opens comes from the
		// selection just made.
		tree.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false,
				false, true, false, false, false, false, false, null));
		// a CSS pass from the root makes the scroll pane's skin, which puts the editor in the scene
		ModelEditorPane.getInstance().getScene().getRoot().applyCss();
	}

	/** Answers the question that opens next with the button of the answer given. */
	static void answerQuestion(com.solrirel.licensing9.Translation answer) {
		// The button is matched by its translated text, so the answer works whatever button types
		// the question uses; no match fails inside the answer.
		WorkspaceMenuJobsTest.answerNextDialog(pane -> pane.lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> answer.translation().equals(b.getText())).findFirst().orElseThrow().fire());
	}

	/** Changes an earlier test left in the editor are dropped, as No to the question does, when the next model opens. */
	static void dropUnsavedChanges() {
		// The question comes only while the editor is busy, so an answer is queued only then.
		// Queuing it when no question comes would leave it for the next dialog.
		if (ModelEditorPane.getInstance().isBusy()) {
			answerQuestion(com.solrirel.licensing9.Translation.common_no);
		}
	}

	/** Waits for the name editor, types the name and confirms it. */
	private static void answerNameEditor(String name) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), for a RenameDialog among the
		// open windows, looking on the FX thread each time.
		RenameDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = onFxThread(() -> (RenameDialog) Window.getWindows().stream().filter(RenameDialog.class::isInstance)
					.findFirst().orElse(null));
		}
		assertNotNull(dialog, "the name editor opens");
		// The found dialog is copied into an effectively final local so the lambda can use it.
		RenameDialog nameEditor = dialog;
		onFxThread(() -> {
			((TextArea) nameEditor.getScene().lookup(".text-area")).setText(name);
			((Button) nameEditor.getScene().lookup(".button")).fire();
			return null;
		});
	}

	/** A project with a data file and an empty PLS model file, opened from the explorer. */
	private static ModelDocument openNewModel(String projectName, String fileName) throws Exception {
		return openNewModel(projectName, fileName, SemModelType.PLS);
	}

	private static ModelDocument openNewModel(String projectName, String fileName, SemModelType type) throws Exception {
		// Every call opens the same "ws" folder under the class's temporary directory, and the
		// project made in it gets the given name.
		Project root = onFxThread(() -> WorkspaceManager.current().open(dir.resolve("ws").toFile()));
		Workspace project = CalculationPathTest.projectWithData(root, projectName);
		Path path = new File(project.getFile(), fileName).toPath();
		// The empty model must be on disk before the explorer reload can show it; a failed save
		// stops the test here.
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(type), path, true));
		onFxThread(() -> {
			// Pending changes are settled before the double-click, so the queued answer meets the
			// question that opening a file asks.
			dropUnsavedChanges();
			doubleClickInExplorer(projectName, fileName);
			return null;
		});
		assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
		ModelDocument model = ModelEditorPane.getInstance().getModel();
		// The owner's name shows the editor now holds this test's file and not an earlier one.
		assertEquals(fileName, model.getOwner().getName());
		return model;
	}


	/** Adds a construct with the construct tool: a press on the canvas, then its name. */
	private static ModelNode addWithTool(ModelDocument model, EditorContext editor, String name, double x, double y) throws Exception {
		// runLater is used because the press opens the name editor; this thread has to stay free
		// to fill that editor in answerNameEditor.
		Platform.runLater(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.LATENT_VARIABLES);
			// Canvas coordinates are turned into scene ones because mouse builds its event from
			// scene coordinates.
			Point2D scene = editor.localToScene(x, y);
			mouse(editor, MouseEvent.MOUSE_PRESSED, scene);
		});
		answerNameEditor(name);
		ModelNode node = null;
		// Polls up to 50 times, 100 ms apart, for a variable with the typed name.
		for (int i = 0; i < 50 && node == null; i++) {
			Thread.sleep(100);
			node = onFxThread(() -> model.getVariables().stream().filter(n -> name.equals(n.getName())).findFirst().orElse(null));
		}
		assertNotNull(node, "the construct tool adds a construct with the name given");
		return node;
	}

	/** A mouse event of the primary button at a point of the scene, fired at the node there. */
	private static void mouse(javafx.scene.Node target, EventType<MouseEvent> type, Point2D scene) {
		// Scene coordinates fill both the position pair and the screen pair. The primary button
		// counts as held for press and drag events and as released only for MOUSE_RELEASED, as a
		// real drag would report.
		target.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}

	/** Selects the node's view alone, as a click on it does. */
	private static void select(EditorContext editor, ModelNode node) {
		// Clearing first leaves the node's view as the only selection; a node with no view leaves
		// nothing selected.
		editor.getSelectionModel().clear();
		editor.getElementList().stream().filter(view -> view.getModelElement() == node).findFirst()
				.ifPresent(editor.getSelectionModel()::select);
	}

	/** A construct A with a1 and a2 dropped on the canvas and selected alone; on the FX thread. */
	private static ModelNode dropAndSelect(EditorContext editor, ModelDocument model) {
		// Drops construct A at x 100 with indicators a1 and a2 through the calculation tests'
		// helper, which has to run on the FX thread.
		ModelNode dropped = CalculationPathTest.drop(editor, model.getEditorType().behavior(), "A", 100, List.of("a1", "a2"));
		select(editor, dropped);
		return dropped;
	}

	/** The key pressed on the canvas, as the keyboard does. */
	private static void press(EditorContext editor, javafx.scene.input.KeyCode key) {
		// The key is posted with runLater so the caller can go on to answer a dialog the key
		// opens.
		Platform.runLater(() -> editor.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false)));
	}

	private static javafx.scene.Node viewOf(EditorContext editor, com.solrirel.U7pDh4gn4SwUebk.model.ModelElement element) {
		// Views are matched by identity with the model element; an element with no view fails at
		// orElseThrow.
		return editor.getElementList().stream().filter(v -> v.getModelElement() == element).map(v -> v.getNode()).findFirst()
				.orElseThrow();
	}

	private static Point2D centerOf(javafx.scene.Node view) {
		// The view's local bounds are turned into scene bounds, so the centre can feed mouse
		// directly.
		Bounds bounds = view.localToScene(view.getBoundsInLocal());
		return new Point2D(bounds.getCenterX(), bounds.getCenterY());
	}

	@Test
	void theCanvasToolsAddConnectSelectMoveAndDelete() throws Exception {
		// Loyalty sits at x 150 and Trust at x 450 on the same y, so the line between them runs
		// left to right within Loyalty's height.
		ModelDocument model = openNewModel("Tools", "tools." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelNode loyalty = addWithTool(model, editor, "Loyalty", 150, 120);
		ModelNode trust = addWithTool(model, editor, "Trust", 450, 120);
		assertEquals(ModelElementType.LATENT_VARIABLE, loyalty.getModelType());

		// connect: drag with the connection tool from one construct to the other
		onFxThread(() -> {
			// The connection tool needs a press on the source, a drag onto the target and a
			// release there; a press alone draws nothing.
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.CONNECTION);
			javafx.scene.Node from = viewOf(editor, loyalty);
			mouse(from, MouseEvent.MOUSE_PRESSED, centerOf(from));
			javafx.scene.Node to = viewOf(editor, trust);
			mouse(to, MouseEvent.MOUSE_DRAGGED, centerOf(to));
			mouse(to, MouseEvent.MOUSE_RELEASED, centerOf(to));
			return null;
		});
		assertEquals(1, model.getGroups().size(), "the connection tool connects the two constructs");
		assertEquals(loyalty, model.getGroups().get(0).getSource());
		assertEquals(trust, model.getGroups().get(0).getTarget());
		onFxThread(() -> {
			// CSS and layout run first so the bounds read next reflect the new connection.
			editor.applyCss();
			editor.layout();
			return null;
		});
		// The array holds Loyalty's bounds, Trust's bounds and the connection's path in canvas
		// coordinates. The path must start no further left than Loyalty, end no further right than
		// Trust, and stay within Loyalty's vertical range.
		Bounds[] drawn = onFxThread(() -> new Bounds[] { viewOf(editor, loyalty).getBoundsInParent(), viewOf(editor, trust).getBoundsInParent(),
				editor.getElementList().stream().filter(v -> v.getModelElement() == model.getGroups().get(0)).findFirst()
						.map(v -> ((javafx.scene.Parent) v.getNode()).getChildrenUnmodifiable().stream()
								.filter(javafx.scene.shape.Path.class::isInstance).findFirst().orElseThrow())
						.map(line -> editor.sceneToLocal(line.localToScene(line.getBoundsInLocal()))).orElseThrow() });
		assertTrue(drawn[2].getMinX() >= drawn[0].getMinX() && drawn[2].getMaxX() <= drawn[1].getMaxX()
				&& drawn[2].getMinY() >= drawn[0].getMinY() && drawn[2].getMaxY() <= drawn[0].getMaxY(),
				"the connection is drawn between its constructs: " + List.of(drawn));

		// select with a click and move by dragging
		double x = trust.getX();
		// The start position is kept in model coordinates to measure the drag against.
		double y = trust.getY();
		onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			javafx.scene.Node view = viewOf(editor, trust);
			Point2D center = centerOf(view);
			mouse(view, MouseEvent.MOUSE_PRESSED, center);
			mouse(view, MouseEvent.MOUSE_DRAGGED, center.add(40, 30));
			mouse(view, MouseEvent.MOUSE_RELEASED, center.add(40, 30));
			return null;
		});
		// Pressing on Trust with the selection tool selects it as the only node.
		assertEquals(List.of(trust), onFxThread(() -> editor.getSelectedNodes(null)), "a click selects the construct");
		// Zoom is stored in percent, and a drag of 40 by 30 scene pixels moves the node by 40/zoom
		// by 30/zoom. At 100 % that is 40 by 30; at 150 % it would be about 26.7 by 20. The checks
		// allow half a unit.
		double zoom = model.getZoom() / 100;
		assertEquals(x + 40 / zoom, trust.getX(), 0.5);
		assertEquals(y + 30 / zoom, trust.getY(), 0.5);

		// the trash tool deletes the construct pressed on, with its connection
		onFxThread(() -> {
			// With the trash tool a single press deletes, and the construct's connection goes with
			// it.
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.TRASH);
			javafx.scene.Node view = viewOf(editor, loyalty);
			mouse(view, MouseEvent.MOUSE_PRESSED, centerOf(view));
			return null;
		});
		assertEquals(List.of(trust), model.getVariables());
		assertTrue(model.getGroups().isEmpty());
		onFxThread(() -> {
			// One undo brings back both the construct and its connection, as a single step.
			new UndoAction(editor).execute();
			return null;
		});
		assertEquals(2, model.getVariables().size());
		assertEquals(1, model.getGroups().size());
	}

	@Test
	void aCbsemModelDrawnInTheEditorGetsItsErrorTermsAndCalculates() throws Exception {
		// A CBSEM model adds error terms by itself as indicators and paths are drawn.
		ModelDocument model = openNewModel("Cbsem", "cbsem." + SemModelType.CBSEM.getFileExtension(), SemModelType.CBSEM);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelNode[] dropped = onFxThread(() -> {
			EditorBehavior behavior = model.getEditorType().behavior();
			ModelNode first = CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3"));
			ModelNode second = CalculationPathTest.drop(editor, behavior, "B", 400, List.of("b1", "b2", "b3"));
			// The connection goes through the command stack so the undo below can take it back.
			editor.commands().execute(behavior.createConnectionItems(first, second, EditorTool.CONNECTION));
			return new ModelNode[] { first, second };
		});
		ModelNode b = dropped[1];
		// each indicator's error term stands beside it, away from its construct, covering neither
		for (ModelNode indicator : dropped[0].neighbours(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE)) {
			// Each indicator's first error-term neighbour must overlap neither the construct nor
			// the indicator, and its centre must lie further from the construct's centre than the
			// indicator's does.
			ModelNode error = indicator.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).get(0);
			assertFalse(boundsOf(error).intersects(boundsOf(dropped[0])) || boundsOf(error).intersects(boundsOf(indicator)), error.getCaption());
			assertTrue(centreOf(error).distance(centreOf(dropped[0])) > centreOf(indicator).distance(centreOf(dropped[0])), error.getCaption());
		}
		assertEquals(7, model.getVariablesOfRole(ModelElementType.CBSEM_ERROR_TERM).size(), "the six indicators and B get an error term");
		assertTrue(onFxThread(model::isValid));

		// undo takes the connection and B's error term together
		onFxThread(() -> {
			// Undoing the connection also takes B's error term, so the count drops from 7 to 6.
			new UndoAction(editor).execute();
			return null;
		});
		assertTrue(b.neighbours(true, ModelElementType.CBSEM_ERROR_TERM).isEmpty());
		assertEquals(6, model.getVariablesOfRole(ModelElementType.CBSEM_ERROR_TERM).size());
		onFxThread(() -> {
			new RedoAction(editor).execute();
			// After redo the calculation starts; it runs in the background, so the loop below
			// waits up to 300 × 200 ms (a minute) for the report viewer to show.
			new com.solrirel.ThDut9Ze6MafaTV.LicensedPathModelAction(com.solrirel.license6.AlgorithmType.CBSEM_BASIC, false).execute();
			return null;
		});
		for (int i = 0; i < 300 && ReportSession.getInstance().getCurrentItem() != ToolbarItem.REPORT_VIEWER; i++) {
			Thread.sleep(200);
		}
		assertEquals(ToolbarItem.REPORT_VIEWER, ReportSession.getInstance().getCurrentItem(), "the model calculates without reopening");
	}

	/**
	 * Built from model coordinates and sizes, not from the drawn views.
	 */
	private static javafx.geometry.Rectangle2D boundsOf(ModelNode node) {
		return new javafx.geometry.Rectangle2D(node.getX(), node.getY(), node.getWidth(), node.getHeight());
	}

	/**
	 * The same model coordinates, taking the rectangle's centre.
	 */
	private static Point2D centreOf(ModelNode node) {
		return new Point2D(node.getX() + node.getWidth() / 2, node.getY() + node.getHeight() / 2);
	}

	/**
	 * Each variable becomes name@x,y with rounded coordinates, sorted, so two models compare equal
	 * regardless of list order or sub-pixel drift.
	 */
	private static String names(ModelDocument model) {
		return model.getVariables().stream().map(n -> n.getName() + "@" + Math.round(n.getX()) + "," + Math.round(n.getY()))
				.sorted().collect(Collectors.joining(" "));
	}

	@Test
	void aModelOpenedFromTheExplorerIsDrawnRenamedZoomedSavedAndExported() throws Exception {
		// The data file made with the project holds a1 to a3 and b1 to b3, as the indicator list
		// below shows.
		String fileName = "survey." + SemModelType.PLS.getFileExtension();
		ModelDocument model = openNewModel("Study", fileName);
		Path path = model.getOwner().getFile().toPath();
		ModelEditorPane pane = ModelEditorPane.getInstance();
		EditorContext editor = pane.getEditorContext();

		// the indicator list shows the data file's indicators to drag from (the split pane's skin,
		// which holds its items, is made by a CSS pass, that a busy machine may not have run yet)
		List<String> indicators = onFxThread(() -> {
			// The list belonging to the IndicatorListPane is picked out from any other list views
			// in the pane.
			pane.applyCss();
			return pane.lookupAll(".list-view").stream()
				.filter(v -> v.getParent() instanceof IndicatorListPane).findFirst()
				.map(v -> ((ListView<?>) v).getItems().stream().map(i -> ((IndicatorDetails) i).getName()).sorted().toList())
				.orElseThrow();
		});
		assertEquals(List.of("a1", "a2", "a3", "b1", "b2", "b3"), indicators);

		// draw: two constructs from dropped indicators, connected
		ModelNode a = onFxThread(() -> {
			// The helper drops A at x 100 and B at x 400, each with three indicators.
			EditorBehavior behavior = model.getEditorType().behavior();
			ModelNode first = CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3"));
			ModelNode second = CalculationPathTest.drop(editor, behavior, "B", 400, List.of("b1", "b2", "b3"));
			editor.commands().execute(behavior.createConnectionItems(first, second, EditorTool.CONNECTION));
			return first;
		});
		// Eight variables are the two constructs and their six indicators.
		assertEquals(8, model.getVariables().size());
		assertEquals(1, model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).size());
		assertTrue(onFxThread(model::isValid));

		// undo and redo as the Edit menu does
		onFxThread(() -> {
			// The undo and redo actions run directly on the editor, the same as the Edit menu's
			// entries.
			new UndoAction(editor).execute();
			return null;
		});
		assertTrue(model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).isEmpty());
		onFxThread(() -> {
			new RedoAction(editor).execute();
			return null;
		});
		assertEquals(1, model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).size());

		// rename (F2): the name editor opens over the selected construct
		Platform.runLater(() -> {
			// The construct is selected before the rename action, since the name editor opens over
			// the selected construct.
			select(editor, a);
			new ModelRenameEntry(editor).execute();
		});
		answerNameEditor("Quality");
		// The rename lands after the dialog closes, so its result is polled for up to 5 seconds.
		for (int i = 0; i < 50 && !"Quality".equals(a.getName()); i++) {
			Thread.sleep(100);
		}
		assertEquals("Quality", a.getName());
		assertEquals("Quality", a.getCaption(), "the caption the exports draw inside the construct takes the new name");

		// zoom with the slider under the canvas
		onFxThread(() -> {
			// The zoom slider is the one inside a PercentSliderBox; setting it to 150 sets the
			// model's zoom to 150 percent.
			Slider slider = (Slider) pane.lookupAll(".slider").stream()
					.filter(s -> s.getParent() instanceof PercentSliderBox).findFirst().orElseThrow();
			slider.setValue(150);
			return null;
		});
		assertEquals(150.0, model.getZoom());
		assertEquals(2, pane.getItems().size(), "the editor shows the open model only");

		// save as the editor does when it is left; the file reloads the same
		String drawn = onFxThread(() -> names(model));
		// The drawn layout is taken before disposal so it can be compared with the file that is
		// saved.
		onFxThread(() -> {
			// Disposing the pane saves the model the way leaving the editor does, which clears its
			// modified flag.
			pane.onDispose();
			return null;
		});
		assertFalse(model.isModified());
		// Loading the file anew shows that names, rounded positions, group count and zoom all
		// reached the disk.
		ModelDocument back = ModelFileService.getInstance().load(path);
		assertNotNull(back);
		assertEquals(drawn, names(back));
		assertEquals(model.getGroups().size(), back.getGroups().size());
		assertEquals(150.0, back.getZoom());

		// export as a PNG image
		byte[] png = onFxThread(() -> ModelRenderer.render(model, false));


		// The first four bytes are checked against the PNG file signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	void theEmptyCanvasTakesClicksOverTheWholeVisibleAreaAtAnyZoom() throws Exception {
		ModelDocument model = openNewModel("Empty", "empty." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// At 50 % the drawn content shrinks, so the canvas has to grow to fill the viewport
		// itself. Each zoom is checked against the viewport with 1 pixel of slack.
		for (double zoom : new double[] { 100, 50 }) {
			Bounds[] drawn = onFxThread(() -> {
				model.setZoom(zoom);
				// the scroll pane puts the canvas into the scene when it is laid out
				ModelEditorPane.getInstance().getScene().getRoot().applyCss();
				ModelEditorPane.getInstance().getScene().getRoot().layout();
				GraphPane graph = (GraphPane) ModelEditorPane.getInstance().lookupAll(".graph-pane").stream()
						.filter(GraphPane.class::isInstance).findFirst().orElseThrow();
				// Holds the canvas's layout bounds in scene coordinates and the graph pane's
				// viewport bounds.
				return new Bounds[] { editor.localToScene(editor.getLayoutBounds()), graph.getViewportBounds() };
			});
			assertTrue(drawn[0].getWidth() >= drawn[1].getWidth() - 1 && drawn[0].getHeight() >= drawn[1].getHeight() - 1,
					"at " + zoom + "% the canvas " + drawn[0] + " covers the visible area " + drawn[1]);
		}
	}

	@Test
	void theToolbarCarriesTheDrawingToolsOfTheModelType() throws Exception {
		openNewModel("Buttons", "buttons." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// The toolbar must carry exactly one tool button for each tool of the PLS editor, and
		// button 1 must pick tool 1.
		List<EditorTool> tools = EditorTool.forEditor(SemModelType.PLS);
		EditorTool picked = onFxThread(() -> {
			List<javafx.scene.Node> buttons = List.copyOf(MainToolBar.getInstance().lookupAll(".tool-button"));
			assertEquals(tools.size(), buttons.size(), "one button a tool");
			((ToggleButton) buttons.get(1)).fire();
			return editor.currentTool();
		});
		assertEquals(tools.get(1), picked);
	}

	@Test
	void theToolbarLeadsBackToTheExplorerFromTheModelEditorAndTheDataFileView() throws Exception {
		openNewModel("Back", "back." + SemModelType.PLS.getFileExtension());
		// The loop first opens the model file and then the data file. In both views the toolbar's
		// first button must lead back to the explorer.
		for (String fileName : List.of("back." + SemModelType.PLS.getFileExtension(), "data.csv")) {
			ToolbarItem item = onFxThread(() -> {
				doubleClickInExplorer("Back", fileName);
				ToolbarItem shown = ReportSession.getInstance().getCurrentItem();
				((Button) MainToolBar.getInstance().lookup(".button")).fire();
				return shown;
			});
			assertTrue(item == ToolbarItem.MODEL_EDITOR || item == ToolbarItem.DATAFILE_EDITOR, fileName + " opens in " + item);
			assertEquals(ToolbarItem.PROJECT_EXPLORER, ReportSession.getInstance().getCurrentItem(), "the first button leads back from " + item);
		}
	}

	@Test
	void aSecondModelOpensFromTheExplorerWithoutAnError() throws Exception {
		ModelDocument first = openNewModel("Second", "one." + SemModelType.PLS.getFileExtension());
		String fileName = "two." + SemModelType.PLS.getFileExtension();
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(SemModelType.PLS),
				new File(first.getOwner().getFile().getParentFile(), fileName).toPath(), true));
		// Exceptions that event handlers raise on the FX thread go to that thread's
		// uncaught-exception handler, not to this caller. The handler is swapped for one that
		// collects them only for the double-click and restored in finally.
		List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
		onFxThread(() -> {
			Thread fx = Thread.currentThread();
			Thread.UncaughtExceptionHandler before = fx.getUncaughtExceptionHandler();
			fx.setUncaughtExceptionHandler((t, e) -> errors.add(e));
			try {
				doubleClickInExplorer("Second", fileName);
			}
			finally {
				fx.setUncaughtExceptionHandler(before);
			}
			return null;
		});
		assertEquals(List.of(), errors);
		assertEquals(fileName, ModelEditorPane.getInstance().getModel().getOwner().getName());
	}

	@Test
	void anotherModelOpenedOverUnsavedChangesAsksCancelKeepsThemYesSavesThem() throws Exception {
		ModelDocument first = openNewModel("Unsaved", "first." + SemModelType.PLS.getFileExtension());
		Path path = first.getOwner().getFile().toPath();
		String other = "other." + SemModelType.PLS.getFileExtension();
		// The second model is saved beside the first so the explorer shows both.
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(SemModelType.PLS), path.resolveSibling(other), true));
		ModelEditorPane pane = ModelEditorPane.getInstance();
		// Dropping a construct leaves unsaved changes, which makes the editor busy.
		onFxThread(() -> CalculationPathTest.drop(pane.getEditorContext(), first.getEditorType().behavior(), "A", 100, List.of("a1")));
		assertTrue(pane.isBusy());

		// cancel: the model stays in the editor with its changes, its file as it was
		onFxThread(() -> {
			// The answer is queued in the same FX call before the double-click, so it is ready
			// when the question appears.
			answerQuestion(com.solrirel.licensing9.Translation.common_cancel);
			doubleClickInExplorer("Unsaved", other);
			return null;
		});
		assertEquals(first, pane.getModel());
		assertTrue(pane.isBusy());
		// After Cancel the file on disk is still the empty model saved at the start.
		assertTrue(ModelFileService.getInstance().load(path).getVariables().isEmpty());

		// yes: the changes are saved and the other model opens
		onFxThread(() -> {
			// Yes saves the first model before the other one opens.
			answerQuestion(com.solrirel.licensing9.Translation.common_yes);
			doubleClickInExplorer("Unsaved", other);
			return null;
		});
		assertEquals(other, pane.getModel().getOwner().getName());
		// The saved file now holds the dropped construct A and its indicator a1.
		assertEquals(List.of("A", "a1"), ModelFileService.getInstance().load(path).getVariables().stream().map(ModelNode::getName).sorted().toList());
	}

	@Test
	void f2OpensTheNameEditorOnce() throws Exception {
		// the user opens the model from the explorer shown
		onFxThread(() -> {
			// The explorer is shown before the model opens, as a user would see it.
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			return null;
		});
		ModelDocument model = openNewModel("Key", "key." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelNode node = onFxThread(() -> dropAndSelect(editor, model));
		// F2 is posted, the name editor is answered, and the half-second pause leaves time for any
		// second name editor to open before the checks.
		press(editor, javafx.scene.input.KeyCode.F2);
		answerNameEditor("Quality");
		Thread.sleep(500);
		assertEquals("Quality", node.getName());
		assertFalse(onFxThread(() -> Window.getWindows().stream().anyMatch(RenameDialog.class::isInstance)), "no second name editor opens");
	}

	@Test
	void enterOpensTheSettingsOnce() throws Exception {
		onFxThread(() -> {
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			return null;
		});
		ModelDocument model = openNewModel("Enter", "enter." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		onFxThread(() -> dropAndSelect(editor, model));
		press(editor, javafx.scene.input.KeyCode.ENTER);
		// the user cancels the settings dialog that opens
		DataMenuJobsTest.waitFor(() -> !DataMenuJobsTest.noDialogShows());
		// Every cancel-type button of every showing dialog is fired, so a second settings dialog
		// would be closed too. The later check then tells whether only one opened.
		onFxThread(() -> {
			Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
					.map(w -> (javafx.scene.control.DialogPane) w.getScene().getRoot()).toList().forEach(pane -> pane.getButtonTypes().stream()
							.filter(type -> type.getButtonData().isCancelButton()).forEach(type -> ((Button) pane.lookupButton(type)).fire()));
			return null;
		});
		// The pause gives a second dialog time to appear before the check.
		Thread.sleep(500);
		assertTrue(onFxThread(DataMenuJobsTest::noDialogShows), "no second settings dialog opens");
	}

	@Test
	void f2RenamesInAModelMadeWhileTheEditorShows() throws Exception {
		onFxThread(() -> {
			ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
			return null;
		});
		openNewModel("Place", "first." + SemModelType.PLS.getFileExtension());
		// Files > new path model while the model editor shows opens the new model in its place
		WorkspaceMenuJobsTest.answerNextDialog(WorkspaceMenuJobsTest.name("second", com.solrirel.ui.dialog.BaseDialog.DialogAction.save));
		// The menu's model-type entries follow the enum order, so PLS's ordinal picks the PLS
		// entry; the queued answer names the new file "second".
		onFxThread(() -> {
			WorkspaceMenuJobsTest.menuEntries("ModelTypeEntry").get(SemModelType.PLS.ordinal()).fire();
			return null;
		});
		ModelDocument model = ModelEditorPane.getInstance().getModel();
		assertEquals("second." + SemModelType.PLS.getFileExtension(), model.getOwner().getName());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelNode node = onFxThread(() -> dropAndSelect(editor, model));
		press(editor, javafx.scene.input.KeyCode.F2);
		answerNameEditor("Quality");
		Thread.sleep(500);
		assertEquals("Quality", node.getName());
	}

	@Test
	void aCbsemModerationIsSelectedWithAClickAndADoubleClickOpensItsSettings() throws Exception {
		ModelDocument model = openNewModel("Moderation", "moderation." + SemModelType.CBSEM.getFileExtension(), SemModelType.CBSEM);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		Connection moderation = onFxThread(() -> {
			EditorBehavior behavior = model.getEditorType().behavior();
			ModelNode a = CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3"));
			ModelNode b = CalculationPathTest.drop(editor, behavior, "B", 500, List.of("b1", "b2", "b3"));
			// M is created below the A–B path and added through the command stack like the dropped
			// constructs.
			ModelNode m = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, "M", new Point2D(300, 450));
			editor.commands().execute(new VariableAction(model, m));
			editor.commands().execute(behavior.createConnectionItems(a, b, EditorTool.CONNECTION));
			Connection path = model.getGroups().stream().filter(g -> g.getSource() == a && g.getTarget() == b).findFirst().orElseThrow();
			// Connecting M to the path makes the moderation, which is returned as the connection
			// whose target is the path's label anchor.
			editor.commands().execute(behavior.createConnectorItems(m, path, EditorTool.CONNECTION));
			return model.getGroups().stream().filter(g -> g.getTarget() == path.getLabelAnchor()).findFirst().orElseThrow();
		});
		javafx.scene.Node line = viewOf(editor, moderation);
		Point2D onLine = onFxThread(() -> {
			// The midpoint of the line's first and last points lies on the drawn line, and it is
			// turned into scene coordinates for the clicks.
			List<Point2D> points = ((ZentitleProvider) line).getRenderer().pathProperty().get();
			return editor.localToScene(points.get(0).midpoint(points.get(points.size() - 1)));
		});
		onFxThread(() -> {
			mouse(line, MouseEvent.MOUSE_PRESSED, onLine);
			mouse(line, MouseEvent.MOUSE_RELEASED, onLine);
			return null;
		});
		assertEquals(List.of(moderation), onFxThread(editor::getSelectedConnections), "a click on it selects it");

		// The double-click opens a dialog, so it is posted with runLater and the dialog is waited
		// for on this thread.
		Platform.runLater(() -> line.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, onLine.getX(), onLine.getY(), onLine.getX(),
				onLine.getY(), MouseButton.PRIMARY, 2, false, false, false, false, false, false, false, false, false, false, null)));
		DataMenuJobsTest.waitFor(() -> !DataMenuJobsTest.noDialogShows());
		List<?> approaches = onFxThread(() -> Window.getWindows().stream().filter(Window::isShowing)
				.filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
				.map(w -> ((ComboBox<?>) w.getScene().getRoot().lookup(".combo-box")).getItems()).orElseThrow());
		assertEquals(List.of(IndicatorApproach.values()), approaches, "the settings offer the interaction term's approaches");
		onFxThread(() -> {
			DialogPane pane = (DialogPane) Window.getWindows().stream().filter(Window::isShowing)
					.filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().orElseThrow().getScene().getRoot();
			// The settings dialog is closed through its cancel-type buttons, so nothing changes in
			// the model.
			pane.getButtonTypes().stream().filter(type -> type.getButtonData().isCancelButton()).forEach(type -> ((Button) pane.lookupButton(type)).fire());
			return null;
		});
	}

	@Test
	void aModelConvertedFromPlsToGscaGetsItsToolsUndoAndCalculateMenu() throws Exception {
		ModelDocument pls = openNewModel("Convert", "convert." + SemModelType.PLS.getFileExtension());
		onFxThread(() -> dropAndSelect(ModelEditorPane.getInstance().getEditorContext(), pls));
		// The conversion dialog's target box is set to GSCA by its index among the items before OK
		// is pressed.
		WorkspaceMenuJobsTest.answerNextDialog(pane -> {
			ComboBox<?> targets = (ComboBox<?>) pane.lookup(".combo-box");
			targets.getSelectionModel().select(targets.getItems().indexOf(SemModelType.GSCA));
			WorkspaceMenuJobsTest.press(pane, ButtonType.OK);
		});
		onFxThread(() -> {
			// ConvertAction replaces the editor's model, so the model and the editor context are
			// read again afterwards.
			new ConvertAction().execute();
			return null;
		});
		ModelDocument model = ModelEditorPane.getInstance().getModel();
		assertEquals(SemModelType.GSCA, model.getEditorType());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();

		List<EditorTool> tools = EditorTool.forEditor(SemModelType.GSCA);
		EditorTool picked = onFxThread(() -> {
			List<javafx.scene.Node> buttons = List.copyOf(MainToolBar.getInstance().lookupAll(".tool-button"));
			assertEquals(tools.size(), buttons.size(), "one button a GSCA tool");
			((ToggleButton) buttons.get(1)).fire();
			return editor.currentTool();
		});
		assertEquals(EditorTool.GSCA_LATENT_VARIABLES, picked);
		// After the conversion the calculation menu must offer the GSCA basic and bootstrapping
		// entries, in that order, compared by their translated texts.
		assertEquals(List.of(AlgorithmType.GSCA_BASIC, AlgorithmType.GSCA_BOOTSTRAPPING).stream()
				.map(a -> new LicensedPathModelAction(a, true).getTranslation().translation()).toList(),
				onFxThread(() -> WorkspaceMenuJobsTest.menuEntries("LicensedPathModelAction").stream().map(MenuItem::getText).toList()));

		// Ctrl+Z undoes in the converted model
		int before = model.getVariables().size();
		// The drop adds C with indicators b1 and b2, three variables in one step, which Ctrl+Z
		// below must take back as a whole.
		onFxThread(() -> CalculationPathTest.drop(editor, model.getEditorType().behavior(), "C", 500, List.of("b1", "b2")));
		onFxThread(() -> {
			editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false));
			return null;
		});
		assertEquals(before, model.getVariables().size());
	}

	/** The key pressed on the canvas, with Ctrl or without, as the keyboard does; on the FX thread. */
	private static void key(EditorContext editor, KeyCode key, boolean control) throws Exception {
		onFxThread(() -> {
			// The event carries an empty character and text; control is the only modifier that can
			// be set.
			editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, control, false, false));
			return null;
		});
	}

	/** Whether the construct's indicators lie to its right (positive) or left (negative). */
	private static double indicatorsRightOf(ModelNode construct) throws Exception {
		// Averages each indicator's x minus the construct's x. For example, indicators 150 and 170
		// to the right give +160, and a construct without indicators fails at orElseThrow.
		return onFxThread(() -> construct.neighboursWith(true, ModelCharacteristic.MV).stream()
				.mapToDouble(indicator -> indicator.getX() - construct.getX()).average().orElseThrow());
	}

	@Test
	void ctrlAOnlySelectsAllCtrlSOnlySavesAndTheAlignKeysAlign() throws Exception {
		ModelDocument model = openNewModel("Keys", "keys." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// As dropped, the indicators lie to the construct's right, which is the baseline the align
		// keys are checked against.
		ModelNode a = onFxThread(() -> dropAndSelect(editor, model));
		assertTrue(indicatorsRightOf(a) > 0);

		// With Ctrl held, A must select every variable and leave the indicators where they are.
		// Only the plain A key below may move them left.
		key(editor, KeyCode.A, true);
		assertEquals(model.getVariables().size(), onFxThread(() -> editor.getSelectedNodes(null).size()), "Ctrl+A selects all");
		assertTrue(indicatorsRightOf(a) > 0, "Ctrl+A aligns nothing");
		onFxThread(() -> {
			select(editor, a);
			return null;
		});
		// validProperty reads true while the drop is unsaved and false once Ctrl+S has saved it.
		assertTrue(ModelEditorPane.getInstance().validProperty().get(), "the drop is unsaved");
		key(editor, KeyCode.S, true);
		assertTrue(indicatorsRightOf(a) > 0, "Ctrl+S aligns nothing");
		assertFalse(ModelEditorPane.getInstance().validProperty().get(), "Ctrl+S saves");

		key(editor, KeyCode.A, false);
		assertTrue(indicatorsRightOf(a) < 0, "A aligns the indicators left");
	}
}
