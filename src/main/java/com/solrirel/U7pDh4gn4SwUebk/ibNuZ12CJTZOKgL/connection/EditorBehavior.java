/*
 * Declares the per-model-type editor rules. These cover which nodes and connections may be linked,
 * what drops and deletions produce as undoable actions, the clean-up action run after changes, and
 * the texts shown on nodes. Defaults forbid moderation links, add no second clean-up step, accept
 * every model as valid and report no copula.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * What the editor does differently per model type (see
 * {@link com.solrirel.api.model.SemModelType#behavior()}): which elements may be connected, what
 * dropping indicators creates, what a deletion takes along, and how the model is cleaned up after
 * a change.
 */
public interface EditorBehavior {

	/**
	 * @return The node type the node tools create by default.
	 */
	ModelElementType getDefaultType();

	/**
	 * The clean-up that brings the model into a consistent state after a change (measurement
	 * model types, left-over indicators, names of effect nodes).
	 */
	Optional<ToggleAction> findGroupById(ModelDocument document);

	/**
	 * A second clean-up step run after {@link #findGroupById(ModelDocument)} when a model is
	 * converted; none by default.
	 */
	default Optional<ToggleAction> findSecondaryToggleAction(ModelDocument document) {
		// An empty result means the conversion needs no second step.
		return Optional.empty();
	}

	/**
	 * Adds to the visitor, which holds the selected elements, everything that has to be removed
	 * with them.
	 */
	void applyDelete(ModelDocument document, ModelVisitor visitor);

	/**
	 * Indicators dropped on a node.
	 */
	ToggleAction createItem(ModelDocument document, ModelNode node, DragPayload payload);

	/**
	 * A new construct with the dropped indicators.
	 */
	ToggleAction createLatentItem(ModelDocument document, String name, DragPayload payload, EditorTool tool);

	/**
	 * Whether the node may be connected to the connection (moderation).
	 */
	default boolean canConnectToLatent(ModelNode node, Connection connection, EditorTool tool) {
		// Never by default. This matches createConnectorItems, which returns null unless a
		// behaviour overrides both.
		return false;
	}

	/**
	 * The connection of the node to the connection (moderation).
	 */
	default ToggleAction createConnectorItems(ModelNode node, Connection connection, EditorTool tool) {
		return null;
	}

	boolean canConnect(ModelNode source, ModelNode target, EditorTool tool);

	/**
	 * The connection from source to target, of the type the tool and the two node types give.
	 */
	default ToggleAction createConnectionItems(ModelNode source, ModelNode target, EditorTool tool) {
		// The document is taken from the source node, so the source must already belong to a
		// document.
		ModelDocument document = source.getParent();
		// A structural ChangeSet, so the history validates the model after the single
		// AddConnectionCommand.
		return new ChangeSet(true).add(new AddConnectionCommand(document,
				ConnectionFactory.createConnection(source, target, document, tool)));
	}

	/**
	 * Whether the dropped data file columns may be put on the node.
	 */
	boolean acceptsNames(ModelNode node, List<String> names);

	/**
	 * The texts a node view shows; null for a text the model type does not show.
	 */
	ObservableValue<String> primaryText(ModelNode node);

	ObservableValue<String> secondaryText(ModelNode node);

	default ObservableValue<String> tertiaryText(ModelNode node) {
		// No third text unless a behaviour overrides this.
		return null;
	}

	/**
	 * Whether the model may be edited with this behaviour.
	 */
	default boolean isValidModel(ModelDocument document) {
		return true;
	}

	/**
	 * Whether the model has a Gaussian copula the behaviour has to take care of.
	 */
	default boolean hasCopula(ModelDocument document) {
		return false;
	}

	/**
	 * Whether a single indicator's connection is drawn without arrowhead.
	 */
	boolean hasDecorations();
}
