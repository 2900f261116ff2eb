/*
 * Drives a PLS model document through the editor's undo history: every change is a command
 * executed by the history. Undo and redo must restore nodes, connections and the links on both
 * ends of a connection. Single steps add one node or one connection each, while a change set
 * bundles several commands into one undo step that is reverted last-first. The editor behavior of
 * the model's type widens a deletion to dependent elements, creates moderating connections, and
 * lays out indicators on one side of a construct.
 */
package com.solrirel.licensing.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.ModelVisitor;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ConflictItem;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ItemTransferAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Editing a model through the commands and the undo history of the editor.
 */
class ModelEditingTest {

	private final ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
	/**
	 * Every helper executes its command through this history, so each call is one undoable step
	 * that the tests can count.
	 */
	private final ToggleActionHistory history = new ToggleActionHistory(model);

	private ModelNode addNode(ModelElementType type, String name) {
		// All nodes are created at the same point; positions matter only in the layout test.
		ModelNode node = ConnectionFactory.createNode(type, model, name, new Point2D(200, 200));
		history.execute(new VariableAction(model, node));
		return node;
	}

	private Connection connect(ModelNode source, ModelNode target) {
		Connection connection = ConnectionFactory.createConnection(source, target, model);
		history.execute(new AddConnectionCommand(model, connection));
		return connection;
	}

