/*
 * Drives an editor opened from the explorer with synthetic mouse and key events on the FX thread,
 * then checks the model state afterwards. Each test calls openModel, which saves an empty PLS
 * model file into a new project, opens it by double-click and drops constructs A and B, each with
 * two indicators. The rest of the test works on the editor context the pane then holds. The mouse
 * helpers fire primary-button events straight at a node, so no real window input is needed. All
 * tests share one temp directory and one program start, so each test uses its own project name.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.MatchWidthAction;
import com.solrirel.ThDut9Ze6MafaTV.SelectAllAction;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.UndoAction;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.resources.core.Project;

/**
 * Selecting with the rubber band and Select all, placing indicators by ALT-drag and Match width, in a model
 * opened from the project explorer.
 */
class EditorSelectionPathTest {

	/**
	 * Static, so every test shares this directory; the workspace is opened from its "ws" child.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		// Reuses the other test class's start-up, so the application and FX toolkit start once for
		// the whole class.
		CalculationPathTest.startProgram();
	}

	/** A model file with two constructs A and B, opened from the explorer. */
	private static ModelNode[] openModel(String projectName) throws Exception {
		SemModelType type = SemModelType.PLS;
		Project root = onFxThread(() -> WorkspaceManager.current().open(dir.resolve("ws").toFile()));
		Workspace project = CalculationPathTest.projectWithData(root, projectName);
		String fileName = "model." + type.getFileExtension();
		Path path = new File(project.getFile(), fileName).toPath();
		// The file must exist on disk before the explorer can open it; the assert fails the test
		// if save reports false.
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(type), path, true));
		return onFxThread(() -> {
			// Clears unsaved changes left in the editor by an earlier test before the next file is
			// opened.
			EditorPathTest.dropUnsavedChanges();
			EditorPathTest.doubleClickInExplorer(projectName, fileName);
			EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
			EditorBehavior behavior = editor.getModel().getEditorType().behavior();
			// A is placed at 100 and B at 400, far enough apart that the band in the first test
			// can enclose A alone. B is dropped last, which the key test relies on when it checks
			// the selection.
			return new ModelNode[] { CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2")),
					CalculationPathTest.drop(editor, behavior, "B", 400, List.of("b1", "b2")) };
		});
	}

	private static void mouse(javafx.scene.Node target, javafx.event.EventType<MouseEvent> type, Point2D scene) {
		mouse(target, type, scene, false);
	}

	/**
	 * Scene and screen coordinates are set equal. primaryButtonDown is true for press and drag and
	 * false only for release, matching a button held through the drag. The alt flag fills the
	 * third of the shift, control, alt, meta modifier slots.
	 */
	private static void mouse(javafx.scene.Node target, javafx.event.EventType<MouseEvent> type, Point2D scene, boolean alt) {
		target.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
				false, false, alt, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}

	private static Bounds boundsOf(EditorContext editor, ModelNode node) {
		// Finds the view whose model element is this node by identity; orElseThrow fails the test
		// if the node has no view. The bounds are in parent coordinates, and callers pass them
		// through editor.localToScene.
		return editor.getElementList().stream().filter(v -> v.getModelElement() == node).findFirst().orElseThrow().getNode()
				.getBoundsInParent();
	}

	private static void select(EditorContext editor, ModelNode... nodes) {
		// Clearing first leaves the selection holding exactly the given nodes; a node with no view
		// is skipped silently.
		editor.getSelectionModel().clear();
		for (ModelNode node : nodes) {
			editor.getElementList().stream().filter(v -> v.getModelElement() == node).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
		}
	}

	@Test
	void aDragOnEmptyCanvasSelectsTheNodesInsideAndSelectAllSelectsEveryNode() throws Exception {
		ModelNode[] nodes = openModel("Band");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		List<ModelNode> banded = onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			// CSS and layout run first so the views have real bounds before they are measured.
			editor.applyCss();
			editor.layout();
			Bounds a = boundsOf(editor, nodes[0]);
			// The band starts 15 units above and left of A, on empty canvas rather than on A, and
			// ends 5 beyond A's lower right corner. If A spans 100 to 200 in x, the band covers 85
			// to 205 and so encloses A but not B at 400.
			Point2D from = editor.localToScene(a.getMinX() - 15, a.getMinY() - 15);
			Point2D to = editor.localToScene(a.getMaxX() + 5, a.getMaxY() + 5);
			mouse(editor, MouseEvent.MOUSE_PRESSED, from);
			mouse(editor, MouseEvent.MOUSE_DRAGGED, to);
			mouse(editor, MouseEvent.MOUSE_RELEASED, to);
			return editor.getSelectedNodes(null);
		});
		assertTrue(banded.contains(nodes[0]), "the band selects the construct inside: " + banded);
		assertTrue(!banded.contains(nodes[1]), "the construct outside stays unselected");

		List<ModelNode> all = onFxThread(() -> {
			new SelectAllAction(editor).execute();
			return editor.getSelectedNodes(null);
		});
		assertTrue(all.containsAll(Set.of(nodes[0], nodes[1])), "select all selects both constructs: " + all);
	}

	@Test
	void anAltDragOnAConstructSetsTheIndicatorMarginAndUndoRestoresIt() throws Exception {
		ModelNode[] nodes = openModel("Resize");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelNode node = nodes[0];
		// Kept as an Integer, which may be null, so undo can be compared against the value before
		// the drag.
		Integer before = node.getMargin();
		onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			editor.applyCss();
			editor.layout();
			javafx.scene.Node view = editor.getElementList().stream().filter(v -> v.getModelElement() == node).findFirst()
					.orElseThrow().getNode();
			Bounds a = boundsOf(editor, node);
			// The target is 60 units right of the node's x in editor coordinates, and the test
			// expects the margin to become exactly 60.
			Point2D to = editor.localToScene(node.getX() + 60, node.getY());
			// Events go to the construct's own view with ALT held, starting at its center.
			mouse(view, MouseEvent.MOUSE_PRESSED, editor.localToScene(a.getCenterX(), a.getCenterY()), true);
			mouse(view, MouseEvent.MOUSE_DRAGGED, to, true);
			mouse(view, MouseEvent.MOUSE_RELEASED, to, true);
			return null;
		});
		assertEquals(60, node.getMargin(), "the drag sets the distance to the edge");
		onFxThread(() -> {
			new UndoAction(editor).execute();
			return null;
		});
		assertEquals(before, node.getMargin(), "undo restores the margin");
	}

	@Test
	void matchWidthMakesTheSelectedNodesAsWideAsTheFirst() throws Exception {
		ModelNode[] nodes = openModel("Width");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		double width = onFxThread(() -> {
			// A is widened by 50 through the command stack first, so it differs from B; with equal
			// widths, Match width would change nothing and the undo check would prove nothing.
			editor.commands().execute(PropertyBinding.bindElementValue(nodes[0],
					nodes[0].getBounds().withSize(nodes[0].getWidth() + 50, nodes[0].getHeight())));
			// A is selected first, and its width is the one the second node must take.
			select(editor, nodes[0], nodes[1]);
			new MatchWidthAction(editor).execute();
			return nodes[0].getWidth();
		});
		assertEquals(width, nodes[1].getWidth(), "the second construct takes the width of the first");
		onFxThread(() -> {
			new UndoAction(editor).execute();
			return null;
		});
		// Checks only that B's width has left the matched value, not that it equals its width
		// before the match.
		assertTrue(nodes[1].getWidth() != width, "undo restores the second construct's width");
	}

	@Test
	void aConstructDraggedTakesItsIndicatorsAlong() throws Exception {
		ModelNode[] nodes = openModel("Along");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// These are the two indicators dropped with A.
		List<ModelNode> indicators = nodes[0].neighbours(true, ModelElementType.STANDARD_MANIFEST_VARIABLE);
		assertEquals(2, indicators.size());
		List<Point2D> before = indicators.stream().map(n -> new Point2D(n.getX(), n.getY())).toList();
		onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			editor.applyCss();
			editor.layout();
			javafx.scene.Node view = editor.getElementList().stream().filter(v -> v.getModelElement() == nodes[0]).findFirst()
					.orElseThrow().getNode();
			Bounds bounds = view.localToScene(view.getBoundsInLocal());
			Point2D center = new Point2D(bounds.getCenterX(), bounds.getCenterY());
			mouse(view, MouseEvent.MOUSE_PRESSED, center);
			mouse(view, MouseEvent.MOUSE_DRAGGED, center.add(40, 30));
			mouse(view, MouseEvent.MOUSE_RELEASED, center.add(40, 30));
			return null;
		});
		// Scene offsets are divided by the zoom factor to get model units. At zoom 200 the factor
		// is 2, so a 40-pixel drag moves each indicator by 20; the tolerance is 0.5.
		double zoom = editor.getModel().getZoom() / 100;
		for (int i = 0; i < indicators.size(); i++) {
			assertEquals(before.get(i).getX() + 40 / zoom, indicators.get(i).getX(), 0.5, indicators.get(i).getName());
			assertEquals(before.get(i).getY() + 30 / zoom, indicators.get(i).getY(), 0.5, indicators.get(i).getName());
		}
	}

	@Test
	void aConstructDraggedPastTheLeftAndTopEdgeLandsWhereThePointerLetGoAndEnablesSave() throws Exception {
		ModelNode[] nodes = openModel("Edge");
		ModelEditorPane pane = ModelEditorPane.getInstance();
		EditorContext editor = pane.getEditorContext();
		onFxThread(() -> {
			// After onDispose the test expects validProperty to be false, giving a baseline in
			// which only the later move can enable Save.
			pane.onDispose();
			return null;
		});
		assertTrue(!pane.validProperty().get(), "saved: nothing to save");
		double x = nodes[0].getX();
		double y = nodes[0].getY();
		Point2D moved = onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			javafx.scene.Parent root = editor.getScene().getRoot();
			root.layout();
			javafx.scene.Node view = editor.getElementList().stream().filter(v -> v.getModelElement() == nodes[0]).findFirst()
					.orElseThrow().getNode();
			Bounds bounds = view.localToScene(view.getBoundsInLocal());
			Point2D start = new Point2D(bounds.getCenterX(), bounds.getCenterY());
			// past the canvas's left and top edge: the canvas shifts under the pointer as the content goes negative
			Point2D end = editor.localToScene(-40, -40);
			mouse(view, MouseEvent.MOUSE_PRESSED, start);
			// The drag is split into ten equal steps with a layout pass after each. With start
			// (300,200) and end (20,10), the offset is (-280,-190), so step 1 lands at (272,181).
			for (int i = 1; i <= 10; i++) {
				mouse(view, MouseEvent.MOUSE_DRAGGED, start.add(end.subtract(start).multiply(i / 10.0)));
				root.layout();
			}
			mouse(view, MouseEvent.MOUSE_RELEASED, end);
			// The offset is in scene units; the asserts below convert it with the zoom factor.
			return end.subtract(start);
		});
		double zoom = editor.getModel().getZoom() / 100;
		assertEquals(x + moved.getX() / zoom, nodes[0].getX(), 0.5);
		assertEquals(y + moved.getY() / zoom, nodes[0].getY(), 0.5);
		assertTrue(pane.validProperty().get(), "the move is unsaved: Save is enabled");
	}

	@Test
	void aDropSelectsTheNewConstructAloneAndAltKeysMoveItWithItsIndicators() throws Exception {
		ModelNode[] nodes = openModel("Keys");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// B was dropped last, so it alone is selected when the test begins.
		assertEquals(List.of(nodes[1]), onFxThread(() -> editor.getSelectedNodes(null)), "the second drop selects its construct alone");
		List<ModelNode> moved = onFxThread(() -> {
			select(editor, nodes[0]);
			// Copied into a mutable list so the construct itself can be added to its indicators.
			List<ModelNode> along = new java.util.ArrayList<>(nodes[0].neighbours(true, ModelElementType.STANDARD_MANIFEST_VARIABLE));
			along.add(nodes[0]);
			return along;
		});
		List<Double> before = moved.stream().map(ModelNode::getX).toList();
		onFxThread(() -> {
			// D with alt true, in the third of the shift, control, alt, meta slots; the construct
			// and each of its indicators must then move right by MoveAction.STEP.
			editor.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.D,
					false, false, true, false));
			return null;
		});
		for (int i = 0; i < moved.size(); i++) {
			assertEquals(before.get(i) + com.solrirel.editor.MoveAction.STEP, moved.get(i).getX(), 0.01, moved.get(i).getName());
		}
	}

	@Test
	void altRAndAltCReachTheEditorPastTheRibbonButtonsThatShowTheirKeys() throws Exception {
		ModelNode[] nodes = openModel("Mnemonics");
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// Only a change in this Boolean is asserted, so either starting value works.
		Boolean folded = nodes[0].getIndicatorVisible();
		onFxThread(() -> {
			// CSS is applied to the whole scene before the keys are sent, since by the test's name
			// Alt+R and Alt+C must reach the editor past the ribbon buttons that show those keys.
			SolriRelApplication.getScene().getRoot().applyCss();
			select(editor, nodes[0]);
			for (KeyCode key : List.of(KeyCode.R, KeyCode.C)) {
				// The event text is the key's lowercase character, with alt set and no other
				// modifier.
				editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", key.getChar().toLowerCase(), key, false, false, true, false));
			}
			return null;
		});
		assertEquals(ModelType.FORMATIVE, nodes[0].getMeasurementModelType(), "Alt+R switches the construct");
		assertTrue(!Objects.equals(folded, nodes[0].getIndicatorVisible()), "Alt+C folds its indicators");
	}
}
