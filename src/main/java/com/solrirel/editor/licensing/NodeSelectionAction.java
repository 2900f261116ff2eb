/*
 * Makes one node the only selected element among its parent's elements, and can reverse that.
 * Activation records the node's own selection state and every other node or connection that is
 * currently selected. It then clears those and selects the node. Undo sets the node back and
 * reselects exactly the recorded elements. Undo depends on an earlier activation, since the two
 * fields hold only what the last activation captured.
 */
package com.solrirel.editor.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Selects a node alone, as a click does, as the last step of building it with its indicators; undo
 * gives the node and the elements selected before their selection state back.
 */
public final class NodeSelectionAction extends ToggleAction {

	private final ModelNode node;
	private boolean wasSelected;
	private final List<BooleanProperty> deselected = new ArrayList<>();

	public NodeSelectionAction(ModelNode node) {
		super(false);
		this.node = node;
	}

	@Override
	protected void onActivate() {
		wasSelected = node.isSelected();
		// Emptied first so that a repeated activation does not keep elements from an earlier run.
		deselected.clear();
		node.getParent().getElementList().stream().filter(element -> element != node).map(NodeSelectionAction::selectedProperty)
				.filter(Objects::nonNull).filter(BooleanProperty::get).forEach(deselected::add);
		deselected.forEach(selected -> selected.set(false));
		node.setSelected(true);
	}

	@Override
	protected void onUndo() {
		node.setSelected(wasSelected);
		deselected.forEach(selected -> selected.set(true));
	}

	/** The selection state of a node or connection, null for another element. */
	private static BooleanProperty selectedProperty(ModelElement element) {
		return element instanceof ModelNode other ? other.selectedProperty()
				: element instanceof Connection connection ? connection.selectedProperty() : null;
	}
}
