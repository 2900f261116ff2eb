/*
 * A toggled edit. Activation records the current bounds of the node's neighbours of the chosen
 * types, asks LayoutHelper for positions below the node and moves them there. Undo writes every
 * recorded bound back, so the edit must be activated before it is undone.
 */
package com.solrirel.core.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;
import com.solrirel.U7pDh4gn4SwUebk.licensing.LayoutHelper;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Bounds2;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Takes the neighbours of the given types out of the row of a node's children and places them in
 * a row of their own below the node (the intercept of a regression model below its dependent
 * variable, while the independent variables stand on the side). Undo puts back their positions.
 */
public class RestrictTypesEdit extends ToggleAction {

	private final ModelNode node;
	private final Set<ModelElementType> types;
	private final Map<ModelNode, Bounds2> oldBounds = new HashMap<>();

	public RestrictTypesEdit(ModelNode node, Set<ModelElementType> types) {
		super(false);
		this.node = node;
		this.types = types;
	}

	@Override
	protected void onActivate() {
		// distinct keeps a neighbour that is listed twice from being recorded and placed twice.
		List<ModelNode> children = node.neighbourList(true).stream()
				.filter(child -> types.contains(child.getModelType())).distinct().collect(Collectors.toList());
		// Cleared so that a repeated activation restores the latest positions, not older ones.
		oldBounds.clear();
		children.forEach(child -> oldBounds.put(child, child.getBounds()));
		Map<ModelNode, Point> positions = new HashMap<>();
		// placeNodes fills the positions map. Only nodes given a position move, and withPosition
		// keeps each node's size.
		LayoutHelper.placeNodes(node, AlignmentPosition.BOTTOM, positions, children);
		positions.forEach((child, p) -> child.setBounds(child.getBounds().withPosition(p.getX(), p.getY())));
	}

	@Override
	protected void onUndo() {
		// Restores the whole recorded bounds of every child, including any that got no new
		// position.
		oldBounds.forEach(ModelNode::setBounds);
	}
}
