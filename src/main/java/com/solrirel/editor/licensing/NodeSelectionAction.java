package com.solrirel.editor.licensing;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Selects a node, as the last step of building it with its indicators; undo gives the node back
 * the selection state it had.
 */
public final class NodeSelectionAction extends ToggleAction {

	private final ModelNode node;
	private boolean wasSelected;

	public NodeSelectionAction(ModelNode node) {
		super(false);
		this.node = node;
	}

	@Override
	protected void onActivate() {
		wasSelected = node.isSelected();
		node.setSelected(true);
	}

	@Override
	protected void onRefresh() {
		node.setSelected(wasSelected);
	}
}