	/** An indicator with its connection to the construct, in one step as a drop adds it. */
	private ModelNode addIndicator(ModelNode construct, String name) {
		ModelNode node = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, name, new Point2D(200, 200));
		// The change set holds both commands, so one undo removes the indicator and its connection
		// together.
		history.execute(new ChangeSet(true).add(new VariableAction(model, node))
				.add(new AddConnectionCommand(model, ConnectionFactory.createConnection(construct, node, model))));
		return node;
	}

	@Test
	void addConnectUndoRedo() {
		ModelNode a = addNode(ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = addNode(ModelElementType.LATENT_VARIABLE, "B");
		Connection path = connect(a, b);

		// Joining two latent variables gives the latent-to-latent connection type.
		assertEquals(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV, path.getModelType());
		assertEquals(List.of(a, b), model.getVariables());
		assertEquals(List.of(path), model.getGroups());
		assertTrue(a.getLinks().contains(path) && b.getLinks().contains(path));
		assertTrue(model.isModified());
		assertTrue(history.undoableProperty().get());

		// Undoing the last step removes the connection and its entry in the links of both nodes.
		history.undo();
		assertTrue(model.getGroups().isEmpty());
		assertTrue(a.getLinks().isEmpty() && b.getLinks().isEmpty());
		assertTrue(history.redoableProperty().get());

		// Redo puts back the same connection object, not a new one.
		history.redo();
		assertEquals(List.of(path), model.getGroups());
		assertTrue(a.getLinks().contains(path));

		// Three undos revert the connection, then B, then A, after which nothing is left to undo.
		history.undo();
		history.undo();
		history.undo();
		assertTrue(model.getVariables().isEmpty());
		assertFalse(history.undoableProperty().get());
	}

	@Test
	void undoOfChangeSetRevertsInReverseOrder() {
		ModelNode a = addNode(ModelElementType.LATENT_VARIABLE, "A");
		// B is created without a position and is added to the model only by the change set below.
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B", null);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		ChangeSet changes = new ChangeSet(true);
		changes.add(new VariableAction(model, b));
		changes.add(new AddConnectionCommand(model, path));
		history.execute(changes);
		assertEquals(2, model.getVariables().size());

		// The connection must be removed before B, the reverse of the order added, so A's links
		// end empty and B ends with no parent.
		history.undo();
		assertEquals(List.of(a), model.getVariables());
		assertTrue(model.getGroups().isEmpty());
		assertTrue(a.getLinks().isEmpty());
		assertEquals(null, b.getParent());
	}

	@Test
	void deleteTakesIndicatorsAndRestoresOnUndo() {
		ModelNode lv = addNode(ModelElementType.LATENT_VARIABLE, "A");
		ModelNode other = addNode(ModelElementType.LATENT_VARIABLE, "B");
		addIndicator(lv, "x1");
		addIndicator(lv, "x2");
		Connection path = connect(lv, other);

		ModelVisitor visitor = new ModelVisitor();
		// Only the construct is selected. applyDelete widens the selection to what hangs on it:
		// the two indicators, their connections and the path to B.
		visitor.addNode(lv);
		EditorBehavior behavior = model.getEditorType().behavior();
		behavior.applyDelete(model, visitor);
		ChangeSet remove = new ChangeSet(true);
		// Connections are queued before nodes. Since undo reverts in reverse order, the nodes come
		// back before the connections between them.
		visitor.getElements().forEach(c -> remove.add(new ConflictItem(model, c)));
		visitor.forEachNode(n -> remove.add(new ItemTransferAction(model, n)));
		history.execute(remove);

		assertEquals(List.of(other), model.getVariables());
		assertTrue(model.getGroups().isEmpty());
		assertTrue(other.getLinks().isEmpty());

		history.undo();
		// The 4 variables are A, B, x1 and x2. The 3 connections are the two indicator connections
		// and the path.
		assertEquals(4, model.getVariables().size());
		assertEquals(3, model.getGroups().size());
		assertTrue(other.getLinks().contains(path));
	}

	@Test
	void deletingAConnectionTakesTheModerationOfIt() {
		ModelNode a = addNode(ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = addNode(ModelElementType.LATENT_VARIABLE, "B");
		ModelNode m = addNode(ModelElementType.LATENT_VARIABLE, "M");
		Connection path = connect(a, b);
		EditorBehavior behavior = model.getEditorType().behavior();
		// Creating connector items for M on the path adds a moderation whose target node hangs on
		// the path as its dongle link.
		history.execute(behavior.createConnectorItems(m, path, EditorTool.CONNECTION));
		Connection moderation = model.getGroupsByRoles(ModelElementType.CONNECTION_FOR_PLS_MODERATION).get(0);
		assertEquals(path, moderation.getTarget().getDongleLink());

		ModelVisitor visitor = new ModelVisitor();
		// Only the path is visited; the delete must add the moderation of that path to the
		// visitor.
		visitor.visitConnection(path);
		behavior.applyDelete(model, visitor);

		assertTrue(visitor.acceptsConnection(moderation));
	}

	@Test
	void aConstructWithItsOwnPathToTheTargetModeratesAPathOnce() {
		ModelNode a = addNode(ModelElementType.LATENT_VARIABLE, "A");
		ModelNode b = addNode(ModelElementType.LATENT_VARIABLE, "B");
		ModelNode m = addNode(ModelElementType.LATENT_VARIABLE, "M");
		Connection path = connect(a, b);
		// M already has a path of its own to B, which must not stop it from moderating A to B.
		connect(m, b);
		EditorBehavior behavior = model.getEditorType().behavior();
		assertTrue(behavior.canConnectToLatent(m, path, EditorTool.CONNECTION));

		history.execute(behavior.createConnectorItems(m, path, EditorTool.CONNECTION));
		// Once M moderates the path, a second moderation of the same path is refused.
		assertFalse(behavior.canConnectToLatent(m, path, EditorTool.CONNECTION));
	}

	@Test
	void indicatorsLineUpInTheOrderAddedAndKeepTheirOrderWhenMovedToAnotherSide() {
		ModelNode lv = addNode(ModelElementType.LATENT_VARIABLE, "A");
		// With this sort order the layout follows the indicators' positions, as the second half of
		// the test shows.
		lv.setIndicatorSortOrder(IndicatorSortOrder.ORDER_IN_GRAPHICAL_MODEL);
		// dropped together: all on one point, so only the order they were added can order them
		List<ModelNode> indicators = List.of("x4", "x2", "x3", "x1", "x5").stream()
				.map(name -> addIndicator(lv, name)).toList();
		// Aligning on the top lays the five out left to right in the order added: x4, x2, x3, x1,
		// x5.
		history.execute(new AddMarkerEdit(lv, AlignmentPosition.TOP));
		assertEquals(indicators, indicators.stream().sorted(Comparator.comparingDouble(ModelNode::getX)).toList());

		// moved by hand into another order along the top, then put on the left side
		double first = indicators.get(0).getX();
		// Swapping the X of the first and last indicator gives the top order x5, x2, x3, x1, x4;
		// both are put at y 0.
		indicators.get(0).setBounds(indicators.get(0).getBounds().withPosition(indicators.get(4).getX(), 0));
		indicators.get(4).setBounds(indicators.get(4).getBounds().withPosition(first, 0));
		history.execute(new AddMarkerEdit(lv, AlignmentPosition.LEFT));
		// The left side keeps that order from top to bottom, so sorting by Y gives x5, x2, x3, x1,
		// x4, which is indices 4, 1, 2, 3, 0.
		assertEquals(List.of(indicators.get(4), indicators.get(1), indicators.get(2), indicators.get(3), indicators.get(0)),
				indicators.stream().sorted(Comparator.comparingDouble(ModelNode::getY)).toList());
	}
}
