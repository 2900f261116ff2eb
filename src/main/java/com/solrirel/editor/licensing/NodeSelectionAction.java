package com.solrirel.editor.licensing;

import java.util.ArrayList;
import java.util.List;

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
	private final List<ModelElement> deselected = new ArrayList<>();

	public NodeSelectionAction(ModelNode node) {
		super(false);
		this.node = node;
	}

	@Override
	protected void onActivate() {
		wasSelected = node.isSelected();
		deselected.clear();
		node.getParent().getElementList().stream().filter(element -> element != node && isSelected(element)).forEach(deselected::add);
		deselected.forEach(element -> setSelected(element, false));
		node.setSelected(true);
	}

	@Override
	protected void onRefresh() {
		node.setSelected(wasSelected);
		deselected.forEach(element -> setSelected(element, true));
	}

	private static boolean isSelected(ModelElement element) {
		return element instanceof ModelNode other ? other.isSelected() : element instanceof Connection connection && connection.isSelected();
	}

	private static void setSelected(ModelElement element, boolean selected) {
		if (element instanceof ModelNode other) {
			other.setSelected(selected);
		}
		else if (element instanceof Connection connection) {
			connection.setSelected(selected);
		}
	}
}
