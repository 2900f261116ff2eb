/*
 * Accumulates the nodes and connections a deletion will remove. EditorBehavior.applyDelete can
 * grow the sets while walking them through the snapshot iterators, and isVisited,
 * acceptsConnection and canLink answer membership questions along the way. Only the connection
 * list is handed out by getElements.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Collects what a deletion removes: the selected nodes and connections, plus what the model
 * behaviour adds to them (see {@link EditorBehavior#applyDelete}). Each element is held once, in
 * the order it was added.
 */
public class ModelVisitor {

	/**
	 * Insertion-ordered sets, so adding an element twice has no effect.
	 */
	private final Set<ModelNode> nodes = new LinkedHashSet<>();
	private final Set<Connection> connections = new LinkedHashSet<>();

	public void addNode(ModelNode node) {
		nodes.add(node);
	}

	public void visitConnection(Connection connection) {
		connections.add(connection);
	}

	public boolean isVisited(ModelNode node) {
		return nodes.contains(node);
	}

	public boolean acceptsConnection(Connection connection) {
		return connections.contains(connection);
	}

	/**
	 * True if the structural link between the two nodes goes away: one of them is removed, or a
	 * connection between them is.
	 */
	public boolean canLink(ModelNode first, ModelNode second) {
		// Ends are compared by identity in both directions, so a removed connection A→B also makes
		// canLink(B, A) true.
		return isVisited(first) || isVisited(second)
				|| connections.stream().anyMatch(c -> c.getSource() == first && c.getTarget() == second
						|| c.getSource() == second && c.getTarget() == first);
	}

	/**
	 * Runs the action on a snapshot of the nodes, so the action may add further nodes.
	 */
	public void forEachNode(Consumer<ModelNode> action) {
		// Nodes added by the action are not visited in this pass. Reaching them requires another
		// call.
		new ArrayList<>(nodes).forEach(action);
	}

	/**
	 * Runs the action on a snapshot of the connections, so the action may add further ones.
	 */
	public void forEachConnection(Consumer<Connection> action) {
		new ArrayList<>(connections).forEach(action);
	}

	/**
	 * @return The connections to remove.
	 */
	public List<Connection> getElements() {
		// A copy, so changes to the returned list do not touch the visitor.
		return new ArrayList<>(connections);
	}
}
