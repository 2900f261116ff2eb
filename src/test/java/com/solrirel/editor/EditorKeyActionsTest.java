/*
 * Checks that the model editor's move, align, invert, delete, copy and paste actions act only on
 * the canvas selection, and that each leaves one command on the editor's stack that undo reverses.
 * Every test adds nodes through addNode, so the additions are commands too, then selects elements
 * through the selection model, runs an action and asserts on node positions, on the document's
 * variables and groups, and on the EditorContext's child views. The later tests check that a line
 * ending on a path is drawn to the path's middle, follows it when a node moves, and comes back
 * after delete and undo and after a save and load round trip.
 */
package com.solrirel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelElementControl;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ZentitleProvider;
import com.solrirel.ThDut9Ze6MafaTV.DeleteAction;
import com.solrirel.ThDut9Ze6MafaTV.ModelCopyEntry;
import com.solrirel.ThDut9Ze6MafaTV.ModelPasteEntry;
import com.solrirel.ThDut9Ze6MafaTV.ReportMenuEntry;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.Alignment;
import com.solrirel.api.model.Direction;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.licensing.actions.EditorTool;

/**
 * The key and menu actions of the model editor work on the selection of the canvas, as one
 * undoable step each.
 */
class EditorKeyActionsTest {

	/**
	 * JavaFX must be running before any EditorContext or control is built, so the toolkit is
	 * started once for the whole class.
	 */
	@BeforeAll
	static void startToolkit() throws InterruptedException {
		FxTestSupport.startToolkit();
	}

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh PLS document
	 * and an editor that draws whatever is added to it.
	 */
	private final ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
	private final EditorContext editor = new EditorContext(model);

	/**
	 * Creates a latent variable at the given point and adds it through the command stack rather
	 * than directly, so the addition can be undone and the editor creates its view; a test that
	 * undoes past its own actions therefore also removes these nodes.
	 */
	private ModelNode addNode(String name, double x, double y) {
		ModelNode node = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, name, new Point2D(x, y));
		editor.commands().execute(new VariableAction(model, node));
		return node;
	}

	/**
	 * Wraps the element in a lambda ModelContext for the selection model; calling it a second time
	 * leaves both elements selected, which the align and paste tests rely on.
	 */
	private void select(ModelElement element) {
		editor.getSelectionModel().select((ModelContext) () -> element);
	}

	@Test
	void moveShiftsSelectedNodesAndUndoPutsThemBack() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 100);
		double ax = a.getX();
		double ay = a.getY();
		double bx = b.getX();
		select(a);

		// Two moves make two commands: RIGHT is expected to add STEP to x, and TOP to subtract
		// STEP from y, because JavaFX y coordinates grow downward.
		new MoveAction(editor, Direction.RIGHT).execute();
		new MoveAction(editor, Direction.TOP).execute();

		assertEquals(ax + MoveAction.STEP, a.getX());
		assertEquals(ay - MoveAction.STEP, a.getY());
		assertEquals(bx, b.getX(), "a node that is not selected stays");

		// Undo runs in reverse order: the first call reverts the TOP move and the second the RIGHT
		// move, so both x and y are back only after both calls.
		editor.commands().undo();
		editor.commands().undo();
		assertEquals(ax, a.getX());
		assertEquals(ay, a.getY());
	}

	@Test
	void actionsWithoutSelectionChangeNothing() {
		ModelNode a = addNode("A", 100, 100);
		// Records whether anything could be undone before the action, so the test can show that
		// the disabled move pushed no command.
		boolean undoable = editor.commands().undoableProperty().get();
		double ax = a.getX();

		// The action reports itself disabled without a selection, but execute is still called
		// directly to prove it changes nothing even then.
		assertTrue(new MoveAction(editor, Direction.LEFT).disabledProperty().get());
		new MoveAction(editor, Direction.LEFT).execute();

		assertEquals(ax, a.getX());
		assertEquals(undoable, editor.commands().undoableProperty().get());
		// The single undo must remove the node that addNode put on the stack; if the disabled move
		// had pushed a command, this undo would consume that command instead and the node would
		// stay.
		editor.commands().undo();
		assertTrue(model.getVariables().isEmpty(), "only the added node was on the undo stack");
	}

	@Test
	void selectionStateFollowsTheSelection() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 200);
		// nodesSelected, canMatchWidth and selectedFactors follow the selection model: one node is
		// enough for nodesSelected, matching width needs a second node, and clearing the selection
		// resets them.
		assertFalse(editor.getSelectionState().nodesSelected.get());

		select(a);
		assertTrue(editor.getSelectionState().nodesSelected.get());
		assertFalse(editor.getSelectionState().canMatchWidth.get());

		select(b);
		assertTrue(editor.getSelectionState().canMatchWidth.get());
		assertEquals(2, editor.getSelectionState().selectedFactors.get().size());

		editor.getSelectionModel().clear();
		assertFalse(editor.getSelectionState().nodesSelected.get());
	}

	@Test
	void alignLeftMovesLeftEdgesToTheLeftmostOne() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 200);
		// The smaller of the two left edges is the target that every selected node's left edge
		// moves to; only x changes.
		double left = Math.min(a.getX(), b.getX());
		double by = b.getY();
		select(a);
		select(b);

		new ReportMenuEntry(editor, Alignment.LEFT).execute();

		assertEquals(left, a.getX());
		assertEquals(left, b.getX());
		assertEquals(by, b.getY(), "aligning left keeps the vertical position");
	}

	@Test
	void invertSwapsTheEndsOfSelectedConnectionsAndUndoSwapsBack() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 100);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		editor.commands().execute(new AddConnectionCommand(model, path));
		select(path);

		// KeyXAction swaps the source and target of every selected connection; assertSame checks
		// that the same node objects are exchanged.
		new KeyXAction(editor).execute();
		assertSame(b, path.getSource());
		assertSame(a, path.getTarget());

		editor.commands().undo();
		assertSame(a, path.getSource());
		assertSame(b, path.getTarget());
	}

	@Test
	void deleteRemovesTheSelectionOnly() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 100);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		editor.commands().execute(new AddConnectionCommand(model, path));
		select(a);

		// Only A is selected, but the A -> B connection is expected to be removed with it, while
		// the unselected B stays.
		new DeleteAction(editor).execute();

		assertEquals(List.of(b), model.getVariables());
		assertTrue(model.getGroups().isEmpty(), "the connection goes with its node");
		// One undo restores both the node and its connection, so the delete, together with the
		// connection it removed, is a single command.
		editor.commands().undo();
		assertTrue(model.getVariables().contains(a));
		assertEquals(List.of(path), model.getGroups());
	}

	@Test
	void pasteAddsACopyWithNewNamesThatUndoRemoves() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 100);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		editor.commands().execute(new AddConnectionCommand(model, path));
		select(a);
		select(b);

		// Only A and B are selected, yet afterwards there are 4 nodes and 2 connections, so a
		// connection between two copied nodes is pasted as well.
		new ModelCopyEntry(editor).execute();
		new ModelPasteEntry(editor).execute();

		assertEquals(4, model.getVariables().size());
		assertEquals(2, model.getGroups().size());
		// A name already in use gets a numbered suffix, so the copy of A is named A (2); it is
		// shifted right by OFFSET and has an id of its own.
		assertTrue(model.getVariables().stream().anyMatch(n -> "A (2)".equals(n.getName())));
		ModelNode copyOfA = model.getVariables().stream().filter(n -> "A (2)".equals(n.getName())).findFirst().get();
		assertEquals(a.getX() + ModelPasteEntry.OFFSET, copyOfA.getX());
		assertFalse(copyOfA.getId().equals(a.getId()));

		// One undo removes every pasted node and connection and restores the original lists in
		// their original order.
		editor.commands().undo();
		assertEquals(List.of(a, b), model.getVariables());
		assertEquals(List.of(path), model.getGroups());
	}

	/**
	 * Counts the editor's children of the given class; in these tests each node is drawn by a
	 * ModelElementControl and each connection by a ZentitleProvider.
	 */
	private long viewsOf(Class<?> type) {
		return viewsOf(editor, type);
	}

	private static long viewsOf(EditorContext editor, Class<?> type) {
		return editor.getChildren().stream().filter(type::isInstance).count();
	}

	@Test
	void canvasFollowsTheModel() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 300, 100);
		editor.commands().execute(new AddConnectionCommand(model, ConnectionFactory.createConnection(a, b, model)));
		// Views are added as commands run and removed as they are undone: the first undo drops the
		// connection's line, the second drops B's control.
		assertEquals(2, viewsOf(ModelElementControl.class));
		assertEquals(1, viewsOf(ZentitleProvider.class));

		editor.commands().undo();
		assertEquals(0, viewsOf(ZentitleProvider.class));
		editor.commands().undo();
		assertEquals(1, viewsOf(ModelElementControl.class));
	}

	/**
	 * Finds the line of a connection by identity; orElseThrow fails the test if that connection
	 * has no line on the canvas.
	 */
	private static ZentitleProvider lineOf(EditorContext editor, Connection connection) {
		return editor.getChildren().stream().filter(ZentitleProvider.class::isInstance).map(ZentitleProvider.class::cast)
				.filter(line -> line.getConnection() == connection).findFirst().orElseThrow();
	}

	/** The connection's line ends in the middle of the path's line, and that middle is returned. */
	private static Point2D assertEndsInTheMiddleOf(EditorContext editor, Connection connection, Connection path) {
		// The last point of the connection's drawn path is its end, and it must equal the center
		// point of the path's line.
		List<Point2D> points = lineOf(editor, connection).getRenderer().pathProperty().get();
		Point2D middle = lineOf(editor, path).getRenderer().centerPointProperty().get();
		assertEquals(middle, points.get(points.size() - 1), connection.getModelType() + " ends in the middle of its path");
		return middle;
	}

	/**
	 * A connection that ends on a path targets the path's label anchor rather than a node, so it
	 * is found by that target.
	 */
	private static Connection endingOn(ModelDocument model, Connection path) {
		return model.getGroups().stream().filter(g -> g.getTarget() == path.getLabelAnchor()).findFirst().orElseThrow();
	}

	@Test
	void aModerationIsDrawnToTheMiddleOfItsPathAndFollowsIt() {
		// The same check runs for PLS, CBSEM and PROCESS documents, each with its own latent
		// variable type, because each editor type supplies its own behavior for creating
		// connections.
		Map.of(SemModelType.PLS, ModelElementType.LATENT_VARIABLE, SemModelType.CBSEM, ModelElementType.CBSEM_LATENT_VARIABLE,
				SemModelType.PROCESS, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE).forEach((type, construct) -> {
			ModelDocument model = ConnectionFactory.createContext(type);
			EditorContext editor = new EditorContext(model);
			EditorBehavior behavior = model.getEditorType().behavior();
			List<ModelNode> nodes = List.of(new Point2D(100, 100), new Point2D(500, 100), new Point2D(300, 400)).stream()
					.map(at -> ConnectionFactory.createNode(construct, model, "N" + at.getX(), at)).toList();
			nodes.forEach(node -> editor.commands().execute(new VariableAction(model, node)));
			// The command returned by createConnectionItems is not kept, so the new path is looked
			// up in the document by its source afterwards.
			editor.commands().execute(behavior.createConnectionItems(nodes.get(0), nodes.get(1), EditorTool.CONNECTION));
			Connection path = model.getGroups().stream().filter(g -> g.getSource() == nodes.get(0)).findFirst().orElseThrow();
			// Connecting the third node to the path instead of to a node creates the connection
			// that ends on the path's label anchor.
			editor.commands().execute(behavior.createConnectorItems(nodes.get(2), path, EditorTool.CONNECTION));

			assertEquals(model.getGroups().size(), viewsOf(editor, ZentitleProvider.class), type + ": every connection is drawn");
			Point2D middle = assertEndsInTheMiddleOf(editor, endingOn(model, path), path);
			ModelNode a = nodes.get(0);
			// Moving A by (-40, -70) while B stays still shifts the path's middle by half of that,
			// (-20, -35), and the end of the line on the path must follow it there.
			editor.commands().execute(PropertyBinding.bindElementValue(a, a.getBounds().withPosition(a.getX() - 40, a.getY() - 70)));
			assertEquals(middle.add(-20, -35), assertEndsInTheMiddleOf(editor, endingOn(model, path), path), type + ": it follows its path");
		});
	}

	@Test
	void aQuadraticEffectAddedOnAPathIsDrawnToItsMiddleAndShowsItsResultOnItsNode() {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 500, 100);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		editor.commands().execute(new AddConnectionCommand(model, path));
		editor.setTool(EditorTool.QUADRATIC_EFFECT);

		// The press is fired directly on the path's line at (300, 100), halfway between A at 100
		// and B at 500, so the editor's press handler runs with the quadratic effect tool without
		// a real mouse.
		lineOf(editor, path).fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 300, 100, 300, 100, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));

		// The new term is the source of the connection that ends on the path, and its model type
		// shows that the tool created a quadratic effect.
		ModelNode term = endingOn(model, path).getSource();
		assertEquals(ModelElementType.QUADRATIC_EFFECT, term.getModelType());
		assertEndsInTheMiddleOf(editor, endingOn(model, path), path);

		// as the results drawn on the model write the term's path
		term.setComment("0.125");

		// The control found before the comment was set must show the comment as its secondary
		// text.
		ModelElementControl control = editor.getChildren().stream().filter(ModelElementControl.class::isInstance)
				.map(ModelElementControl.class::cast).filter(c -> c.getElement() == term).findFirst().orElseThrow();
		assertEquals("0.125", control.secondaryTextProperty().get());
	}

	@Test
	void aNoteShowsItsNewBackgroundColour() {
		ModelNode a = ConnectionFactory.createNode(ModelElementType.POSTIT, model, "Note", new Point2D(100, 100));
		editor.commands().execute(new VariableAction(model, a));
		ModelElementControl control = editor.getChildren().stream().filter(ModelElementControl.class::isInstance)
				.map(ModelElementControl.class::cast).filter(c -> c.getElement() == a).findFirst().orElseThrow();

		// The colour change runs as a command, and the control fetched before it must show the new
		// colour in its background style.
		editor.commands().execute(PropertyBinding.bindBackgroundColor(a, "#123456"));

		assertTrue(control.backgroundStyleProperty().get().contains("#123456"), control.backgroundStyleProperty().get());
	}

	@Test
	void aPathDeletedWithItsModerationComesBackWithItOnUndoAndFromTheFile(@TempDir Path dir) {
		ModelNode a = addNode("A", 100, 100);
		ModelNode b = addNode("B", 500, 100);
		ModelNode m = addNode("M", 300, 400);
		EditorBehavior behavior = model.getEditorType().behavior();
		editor.commands().execute(behavior.createConnectionItems(a, b, EditorTool.CONNECTION));
		Connection path = model.getGroups().get(0);
		// A moderation from M onto the A -> B path; selecting and deleting only the path must
		// remove both connections and both lines.
		editor.commands().execute(behavior.createConnectorItems(m, path, EditorTool.CONNECTION));
		select(path);

		new DeleteAction(editor).execute();
		assertTrue(model.getGroups().isEmpty(), "the moderation goes with its path");
		assertEquals(0, viewsOf(ZentitleProvider.class));

		// Undo restores both connections and both lines, and the moderation ends in the middle of
		// the restored path again.
		editor.commands().undo();
		assertEquals(2, viewsOf(ZentitleProvider.class));
		assertEndsInTheMiddleOf(editor, endingOn(model, path), path);

		// brought back, the moderation comes before its path in the file
		Path file = dir.resolve("model." + SemModelType.PLS.getFileExtension());
		// save returns true on success; the file is then loaded into a new document with its own
		// editor, which must draw each connection exactly once.
		assertTrue(ModelFileService.getInstance().save(model, file, true));
		ModelDocument back = ModelFileService.getInstance().load(file);
		EditorContext opened = new EditorContext(back);
		assertEquals(2, viewsOf(opened, ZentitleProvider.class), "each connection is drawn once");
		// The loaded objects are not the ones saved, so the path is found again by its model type.
		Connection pathBack = back.getGroups().stream().filter(g -> g.getModelType() == ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).findFirst().orElseThrow();
		assertEndsInTheMiddleOf(opened, endingOn(back, pathBack), pathBack);
	}
}
